/*
 * Loads Java exporter components from plugin "java-exporters" folders and keeps the exporter
 * registry in step. load parses each JSON descriptor into a LoadedJavaExporter and registers a
 * CustomJavaExporter for it, while removeElement takes that type back out of the registry.
 * validate checks a descriptor's params, meta, exporter class and export options.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaExportersService extends CustomJavaElementService<CustomJavaExporterDesc, LoadedJavaExporter> {

    @Override
    public String getFolderName() { return "java-exporters"; }

    @Override
    public String getPrefix() { return "jexporter"; }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For plugin "p" and element "e" this gives "jexporter_p_e", the key the registry uses.
        return "jexporter_" + pluginId + "_" + elementId;
    }

    @Override
    public Class<CustomJavaExporterDesc> getDescClass() {
        return CustomJavaExporterDesc.class;
    }

    @Override
    public Class<LoadedJavaExporter> getLoadedDescClass() {
        return LoadedJavaExporter.class;
    }

    @Override
    protected void removeElement(LoadedJavaExporter desc) {
        // Drops whatever exporter is registered under the loaded element's exporterType.
        CustomExportersRegistry.deregister(desc.exporterType);
    }

    @Override
    protected LoadedJavaExporter load(String elementType, String pluginId, String elementId, File file)
            throws IOException {
        // The parsed descriptor is registered before load returns, so the exporter can be found by
        // type as soon as load succeeds; if parsing throws, nothing is registered.
        LoadedJavaExporter loaded = new LoadedJavaExporter(elementType, pluginId, elementId, JSON.parseFile(file, CustomJavaExporterDesc.class));
        CustomExportersRegistry.register(new CustomJavaExporter(loaded, this));
        return loaded;
    }

    @Override
    protected String getCodeExtension(LoadedJavaExporter desc) {
        return ".java";
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaExporterDesc desc) {

        // Messages collect in the anonymous validator: a blank exporterClass or an option without
        // an id is fatal, while a null entry in exportOptions, as a trailing comma in the JSON
        // leaves, only warns and is skipped.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are checked only when present, under the "jexporter" prefix.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomJavaExportersService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                
                if (StringUtils.isBlank(desc.exporterClass)) {
                    withFatal("Java plugin exporters require a \"exporterClass\" field.");
                }

                
                if (desc.exportOptions != null) {
                    for (ExportOption o : desc.exportOptions) {
                        if (o == null) {
                            withWarning("Null export option. Check there is no trailing comma.");
                            continue;
                        }
                        if (StringUtils.isBlank(o.id)) {
                            withFatal("Export option has no id.");
                        }
                    }
                }

                return messages;
            }
        }.validate();
    }
}
