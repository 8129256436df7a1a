/*
 * Keeps a process-wide map from tool type string to AgentToolMeta, with every method synchronized
 * on the class. Registering a type again replaces its meta. An unknown type makes getMeta throw an
 * Error, while findMeta returns null.
 */
package com.daltetra.dip.agents.tools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgentToolsRegistry {
    private final static Map<String, AgentToolMeta> metas = new LinkedHashMap<>();

    public synchronized static AgentToolMeta getMeta(String type) {
        if (metas.containsKey(type)) {
            return metas.get(type);
        } else {
            throw new Error("Unknown tool type: " + type);
        }
    }

    public synchronized static AgentToolMeta findMeta(String type) {
        return metas.get(type);
    }

    public synchronized static List<AgentToolMeta> listMetas() {
        // Returns an unmodifiable snapshot in first-registration order, so later registrations do
        // not change a list already returned.
        return List.copyOf(metas.values());
    }

    public synchronized static void register(AgentToolMeta meta) {
        metas.put(meta.getType(), meta);
    }
}
