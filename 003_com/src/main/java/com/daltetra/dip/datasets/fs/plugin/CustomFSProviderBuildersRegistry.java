/*
 * Keeps a process-wide map from provider type strings to the builders that create those providers.
 * Every method is synchronized on the class, so registration, removal and lookups from different
 * threads are serialized.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.exceptions.UnavailableDSSObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CustomFSProviderBuildersRegistry {
    private CustomFSProviderBuildersRegistry() {}

    /**
     * Keyed by each builder's getType(); registering a second builder with the same type replaces
     * the first.
     */
    private static final Map<String, CustomFSProviderBuilder<? extends LoadedFSProvider<? extends CustomFSProviderDesc>>> fsProviderBuilders = new HashMap<String, CustomFSProviderBuilder<? extends LoadedFSProvider<? extends CustomFSProviderDesc>>>();

    public static synchronized void register(CustomFSProviderBuilder<? extends LoadedFSProvider<? extends CustomFSProviderDesc>> fsProviderBuilder) {
        fsProviderBuilders.put(fsProviderBuilder.getType(), fsProviderBuilder);
    }

    public static synchronized void deregister(String fsProviderType) {
    	fsProviderBuilders.remove(fsProviderType);
    }

    public static synchronized boolean has(String fsProviderType) {
    	return fsProviderBuilders.containsKey(fsProviderType);
    }
    
    /**
     * An unknown type raises UnavailableDSSObjectException rather than returning null.
     */
    public static synchronized CustomFSProviderBuilder<? extends LoadedFSProvider<? extends CustomFSProviderDesc>> get(String fsProviderType) {
    	if (!fsProviderBuilders.containsKey(fsProviderType)) {
    		throw UnavailableDSSObjectException.fromObjectTypeAndType("fsprovider", fsProviderType);
	    }
    	return fsProviderBuilders.get(fsProviderType);
    }

    /**
     * Returns a copy, so callers can iterate it without the lock and do not see later
     * registrations.
     */
    public static synchronized Collection<String> getTypes() {
    	return new ArrayList<>(fsProviderBuilders.keySet());
    }
}
