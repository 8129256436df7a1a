package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the MLflow traces v3 search answer. nextPageToken is blank on the last page.
 */
public class SearchTracesV3Response {
    public List<TraceInfoV3> traces;
    @SerializedName("next_page_token")
    public String nextPageToken;
}
