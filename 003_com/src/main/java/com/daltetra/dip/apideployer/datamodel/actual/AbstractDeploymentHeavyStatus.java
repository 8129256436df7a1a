/*
 * Base for a deployment's detailed health. Every instance starts at UNKNOWN with an empty message
 * collection, and subclasses change the health and add messages.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;

public abstract class AbstractDeploymentHeavyStatus {
    public enum DeploymentHealth {
        UNKNOWN,
        ERROR,
        WARNING,
        HEALTHY,
        UNHEALTHY,
        OUT_OF_SYNC,
    }
    public InfoMessage.InfoMessages healthMessages;
    public DeploymentHealth health;

    public AbstractDeploymentHeavyStatus() {
        healthMessages = new InfoMessage.InfoMessages();
        this.health = DeploymentHealth.UNKNOWN;
    }
}
