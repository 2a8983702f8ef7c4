/*
 * Checks combinations of an IContext's init, update, valid and empty flags and returns the result;
 * when the boolean argument is true, a false result also fails through JUnit's Assert with the
 * given message.
 */
package com.intellij.plugin.core.context.util;

import com.intellij.plugin.core.context.IContext;

import junit.framework.Assert;

public final class AssertContext {

   /**
    * Passes when the context is valid and at least one of init or update is set.
    */
   public static boolean assertInitOrUpdateValid(IContext context, boolean logErr) {
      return assert0("context should have been valid and ( init or update )",
            (context.isUpdate() || context.isInit()) && context.isValid(), logErr);
   }

   public static boolean assertInitValidNotUpdate(IContext context, boolean logErr) {
      return assert0("context should have been init and vaild but not update ",
            !context.isUpdate() && context.isInit() && context.isValid(), logErr);
   }

   public static boolean assertNotInitUpdateValid(IContext context, boolean logErr) {
      return assert0("context should have been not init, nor update nor valid",
            !context.isUpdate() && !context.isInit() && !context.isValid(), logErr);
   }

   public static boolean assertInitUpdateValid(IContext context, boolean logErr) {
      return assert0("context should have been init, update and valid",
            context.isUpdate() && context.isInit() && context.isValid(), logErr);
   }

   public static boolean assertEmpty(IContext context, boolean logErr) {
      return assert0("context should have been empty", context.isEmpty(), logErr);
   }

   /**
    * With assertOnly true, a false condition throws an AssertionFailedError before returning; with
    * false, it is only returned.
    */
   private static boolean assert0(String errMsg, boolean condition, boolean assertOnly) {
      if (assertOnly) {
         Assert.assertTrue(errMsg, condition);
      }
      return condition;
   }

   private AssertContext() {
   }

}
