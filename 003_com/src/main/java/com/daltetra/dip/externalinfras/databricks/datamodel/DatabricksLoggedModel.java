/*
 * Wraps a logged model record, whose fields all sit under a nested "info" object in the JSON.
 * Timestamps are boxed milliseconds, and tags are generic key and value pairs.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DatabricksLoggedModel {
    /**
     * Null when the JSON has no "info" object.
     */
    public Info info;

    public static class Info {
        @SerializedName("model_id")
        public String modelId;
        public String name;
        @SerializedName("creation_timestamp_ms")
        public Long creationTimestampMs;
        @SerializedName("last_updated_timestamp_ms")
        public Long lastUpdatedTimestampMs;

        /**
         * Starts empty because Gson runs this initializer when it builds the nested class, so a
         * model without tags yields an empty list.
         */
        public List<SimpleKeyValue> tags = new ArrayList<>();
    }
}
