/*
 * Response telling whether an infrastructure may be read; the flag is final.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

public class CheckInfraReadPermissionResponse {
    public final boolean canRead;

    public CheckInfraReadPermissionResponse(boolean canRead) {
        this.canRead = canRead;
    }
}
