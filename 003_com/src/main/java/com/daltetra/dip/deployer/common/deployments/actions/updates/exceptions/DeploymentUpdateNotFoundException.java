/*
 * Checked exception that getMandatory throws when an update's update.json file does not exist.
 */
package com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions;

import java.io.IOException;

public class DeploymentUpdateNotFoundException extends IOException {

    public DeploymentUpdateNotFoundException(String message) {
        super(message);
    }
}
