/*
 * Holds an MLflow-style experiment record read from Databricks JSON: its id, name, artifact
 * location, timestamps, tags and lifecycle stage.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.daltetra.dip.experimenttracking.ExperimentTag;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DatabricksExperiment {
    @SerializedName("experiment_id")
    public String id;
    public String name;
    @SerializedName("artifact_location")
    public String artifactLocation;
    /**
     * Primitive long, so a missing timestamp reads as 0 rather than null.
     */
    @SerializedName("last_update_time")
    public long lastUpdateTime;
    @SerializedName("creation_time")
    public long creationTime;
    /**
     * Starts empty, so an experiment without tags yields an empty list rather than null.
     */
    public List<ExperimentTag> tags = new ArrayList<>();
    @SerializedName("lifecycle_stage")
    public String lifecycleStage;
}
