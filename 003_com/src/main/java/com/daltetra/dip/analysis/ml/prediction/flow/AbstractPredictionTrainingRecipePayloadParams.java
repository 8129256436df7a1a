/*
 * Holds the settings shared by every prediction training recipe payload, and registers a JSON
 * adapter that turns a payload into the right concrete subclass. The static block registers the
 * adapter when the class initializes, so any parse against this abstract type is routed by its
 * content: a backendType of DEEP_HUB is checked first, then core.prediction_type, and anything
 * else falls back to the classical subclass. Subclasses supply the core, preprocessing, assertions
 * and overrides params through the abstract getters. The fields here carry the backend, code env,
 * preparation script, split settings and operation mode.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractPredictionTrainingRecipePayloadParams extends RecipePayloadParams implements ParamsWithFixedCodeEnv {

    static {
        JSON.registerAdapter(AbstractPredictionTrainingRecipePayloadParams.class, new JSON.Adapter<AbstractPredictionTrainingRecipePayloadParams>() {
            @Override
            public AbstractPredictionTrainingRecipePayloadParams deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext deserCtx)
                    throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                // The backend check runs before "core" is read, so a deep hub payload is routed
                // without its core object being looked at.
                if (jsonObj.has("backendType") && MLTask.BackendType.DEEP_HUB.name().equals(jsonObj.get("backendType").getAsString())) {
                    return deserCtx.deserialize(json, DeepHubPredictionTrainingRecipePayloadParams.class);
                }
                // For all other payloads the core object is read here; when it has no
                // prediction_type, the payload drops through to the classical subclass.
                JsonObject coreParams = jsonObj.getAsJsonObject("core");
                if (coreParams.has("prediction_type")) {
                    String predictionType = coreParams.get("prediction_type").getAsString();
                    if (PredictionMLTask.PredictionType.TIMESERIES_FORECAST.name().equals(predictionType)) {
                        return deserCtx.deserialize(json, TimeseriesForecastingTrainingRecipePayloadParams.class);
                    }
                    // Both causal prediction types deserialize into the same causal payload class.
                    if (PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION.name().equals(predictionType)
                        || PredictionMLTask.PredictionType.CAUSAL_REGRESSION.name().equals(predictionType)) {
                        return deserCtx.deserialize(json, CausalPredictionTrainingRecipePayloadParams.class);
                    }
                    if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION.name().equals(predictionType)) {
                        return deserCtx.deserialize(json, MultiTargetRegressionTrainingRecipePayloadParams.class);
                    }
                }
                return deserCtx.deserialize(json, ClassicalPredictionTrainingRecipePayloadParams.class);
            }
            @Override
            public JsonElement serialize(AbstractPredictionTrainingRecipePayloadParams obj, Type typeOfSrc, JsonSerializationContext serCtx) {
                // Serialization is handed back to the context with the object itself, so the
                // fields written are those of the object's runtime subclass.
                return serCtx.serialize(obj);
            }
        });
    }

    public static enum OperationMode {
        TRAIN_SPLITTED_ONLY,
        TRAIN_SPLITTED_AND_FULL,
        TRAIN_FULL_ONLY,
        TRAIN_KFOLD;

        /**
         * The checks are ordered, so the first match wins. For example, train, test and full paths
         * all set gives TRAIN_SPLITTED_AND_FULL. A full path with the test path missing gives
         * TRAIN_KFOLD. Train and test paths without a full path give TRAIN_SPLITTED_ONLY. Any
         * other mix throws. This method never returns TRAIN_FULL_ONLY.
         */
        public static OperationMode fromSplitDesc(SplitDesc splitDesc) {
            // The assert only fires when assertions are enabled; otherwise a null desc fails on
            // the first field access below.
            assert splitDesc != null;
            if (StringUtils.isNotBlank(splitDesc.trainPath)
                    && StringUtils.isNotBlank(splitDesc.testPath)
                    && StringUtils.isNotBlank(splitDesc.fullPath)) {
                return TRAIN_SPLITTED_AND_FULL;
            } else if (StringUtils.isNotBlank(splitDesc.fullPath)) {
                return TRAIN_KFOLD;
            } else if (StringUtils.isNotBlank(splitDesc.trainPath) && StringUtils.isNotBlank(splitDesc.testPath)) {
                return TRAIN_SPLITTED_ONLY;
            } else {
                throw new IllegalStateException("Split desc has the wrong format, cannot get training operation mode");
            }
        }
    }

    public MLTask.BackendType backendType;
    public boolean needsInputDataFolder = false;
    public String envName;
    public CodeEnvSelection envSelection = new CodeEnvSelection();
    public SerializedShakerScript script;
    public SplitParams splitParams;
    // This field is used to tell DKU what exact training schema was used during training
    public Schema expectedPreparationOutputSchema;
    public String generatingModelId;
    public OperationMode operationMode;
    /**
     * Defaults to an empty prefix rather than null.
     */
    public String modelVersionNamePrefix = "";

    public abstract ResolvedPredictionCoreParams getCoreParams();

    public abstract PreTrainModelingParams getPreTrainModelingParams();

    public abstract ResolvedPredictionPreprocessingParams getPreprocessing();

    public abstract @Nullable MLAssertionsParams getAssertionsParams();

    public abstract @Nullable MLOverridesParams getOverridesParams();

    @Override
    public String getCodeEnvName() {
        return envName;
    }

    @Override
    public void setCodeEnvName(String envName) {
        this.envName = envName;
    }

    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        List<CodeEnvModel.CodeEnvUsage> usages = Lists.newArrayList();
        // The list stays empty unless the backend is Python-based. In that case the payload's env
        // name is reported as a Python recipe usage of the given object. backendType must be set
        // before this call.
        if (backendType.isPythonBased()) {
            usages.add(new CodeEnvModel.CodeEnvUsage(CodeEnvModel.EnvLang.PYTHON, envName, CodeEnvModel.EnvUsage.RECIPE, object.getProjectKey(), object.getId()));
        }
        return usages;
    }

}
