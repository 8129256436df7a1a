/*
 * Event for an approved profile-upgrade request. It hands the request to AbstractRequestEvent and
 * copies the requester login and request type, plus the profile chosen at approval time.
 * getUserLogin returns the requester, not the approver.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class ProfileUpgradeApprovedEvent extends AbstractRequestEvent {
    public static final String NAME = "profile-upgrade-approved";

    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String selectedUserProfile;

    public ProfileUpgradeApprovedEvent(Request request, String selectedUserProfile) {
        super(request);
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
        // Supplied by the caller rather than read from the request.
        this.selectedUserProfile = selectedUserProfile;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return requesterLogin;
    }

    public Request.RequestType getRequestType() {
        return requestType;
    }

    public String getSelectedUserProfile() {
        return selectedUserProfile;
    }
}
