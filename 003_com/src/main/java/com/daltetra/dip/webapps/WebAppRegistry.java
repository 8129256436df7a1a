/*
 * Process-wide registry from web app type to its meta, held in a static map. Every method
 * synchronizes on the class, so registration and lookup from several threads see one consistent
 * map.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WebAppRegistry {

    private WebAppRegistry() {
    }

    private static final Map<String, WebAppMeta> metas = new HashMap<>();

    public synchronized static void register(WebAppMeta meta) {
        // Registering the same type again replaces the earlier meta; the params class is
        // registered with the adapter as well.
        metas.put(meta.getType(), meta);
        WebAppAdapter.registerType(meta.getType(), meta.getParamsClass());
    }

    public synchronized static void deregister(String type) {
        metas.remove(type);
    }

    public synchronized static WebAppMeta getMeta(String type) {
        WebAppMeta meta = metas.get(type);
        if (meta == null) {
            // An unknown type is an error, never a null result.
            throw ErrorContext.iaef("Web app type does not exist: '%s'.", type);
        }
        return meta;
    }

    public synchronized static Collection<WebAppMeta> getAllMeta() {
        // A copy, so callers can iterate after the lock is released.
        return new ArrayList<>(metas.values());
    }
}
