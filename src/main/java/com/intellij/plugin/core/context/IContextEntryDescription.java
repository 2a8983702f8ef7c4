/*
 * Metadata for a context entry on top of IEntryDescription: its name, whether it is mandatory or
 * array-valued, and its ordinal position.
 */
package com.intellij.plugin.core.context;

import com.intellij.plugin.core.context.util.IEntryDescription;

import org.jetbrains.annotations.NotNull;

/**
 * Context entry description
 */
public interface IContextEntryDescription extends IEntryDescription<IContextEntry> {
    @NotNull String name();
    boolean isMandatory();
    boolean isArray();
    int ordinal();
}
