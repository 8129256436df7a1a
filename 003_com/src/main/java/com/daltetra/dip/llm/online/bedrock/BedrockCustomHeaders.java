/*
 * Turns the connection's custom header templates into concrete headers for each Bedrock request.
 * Variables are expanded against the connection and user, plus the project when one is known. An
 * optional per-request JSON context is added as the lowest variable level, and header names and
 * values are both expanded.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

final class BedrockCustomHeaders {
    private final List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders;
    private final @Nullable String projectKey;
    private final AuthCtx authCtx;
    private final BedrockConnection connection;

    BedrockCustomHeaders(
        List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders,
        @Nullable String projectKey,
        AuthCtx authCtx,
        BedrockConnection connection) {
        // A null list is stored as an empty list, so resolve can test isEmpty without a null
        // check.
        this.customHeaders = customHeaders == null ? Collections.emptyList() : customHeaders;
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.connection = connection;
    }

    Map<String, String> resolve(@Nullable JsonObject context) {
        // With no templates configured, no variables context is looked up at all.
        if (customHeaders.isEmpty()) {
            return Collections.emptyMap();
        }

        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        // A null or empty project key selects the connection-and-user scope; otherwise the
        // project's variables join the lookup too.
        final HierarchicalVariablesContext variablesContext =
            StringUtils.isEmpty(projectKey) ?
                (HierarchicalVariablesContext) variablesService.getForConnectionAndUser(connection, authCtx) :
                (HierarchicalVariablesContext) variablesService.getForConnectionAndProjectAndUser(connection, authCtx, projectKey);

        // Each top-level context key is flattened under a "context." prefix and added below the
        // existing levels, so header templates can refer to context values by those names.
        if (context != null) {
            JsonObject contextLevel = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : context.entrySet()) {
                JsonUtils.flattenNestedObjectToDotNotation(contextLevel, "context." + entry.getKey(), entry.getValue());
            }
            variablesContext.addLevelAtBottom(contextLevel);
        }

        // If two templates expand to the same header name, the later one in the list overwrites
        // the earlier one in this HashMap.
        final Map<String, String> headers = new HashMap<>();
        for (AbstractSQLConnection.CustomDatabaseProperty customHeader : customHeaders) {
            headers.put(
                variablesContext.expandAllowUnresolved(customHeader.name),
                variablesContext.expandAllowUnresolved(customHeader.value)
            );
        }
        return headers;
    }
}
