/*
 * Plain public-field model of an n8n workflow and of a page of workflows. It uses Gson JsonObject
 * for node, connection and settings parts that are kept unparsed. N8NInfraScanner reads the id,
 * name, description, tags and active version id from it.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class N8NWorkflow {
    public String id;
    public String name;
    public String description;
    /**
     * The lists start empty when an object is created with new. The scanner still checks tags for
     * null.
     */
    public List<Tag> tags = new ArrayList<>();
    public boolean active;
    public List<JsonObject> nodes = new ArrayList<>();
    public JsonObject connections;
    public Settings settings;
    public String createdAt;
    public String updatedAt;
    /**
     * The scanner keeps only workflows where this is non-null and records its id as the platform
     * version id.
     */
    public ActiveVersion activeVersion;

    public static class Tag {
        public String id;
        public String name;
    }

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

    /**
     * One page of a workflow listing; nextCursor holds the cursor for the following page.
     */
    public static class ListResponse {
        public List<N8NWorkflow> data = new ArrayList<>();
        public String nextCursor;
    }
}
