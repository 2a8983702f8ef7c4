/*
 * Five plugin options, where each constant holds a mutable boolean that MyPluginSettings' setters
 * update.
 */
package com.intellij.plugin.serializeme.component;

import com.intellij.plugin.core.context.util.IOption;

/**
 * Plugin props array.
 *
 */
public enum MyPluginOptions implements IOption {
    useMe,
    useMultiMode,
    useAddAction,
    useUpdateAction,
    useRemoveAction;

    private boolean value;

    @Override
    public boolean value() {
        return value;
    }

    @Override
    public void setValue(boolean pValue) {
        value = pValue;
    }

    /**
     * This is an overload taking IOption, so it compares only the two boolean values and leaves
     * Object.equals as it is.
     */
    public boolean equals(IOption pOption) {
        return (value == pOption.value());
    }
}
