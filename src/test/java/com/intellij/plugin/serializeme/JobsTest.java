/*
 * Runs the plugin's Add, Update and Remove actions end to end in an Ide started over a temporary
 * folder, then checks the menu shown, the context state and the rewritten source text. Each test
 * calls start first, which writes the settings file and p/Ser.java, starts the Ide and opens the
 * project. close shuts the Ide after each test if one was started. Expected UIDs come from
 * compiling the same code with the system Java compiler and asking ObjectStreamClass for the
 * class's default value.
 */
package com.intellij.plugin.serializeme;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.plugin.core.context.IContext;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.plugin.serializeme.component.MyPluginOptions;
import com.intellij.plugin.serializeme.context.MyContext;
import com.intellij.plugin.serializeme.context.MyContextKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Ide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plugin's jobs, run in the stand-in IDE as the start command runs them.
 */
public class JobsTest {

    /**
     * The declaration the actions write, up to its value; tests append the number and L;.
     */
    private static final String FIELD = "private static final long serialVersionUID = ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Ide ide;
    private File source;

    /**
     * Starts the IDE with the given settings on, the others off (none stored when null), and opens a project holding p/Ser.java.
     */
    private void start(String settings, String code) throws Exception {
        final File config = folder.newFolder("config");
        final StringBuilder options = new StringBuilder();
        for (MyPluginOptions option : MyPluginOptions.values()) {
            // An option is on only if its name appears in the settings string, e.g. "useMe
            // useAddAction" turns those two on and the rest off.
            options.append("<option name=\"").append(option).append("\" value=\"")
                    .append(settings != null && settings.contains(option.name())).append("\"/>");
        }
        // With null settings no file is written, so the plugin starts from its defaults.
        if (settings != null) {
            Files.writeString(new File(config, "serializeMe.xml").toPath(), "<application><component name=\"MyPlugin\"><MyPluginSettings>"
                    + options + "</MyPluginSettings></component></application>");
        }
        source = new File(folder.getRoot(), "project/src/p/Ser.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), code);
        // The Ide starts after the files are written, so the project it opens already holds
        // Ser.java.
        ide = Ide.start(config);
        ide.open(new File(folder.getRoot(), "project"));
    }

    @After
    public void close() throws Exception {
        if (ide != null) {
            ide.close();
        }
    }

    private String text() throws Exception {
        return Files.readString(source.toPath());
    }

    /**
     * The default UID of the class, compiled here from the code.
     */
    private long uid(String code, String className) throws Exception {
        final File dir = folder.newFolder();
        final File file = new File(dir, "p/Ser.java");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), code);
        // Exit code 0 means the code compiled; the null streams make the compiler use the standard
        // ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), file.getPath()));
        // A fresh loader per call loads the class from this folder, closed afterwards. The code
        // passed in declares no serialVersionUID, so lookup returns the computed default.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{dir.toURI().toURL()})) {
            return ObjectStreamClass.lookup(loader.loadClass(className)).getSerialVersionUID();
        }
    }

    @Test
    public void addWritesTheDefaultUid() throws Exception {
        final String code = "package p;\n\npublic class Ser implements java.io.Serializable {\n    int a;\n}\n";
        start("useMe useAddAction", code);
        final DataContext caret = ide.editor(source, 4, 5);
        assertEquals(List.of("serialVersionUID (Add)  [AddFieldAction]"), ide.menu(caret));
        final MyContext context = MyPlugin.getInstance().getContext();
        assertEquals(IContext.ContextState.SLEEP, context.getContextState());
        // The context has reached SLEEP, and its serialize list starts with Ser.
        assertEquals("Ser", context.getData(MyContextKeys.KEY_SERIALIZE_LPSI_CLASS)[0].getName());

        assertTrue(ide.perform("AddFieldAction", caret));
        // The field is inserted first in the body, indented four spaces, with the compiled default
        // UID.
        assertEquals(code.replace("{\n", "{\n    " + FIELD + uid(code, "p.Ser") + "L;\n"), text());
    }

    @Test
    public void updateReplacesTheUid() throws Exception {
        final String code = "package p;\n\npublic class Ser implements java.io.Serializable {\n    int a;\n    long added;\n}\n";
        // The file starts with a placeholder UID of 1, while uid compiles the code without that
        // line; the expected value is the default for Ser with a and added.
        start("useMe useUpdateAction", code.replace("{\n", "{\n    " + FIELD + "1L;\n"));
        assertTrue(ide.perform("UpdateFieldAction", ide.editor(source, 4, 5)));
        assertEquals(code.replace("{\n", "{\n    " + FIELD + uid(code, "p.Ser") + "L;\n"), text());
    }

    @Test
    public void removeOnlyFromClassesThatAreNotSerializable() throws Exception {
        final String code = "package p;\n\npublic class Ser {\n    " + FIELD + "1L;\n\n"
                + "    static class Inner implements java.io.Serializable {\n        " + FIELD + "2L;\n    }\n}\n";
        start("useMe useRemoveAction", code);
        // A caret inside Inner, which is serializable, shows no Remove entry.
        assertEquals(List.of(), ide.menu(ide.editor(source, 7, 9)));
        // Ser is not serializable, so its field line is removed while Inner's stays.
        assertTrue(ide.perform("RemoveFieldAction", ide.editor(source, 3, 1)));
        assertEquals(code.replace("    " + FIELD + "1L;\n", ""), text());
    }

    @Test
    public void multiModeActsOnNestedClasses() throws Exception {
        final String code = "package p;\n\npublic class Ser implements java.io.Serializable {\n"
                + "    static class Inner extends Ser {\n        int b;\n    }\n}\n";
        start("useMe useMultiMode useAddAction", code);
        final DataContext caret = ide.editor(source, 3, 1);
        // In multi mode the action sits under MyGroup, and Add covers Ser and its nested Inner,
        // hence the count 2.
        assertEquals(List.of("serialVersionUID  [MyGroup]", "    Add (2) <Ser,Ser.Inner>  [AddFieldAction]"), ide.menu(caret));
        assertTrue(ide.perform("AddFieldAction", caret));
        // Each class gets its own default UID; Inner's field is indented eight spaces, and its
        // class is loaded by the binary name p.Ser$Inner.
        assertEquals(code.replace("Serializable {\n", "Serializable {\n    " + FIELD + uid(code, "p.Ser") + "L;\n")
                .replace("Ser {\n", "Ser {\n        " + FIELD + uid(code, "p.Ser$Inner") + "L;\n"), text());
    }

    @Test
    public void settingsPageAppliesAndIsKept() throws Exception {
        // No settings file, so the page starts unmodified.
        start(null, "package p;\n\nclass Ser implements java.io.Serializable {\n}\n");
        Ide.Settings settings = ide.settings();
        assertFalse(settings.isModified());
        for (int box = 0; box < 3; box++) {
            // on, multi mode, add
            ((JCheckBox) settings.getComponent().getComponent(box)).setSelected(true);
        }
        assertTrue(settings.isModified());
        // apply takes effect at once: the option is on and the menu moves under MyGroup with no
        // restart.
        settings.apply();
        assertTrue(MyPluginOptions.useMultiMode.value());
        assertEquals(List.of("serialVersionUID  [MyGroup]", "    Add <Ser>  [AddFieldAction]"), ide.menu(ide.editor(source, 3, 1)));
        // The second start reads the same config folder, which must then hold multi mode on.
        settings.ok();
        ide.close();

        // restarted, with no project open
        ide = Ide.start(new File(folder.getRoot(), "config"));
        settings = ide.settings();
        // Box 1 is multi mode, restored from the stored settings.
        assertTrue(((JCheckBox) settings.getComponent().getComponent(1)).isSelected());
        assertTrue(MyPlugin.getInstance().getUseMultiMode());
        ((JCheckBox) settings.getComponent().getComponent(1)).setSelected(false);
        // apply works with no project open and turns the option off again.
        settings.apply();
        assertFalse(MyPluginOptions.useMultiMode.value());
        settings.cancel();
    }

    @Test
    public void nothingWhenThePluginIsOff() throws Exception {
        // Without useMe the enabled actions show nothing, perform returns false, and the context
        // stays NOT_INIT.
        start("useAddAction useRemoveAction", "package p;\n\nclass Ser implements java.io.Serializable {\n}\n");
        assertEquals(List.of(), ide.menu(ide.editor(source, 3, 1)));
        assertFalse(ide.perform("AddFieldAction", ide.editor(source, 3, 1)));
        assertEquals(IContext.ContextState.NOT_INIT, MyPlugin.getInstance().getContext().getContextState());
    }

    @Test
    public void nothingChangesInAClassThatDoesNotCompile() throws Exception {
        final String code = "package p;\n\nclass Ser implements java.io.Serializable {\n    Missing m;\n\n"
                + "    static class Inner implements java.io.Serializable {\n        " + FIELD + "2L;\n    }\n}\n";
        start("useMe useAddAction useUpdateAction", code);
        // System.err is captured while the actions run and restored in finally, even if an assert
        // fails.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertTrue(ide.perform("AddFieldAction", ide.editor(source, 3, 1)));
            assertTrue(ide.perform("UpdateFieldAction", ide.editor(source, 7, 9)));
        } finally {
            System.setErr(err);
        }
        // The compiler error about Missing is logged, the compiled-class message never appears,
        // and the file is left unchanged.
        assertTrue(log.toString(), log.toString().contains("cannot find symbol"));
        assertFalse(log.toString(), log.toString().contains("Could not found the compiled class"));
        assertEquals(code, text());
    }

    @Test
    public void nothingOutsideEveryClass() throws Exception {
        final String code = "package p;\n\nclass Ser implements java.io.Serializable {\n}\n";
        start("useMe useAddAction useUpdateAction useRemoveAction", code);
        // A caret on the package statement, outside every class, shows no menu entry.
        assertEquals(List.of(), ide.menu(ide.editor(source, 1, 1)));
        assertFalse(ide.perform("AddFieldAction", ide.editor(source, 1, 1)));
        assertEquals(IContext.ContextState.NOT_INIT, MyPlugin.getInstance().getContext().getContextState());
        assertEquals(code, text());
        // The class output folder exists but holds no file, so nothing was compiled into it.
        assertArrayEquals(new String[0], new File(folder.getRoot(), "project/out/classes").list());
    }
}
