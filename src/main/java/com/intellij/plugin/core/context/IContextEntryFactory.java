/*
 * IFactory typed for IContextEntry; it declares no methods of its own.
 */
package com.intellij.plugin.core.context;

import com.intellij.plugin.core.context.util.IFactory;

public interface IContextEntryFactory extends IFactory<IContextEntry> {
}
