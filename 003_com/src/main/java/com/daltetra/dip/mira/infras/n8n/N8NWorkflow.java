/*
 * Gson-mapped model of an n8n workflow and of one page of the workflow listing. Nested node and
 * connection structures are kept as raw JsonObject values, and ListResponse carries the cursor
 * used to request the next page.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Subset of the n8n Workflow fields we care about.
 * We use {@link JsonObject} for nested blobs (nodes, connections).
 */
public class N8NWorkflow {
    public String id;
    public String name;
    public boolean active;
    public List<JsonObject> nodes = new ArrayList<>();
    public JsonObject connections;
    public Settings settings;
    public String createdAt;
    public String updatedAt;
    /**
     * The scanner selects candidate workflows by whether this field is present, not by the active
     * flag.
     */
    public ActiveVersion activeVersion;

    public static class Settings {
        public String executionOrder;
        public String timezone;
    }

    public static class ActiveVersion {
        public String id;
        public String name;
        public List<JsonObject> nodes = new ArrayList<>();
        public JsonObject connections;
        public Settings settings;
        public String createdAt;
        public String updatedAt;
    }

    public static class ListResponse {
        public List<N8NWorkflow> data = new ArrayList<>();
        /**
         * A blank or missing cursor ends the paginated listing in N8NHTTPClient.listWorkflows.
         */
        public String nextCursor;
    }
}
