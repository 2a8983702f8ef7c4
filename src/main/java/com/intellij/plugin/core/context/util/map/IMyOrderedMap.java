/*
 * Describes a fixed set of keyed entries kept in insertion order, looked up by key and filtered by
 * each entry's not-null and touch flags, with a reset that applies to every entry.
 */
package com.intellij.plugin.core.context.util.map;

import org.jetbrains.annotations.NotNull;

public interface IMyOrderedMap<T extends IMyOrderedMapKey> {
    @NotNull
    T get(@NotNull String id);
    @NotNull
    String[] keys();
    @NotNull
    String[] usedKeys();
    @NotNull
    String[] notNullKeys();
    @NotNull
    String[] notTouchKeys();
    @NotNull
    String[] nullKeys();
    @NotNull
    String[] touchKeys();
    /**
     * Lists keys whose isTouch equals the flag.
     */
    @NotNull
    String[] touchKeys0(boolean touch);
    boolean isTouch();
    int usedSize();
    void reset();
}
