/*
 * Action that deletes the serialVersionUID field from classes that declare it. Targets come from
 * the context entry KEY_UNSERIALIZE_LPSI_CLASS and are filtered in onInit; executeAtomicAction
 * then removes the field from each.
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

public class RemoveFieldAction extends MyLPsiClassAction {

    public RemoveFieldAction() {
        super(ActionType.Remove);
    }

    @Override
    protected PsiClass[] onInit(@NotNull IContext context) {
        // A missing entry gives an empty array, so nothing is removed.
        PsiClass[] allSerializable = context.getData(MyContextKeys.KEY_UNSERIALIZE_LPSI_CLASS);
        if (allSerializable == null) {
            return EMPTY_PSI_CLASS_ARRAY;
        }
        List<PsiClass> result = new ArrayList<PsiClass>();
        for (PsiClass clazz : allSerializable) {
            // Only classes that declare the field themselves are kept, since the lookup ignores
            // inherited fields and deletion needs an existing field.
            if (SerializeMeHelper.getSerialVersionUIDField(clazz) != null) {
                result.add(clazz);
            }
        }
        return result.toArray(new PsiClass[]{});
    }

    /**
     * Remove the field {@code serialVersionUID} from the {@code psiClass} definition.
     */
    @Override
    protected void executeAtomicAction(@NotNull PsiClass current) {
        SerializeMeHelper.deleteSerialVersionUIDField(current);
    }

}
