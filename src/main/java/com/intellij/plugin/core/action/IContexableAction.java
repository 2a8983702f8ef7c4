package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.plugin.core.context.IContext;

import org.jetbrains.annotations.NotNull;

/**
 * interface for performing an {@link Object} which is aware of the {@link IContext}'s model
 */
public interface IContexableAction {

    /**
     * Called once, from MyActionHelper.registerAction during construction; the result must not be
     * null.
     */
    @NotNull
    IContext createContext();

    @NotNull
    IContext getContext() ;

    void onUpdate(@NotNull Presentation presentation);

    /**
     * Consulted by setActionState only when the new state is visible; true allows the action to be
     * enabled.
     */
    boolean validate();

    /**
     * let propagate update of the given {@link IContext.ActionState} to all internal components
     */
    void setActionState(@NotNull IContext.ActionState newState);

    boolean isGroupEnabled();

    boolean isEnabled();

    /**
     * @return the number of enabled children actions
     */
    int getNbEnabledActions();
}
