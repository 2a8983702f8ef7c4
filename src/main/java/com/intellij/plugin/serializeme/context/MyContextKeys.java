/*
 * Typed IntelliJ Key constants for the context entries. Each key is created with the name of the
 * matching MyContextDefinition entry, so context.getData returns values already cast to the right
 * type. The two LPSI keys hold PsiClass arrays, and every other key holds a single object. The
 * private constructor keeps this class from being instantiated.
 */
package com.intellij.plugin.serializeme.context;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

public final class MyContextKeys {

    public static final
    Key<PsiClass[]> KEY_SERIALIZE_LPSI_CLASS = Key.create(MyContextDefinition.SERIALIZE_LPSI_CLASS.key());
    public static final
    Key<PsiClass[]> KEY_UNSERIALIZE_LPSI_CLASS = Key.create(MyContextDefinition.UNSERIALIZE_LPSI_CLASS.key());
    public static final
    Key<Module> KEY_MODULE = Key.create(MyContextDefinition.MODULE.key());
    public static final
    Key<PsiClass> KEY_PSI_CLASS = Key.create(MyContextDefinition.PSI_CLASS.key());
    public static final
    Key<Editor> KEY_EDITOR = Key.create(MyContextDefinition.EDITOR.key());
    public static final
    Key<PsiFile> KEY_PSI_FILE = Key.create(MyContextDefinition.PSI_FILE.key());
    public static final
    Key<VirtualFile> KEY_VIRTUAL_FILE = Key.create(MyContextDefinition.VIRTUAL_FILE.key());

    private MyContextKeys() {
    }
}
