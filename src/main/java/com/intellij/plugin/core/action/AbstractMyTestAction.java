/*
 * Runs the action as a set-up, test and tear-down sequence supplied by subclasses and reports any
 * failure in an error dialog instead of letting it propagate.
 */
package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.plugin.core.util.StringHelper;

import org.jetbrains.annotations.NotNull;

/**
 * This class wraps the plugin functionalities between :
 * <LI>set-up
 * <LI>run test
 * <LI>tear-down
 */
public abstract class AbstractMyTestAction extends AbstractMyAction {

    protected AbstractMyTestAction(@NotNull final String groupName) {
    }

    /**
     * tearDownTest runs even when setUpTest or runTest throws; a Throwable from any of the three
     * steps, tear-down included, ends up in the dialog with its message and the current context.
     */
    public final void actionPerformed(@NotNull AnActionEvent e) {
        try {
            try {
                setUpTest(e);
                runTest(e);
            } finally {
                tearDownTest(e);
            }
        } catch (Throwable ee) {
            StringHelper.displayErrorMessage(ee.getMessage() + "\n\ncontext : " + getContext()
                    , "Error occurs while performing '" + getClass().getSimpleName() + "'");
        }
    }

    protected abstract void setUpTest(@NotNull AnActionEvent event);

    protected abstract void runTest(@NotNull AnActionEvent event);

    protected abstract void tearDownTest(@NotNull AnActionEvent event);

}
