/*
 * Drives AbstractContext through its states with a two-entry context: A mandatory and B optional,
 * both read from an AnActionEvent's data under their names. Each refresh builds a fresh event from
 * a map. After each step the test checks state, validity and stored data, in this order: first
 * fill, an identical refresh, a changed optional value, a missing mandatory value, a missing
 * optional value, then reset.
 */
package com.intellij.plugin.core.context.impl;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.util.Key;
import com.intellij.plugin.core.context.IContext.ActionState;
import com.intellij.plugin.core.context.IContext.ContextState;
import com.intellij.plugin.core.context.IContextEntry;
import com.intellij.plugin.core.context.IContextEntryDescription;
import com.intellij.plugin.core.context.IContextEntryFactory;
import com.intellij.plugin.core.context.impl.entry.ContextEntry;
import com.intellij.plugin.core.context.util.Conditions;
import com.intellij.plugin.core.context.util.Extractors;
import com.intellij.plugin.core.context.util.IOption;
import com.intellij.plugin.core.util.PluginException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AbstractContextTest {

    static {
        // If the class cannot be found, this class fails to load, so every test here errors out
        // instead of running with the default log.
        try {
            // the stand-in IDE's log, which logs errors where the API jar's default logger throws
            Class.forName("standin.Ide");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A mandatory and an optional entry, both read from the IDE data under their key.
     */
    enum Entry implements IContextEntryDescription {
        A(true), B(false);

        private final boolean mandatory;
        /**
         * Each constant gets its own factory, built on the plain ContextEntry class.
         */
        private final IContextEntryFactory factory = new ContextEntryFactory(ContextEntry.class,
                Conditions.FromContextCondition.class, Extractors.FromContextEntryExtractor.class);

        Entry(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public String key() {
            // The key is the constant name unchanged, so the data map below uses A and B as keys.
            return name();
        }

        public boolean isMandatory() {
            return mandatory;
        }

        public boolean isArray() {
            return false;
        }

        public IContextEntry newInstance(Object... args) {
            return factory.newInstance(this);
        }
    }

    static final class Context extends AbstractContext {
        Context() {
            super(Entry.values());
        }

        public boolean validate() {
            // The context is valid only while A holds a value; B never affects validity.
            return notNull("A");
        }

        public IOption[] getOptions() {
            return new IOption[0];
        }

        public IOption getOption(String name) {
            return null;
        }
    }

    private static void refresh(Context context, Object a, Object b) {
        final Map<String, Object> data = new HashMap<>();
        data.put("A", a);
        data.put("B", b);
        // The event reads its data through the map's get, so a key mapped to null reads as null;
        // the context passed to refresh is null here.
        context.refresh(null, new AnActionEvent(null, data::get, "test", new Presentation(), null, 0));
    }

    @Test
    public void automaton() {
        final Context context = new Context();
        // Before any refresh nothing is stored, and reading data throws PluginException.
        assertTrue(context.isEmpty());
        try {
            context.getData(new Key<Object>("A"));
            fail();
        } catch (PluginException expected) {
        }

        // A first refresh with both values fills the context, puts it in SLEEP and leaves the
        // action DISABLED.
        refresh(context, 1, 2);
        assertEquals(ContextState.SLEEP, context.getContextState());
        assertEquals(ActionState.DISABLED, context.getActionState());
        assertTrue(context.isInit() && context.isValid());
        assertFalse(context.isUpdate());
        assertEquals(1, context.getData(new Key<Object>("A")));

        // Refreshing with identical values sets isUpdate but not isTouch.
        refresh(context, 1, 2);
        assertTrue(context.isUpdate());
        assertFalse(context.isTouch());

        // Changing only the optional B keeps SLEEP, clears isUpdate and stores the new value 3.
        refresh(context, 1, 3);
        assertEquals(ContextState.SLEEP, context.getContextState());
        assertFalse(context.isUpdate());
        assertEquals(3, context.getData(new Key<Object>("B")));

        // A null mandatory A drops the context back to NOT_INIT, and then no data can be read, not
        // even B.
        refresh(context, null, 3);
        assertEquals(ContextState.NOT_INIT, context.getContextState());
        assertFalse(context.isValid());
        try {
            context.getData(new Key<Object>("B"));
            fail();
        } catch (PluginException expected) {
        }

        // A null optional B still gives SLEEP, and B then reads as null instead of throwing.
        refresh(context, 1, null);
        assertEquals(ContextState.SLEEP, context.getContextState());
        assertNull(context.getData(new Key<Object>("B")));

        // reset empties the context, so notNull on A is false afterwards.
        context.reset();
        assertTrue(context.isEmpty());
        assertFalse(context.notNull("A"));
    }
}
