/*
 * Spring service handling plugin Java format components for the generic Java element service. It
 * names their folder and prefix, builds their type ids and parses each descriptor file into a
 * LoadedJavaFormat. Loading registers the format with FormatFactory and removal deregisters it by
 * the same type. validate checks the params, the metadata, the required formatClass and the export
 * option ids.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.export.ExportOption;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaFormatsService extends CustomJavaElementService<CustomJavaFormatDesc,LoadedJavaFormat> {
	
	public String getFolderName() {
		return "java-formats";
	}
	
	public String getPrefix() {
		return "jformat";
	}

	protected String makeType(String pluginId, String componentId) {
		// For plugin "p1" and component "c1", the type is "jformat_p1_c1".
		return "jformat_" + pluginId + "_" + componentId;
	}

	public Class<CustomJavaFormatDesc> getDescClass() {
		return CustomJavaFormatDesc.class;
	}

	public Class<LoadedJavaFormat> getLoadedDescClass() {
		return LoadedJavaFormat.class;
	}

	protected void removeElement(LoadedJavaFormat loaded) {
		FormatFactory.deregisterFormatType(loaded.getType());
	}

	protected LoadedJavaFormat load(String type, String pluginId, String componentId, File descFile) throws IOException {
		LoadedJavaFormat loaded = new LoadedJavaFormat(type,
			pluginId,
			componentId,
			JSON.parseFile(descFile, CustomJavaFormatDesc.class));

		// Registration is part of loading, so a loaded format is available through FormatFactory
		// at once; the meta keeps a reference to this service.
		FormatFactory.registerFormatType(new CustomJavaFormatMeta(loaded, this));
		return loaded;
	}

	protected String getCodeExtension(LoadedJavaFormat desc) {
		return ".java";
	}

	@Override
	public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaFormatDesc p) {
		return new PluginComponentDescValidator(componentId) {
			public InfoMessage.InfoMessages validate() {

				if(p.params != null) {
					genericValidateParams(p.params, CustomJavaFormatsService.this.getPrefix());
				}
				
				genericValidateMeta(p.meta);
				
				// A missing or blank formatClass is fatal, since the extractors load the format by
				// this name.
				if(StringUtils.isBlank(p.formatClass)) {
					withFatal("Java plugin formats require a \"formatClass\" field.");
				}

				// A null entry only raises a warning, while an entry with a blank id is fatal.
				if(p.exportOptions != null) {
					for(ExportOption o : p.exportOptions) {
						if(o == null) {
							withWarning("Null export option. Check there is no trailing comma.");
						} else {
							if(StringUtils.isBlank(o.id)) {
								withFatal("Export option has no id.");
							}
						}
					}
				}
	
				return messages;
			}
		}.validate();
	}
}
