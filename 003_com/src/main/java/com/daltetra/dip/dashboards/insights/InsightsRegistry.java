/*
 * Holds the known insight types in a static map keyed by type string, kept in registration order.
 * register also passes each type's params class to InsightDeserializer, so registration must come
 * before reading insights of that type. Lookups resolve an insight's type to its meta and fail
 * with an Error when the type is unknown.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.dashboards.TileJsonAdapter;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.utils.DKUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class InsightsRegistry {
    private static final Map<String, InsightMeta> library = new LinkedHashMap<>();

    public static InsightHandler buildHandler(Insight insight) {
        return getMeta(insight).buildHandler(insight);
    }

    public static synchronized InsightMeta getMeta(Insight insight) {
        return getMeta(insight.type);
    }

    public static synchronized InsightMeta getMeta(String type) {
        InsightMeta meta = getMetaOrNull(type);
        if (meta == null) {
            // Thrown as Error, not as an exception, so ordinary catch (Exception) blocks do not
            // intercept it.
            throw new Error("Unknown insight type: " + type);
        }
        return meta;
    }

    @Nullable
    public static synchronized InsightMeta getMetaOrNull(String type) {
        return library.get(type);
    }

    public static synchronized void register(InsightMeta meta) {
        InsightDeserializer.registerType(meta.getType(), meta.paramsClass());
        // Re-registering a type replaces the previous entry in both the deserializer and this map.
        library.put(meta.getType(), meta);
    }

    public static void loadClass() {
        // force class loading
        DKUtils.forceInit(InsightDeserializer.class);

        DKUtils.forceInit(TileJsonAdapter.class);
    }
}
