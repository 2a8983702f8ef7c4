/*
 * Ties each plugin action class to the option that enables it and a compile flag, and places the
 * enabled actions in the IDE menus. init reads the enabled ids, registers each action with the
 * group held by the project component, then appends the ids to that group or to the Generate
 * group, depending on multi mode. dispose empties the group and removes every action id, enabled
 * or not, from both groups. That lets refresh call it before init without leaving any action
 * placed twice.
 */
package com.intellij.plugin.serializeme.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.plugin.core.action.IContexableAction;
import com.intellij.plugin.core.action.IMyGroup;
import com.intellij.plugin.core.action.MyActionHelper;
import com.intellij.plugin.core.component.PsiProjectComponent;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.util.IOption;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.plugin.serializeme.component.MyPluginOptions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The plugin actions, their options and where they are shown: in the {@link MyGroup} popup in
 * multi mode, in the IDE Generate menu otherwise.
 */
public enum ActionType {
    Add(AddFieldAction.class, MyPluginOptions.useAddAction, true),
    Update(UpdateFieldAction.class, MyPluginOptions.useUpdateAction, true),
    Remove(RemoveFieldAction.class, MyPluginOptions.useRemoveAction, false);

    @NonNls
    public static final String GENERATE_GROUP_ID = "GenerateGroup";

    /**
     * The action id, its simple class name.
     */
    private final String id;
    private final IOption option;
    /**
     * True for Add and Update, false for Remove; read only through isNeedCompile.
     */
    private final boolean needCompile;

    ActionType(Class<? extends IContexableAction> klazz, IOption option, boolean needCompile) {
        // Each action is looked up in the ActionManager under this name, e.g. AddFieldAction.
        this.id = klazz.getSimpleName();
        this.option = option;
        this.needCompile = needCompile;
    }

    public boolean isNeedCompile() {
        return needCompile;
    }

    public boolean isEnabled() {
        // Reads the option on each call, so a changed setting takes effect at the next init or
        // refresh.
        return option.value();
    }

    public static String[] getEnabledIds() {
        final List<String> ids = new ArrayList<String>();
        for (ActionType type : values()) {
            if (type.isEnabled()) {
                ids.add(type.id);
            }
        }
        // Ids keep declaration order, e.g. with only Add and Remove on: AddFieldAction,
        // RemoveFieldAction.
        return ids.toArray(new String[0]);
    }

    /**
     * Registers the enabled actions within {@link MyGroup} and shows them where the current mode
     * wants them. Nothing is done before a project is opened.
     */
    public static void init(@NotNull IContext context) {
        final PsiProjectComponent component = PsiProjectComponent.getInstance();
        // Returning here also skips the menu placement, so no action is shown without a group to
        // register it in.
        if (component == null) {
            return;
        }
        final ActionManager am = ActionManager.getInstance();
        final IMyGroup group = component.getMyGroup(MyGroup.GROUP_ID);
        final String[] ids = getEnabledIds();
        for (String id : ids) {
            // The cast holds only if each enabled id maps to an IContexableAction in the
            // ActionManager.
            group.registerAction((IContexableAction) am.getAction(id));
        }
        // Multi mode appends the actions under MyGroup; otherwise they go at the end of the
        // Generate menu.
        MyActionHelper.addActions(am, MyPlugin.getInstance().getUseMultiMode() ? MyGroup.GROUP_ID : GENERATE_GROUP_ID,
                ids, Constraints.LAST);
    }

    /**
     * Places the actions again after the options have changed.
     */
    public static void refresh(@NotNull IContext context) {
        dispose();
        init(context);
    }

    public static void dispose() {
        final PsiProjectComponent component = PsiProjectComponent.getInstance();
        if (component == null) {
            return;
        }
        component.getMyGroup(MyGroup.GROUP_ID).dispose();
        // Every id, not only the enabled ones, so an action switched off since init is removed
        // too; the ordinal fills the array slot by slot.
        final String[] ids = new String[values().length];
        for (ActionType type : values()) {
            ids[type.ordinal()] = type.id;
        }
        final ActionManager am = ActionManager.getInstance();
        // Both groups are cleared, because multi mode may have changed since the actions were
        // placed.
        MyActionHelper.removeActions(am, GENERATE_GROUP_ID, ids);
        MyActionHelper.removeActions(am, MyGroup.GROUP_ID, ids);
    }
}
