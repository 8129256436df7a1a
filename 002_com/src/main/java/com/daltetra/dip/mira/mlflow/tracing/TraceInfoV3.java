package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Trace metadata as returned by the MLflow traces v3 API. requestTime is an RFC 3339 timestamp and
 * executionDuration a duration string (for example "1.5s").
 */
public class TraceInfoV3 {
    @SerializedName("trace_id")
    public String traceId;
    @SerializedName("client_request_id")
    public String clientRequestId;
    @SerializedName("trace_location")
    public TraceLocation traceLocation;
    @SerializedName("request_preview")
    public String requestPreview;
    @SerializedName("response_preview")
    public String responsePreview;
    @SerializedName("request_time")
    public String requestTime;
    @SerializedName("execution_duration")
    public String executionDuration;
    public String state;
    @SerializedName("trace_metadata")
    public Map<String, String> traceMetadata;
    public JsonElement assessments;
    public Map<String, String> tags;
}
