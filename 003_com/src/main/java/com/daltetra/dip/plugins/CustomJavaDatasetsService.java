/*
 * Spring service that loads Java connector descriptors from plugins and registers each one as a
 * dataset type. load parses the JSON descriptor, wraps it, checks for a duplicate and registers
 * the resulting meta. removeElement later deregisters it by the stored type string, so that string
 * and makeType must stay consistent.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetDesc;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaDatasetsService extends CustomJavaElementService<CustomJavaDatasetDesc, LoadedJavaDataset> {

    @Override
    public String getFolderName() {
        return "java-connectors";
    }

    @Override
    public String getPrefix() {
        return "connector";
    }

    /**
     * The extension is the same for every element; the argument is not consulted.
     */
    @Override
    protected String getCodeExtension(LoadedJavaDataset desc) {
        return ".java";
    }

    @Override
    public Class<CustomJavaDatasetDesc> getDescClass() {
        return CustomJavaDatasetDesc.class;
    }

    @Override
    public Class<LoadedJavaDataset> getLoadedDescClass() {
        return LoadedJavaDataset.class;
    }

    @Override
    protected void removeElement(LoadedJavaDataset desc) {
        DatasetHandlerFactory.deregisterDatasetType(desc.getType());
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // pluginId is not used, so elements named "x" in two different plugins both produce the
        // type "CustomJava_x".
        return "CustomJava_"+ elementId;
    }

    @Override
    protected LoadedJavaDataset load(String elementType, String pluginId, String elementId,  File file) throws IOException {
        LoadedJavaDataset loaded = new LoadedJavaDataset(elementType, pluginId, elementId, JSON.parseFile(file, CustomJavaDatasetDesc.class));

        CustomJavaDatasetMeta meta = new CustomJavaDatasetMeta(loaded);

        // The duplicate check runs before registerDatasetType, so if it throws, nothing is
        // registered.
        DatasetHandlerFactory.checkDuplicateDatasetMeta(pluginId, elementId, elementType,  CustomJavaDatasetMeta.class);
        DatasetHandlerFactory.registerDatasetType(meta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaDatasetDesc desc) {
        // The anonymous validator collects messages in its inherited messages field. params are
        // checked only when non-null and meta is always checked. A null, empty or whitespace-only
        // datasetClass adds a fatal message.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomJavaDatasetsService.this.getPrefix());
                }

                genericValidateMeta(desc.meta);
                // TODO CUSTOM: complete custom job dataset validation. It probably needs to involve the Java API.
                if (StringUtils.isBlank(desc.datasetClass)) {
                    withFatal("Java plugin connectors require a \"datasetClass\" field.");
                }
                return messages;
            }
        }.validate();
    }
}
