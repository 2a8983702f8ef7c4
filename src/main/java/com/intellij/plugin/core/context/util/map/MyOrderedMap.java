/*
 * Builds one entry per description at construction and keeps them in two parallel lists, keys and
 * values, in the order given, plus a key array in the same order. A lookup finds a key's position
 * in the key list and reads the value at that position. The filtering methods walk both lists
 * together and collect the keys whose entry flag matches, and no entries are added after
 * construction.
 */
package com.intellij.plugin.core.context.util.map;

import com.intellij.plugin.core.context.util.IEntryDescription;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <code>com.intellij.plugin.core.context.util.map</code>
 *
 */
public final class MyOrderedMap<T extends IMyOrderedMapKey, F extends IEntryDescription<T>> implements IMyOrderedMap<T> {
    /**
     * Each description supplies both the key and a fresh entry, and size must equal the number of
     * descriptions.
     */
    public MyOrderedMap(int size, @NotNull F[] entries) {
        assert size == entries.length;
        this.index  = new ArrayList<String>(size);
        this.values = new ArrayList<T>(size);
        this.keys   = new String[size];
        for (F entry : entries) {
            put(entry.key(), entry.newInstance());
        }
    }

    @NotNull
    @Override
    public T get(@NotNull String key) {
        // indexOf uses the first match, so a duplicated key always yields its first entry, and an
        // absent key gives -1, on which values.get throws IndexOutOfBoundsException.
        final int indx = index.indexOf(key);
        return values.get(indx);
    }

    @NotNull
    @Override
    public String[] keys() {
        return keys;
    }

    @NotNull
    @Override
    public String[] usedKeys() {
        return index.toArray(new String[0]);
    }

    @NotNull
    @Override
    public String[] notNullKeys() {
        return notNullKeys0(true);
    }

    @NotNull
    @Override
    public String[] nullKeys() {
        return notNullKeys0(false);
    }

    @NotNull
    @Override
    public String[] notTouchKeys() {
        return touchKeys0(false);
    }

    @NotNull
    @Override
    public String[] touchKeys() {
        return touchKeys0(true);
    }

    @NotNull
    @Override
    public String[] touchKeys0(boolean touch) {
        final List<String> touchKeys = new ArrayList<String>();
        // The counter n tracks the position in values that pairs with the current key, which
        // depends on both lists sharing one order.
        int n = 0;
        if (! values.isEmpty())
            for (String key : index)
                if (values.get(n++).isTouch() == touch)
                    touchKeys.add(key);
        return touchKeys.toArray(new String[0]);
    }

    @NotNull
    private String[] notNullKeys0(boolean notNull) {
        final List<String> notNullKeys = new ArrayList<String>();
        int n = 0;
        if (! values.isEmpty())
            for (String key : index)
                if (values.get(n++).notNull() == notNull)
                    notNullKeys.add(key);
        return notNullKeys.toArray(new String[0]);
    }

    @Override
    public final boolean isTouch() {
        // True once any entry is touched; for example, three entries with one touched give a
        // length of 1.
        return touchKeys().length > 0;
    }

    @Override
    public int usedSize() {
        return index.size();
    }

    @Override
    public void reset() {
        for (T fv : values)
            fv.reset();
    }

    private void put(@NotNull String key, @NotNull T value) {
        // The slot is written before the lists grow, so usedSize still equals this entry's
        // position, and the first put fills keys[0].
        keys[usedSize()] = key;
        index.add(key);
        values.add(value);
    }

    private void clear() {
        index .clear();
        values.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }

    private final String  [] keys;
    private final List<String> index;
    private final List<T> values;
}
