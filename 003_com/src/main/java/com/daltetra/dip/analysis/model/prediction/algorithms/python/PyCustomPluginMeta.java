/*
 * Adapts plugin-provided Python prediction algorithms to the prediction pipeline. Each enabled
 * entry in the modeling params' plugin map is looked up in the CustomPythonPredictionAlgoService,
 * which is fetched from Spring on every use. The returned descriptor decides how search works: in
 * MANAGED mode the pipeline searches the product of array-valued grid parameters, and in CUSTOM
 * mode the search is flagged as the plugin's own. Descriptions, grid length, probability support
 * and the map key used when writing params back all come from that descriptor, which is looked up
 * again by each method that needs it. The class reports true for oneModelPerPreprocessingSet and
 * GRID as its maximum search strategy.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PyCustomPluginMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // A blank display name falls back to the element id.
        if (StringUtils.isNotBlank(rpmp.plugin_python_grid.name)) {
            return rpmp.plugin_python_grid.name;
        }
        return rpmp.plugin_python_grid.elementId;
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        CustomPythonPredictionAlgoService pythonPredictionModelService = getPythonPredictionModelService();
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = rpmp.plugin_python_grid;

        LoadedCustomPythonPredictionAlgoDesc modelDesc = pythonPredictionModelService.get(customAlgoParams.pluginId, customAlgoParams.elementId);
        // Pre-search descriptions exist only for MANAGED grids, and any other mode gives null.
        if (!CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(modelDesc.desc.gridSearchMode)) {
            return null;
        }
        ModelTrainInfo.PreSearchDescription ret = new ModelTrainInfo.PreSearchDescription(rpmp)
                                        .withGridLength(getGridLength(customAlgoParams));

        // Only parameters the descriptor marks as grid parameters and that the user set are
        // listed. An array becomes a list of its elements' JSON text and any other value a single
        // JSON value, so string values keep their quotes.
        for (CustomPythonPredictionAlgoDesc.MLParamDesc param: modelDesc.desc.params) {
            if (param.gridParam) {
                if (customAlgoParams.params.has(param.name)) {
                    if (customAlgoParams.params.get(param.name).isJsonArray()) {
                        List<String> values = new ArrayList<>();
                        JsonArray array = customAlgoParams.params.getAsJsonArray(param.name);

                        for (JsonElement elem: array) {
                            values.add(elem.toString());
                        }
                        ret.withMVParam(param.name, values);
                    } else {
                        ret.withSVParam(param.name, customAlgoParams.params.get(param.name).toString());
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                              PreTrainPredictionModelingParams before,
                                                              PostTrainPredictionModelingParams after) {
        JsonObject optimizedParams = after.plugin_python;
        ModelTrainInfo.PostSearchDescription ret = new ModelTrainInfo.PostSearchDescription();
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = before.plugin_python_grid;

        LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
        CustomPythonPredictionAlgoDesc.GridSearchMode gridSearchMode = modelDesc.desc.gridSearchMode;
        // Tuned values are reported for both MANAGED and CUSTOM modes, and other modes give null.
        if (!CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(gridSearchMode) && !CustomPythonPredictionAlgoDesc.GridSearchMode.CUSTOM.equals(gridSearchMode)) {
            return null;
        }

        // A null optimized object still yields an empty description rather than null; otherwise
        // each descriptor parameter found among the optimized values is listed with its JSON text.
        if (optimizedParams != null) {
            for (CustomPythonPredictionAlgoDesc.MLParamDesc param: modelDesc.desc.params) {
                if (optimizedParams.has(param.name)) {
                    ret.withSVParam(param.name, optimizedParams.get(param.name).toString());
                }
            }
        }
        return ret;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {

    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<WorkSet.ModelingSet> out = new ArrayList<>();
        // Each enabled map entry becomes its own modeling set, and a plugin that is no longer
        // found is logged and skipped without stopping the rest of the expansion.
        for (PredictionModelingParams.CustomPythonPluginParams customAlgoParams: pmp.plugin_python.values()) {
            if (customAlgoParams.enabled) {
                CustomPythonPredictionAlgoService pythonPredictionModelService = getPythonPredictionModelService();
                if (!pythonPredictionModelService.exists(customAlgoParams.pluginId, customAlgoParams.elementId)) {
                    logger.warn("Not training model for plugin algorithm [pluginId=" + customAlgoParams.pluginId + ",elementID=" + customAlgoParams.elementId + "]. Plugin element has not been found");
                } else {
                    LoadedCustomPythonPredictionAlgoDesc modelDesc = pythonPredictionModelService.get(customAlgoParams.pluginId, customAlgoParams.elementId);
                    PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.CUSTOM_PLUGIN, pmp);
                    // The entry object itself becomes the grid, and the descriptor's sparse-matrix
                    // and sample-weight support are written onto it, so the task's params entry is
                    // changed too.
                    rcmp.plugin_python_grid = customAlgoParams;
                    rcmp.plugin_python_grid.acceptsSparseMatrix = modelDesc.desc.acceptsSparseMatrix;
                    rcmp.plugin_python_grid.supportsSampleWeights = modelDesc.desc.supportsSampleWeights;
                    checkAndUpdateSearchStrategy(pmp, rcmp);

                    WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);

                    // MANAGED mode counts the grid here. CUSTOM mode sets no length here and
                    // instead flags both the params and the set so the plugin runs its own search.
                    if (CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(modelDesc.desc.gridSearchMode)) {
                        rcmp.gridLength = getGridLength(customAlgoParams);
                    } else if (CustomPythonPredictionAlgoDesc.GridSearchMode.CUSTOM.equals(modelDesc.desc.gridSearchMode)) {
                        rcmp.pluginAlgoCustomGridSearch = true;
                        ms.pluginAlgoCustomGridSearch = true;
                    }

                    // For example, 3 grid points and 5 folds give 3*5+1 = 16 trains, and a grid of
                    // 1 or less means a single train.
                    ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1: 1;
                    out.add(ms);
                }
            }
        }
        return out;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // Starting at 1 makes a space with no array-valued grid parameters count as one point.
        // Scalars add no factor, and empty arrays are skipped so they do not zero the product:
        // with a=[1,2,3], b=[] and c=5 the length is 3.
        int gridLength = 1;
        // The caller must pass a CustomPythonPluginParams, because other space types fail the
        // cast.
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = (PredictionModelingParams.CustomPythonPluginParams)space;
        LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);

        for (CustomPythonPredictionAlgoDesc.MLParamDesc param : modelDesc.desc.params) {
            if (param.gridParam && customAlgoParams.params.has(param.name)) {
                if (customAlgoParams.params.get(param.name).isJsonArray()) {
                    JsonArray gridPointAsArray = customAlgoParams.params.getAsJsonArray(param.name);
                    if (gridPointAsArray.size() > 0) {
                        gridLength *= gridPointAsArray.size();
                    }
                }
            }
        }
        return gridLength;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);

        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = ret.plugin_python_grid;
        JsonObject optimizedParams = optimized.plugin_python;
        if (optimizedParams != null) {
            // A tuned value replaces an entry only when its key is already in params, so extra
            // keys are ignored. An array entry becomes a one-element array, keeping its shape so
            // that MANAGED grid counting gives 1 for it; a scalar is overwritten directly.
            for (Map.Entry<String, JsonElement> e: optimizedParams.entrySet()) {
                if (customAlgoParams.params.has(e.getKey())) {
                    if (customAlgoParams.params.get(e.getKey()).isJsonArray()) {
                        JsonArray newArray = new JsonArray();
                        newArray.add(e.getValue());
                        customAlgoParams.params.add(e.getKey(), newArray);
                    } else {
                        customAlgoParams.params.add(e.getKey(), e.getValue());
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = preTrain.plugin_python_grid;
        // Enabled is set on the regridified params before they are stored, so the algorithm is
        // selected again in target.
        customAlgoParams.enabled = true;

        LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);

        // The map key is the descriptor's type, so an existing entry under that type is replaced.
        target.plugin_python.put(modelDesc.getType(), customAlgoParams);
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The trained grid object is put into target as is, so enabling it also changes it as seen
        // through usedToTrain.
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = usedToTrain.plugin_python_grid;
        customAlgoParams.enabled = true;

        LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);

        target.plugin_python.put(modelDesc.getType(), customAlgoParams);
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.CustomPythonPluginParams customAlgoParams = rpmp.plugin_python_grid;
        LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
        // Probability support is whatever the plugin descriptor declares.
        return modelDesc.desc.hasProbabilities;
    }

    private CustomPythonPredictionAlgoService getPythonPredictionModelService() {
        // The service is looked up from the Spring context on every call rather than held in a
        // field.
        return (CustomPythonPredictionAlgoService)SpringUtils.getBean(CustomPythonPredictionAlgoService.class);
    }

    @Override
    public boolean oneModelPerPreprocessingSet() {
        return true;
    }

    @Override
    public PredictionModelingParams.GridSearchParams.Strategy getMaximumSupportedSearchStrategy() {
        return PredictionModelingParams.GridSearchParams.Strategy.GRID;
    }
}
