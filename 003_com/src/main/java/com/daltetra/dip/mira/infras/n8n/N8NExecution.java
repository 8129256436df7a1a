package com.daltetra.dip.mira.infras.n8n;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * n8n workflow execution record, as returned by the executions API.
 */
public class N8NExecution {
    public String id;
    public String workflowId;
    public String workflowName;
    public String status;
    public String mode;
    public String startedAt;
    public String stoppedAt;
    public String retryOf;
    public String retrySuccessId;
    // Populated only when the API is called with includeData=true. Stored as raw JSON
    // in the trace column.
    public JsonObject data;

    /**
     * One page of executions. A blank nextCursor marks the last page and ends paging in both the
     * client and the fetcher. Data defaults to an empty list when the field is absent.
     */
    public static class ListResponse {
        public List<N8NExecution> data = new ArrayList<>();
        public Integer count;
        public Boolean estimated;
        public Integer concurrentExecutionsCount;
        public String nextCursor;
    }
}
