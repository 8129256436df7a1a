/*
 * Holds a process-wide map from agent type string to its CustomAgentMeta, filled by register and
 * emptied by deregister, with lookups that either test membership or fail.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.utils.ErrorContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AgentTypesRegistry {
    private AgentTypesRegistry() {

    }
    private static final Map<String, CustomAgentMeta> metas = new HashMap<>();

    public static void register(CustomAgentMeta meta) {
        // Keys on meta.getType(), so registering the same type again replaces the earlier entry.
        metas.put(meta.getType(), meta);
    }

    public static void deregister(String type) {
        metas.remove(type);
    }

    public static boolean hasParamsClass(String type) {
        return metas.containsKey(type);
    }

    public static CustomAgentMeta getMeta(String type) {
        CustomAgentMeta meta = metas.get(type);
        if (meta == null) {
            // Unknown types throw instead of returning null, which is why AgentSubtypeFormatter
            // calls hasParamsClass first.
            throw ErrorContext.iaef("Agent type does not exist: '%s'.", type);
        }
        return meta;
    }

    public static Collection<CustomAgentMeta> getAllMeta() {
        return metas.values();
    }
}
