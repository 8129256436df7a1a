/*
 * Holds the three optional SHAP settings from a public API request and turns them into a JSON
 * object of computation params, keeping only the fields that were supplied.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * SHAP Feature Importance computation parameters, as used in the public API.
 */
public class ShapleyFeatureImportanceParams {
    @SerializedName("n_explanations")
    public Integer nExplanations;

    @SerializedName("mc_steps")
    public Integer mcSteps;

    @SerializedName("num_samples")
    public Integer numSamples;

    /**
     * Fields are validated in this order while the object is built, so the first invalid field
     * found is the one reported.
     */
    public JsonObject toComputationParams() {
        JsonObject computationParams = new JsonObject();
        addPositive(computationParams, "n_explanations", nExplanations);
        addPositive(computationParams, "mc_steps", mcSteps);
        addPositive(computationParams, "num_samples", numSamples);
        return computationParams;
    }

    /**
     * A null value means the field was not supplied and is skipped. Zero or negative values throw
     * an invalid-parameter API error: mc_steps = 0 fails, while 5 is added as "mc_steps": 5.
     */
    private static void addPositive(JsonObject params, String name, Integer value) {
        if (value == null) return;
        if (value < 1) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, name + " must be a positive integer, got " + value);
        }
        params.addProperty(name, value);
    }
}
