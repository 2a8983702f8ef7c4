package com.intellij.plugin.core.context.util;

import org.jetbrains.annotations.NotNull;

/**
 * An interface to describe a context entry.
 */
public interface IEntryDescription<T> extends IFactory<T> {

   /**
    * Non-null key that identifies the entry.
    */
   @NotNull String key();

}
