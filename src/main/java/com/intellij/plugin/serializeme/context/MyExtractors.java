/*
 * Extractors that compute context entry values from entries already in the context. The virtual
 * file yields the PSI file and PSI directory. The PSI file, together with either an init element
 * or the caret, yields the current class. The class then yields the serializable and
 * unserializable class lists, a named field and a serializable flag. Each extractor reads earlier
 * entries through MyContextKeys, so those entries must be resolved first; the asserts mark which
 * ones are expected to be non-null.
 */
package com.intellij.plugin.serializeme.context;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.plugin.core.context.util.Extractors;
import com.intellij.plugin.core.util.PsiHelper;
import com.intellij.plugin.core.util.SerializableHelper;
import com.intellij.plugin.serializeme.SerializeMeHelper;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MyExtractors {

    /**
     * This shared empty array is returned instead of allocating a new one whenever no class
     * qualifies.
     */
    private static final PsiClass[] EMPTY_PSI_CLASS_ARRAY = new PsiClass[0];

    private MyExtractors() {
    }

    /**
     * With no class in the context, the result is empty whatever the mode. In single mode, a class
     * rejected by the filter also gives an empty array. Only the multi-mode search can produce
     * more than one class.
     */
    @Nullable
    private static PsiClass[] extractPsiClass(@NotNull IContext context, @NotNull PsiElementFilter filter) {
        final PsiElement psiElement = context.getData(MyContextKeys.KEY_PSI_CLASS);
        // in multi mode search all accepted classes, otherwise take only the current class if accepted
        return psiElement == null ? EMPTY_PSI_CLASS_ARRAY :
                MyPlugin.getInstance().getUseMultiMode() ? PsiHelper.search0(filter, psiElement) :
                        filter.isAccepted(psiElement) ? new PsiClass[]{(PsiClass) psiElement} :
                                EMPTY_PSI_CLASS_ARRAY;
    }

    static final class SerializeLPsiClassEntryExtractor extends Extractors.AbstractLPsiEntryExtractor<PsiClass> {
        @Override
        public PsiClass[] extract(@NotNull IContext context, @NotNull IContextEntry<PsiClass[]> entry) {
            // This uses the same helper as the unserialize extractor; only the filter passed to it
            // differs.
            return extractPsiClass(context, SerializableHelper.SERIALIZABLE_FILTER);
        }
    }

    static final class UnSerializeLPsiClassEntryExtractor extends Extractors.AbstractLPsiEntryExtractor<PsiClass> {
        @Override
        public PsiClass[] extract(@NotNull IContext context, @NotNull IContextEntry<PsiClass[]> entry) {
            return extractPsiClass(context, SerializableHelper.UNSERIALIZABLE_FILTER);
        }
    }

    static final class PsiClassEntryExtractor extends Extractors.AbstractPsiEntryExtractor<PsiClass> {
        @Override
        public PsiClass extract(@NotNull IContext context, @NotNull IContextEntry<PsiClass> entry) {
            final PsiFile psiFile = context.getData(MyContextKeys.KEY_PSI_FILE);
            final Editor editor = context.getData(MyContextKeys.KEY_EDITOR);
            // Without a PSI file there is nothing to search, so the class entry stays null even if
            // an init element is present.
            if (psiFile == null) {
                return null;
            }
            // An explicit init element takes precedence over the caret position.
            final Object init = context.getInitData("psi.Element");
            if (init != null) {
                // When the element is not itself a class, the nearest enclosing class is used. The
                // strict flag skips the element itself, so a class inside a method's local scope
                // is found from its contents.
                return init instanceof PsiClass ? (PsiClass) init :
                        PsiTreeUtil.getParentOfType((PsiElement) init, PsiClass.class, true);
            } else {
                // With no init element, the class at the caret offset is used, or null if there is
                // no editor.
                return editor == null ? null : PsiHelper.getPsiJavaClass(psiFile, editor.getCaretModel().getOffset());
            }
        }
    }

    static final class PsiFileEntryExtractor extends Extractors.AbstractPsiEntryExtractor<PsiFile> {
        @Override
        public PsiFile extract(@NotNull IContext context, @NotNull IContextEntry<PsiFile> entry) {
            final VirtualFile virtualFile = context.getData(MyContextKeys.KEY_VIRTUAL_FILE);
            assert virtualFile != null;
            // findFile returns null when the virtual file is a directory, so the PSI file entry is
            // empty for directory targets.
            return getPsiManager().findFile(virtualFile);
        }
    }

    static final class PsiDirectoryEntryExtractor extends Extractors.AbstractPsiEntryExtractor<PsiDirectory> {
        @Override
        public PsiDirectory extract(@NotNull IContext context, @NotNull IContextEntry<PsiDirectory> entry) {
            final VirtualFile virtualFile = context.getData(MyContextKeys.KEY_VIRTUAL_FILE);
            assert virtualFile != null;
            // This is the counterpart of PsiFileEntryExtractor: findDirectory returns null when
            // the virtual file is not a directory.
            return getPsiManager().findDirectory(virtualFile);
        }
    }

    static final class EditorPositionEntryExtractor implements IContextEntryExtractor<Integer> {
        @Override
        public Integer extract(@NotNull IContext context, @NotNull IContextEntry<Integer> entry) {
            final Editor editor = context.getData(MyContextKeys.KEY_EDITOR);
            // The caret offset is autoboxed, and the entry is null when the context has no editor.
            return editor == null ? null : editor.getCaretModel().getOffset();
        }
    }

    static class PsiFieldEntryExtractor extends Extractors.AbstractPsiEntryExtractor<PsiField> {
        private final String fieldName;

        PsiFieldEntryExtractor(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public PsiField extract(@NotNull IContext context, @NotNull IContextEntry<PsiField> entry) {
            final PsiClass psiClass = context.getData(MyContextKeys.KEY_PSI_CLASS);
            assert psiClass != null;
            // Passing false limits the lookup to fields declared in this class, so an inherited
            // field of the same name is not found.
            return psiClass.findFieldByName(fieldName, false);
        }
    }

    static final class SerializePsiFieldEntryExtractor extends PsiFieldEntryExtractor {
        SerializePsiFieldEntryExtractor() {
            // The field looked up is the one named by SerializeMeHelper.FIELD_NAME.
            super(SerializeMeHelper.FIELD_NAME);
        }
    }

    /**
     * true if class entry is serializable
     */
    static final class PsiClassIsSerializableEntryExtractor implements IContextEntryExtractor<Boolean> {
        @Override
        public Boolean extract(@NotNull IContext context, @NotNull IContextEntry<Boolean> entry) {
            final PsiClass psiClass = context.getData(MyContextKeys.KEY_PSI_CLASS);
            // A missing class yields FALSE rather than null, so dependents see a definite answer.
            if (psiClass == null) {
                return Boolean.FALSE;
            }
            return SerializableHelper.isSerializable(context.getData(MyContextKeys.KEY_PSI_CLASS));
        }
    }
}
