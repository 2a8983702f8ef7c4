/*
 * Locates PSI classes by text offset and builds names from them. getPsiJavaClass hands a Java
 * file's top-level classes to findInsideClass. That method recurses into the children of whichever
 * class has a text range holding the offset, using isInsidePsiElement as the range test.
 * resolveClassName walks containing classes to build '$'-joined names. The other helpers collect
 * classes that match a filter, or gather each element's file or virtual file without duplicates.
 */
package com.intellij.plugin.core.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PsiHelper {

    @NonNls
    public final static String JAVA = "JAVA";

    /**
     * Returns the innermost class of a Java file that contains the given offset, or null.
     */
    public static PsiClass getPsiJavaClass(PsiFile psiFile, int offset) {
       // -1 marks a missing offset; any other value outside every class simply finds nothing.
       if ((psiFile == null) || (offset == -1)) {
            return null;
        }

        // The file type is checked by its name against JAVA before the cast to PsiJavaFile.
        if (psiFile.getFileType().getName().equals(JAVA)) {
            final PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
            return findInsideClass(offset, psiJavaFile.getClasses());
        }

       return null;
    }

    public static String resolveClassName(PsiClass psiClass) {
        PsiClass superClass = psiClass.getContainingClass();
        // A top-level class gives its qualified name; a nested class appends '$' and its simple
        // name to its outer class's resolved name, so Inner inside com.a.Outer gives
        // com.a.Outer$Inner.
        return superClass == null ? psiClass.getQualifiedName() :
                (resolveClassName(superClass) + "$" + psiClass.getName());
    }

    private PsiHelper() {}

    private static PsiClass findInsideClass(int offset, PsiElement... classes) {
        for (PsiElement psiElement : classes) {
            if (psiElement instanceof PsiClass) {
                final PsiClass containingClass = (PsiClass) psiElement;
                if (isInsidePsiElement(offset, containingClass)) {
                    // Children include nested classes, so this returns the deepest class holding
                    // the offset, falling back to this class when no inner one does; the first
                    // matching class in order wins.
                    final PsiClass psiClass = findInsideClass(offset, containingClass.getChildren());
                    return psiClass == null ? containingClass : psiClass;
                }
            }
        }
        return null;
    }

    private static boolean isInsidePsiElement(int offset, PsiElement psiElement) {
        final TextRange textRange = psiElement.getTextRange();
        // Both ends are inclusive, so an offset right after the closing brace still counts as
        // inside.
        if ((offset >= textRange.getStartOffset()) && (offset <= textRange.getEndOffset())) {
            return true;
        }
        return false;
    }

    public static PsiClass[] search0(final @NotNull PsiElementFilter filter, final @NotNull PsiElement... psiClass) {
        final List<PsiClass> result = new ArrayList<PsiClass>();
        for (final PsiElement aclass : psiClass) {
            // Collected elements are copied into a PsiClass array, so the filter must accept only
            // PsiClass elements or the copy throws ArrayStoreException; results from overlapping
            // roots are repeated.
            result.addAll(Arrays.asList(Arrays.asList(PsiTreeUtil.collectElements(aclass, filter)).toArray(new PsiClass[0])));
        }
        return result.toArray(new PsiClass[0]);
    }

    public static PsiFile[] extractPsiFiles(final @NotNull PsiElement... psiElements) {
        final List<PsiFile> result = new ArrayList<PsiFile>();
        for (PsiElement psiElement : psiElements) {
            final PsiFile psiFile = psiElement.getContainingFile();
            // The first occurrence of each file is kept in input order; contains is a linear scan.
            if (!result.contains(psiFile)) {
                result.add(psiFile);
            }
        }
        return result.toArray(new PsiFile[0]);
    }

    public static VirtualFile[] extractVirtualFiles(final @NotNull PsiElement... psiElements) {
        final List<VirtualFile> result = new ArrayList<VirtualFile>();
        for (PsiElement psiElement : psiElements) {
            // Duplicates are removed the same way, and a null virtual file is kept at most once
            // like any other value.
            final VirtualFile virtualFile = psiElement.getContainingFile().getVirtualFile();
            if (!result.contains(virtualFile)) {
                result.add(virtualFile);
            }
        }
        return result.toArray(new VirtualFile[0]);  
    }
}
