/*
 * Spring service that loads Python connector descriptors from plugins and registers each one as a
 * dataset type. load parses the JSON descriptor file, builds the meta, checks for a duplicate and
 * registers it. removeElement deregisters by the stored type, which therefore has to match what
 * makeType produced.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetDesc;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonDatasetsService extends CustomPythonElementService<CustomPythonDatasetDesc, LoadedPythonDataset> {

    @Override
    public String getFolderName() {
        return "python-connectors";
    }

    @Override
    public String getPrefix() {
        return "connector";
    }

    @Override
    protected String getCodeExtension(LoadedPythonDataset desc) {
        // The extension is the same for every element; the argument is ignored.
        return ".py";
    }

    @Override
    public Class<CustomPythonDatasetDesc> getDescClass() {
        return CustomPythonDatasetDesc.class;
    }

    @Override
    public Class<LoadedPythonDataset> getLoadedDescClass() {
        return LoadedPythonDataset.class;
    }

    @Override
    protected void removeElement(LoadedPythonDataset desc) {
        DatasetHandlerFactory.deregisterDatasetType(desc.getType());
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // Only elementId enters the type, so element "x" in any plugin becomes "CustomPython_x".
        return "CustomPython_"+ elementId;
    }

    @Override
    protected LoadedPythonDataset load(String elementType, String pluginId, String elementId,  File file) throws IOException {
        LoadedPythonDataset loaded = new LoadedPythonDataset(elementType, pluginId, elementId, JSON.parseFile(file, CustomPythonDatasetDesc.class));

        CustomPythonDatasetMeta meta = new CustomPythonDatasetMeta(loaded);

        // If the duplicate check throws, registerDatasetType is never reached and nothing is
        // registered.
        DatasetHandlerFactory.checkDuplicateDatasetMeta(pluginId, elementId, elementType,  CustomPythonDatasetMeta.class);
        DatasetHandlerFactory.registerDatasetType(meta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonDatasetDesc desc) {
        // Validation covers only params, when non-null, and the generic meta checks; no class
        // field is required, unlike the Java connector service. The result is the validator's
        // accumulated messages.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonDatasetsService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);
                // TODO CUSTOM: complete custom job dataset validation. It probably needs to involve the Python API.

                return messages;
            }
        }.validate();
    }
}
