/*
 * Spring service that turns each custom format description found under the "python-formats" folder
 * into a registered format type. load parses the description file as JSON, wraps it with its type
 * and ids, and registers a CustomPythonFormatMeta with FormatFactory as a side effect.
 * removeElement deregisters by the same type string, so loading and removal stay paired. validate
 * checks a description's params, meta and export options and returns the collected messages.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.export.ExportOption;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomPythonFormatsService extends CustomPythonElementService<CustomPythonFormatDesc, LoadedPythonFormat> {

    @Override
    public String getFolderName() {
        return "python-formats";
    }

    @Override
    public String getPrefix() {
        return "format";
    }


    @Override
    protected String getCodeExtension(LoadedPythonFormat desc) {
        return ".py";
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // Type strings join the prefix, the plugin id and the element id; plugin "acme" with
        // element "csvx" gives "format_acme_csvx".
        return "format_" + pluginId + "_" + elementId;
    }

    @Override
    public Class<CustomPythonFormatDesc> getDescClass() {
        return CustomPythonFormatDesc.class;
    }

    @Override
    public Class<LoadedPythonFormat> getLoadedDescClass() {
        return LoadedPythonFormat.class;
    }

    @Override
    protected void removeElement(LoadedPythonFormat loaded) {
        // This works only because the registered meta's getType returns this same loaded.getType()
        // value.
        FormatFactory.deregisterFormatType(loaded.getType());
    }

    @Override
    protected LoadedPythonFormat load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedPythonFormat loaded = new LoadedPythonFormat(elementType, pluginId, elementId,
                JSON.parseFile(file, CustomPythonFormatDesc.class));
        // The meta receives this service, so every extractor and formatter it builds later gets
        // the service as well.
        FormatFactory.registerFormatType(new CustomPythonFormatMeta(loaded, this));
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(final String componentId, String pluginId, final CustomPythonFormatDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are optional; when present they are checked against this service's
                // "format" prefix.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonFormatsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                if (desc.exportOptions != null) {
                    for (ExportOption o : desc.exportOptions) {
                        // A null entry is only a warning, since a trailing comma in a JSON list
                        // produces one, but an option without an id is fatal.
                        if (o == null) {
                            withWarning("Null export option. Check there is no trailing comma.");
                        } else if (StringUtils.isBlank(o.id)) {
                            withFatal("Export option has no id.");
                        }
                    }
                }
                // messages holds everything the with* and genericValidate* calls recorded above.
                return messages;
            }
        }.validate();
    }
}
