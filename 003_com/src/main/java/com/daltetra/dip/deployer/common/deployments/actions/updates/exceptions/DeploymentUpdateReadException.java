/*
 * Checked exception that wraps the IOException raised when an existing update.json cannot be read
 * or parsed.
 */
package com.daltetra.dip.deployer.common.deployments.actions.updates.exceptions;

import java.io.IOException;

public class DeploymentUpdateReadException extends IOException{

    public DeploymentUpdateReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
