/*
 * Forwards a new action state from property change events to one action and logs it, but only
 * while the action is enabled and its group-enabled setting agrees with whether the action manager
 * reports the action's simple class name as a group.
 */
package com.intellij.plugin.core.listener.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.plugin.core.action.IContexableAction;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.listener.ActionStateChangeListener;

import java.beans.PropertyChangeEvent;

import org.jetbrains.annotations.NotNull;

/**
 * <code>com.intellij.plugin.core.listener.impl</code>
 *
 */
public class MyActionStateChangeListener implements ActionStateChangeListener {

    public MyActionStateChangeListener(@NotNull IContexableAction action) {
        this.group  = null;
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Looked up on the first event and then cached, with null meaning not yet looked up.
        if (group == null) {
            group = ActionManager.getInstance().isGroup(action.getClass().getSimpleName());
        }
        // only apply the state when the action's group flag matches its group-enabled setting
        final IContext.ActionState newState = (IContext.ActionState) evt.getNewValue();
        // For example, group true with isGroupEnabled false skips the update.
        if (action.isEnabled() && ( (group && action.isGroupEnabled()) || (! group && ! action.isGroupEnabled()) )) {
            LOGGER.info("on" + newState.name() + " <" + action + ">");
        action.setActionState(newState);
        }
    }

    @NotNull
    private final IContexableAction action;
    private Boolean group;

    protected final static @NotNull Logger LOGGER = Logger.getInstance(MyActionStateChangeListener.class.getName());
}
