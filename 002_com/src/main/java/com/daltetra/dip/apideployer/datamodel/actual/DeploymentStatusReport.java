/*
 * Carries the status of one deployment on one infrastructure: an out-of-sync flag, status messages
 * and a health value. The health value only ever moves toward higher severity.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;

import javax.annotation.Nonnull;

public class DeploymentStatusReport {

    public String deploymentId;

    public String infraId;

    public boolean isOutOfSync = false;

    @Nonnull
    public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

    private DeploymentHealth health = DeploymentHealth.UNKNOWN;

    public DeploymentStatusReport(String deploymentId, String infraId) {
        this.deploymentId = deploymentId;
        this.infraId = infraId;
    }

    public DeploymentHealth getHealth() {
        return health;
    }

    public void setHealthWithSeverity(DeploymentHealth health) {
        // Only raises the stored health. For example, WARNING followed by HEALTHY stays WARNING,
        // and an equal severity keeps the current value.
        if (health.isSevererThan(this.health)) this.health = health;
    }

}
