/*
 * Turns each property change event into the callback for its new context state and passes the old
 * state along. Every callback here does nothing, so subclasses override only the states they need.
 */
package com.intellij.plugin.core.listener.impl;

import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.listener.ContextStateChangeListener;

import java.beans.PropertyChangeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * <code>com.intellij.plugin.core.listener.impl</code>
 *
 */
public class ContextStateChangeDispatcher implements ContextStateChangeListener {

    /**
     * Final so that subclasses cannot bypass the per-state routing.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Both values are cast to ContextState, so an event that carries another type throws
        // ClassCastException.
        final IContext.ContextState oldValue = (IContext.ContextState)evt.getOldValue();
        final IContext.ContextState  newValue = (IContext.ContextState)evt.getNewValue();
        // A null new value makes the switch throw NullPointerException; for example, a change from
        // ON_INIT to SLEEP calls onSleep(ON_INIT).
        switch (newValue) {
            case EMPTY   : { onEmpty   (oldValue); break; }
            case NOT_INIT: { onNotInit (oldValue); break; }
            case ON_INIT : { onInit    (oldValue); break; }
            case ON_RESET: { onReset   (oldValue); break; }
            case ON_UPDATE:{ onUpdate  (oldValue); break; }
            case SLEEP   : { onSleep   (oldValue); break; }
        }
    }

    @Override
    public void onEmpty(@NotNull IContext.ContextState oldValue) { }

    @Override
    public void onNotInit(@NotNull IContext.ContextState oldValue) { }

    @Override
    public void onReset(@NotNull IContext.ContextState oldValue) { }

    @Override
    public void onInit(@NotNull IContext.ContextState oldValue) { }

    @Override
    public void onUpdate(@NotNull IContext.ContextState oldValue) { }

    @Override
    public void onSleep(@NotNull IContext.ContextState oldValue) { }
}
