/*
 * Base class for actions that apply an edit to each of the currently selected classes, reading
 * those classes and the module from the context that MyPlugin shares with every action. onUpdate
 * builds the menu text from the template text and the selection. actionPerformed either compiles
 * the selected classes first and continues only on a clean build, or goes straight to the
 * multi-runner. The runner passes each class to executeAtomicAction, calls onBeforeAction first
 * and onAfterAction last, and onAfterAction resets the shared context.
 */
package com.intellij.plugin.serializeme.action.util;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileStatusNotification;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.plugin.core.action.AbstractMyLPsiClassAction;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.util.PsiHelper;
import com.intellij.plugin.core.util.StringHelper;
import com.intellij.plugin.core.util.runner.IAtomicRunnable;
import com.intellij.plugin.core.util.runner.IMultiRunnable;
import com.intellij.plugin.core.util.runner.impl.PsiClassWriteActionMultiRunner;
import com.intellij.plugin.serializeme.action.ActionType;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.plugin.serializeme.context.MyContextKeys;
import com.intellij.psi.PsiClass;

import java.text.MessageFormat;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The actions
 *
 */
public abstract class MyLPsiClassAction extends AbstractMyLPsiClassAction {

    /**
     * Template text, copied from the presentation on the first onUpdate call and reused as the
     * base label after that.
     */
    private String text;
    protected static final PsiClass[] EMPTY_PSI_CLASS_ARRAY = new PsiClass[0];
    private final ActionType typeAction;

    protected MyLPsiClassAction(@NotNull ActionType typeAction) {
        this.typeAction = typeAction;
    }

    /**
     * Update menu item text.
     */
    public void onUpdate(@NotNull Presentation presentation) {
        // cache the template text on first call.
        if (text == null) {
            // The template text is read only once, so later setText calls on other presentations
            // never feed back into the base label.
            text = getTemplatePresentation().getText();
        }

        // get class where serializeme was called.
        PsiClass parent = getContext().getData(MyContextKeys.KEY_PSI_CLASS);
        // onUpdate expects the context to already hold the class the action was invoked on.
        assert parent != null;

        StringBuilder sb = new StringBuilder();
        if (isGroupEnabled()) {
            sb.append(text);

            PsiClass[] psiClasses = getKlazz();
            if (psiClasses.length > 1) {
                // The count is shown only for more than one class, so three selected classes with
                // template T give "T (3) <...>" and a single class gives "T <...>".
                sb.append(" (").append(psiClasses.length).append(')');
            }

            // append the selected classes as text.
            sb.append(" <").append(StringHelper.lPsiClassToString(parent, psiClasses)).append('>');
        } else {
            // With multi mode off, template T is shown as "serialVersionUID (T)" with no class
            // list.
            sb.append("serialVersionUID").append(" (").append(text).append(')');
        }
        presentation.setText(sb.toString());
    }

    @NotNull
    public final IContext createContext() {
        // Every subclass gets the same MyContext instance held by the plugin singleton.
        return MyPlugin.getInstance().getContext();
    }


    @Override
    public final void actionPerformed(AnActionEvent event) {
        // The template text serves as the MessageFormat pattern, and the class array's string form
        // fills its first argument.
        LOGGER.info("actionPerformed " + MessageFormat.format(text, Arrays.toString(getKlazz())));

        // Whether to compile first depends on the action type, not on the subclass.
        if (typeAction.isNeedCompile()) {
            onBeforeCompilationAction();
            // The classes are read again through getKlazz() when compilation finishes. The runner
            // runs only on a compilation that ended without errors.
            CompilerManager.getInstance(getProject()).compile(PsiHelper.extractVirtualFiles(getKlazz()), new CompileStatusNotification() {
                @Override
                public void finished(boolean aborted, int errors, int warnings, CompileContext compileContext) {
                    // An aborted build or any error count skips the runner completely, and the
                    // subclass hook is called instead.
                    if (aborted || errors > 0) {
                        onCompilationFailed();
                    } else {
                        multiRunner.run(getKlazz());
                    }
                }
            }, false);
        } else {
            multiRunner.run(getKlazz());
        }
    }

    // ==== Getters ==== //

    protected final Module getModule() {
        return getContext().getData(MyContextKeys.KEY_MODULE);
    }

    protected final Project getProject() {
        final Module module = getContext().getData(MyContextKeys.KEY_MODULE);
        // Gives null when the context has no module.
        return module == null ? null : module.getProject();
    }

    // ==== Callbacks ==== //

    protected void onBeforeCompilationAction() {
    }

    /**
     * Called in place of the runner when the compilation is aborted or has errors.
     */
    protected void onCompilationFailed() {
    }

    @Override
    protected void onBeforeAction() {
        // nothing
    }

    @Override
    protected void onAfterAction() {
        // Resetting after the run clears the context that every action shares, so the next update
        // reads a fresh selection.
        getContext().reset();
    }

    // ==== Validate ==== //

    @Override
    public final boolean validate() {
        // The action type must be enabled and the parent checks must pass, and either failing
        // returns false.
        if (!typeAction.isEnabled() || !super.validate()) {
            return false;
        }
        return true;
    }

    // ==== Group ==== //

    public final boolean isGroupEnabled() {
        return MyPlugin.getInstance().getUseMultiMode();
    }

    public boolean isEnabled() {
        return typeAction.isEnabled();
    }

    public int getNbEnabledActions() {
        // Counts the enabled ids across all action types, not only this action's type.
        return ActionType.getEnabledIds().length;
    }

    // ---- Multi runner IntelliJ ---- //

    private final PsiClassWriteActionMultiRunner multiRunner = new PsiClassWriteActionMultiRunner(
            new IAtomicRunnable<PsiClass>() {
                @Override
                public void run(@NotNull IMultiRunnable<PsiClass> runner, @NotNull PsiClass current) {
                    // Each class handed to the runner goes to the subclass's executeAtomicAction.
                    executeAtomicAction(current);
                }
            }
    ) {
        @Override
        public void before() {
            // The before and after hooks route the runner's callbacks to the overridable
            // onBeforeAction and onAfterAction.
            onBeforeAction();
        }

        @Override
        public void after() {
            onAfterAction();
        }
    };
}
