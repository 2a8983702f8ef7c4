package com.intellij.plugin.core.util.runner.impl;

import com.intellij.plugin.core.component.PsiProjectComponent;
import com.intellij.plugin.core.util.runner.IAtomicRunnable;
import com.intellij.plugin.core.util.runner.IMultiRunnable;
import com.intellij.plugin.core.util.runner.IMultiRunnableWriteAction;

import org.jetbrains.annotations.NotNull;

/**
 * Specific multi write action runner: each atomic action is executed in its
 * own write command, one transaction per item.
 *
 * @param <T>
 */
public abstract class WriteActionMultiRunner<T> extends
        SimpleMultiRunner<T> implements IMultiRunnableWriteAction<T> {

    public WriteActionMultiRunner(IAtomicRunnable<T> atomicRunner) {
        super(atomicRunner);
    }

    /**
     * Each item runs in its own write command, opened on the file from getPsiFile(current), rather
     * than in one command for the whole array.
     */
    protected void runAtomic(@NotNull final IMultiRunnable<T> runner,
                             @NotNull final T current) {
        final Runnable run = new Runnable() {
            public void run() {
                // The runner passed in, not this Runnable, is handed on to the atomic action.
                WriteActionMultiRunner.this.atomicRunner.run(runner, current);
            }
        };
        PsiProjectComponent.getInstance()
                .newWriteCommand(run, getPsiFile(current)).execute();
    }

}
