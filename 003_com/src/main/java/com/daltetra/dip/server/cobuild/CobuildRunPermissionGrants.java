/*
 * Holds the tool permissions granted for one run. When runId is the sentinel
 * ANY_RUN_IN_CONVERSATION, it covers every run in the conversation instead. The LinkedHashSet
 * keeps grants in the order they were added.
 */
package com.daltetra.dip.server.cobuild;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class CobuildRunPermissionGrants {

    public static final String ANY_RUN_IN_CONVERSATION = "__FULL_CONVERSATION__";

    public String runId;
    public Set<String> allowedToolPermissions = new LinkedHashSet<>();

    public CobuildRunPermissionGrants() {
    }

    public CobuildRunPermissionGrants(String runId) {
        this.runId = runId;
    }

    public boolean matchesExactly(String runId) {
        return Objects.equals(this.runId, runId);
    }

    /**
     * Unlike matchesExactly, this also accepts the sentinel. For example, a grant with runId
     * ANY_RUN_IN_CONVERSATION contains run r1, while matchesExactly("r1") is false.
     */
    public boolean scopeContains(String runId) {
        return ANY_RUN_IN_CONVERSATION.equals(this.runId) || Objects.equals(this.runId, runId);
    }
}
