/*
 * Checks MyActionHelper's add, remove and move helpers against the live action groups of an Ide
 * started in a temporary folder. After each step it reads each group's children back as ids.
 */
package com.intellij.plugin.core.action;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyActionHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * getChildren(null) lists the group's actions in menu order, and am.getId maps each one back
     * to its registered id.
     */
    private static List<String> ids(ActionManager am, DefaultActionGroup group) {
        final List<String> ids = new ArrayList<>();
        for (AnAction action : group.getChildren(null)) {
            ids.add(am.getId(action));
        }
        return ids;
    }

    @Test
    public void addRemoveAndMove() throws Exception {
        final Ide ide = Ide.start(folder.getRoot());
        final ActionManager am = ActionManager.getInstance();
        final DefaultActionGroup generate = (DefaultActionGroup) am.getAction("GenerateGroup");
        final DefaultActionGroup myGroup = (DefaultActionGroup) am.getAction("MyGroup");

        // GenerateGroup already holds MyGroup, which the next add anchors after; the expected list
        // below shows it between the two added actions.
        MyActionHelper.addActions(am, "GenerateGroup", new String[]{"AddFieldAction"}, Constraints.FIRST);
        assertTrue(MyActionHelper.addAction(am, generate, new Constraints(Anchor.AFTER, "MyGroup"), "RemoveFieldAction"));
        // An anchor on an id that is not in the group makes addAction return false and add
        // nothing.
        assertFalse(MyActionHelper.addAction(am, generate, new Constraints(Anchor.BEFORE, "Unknown"), "UpdateFieldAction"));
        // An unknown group name is passed over without an exception; UpdateFieldAction appears in
        // none of the lists below.
        MyActionHelper.addActions(am, "Unknown", new String[]{"UpdateFieldAction"}, Constraints.LAST);
        assertEquals(List.of("AddFieldAction", "MyGroup", "RemoveFieldAction"), ids(am, generate));

        // Only ids present in the source group move: UpdateFieldAction was never added, so MyGroup
        // ends up holding AddFieldAction alone.
        MyActionHelper.moveActions(am, "GenerateGroup", "MyGroup", new String[]{"AddFieldAction", "UpdateFieldAction"}, Constraints.LAST);
        assertEquals(List.of("MyGroup", "RemoveFieldAction"), ids(am, generate));
        assertEquals(List.of("AddFieldAction"), ids(am, myGroup));

        // Removing an id the group no longer holds returns false.
        assertFalse(MyActionHelper.removeAction(am, generate, "AddFieldAction"));
        MyActionHelper.removeActions(am, "GenerateGroup", "RemoveFieldAction");
        assertEquals(List.of("MyGroup"), ids(am, generate));
        ide.close();
    }
}
