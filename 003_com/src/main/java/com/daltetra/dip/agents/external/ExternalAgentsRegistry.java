/*
 * Static lookup table from external agent type string to its metadata; both methods lock on the
 * class.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.utils.ErrorContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalAgentsRegistry {
    private static final Map<String, ExternalAgentMeta<?>> metas = new LinkedHashMap<>();

    public static synchronized ExternalAgentMeta<?> getMeta(String type) {
        ExternalAgentMeta<?> meta = metas.get(type);
        // An unregistered type throws here instead of returning null.
        if (meta == null) {
            throw ErrorContext.iaef("Unknown external agent type: '%s'", type);
        }
        return meta;
    }

    public static synchronized void register(ExternalAgentMeta<?> meta) {
        // Registering the same type twice makes the later meta replace the earlier one.
        metas.put(meta.getType(), meta);
    }
}
