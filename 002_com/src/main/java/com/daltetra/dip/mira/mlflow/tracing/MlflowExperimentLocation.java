package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.annotations.SerializedName;

/**
 * A trace location that is an MLflow experiment.
 */
public class MlflowExperimentLocation {
    @SerializedName("experiment_id")
    public String experimentId;
}
