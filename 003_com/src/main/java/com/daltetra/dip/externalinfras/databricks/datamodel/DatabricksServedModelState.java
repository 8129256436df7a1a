/*
 * Holds a served model's deployment status and status message. The status is read from the JSON
 * key "deployment".
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksServedModelState {

    public enum DeploymentStatus {
        DEPLOYMENT_CREATING,
        DEPLOYMENT_RECOVERING,
        DEPLOYMENT_READY,
        DEPLOYMENT_FAILED,
        DEPLOYMENT_ABORTED
    }

    /**
     * A status value that matches none of the enum constants leaves this field null.
     */
    @SerializedName("deployment")
    public DeploymentStatus deploymentStatus;

    @SerializedName("deployment_state_message")
    public String deploymentStatusMessage;

}
