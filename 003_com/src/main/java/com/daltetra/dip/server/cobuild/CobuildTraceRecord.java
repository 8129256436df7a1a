/*
 * Mutable holder tying an owner, project, conversation and run to an optional outcome, message and
 * Gson JSON trace.
 */
package com.daltetra.dip.server.cobuild;

import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

public class CobuildTraceRecord {
    public String ownerLogin;
    public String projectKey;
    public String conversationId;
    public String runId;
    public @Nullable String outcome;
    public @Nullable String message;
    public @Nullable JsonObject trace;
}
