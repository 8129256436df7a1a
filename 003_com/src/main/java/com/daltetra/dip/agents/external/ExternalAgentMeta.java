/*
 * Base for the per-type external agent descriptors. Its final public entry points cast the untyped
 * config to the subtype's config class before delegating. Unless a subtype overrides them, image
 * inputs are unsupported and no dependencies are listed.
 */
package com.daltetra.dip.agents.external;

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

    /**
     * Class.cast throws ClassCastException when the config belongs to another type, while a null
     * config passes through as null.
     */
    public final boolean supportsImageInputs(AbstractExternalAgentConfig config) {
        return supportsImageInputsTyped(configClass().cast(config));
    }

    public List<SavedModel.AgentDependency> listDependencies(SavedModel savedModel, SavedModel.SavedModelInlineVersion version) throws IOException {
        return List.of();
    }

    protected abstract ExternalAgentExecutor<T> buildExecutor();

    public final void streamQuery(DSSAuthCtx authCtx,
                                  String contextProjectKey,
                                  AbstractExternalAgentConfig config,
                                  LLMClient.SingleCompletionQuery query,
                                  LLMClient.CompletionSettings settings,
                                  LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        // A fresh executor is built on every call, so executors never need to be reusable across
        // queries.
        ExternalAgentExecutor<T> executor = buildExecutor();
        executor.streamQuery(authCtx, contextProjectKey, configClass().cast(config), query, settings, consumer);
    }
}
