/*
 * Contract for a tool the agent can call: a name and description shown to the model, a request
 * class used for parsing and schema, and execute.
 */
package com.daltetra.dip.ai.loop;

import com.daltetra.dip.security.DSSAuthCtx;

import org.jspecify.annotations.Nullable;

public interface SimpleTool<Request, Result> {
    String toolName();

    String description();

    Class<Request> requestClass();

    Result execute(ToolExecutionContext context, Request request) throws Exception;

    public record ToolExecutionContext(DSSAuthCtx authCtx, @Nullable String language, @Nullable String projectKey, String conversationId, String runId, String requestId, @Nullable String frontendId) {
    }

}
