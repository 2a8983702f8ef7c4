/*
 * Write-action runner over PSI classes, where each class's write command is bound to the file that
 * contains it.
 */
package com.intellij.plugin.core.util.runner.impl;

import com.intellij.plugin.core.util.runner.IAtomicRunnable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

public class PsiClassWriteActionMultiRunner extends WriteActionMultiRunner<PsiClass> {

    public PsiClassWriteActionMultiRunner(IAtomicRunnable<PsiClass> atomicRunner) {
        super(atomicRunner);
    }

    public PsiFile getPsiFile(PsiClass psiClass) {
        return psiClass.getContainingFile();
    }

}
