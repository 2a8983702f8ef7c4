/*
 * Finds, adds and removes the serialVersionUID field of a PSI class. Adding loads the compiled
 * class through the module's URLClassLoader and asks ObjectStreamClass for its UID. It then
 * formats the declaration from FIELD and inserts it with PsiFieldHelper under the project's code
 * style settings. Loading failures surface as PluginException.
 */
package com.intellij.plugin.serializeme;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.plugin.core.util.PluginException;
import com.intellij.plugin.core.util.PsiFieldHelper;
import com.intellij.plugin.core.util.PsiHelper;
import com.intellij.plugin.core.util.SerializableHelper;
import com.intellij.plugin.serializeme.component.MyPlugin;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.io.ObjectStreamClass;
import java.net.URLClassLoader;
import java.text.MessageFormat;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * @see PsiFieldHelper
 */
public final class SerializeMeHelper {

    private static Logger LOGGER = Logger.getInstance(SerializableHelper.class.getName());

    /**
     * Define the blue print.
     */
    @NonNls
    private static final String FIELD = "private static final long serialVersionUID = {0}L;";

    @NonNls
    public static final String FIELD_NAME = "serialVersionUID";

    /**
     * The false flag limits the search to fields declared in this class, so an inherited
     * serialVersionUID is not returned.
     */
    public static PsiField getSerialVersionUIDField(PsiClass psiClass) {
        return psiClass.findFieldByName(FIELD_NAME, false);
    }

    /**
     * Add the field {@code FIELD} to the {@code psiClass}.
     */
    public static void addSerialVersionUIDField(Module module, PsiClass psiClass) {
        // The field text is generated before insertion, so a class that cannot be loaded aborts
        // with nothing added.
        final Project project = module.getProject();
        PsiFieldHelper.addField(psiClass,
                PsiManager.getInstance(project),
                generateField(MyPlugin.getModuleLoader(module), psiClass),
                CodeStyleManager.getInstance(project));
    }

    public static void deleteSerialVersionUIDField(PsiClass psiClass) {
        PsiFieldHelper.deleteField(getSerialVersionUIDField(psiClass));
    }

    private static String generateField(URLClassLoader loader, PsiClass psiClass) {
        try {
            return generateSerialVersionUID(psiClass, loader);
        } catch (Exception e) {
            // Every exception from loading or lookup becomes a PluginException naming the class
            // and the loader.
            throw new PluginException(
                    "Could not found the compiled class '" + psiClass.getQualifiedName()
                            + "' for classLoader \n[" + loader + "]",
                    e);
        }
    }

//Generate SerializerUID helper...

    /**
     * Generate a new serial version UID for the {@code psiClass}.
     *
     * @return the new serial version UID.
     * @throws ClassNotFoundException if the compiled class cannot be loaded.
     */
    private static String generateSerialVersionUID(@NotNull PsiClass psiClass, @NotNull URLClassLoader loader) throws ClassNotFoundException {
        String fullname = PsiHelper.resolveClassName(psiClass);
        LOGGER.debug("resolveClassName for " + psiClass.getQualifiedName() + "= [" + fullname + "]");
        // Loads without initialising, so static initialisers of the user's class do not run inside
        // the IDE.
        Class clazz = Class.forName(fullname, false, loader);
        // Returns null for classes that are not Serializable; otherwise the UID is the declared
        // value or, if none, the hash the serialization spec computes from the class structure.
        ObjectStreamClass osc = ObjectStreamClass.lookup(clazz);
        if (osc == null) {
            return null;
        }
        // For a UID of -42 the returned text is private static final long serialVersionUID = -42L;
        LOGGER.debug(
                "generate a seriaVersionUID for class " + osc.forClass() + "=" + osc.getSerialVersionUID());
        // The UID is passed as a plain string so MessageFormat does not apply number formatting to it.
        return MessageFormat.format(FIELD, String.valueOf(osc.getSerialVersionUID()));
    }

    /**
     * Static-only holder, never instantiated.
     */
    private SerializeMeHelper() {
    }

}
