/*
 * Defines the shared base of custom evaluation measures (name, description and a type tag) and the
 * JSON adapter that turns stored JSON into the right concrete subclass. The adapter reads the
 * "type" field and maps each supported value to one class, with a missing type read as MODEL.
 * registerAdapter must have been called before any BaseCustomEvaluationMeasure is deserialized
 * through JSON, or the abstract base has no way to pick a subclass.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/**
 * The root object to define a custom evaluation measure
 */
@UIModel
public abstract class BaseCustomEvaluationMeasure {

    /**
     * Each constant except MODEL_WITH_VALUE is stored as its name() in the "type" JSON field and
     * chosen back by the adapter below.
     */
    public enum CustomEvaluationMeasureType {
        MODEL,
        LLM,
        TRAIT,
        MODEL_WITH_VALUE,

        EVALUATION_RECIPE,
        STANDALONE_EVALUATION_RECIPE,

    }
    /**
     * Defaults to MODEL, matching the adapter's rule that a missing type means a model metric.
     */
    public CustomEvaluationMeasureType type = CustomEvaluationMeasureType.MODEL;

    public String name;
    public String description;

    public static void registerAdapter() {
        JSON.registerAdapter(BaseCustomEvaluationMeasure.class, new JSON.Adapter<BaseCustomEvaluationMeasure>() {
            @Override
            public BaseCustomEvaluationMeasure deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

                JsonObject jsonObj = jsonElement.getAsJsonObject();
                JsonElement type = jsonObj.get("type");
                // A missing "type" key is taken as MODEL, so older JSON without the field still
                // loads as a ModelCustomEvaluationMetric.
                if (type == null || CustomEvaluationMeasureType.MODEL.name().equals(type.getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, ModelCustomEvaluationMetric.class);
                } else if (CustomEvaluationMeasureType.EVALUATION_RECIPE.name().equals(type.getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, EvaluationCustomEvaluationMetric.class);
                } else if (CustomEvaluationMeasureType.STANDALONE_EVALUATION_RECIPE.name().equals(type.getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, StandaloneEvaluationCustomEvaluationMetric.class);
                } else if (CustomEvaluationMeasureType.LLM.name().equals(type.getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, GenAiCustomEvaluationMetric.class);
                } else if (CustomEvaluationMeasureType.TRAIT.name().equals(type.getAsString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, CustomEvaluationTrait.class);
                } else if (CustomEvaluationMeasureType.MODEL_WITH_VALUE.name().equals(type.getAsString())) {
                    // This type deserializes to a class nested in the evaluation-stores service
                    // rather than to one of the classes in this package.
                    return jsonDeserializationContext.deserialize(jsonElement, KernelsModelEvaluationStoresService.ModelCustomEvaluationMetricWithValue.class);
                } else {
                    // Any type string not matched above stops deserialization with this exception;
                    // for example "type": "OTHER" fails here.
                    throw new IllegalArgumentException("Unsupported type:" + type);
                }
            }

            @Override
            public JsonElement serialize(BaseCustomEvaluationMeasure params, Type type, JsonSerializationContext ctx) {
                return ctx.serialize(params);
            }
        });
    }
}
