/*
 * Loaded form of a Python-coded custom LLM component. Clients are not built here. createLLMClient
 * looks up the CustomPythonLLMKernelPool bean and asks it for a client for this element, passing
 * every argument except the service.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;

public class LoadedPythonLLM extends LoadedLLM<CustomPythonLLMDesc> implements ICustomPythonElementLoadedDesc {

    /**
     * A random key fixed at construction, so each load of the element gets a different value.
     */
    private final String instanceKey = SecretKeyGenerator.generateSmall();

    LoadedPythonLLM(String llmType, String ownerPluginId, String id, CustomPythonLLMDesc desc) {
        super(llmType, ownerPluginId, id, desc);
    }

    public String getInstanceKey() {
        return instanceKey;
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
            AbstractElementService<CustomPythonLLMDesc, LoadedDesc> service,
            CustomLLMConnection connection,
            String projectKey,
            CustomLLMConnection.LLMModel customModel,
            EnrichedLLMStructuredRef enrichedRef,
            boolean forTest) {
        // The pool is looked up from Spring on each call rather than held in a field.
        CustomPythonLLMKernelPool pool = SpringUtils.getBean(CustomPythonLLMKernelPool.class);
        return pool.getClient(authCtx, connection, projectKey, customModel, this, enrichedRef, forTest);
    }
}
