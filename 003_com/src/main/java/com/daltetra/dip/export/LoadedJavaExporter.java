package com.daltetra.dip.export;

import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;

/**
 * A plugin exporter written in Java: its descriptor names the exporter class.
 */
public class LoadedJavaExporter extends LoadedExporter<CustomJavaExporterDesc> implements ICustomJavaElementLoadedDesc {
    public LoadedJavaExporter(String exporterType, String ownerPluginId, String id, CustomJavaExporterDesc desc) {
        super(exporterType, ownerPluginId, id, desc);
    }
}
