/*
 * Process-wide lookup from endpoint type name to its StreamingEndpointMeta. Registering a meta
 * also registers its params class with the endpoint deserializer under the same name. A second
 * registration for a name replaces the first, and the LinkedHashMap keeps names in first-insertion
 * order.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.recipes.RecipeDeserializer;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpointDeserializer;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StreamingEndpointsRegistry {
	/**
	 * Guarded by the synchronized methods below.
	 */
	private static final Map<String, StreamingEndpointMeta> library = new LinkedHashMap<String, StreamingEndpointMeta>();

    public static StreamingEndpointMeta getMeta(StreamingEndpoint endpoint) {
    		return getMeta(endpoint.type);
    }
    
    /**
     * Blank types fail with IllegalArgumentException. Unknown names starting with "Custom" raise a
     * plugin-not-installed coded error, and any other unknown name raises an Error.
     */
    public static synchronized StreamingEndpointMeta getMeta(String type) {
		Preconditions.checkArgument(StringUtils.isNotBlank(type), "Recipe type is not specified");
		if (library.containsKey(type))
			return library.get(type);
		if (type.startsWith("Custom"))
			throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Unknown streaming endpoint type: " + type);
        throw new Error("Unknown streaming endpoint type " + type);
    }
    
    public static synchronized void register(StreamingEndpointMeta meta) {
        StreamingEndpointDeserializer.registerType(meta.getType(), meta.paramsClass());
        library.put(meta.getType(), meta);
    }

    public static void loadClass() {
		DKUtils.forceInit(RecipeDeserializer.class);
    }
}
