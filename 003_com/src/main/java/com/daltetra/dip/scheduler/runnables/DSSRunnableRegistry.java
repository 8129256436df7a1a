/*
 * Keeps one process-wide table from runnable type to its meta, filled and emptied by the custom
 * runnable services. Every method is synchronized on the class, so registration and lookup never
 * interleave.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;

public class DSSRunnableRegistry {
    /**
     * A linked map, so getAllMeta lists entries in the order they were first registered.
     */
    static Map<String, DSSRunnableMeta> library = Maps.newLinkedHashMap();

    public synchronized static DSSRunnableMeta getMeta(String type) {
        if (library.containsKey(type)) {
            return library.get(type);
        } else if (type.startsWith("jrunnable") || type.startsWith("pyrunnable")) {
            throw new CodedRuntimeException(
                    IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                    "Unknown runnable type: " + type
            );
        } else {
            throw new Error("Unknown runnable type " + type);
        }
    }

    public synchronized static Iterable<DSSRunnableMeta> getAllMeta() {
        // Returns a copy, so callers can iterate without holding the lock while other threads
        // register or deregister.
        return new ArrayList<>(library.values());
    }

    public synchronized static void register(DSSRunnableMeta meta) {
        library.put(meta.getType(), meta);
    }

    public synchronized static void deregister(String type) {
        library.remove(type);
    }

}
