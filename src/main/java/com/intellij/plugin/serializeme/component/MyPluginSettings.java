/*
 * Settings bean with boolean flags that MyPlugin persists. Each setter stores its flag and copies
 * the same value into the MyPluginOptions constant of the same name, so those shared enum values
 * match the last values set through this class.
 */
package com.intellij.plugin.serializeme.component;

public class MyPluginSettings {

    private boolean useMe;
    private boolean useMultiMode;
    private boolean useAddAction;
    private boolean useUpdateAction;
    private boolean useRemoveAction;
    /**
     * useGroup starts as true and has no setter here, so it stays true unless set by other means.
     */
    private boolean useGroup = true;

    public boolean isUseMe() {
        return useMe;
    }

    public void setUseMe(boolean useMe) {
        // The assignment expression updates the field and passes the new value to the enum
        // constant in a single step.
        MyPluginOptions.useMe.setValue(this.useMe = useMe);
    }

    public boolean isUseMultiMode() {
        return useMultiMode;
    }

    public void setUseMultiMode(boolean useMultiMode) {
        MyPluginOptions.useMultiMode.setValue(this.useMultiMode = useMultiMode);
    }

    public boolean isUseAddAction() {
        return useAddAction;
    }

    public void setUseAddAction(boolean useAddAction) {
        MyPluginOptions.useAddAction.setValue(this.useAddAction = useAddAction);
    }

    public boolean isUseRemoveAction() {
        return useRemoveAction;
    }

    public void setUseRemoveAction(boolean useRemoveAction) {
        MyPluginOptions.useRemoveAction.setValue(this.useRemoveAction = useRemoveAction);
    }

    public boolean isUseUpdateAction() {
        return useUpdateAction;
    }

    public void setUseUpdateAction(boolean useUpdateAction) {
        MyPluginOptions.useUpdateAction.setValue(this.useUpdateAction = useUpdateAction);
    }

    public boolean isUseGroup() {
        return useGroup;
    }
}
