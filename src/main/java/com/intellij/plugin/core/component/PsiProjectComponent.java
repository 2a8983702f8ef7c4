/*
 * Project-level component that, once initComponent has run, holds the project's PSI, document,
 * code-style and compiler managers plus the application ActionManager, and hands them to plugin
 * code through getters. The constructor records the project and publishes the component through
 * the static getInstance, so other code can reach the managers without a project reference. Call
 * order matters: the getters return null until initComponent runs, and disposeComponent and
 * projectClosed null the fields again. It also looks up action groups by id and wraps a Runnable
 * as a write command on a given file.
 */
package com.intellij.plugin.core.component;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.plugin.core.action.IMyGroup;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;

/**
 * Base project component class.
 */
public class PsiProjectComponent implements ProjectComponent
{
    private PsiManager psiManager;
    private ActionManager actionManager;
    private PsiDocumentManager psiDocumentManager;
    private CodeStyleManager codeStyleManager;
    private CompilerManager compilerManager;

    private Project _project;
    /**
     * Shared across all projects: the most recently constructed component overwrites it, and
     * projectClosed on any component clears it.
     */
    private static PsiProjectComponent instance;

    public static PsiProjectComponent getInstance() {
        return instance;
    }

    public PsiProjectComponent(Project project)
    {
        _project = project;
        instance = this;
    }

    /*-----------------------------------------*/
    /* Project component interface                      */
    /*-----------------------------------------*/
    @NotNull
    public String getComponentName() {
        return "PsiProjectComponent";
    }

    public void projectOpened() {
    }

    public void projectClosed()
    {
        // Only psiManager and the static instance are cleared here; the other managers stay set
        // until disposeComponent runs.
        psiManager = null;
        instance = null;
    }

    public void initComponent()
    {
        // ActionManager is application-wide, while the other four are looked up for the stored
        // project, so the constructor must already have set _project.
        actionManager = ActionManager.getInstance();
        psiManager = PsiManager.getInstance(_project);
        psiDocumentManager = PsiDocumentManager.getInstance(_project);
        codeStyleManager = CodeStyleManager.getInstance(_project);
        compilerManager = CompilerManager.getInstance(_project);
    }

    public void disposeComponent()
    {
        psiManager = null;
        psiDocumentManager = null;
        _project = null;
        codeStyleManager = null;
        compilerManager = null;
    }

    /*--------------------------------------------------*/
    /* Some useful method                               */
    /*--------------------------------------------------*/
    public final PsiManager getPsiManager()
    {
        return psiManager;
    }

    protected Project get_project()
    {
        return _project;
    }

    public PsiDocumentManager getPsiDocumentManager()
    {
        return psiDocumentManager;
    }

    protected ActionManager getActionManager() {
        return actionManager;
    }

    public CodeStyleManager getCodeStyleManager() {
        return codeStyleManager;
    }

    public CompilerManager getCompilerManager() {
        return compilerManager;
    }

    /*--------------------------------------------------*/
    /* Service methods. Useful for plugin code          */
    /*--------------------------------------------------*/

    public final IMyGroup getMyGroup(String id) {
        // Returns null when no action is registered under id, and throws ClassCastException if the
        // registered action does not implement IMyGroup.
        return (IMyGroup) getActionManager().getAction(id);
    }

    /**
     * Create context for some intellij write actions
     * @see com.intellij.openapi.command.WriteCommandAction
     *
     * @param code       code to execute
     * @param psiFile    a file with actions are executed
     *
     * @return A write command
     */
    public WriteCommandAction.Simple newWriteCommand(final Runnable code, PsiFile psiFile) {
        // The command is only built here, not run; the caller must call execute(), which runs code
        // inside a write action tied to psiFile.
        return new WriteCommandAction.Simple(get_project(), psiFile) {
            protected void run() {
                code.run();
            }
        };
    }
}
