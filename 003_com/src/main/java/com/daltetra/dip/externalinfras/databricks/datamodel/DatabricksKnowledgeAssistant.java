/*
 * Describes a Databricks knowledge assistant as read from JSON. Every field is marked nullable
 * because none is guaranteed to be present. The endpoint name and experiment id link the assistant
 * to a serving endpoint and an experiment.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

public class DatabricksKnowledgeAssistant {
    public @Nullable String name;
    public @Nullable String id;

    /**
     * Mapped from its own JSON key, separate from both id and name, so each of the three can be
     * set or absent independently.
     */
    @SerializedName("knowledge_assistant_id")
    public @Nullable String knowledgeAssistantId;

    @SerializedName("display_name")
    public @Nullable String displayName;

    public @Nullable String description;

    public @Nullable String creator;

    @SerializedName("create_time")
    public @Nullable String createTime;

    @SerializedName("endpoint_name")
    public @Nullable String endpointName;

    @SerializedName("experiment_id")
    public @Nullable String experimentId;

}
