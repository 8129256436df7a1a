/*
 * Process-wide static registry that maps each custom LLM type string to its loaded descriptor and
 * the element service that loaded it. Services register types on load and deregister them on
 * removal. getClient resolves the type named by a connection's model and delegates client creation
 * to the loaded descriptor. Map access is synchronized on the class, while client building runs
 * outside the lock.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.Map;

public class CustomLLMTypesRegistry {

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.custom");

    private CustomLLMTypesRegistry() {}

    /**
     * Keeps the loading service next to the descriptor so buildClient can pass it to
     * createLLMClient.
     */
    private record RegisteredLLMType<Desc extends CustomLLMDesc, LoadedDesc extends IElementLoadedDesc>
        (LoadedLLM<Desc> loaded, AbstractElementService<Desc, LoadedDesc> service) {
        public String getType() {
            return loaded.getType();
        }

        public AbstractLLMClient<?> buildClient(AuthCtx authCtx, CustomLLMConnection connection, String projectKey,
                                                CustomLLMConnection.LLMModel customModel, EnrichedLLMStructuredRef enrichedRef, boolean forTest) {
            return loaded.createLLMClient(authCtx, service, connection, projectKey, customModel, enrichedRef, forTest);
        }
    }

    /**
     * A plain HashMap, guarded only by the synchronized static methods below.
     */
    private static final Map<String, RegisteredLLMType<? extends CustomLLMDesc, ? extends IElementLoadedDesc>> metas = new HashMap<>();

    public static synchronized <Desc extends CustomLLMDesc, LoadedDesc extends IElementLoadedDesc> void register(
        LoadedLLM<Desc> loaded,
        AbstractElementService<Desc, LoadedDesc> service
    ) {
        logger.info("Registering LLM type: " + loaded.getType());
        RegisteredLLMType<Desc, LoadedDesc> r = new RegisteredLLMType<>(loaded, service);
        // Keyed by the loaded type, so registering the same type again replaces the earlier entry.
        metas.put(r.getType(), r);
    }

    public static synchronized void deregister(String type) {
        // Removing a type that is not registered has no effect.
        metas.remove(type);
    }

    private static synchronized RegisteredLLMType<? extends CustomLLMDesc, ? extends IElementLoadedDesc> get(String type) {
        RegisteredLLMType<?, ?> meta = metas.get(type);
        // An unknown type throws the exception built by ErrorContext.iaef, with the type in the
        // message.
        if (meta == null)
            throw ErrorContext.iaef("Custom LLM type does not exist: '%s'.", type);
        return meta;
    }

    public static AbstractLLMClient<?> getClient(AuthCtx authCtx, CustomLLMConnection connection, String projectKey,
                                                 CustomLLMConnection.LLMModel llmModel, EnrichedLLMStructuredRef enrichedRef, boolean forTest) {
        // The lookup takes the lock but the build does not, so a deregistration after the lookup
        // does not stop this build.
        RegisteredLLMType<?, ?> llmType = get(llmModel.type);
        return llmType.buildClient(authCtx, connection, projectKey, llmModel, enrichedRef, forTest);
    }
}
