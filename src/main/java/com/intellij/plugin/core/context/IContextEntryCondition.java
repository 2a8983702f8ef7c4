/*
 * Per-entry rules: canInit gates initialization, mustUpdate decides from the old and new values
 * whether to update, and validate judges the entry against its parent value and an incoming
 * validity flag.
 */
package com.intellij.plugin.core.context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * I Context Entry Condition
 * 
 * @see com.intellij.plugin.core.action.IContexableAction
 */
public interface IContextEntryCondition<T> {
    boolean canInit(@NotNull IContext context, @NotNull IContextEntry contextEntry);
    boolean mustUpdate(@NotNull IContext context, @NotNull IContextEntry contextEntry, @Nullable T oldValue, @Nullable T newValue);
    boolean validate(@NotNull IContext context, @NotNull IContextEntry contextEntry, T parentEntry, boolean valid);
}
