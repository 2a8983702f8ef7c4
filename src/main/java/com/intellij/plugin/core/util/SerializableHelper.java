/*
 * Decides whether a PSI class is serializable by recursively walking its implements and extends
 * lists through resolved supertypes. isSerializable starts each walk with an empty set of visited
 * qualified names. isSerializable0 fills that set, and isSerializableInList passes it along, so
 * each name is examined once and cyclic hierarchies end. The two filters wrap this test for PSI
 * tree searches, accepting classes that are, or are not, serializable.
 */
package com.intellij.plugin.core.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.util.PsiElementFilter;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SerializableHelper {

    public static boolean isSerializable(final @Nullable PsiClass aClass) {
        // A fresh set per call means nothing is cached between calls.
        return (aClass != null) && isSerializable0(aClass, new HashSet<String>());
    }

    public final static PsiElementFilter SERIALIZABLE_FILTER = new PsiElementFilter() {
        public boolean isAccepted(PsiElement element) {
            return (element instanceof PsiClass) && isSerializable((PsiClass) element);
        }
    };

    public final static PsiElementFilter UNSERIALIZABLE_FILTER = new PsiElementFilter() {
        public boolean isAccepted(PsiElement element) {
            return (element != null) && (element instanceof PsiClass) &&
                    !isSerializable((PsiClass) element);
        }
    };

    private static boolean isSerializable0(final @Nullable PsiClass aClass, final @NotNull Set<String> checked) {
        if (aClass == null) {
            return false;
        }
        String name = aClass.getQualifiedName();
        // A revisited name answers false; had its earlier visit succeeded, the search would
        // already have returned true. Classes without a qualified name all share the null key, so
        // after one is checked any other counts as visited.
        if (checked.contains(name)) {
            return false;
        }
        // && binds tighter than ||. Serializable matches only when it is an interface, while
        // Externalizable matches by name alone. An enum is serializable through java.lang.Enum,
        // which its extends list does not show.
        if (aClass.isEnum() || aClass.isInterface() && "java.io.Serializable".equals(name) || "java.io.Externalizable".equals(name)) {
            return true;
        }
        // The name is recorded only after the direct checks, which need no bookkeeping.
        checked.add(name);
        //Serializable in extends or implement direct ?
        return isSerializableInList(checked, aClass.getImplementsList(), aClass.getExtendsList());
    }

    /**
     * check if one of <code>referenceLists</codE> is serializable
     */
    private static boolean isSerializableInList(final @NotNull Set<String> checked, final @NotNull PsiReferenceList... referenceLists) {
        if (referenceLists.length > 0) {
            for (PsiReferenceList eList : referenceLists) {
                if (eList != null) {
                    for (PsiJavaCodeReferenceElement psiImplement : eList.getReferenceElements()) {
                        // An unresolved reference yields null, which isSerializable0 reports as
                        // false; the search stops at the first serializable supertype.
                        final PsiClass psiClass = (PsiClass) psiImplement.resolve();
                        if (isSerializable0(psiClass, checked)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private SerializableHelper() {
    }
}
