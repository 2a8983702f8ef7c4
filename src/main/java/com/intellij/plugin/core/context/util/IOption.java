package com.intellij.plugin.core.context.util;

/**
 * An option holding a boolean value.
 */
public interface IOption {

   boolean value();

   void setValue(boolean value);

   /**
    * This overloads Object.equals rather than overriding it. Calls through an Object reference use
    * Object.equals.
    */
   boolean equals(IOption that);

}
