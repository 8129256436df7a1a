/*
 * Lists the object kinds that can be searched, each paired with an index name and a score boost.
 * toString and index() both return the index name, and forName resolves a constant name
 * case-insensitively.
 */
package com.daltetra.dip.server.services;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum IndexableType {
    /**
     * ALL and MEANING carry a boost of 0, unlike the other entries, which use 1 or more, apart
     * from the two column entries at 0.001.
     */
    ALL("all", 0),
    AGENT_TOOL("agent_tool", 1),
    AGENT_SKILL("agent_skill", 1),

    MEANING("meaning", 0),

    /**
     * PROJECT and WORKSPACE are the only entries weighted above 1.
     */
    PROJECT("project", 1.1f),

    WORKSPACE("workspace", 1.1f),

    DATA_COLLECTION("data_collection", 1),
    DATASET("dataset", 1),
    /**
     * FEATURE_GROUP shares the "dataset" index with DATASET, so both names map to the same index
     * string.
     */
    FEATURE_GROUP("dataset", 1),

    ANALYSIS("analysis", 1),
    SAVED_MODEL("saved_model", 1),
    MODEL_EVALUATION_STORE("model_evaluation_store", 1),
    GENAI_EVALUATION_STORE("genai_evaluation_store", 1),
    MANAGED_FOLDER("managed_folder", 1),
    SCENARIO("scenario", 1),
    NOTEBOOK("notebook", 1),
    RECIPE("recipe", 1),
    DASHBOARD("dashboard", 1),
    INSIGHT("insight", 1),
    WEB_APP("web_app", 1),
    REPORT("report", 1),
    ARTICLE("article", 1),
    STATISTICS_WORKSHEET("statistics_worksheet", 1),
    MODEL_COMPARISON("model_comparison", 1),
    GENAI_COMPARISON("genai_comparison", 1),
    FLOW_ZONE("flow_zone", 1),
    DISCUSSION("discussion", 1),
    LABELING_TASK("labeling_task", 1),
    KNOWLEDGE_BANK("knowledge_bank", 1),
    PROMPT_STUDIO("prompt_studio", 1),
    SEMANTIC_MODEL("semantic_model", 1),
    CHART("chart", 1),
    PAGE("page", 1),
    CODE_STUDIO("code_studio", 1),

    TABLE("table", 1),

    /**
     * The very small boost keeps column matches far below other object kinds.
     */
    COLUMN("column", 0.001f),

    // Alias of COLUMN
    FEATURE("column", 0.001f),

    DOC_PORTAL("docportal", 1),

    FINE_TUNED_MODEL("fine_tuned_model", 1),

    AGENT("agent", 1),
    LAMBDA_SERVICE("lambda_service", 1),
    AGENT_REVIEW("agent_review", 1),

    DALTETRA_APP("daltetra_app", 1),

    WORKSPACE_LINK("workspace_link", 1),

    WORKSPACE_STORY("workspace_story", 1),
    ;

    private final String index;
    private final float boost;

    IndexableType(String index, float boost) {
        this.index = index;
        this.boost = boost;
    }

    @Override
    public String toString() {
        return index;
    }

    public String index() {
        return index;
    }

    public float boost() {
        return boost;
    }

    /**
     * Uppercases the given name and passes it to valueOf, so "dataset" resolves to DATASET;
     * unknown names throw IllegalArgumentException and null throws NullPointerException.
     */
    public static IndexableType forName(String name) {
        return IndexableType.valueOf(name.toUpperCase());
    }
}
