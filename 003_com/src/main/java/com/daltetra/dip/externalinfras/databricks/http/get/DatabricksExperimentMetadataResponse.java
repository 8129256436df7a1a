/*
 * Mirrors a response that wraps a single experiment object, mapping its snake_case keys onto the
 * nested Experiment fields; times are kept as raw strings.
 */
package com.daltetra.dip.externalinfras.databricks.http.get;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DatabricksExperimentMetadataResponse {

    public Experiment experiment;

    public static class Experiment {

        @SerializedName("experiment_id")
        public String experimentId;
        public String name;
        @SerializedName("artifact_location") public String artifactLocation;
        @SerializedName("lifecycle_stage") public String lifecycleStage;
        @SerializedName("last_update_time") public String lastUpdateTime;
        @SerializedName("creation_time") public String creationTime;

        /**
         * Package-private, so it is filled by reflection like the other fields but cannot be read
         * from outside this package.
         */
        List<SimpleKeyValue> tags;

    }

}
