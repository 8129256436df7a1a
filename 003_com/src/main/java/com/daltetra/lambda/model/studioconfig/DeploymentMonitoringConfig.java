/*
 * Monitoring record for one deployment and endpoint pair; LambdaService looks records up by
 * matching both deploymentId and endpointId.
 */
package com.daltetra.lambda.model.studioconfig;

public class DeploymentMonitoringConfig {

    public String deploymentId;
    public String endpointId;
    public boolean isMonitored;
    public String datasetName;
    public String mesId;
    public String mesName;
    public String recipeName;

    /**
     * Full form always marks the pair monitored and stores the dataset, mes and recipe details.
     */
    public DeploymentMonitoringConfig(String deploymentId, String endpointId, String datasetName, String mesId, String mesName, String recipeName) {
        this.deploymentId = deploymentId;
        this.endpointId = endpointId;
        this.datasetName = datasetName;
        this.mesId = mesId;
        this.mesName = mesName;
        this.isMonitored = true;
        this.recipeName = recipeName;
    }

    /**
     * Short form marks the pair unmonitored; datasetName, mesId, mesName and recipeName stay null.
     */
    public DeploymentMonitoringConfig(String deploymentId, String endpointId) {
        this.deploymentId = deploymentId;
        this.endpointId = endpointId;
        this.isMonitored = false;
    }

    public String getDeploymentId() {
        return deploymentId;
    }
}
