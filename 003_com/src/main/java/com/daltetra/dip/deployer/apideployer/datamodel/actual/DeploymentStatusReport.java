/*
 * Status report for one deployment on its infrastructure: an out-of-sync flag, collected messages,
 * and a health value whose only setter never lowers its severity.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;

import org.jspecify.annotations.NonNull;

public class DeploymentStatusReport {
    public String deploymentId;
    public String infraId;

    // Indicates whether the cluster is out of sync with the deployment specs
    public boolean isOutOfSync = false;

    public InfoMessage.@NonNull InfoMessages statusMessages = new InfoMessage.InfoMessages();

    private DeploymentHealth health = DeploymentHealth.UNKNOWN;

    public DeploymentStatusReport(String deploymentId, String infraId) {
        this.deploymentId = deploymentId;
        this.infraId = infraId;
    }

    public DeploymentHealth getHealth() {
        return health;
    }

    /**
     * Health starts at UNKNOWN. A value replaces the current one only if isSevererThan says it is
     * more severe, so passing a milder value leaves health unchanged.
     */
    public void setHealthWithSeverity(DeploymentHealth health) {
        if (health.isSevererThan(this.health)) {
            this.health = health;
        }
    }
}
