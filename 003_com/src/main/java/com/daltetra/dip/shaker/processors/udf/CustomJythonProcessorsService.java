/*
 * Connects custom processors to the generic plugin element loading. It supplies the folder name,
 * prefix, descriptor classes and the type-name scheme, and turns each descriptor file into a
 * loaded element. Loading also registers a processor meta with the processor factory, so the
 * processor becomes available as a side effect of load. Validation checks the params, when
 * present, and the metadata, then returns the collected messages.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomJythonProcessorsService extends CustomPythonElementService<CustomJythonProcessorDesc, LoadedJythonProcessor> {
    @Override
    public String getFolderName() {
        return "jython-processors";
    }

    @Override
    public String getPrefix() {
        return "processor";
    }

    @Override
    public Class<CustomJythonProcessorDesc> getDescClass() {
        return CustomJythonProcessorDesc.class;
    }

    @Override
    public Class<LoadedJythonProcessor> getLoadedDescClass() {
        return LoadedJythonProcessor.class;
    }

    @Override
    protected void removeElement(LoadedJythonProcessor desc) {
        // noop for now
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For plugin id p and element id e the type is jython-processor-p-e.
        return "jython-processor-" + pluginId + "-" + elementId;
    }

    @Override
    protected LoadedJythonProcessor load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedJythonProcessor loaded = new LoadedJythonProcessor(elementId, pluginId, elementType, JSON.parseFile(file, CustomJythonProcessorDesc.class));
        CustomJythonProcessorMeta meta = new CustomJythonProcessorMeta(loaded);
        // Registration is tied to loading, so each parsed file puts its processor into the
        // factory's built-in set.
        BaseProcessorsFactory.addBuiltinProcessor(meta);
        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, CustomJythonProcessorDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    // The prefix passed to the shared validator is "processor", taken from
                    // getPrefix.
                    genericValidateParams(desc.params, CustomJythonProcessorsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return this.messages;
            }
        }.validate();
    }
}
