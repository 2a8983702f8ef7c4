/*
 * A context built from every MyContextDefinition entry, whose options are the plugin's
 * MyPluginOptions. Instances are created only through newContext, because the constructor is
 * private.
 */
package com.intellij.plugin.serializeme.context;

import com.intellij.plugin.core.context.impl.AbstractContext;
import com.intellij.plugin.core.context.util.IOption;
import com.intellij.plugin.serializeme.component.MyPluginOptions;

public final class MyContext extends AbstractContext {

    private MyContext() {
        super(MyContextDefinition.values());
    }

    public static MyContext newContext() {
        return new MyContext();
    }

    static final String[] KEYS_FOR_LPSI_CLASS = MyContextDefinition.keys(MyContextDefinition.PSI_FILE, MyContextDefinition.PSI_CLASS);

    @Override
    public final boolean validate() {
        // The context is valid when at least one of these is non-null: the serializable class
        // list, the unserializable class list, or the single PSI class entry. The checks stop at
        // the first non-null one.
        return notNull(MyContextDefinition.SERIALIZE_LPSI_CLASS.key()) ||
                notNull(MyContextDefinition.UNSERIALIZE_LPSI_CLASS.key()) ||
                notNull(MyContextDefinition.PSI_CLASS.key());
    }

    @Override
    public IOption[] getOptions() {
        return MyPluginOptions.values();
    }

    @Override
    public IOption getOption(String name) {
        return MyPluginOptions.valueOf(name);
    }
}
