/*
 * Receives context state changes as one callback per target state, each given the state being
 * left, while still accepting the raw propertyChange events inherited from PropertyChangeListener.
 */
package com.intellij.plugin.core.listener;

import com.intellij.plugin.core.context.IContext;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * <code>com.intellij.plugin.core.listener</code>
 *
 */
public interface ContextStateChangeListener extends PropertyChangeListener {
    void onEmpty   (@NotNull IContext.ContextState oldValue);
    void onNotInit (@NotNull IContext.ContextState oldValue);
    void onReset   (@NotNull IContext.ContextState oldValue);
    void onInit    (@NotNull IContext.ContextState oldValue);
    void onUpdate  (@NotNull IContext.ContextState oldValue);
    void onSleep   (@NotNull IContext.ContextState oldValue);
}
