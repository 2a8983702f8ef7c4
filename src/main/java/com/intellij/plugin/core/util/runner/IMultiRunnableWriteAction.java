/*
 * Multi-runner that can name the PSI file each item belongs to.
 */
package com.intellij.plugin.core.util.runner;

import com.intellij.psi.PsiFile;

public interface IMultiRunnableWriteAction<T> extends IMultiRunnable<T> {

    public PsiFile getPsiFile(T current);

}
