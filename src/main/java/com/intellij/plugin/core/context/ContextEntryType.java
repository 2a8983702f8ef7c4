/*
 * Maps each of the four context entry kinds to the IContextEntry implementation class that backs
 * it; getKlazz returns that class, which is fixed when the constant is declared.
 */
package com.intellij.plugin.core.context;

import com.intellij.plugin.core.context.impl.entry.ContextEntry;
import com.intellij.plugin.core.context.impl.entry.LPsiContextEntry;
import com.intellij.plugin.core.context.impl.entry.OptionContextEntry;
import com.intellij.plugin.core.context.impl.entry.PsiContextEntry;

/**
 * Context entry type definition
 */
public enum  ContextEntryType {
    SIMPLE(ContextEntry.class),
    OPTION(OptionContextEntry.class),
    PSI(PsiContextEntry.class),
    LPSI(LPsiContextEntry.class);

    private final Class<? extends IContextEntry> klazz;

    ContextEntryType(Class<? extends IContextEntry> aClass) {
        klazz = aClass;
    }

    public Class<? extends IContextEntry> getKlazz() {
        return klazz;
    }
}
