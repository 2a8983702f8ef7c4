/*
 * Array-valued context entry over PSI elements; when Java assertions are enabled, the constructor
 * checks that the description is an array one, which ContextEntry relies on for its Object[]
 * casts.
 */
package com.intellij.plugin.core.context.impl.entry;

import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class LPsiContextEntry<T extends PsiElement> extends ContextEntry<T[]> {

   public LPsiContextEntry(
         @NotNull IContextEntryDescription description,
         @NotNull IContextEntryCondition<T[]> condition,
         @NotNull IContextEntryExtractor<T[]> initCode) {
      super(description, condition, initCode);
      assert description.isArray();
   }

}
