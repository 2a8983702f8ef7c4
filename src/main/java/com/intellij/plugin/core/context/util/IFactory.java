/*
 * Creates a non-null T from arguments whose meaning each implementation defines.
 */
package com.intellij.plugin.core.context.util;

import org.jetbrains.annotations.NotNull;

public interface IFactory<T> {

   @NotNull
   T newInstance(Object... args);

}
