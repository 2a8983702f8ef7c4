/*
 * Opens a project holding one source file with classes built for each case, and checks
 * SerializableHelper, StringHelper and PsiHelper against the PsiClass objects the Ide returns for
 * them. Setup runs once for the whole class: the file is written first, then the Ide is started
 * with a config folder and the project opened. The Ide is closed after all tests.
 */
package com.intellij.plugin.core.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules on classes that the jobs rest on, on a file as the stand-in IDE's PSI shows it.
 */
public class PsiRulesTest {

    private static final String CODE = "package p;\n\nimport java.io.Externalizable;\n\n"
            + "public class A implements java.io.Serializable {\n"
            + "    static class B extends A {\n        class C {\n        }\n    }\n}\n"
            + "class D extends Exception {\n}\nclass E implements Externalizable {\n}\n"
            + "class F extends G {\n}\nclass G extends F {\n}\nclass H {\n}\nenum I {\n    X\n}\n";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Ide ide;
    private static File source;

    @BeforeClass
    public static void open() throws Exception {
        // The path follows the package, so the file lands at src/p/A.java inside the project.
        source = new File(folder.getRoot(), "project/src/p/A.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), CODE);
        ide = Ide.start(folder.newFolder("config"));
        ide.open(new File(folder.getRoot(), "project"));
    }

    @AfterClass
    public static void close() throws Exception {
        ide.close();
    }

    private static PsiClass psiClass(String name) {
        // Nested classes are named with dots, e.g. p.A.B.C, and the psi.Element data of the
        // selection is that class.
        return (PsiClass) ide.selection(source, name).getData("psi.Element");
    }

    @Test
    public void serializableClasses() {
        // Expected true: serializable directly, through A, through Exception, through
        // Externalizable, and as an enum.
        assertTrue(SerializableHelper.isSerializable(psiClass("p.A")));
        assertTrue(SerializableHelper.isSerializable(psiClass("p.A.B")));
        assertTrue(SerializableHelper.isSerializable(psiClass("p.D")));
        assertTrue(SerializableHelper.isSerializable(psiClass("p.E")));
        assertTrue(SerializableHelper.isSerializable(psiClass("p.I")));
        // C is not serializable although its outer class is; the F and G cycle yields false, so
        // the check has to end on a supertype cycle.
        assertFalse(SerializableHelper.isSerializable(psiClass("p.A.B.C")));
        assertFalse(SerializableHelper.isSerializable(psiClass("p.F")));
        assertFalse(SerializableHelper.isSerializable(psiClass("p.H")));
    }

    @Test
    public void strings() {
        assertEquals("serializeLpsiClass", StringHelper.computeJavaNameFromConstanteName("SERIALIZE_LPSI_CLASS"));
        assertEquals("editor", StringHelper.computeJavaNameFromConstanteName("EDITOR"));
        final PsiClass b = psiClass("p.A.B");
        // Names are written from the first argument down: with A as root, C appears as A.B.C; with
        // B as root, C appears as B.C.
        assertEquals("A,A.B,A.B.C", StringHelper.lPsiClassToString(psiClass("p.A"), new PsiClass[]{psiClass("p.A"), b, psiClass("p.A.B.C")}));
        assertEquals("B,B.C", StringHelper.lPsiClassToString(b, new PsiClass[]{b, psiClass("p.A.B.C")}));
        // A true flag wraps the label in parentheses; a false flag gives an empty string.
        assertEquals("(x)", StringHelper.booleanToString("x", true));
        assertEquals("", StringHelper.booleanToString("x", false));
        // The array form keeps only the labels whose flag is true, e.g. a and c out of a, b, c
        // with true, false, true.
        assertEquals("(a,c)", StringHelper.booleanToString(new String[]{"a", "b", "c"}, true, false, true));
        assertEquals("", StringHelper.booleanToString(new String[]{"a"}, false));
    }

    @Test
    public void classAtOffset() {
        // The project and the virtual file come from the selection's data, and the PsiFile is
        // looked up from them.
        final Object[] data = {ide.selection(source, "p.A").getData("project"), ide.selection(source, "p.A").getData("virtualFile")};
        final PsiFile file = PsiManager.getInstance((Project) data[0]).findFile((VirtualFile) data[1]);
        final int a = CODE.indexOf("public class A");
        // Offsets before A's declaration, including -1, give null.
        assertNull(PsiHelper.getPsiJavaClass(file, -1));
        // a - 1 is the newline just before public class A, which lies outside every class.
        assertNull(PsiHelper.getPsiJavaClass(file, a - 1));
        assertSame(psiClass("p.A"), PsiHelper.getPsiJavaClass(file, a));
        // One past A's closing brace, the newline before class D, still gives A.
        assertSame(psiClass("p.A"), PsiHelper.getPsiJavaClass(file, CODE.indexOf("}\nclass D") + 1));
        // Just before C's keyword is still B's body, so B is returned.
        assertSame(psiClass("p.A.B"), PsiHelper.getPsiJavaClass(file, CODE.indexOf("class C") - 1));
        // Nine characters after class C is just past C's opening brace, so the innermost class C
        // is returned.
        assertSame(psiClass("p.A.B.C"), PsiHelper.getPsiJavaClass(file, CODE.indexOf("class C") + 9));
        assertSame(psiClass("p.D"), PsiHelper.getPsiJavaClass(file, CODE.indexOf("class D")));
    }
}
