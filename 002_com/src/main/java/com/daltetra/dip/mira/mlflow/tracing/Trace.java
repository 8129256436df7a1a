package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.annotations.SerializedName;

/**
 * A full MLflow trace: its metadata and its spans.
 */
public class Trace {
    @SerializedName("trace_info")
    public TraceInfoV3 traceInfo;
    public TraceArtifact data;
}
