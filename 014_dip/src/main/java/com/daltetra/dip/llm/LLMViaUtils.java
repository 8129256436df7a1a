/*
 * Keeps two values in an LLM query's JSON context so that nested LLM mesh calls stay bounded: a
 * list of via tokens, one per hop, and a remaining stack depth. getQueryWithViaAdded copies the
 * query, decrements the depth (read through the fallback rules of
 * getRemainingStackDepthOrDefault), then appends the via token. When no budget is left it throws,
 * carrying the chain gathered so far.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class LLMViaUtils {

    public static final String DKU_LLM_MESH_VIA_CONTEXT_KEY = "dkuLLMMeshVia";

    public static final String DKU_LLM_MESH_VIA_ALLOCATION_TAG_KEY = "DKULLMMeshVia";

    public static final String DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY = "dkuLLMMeshRemainingStackDepth";

    public static final String LLM_MESH_STACK_DEPTH_REACHED_MESSAGE = "Maximum LLM mesh stack depth reached";

    /**
     * The constructor is private, so only decrementRemainingStackDepth raises this exception, with
     * the via chain in the message.
     */
    public static final class LLMMeshStackDepthReachedException extends LLMClient.LLMException {

        private LLMMeshStackDepthReachedException(JsonArray viaChain) {
            super("%s. Potential recursive call cycle detected. LLM mesh via chain: %s"
                    .formatted(LLM_MESH_STACK_DEPTH_REACHED_MESSAGE, viaChain));
        }
    }

    /**
     * Returns LLM SingleCompletionQuery with added via and decremented stack depth from query context.
     * The input query is not modified.
     */
    public static LLMClient.SingleCompletionQuery getQueryWithViaAdded(LLMClient.SingleCompletionQuery query, String via) {
        // Copies first, so the caller's query and its context keep their old depth and via list.
        query = JSON.deepCopy(query);
        if (query.context == null) {
            query.context = new JsonObject();
        }

        // The depth is decremented before the via is added, so a failing call throws with a chain
        // that lacks its own token. For example, a root query gets depth 14 from the default and
        // 13 is written, while a query arriving with 0 throws.
        decrementRemainingStackDepth(query.context);
        addToViaContextKey(query.context, via);

        return query;
    }

    public static boolean hasVia(JsonObject context) {
        return context != null && context.has(DKU_LLM_MESH_VIA_CONTEXT_KEY);
    }
    
    /**
     * A query is a root when its context is null or lacks the via key; the depth key alone does
     * not count.
     */
    public static boolean isRootQuery(JsonObject context) {
        return !hasVia(context);
    }

    /**
     * Add the given token to the via list in the LLM query context, creating the list if needed.
     * If the context is null, no action will be performed.
     */
    private static void addToViaContextKey(JsonObject context, String via) {
        if (context == null) {
            return;
        }

        final JsonElement viaElem;
        if (context.has(DKU_LLM_MESH_VIA_CONTEXT_KEY)) {
            viaElem = context.get(DKU_LLM_MESH_VIA_CONTEXT_KEY);
        } else {
            viaElem = new JsonArray();
            context.add(DKU_LLM_MESH_VIA_CONTEXT_KEY, viaElem);
        }
        // A via value that is not an array is left as it is, and the token is dropped.
        if (viaElem.isJsonArray()) {
            final JsonArray valueArray = viaElem.getAsJsonArray();
            valueArray.add(new JsonPrimitive(via));
        }
    }

    /**
     * Decrement remaining LLM mesh stack depth in the LLM query context.
     * When it would go below 0, throw a LLMMeshStackDepthReachedException.
     * If the input context is null, no action will be performed.
     */
    private static void decrementRemainingStackDepth(JsonObject context) {
        if (context == null) {
            return;
        }
        final int updatedDepth = getRemainingStackDepthOrDefault(context) - 1;
        if (updatedDepth < 0) {
            final JsonElement via = context.get(DKU_LLM_MESH_VIA_CONTEXT_KEY);
            final JsonArray viaChain = via != null && via.isJsonArray() ? via.getAsJsonArray() : new JsonArray();

            throw new LLMMeshStackDepthReachedException(viaChain);
        }
        // Stored as a JSON number even when it was read from a string.
        context.addProperty(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY, updatedDepth);
    }

    private static int getRemainingStackDepthOrDefault(JsonObject context) {
        // Missing, null, non-primitive, boolean, unparsable or negative values all fall back to
        // the default budget, so a malformed value restarts the count instead of failing. For
        // example, "5" gives 5, while "abc" or -2 gives the default.
        if (context == null || !context.has(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY)) {
            return getDefaultRemainingStackDepth();
        }
        final JsonElement depthElem = context.get(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY);
        if (depthElem == null || depthElem.isJsonNull() || !depthElem.isJsonPrimitive()) {
            return getDefaultRemainingStackDepth();
        }
        final JsonPrimitive depthPrimitive = depthElem.getAsJsonPrimitive();
        try {
            final int depth;
            if (depthPrimitive.isNumber()) {
                depth = depthPrimitive.getAsInt();
            } else if (depthPrimitive.isString()) {
                depth = Integer.parseInt(depthPrimitive.getAsString());
            } else {
                return getDefaultRemainingStackDepth();
            }
            return depth >= 0 ? depth : getDefaultRemainingStackDepth();
        } catch (RuntimeException e) {
            return getDefaultRemainingStackDepth();
        }
    }

    private static int getDefaultRemainingStackDepth() {
        return DKUApp.getParams().getIntParam("dku.llm.maxStackDepth", DKU_DEFAULT_REMAINING_STACK_DEPTH);
    }

    /**
     * Applies when dku.llm.maxStackDepth is not set. With 14, a chain of 14 hops from a fresh
     * context succeeds and the 15th throws.
     */
    private static final int DKU_DEFAULT_REMAINING_STACK_DEPTH = 14; // can be overridden with the dku.llm.maxStackDepth parameter
}
