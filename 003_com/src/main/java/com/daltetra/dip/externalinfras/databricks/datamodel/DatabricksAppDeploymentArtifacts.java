/*
 * Holds the source code path recorded in a deployment's artifacts.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksAppDeploymentArtifacts {
    @SerializedName("source_code_path")
    public String sourceCodePath;
}
