package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.util.StringHelper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Base action used by our plugins, working with an {@link IContext} :
 * <LI>the context is created and registered at construction
 * <LI>the context is refreshed before the action is updated
 * <LI>the action enabled state follows the context validation
 *
 * @see IContext
 */
public abstract class AbstractMyAction extends AnAction implements IMyAction {

    protected final static Logger LOGGER = Logger.getInstance(AbstractMyAction.class.getName());

    /**
     * the context of this action
     *
     * @see IContext
     */
    @NotNull
    private final IContext context;

    /**
     * Set only by beforeActionPerformedUpdate and cleared by the next update, so update(e) acts at
     * most once per beforeActionPerformedUpdate and ignores every other call.
     */
    private boolean BEFORE = false;

    /**
     * automatically registers itself within {@link MyActionHelper} to obtain
     * its {@link IContext}
     */
    protected AbstractMyAction() {
        LOGGER.info("NEW ACTION : " + super.toString());
        // createContext is called from here, so it runs before any subclass constructor body and
        // sees subclass fields still unassigned.
        context = MyActionHelper.registerAction(this);
        // The action starts disabled until a setActionState call finds it visible and valid.
        setEnabledInModalContext(false);
    }

    @NotNull
    public final IContext getContext() {
        return context;
    }

    public final void beforeActionPerformedUpdate(AnActionEvent e) {
        BEFORE = true;
        if (isEnabled()) {
            // When isGroupEnabled() is true the context refresh is skipped and update runs
            // directly; otherwise update runs only if refresh returns true.
            if (isGroupEnabled() || getContext().refresh(this, e)) {
                update(e);
            }
        }
    }

    public final void update(AnActionEvent e) {
        if (!BEFORE) {
            return;
        } else {
            try {
                // The modal-context flag stores the result of the last setActionState, so it
                // decides the presentation's enabled state.
                boolean valid = isEnabledInModalContext();
                e.getPresentation().setEnabled(valid);
                LOGGER.debug("update action " + this);
                if (valid) {
                    e.getPresentation().setVisible(true);
                    onUpdate(e.getPresentation());
                }
            } finally {
                // Cleared even when onUpdate throws, so later updates stay ignored until the next
                // beforeActionPerformedUpdate.
                BEFORE = false;
            }
        }
    }

    @NonNls
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StringHelper.contextToString(this, super.toString(), getContext()))
                .append(StringHelper.booleanToString("enabled", isEnabledInModalContext()));
        return sb.toString();
    }

	/* ******************************************************************************** */

    /**
     * update the given action enabled state within the given context
     */
    public final void setActionState(@NotNull IContext.ActionState newState) {
        assert isEnabled();
        // A hidden state disables the action without calling validate().
        boolean validate = newState.isVisible() && validate();
        if (validate != isEnabledInModalContext()) {
            // the state has changed
            setEnabledInModalContext(validate);
        }
    }

}
