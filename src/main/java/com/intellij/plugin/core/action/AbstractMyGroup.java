/*
 * An action group that owns a context, obtained from MyActionHelper.registerAction at
 * construction, and a list of child actions added through registerAction. setActionState pushes a
 * new state to each enabled child and then enables the group only when the state is visible, the
 * context is valid and at least one child validates. Presentation changes go through
 * beforeActionPerformedUpdate, which raises a flag so that the following update call does its work
 * once. The array of valid children is cached until the next beforeActionPerformedUpdate or
 * dispose.
 */
package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Handles :
 * <LI>an {@link IContext}
 * <LI>a list of {@link IMyAction}
 */
public abstract class AbstractMyGroup extends DefaultActionGroup implements IMyGroup {

    @NotNull
    private final IContext context;

    @NotNull
    private final List<IMyAction> actions;

    /**
     * Set only by beforeActionPerformedUpdate and cleared in the finally block of update, so an
     * update call that does not follow a refresh returns without touching the presentation.
     */
    private boolean BEFORE = false;

    /**
     * Cache filled by getValidActions; null means it must be recomputed from the children.
     */
    private IMyAction[] validActions;

    private final Logger LOGGER = Logger.getInstance(getClass().getName());

    protected AbstractMyGroup() {
        LOGGER.info("NEW GROUP : " + super.toString());
        this.actions = new ArrayList<IMyAction>();
        // The modal-context enabled flag serves as the group's computed enabled state; it starts
        // false until setActionState sets it.
        setEnabledInModalContext(false);
        // registerAction calls createContext on this object while the constructor is still
        // running, so subclass fields are still at their default values inside createContext.
        this.context = MyActionHelper.registerAction(this);
    }

    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        BEFORE = true;
        // Drops the cached children so the next validate asks each child again.
        validActions = null;
        e.getPresentation().setEnabled(isGroupEnabled() && isEnabledInModalContext());
        // Visibility copies the enabled value just set, so a disabled group is also hidden.
        e.getPresentation().setVisible(e.getPresentation().isEnabled());
        // update runs only when the context reports a successful refresh; otherwise the
        // presentation keeps the values set just above.
        if (context.refresh(this, e)) {
            update(e);
        }
    }

    public final void update(@NotNull AnActionEvent e) {
        if (!BEFORE) {
            return;
        } else {
            try {
                boolean valid = isEnabledInModalContext();
                e.getPresentation().setEnabled(valid);
                LOGGER.info("update group " + this);
                if (valid) {
                    e.getPresentation().setVisible(true);
                    onUpdate(e.getPresentation());
                }
            } finally {
                // Clearing the flag in finally keeps it from staying raised when onUpdate throws.
                BEFORE = false;
            }
        }
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.contextToString(this, super.toString(), getContext()))
                .append(StringHelper.booleanToString("enabled", isEnabledInModalContext()));
        return sb.toString();
    }

    /**
     * @return never <code>null</code>
     */
    @NotNull
    public synchronized final IContext getContext() {
        return context;
    }

    public boolean isEnabled() {
        return isGroupEnabled();
    }

    public void registerAction(@NotNull IContexableAction action) {
        // Any registered action that is not an IMyAction fails here with a ClassCastException.
        actions.add((IMyAction) action);
    }

    public void dispose() {
        LOGGER.debug("dispose group " + this);
        actions.clear();
        validActions = null;
    }

    /**
     * Example: a valid context with three children of which none validates yields false, because
     * the valid-children array is empty.
     */
    public boolean validate() {
        if (!getContext().isValid()
                || getValidActions().length <= 0) {
            return false;
        }
        return true;
    }

	/* ************************************************************************* */

    /**
     * update the group enabled state, and transmit the call to the internal
     * actions
     */
    public final void setActionState(@NotNull IContext.ActionState newState) {
        assert isGroupEnabled();
        assert isEnabled();

        IMyAction action;
        // Children that report themselves disabled are skipped and keep their previous state.
        for (Iterator<IMyAction> iter = actions.iterator(); iter.hasNext(); ) {
            action = iter.next();
            if (action.isEnabled()) {
                action.setActionState(newState);
            }
        }

        // An invisible state gives false without calling validate, so children are then not asked
        // to validate.
        boolean validate = newState.isVisible() && validate();
        setEnabledInModalContext(validate);
        LOGGER.info(getClass().getSimpleName() + "-- after context setActionState validate:" + validate);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Computes the children whose validate returns true once and returns the same array until the
     * cache is cleared.
     */
    private IMyAction[] getValidActions() {
        if (validActions != null) {
            return validActions;
        }
        List<IMyAction> result = new ArrayList<IMyAction>();
        IMyAction action;
        for (Iterator<IMyAction> iter = actions.iterator(); iter.hasNext(); ) {
            action = iter.next();

            if (action.validate()) {
                result.add(action);
                LOGGER.info(getClass().getSimpleName()
                        + " action " + action.getClass().getSimpleName() + " is VALID");
            }
        }
        validActions = result.toArray(new IMyAction[0]);
        return validActions;
    }

}
