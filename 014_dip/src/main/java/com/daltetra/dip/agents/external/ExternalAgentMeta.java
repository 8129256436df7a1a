/*
 * Base for agent type descriptors. Each subclass supplies a type string, a default config, its
 * config class and an executor factory. The final streamQuery and supportsImageInputs cast the
 * untyped config with configClass(), so a config of another class fails with ClassCastException
 * before any executor code runs. By default no image inputs are supported and no dependencies are
 * listed.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.IOException;
import java.util.List;

public abstract class ExternalAgentMeta<T extends AbstractExternalAgentConfig> {
    public abstract String getType();

    public abstract T createDefaultConfig();

    protected abstract Class<T> configClass();

    protected boolean supportsImageInputsTyped(T config) {
        return false;
    }

    public final boolean supportsImageInputs(AbstractExternalAgentConfig config) {
        return supportsImageInputsTyped(configClass().cast(config));
    }

    public List<SavedModel.AgentDependency> listDependencies(SavedModel savedModel, SavedModel.SavedModelInlineVersion smiv) throws IOException {
        return List.of();
    }

    protected abstract ExternalAgentExecutor<T> buildExecutor(
        AbstractLLMConnection<?, ?, ?> connection,
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings
    );

    public final void streamQuery(
        DSSAuthCtx authCtx,
        String contextProjectKey,
        AbstractExternalAgentConfig config,
        AbstractLLMConnection<?, ?, ?> connection,
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
        LLMClient.SingleCompletionQuery query,
        LLMClient.CompletionSettings settings,
        LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        // A fresh executor is built for every query, so executors keep no state between calls.
        buildExecutor(connection, networkSettings).streamQuery(authCtx, contextProjectKey, configClass().cast(config), query, settings, consumer);
    }
}
