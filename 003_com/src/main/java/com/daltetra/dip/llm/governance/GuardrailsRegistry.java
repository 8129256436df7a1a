/*
 * Maps each guardrail type string to its metadata for the whole process. Registering a type again
 * replaces its earlier entry, and looking up an unregistered type throws an Error instead of
 * returning null.
 */
package com.daltetra.dip.llm.governance;

import java.util.LinkedHashMap;
import java.util.Map;

public class GuardrailsRegistry {
    private static final Map<String, GuardrailMeta> metas = new LinkedHashMap<>();

    public synchronized static GuardrailMeta getMeta(String type) {
        if (metas.containsKey(type)) {
            return metas.get(type);
        }
        throw new Error("Unknown guardrail type: " + type);
    }

    public synchronized static void register(GuardrailMeta meta) {
        metas.put(meta.getType(), meta);
    }
}
