/*
 * An entry with a key, a not-null flag and a resettable touch flag.
 */
package com.intellij.plugin.core.context.util.map;

public interface IMyOrderedMapKey {
    String key();
    boolean notNull();
    void reset();
    void setTouch(boolean touch);
    boolean isTouch();
}
