/*
 * Unchecked exception that carries a user-facing message plus a separate admin message, which may
 * be null and is returned unchanged by its getter.
 */
package com.daltetra.dip.deployer.common.exceptions;

import org.jspecify.annotations.Nullable;

public class DeploymentException extends RuntimeException {
    private final @Nullable String adminMessage;

    public DeploymentException(String message, @Nullable String adminMessage) {
        super(message);
        this.adminMessage = adminMessage;
    }

    public @Nullable String getAdminMessage() {
        return adminMessage;
    }
}
