/*
 * Value key that pairs an endpoint id with a deployment id; two instances are equal only when both
 * ids match, and hashCode uses the same pair so the two stay consistent in hashed collections.
 */
package com.daltetra.dip.unifiedmonitoring.apiendpoint;

import java.util.Objects;

public class ManagedEndpointIdentifier {
    public final String endpointId;
    public final String deploymentId;

    public ManagedEndpointIdentifier(String endpointId, String deploymentId) {
        this.endpointId = endpointId;
        this.deploymentId = deploymentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManagedEndpointIdentifier that = (ManagedEndpointIdentifier) o;
        // Objects.equals lets either id be null, and two null ids count as equal.
        return Objects.equals(endpointId, that.endpointId) &&
                Objects.equals(deploymentId, that.deploymentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointId, deploymentId);
    }
}
