package com.intellij.plugin.serializeme.action;

import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.plugin.core.action.AbstractMyGroup;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.plugin.serializeme.context.MyContext;

import org.jetbrains.annotations.NotNull;

/**
 * Define a group all actions defines in this plugin.
 *
 */
public final class MyGroup extends AbstractMyGroup {

    /**
     * The id is the simple class name, "MyGroup".
     */
    public static final String GROUP_ID = MyGroup.class.getSimpleName();

    @Override
    public void onUpdate(@NotNull Presentation presentation) {
        /*
         * Since we always generate serial version UID, no condition is needed
         * to check that we could go ahead, so the presentation is left unchanged.
         */
    }

    @Override
    @NotNull
    public MyContext createContext() {
        return MyPlugin.getInstance().getContext();
    }

    @Override
    public final boolean isGroupEnabled() {
        // The group is enabled only while multi mode is on.
        return MyPlugin.getInstance().getUseMultiMode();
    }

    @Override
    public int getNbEnabledActions() {
        // Counts the ids that ActionType reports as enabled.
        return ActionType.getEnabledIds().length;
    }

}
