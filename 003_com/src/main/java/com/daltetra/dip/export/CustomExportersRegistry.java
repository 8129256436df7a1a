/*
 * Keeps a process-wide map from exporter type to loaded exporter, filled and emptied by the plugin
 * exporter services as they load and remove elements, and read by export code to find an exporter
 * by type.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;

import java.util.HashMap;
import java.util.Map;

public class CustomExportersRegistry {
	
	/**
	 * Guarded by the class lock through the synchronized methods; registering the same type again
	 * replaces the earlier exporter.
	 */
	private static final Map<String, CustomLoadedExporter<?>> exporters = new HashMap<>();
	
	public static synchronized void register(CustomLoadedExporter<?> exporter) {
		exporters.put(exporter.getType(), exporter);
	}
	
	public static synchronized void deregister(String exporterType) {
		exporters.remove(exporterType);
	}
	
	public static synchronized CustomLoadedExporter<?> getExporter(String exporterType) {
		// An unknown type throws rather than returning null, so getMeta throws for it too.
		if (!exporters.containsKey(exporterType)) {
			throw UnavailableDSSObjectException.fromObjectTypeAndType("exporter", exporterType);
		}
		return exporters.get(exporterType);
	}
	
	public static IPluginifiedMeta getMeta(String exporterType) {
		return getExporter(exporterType).getPluginifiedMeta();
	}
	
}
