package com.daltetra.dip.mira.mlflow.tracing;

/**
 * Answer of the MLflow traces v3 get call.
 */
class GetTraceResponse {
    public Trace trace;
}
