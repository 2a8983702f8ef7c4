/*
 * Callback applied to one item, given the multi-runner driving the loop.
 */
package com.intellij.plugin.core.util.runner;

import org.jetbrains.annotations.NotNull;

/**
 * @param <T>
 * @see IMultiRunnable
 */
public interface IAtomicRunnable<T> {

    public void run(@NotNull IMultiRunnable<T> runner, @NotNull T current);


}
