/*
 * Loads the agent_test.py resource, located relative to CodeStudioRuntime, through a supplier
 * built by MemoizedSupplier.memoize, and hands its text out through the static get().
 */
package com.daltetra.dip.codestudio.codeagent;

import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.util.function.MemoizedSupplier;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Lazy loader of the default content of agent_test.py.
 */
public class CodeAgentTestSourceContent {

    private static final Supplier<String> contentSupplier = MemoizedSupplier.memoize(() -> {
        try {
            return DKUIOUtils.getResourceFileContent(CodeStudioRuntime.class, "agent_test.py");
             }
        catch (IOException e) {
            // The lambda cannot throw the checked IOException, so a read failure is rethrown
            // unchecked and surfaces from get().
            throw new IllegalStateException("Failed to load Code Agent test scaffold resource: agent_test.py", e);
        }
    });

    /**
     * The private constructor leaves get() as the only entry point.
     */
    private CodeAgentTestSourceContent() {
    }

    public static String get() {
        return contentSupplier.get();
    }

}
