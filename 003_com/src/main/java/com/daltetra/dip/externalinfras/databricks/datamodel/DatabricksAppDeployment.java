/*
 * Holds one deployment of a Databricks App as read from JSON, including its command, environment
 * variables, git or path source and status. DatabricksApp uses it for both its active and pending
 * deployments.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DatabricksAppDeployment {
    /**
     * Stays null when the JSON has no command.
     */
    public List<String> command;
    @SerializedName("create_time")
    public String createTime;
    @SerializedName("update_time")
    public String updateTime;
    public String creator;
    @SerializedName("deployment_artifacts")
    public DatabricksAppDeploymentArtifacts deploymentArtifacts;
    @SerializedName("deployment_id")
    public String deploymentId;
    @SerializedName("env_vars")
    public List<DatabricksEnvVar> envVars;
    @SerializedName("git_source")
    public DatabricksGitSource gitSource;
    public String mode;
    @SerializedName("source_code_path")
    public String sourceCodePath;
    public DatabricksAppDeploymentStatus status;
}
