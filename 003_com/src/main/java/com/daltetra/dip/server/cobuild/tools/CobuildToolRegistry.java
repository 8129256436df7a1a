/*
 * Process-wide static map from tool name to tool metadata, with every access synchronized on the
 * class. Registering a name that is already present replaces the earlier entry. getMeta throws for
 * unknown names.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CobuildToolRegistry {

    private CobuildToolRegistry() {}

    private static final Map<String, CobuildTool.CobuildToolMeta<?, ?>> metas = new HashMap<>();

    public static synchronized void register(CobuildTool.CobuildToolMeta<?, ?> meta) {
        metas.put(meta.toolName(), meta);
    }

    public static synchronized void deregister(String type) {
        metas.remove(type);
    }

    public static synchronized CobuildTool.CobuildToolMeta<?, ?> getMeta(String toolName) {
        CobuildTool.CobuildToolMeta<?, ?> meta = metas.get(toolName);
        if (meta == null) {
            throw ErrorContext.iaef("Tool does not exist: '%s'.", toolName);
        } else {
            return meta;
        }
    }

    public static synchronized List<CobuildTool.CobuildToolMeta<?, ?>> getAllMeta() {
        // Returns a copy, so callers can iterate it while registrations change.
        return new ArrayList<>(metas.values());
    }
}
