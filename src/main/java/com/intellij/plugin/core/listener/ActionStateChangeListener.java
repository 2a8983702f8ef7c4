package com.intellij.plugin.core.listener;

import java.beans.PropertyChangeListener;

/**
 * <code>com.intellij.plugin.core.listener</code>
 *
 */
public interface ActionStateChangeListener extends PropertyChangeListener {
}
