package com.intellij.plugin.core.action;

import org.jetbrains.annotations.NotNull;

/**
 * this interface is for {@link com.intellij.openapi.actionSystem.ActionGroup}
 *
 * @see IMyAction
 */
public interface IMyGroup extends IContexableAction {
    /**
     * register the given action in the internal actions list
     */
    void registerAction(@NotNull IContexableAction action);

    /**
     * remove actions
     */
    void dispose();
}
