/*
 * Loaded form of a Java-coded custom LLM component. It exposes the descriptor's Python setup file
 * and creates clients by wrapping this element in a CustomJavaLLMClientWrapper, together with the
 * model's custom config and the service cast to a runtime data provider.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.security.AuthCtx;

public class LoadedJavaLLM extends LoadedLLM<CustomJavaLLMDesc> implements ICustomJavaElementLoadedDesc {

    LoadedJavaLLM(String llmType, String ownerPluginId, String id, CustomJavaLLMDesc desc) {
        super(llmType, ownerPluginId, id, desc);
    }

    @Override
    public String getType() {
        return llmType;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }

    @Override
    public <LoadedDesc extends IElementLoadedDesc> AbstractLLMClient<?> createLLMClient(
            AuthCtx authCtx,
            AbstractElementService<CustomJavaLLMDesc, LoadedDesc> service,
            CustomLLMConnection connection,
            String projectKey,
            CustomLLMConnection.LLMModel customModel,
            EnrichedLLMStructuredRef enrichedRef,
            boolean forTest) {
        // The cast throws ClassCastException unless the given service also implements
        // CustomJavaRuntimeDataProvider. The forTest flag is not passed on.
        return new CustomJavaLLMClientWrapper(authCtx, connection, projectKey, customModel.customConfig, this, (CustomJavaRuntimeDataProvider)service, enrichedRef, customModel);
    }

}
