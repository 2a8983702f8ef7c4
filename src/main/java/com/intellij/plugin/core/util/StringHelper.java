/*
 * Builds short text forms of objects, PSI classes, flags and plugin contexts for logging, and
 * shows info or error dialogs. contextToString chains getSimpleRef, objectToString and
 * booleanToString into one line such as Foo@1a2b[actionState:X][contextState :Y](init,valid).
 * lPsiClassToString uses PsiHelper.resolveClassName to name classes relative to a parent. The
 * dialog methods share a static counter so a message is dropped while another of their dialogs is
 * open.
 */
package com.intellij.plugin.core.util;

import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.CharFilter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.plugin.core.context.IContext;
import com.intellij.psi.PsiClass;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NonNls
public final class StringHelper {

    public static String getSimpleRef(final Object obj, final @NotNull @NonNls String ref) {
        // anonymous class ?
        String simpleName = obj.getClass().getSimpleName();
        // ref must contain '@', as Object.toString output does, or substring(-1) throws. Anonymous
        // classes have an empty simple name, so the text after the last dot of the binary name,
        // such as Outer$1, is used instead.
        if (simpleName.equals("")) {
            simpleName = obj.getClass().getName();
            return simpleName.substring(simpleName.lastIndexOf(".") + 1) + ref.substring(ref.lastIndexOf("@"));
        }
        return simpleName + ref.substring(ref.lastIndexOf("@"));
    }

    public static String lPsiClassToString(final @NotNull PsiClass parentKlazz, final @NotNull PsiClass[] klazz) {
        final StringBuilder sb = new StringBuilder();
        final String parentName = parentKlazz.getName();
        assert parentName != null;
        // prefix is the length of the parent's package and outer-class part; for com.a.Outer$P it
        // is 13 - 1 = 12, so a child com.a.Outer$P$Inner prints as P.Inner.
        final int prefix = PsiHelper.resolveClassName(parentKlazz).length() - parentName.length();
       for (PsiClass psiClass : klazz) {
            sb.append(',').append(psiClassToString(prefix, psiClass, parentKlazz));
        }
        // Each entry is preceded by a comma, and substring(1) drops the first one; an empty klazz
        // array leaves an empty builder, on which substring(1) throws.
        return sb.toString().substring(1);
    }

    public static String psiClassToString(final int prefix, final PsiClass klazz, final PsiClass parentKlazz) {
       // The parent prints its simple name; any other class must have a resolved name at least
       // prefix characters long.
       return (klazz == parentKlazz) ? klazz.getName() :
                PsiHelper.resolveClassName(klazz).substring(prefix).replaceAll("\\$", ".");
    }

    public static String booleanToString(String name, final boolean flag) {
        return flag ? new StringBuilder(String.valueOf('(')).append(name).append(')').toString() : "";
    }

    public static String booleanToString(final @NonNls String[] name, final boolean... flags) {
        // Flags pair with names by position: names {init, update, valid} with flags true, false,
        // true give (init,valid), and no set flag gives the empty string.
        assert name.length == flags.length;
        final StringBuilder sb = new StringBuilder();
        int index = 0;
        for (final String s : name) {
            if (flags[index++]) {
                sb.append(',').append(s);
            }
        }
        String s = sb.toString();
        if (s.length() > 0) {
            s = new StringBuilder(String.valueOf('(')).append(s.substring(1)).append(')').toString();
        }
        return s;
    }

    public static String objectToString(final @NonNls String name, final Object value) {
        // A null value prints as null through the String append.
        return new StringBuilder(String.valueOf('[')).append(name).append(":").append(value == null ? null : value.toString()).append(']').
                toString();
    }

    public static String arrayToString(final @NonNls String name, final Object[] values) {
        return new StringBuilder(String.valueOf('<')).append(name).append(':').append(Arrays.toString(values)).append('>').toString();
    }

    public static String computeJavaNameFromConstanteName(String constantName) {
        // MAX_VALUE becomes "max value", then "Max Value", has its whitespace stripped to
        // "MaxValue", and is decapitalised to maxValue.
        String name = constantName.toLowerCase().replaceAll("_", " ");
        return StringUtil.decapitalize(StringUtil.strip(StringUtil.capitalizeWords(name, true),
                CharFilter.NOT_WHITESPACE_FILTER));
    }

    public static String contextToString(final Object obj, final String superString, final IContext context) {
        final StringBuilder s = new StringBuilder(StringHelper.getSimpleRef(obj, superString));
        s.append(StringHelper.objectToString("actionState", context.getActionState()));
        s.append(StringHelper.objectToString("contextState ", context.getContextState()));
        s.append(StringHelper.booleanToString(new String[]{"init", "update", "empty", "valid", "touch"},
                context.isInit(), context.isUpdate(), context.isEmpty(), context.isValid(),
                context.isTouch()));
        return s.toString();
    }

    public static boolean isNotEquals(final @Nullable Object oldVal, final @Nullable Object newVal, boolean array) {
        // With array true, both values are cast to Object[], so non-arrays throw
        // ClassCastException, and Arrays.equals treats two nulls as equal; otherwise null equals
        // only null.
        return array ? !Arrays.equals((Object[]) oldVal, (Object[]) newVal) : (oldVal == null ? newVal != null : !oldVal.equals(newVal));
    }

    /**
     * Touched only inside the invokeLater runnables, which run one at a time on the event thread.
     */
    private static int msgDisplayState = 0;

    public static void displayInfoMessage(final @NotNull String message, final @NonNls @NotNull String title) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            // A modal dialog runs a nested event loop that can execute another queued message;
            // that message is skipped, not deferred.
            if (msgDisplayState > 0) {
                return;
            }
            msgDisplayState++;
            try {
                Messages.showInfoMessage(message, title);
            } finally {
                // Restoring the counter even when the dialog throws keeps later messages from
                // being blocked for good.
                msgDisplayState--;
            }
        }

        });

    }

    public static void displayErrorMessage(final @NotNull String message, final @NotNull String title) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            // The counter is shared with displayInfoMessage, so an open info dialog also
            // suppresses error dialogs, and the reverse.
            if (msgDisplayState > 0) {
                return;
            }
            msgDisplayState++;
            try {
                Messages.showErrorDialog(message, title);
            } finally {
                msgDisplayState--;
            }
        }

        });
    }

    private StringHelper () {}
}
