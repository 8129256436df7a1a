package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.annotations.SerializedName;

/**
 * Where MLflow stores a trace. type is the MLflow location type, such as "MLFLOW_EXPERIMENT".
 */
public class TraceLocation {
    public String type;
    @SerializedName("mlflow_experiment")
    public MlflowExperimentLocation mlflowExperiment;
    /** Name of the service that produced the trace, when the location names one */
    @SerializedName("service_name")
    public String serviceName;
    /** Method of that service the trace records */
    public String method;
}
