package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

/**
 * Request POST body for Vertex AI.
 * This structure is not a well-structured POST query like ours, but very specific to VertexAI.
 */
public class VertexAIQuery {
    public List<JsonObject> instances; // content is the features, as a dict
    public JsonObject parameters;

    // Build the MultiplePredictionQuery from the VertexAI query
    public MultiplePredictionQuery toMultiplePredictionQuery() {
        MultiplePredictionQuery mpq = new MultiplePredictionQuery();

        // Get the instances (rows)
        if (Objects.nonNull(this.instances)) {
            // Each instance object is used as-is as the features of one item, in the same order.
            this.instances.forEach((instance) -> {
                MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
                item.features = instance;
                mpq.items.add(item);
            });
        }

        // Get the parameters we want to retrieve from VertexAI
        if (Objects.nonNull(this.parameters)) {
            // Only dispatch, explanations, pyPredictionAdvancedOptions and partition are read from
            // parameters; any other keys are ignored.
            mpq.dispatch = JSON.parse(this.parameters.get("dispatch"), PredictionQueryDispatch.class);
            mpq.explanations = JSON.parse(this.parameters.get("explanations"), ExplanationsQuery.class);
            mpq.pyPredictionAdvancedOptions = JSON.parse(this.parameters.get("pyPredictionAdvancedOptions"), MultiplePredictionQuery.PyPredictionAdvancedOptions.class);
            mpq.partition = JSON.parse(this.parameters.get("partition"), String.class);
        }

        return mpq;
    }
}
