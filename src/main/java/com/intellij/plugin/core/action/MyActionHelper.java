/*
 * Static helpers that edit IntelliJ action groups by id through ActionManager and connect each
 * contextual action to its context. addActions, removeActions and moveActions look up the groups,
 * do nothing when a group is missing or is not a DefaultActionGroup, and otherwise apply the
 * single-action method to each name. registerAction creates the action's own context and attaches
 * a MyActionStateChangeListener for the action; AbstractMyAction and AbstractMyGroup receive their
 * context this way.
 */
package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.listener.impl.MyActionStateChangeListener;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * facility for modifying the registered actions list
 */
public final class MyActionHelper {

    public static Logger LOGGER = Logger.getInstance(MyActionHelper.class.getName());

    /**
     * Returns null both for an unknown id and for an action that is not a DefaultActionGroup.
     */
    private static DefaultActionGroup getGroup(ActionManager am, String groupId) {
        AnAction group = am.getAction(groupId);
        if (!(group instanceof DefaultActionGroup)) {
            return null;
        }
        return (DefaultActionGroup) group;
    }

    /**
     * Uses the simple class name as the action id, so the answer is true only when the group is
     * registered under an id equal to that name.
     */
    public static boolean isGroup(IContexableAction actionOrGroup) {
        ActionManager manager = ActionManager.getInstance();
        String name = actionOrGroup.getClass().getSimpleName();
        return manager.isGroup(name);
    }

    /**
     * add actions to the given group
     *
     * @param am          valid {@link ActionManager}
     * @param groupName   valid group identifier
     * @param actionNames valid actions identifiers to insert
     * @param constraints {@link Constraints} for inserted actions
     */
    public static void addActions(@NotNull ActionManager am, @NotNull String groupName, @NotNull String[] actionNames, Constraints constraints) {
        LOGGER.info("addActions to <" + groupName + "> : " + Arrays.toString(actionNames));
        DefaultActionGroup group;
        if ((group = getGroup(am, groupName)) == null) {
            return;
        }
        // The boolean result of each add is ignored, so one failed insertion does not stop the
        // following names.
        for (String actionName : actionNames) {
            addAction(am, group, constraints, actionName);
        }
    }

    public static void removeActions(@NotNull ActionManager am, @NotNull String groupName, @NotNull String... actionNames) {
        LOGGER.info("removeActions from <" + groupName + "> : " + Arrays.toString(actionNames));
        DefaultActionGroup group;
        if ((group = getGroup(am, groupName)) == null) {
            return;
        }
        for (String actionName : actionNames) {
            removeAction(am, group, actionName);
        }
    }

    public static void moveActions(@NotNull ActionManager am, @NotNull String groupName, @NotNull String dstGroupName, @NotNull String[] actionNames, Constraints constraints) {
        LOGGER.info("moveActions from <" + groupName + "> to <" + dstGroupName + "> : " + Arrays.toString(actionNames));
        DefaultActionGroup group;
        DefaultActionGroup dstGroup;
        if ((group = getGroup(am, groupName)) == null || (dstGroup = getGroup(am, dstGroupName)) == null) {
            return;
        }
        for (String actionName : actionNames) {
            moveAction(am, group, dstGroup, constraints, actionName);
        }
    }

    public static boolean addAction(@NotNull ActionManager am, @NotNull DefaultActionGroup defGroup, Constraints constraints, @NotNull String actionName) {
        LOGGER.info("addAction " + actionName + " to <" + am.getId(defGroup) + '>');
        final AnAction action = am.getAction(actionName);
        // FIRST and LAST are inserted directly, and the template presentation is hidden and
        // disabled so the action stays invisible until its own update runs.
        if (constraints == Constraints.FIRST || constraints == Constraints.LAST) {
            defGroup.add(action, constraints);
            action.getTemplatePresentation().setVisible(false);
            action.getTemplatePresentation().setEnabled(false);
            return true;
        }
        String actionId;
        // Any other constraint is honoured only when its anchor is a current child: for an anchor
        // id "Foo" with no child of id "Foo", nothing is added and false is returned.
        for (AnAction test : defGroup.getChildren(null)) {
            actionId = am.getId(test);
            if (constraints.myRelativeToActionId.equals(actionId)) {
                defGroup.add(action, constraints);
                return true;
            }
        }
        return false;
    }

    public static boolean removeAction(ActionManager am, @NotNull DefaultActionGroup defGroup, @NotNull String actionName) {
        LOGGER.info("removeAction " + actionName + " from <" + am.getId(defGroup) + '>');
        AnAction actionToRemove = am.getAction(actionName);
        // An id unknown to the ActionManager gives false without scanning the group.
        if (actionToRemove == null) {
            return false;
        }
        String actionId;
        // The action is removed only if it is currently a direct child of this group.
        for (AnAction test : defGroup.getChildren(null)) {
            actionId = am.getId(test);
            if (actionName.equals(actionId)) {
                defGroup.remove(actionToRemove);
                return true;
            }
        }
        return false;
    }

    public static boolean moveAction(ActionManager am, @NotNull DefaultActionGroup defGroup, @NotNull DefaultActionGroup dstDefGroup, Constraints constraints, @NotNull String actionName) {
        LOGGER.info("moveAction " + actionName + " from <" + am.getId(defGroup)
                + "> to <" + am.getId(dstDefGroup) + '>');
        // The add is tried only after a successful removal. If the add then fails, the action
        // goes back to the end of the source group.
        final boolean removed;
        if ((removed = removeAction(am, defGroup, actionName)) && addAction(am, dstDefGroup, constraints, actionName)) {
            return true;
        }
        if (removed) {
            defGroup.add(am.getAction(actionName));
        }
        return false;
    }

	/* ************************************************************************************** */

    private MyActionHelper() {
    }

    /**
     * Only written by reset; askRefresh does not read it.
     */
    static long nextRefreshId = 0;

    /**
     * Ignores both arguments and grants every refresh request.
     */
    public static synchronized boolean askRefresh(long refreshId, IContexableAction action) {
        return true;
    }

    /**
     * allow a {@link IContext} to register an {@link IContexableAction}
     *
     * @return never <code>null</code>
     */
    @NotNull
    public static IContext registerAction(IContexableAction action) {
        LOGGER.info("register contextuable action : " + action.getClass().getSimpleName());
        // The context is created by the action itself and then returned as that action's context,
        // with the listener already attached.
        IContext context = action.createContext();
        context.addActionStateChangeListener(new MyActionStateChangeListener(action));
        return context;
    }

    /**
     * Only stores the value and logs it.
     */
    public static void reset(int nextRefreshId) {
        MyActionHelper.nextRefreshId = nextRefreshId;
        LOGGER.info("*** RESET REFRESH (" + nextRefreshId + ")");
    }
}
