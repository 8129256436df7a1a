/*
 * Identifies an endpoint in one of two forms: managed, by deployment id plus endpoint id, or
 * external, by scope name plus endpoint name. It converts each form to its matching key type.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.deployer.apideployer.monitoring.DeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ScopeAndEndpoint;

import org.apache.commons.lang.StringUtils;

public class EndpointIdentifier {
    public String endpointId;

    public String deploymentId;

    public String endpointName;

    public String externalEndpointsScopeName;

    @Override
    public String toString() {
        return "EndpointParam{" +
                "endpointId='" + endpointId + '\'' +
                ", deploymentId='" + deploymentId + '\'' +
                ", endpointName='" + endpointName + '\'' +
                ", externalEndpointsScopeName='" + externalEndpointsScopeName + '\'' +
                '}';
    }

    /**
     * True only when both managed fields are non-blank and both external fields are blank. A mixed
     * object, for example with deploymentId and endpointName set, is neither managed nor external.
     */
    public boolean isManagedApiEndpoint() {
        return StringUtils.isNotBlank(deploymentId)
                && StringUtils.isNotBlank(endpointId)
                && StringUtils.isBlank(externalEndpointsScopeName)
                && StringUtils.isBlank(endpointName);
    }

    /**
     * Does not call isManagedApiEndpoint itself, so blank or null fields pass through unchanged.
     */
    public DeploymentAndEndpoint asDeploymentAndEndpoint() {
        return new DeploymentAndEndpoint(deploymentId, endpointId);
    }

    /**
     * The mirror of the managed test: the name and the scope must be non-blank, and the deployment
     * id and endpoint id must be blank.
     */
    public boolean isExternalApiEndpoint() {
        return StringUtils.isNotBlank(endpointName)
                && StringUtils.isNotBlank(externalEndpointsScopeName)
                && StringUtils.isBlank(deploymentId)
                && StringUtils.isBlank(endpointId);
    }

    public ScopeAndEndpoint asScopeAndEndpoint() {
        return new ScopeAndEndpoint(externalEndpointsScopeName, endpointName);
    }

}
