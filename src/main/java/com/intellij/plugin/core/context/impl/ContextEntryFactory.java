/*
 * Builds context entries by reflection from three configured classes. The constructor resolves and
 * caches a no-argument constructor for the condition class and the extractor class, and a
 * (description, condition, extractor) constructor for the entry class. Each newInstance call then
 * creates a fresh condition and a fresh extractor and passes them with the given description to a
 * new entry. Reflection failures are rethrown as PluginException.
 */
package com.intellij.plugin.core.context.impl;

import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.plugin.core.context.IContextEntryFactory;
import com.intellij.plugin.core.util.PluginException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * Context entry factory uses reflection to get the declared constructors of {@link IContextEntry}, {@link IContextEntryCondition} and {@link IContextEntryExtractor}
 * and creates new instances through them on each newInstance call.
 *
 */
public class ContextEntryFactory implements IContextEntryFactory {

  /**
   * Parameter types the entry class must declare, in this exact order.
   */
  private static final Class[] CONSTRUCTOR_PROTO = new Class[]{//
    IContextEntryDescription.class,//
    IContextEntryCondition.class, //
    IContextEntryExtractor.class};

  @NotNull
  private final Constructor<? extends IContextEntry> entry;
  @NotNull
  private final Constructor<? extends IContextEntryCondition> condition;
  @NotNull
  private final Constructor<? extends IContextEntryExtractor> extractor;

  public ContextEntryFactory(@NotNull final Class<? extends IContextEntry> entry, 
                             @NotNull final Class<? extends IContextEntryCondition> condition, 
                             @NotNull final Class<? extends IContextEntryExtractor> extractor) {
    try {

      // getDeclaredConstructor also finds non-public constructors, and a missing one fails at
      // factory construction rather than on first use.
      this.condition = condition.getDeclaredConstructor();
      this.extractor = extractor.getDeclaredConstructor();
      this.entry = entry.getDeclaredConstructor(CONSTRUCTOR_PROTO);

      // Lets non-public constructors be invoked from newInstance.
      this.condition.setAccessible(true);
      this.extractor.setAccessible(true);
      this.entry.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new PluginException(e);
    }
  }

  @NotNull
  public final IContextEntry newInstance(Object... args) {
  	
    // Expects exactly one argument, the entry description; this is only checked when assertions
    // are enabled.
    assert args.length == 1 && args[0] instanceof IContextEntryDescription;
    	
    try {
      // The condition and extractor are created anew on each call, so entries never share them.
      return entry.newInstance(args[0],//
                               condition.newInstance(),//
                               extractor.newInstance());
    } catch (InstantiationException e) {
      throw new PluginException(e);
    } catch (IllegalAccessException e) {
      throw new PluginException(e);
    } catch (InvocationTargetException e) {
      throw new PluginException(e);
    }
  }
}
