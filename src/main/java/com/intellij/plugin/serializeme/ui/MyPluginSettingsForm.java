/*
 * Builds a one-column panel of five check boxes and copies values between them and a
 * MyPluginSettings object. The constructor fills the boxes from the given settings. getData writes
 * the boxes back, setData reloads them, and isModified compares them field by field, which gives a
 * settings page what it needs to show, apply, reset and detect changes.
 */
package com.intellij.plugin.serializeme.ui;

import com.intellij.plugin.serializeme.component.MyPluginSettings;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The settings page: one check box for each setting that has a setter.
 */
public class MyPluginSettingsForm {

    /**
     * Zero rows and one column stack the boxes vertically, one per row, in the order they are
     * added.
     */
    private final JPanel rootComponent = new JPanel(new GridLayout(0, 1));
    private final JCheckBox useMe = new JCheckBox("Enable the plugin");
    private final JCheckBox useMultiMode = new JCheckBox("Multi mode (the class and its nested classes)");
    private final JCheckBox useAddAction = new JCheckBox("Add action");
    private final JCheckBox useUpdateAction = new JCheckBox("Update action");
    private final JCheckBox useRemoveAction = new JCheckBox("Remove action");

    public MyPluginSettingsForm(MyPluginSettings settings) {
        // The order of these adds fixes each box's index in the panel: 0 on, 1 multi mode, 2 add,
        // 3 update, 4 remove. JobsTest reaches the boxes by these indexes.
        rootComponent.add(useMe);
        rootComponent.add(useMultiMode);
        rootComponent.add(useAddAction);
        rootComponent.add(useUpdateAction);
        rootComponent.add(useRemoveAction);
        setData(settings);
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    public void setData(MyPluginSettings data) {
        useMe.setSelected(data.isUseMe());
        useMultiMode.setSelected(data.isUseMultiMode());
        useAddAction.setSelected(data.isUseAddAction());
        useUpdateAction.setSelected(data.isUseUpdateAction());
        useRemoveAction.setSelected(data.isUseRemoveAction());
    }

    public void getData(MyPluginSettings data) {
        data.setUseMe(useMe.isSelected());
        data.setUseMultiMode(useMultiMode.isSelected());
        data.setUseAddAction(useAddAction.isSelected());
        data.setUseUpdateAction(useUpdateAction.isSelected());
        data.setUseRemoveAction(useRemoveAction.isSelected());
    }

    /**
     * True as soon as any box differs from its setting; false only when all five match.
     */
    public boolean isModified(MyPluginSettings data) {
        return useMe.isSelected() != data.isUseMe()
                || useMultiMode.isSelected() != data.isUseMultiMode()
                || useAddAction.isSelected() != data.isUseAddAction()
                || useUpdateAction.isSelected() != data.isUseUpdateAction()
                || useRemoveAction.isSelected() != data.isUseRemoveAction();
    }
}
