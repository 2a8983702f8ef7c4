/*
 * Supplies IContextEntryExtractor implementations and a lookup helper that read entry values from
 * an IContext. Plain entries read init data and option entries read options, each by key, while
 * the PSI base gives subclasses the project's PsiManager.
 */
package com.intellij.plugin.core.context.util;

import com.intellij.openapi.util.Key;
import com.intellij.plugin.core.component.PsiProjectComponent;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Extractors {

   /**
    * Tries each description in order, wrapping its key in a fresh Key for getData, and returns the
    * first non-null result; with no keys or no hits it returns null.
    */
   public static Object extractFirstNotNullEntry(IContext context, IContextEntryDescription... keys) {
      Object first = null;
      for (IContextEntryDescription key : keys) {
         if ((first = context.getData(new Key(key.key()))) != null) {
            return first;
         }
      }
      return null;
   }

   public static class FromContextEntryExtractor<T> implements IContextEntryExtractor<T> {
      public T extract(@NotNull IContext context, @NotNull IContextEntry<T> entry) {
         // Unchecked cast: the stored init data is taken to be of the entry's type.
         return (T) context.getInitData(entry.key());
      }
   }

   public static abstract class AbstractPsiEntryExtractor<T extends PsiElement> implements IContextEntryExtractor<T> {
      protected PsiManager getPsiManager() {
         return PsiProjectComponent.getInstance().getPsiManager();
      }
   }

   public abstract static class AbstractLPsiEntryExtractor<T extends PsiElement> implements IContextEntryExtractor<T[]> {
   }

   public static class FromOptionEntryExtractor implements IContextEntryExtractor<IOption> {
      @Nullable
      public IOption extract(@NotNull IContext context, @NotNull IContextEntry<IOption> iContextEntry) {
         return context.getOption(iContextEntry.getDescription().key());
      }
   }

   private Extractors() {
   }
}
