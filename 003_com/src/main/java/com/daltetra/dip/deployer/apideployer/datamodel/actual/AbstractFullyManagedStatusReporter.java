/*
 * Base status reporter holding the final deployment and infrastructure ids it reports on. Its
 * constructor takes infraId first.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

public class AbstractFullyManagedStatusReporter {

    protected final String deploymentId;

    protected final String infraId;

    public AbstractFullyManagedStatusReporter(String infraId, String deploymentId) {
        this.infraId = infraId;
        this.deploymentId = deploymentId;
    }
}
