/*
 * Static registry of exposition types keyed by type name, guarded by the class lock.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ExpositionRegistry {
	private ExpositionRegistry() {
	}

	private static final Map<String, ExpositionMeta> metas = new HashMap<>();

	/**
	 * Also registers the params class with ExpositionAdapter, so JSON of this type can be read.
	 * Registering a type again replaces both entries.
	 */
	synchronized public static void register(ExpositionMeta meta) {
		metas.put(meta.getType(), meta);
		ExpositionAdapter.registerType(meta.getType(), meta.getParamsClass());
	}

	synchronized public static void deregister(String type) {
		metas.remove(type);
	}

	public static ExpositionMeta getMeta(Exposition webApp) {
		return getMeta(webApp.type);
	}

	synchronized public static ExpositionMeta getMeta(String type) {
		ExpositionMeta meta = metas.get(type);
		if (meta == null) {
			// An unknown type fails through ErrorContext.iaef, with the type quoted in the
			// message.
			throw ErrorContext.iaef("Web app exposition type does not exist: '%s'.", type);
		}
		return meta;
	}

	synchronized public static Collection<ExpositionMeta> getAllMeta() {
		// Returns a copy, so callers can iterate over it without holding the lock.
		return new ArrayList<>(metas.values());
	}
}
