/*
 * Logs every property change at info level, using a message pattern fixed at construction from the
 * source's simple class name.
 */
package com.intellij.plugin.core.listener.impl;

import com.intellij.openapi.diagnostic.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * <code>com.intellij.plugin.core.listener.impl</code>
 *
 */
public final class PropertyChangeLoggerListener<T> implements PropertyChangeListener {

    @NonNls
    private final @NotNull String message;
    private final @NotNull Logger LOGGER;

    public PropertyChangeLoggerListener(final @NotNull T src, @NotNull Logger LOGGER) {
        this.LOGGER  = LOGGER;
        // The placeholders {0}, {1} and {2} receive the property name, old value and new value,
        // giving for example Foo [property:state] has changed [old:A] to [new:B].
        this.message = src.getClass().getSimpleName() + " [property:{0}] has changed [old:{1}] to [new:{2}]";
    }

    @Override
    public void propertyChange(final @NotNull PropertyChangeEvent event) {
        LOGGER.info(MessageFormat.format(message, event.getPropertyName(),
                event.getOldValue(), event.getNewValue()));
    }
}
