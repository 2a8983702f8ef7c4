/*
 * Base action whose validate asks the subclass, through onInit, for the PSI classes to work on in
 * the context and keeps them for getKlazz; a null or empty result makes validation fail.
 */
package com.intellij.plugin.core.action;

import com.intellij.plugin.core.context.IContext;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractMyLPsiClassAction extends AbstractMyAction {

    private PsiClass[] klazz;

    public boolean validate() {
        this.klazz = onInit(getContext());
        if (this.klazz == null || this.klazz.length <= 0) {
            return false;
        }
        return true;
    }

    protected abstract PsiClass[] onInit(@NotNull IContext context);

    protected abstract void onBeforeAction();

    protected abstract void onAfterAction();

    protected abstract void executeAtomicAction(@NotNull PsiClass klazz);

    protected final PsiClass[] getKlazz() {
        return klazz;
    }
}
