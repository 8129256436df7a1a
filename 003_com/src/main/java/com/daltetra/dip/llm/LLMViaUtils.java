package com.daltetra.dip.llm;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Utility class for tracking the flow of LLM queries in scenarios where LLMs may call other LLMs.
 * <p>
 * It manages the remaining call stack depth of a query.
 * <p>
 * Each query carries within itself the stack of its parents in {@code DKU_LLM_MESH_VIA_CONTEXT_KEY}.
 */
public class LLMViaUtils {

    /**
     * Context key holding the JSON array of via strings, in call order with the outermost caller
     * first.
     */
    public static final String DKU_LLM_MESH_VIA_CONTEXT_KEY = "dkuLLMMeshVia";
    public static final String DKU_LLM_MESH_VIA_ALLOCATION_TAG_KEY = "DKULLMMeshVia";
    public static final String DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY = "dkuLLMMeshRemainingStackDepth";

    /**
     * Used when "dku.llm.maxStackDepth" is not set, and whenever the context holds no usable
     * depth.
     */
    private static final int DKU_DEFAULT_REMAINING_STACK_DEPTH = 14;

    /**
     * Creates a copy of the query with via added to the via chain in its context, and decrements its remaining stack depth.
     * If query.context is null, adds a new context to the query.
     */
    public static LLMClient.SingleCompletionQuery getQueryWithViaAdded(final LLMClient.SingleCompletionQuery query, final String via) {

        // Works on a deep copy, so the caller's query and its context, including its via list and
        // depth, are left unchanged.
        final LLMClient.SingleCompletionQuery queryCopy = JSON.deepCopy(query);

        if (queryCopy.context == null) {
            queryCopy.context = new JsonObject();
        }

        // Depth is written before via is appended. A root query with no depth key starts from the
        // default, so with the default of 14 its copy carries 13.
        decrementRemainingStackDepth(queryCopy.context);
        addToViaContextKey(queryCopy.context, via);

        return queryCopy;
    }

    /**
     * Presence of the key alone counts, whatever its type, so a non-array value still makes the
     * query non-root.
     */
    public static boolean hasVia(final JsonObject context) {
        return context != null && context.has(DKU_LLM_MESH_VIA_CONTEXT_KEY);
    }

    /**
     * A root call is a call where the via key is not set in the context.
     */
    public static boolean isRootQuery(final JsonObject context) {
        return !hasVia(context);
    }

    /**
     * Add the given via string to the end of the via context list on the given context object. If the via context list does not exist,
     * create it. If it exists but is not a JSON array, leave it untouched.
     * @param context The context to add the via to.
     * @param via the string to add.
     */
    private static void addToViaContextKey(final JsonObject context, final String via) {
        if (context == null) {
            return;
        }

        final JsonElement viaElem;
        if (context.has(DKU_LLM_MESH_VIA_CONTEXT_KEY)) {
            viaElem = context.get(DKU_LLM_MESH_VIA_CONTEXT_KEY);
            // There is already a via, always add the current viaString to the end.
        } else {
            viaElem = new JsonArray();
            context.add(DKU_LLM_MESH_VIA_CONTEXT_KEY, viaElem);
        }

        // When the existing value is not an array, via is not recorded, but the depth was still
        // decremented.
        if (viaElem.isJsonArray()) {
            final JsonArray valueArray = viaElem.getAsJsonArray();
            valueArray.add(new JsonPrimitive(via));
        }
        // else it's not a JSON array, ignore it, we cannot do anything about it.
    }

    private static void decrementRemainingStackDepth(final JsonObject context) {
        if (context == null) {
            return;
        }

        final int depth = getRemainingStackDepthOrDefault(context);
        // Depth is floored at 0: a context at 0 stays at 0 and never goes negative. Enforcing a
        // depth of 0 is left to readers of the key.
        context.addProperty(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY, Math.max(0, depth - 1));
    }

    /**
     * Compute remaining stack depth, taking "dkuLLMMeshRemainingStackDepth" property from context or returning default if invalid.
     */
    private static int getRemainingStackDepthOrDefault(final JsonObject context) {

        if (context == null || !context.has(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY)) {
            return getDefaultRemainingStackDepth();
        }

        final JsonElement depthElem = context.get(DKU_REMAINING_LLM_MESH_STACK_DEPTH_KEY);
        // Missing, null or non-primitive values fall back to the default rather than to 0. A
        // malformed context therefore restores the full depth.
        if (depthElem == null || depthElem.isJsonNull() || !depthElem.isJsonPrimitive()) {
            return getDefaultRemainingStackDepth();
        }

        final JsonPrimitive depthPrimitive = depthElem.getAsJsonPrimitive();

        try {
            final int depth;
            if (depthPrimitive.isNumber()) {
                depth = depthPrimitive.getAsInt();
            } else if (depthPrimitive.isString()) {
                // Numeric strings such as "5" are accepted. A non-numeric string throws and lands
                // in the default branch below.
                depth = Integer.parseInt(depthPrimitive.getAsString());
            } else {
                return getDefaultRemainingStackDepth();
            }

            // Negative values are treated as invalid and replaced by the default. For example, -2
            // becomes 14 when the param is unset.
            return depth >= 0 ? depth : getDefaultRemainingStackDepth();

        } catch (RuntimeException e) {
            return getDefaultRemainingStackDepth();
        }
    }

    private static int getDefaultRemainingStackDepth() {
        return DKUApp.getParams().getIntParam("dku.llm.maxStackDepth", DKU_DEFAULT_REMAINING_STACK_DEPTH);
    }

}
