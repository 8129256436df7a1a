/*
 * Base summary of a fully managed deployment, holding its deployment and infrastructure ids. Note
 * that the two-argument constructor takes infraId before deploymentId.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

public abstract class AbstractFullyManagedDeploymentSummary {

    public String deploymentId;

    public String infraId;

    protected AbstractFullyManagedDeploymentSummary() {}

    protected AbstractFullyManagedDeploymentSummary(String infraId, String deploymentId) {
        this.infraId = infraId;
        this.deploymentId = deploymentId;
    }
}
