/*
 * Single-valued context entry over one PSI element; when assertions are enabled, the constructor
 * checks that the description is not an array, so ContextEntry never casts the value to Object[].
 */
package com.intellij.plugin.core.context.impl.entry;

import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class PsiContextEntry<T extends PsiElement> extends ContextEntry<T> {

   public PsiContextEntry(
         @NotNull IContextEntryDescription description,
         @NotNull IContextEntryCondition<T> condition,
         @NotNull IContextEntryExtractor<T> initCode) {
      super(description, condition, initCode);
      assert !description.isArray();
   }

}
