/*
 * Holds one context value, guarded by a condition and produced by an extractor. Both init and
 * update run checkInit, then the extractor, then checkValidate, and update also consults
 * checkUpdate before storing. Failures are reported back to the IContext through stopInit or
 * stopUpdate. The touch flag is cleared at the start of each pass and set only by setValue, so it
 * records whether the latest pass wrote a value.
 */
package com.intellij.plugin.core.context.impl.entry;

import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.plugin.core.context.util.map.IMyOrderedMapKey;
import com.intellij.plugin.core.util.StringHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextEntry<T> implements IContextEntry<T>, IMyOrderedMapKey {

   private final IContextEntryDescription description;
   private final IContextEntryCondition<T> condition;
   private final IContextEntryExtractor<T> extractor;
   private T value;
   private boolean touch;

   public ContextEntry(@NotNull IContextEntryDescription description,
         @NotNull IContextEntryCondition<T> condition,
         @NotNull IContextEntryExtractor<T> extractor) {
      this.description = description;
      this.condition = condition;
      this.extractor = extractor;
   }

   public final void init(@NotNull IContext context) {
      if (!checkInit(context)) {
         return;
      }

      // The extractor receives this entry, so it can read the description or key to find its
      // source.
      T newValue = extractor.extract(context, this);

      if (!checkValidate(context, newValue)) {
         return;
      }
      setValue(newValue);
   }

   public final void update(@NotNull IContext context) {
      if (!checkInit(context)) {
         return;
      }
      T newValue = extractor.extract(context, this);
      if (!checkValidate(context, newValue)) {
         return;
      }
      // When the condition reports no change, checkUpdate returns true and the stored value and
      // touch stay as they were; on a change, stopUpdate is signalled and the new value is still
      // stored.
      if (checkUpdate(value, newValue, context)) {
         return;
      }
      setValue(newValue);
   }

   @NotNull
   public final IContextEntryDescription getDescription() {
      return description;
   }

   @Nullable
   public final T getValue() {
      return value;
   }

   @NotNull
   public final String key() {
      return description.key();
   }

   /**
    * Afterwards both notNull() and isTouch() return false until the next successful init or
    * update.
    */
   public final void reset() {
      value = null;
      touch = false;
   }

   public final boolean notNull() {
      // For array entries an empty array counts as absent, so this is false both for null and for
      // a zero-length array.
      return notNull(description.isArray(), value);
   }

   public final boolean isTouch() {
      return touch;
   }

   public final void setTouch(boolean touch) {
      this.touch = touch;
   }

   public String toString() {
      boolean notNull = notNull();
      StringBuilder sb = new StringBuilder();
      sb.append(StringHelper.getSimpleRef(this, super.toString()))
            .append(' ');
      sb
            .append(description)
            .append(StringHelper.booleanToString(new String[] { "touch", "null" }, touch, !notNull))
      ;
      // The value is printed only when present; array entries are cast to Object[] so their
      // elements are listed.
      if (notNull) {
         sb.append(
               description.isArray() ?
                     StringHelper.arrayToString("value", (Object[]) value) :
                     StringHelper.objectToString("value", value));
      }
      return sb.toString();
   }

   private boolean checkInit(IContext context) {
      // Cleared first so that a pass which stops early reports no write.
      touch = false;
      boolean canInit = condition.canInit(context, this);
      if (!canInit) {
         // A mandatory entry that cannot start aborts the context's init; an optional one drops
         // any old value, and because setValue runs, touch becomes true again.
         if (description.isMandatory()) {
            context.stopInit(this);
         } else if (value != null) {
            setValue(null);
         }
      }
      return canInit;
   }

   private boolean checkValidate(IContext context, T newValue) {
      // The condition gets the raw value and a presence flag computed by the same rule as
      // notNull().
      boolean validate = condition.validate(context, this, newValue, notNull(description.isArray(), newValue));
      if (!validate) {
         context.stopInit(this);
      }
      return validate;
   }

   private boolean checkUpdate(T oldValue, T newValue, IContext context) {
      boolean mustUpdate = condition.mustUpdate(context, this, oldValue, newValue);
      if (mustUpdate) {
         context.stopUpdate(this);
      }
      return !mustUpdate;
   }

   private void setValue(T newValue) {
      value = newValue;
      touch = true;
   }

   private boolean notNull(boolean isArray, T value) {
      // The local holds "null or empty" and is negated on return; for example, new String[0] with
      // isArray true gives false.
      boolean notNull = value == null || (isArray && ((Object[]) value).length == 0);
      return !notNull;
   }
}
