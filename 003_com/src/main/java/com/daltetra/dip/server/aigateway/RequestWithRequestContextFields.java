/*
 * Adds user login, profile and trial flag to the instance context; validation checks the inherited
 * seven fields first, then these three, throwing IllegalStateException on any null.
 */
package com.daltetra.dip.server.aigateway;

public class RequestWithRequestContextFields extends RequestWithInstanceContextFields {
    public String userLogin;
    public String userProfile;
    public Boolean isTrialUser;

    @Override
    public void validateAllRequestContextFieldsPresent() {
        super.validateAllRequestContextFieldsPresent();
        if (userLogin == null || userProfile == null || isTrialUser == null) {
            throw new IllegalStateException("Missing required request context fields");
        }
    }
}
