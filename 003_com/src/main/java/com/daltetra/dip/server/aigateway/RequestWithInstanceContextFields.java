/*
 * Holds the instance context fields of a request; validation throws IllegalStateException when any
 * of the seven is null, while empty strings still pass.
 */
package com.daltetra.dip.server.aigateway;

public class RequestWithInstanceContextFields {
    public String licenseKind;
    public String licenseId;
    public String licenseInstanceId;
    public String dipInstanceId;
    public String nodeType;
    public String installId;
    public String dssVersion;

    public void validateAllRequestContextFieldsPresent() {
        if (licenseKind == null || licenseId == null || licenseInstanceId == null || dipInstanceId == null || nodeType == null || installId == null || dssVersion == null) {
            throw new IllegalStateException("Missing required request context fields");
        }
    }
}
