package com.daltetra.dip.mira.mlflow.tracing;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the MLflow traces v3 search call (POST .../traces/search). JSON names are those of the
 * MLflow REST API.
 */
public class SearchTracesV3Request {
    public List<TraceLocation> locations = new ArrayList<>();
    public String filter;
    @SerializedName("max_results")
    public Integer maxResults;
    @SerializedName("order_by")
    public List<String> orderBy = new ArrayList<>();
    @SerializedName("page_token")
    public String pageToken;

    /**
     * A copy of the request asking for the page of the given token. Lists are copied, so the copy
     * can change without touching the original.
     */
    public static SearchTracesV3Request copyWithPageToken(SearchTracesV3Request request, String pageToken) {
        SearchTracesV3Request copy = new SearchTracesV3Request();
        copy.locations = request.locations == null ? null : new ArrayList<>(request.locations);
        copy.filter = request.filter;
        copy.maxResults = request.maxResults;
        copy.orderBy = request.orderBy == null ? null : new ArrayList<>(request.orderBy);
        copy.pageToken = pageToken;
        return copy;
    }
}
