/*
 * Holds a served entity with the workload and scaling settings that a full endpoint configuration
 * carries. The constructor lets code build an entity to send, instead of reading one from JSON.
 * Name and model type detection are inherited from DatabricksServedEntityHead.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DatabricksServedEntity extends DatabricksServedEntityHead {

    @SerializedName("workload_type")
    public String workloadType;

    @SerializedName("workload_size")
    public String workloadSize;

    @SerializedName("scale_to_zero_enabled")
    public boolean scaleToZeroEnabled;

    @SerializedName("environment_vars")
    public Map<String, String> environmentVars;

    /**
     * Sets only the inherited entity name and version, leaving name, externalModel and
     * foundationModel null. An entity built here with a non-blank entityName is therefore
     * classified as CLASSICAL_MODEL by getModelType.
     */
    public DatabricksServedEntity(String entityName, String entityVersion, String workloadType, String workloadSize, boolean scaleToZeroEnabled, Map<String, String> environmentVars) {
        this.entityName = entityName;
        this.entityVersion = entityVersion;
        this.workloadType = workloadType;
        this.workloadSize = workloadSize;
        this.scaleToZeroEnabled = scaleToZeroEnabled;
        this.environmentVars = environmentVars;
    }
}
