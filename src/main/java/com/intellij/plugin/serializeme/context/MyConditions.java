/*
 * Context-entry conditions that decide, for each entry, whether it can be initialised, whether a
 * new value is valid and whether it must be refreshed. The Need* conditions declare which other
 * entries an entry depends on by passing those entries' keys to their base constructors.
 * VirtualFileCondition and EditorCondition check the raw init data: the target must be a writable
 * Java file or directory, and the editor must be showing that file's document. MyPsiClassCondition
 * ties a class value to the context's PSI file and forces a refresh when the virtual-file entry is
 * touched.
 */
package com.intellij.plugin.serializeme.context;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.util.Conditions;
import com.intellij.plugin.core.util.PsiHelper;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see Conditions
 */
final class MyConditions {

    static final class NeedVirtualFileCondition<T> extends Conditions.NeedAllEntriesCondition<T> {
        public NeedVirtualFileCondition() {
            super(MyContextDefinition.VIRTUAL_FILE.key());
        }
    }

    static final class NeedEditorCondition<T> extends Conditions.NeedAllEntriesCondition<T> {
        public NeedEditorCondition() {
            super(MyContextDefinition.EDITOR.key());
        }
    }

    /**
     * Need PsiClass instance from current context.
     */
    static final class NeedPsiClassCondition<T> extends Conditions.NeedAllEntriesCondition<T> {
        public NeedPsiClassCondition() {
            super(MyContextDefinition.PSI_CLASS.key());
        }
    }

    /**
     * Need at least one of the PSI file / PSI class entries from current context.
     */
    static final class NeedForLPsiClassCondition<T> extends Conditions.NeedAtLeastOneEntryCondition<T> {
        public NeedForLPsiClassCondition() {
            // KEYS_FOR_LPSI_CLASS holds the PSI file and PSI class keys, so this condition is met
            // when either of those entries is present.
            super(MyContext.KEYS_FOR_LPSI_CLASS);
        }
    }

    static final class VirtualFileCondition extends Conditions.FromContextCondition<VirtualFile> {

        @Override
        public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
            // The cast assumes the init data under this key is a VirtualFile; any other type would
            // throw ClassCastException here.
            VirtualFile init = (VirtualFile) context.getInitData(entry.key());
            // The decision rests on the init data alone. It is false for a null or read-only
            // target, true for a writable directory, and true for a writable file only when its
            // file type name equals PsiHelper.JAVA.
            return init != null && init.isWritable() &&
                    (init.isDirectory() || init.getFileType().getName().equals(PsiHelper.JAVA));
        }
    }

    static final class EditorCondition extends Conditions.FromContextCondition<Editor> {

        @Override
        public boolean canInit(@NotNull IContext context, @NotNull IContextEntry entry) {
            boolean result = false;
            // The base check runs first, and the init values are read only when it passes.
            if (super.canInit(context, entry)) {
                VirtualFile virtualFile = (VirtualFile) context.getInitData(MyContextDefinition.VIRTUAL_FILE.key());
                Editor editor = (Editor) context.getInitData(entry.key());
                // With assertions disabled, a null editor would fail on the next line instead.
                assert virtualFile != null && editor != null;
                // This compares references, so the editor is accepted only if its document is the
                // exact instance FileDocumentManager holds for the virtual file. An editor open on
                // a different file yields false.
                result = editor.getDocument() == FileDocumentManager.getInstance().getDocument(virtualFile);
            }
            return result;
        }
    }

    /**
     * Depends on the virtual file entry; a non-null class is only valid if it belongs to the context's PSI file.
     */
    static class MyPsiClassCondition extends Conditions.NeedAllEntriesCondition<PsiClass> {
        MyPsiClassCondition() {
            super(MyContextDefinition.VIRTUAL_FILE.key());
        }

        @Override
        public boolean validate(@NotNull IContext context, @NotNull IContextEntry entry, PsiClass newValue, boolean notNull) {
            if (!super.validate(context, entry, newValue, notNull)) {
                return false;
            }
            // A null class passes once base validation succeeds; only a non-null class has to
            // match the file.
            if (!notNull) {
                return true;
            }
            final PsiFile psiFile = context.getData(MyContextKeys.KEY_PSI_FILE);
            // Rejects the class when the context has no PSI file, or when the class's containing
            // file differs from that PSI file.
            return !(psiFile == null || !psiFile.equals(newValue.getContainingFile()));
        }

        @Override
        public boolean mustUpdate(@NotNull IContext context, @NotNull IContextEntry entry, @Nullable PsiClass oldVal, @Nullable PsiClass newVal) {
            if (super.mustUpdate(context, entry, oldVal, newVal)) {
                return true;
            }
            // Beyond the base rule, touching the virtual-file entry forces the class to be
            // recomputed, so it follows a change of file.
            return context.isTouch(MyContextDefinition.VIRTUAL_FILE.key());
        }
    }
}
