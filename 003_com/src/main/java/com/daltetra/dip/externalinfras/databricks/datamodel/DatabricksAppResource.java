/*
 * Holds one named resource attached to a Databricks App. The only resource kind modelled here is
 * an experiment, with its id and permission.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksAppResource {
    public String name;
    /**
     * Null when the resource is not an experiment.
     */
    public Experiment experiment;

    public static class Experiment {
        @SerializedName("experiment_id")
        public String experimentId;
        public String permission;
    }
}
