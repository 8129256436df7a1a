/*
 * Loads Python exporter components from plugin "python-exporters" folders and keeps the exporter
 * registry in step. load parses the JSON descriptor into a LoadedPythonExporter and registers a
 * CustomPythonExporter under its type, and removeElement deregisters that type. validate checks
 * the descriptor's params, meta and export options.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomPythonExportersService extends CustomPythonElementService<CustomPythonExporterDesc, LoadedPythonExporter>{
	
	@Override
	public String getFolderName() {
		return "python-exporters";
	}

	@Override
	public String getPrefix() {
		return "exporter";
	}

	@Override
	protected String getCodeExtension(LoadedPythonExporter desc) {
		return ".py";
	}

	@Override
	protected String makeType(String pluginId, String elementId) {
		// For plugin "p" and element "e" this gives "exporter_p_e"; as the Java service uses
		// "jexporter_", Python and Java elements with the same ids get distinct registry keys.
		return "exporter_" + pluginId + "_" + elementId;
	}

	@Override
	public Class<CustomPythonExporterDesc> getDescClass() {
		return CustomPythonExporterDesc.class;
	}

	@Override
	public Class<LoadedPythonExporter> getLoadedDescClass() {
		return LoadedPythonExporter.class;
	}

	@Override
	protected void removeElement(LoadedPythonExporter desc) {
		CustomExportersRegistry.deregister(desc.exporterType);
	}

	@Override
	protected LoadedPythonExporter load(String elementType, String pluginId, String elementId, File file) throws IOException {
		LoadedPythonExporter loaded = new LoadedPythonExporter(elementType, pluginId, elementId, JSON.parseFile(file, CustomPythonExporterDesc.class));
		// The exporter keeps this service and passes it to each output it creates.
		CustomExportersRegistry.register(new CustomPythonExporter(loaded, this));
		return loaded;
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonExporterDesc desc) {

		// No exporter class field is checked here; an option with a blank id is fatal, and a null
		// option only warns and is skipped.
		return new PluginComponentDescValidator(componentId) {
			@Override
			public InfoMessage.InfoMessages validate() {
				if (desc.params != null) {
					genericValidateParams(desc.params, CustomPythonExportersService.this.getPrefix());
				}
				genericValidateMeta(desc.meta);
				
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
