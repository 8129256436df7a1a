/*
 * Common base for loaded custom LLM components. It holds the parsed descriptor and the LLM type
 * string under which the element is known. Subclasses decide through createLLMClient how a client
 * is created for a connection and model, and getParams reads straight from the descriptor.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

public abstract class LoadedLLM<Desc extends CustomLLMDesc> extends AbstractElementLoadedDesc {

    public final Desc desc;
    public final String llmType;

    /**
     * The first argument becomes llmType; the id and the owner plugin go to the base class.
     */
    LoadedLLM(String formatterType, String ownerPluginId, String id, Desc desc) {
        super(id, ownerPluginId);
        this.llmType = formatterType;
        this.desc = desc;
    }

    public Desc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return llmType;
    }
    
    @Override
    public List<ParamDesc> getParams() {
        // Can be null when the descriptor declares no params; the service's validation also allows
        // for this.
        return desc.params;
    }

    /**
     * Implementations return a client for the given connection and model. The Python subclass goes
     * through a shared kernel pool, while the Java subclass builds a wrapper directly.
     */
    public abstract  <LoadedDesc extends IElementLoadedDesc> AbstractLLMClient<?> createLLMClient(AuthCtx authCtx,
                                                                                          AbstractElementService<Desc, LoadedDesc> service,
                                                                                          CustomLLMConnection connection,
                                                                                          String projectKey,
                                                                                          CustomLLMConnection.LLMModel customModel,
                                                                                          EnrichedLLMStructuredRef enrichedRef,
                                                                                          boolean forTest);
}
