/*
 * Adapts one loaded plugin agent tool to the generic agent-tool metadata contract, with the
 * Custom_ prefix on its type and CustomAgentToolParams as its parameters. The dependency,
 * connection and LLM-ID queries read the tool's JSON config against the descriptor's parameter
 * definitions through CustomAgentDependenciesCollector. remapConnections rewrites LLM references
 * in a copy of the params and stores that copy back on the tool. The descriptor, cache-key,
 * call-description and sample-query requests each open a short-lived CustomAgentToolRunner in
 * try-with-resources. buildRunner returns an open runner that the caller must handle.
 */
package com.daltetra.dip.agents.tools.custom;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.savedmodels.agents.CustomAgentDependenciesCollector;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class CustomAgentToolMeta extends AgentToolMeta implements IPluginifiedMeta {
    public static final String TYPE_PREFIX = "Custom_";

    public final LoadedCustomAgentTool loaded;

    public CustomAgentToolMeta(LoadedCustomAgentTool loadedDesc) {
        super(true);
        this.loaded = loadedDesc;
    }

    @Override
    public String getType() {
        // For example, a loaded type agent_tool_p_search gives Custom_agent_tool_p_search.
        return TYPE_PREFIX + this.loaded.getType();
    }

    @Override
    public Class<? extends AgentToolParams> paramsClass() {
        return CustomAgentToolRunner.CustomAgentToolParams.class;
    }

    @Override
    public List<SavedModel.AgentDependency> getDependencies(AgentTool agentTool) {
        // Reads a copy of the params and writes nothing back.
        CustomAgentToolRunner.CustomAgentToolParams p = agentTool.getParamsCopyAs(CustomAgentToolRunner.CustomAgentToolParams.class);
        CustomAgentToolDesc agentDesc = this.getAgentDesc();
        return CustomAgentDependenciesCollector.collect(agentDesc.params, p.config);
    }

    @Override
    public Set<String> listConnectionNames(AgentTool agentTool) {
        Set<String> connectionNames = new HashSet<>();
        CustomAgentToolRunner.CustomAgentToolParams p = agentTool.getParamsCopyAs(CustomAgentToolRunner.CustomAgentToolParams.class);
        CustomAgentToolDesc agentDesc = this.getAgentDesc();
        // Null params, a null config or a missing descriptor give an empty set, not an error.
        if (p == null || p.config == null || agentDesc == null) {
            return connectionNames;
        }

        // The map is keyed by parameter name, as remapConnections shows. Only the connection of
        // each non-null reference is kept, and the set collapses params that share a connection.
        var llmRefs = CustomAgentDependenciesCollector.collectLlmDependencies(agentDesc.params, p.config);
        for (var llmRef : llmRefs.values()) {
            if (llmRef != null && llmRef.connection != null) {
                connectionNames.add(llmRef.connection);
            }
        }
        return connectionNames;
    }

    @Override
    public Set<String> listLLMIds(AgentTool tool) {
        Set<String> llmIds = new HashSet<>();
        CustomAgentToolRunner.CustomAgentToolParams params = tool.getParamsCopyAs(CustomAgentToolRunner.CustomAgentToolParams.class);
        CustomAgentToolDesc agentDesc = this.getAgentDesc();
        if (params == null || params.config == null || agentDesc == null) {
            return llmIds;
        }
        var llmRefs = CustomAgentDependenciesCollector.collectLlmDependencies(agentDesc.params, params.config);
        // Each non-null reference is encoded to its full LLM ID. Unlike listConnectionNames,
        // references with no connection are still included.
        llmRefs.values().stream()
                .filter(Objects::nonNull)
                .map(LLMStructuredRef::encodeToId)
                .forEach(llmIds::add);

        return llmIds;
    }

    @Override
    public boolean remapConnections(AgentTool agentTool, Map<String, String> connectionsMapping) {
        CustomAgentToolRunner.CustomAgentToolParams p = agentTool.getParamsCopyAs(CustomAgentToolRunner.CustomAgentToolParams.class);
        CustomAgentToolDesc agentDesc = this.getAgentDesc();
        // Returns false and leaves the tool untouched when there is nothing to read.
        if (p == null || p.config == null || agentDesc == null) {
            return false;
        }

        boolean updated = false;
        var llmRefs = CustomAgentDependenciesCollector.collectLlmDependencies(agentDesc.params, p.config);
        for (var entry : llmRefs.entrySet()) {
            String paramName = entry.getKey();
            LLMStructuredRef llmRef = entry.getValue();
            // References without a connection are never remapped, not even by full ID.
            if (llmRef == null || llmRef.connection == null) {
                continue;
            }

            // First, attempt to match the full LLM ID
            Optional<String> newLlmId = LLMRemappingUtils.getNewLLMId(llmRef.encodeToId(), connectionsMapping);
            // A mapping for the whole ID takes precedence over the connection-only mapping below.
            if (newLlmId.isPresent()) {
                // Replaces the param's value in the config with the new ID string.
                JsonUtils.addFieldIfNotNull(p.config, paramName, newLlmId.get());
                updated = true;
                continue;
            }

            //  If that didn't work, just remap the connection
            String newConnection = connectionsMapping.get(llmRef.connection);
            if (newConnection != null) {
                // Keeps the rest of the reference and swaps only the connection. For example, a
                // reference on connection old, with old mapped to new, is re-encoded on new.
                LLMStructuredRef newLlmRef = llmRef.withOtherConnection(newConnection);
                JsonUtils.addFieldIfNotNull(p.config, paramName, newLlmRef.encodeToId());
                updated = true;
            }
        }
        // Because p is a copy, changes reach the tool only through setParams. It is called even
        // when updated stays false.
        agentTool.setParams(p);

        return updated;
    }

    @Override
    public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool agentTool, JsonObject toolPreviewConfig) throws Exception {
        // Requires that no transaction is attached; the assertion stops the call otherwise.
        TransactionContext.assertNoAttachedTransaction();
        // The runner has devKernel and devMode set to false and is closed when the block exits.
        try (CustomAgentToolRunner runner = new CustomAgentToolRunner((DSSAuthCtx)authCtx, agentTool, false, false)) {
            return runner.getResultingDescriptor(agentTool);
        }
    }

    @Override
    public String getResultingDescriptorCacheKey(AuthCtx authCtx, String projectKey, AgentTool agentTool) throws Exception {
        try (CustomAgentToolRunner runner = new CustomAgentToolRunner((DSSAuthCtx)authCtx, agentTool, false, false)) {
            // The key is the kernel description's pool key. Building it resolves the code env,
            // container, cluster, tool.py source and settings, but starts no server.
            return runner.buildKernelDesc().getPoolKey();
        }
    }

    @Override
    public ToolCallDescription getToolCallDescription_NT(final AuthCtx authCtx, final String projectKey, final AgentTool tool, final LLMClient.FunctionTool descriptor, final AgentToolRunner.AgentToolInput input) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        try (CustomAgentToolRunner runner = new CustomAgentToolRunner((DSSAuthCtx)authCtx, tool, false, false)) {
            return runner.getToolCallDescription(tool, descriptor, input);
        }
    }

    @Override
    public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool tool) throws Exception {
        // This is the only runner built here with devKernel set to true.
        try (CustomAgentToolRunner runner = new CustomAgentToolRunner((DSSAuthCtx) authCtx, tool, true, false)) {
            return runner.loadSampleQuery(tool);
        }
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool agentTool, boolean devKernel) throws Exception {
        // Dev mode comes from the tool's dku.agents.tool.python.devMode property, false when
        // absent.
        Params dkuParams = AbstractSQLConnection.CustomDatabaseProperty.toParams(agentTool.dkuProperties);
        boolean devMode = dkuParams.getBoolParam("dku.agents.tool.python.devMode", false);
        // The returned runner is not closed here, so the caller owns it.
        return new CustomAgentToolRunner((DSSAuthCtx)authCtx, agentTool, devKernel, devMode);
    }

    @Override
    public LoadedCustomAgentTool getLoadedDesc() {
        return this.loaded;
    }

    public CustomAgentToolDesc getAgentDesc() {
        return this.loaded.getDesc();
    }

    public String getOwnerPluginId() {
        return this.loaded.getOwnerPluginId();
    }
}
