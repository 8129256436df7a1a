/*
 * Process-wide registry of block metas keyed by their "Custom_"-prefixed type, filled as
 * CustomBlocksGraphBlocksService loads each block.
 */
package com.daltetra.dip.agents.blocks.custom;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomBlocksGraphBlocksRegistry {
    /**
     * Keeps registration order. Registering the same type again replaces the earlier entry.
     */
    private static final Map<String, CustomBlocksGraphBlockMeta> metas = new LinkedHashMap<>();

    public synchronized static CustomBlocksGraphBlockMeta getMeta(String type) {
        if (metas.containsKey(type)) {
            return metas.get(type);
        } else {
            // An Error rather than an Exception, so ordinary catch (Exception) blocks do not catch
            // an unknown type.
            throw new Error("Unknown block type: " + type);
        }
    }

    public synchronized static void register(CustomBlocksGraphBlockMeta meta) {
        metas.put(meta.getType(), meta);
    }

}
