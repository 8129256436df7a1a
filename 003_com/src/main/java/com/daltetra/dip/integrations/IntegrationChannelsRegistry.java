package com.daltetra.dip.integrations;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The known integration channel types, registered at startup by BuiltinsLoader. Channels are read
 * and written through the meta of their type.
 */
public class IntegrationChannelsRegistry {
	/**
	 * Keeps registration order. All access goes through the synchronized methods.
	 */
	private static final Map<String, IntegrationChannelMeta> library = Maps.newLinkedHashMap();

	/**
	 * An unknown type throws an Error, which callers checking a user-given type catch.
	 */
	public synchronized static IntegrationChannelMeta getMeta(String type) {
		IntegrationChannelMeta meta = library.get(type);
		if (meta == null) {
			throw new Error("Unknown integration channel type " + type);
		}
		return meta;
	}

	public synchronized static void register(IntegrationChannelMeta meta) {
		library.put(meta.getType(), meta);
	}
}
