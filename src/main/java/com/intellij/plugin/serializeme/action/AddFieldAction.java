/*
 * Action that adds a generated serialVersionUID to each serializable class that lacks one. onInit
 * picks the targets from the context, and executeAtomicAction is called for each of them.
 */
package com.intellij.plugin.serializeme.action;

import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.serializeme.SerializeMeHelper;
import com.intellij.plugin.serializeme.action.util.MyLPsiClassAction;
import com.intellij.plugin.serializeme.context.MyContextKeys;
import com.intellij.psi.PsiClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddFieldAction extends MyLPsiClassAction {

    public AddFieldAction() {
        super(ActionType.Add);
    }

    /**
     * Constructor use for the {@link UpdateFieldAction};
     */
    protected AddFieldAction(@NotNull ActionType typeAction) {
        super(typeAction);
    }

    @Override
    protected PsiClass[] onInit(@NotNull IContext context) {
        // A missing entry yields an empty target array rather than null.
        PsiClass[] allSerializable = context.getData(MyContextKeys.KEY_SERIALIZE_LPSI_CLASS);
        if (allSerializable == null) {
            return EMPTY_PSI_CLASS_ARRAY;
        }
        List<PsiClass> result = new ArrayList<PsiClass>();
        for (PsiClass clazz : allSerializable) {
            // Classes already declaring the field are skipped here, so the action does not add a
            // second declaration.
            if (SerializeMeHelper.getSerialVersionUIDField(clazz) == null) {
                result.add(clazz);
            }
        }
        return result.toArray(new PsiClass[]{});
    }

    @Override
    protected void executeAtomicAction(@NotNull PsiClass current) {
        // Uses the module's class loader, so the class must already be compiled.
        SerializeMeHelper.addSerialVersionUIDField(getModule(), current);
    }

}
