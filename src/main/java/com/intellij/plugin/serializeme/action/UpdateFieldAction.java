/*
 * Replaces each existing serialVersionUID with a freshly computed one. Before compilation the
 * current field texts are saved and the fields deleted, one write command per class. The add step
 * inherited from AddFieldAction then inserts a new UID. If compilation fails, the saved texts are
 * put back. The saved map is instance state shared between these steps.
 */
package com.intellij.plugin.serializeme.action;

import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.util.PsiFieldHelper;
import com.intellij.plugin.core.util.runner.IAtomicRunnable;
import com.intellij.plugin.core.util.runner.IMultiRunnable;
import com.intellij.plugin.core.util.runner.impl.PsiClassWriteActionMultiRunner;
import com.intellij.plugin.serializeme.SerializeMeHelper;
import com.intellij.plugin.serializeme.context.MyContextKeys;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class UpdateFieldAction extends AddFieldAction {

    public UpdateFieldAction() {
        super(ActionType.Update);
    }

    @Override
    protected PsiClass[] onInit(@NotNull IContext context) {
        /*
         * Clazz allowed to update the field are class already 'serialized'
         */
        PsiClass[] allSerializable = context.getData(MyContextKeys.KEY_SERIALIZE_LPSI_CLASS);
        if (allSerializable == null) {
            return EMPTY_PSI_CLASS_ARRAY;
        }
        List<PsiClass> result = new ArrayList<PsiClass>();
        for (PsiClass psiClass : allSerializable) {
            // Unlike AddFieldAction, only classes that already declare the field qualify.
            if (SerializeMeHelper.getSerialVersionUIDField(psiClass) != null) {
                result.add(psiClass);
            }
        }
        return result.toArray(new PsiClass[]{});
    }

    /**
     * The text of each field deleted before the compilation, by class.
     */
    private final Map<PsiClass, String> deletedFields = new LinkedHashMap<PsiClass, String>();

    /**
     * Remove all field before adding all field. For each field, we add a transaction.
     */
    @Override
    protected void onBeforeCompilationAction() {
        // Clearing drops texts from an earlier run so a restore only touches this run's classes.
        deletedFields.clear();
        for (PsiClass psiClass : getKlazz()) {
            // Expects each class still to declare the field, as the filter in onInit requires.
            deletedFields.put(psiClass, SerializeMeHelper.getSerialVersionUIDField(psiClass).getText());
        }
        // The deletion must reach the compiled classes: ObjectStreamClass returns a declared
        // serialVersionUID as is, so a new value is only computed once the field is gone.
        DELETE_FIELD_RUNNER.run(getKlazz());
    }

    /**
     * Puts the deleted fields back as they were, since no new UID can be computed.
     */
    @Override
    protected void onCompilationFailed() {
        // Restores in the map's insertion order, each class in its own write command, re-adding
        // the exact saved declaration text.
        new PsiClassWriteActionMultiRunner(new IAtomicRunnable<PsiClass>() {
            public void run(@NotNull IMultiRunnable<PsiClass> runner, @NotNull PsiClass current) {
                PsiFieldHelper.addField(current, PsiManager.getInstance(getProject()), deletedFields.get(current),
                        CodeStyleManager.getInstance(getProject()));
            }
        }).run(deletedFields.keySet().toArray(new PsiClass[0]));
    }

    /**
     * Shared runner; being static, it holds no per-action data.
     */
    private static final IMultiRunnable<PsiClass> DELETE_FIELD_RUNNER = new PsiClassWriteActionMultiRunner(new IAtomicRunnable<PsiClass>() {
        public void run(@NotNull IMultiRunnable<PsiClass> runner, @NotNull PsiClass current) {
            SerializeMeHelper.deleteSerialVersionUIDField(current);
        }
    });

}
