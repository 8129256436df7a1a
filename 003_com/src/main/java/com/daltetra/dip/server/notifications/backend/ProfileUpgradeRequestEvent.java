/*
 * Raised when a profile upgrade is requested. The request goes to the parent class, and the id,
 * requester login, type and message are copied into private fields at construction, so later
 * reassignment of the Request's fields does not change them. getUserLogin returns the requester.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class ProfileUpgradeRequestEvent extends AbstractRequestEvent {
    public static final String NAME = "profile-upgrade-request";

    private final String requestId;
    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String requestMessage;

    public ProfileUpgradeRequestEvent(Request request) {
        super(request);
        this.requestId = request.requestId;
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
        this.requestMessage = request.requestMessage;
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

    public String getRequestMessage() {
        return requestMessage;
    }

    public String getRequestId() {
        return requestId;
    }
}
