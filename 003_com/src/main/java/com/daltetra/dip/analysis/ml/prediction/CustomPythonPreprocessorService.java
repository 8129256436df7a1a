/*
 * Reads JSON descriptors for Python feature preprocessors supplied by plugins, checks them, and
 * lists or looks them up. It is a Spring service built on CustomPythonElementService and fills in
 * that class's hooks for the folder name, the prefix, building a type key, and loading a file.
 * Validation checks the metadata, the accepted feature types, and the params, and it also checks
 * the Python setup module when a select param takes its choices from Python. The listing sets each
 * installed plugin's version on its descriptors and sorts them by id. The lookups use the
 * inherited loadedDescs map with keys from makeType.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonPreprocessorService
        extends CustomPythonElementService<CustomPythonPreprocessorDesc, LoadedCustomPythonPreprocessorDesc> {
    // Constructor
    public CustomPythonPreprocessorService() {
    }

    @Override
    public String getFolderName() {
        return "python-preprocessors";
    }

    @Override
    public String getPrefix() {
        return "preprocessor";
    }

    @Override
    protected void removeElement(LoadedCustomPythonPreprocessorDesc desc) {
        // Nothing out of the ordinary.
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, pluginId "p" with elementId "e" gives the key "CustomPyPreprocessor_p_e".
        return "CustomPyPreprocessor_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomPythonPreprocessorDesc load(String elementType, String pluginId, String elementId, File file)
            throws IOException {
        CustomPythonPreprocessorDesc preprocessorDesc = JSON.parseFile(file, CustomPythonPreprocessorDesc.class);
        return new LoadedCustomPythonPreprocessorDesc(elementType, elementId, pluginId, preprocessorDesc);
    }

    @Override
    public Class<CustomPythonPreprocessorDesc> getDescClass() {
        return CustomPythonPreprocessorDesc.class;
    }

    @Override
    public Class<LoadedCustomPythonPreprocessorDesc> getLoadedDescClass() {
        return LoadedCustomPythonPreprocessorDesc.class;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonPreprocessorDesc desc) {
        // Builds an anonymous validator and runs it at once; messages is the validator's message
        // collection, and it is what gets returned.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                genericValidateMeta(desc.meta);
                // Fatal when featureTypes is null or empty, or when it holds neither NUMERIC nor
                // CATEGORY.
                if (desc.featureTypes == null || desc.featureTypes.isEmpty() || desc.featureTypes.stream().noneMatch(
                        featureType -> featureType == FeaturePreprocessingParams.FeatureType.NUMERIC
                                || featureType == FeaturePreprocessingParams.FeatureType.CATEGORY)) {
                    messages.withFatal(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER,
                            "Invalid param 'featureTypes': expecting an array containing at least one value among 'NUMERIC' and 'CATEGORY'.");
                } else if (desc.featureTypes.stream().anyMatch(featureType -> featureType != FeaturePreprocessingParams.FeatureType.NUMERIC
                        && featureType != FeaturePreprocessingParams.FeatureType.CATEGORY)) {
                    messages.withWarning(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER,
                            "Invalid param 'featureTypes': expecting an array containing 'NUMERIC' and 'CATEGORY' values exclusively.");
                }
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonPreprocessorService.this.getPrefix());
                    // getChoicesFromPython is a nullable Boolean, so it is checked for null before
                    // unboxing; the setup module is required only when a SELECT or MULTISELECT
                    // param sets it to true.
                    if (desc.params.stream().anyMatch(param -> (param.type == ParamDesc.Type.SELECT
                            || param.type == ParamDesc.Type.MULTISELECT)
                            && param.getChoicesFromPython != null && param.getChoicesFromPython)) {
                        // isBlank treats whitespace-only strings as missing, so "  " is fatal.
                        if (desc.paramsPythonSetup == null || desc.paramsPythonSetup.isBlank()) {
                            messages.withFatal(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER,
                                    "Invalid 'paramsPythonSetup': expecting non-empty string (filename of a python module).");
                        } else if (!desc.paramsPythonSetup.endsWith(".py")) {
                            messages.withFatal(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER,
                                    "Invalid 'paramsPythonSetup': expecting filename of a python module. Found: '"
                                            + desc.paramsPythonSetup + "'");
                        }
                    }
                }
                return messages;
            }
        }.validate();
    }

    public List<LoadedCustomPythonPreprocessorDesc> listPreprocessorsFromLoadedPlugins() {
        List<LoadedCustomPythonPreprocessorDesc> ret = new ArrayList<>();
        // Descriptors whose owning plugin is not installed are skipped before the version lookup,
        // so getDesc is called only for installed plugins.
        for (LoadedCustomPythonPreprocessorDesc preprocessorDesc : list()) {
            if (!pluginsService.isPluginInstalled(preprocessorDesc.ownerPluginId))
                continue;
            // This writes the version onto the descriptor object that list() returned, so callers
            // holding that object see the change.
            preprocessorDesc.ownerPluginVersion = pluginsService.getDesc(preprocessorDesc.ownerPluginId).version;
            ret.add(preprocessorDesc);
        }
        // Sorts the result by desc.id in ascending natural order, so the listing does not depend
        // on the order of list().
        ret.sort(Comparator.comparing(desc -> desc.id));

        return ret;
    }

    public LoadedCustomPythonPreprocessorDesc get(String pluginId, String elementId) {
        String type = makeType(pluginId, elementId);
        return get(type);
    }

    public boolean exists(String pluginId, String elementId) {
        // Requires both an installed plugin and a loaded key, while get checks only the key.
        return pluginsService.isPluginInstalled(pluginId) && loadedDescs.containsKey(makeType(pluginId, elementId));
    }

    public LoadedCustomPythonPreprocessorDesc get(String elementType) {
        // A missing key throws a coded "not installed" error instead of returning null.
        if (!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED,
                    "Element " + elementType + " not found.");
        }
        return loadedDescs.get(elementType);
    }
}
