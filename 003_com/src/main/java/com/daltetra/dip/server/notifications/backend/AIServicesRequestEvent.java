/*
 * Carries a request-center request as a notification event, copying the request's id, requester
 * login, type and message into final fields at construction. Later reassignment of those fields on
 * the request does not change what this event reports.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class AIServicesRequestEvent extends AbstractRequestEvent {
    public static final String NAME = "ai-services-request";

    private final String requestId;
    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String requestMessage;

    public AIServicesRequestEvent(Request request) {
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
