/*
 * Contract for one entry of an action context: an ordered-map key with a description, init and
 * update hooks that take the context, and a nullable value.
 */
package com.intellij.plugin.core.context;

import com.intellij.plugin.core.context.util.map.IMyOrderedMapKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * I Context Entry
 */
public interface IContextEntry<T> extends IMyOrderedMapKey {

    @NotNull
    IContextEntryDescription getDescription();

    void init(@NotNull IContext context);
    void update(@NotNull IContext context);

    @Nullable T getValue();
}
