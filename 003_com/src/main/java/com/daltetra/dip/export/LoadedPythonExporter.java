package com.daltetra.dip.export;

import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;

/**
 * A plugin exporter written in Python, run in a Python kernel or container.
 */
public class LoadedPythonExporter extends LoadedExporter<CustomPythonExporterDesc> implements ICustomPythonElementLoadedDesc {
    public LoadedPythonExporter(String exporterType, String ownerPluginId, String id, CustomPythonExporterDesc desc) {
        super(exporterType, ownerPluginId, id, desc);
    }
}
