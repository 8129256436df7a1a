/*
 * Builds an observation from a text input with the static model's observation builder, runs that
 * shared multi-target regression model on it, and serializes the resulting Try to JSON with Gson.
 */
package com.daltetra.scoring.generated.snowflake;

import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;
import com.daltetra.scoring.MultiTargetRegressionResult;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.generated.AbstractGeneratedModel;

public class SnowflakeMultiTargetRegressionBaseModel extends SnowflakeBaseModel{

    /**
     * Static and shared by every instance; it must be set before snowflakePredictObject runs,
     * because that method dereferences it first.
     */
    protected static AbstractGeneratedModel.MultiTargetRegression model;
    private static Gson gson = new GsonBuilder().create();

    public String snowflakePredictObject(String input) throws Exception {
        Observation.Builder obsBuilder = model.observationBuilder();
        Observation obs = observationFromInput(input, obsBuilder);
        // A failed prediction is not thrown; the Try is serialized whether it holds a success or a
        // failure.
        Try<MultiTargetRegressionResult> result = model.predict(obs);
        return gson.toJson(result);
    }
}
