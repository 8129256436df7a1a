/*
 * Holds the name of a legacy served model and the name and version of the model it serves.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksServedModelHead {
    public String name;

    @SerializedName("model_name")
    public String modelName;

    @SerializedName("model_version")
    public String modelVersion;
}
