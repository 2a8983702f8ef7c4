/*
 * Supplies IContextEntryCondition implementations that ContextEntry calls in the order canInit,
 * validate and, during update, mustUpdate. The name-based conditions decide canInit from whether
 * other named entries in the context are present. The FromContext and FromOption variants decide
 * it from whether init data or an option exists under the entry's own key. Each shown condition
 * rejects a mandatory entry without a value in validate and reports a change in mustUpdate through
 * StringHelper.isNotEquals.
 */
package com.intellij.plugin.core.context.util;

import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.util.StringHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Conditions {

   public static abstract class AbstractEntryCondition<T> implements IContextEntryCondition<T> {
      /**
       * Keys of other context entries whose presence canInit checks; an empty list makes
       * NeedAtLeastOne always refuse and NeedAll always accept.
       */
      private final String[] names;

      public AbstractEntryCondition(String... names) {
         this.names = names;
      }

      public boolean mustUpdate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            @Nullable T oldValue, @Nullable T newValue) {
         return StringHelper.isNotEquals(oldValue, newValue, entry.getDescription().isArray());
      }

      public boolean validate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            T value, boolean notNull) {
         // A non-mandatory entry accepts anything, null included; a mandatory one fails here, and
         // ContextEntry then calls stopInit.
         if (entry.getDescription().isMandatory() && !notNull) {
            return false;
         }
         return true;
      }

      final String[] getNames() {
         return names;
      }
   }

   public static class NeedAtLeastOneEntryCondition<T> extends AbstractEntryCondition<T> {

      public NeedAtLeastOneEntryCondition(String... names) {
         super(names);
      }

      public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
         // Succeeds on the first named entry present; for example, with names a and b and only b
         // set, it returns true.
         for (String name : getNames()) {
            if (context.notNull(name)) {
               return true;
            }
         }
         return false;
      }
   }

   public static class NeedAllEntriesCondition<T> extends AbstractEntryCondition<T> {

      public NeedAllEntriesCondition(String... names) {
         super(names);
      }

      public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
         for (String name : getNames()) {
            // Fails on the first named entry that is absent or an empty array.
            if (!context.notNull(name)) {
               return false;
            }
         }
         return true;
      }
   }

   public static class FromContextCondition<T> implements IContextEntryCondition<T> {

      public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
         // Init is possible only when the context holds init data under this entry's key, the same
         // data FromContextEntryExtractor reads.
         return context.getInitData(entry.key()) != null;
      }

      public final boolean mustUpdate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            @Nullable T oldValue, @Nullable T newValue) {
         return StringHelper.isNotEquals(oldValue, newValue, entry.getDescription().isArray());
      }

      public boolean validate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            T value, boolean notNull) {
         if (entry.getDescription().isMandatory() && !notNull) {
            return false;
         }
         return true;
      }
   }

   public static class FromOptionCondition implements IContextEntryCondition<IOption> {

      public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
         return context.getOption(entry.key()) != null;
      }

      public final boolean mustUpdate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            @Nullable IOption oldValue, @Nullable IOption newValue) {
         return StringHelper.isNotEquals(oldValue, newValue, entry.getDescription().isArray());
      }

      public boolean validate(
            @NotNull IContext context, @NotNull IContextEntry entry,
            IOption value, boolean notNull) {
         // a mandatory option must be present and set to true
         if (entry.getDescription().isMandatory() && (!notNull || !value.value())) {
            return false;
         }
         return true;
      }
   }

   private Conditions() {
   }
}
