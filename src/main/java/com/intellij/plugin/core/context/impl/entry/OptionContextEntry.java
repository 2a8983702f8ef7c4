/*
 * Context entry whose value is an IOption; it only fixes the type, matching FromOptionCondition
 * and FromOptionEntryExtractor, which are both typed on IOption.
 */
package com.intellij.plugin.core.context.impl.entry;

import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.plugin.core.context.util.IOption;

import org.jetbrains.annotations.NotNull;

public final class OptionContextEntry extends ContextEntry<IOption> {

   public OptionContextEntry(
         @NotNull IContextEntryDescription description,
         @NotNull IContextEntryCondition<IOption> condition,
         @NotNull IContextEntryExtractor<IOption> initCode) {
      super(description, condition, initCode);
   }

}
