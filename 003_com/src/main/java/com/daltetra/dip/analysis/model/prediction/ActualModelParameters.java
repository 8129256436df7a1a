package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.google.gson.JsonObject;

/**
 * The parameters a model was actually trained with (the "actual_params.json" file of a model):
 * the resolved modeling parameters, and other values reported by the training.
 */
public class ActualModelParameters {
    public PostTrainModelingParams resolved;
    public JsonObject other;
}
