/*
 * Wraps a plugin exporter descriptor together with its type key and answers the loaded-element
 * queries from it. getType returns exporterType, while the params, Python setup file name, export
 * behavior and compression are read directly from fields of the descriptor.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;

import java.util.List;

/**
 * Base for a loaded plugin exporter, holding its parsed descriptor and its type key.
 */
public abstract class LoadedExporter<Desc extends CustomExporterDesc> extends AbstractElementLoadedDesc {
    public final Desc desc;
    public final String exporterType;

    /**
     * Package-private, so only subclasses in this package can call it; the id and owner plugin go
     * to the base class.
     */
    LoadedExporter(String exporterType, String ownerPluginId, String id, Desc desc) {
        super(id, ownerPluginId);
        this.exporterType = exporterType;
        this.desc = desc;
    }

    public Desc getDesc() {
        return desc;
    }

    public CustomExporterDesc.ExportBehavior getExportBehavior() {
        return desc.exportBehavior;
    }

    public CustomExporterDesc.ExportCompression getCompression() {
        return desc.compression;
    }

    @Override
    public String getType() {
        return exporterType;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }

    @Override
    public String getPythonSetupFileName() {
        return desc.paramsPythonSetup;
    }
}
