/*
 * Pairs a deployment id with an endpoint id as a value object; equality, hash and text all derive
 * from both ids, so instances can serve as map or set keys.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Objects;

import org.jspecify.annotations.NonNull;

@UIModel
public class DeploymentAndEndpoint {

    public @NonNull String deploymentId;
    // endpoint id (not its name)
    public @NonNull String endpointId;

    public DeploymentAndEndpoint(String deploymentId, String endpointId) {
        this.deploymentId = deploymentId;
        this.endpointId = endpointId;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain one even with
     * matching ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeploymentAndEndpoint that = (DeploymentAndEndpoint) o;
        return Objects.equal(deploymentId, that.deploymentId) &&
                Objects.equal(endpointId, that.endpointId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deploymentId, endpointId);
    }

    @Override
    public String toString() {
        return String.format("endpoint: %s on deployment: %s", endpointId, deploymentId);
    }
}
