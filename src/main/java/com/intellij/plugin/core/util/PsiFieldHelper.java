/*
 * Adds a field parsed from source text to a PSI class, or deletes an existing field. Either way a
 * platform IncorrectOperationException is rethrown as a PluginException carrying the field text or
 * field, which also logs it.
 */
package com.intellij.plugin.core.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class PsiFieldHelper implements Serializable {
    public static void addField(final @NotNull PsiClass psiClass, final @NotNull PsiManager psiManager, final @NotNull
    String fieldText, final @NotNull CodeStyleManager codeStyleManager) {
        try {
            final PsiField psiField = psiManager.getElementFactory().createFieldFromText(fieldText, null);
            // Formats the detached field by the given code style before it is inserted into the
            // class.
            codeStyleManager.reformat(psiField);
            psiClass.add(psiField);
        } catch (IncorrectOperationException ioe) {
            // The failing text is quoted in the message so the log shows exactly what could not be
            // parsed or added.
            throw new PluginException("Could not insert field [" + fieldText + "]", ioe);
        }
    }

    public static void deleteField(final @NotNull PsiField oldField) {
        try {
            oldField.delete();
        } catch (IncorrectOperationException ioe) {
            throw new PluginException("Could not delete field [" + oldField + "]", ioe);
        }
    }

    private PsiFieldHelper(){}
}
