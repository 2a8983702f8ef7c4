/*
 * Checks that SimpleMultiRunner calls before, then the job for each element in array order, then
 * after. It also checks that a job failure comes out as a PluginException whose cause is the
 * thrown exception.
 */
package com.intellij.plugin.core.util.runner.impl;

import com.intellij.plugin.core.util.PluginException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SimpleMultiRunnerTest {

    static {
        try {
            // the stand-in IDE's log, which logs errors where the API jar's default logger throws
            Class.forName("standin.Ide");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final List<String> calls = new ArrayList<>();

    /**
     * The job records each element and throws on the element fail, so the calls list shows where a
     * run stopped.
     */
    private final SimpleMultiRunner<String> runner = new SimpleMultiRunner<String>((r, current) -> {
        if (current.equals("fail")) {
            throw new IllegalStateException(current);
        }
        calls.add(current);
    }) {
        public void before() {
            calls.add("before");
        }

        public void after() {
            calls.add("after");
        }
    };

    @Test
    public void runsInOrderAndWrapsAFailure() {
        runner.run(new String[]{"a", "b"});
        assertEquals(List.of("before", "a", "b", "after"), calls);

        calls.clear();
        try {
            runner.run(new String[]{"a", "fail", "b"});
            fail();
        } catch (PluginException e) {
            assertEquals(IllegalStateException.class, e.getCause().getClass());
        }
        // Neither b nor after is recorded: the run stops at the failing element and after is
        // skipped.
        assertEquals(List.of("before", "a"), calls);
    }
}
