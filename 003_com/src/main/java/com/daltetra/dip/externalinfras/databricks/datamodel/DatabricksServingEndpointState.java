/*
 * Holds an endpoint's readiness and the progress of its configuration updates as two enums read
 * from JSON.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksServingEndpointState {

    public enum Readiness {
        READY, NOT_READY
    }

    public enum ConfigUpdate {
        NOT_UPDATING, IN_PROGRESS, UPDATE_FAILED, UPDATE_CANCELED
    }

    /**
     * Gson maps the value by constant name, and an unrecognised value leaves the field null.
     */
    public Readiness ready;

    @SerializedName("config_update")
    public ConfigUpdate configUpdate;
}
