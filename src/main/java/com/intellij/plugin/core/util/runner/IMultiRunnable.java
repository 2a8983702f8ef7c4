package com.intellij.plugin.core.util.runner;

import org.jetbrains.annotations.NotNull;

/**
 * Action {@linkplain Runnable} for a set of targets.
 *
 * @param <T>
 * @see IAtomicRunnable
 */
public interface IMultiRunnable<T> {

    public void before();

    /**
     * SimpleMultiRunner calls before(), then runAtomic for each element in array order, then
     * after().
     */
    public void run(@NotNull T[] data);

    public void runAtomic(@NotNull T current);

    public void after();

}
