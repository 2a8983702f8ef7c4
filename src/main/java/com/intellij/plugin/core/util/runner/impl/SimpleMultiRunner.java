/*
 * Applies one callback to each element of an array: run calls before, then the public runAtomic
 * per item in array order, then after, and wraps any exception in a PluginException.
 */
package com.intellij.plugin.core.util.runner.impl;

import com.intellij.plugin.core.util.PluginException;
import com.intellij.plugin.core.util.runner.IAtomicRunnable;
import com.intellij.plugin.core.util.runner.IMultiRunnable;

import org.jetbrains.annotations.NotNull;

/**
 * Simple Multi runner.
 *
 * @param <T>
 */
public class SimpleMultiRunner<T> implements IMultiRunnable<T> {

    protected final IAtomicRunnable<T> atomicRunner;

    public SimpleMultiRunner(IAtomicRunnable<T> atomicRunner) {
        this.atomicRunner = atomicRunner;
    }

    /**
     * An empty array still runs before and after; if one item throws, later items and after are
     * skipped.
     */
    public final void run(@NotNull final T[] data) {
        try {
            before();
            for (T item : data) {
                runAtomic(item);
            }
            after();

        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Passes this runner in, so the protected overload, which subclasses override, decides how the
     * call is wrapped.
     */
    public void runAtomic(@NotNull T current) {
        runAtomic(this, current);
    }

    protected void runAtomic(@NotNull IMultiRunnable<T> runner, @NotNull T current) {
        atomicRunner.run(runner, current);
    }

    public void after() {
    }

    public void before() {
    }

}
