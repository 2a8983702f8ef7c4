package com.intellij.plugin.core.context;

import org.jetbrains.annotations.NotNull;

/**
 * Context entry extractor
 * Extract context entry value
 */
public interface IContextEntryExtractor<T> {
    /**
     * The result has the entry's own value type T.
     */
    T extract(@NotNull IContext context, @NotNull IContextEntry<T> entry);
}
