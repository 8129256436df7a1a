/*
 * Holds the resolved core training parameters shared by the clustering and prediction subclasses,
 * and registers a JSON adapter that picks the concrete subclass from fields in the stored object.
 * The adapter checks "taskType", then "backendType", then "prediction_type", and falls back to
 * classical prediction params. The class also exposes the container selection held inside
 * executionParams, so callers must set executionParams before they set a selection.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.jspecify.annotations.Nullable;

public abstract class ResolvedCoreParams implements Serializable, ParamsWithContainerizable {
	private static final long serialVersionUID = 1L;
	
    public MLTask.BackendType backendType;
    
    /**
     * This field is final and set only through the protected constructor, so each subclass fixes
     * its task type when it is built.
     */
    public final MLTask.MLTaskType taskType;
    public MLTask.DiagnosticsSettings diagnosticsSettings;
    public TrainExecutionParams executionParams;

    protected ResolvedCoreParams(MLTask.MLTaskType taskType) {
        this.taskType = taskType;
    }

    static {
        JSON.registerAdapter(ResolvedCoreParams.class, new JSON.Adapter<ResolvedCoreParams>() {
            @Override
            public JsonElement serialize(ResolvedCoreParams coreParams, Type type, JsonSerializationContext ctx) {
                return ctx.serialize(coreParams);
            }

            @Override
            public ResolvedCoreParams deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The taskType value is read without a has() check, so every stored object must
                // carry it as a string, whatever its subclass.
                if ("CLUSTERING".equals(jsonObj.get("taskType").getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedClusteringCoreParams.class);
                } else if (jsonObj.has("backendType") && MLTask.BackendType.DEEP_HUB.name().equals(jsonObj.get("backendType").getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedDeepHubPredictionCoreParams.class);
                } else if (jsonObj.has("prediction_type") && PredictionMLTask.PredictionType.TIMESERIES_FORECAST.name().equals(jsonObj.get("prediction_type").getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedTimeseriesForecastingCoreParams.class);
                } else if (jsonObj.has("prediction_type") && PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION.name().equals(jsonObj.get("prediction_type").getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedMultiTargetRegressionPredictionCoreParams.class);
                } else if (jsonObj.has("prediction_type") 
                            && (PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION.name().equals(jsonObj.get("prediction_type").getAsString())
                            || PredictionMLTask.PredictionType.CAUSAL_REGRESSION.name().equals(jsonObj.get("prediction_type").getAsString()))) {
                    // The two causal prediction types share one subclass.
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedCausalPredictionCoreParams.class);
                } else {
                    // This is reached for any non-clustering, non-DeepHub object whose
                    // prediction_type is missing or names a type not matched above.
                    return jsonDeserializationContext.deserialize(jsonElement, ResolvedClassicalPredictionCoreParams.class);
                }
            }
        });
    }

        /* Containerizable */

    @Override
    @Nullable
    public ContainerExecSelection getContainerSelection() {
        // A missing executionParams is reported as having no container selection, not as an error.
        if (executionParams == null) {
            return null;
        }
        return executionParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        // This assert is checked only when assertions are enabled. Without them, a null
        // executionParams fails on the next line with a NullPointerException.
        assert executionParams != null : "ResolvedCoreParams.executionParams should not be null when calling ResolvedCoreParams#setContainerSelection()";
        executionParams.containerSelection = selection;
    }
}
