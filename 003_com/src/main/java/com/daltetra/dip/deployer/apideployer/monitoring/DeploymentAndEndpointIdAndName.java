/*
 * Carries the DSS deployment and endpoint ids that results are filed under, plus the Databricks
 * endpoint name that the fetch task actually queries.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import org.jspecify.annotations.NonNull;

public class DeploymentAndEndpointIdAndName implements EndpointOrigin{

    public @NonNull String dssDeploymentId;
    public @NonNull String dssEndpointId;
    public @NonNull String externalEndpointName;

    public DeploymentAndEndpointIdAndName(@NonNull String dssDeploymentId, @NonNull String dssEndpointId, @NonNull String externalEndpointName) {
        this.dssDeploymentId = dssDeploymentId;
        this.dssEndpointId = dssEndpointId;
        this.externalEndpointName = externalEndpointName;
    }

    @Override
    public @NonNull String getExternalEndpointName() {
        return externalEndpointName;
    }

    @Override
    public @NonNull String describeForLogs() {
        // Log text names the DSS ids, not the Databricks endpoint name.
        return String.format("endpoint %s on deployment %s", this.dssEndpointId, this.dssDeploymentId);
    }
}
