/*
 * Describes each entry the plugin context collects: its kind, the condition that decides whether
 * it can be read, the extractor that reads it, and whether it is mandatory. The constructor builds
 * one factory per constant from the kind's entry class and the two strategy classes. newInstance
 * passes the constant itself to that factory, so conditions and extractors reach the key and flags
 * through this description. The entries are grouped as plugin options, IDE data, and PSI values
 * derived from them.
 */
package com.intellij.plugin.serializeme.context;

import com.intellij.plugin.core.context.ContextEntryType;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryCondition;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryExtractor;
import com.intellij.plugin.core.context.IContextEntryFactory;
import com.intellij.plugin.core.context.impl.ContextEntryFactory;
import com.intellij.plugin.core.context.util.Conditions;
import com.intellij.plugin.core.context.util.Extractors;
import com.intellij.plugin.core.util.StringHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The entries of the plugin context, initialised in declaration order: each entry reads only the
 * entries before it and the IDE data.
 */
public enum MyContextDefinition implements IContextEntryDescription {
    // plugin options
    USE_ME(ContextEntryType.OPTION, Conditions.FromOptionCondition.class, Extractors.FromOptionEntryExtractor.class, true),
    USE_MULTI_MODE(ContextEntryType.OPTION, Conditions.FromOptionCondition.class, Extractors.FromOptionEntryExtractor.class, false),
    USE_ADD_ACTION(ContextEntryType.OPTION, Conditions.FromOptionCondition.class, Extractors.FromOptionEntryExtractor.class, false),
    USE_UPDATE_ACTION(ContextEntryType.OPTION, Conditions.FromOptionCondition.class, Extractors.FromOptionEntryExtractor.class, false),
    USE_REMOVE_ACTION(ContextEntryType.OPTION, Conditions.FromOptionCondition.class, Extractors.FromOptionEntryExtractor.class, false),
    // IDE data
    VIRTUAL_FILE(ContextEntryType.SIMPLE, MyConditions.VirtualFileCondition.class, Extractors.FromContextEntryExtractor.class, true),
    MODULE(ContextEntryType.SIMPLE, Conditions.FromContextCondition.class, Extractors.FromContextEntryExtractor.class, true),
    EDITOR(ContextEntryType.SIMPLE, MyConditions.EditorCondition.class, Extractors.FromContextEntryExtractor.class, false),
    /**
     * An entry whose condition is a Need class sits after the entry it waits on, e.g.
     * EDITOR_POSITION after EDITOR, and PSI_FILE after VIRTUAL_FILE.
     */
    EDITOR_POSITION(ContextEntryType.SIMPLE, MyConditions.NeedEditorCondition.class, MyExtractors.EditorPositionEntryExtractor.class, false),
    // PSI
    PSI_FILE(ContextEntryType.PSI, MyConditions.NeedVirtualFileCondition.class, MyExtractors.PsiFileEntryExtractor.class, false),
    PSI_DIRECTORY(ContextEntryType.PSI, MyConditions.NeedVirtualFileCondition.class, MyExtractors.PsiDirectoryEntryExtractor.class, false),
    PSI_CLASS(ContextEntryType.PSI, MyConditions.MyPsiClassCondition.class, MyExtractors.PsiClassEntryExtractor.class, false),
    PSI_CLASS_IS_SERIALIZABLE(ContextEntryType.SIMPLE, MyConditions.NeedPsiClassCondition.class, MyExtractors.PsiClassIsSerializableEntryExtractor.class, false),
    SERIALIZE_PSI_FIELD(ContextEntryType.PSI, MyConditions.NeedPsiClassCondition.class, MyExtractors.SerializePsiFieldEntryExtractor.class, false),
    /**
     * The two LPSI entries are the only ones for which isArray returns true.
     */
    SERIALIZE_LPSI_CLASS(ContextEntryType.LPSI, MyConditions.NeedForLPsiClassCondition.class, MyExtractors.SerializeLPsiClassEntryExtractor.class, false),
    UNSERIALIZE_LPSI_CLASS(ContextEntryType.LPSI, MyConditions.NeedForLPsiClassCondition.class, MyExtractors.UnSerializeLPsiClassEntryExtractor.class, false);

    private final ContextEntryType type;
    /**
     * Only USE_ME, VIRTUAL_FILE and MODULE are mandatory; every other entry is optional.
     */
    private final boolean mandatory;
    private final IContextEntryFactory factory;

    MyContextDefinition(ContextEntryType type, Class<? extends IContextEntryCondition> condition,
                        Class<? extends IContextEntryExtractor> extractor, boolean mandatory) {
        this.type = type;
        this.mandatory = mandatory;
        // One factory per constant, built once when the enum loads; type.getKlazz supplies the
        // entry class to create.
        this.factory = new ContextEntryFactory(type.getKlazz(), condition, extractor);
    }

    /**
     * The java name of the constant, e.g. "virtualFile" for VIRTUAL_FILE: the IDE data id or the
     * option name.
     */
    @NotNull
    public String key() {
        // Each underscore is dropped and the following word keeps only its first letter upper
        // case, e.g. SERIALIZE_LPSI_CLASS gives serializeLpsiClass.
        return StringHelper.computeJavaNameFromConstanteName(name());
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isArray() {
        return type == ContextEntryType.LPSI;
    }

    @NotNull
    public IContextEntry newInstance(Object... args) {
        // The factory receives this constant, which carries the key and the flags the new entry
        // needs.
        return factory.newInstance(this);
    }

    /**
     * Keys come back in argument order, e.g. (MODULE, EDITOR) gives module, editor; a call with no
     * definitions gives an empty array.
     */
    static String[] keys(MyContextDefinition... definitions) {
        final String[] keys = new String[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            keys[i] = definitions[i].key();
        }
        return keys;
    }
}
