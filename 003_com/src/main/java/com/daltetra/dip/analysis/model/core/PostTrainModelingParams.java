/*
 * Declares post-training modeling parameters and a JSON adapter that picks the concrete class from
 * which fields the object holds. The adapter is registered in the static initializer of the nested
 * JsonAdapterInit class, so it takes effect only once that class is initialized. Implementations
 * build the post-search description from the pre-search description and pre-train params, and
 * report their algorithm name.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.PostTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPostTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public interface PostTrainModelingParams {
    class JsonAdapterInit {
        static {
            JSON.registerAdapter(PostTrainModelingParams.class, new JSON.Adapter<PostTrainModelingParams>() {
                @Override
                public PostTrainModelingParams deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                    // Input that is not a JSON object fails here before any field check.
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    // "k" is checked first, so an object holding both "k" and "type" is read as
                    // clustering params.
                    if (jsonObj.has("k")) {
                        return jsonDeserializationContext.deserialize(jsonElement, PostTrainClusteringModelingParams.class);
                    } else if (jsonObj.has("type")) {
                        String type = jsonObj.get("type").getAsString();
                        if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION.name().equals(type)) {
                            return jsonDeserializationContext.deserialize(jsonElement, DeepHubPostTrainModelingParams.ObjectDetectionPostTrainModelingParams.class);
                        } else if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION.name().equals(type)) {
                            return jsonDeserializationContext.deserialize(jsonElement, DeepHubPostTrainModelingParams.ImageClassificationPostTrainModelingParams.class);
                        } else {
                            // This surfaces as an IllegalArgumentException rather than a
                            // JsonParseException.
                            throw new IllegalArgumentException("Unknown type: " + type);
                        }
                    } else {
                        // With neither "k" nor "type", the object falls back to plain prediction
                        // params.
                        return jsonDeserializationContext.deserialize(jsonElement, PostTrainPredictionModelingParams.class);
                    }
                }

                @Override
                public JsonElement serialize(PostTrainModelingParams modelingParams, Type type, JsonSerializationContext jsonSerializationContext) {
                    // Serializes the runtime object as-is with no added subtype marker, so reading
                    // it back depends on the concrete class having written "k" or "type".
                    return jsonSerializationContext.serialize(modelingParams);
                }
            });
        }
    }

    ModelTrainInfo.PostSearchDescription generatePostSearchDescription(ModelTrainInfo.PreSearchDescription ps, PreTrainModelingParams pre);
    String getAlgorithmName();
}
