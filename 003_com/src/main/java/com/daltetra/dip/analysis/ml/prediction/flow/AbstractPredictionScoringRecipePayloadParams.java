/*
 * Holds the payload fields shared by prediction scoring recipes. When the class is initialised it
 * registers a JSON adapter that picks the concrete subclass during parsing. Payloads whose
 * backendType is DEEP_HUB become DeepHubScoringRecipePayloadParams. Everything else, including
 * payloads with no backendType, becomes TabularPredictionScoringRecipePayloadParams.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.recipes.ColumnFilteringRecipePayloadParams;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public abstract class AbstractPredictionScoringRecipePayloadParams extends ColumnFilteringRecipePayloadParams {

    static {

        JSON.registerAdapter(AbstractPredictionScoringRecipePayloadParams.class, new JSON.Adapter<AbstractPredictionScoringRecipePayloadParams>() {

            @Override
            public AbstractPredictionScoringRecipePayloadParams deserialize(JsonElement jsonElement, Type scriptType,
                    JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The enum's name() is compared with the raw string, so the match is exact and
                // case-sensitive.
                if (jsonObj.has("backendType") && MLTask.BackendType.DEEP_HUB.name().equals(jsonObj.get("backendType").getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DeepHubScoringRecipePayloadParams.class);
                } else {
                   return jsonDeserializationContext.deserialize(jsonElement, TabularPredictionScoringRecipePayloadParams.class);
                }
            }

            @Override
            public JsonElement serialize(AbstractPredictionScoringRecipePayloadParams payload, Type type, JsonSerializationContext ctx) {
                return ctx.serialize(payload);
            }
        });
    }

    /**
     * The adapter reads this field's JSON value to choose the subclass, so a payload without it is
     * treated as tabular.
     */
    public MLTask.BackendType backendType;

    public PredictionMLTask.PredictionType predictionType;
    public MLTask.MLTaskType taskType;
    public SavedModel.SavedModelType savedModelType;
    public String proxyModelProtocol;

    public boolean outputModelMetadata = false;
    
    /** Whether an input data folder is needed; deactivated by default. */
    public boolean needsInputDataFolder = false;

    public GpuConfig gpuConfig;

    public AbstractPredictionScoringRecipePayloadParams(GpuConfig gpuConfig) {
        this.gpuConfig = gpuConfig;
    }

    /**
     * Gson uses a no-arg constructor when one exists, so a payload without gpuConfig keeps this
     * default instance instead of ending up with null.
     */
    public AbstractPredictionScoringRecipePayloadParams() {
        gpuConfig = new GpuConfig();
    }
}
