/*
 * Turns plugin-provided Python prediction algorithms into training work, and turns their search
 * results back into task settings. expandModeling makes one ModelingSet for each enabled plugin
 * entry in the task's plugin_python map, looking up each plugin's descriptor through a
 * Spring-managed service. The descriptor's grid search mode decides the split of work: with
 * MANAGED the grid size is counted here, and with CUSTOM the plugin runs its own search. The pre-
 * and post-train descriptions are only built in MANAGED mode. The regridify methods fold the
 * chosen values back into one-point grids and store them in the target's map, keyed by the
 * descriptor type.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PyCustomPluginMeta extends PredictionAlgorithmMeta {

	@Override
	public MLTask.BackendType backendType() {
		return MLTask.BackendType.PY_MEMORY;
	}
	
	@Override
	public String generateName(PreTrainPredictionModelingParams rpmp) {
		// A null, empty or whitespace-only display name falls back to the element id.
		if (StringUtils.isNotBlank(rpmp.plugin_python_grid.name)) {
			return rpmp.plugin_python_grid.name;
		} else {
			return rpmp.plugin_python_grid.elementId;
		}
	}
	
	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
		final CustomPythonPredictionAlgoService pythonPredictionModelService = getPythonPredictionModelService();
		ModelTrainInfo.PreSearchDescription ret = new ModelTrainInfo.PreSearchDescription(rpmp);
		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = rpmp.plugin_python_grid;
		
		LoadedCustomPythonPredictionAlgoDesc modelDesc = pythonPredictionModelService.get(customAlgoParams.pluginId, customAlgoParams.elementId);

		// In any mode other than MANAGED there is no search to describe here, so the caller gets
		// null instead of a description.
		if(!CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(modelDesc.desc.gridSearchMode)) {
			return null;
		}
		
		ret.gridLength = gridLength(customAlgoParams);
		
		for(CustomPythonPredictionAlgoDesc.MLParamDesc param : modelDesc.desc.params) {
			// Only parameters that the descriptor flags as grid parameters and that the user
			// actually set are reported. Gson's toString gives JSON text, so a string value "a" is
			// recorded with its quotes as "\"a\"".
			if (param.gridParam && customAlgoParams.params.has(param.name)) {
				if (customAlgoParams.params.get(param.name).isJsonArray()) {
					List<String> values = new ArrayList<>();
					JsonArray array = customAlgoParams.params.getAsJsonArray(param.name);
					for(JsonElement elem : array) {
						values.add(elem.toString());
					}
					ret.withMVParam(param.name, values);
				} else {
					ret.withSVParam(param.name, customAlgoParams.params.get(param.name).toString());
				}
			}
		}
		
		return ret;
	}

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
		// Holds the values the search picked. When it is null in MANAGED mode, an empty
		// description is returned.
		JsonObject optimizedParams = after.plugin_python;
		ModelTrainInfo.PostSearchDescription ret = new ModelTrainInfo.PostSearchDescription();
		
		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = before.plugin_python_grid;
		LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
		if(!CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(modelDesc.desc.gridSearchMode)) {
			return null;
		}

		if (optimizedParams != null) {
			for(CustomPythonPredictionAlgoDesc.MLParamDesc param : modelDesc.desc.params) {
				if (param.gridParam && optimizedParams.has(param.name)) {
					ret.withSVParam(param.name, optimizedParams.get(param.name).toString());
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
		// Nothing to validate for plugin algorithms
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
		List<WorkSet.ModelingSet> out = new ArrayList<>();
		for (PredictionModelingParams.CustomPythonPluginParams customAlgoParams : pmp.plugin_python.values()) {
			// Disabled entries produce no ModelingSet at all.
			if (customAlgoParams.enabled) {
				CustomPythonPredictionAlgoService pythonPredictionModelService = getPythonPredictionModelService();
				// A missing plugin element skips only this algorithm and logs a warning. The rest
				// of the expansion still goes ahead.
				if (!pythonPredictionModelService.exists(customAlgoParams.pluginId, customAlgoParams.elementId)) {
					logger.warn("Not training model for plugin algorithm [pluginId=" + customAlgoParams.pluginId + ",elementID=" + customAlgoParams.elementId + "]. Plugin element has not been found");
					continue;
				} 
				LoadedCustomPythonPredictionAlgoDesc modelDesc = pythonPredictionModelService.get(customAlgoParams.pluginId, customAlgoParams.elementId);
				PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.CUSTOM_PLUGIN, pmp);
				// This is the same object held in pmp's map, not a copy. The two flag writes below
				// therefore also change the task's own plugin parameters.
				rcmp.plugin_python_grid = customAlgoParams;
				rcmp.plugin_python_grid.acceptsSparseMatrix = modelDesc.desc.acceptsSparseMatrix;
				rcmp.plugin_python_grid.supportsSampleWeights = modelDesc.desc.supportsSampleWeights;

				WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
				// For a mode that is neither MANAGED nor CUSTOM, gridLength is left as the
				// constructor set it.
				if (CustomPythonPredictionAlgoDesc.GridSearchMode.MANAGED.equals(modelDesc.desc.gridSearchMode)) {
					rcmp.gridLength = gridLength(customAlgoParams);
				}  else if (CustomPythonPredictionAlgoDesc.GridSearchMode.CUSTOM.equals(modelDesc.desc.gridSearchMode)) {
					rcmp.pluginAlgoCustomGridSearch = true;
					ms.pluginAlgoCustomGridSearch = true;
				}
				// A real grid costs one train per grid point per fold, plus one. For example,
				// gridLength 6 with gsFolds 3 gives 19. A single point gives 1 however many folds
				// there are.
				ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1; 
				out.add(ms);
			}
		}
		return out;
	}

	/**
	 * Multiplies the sizes of all array-valued grid parameters. Scalars and empty arrays count as
	 * 1. For example, [1,2,3] and ["a","b"] give 6. The descriptor is fetched again from the
	 * service on each call.
	 */
	private int gridLength(PredictionModelingParams.CustomPythonPluginParams customAlgoParams) {
		int gridLength = 1;
		LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
		for (CustomPythonPredictionAlgoDesc.MLParamDesc param : modelDesc.desc.params) {
			if (param.gridParam && customAlgoParams.params.has(param.name) && customAlgoParams.params.get(param.name).isJsonArray()) {
				JsonArray gridPointAsArray = customAlgoParams.params.getAsJsonArray(param.name);
				if(gridPointAsArray.size() > 0) {
					gridLength *= gridPointAsArray.size();						
				}
			}
		}
		return gridLength;
	}

	@Override
	public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
		// Deep copy, so the parameters used for training stay untouched while the copy is
		// rewritten.
		PreTrainPredictionModelingParams ret = (PreTrainPredictionModelingParams) JSON.deepCopy(usedToTrain);
		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = ret.plugin_python_grid;
		JsonObject optimizedParams = optimized.plugin_python;

		if (optimizedParams == null) {
			return ret;
		} else {
			// Each optimized key that already exists in params replaces its value. A key that was
			// an array becomes a one-element array, which keeps the grid shape: {"depth":[3,5]}
			// with 5 chosen becomes [5]. Unknown keys are ignored. Unlike the description methods,
			// the gridParam flag is not checked here.
			for (Map.Entry<String, JsonElement> e : optimizedParams.entrySet()) {
				if (customAlgoParams.params.has(e.getKey())) {
					if (customAlgoParams.params.get(e.getKey()).isJsonArray()) {
						JsonArray newArray = new JsonArray(); newArray.add(e.getValue());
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
		// Works on the deep copy, so the entry stored in target does not share state with
		// usedToTrain.
		PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);

		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = preTrain.plugin_python_grid;
		// Marked enabled so that a later expandModeling picks this entry up.
		customAlgoParams.enabled = true;
		LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
		// Replaces any existing entry of the same descriptor type.
		target.plugin_python.put(modelDesc.getType(), customAlgoParams);
	}

	@Override
	public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
		// No copy is made here: usedToTrain's own parameter object is flagged enabled and then
		// shared with target.
		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = usedToTrain.plugin_python_grid;
		customAlgoParams.enabled = true;
		LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
		target.plugin_python.put(modelDesc.getType(), customAlgoParams);
	}

	@Override
	public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
		PredictionModelingParams.CustomPythonPluginParams customAlgoParams = rpmp.plugin_python_grid;
		LoadedCustomPythonPredictionAlgoDesc modelDesc = getPythonPredictionModelService().get(customAlgoParams.pluginId, customAlgoParams.elementId);
		// Read from the plugin descriptor, not from the user's parameters.
		return modelDesc.desc.hasProbabilities;
	}

	@Override
	public boolean oneModelPerPreprocessingSet() {
		return true;
	}
	
	/**
	 * Looked up from the Spring context on every call instead of being kept in a field.
	 */
	private CustomPythonPredictionAlgoService getPythonPredictionModelService() {
		return (CustomPythonPredictionAlgoService) SpringUtils.getBean(CustomPythonPredictionAlgoService.class);
	}
	
	/**
	 * Used for the warning when a plugin element cannot be found during expansion.
	 */
	final static DKULogger logger = DKULogger.getLogger("dku.ml.prediction.algorithm.plugin");

}
