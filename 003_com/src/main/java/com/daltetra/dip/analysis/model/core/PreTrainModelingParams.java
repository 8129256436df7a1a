/*
 * Gives the JSON utility a polymorphic adapter for the PreTrainModelingParams interface, so stored
 * JSON can be read back as the right concrete class. Deserialization looks only at which keys are
 * present: a "k" key selects the clustering params, a "type" key selects the DeepHub params, and
 * anything else is read as prediction params. Serialization hands the object straight back to the
 * Gson context. The adapter is registered from a static initializer, so it exists only once the
 * nested holder class has been initialized.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public interface PreTrainModelingParams {
    ModelTrainInfo.PreSearchDescription generatePreTrainDescription();
    String generateName();
    String getEvaluationMetricName();

    /**
     * A nested class is initialized on its own, not with the interface, so this static block runs
     * only when JsonAdapterInit itself is first initialized.
     */
    class JsonAdapterInit {
        static {
            JSON.registerAdapter(PreTrainModelingParams.class, new JSON.Adapter<PreTrainModelingParams>() {

                @Override
                public PreTrainModelingParams deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                    final JsonObject jsonObj = jsonElement.getAsJsonObject();

                    // The order of checks decides ties: an object carrying both "k" and "type" is
                    // read as clustering params.
                    if (jsonObj.has("k")) {
                        //clustering
                        return jsonDeserializationContext.deserialize(jsonElement, PreTrainClusteringModelingParams.class);
                    } else if (jsonObj.has("type")) {
                        //deephub
                        final String type1 = jsonObj.get("type").getAsString();

                        // Only the two DeepHub image prediction types are accepted here, and they
                        // are compared to the enum constant names.
                        if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION.name().equals(type1)
                                || PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION.name().equals(type1)) {
                            return jsonDeserializationContext.deserialize(jsonElement, DeepHubPreTrainModelingParams.class);
                        } else {
                            // A "type" key with any other value fails here instead of falling
                            // through to the prediction case below.
                            throw new IllegalArgumentException("Unknown type: " + type1);
                        }
                    } else {
                        //prediction
                        return jsonDeserializationContext.deserialize(jsonElement, PreTrainPredictionModelingParams.class);
                    }
                }

                @Override
                public JsonElement serialize(final PreTrainModelingParams modelingParams, final Type type, final JsonSerializationContext ctx) {
                    return ctx.serialize(modelingParams);
                }
            });
        }
    }
}
