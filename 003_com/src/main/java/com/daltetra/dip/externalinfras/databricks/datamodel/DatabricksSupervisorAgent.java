/*
 * Gson-bound view of a supervisor agent, with snake_case JSON keys mapped through SerializedName.
 * Every field is nullable, so input missing any key still yields an object with that field left
 * null.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

public class DatabricksSupervisorAgent {

    public @Nullable String name;

    @SerializedName("display_name")
    public @Nullable String displayName;
    public @Nullable String description;
    public @Nullable String instructions;

    /**
     * id and supervisorAgentId are separate fields; nothing here links or reconciles them.
     */
    public @Nullable String id;

    @SerializedName("supervisor_agent_id")
    public @Nullable String supervisorAgentId;

    public @Nullable String creator;

    @SerializedName("create_time")
    public @Nullable String createTime;

    @SerializedName("endpoint_name")
    public @Nullable String endpointName;

    @SerializedName("experiment_id")
    public @Nullable String experimentId;

}
