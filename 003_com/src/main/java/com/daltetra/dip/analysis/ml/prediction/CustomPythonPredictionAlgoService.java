/*
 * Reads JSON descriptors for Python prediction algorithms supplied by plugins, checks them, and
 * looks them up. It is a Spring service that extends CustomPythonElementService and fills in that
 * class's hooks: the folder name, the prefix, how a type key is built, how a file becomes a loaded
 * descriptor, and validation. The lookup methods read the inherited loadedDescs map and use the
 * inherited pluginsService to check whether a plugin is installed. Lookups and exists must build
 * their keys with makeType, or they will not match the stored entries.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonPredictionAlgoService
        extends CustomPythonElementService<CustomPythonPredictionAlgoDesc, LoadedCustomPythonPredictionAlgoDesc> {
    // Constructor
    public CustomPythonPredictionAlgoService() {
    }

    @Override
    public String getFolderName() {
        return "python-prediction-algos";
    }

    @Override
    public String getPrefix() {
        return "algo";
    }

    @Override
    protected void removeElement(LoadedCustomPythonPredictionAlgoDesc desc) {
        // Nothing out of the ordinary.
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // A type key joins the plugin and element ids, so pluginId "p" with elementId "e" gives
        // "CustomPyPredAlgo_p_e".
        return "CustomPyPredAlgo_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedCustomPythonPredictionAlgoDesc load(String elementType, String pluginId, String elementId,
            File file) throws IOException {
        // An IOException from parsing goes to the caller, and no loaded descriptor is built.
        CustomPythonPredictionAlgoDesc modelDesc = JSON.parseFile(file, CustomPythonPredictionAlgoDesc.class);
        return new LoadedCustomPythonPredictionAlgoDesc(elementType, elementId, pluginId, modelDesc);
    }

    @Override
    public Class<CustomPythonPredictionAlgoDesc> getDescClass() {
        return CustomPythonPredictionAlgoDesc.class;
    }

    @Override
    public Class<LoadedCustomPythonPredictionAlgoDesc> getLoadedDescClass() {
        return LoadedCustomPythonPredictionAlgoDesc.class;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomPythonPredictionAlgoDesc desc) {
        // Builds a one-off validator and runs it straight away; the messages added by the with*
        // calls are what it returns.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // When params is null, both the generic param checks and the grid-param type check
                // are skipped.
                if (desc.params != null) {
                    genericValidateParams(desc.params, CustomPythonPredictionAlgoService.this.getPrefix());
                    // The constant is on the left, so a null gridSearchMode counts as not MANAGED
                    // and does not throw.
                    if (CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(desc.gridSearchMode)) {
                        List<ParamDesc.Type> arrayLikeTypes = Lists.newArrayList(ParamDesc.Type.STRINGS,
                                ParamDesc.Type.DOUBLES, ParamDesc.Type.MULTISELECT, ParamDesc.Type.ARRAY);
                        for (CustomPythonPredictionAlgoDesc.MLParamDesc param : desc.params) {
                            // A wrong type gives only a warning, so a descriptor with such a grid
                            // param still passes validation.
                            if (param.gridParam && !arrayLikeTypes.contains(param.type)) {
                                withWarning("Grid param '" + param.name
                                        + "' must have an array-like type. It is currently: '" + param.type + "'");
                            }
                        }
                    }
                }
                genericValidateMeta(desc.meta);
                // This check runs even when params is null; a missing or empty list is fatal.
                if (desc.predictionTypes == null || desc.predictionTypes.isEmpty())
                    withFatal("Custom Prediction Algo needs at least one \"predictionTypes\" among (BINARY_CLASSIFICATION, MULTICLASS, REGRESSION)");
                return messages;
            }
        }.validate();
    }

    public List<LoadedCustomPythonPredictionAlgoDesc> listAlgosFromLoadedPlugins() {
        List<LoadedCustomPythonPredictionAlgoDesc> ret = new ArrayList<>();
        // Results keep the order of list(), with no sorting, and skip descriptors whose owning
        // plugin is not installed.
        for (LoadedCustomPythonPredictionAlgoDesc modelDesc : list()) {
            if (!pluginsService.isPluginInstalled(modelDesc.ownerPluginId))
                continue;
            ret.add(modelDesc);
        }
        return ret;
    }

    public LoadedCustomPythonPredictionAlgoDesc get(String pluginId, String elementId) {
        String type = makeType(pluginId, elementId);
        return get(type);
    }

    public boolean exists(String pluginId, String elementId) {
        // Unlike get, this also requires the plugin to be installed, so it can return false for a
        // key that get would still resolve.
        return pluginsService.isPluginInstalled(pluginId) && loadedDescs.containsKey(makeType(pluginId, elementId));
    }

    public LoadedCustomPythonPredictionAlgoDesc get(String elementType) {
        // An unknown key throws a coded "not installed" error instead of returning null.
        if (!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED,
                    "Element " + elementType + " not found.");
        }
        return loadedDescs.get(elementType);
    }
}
