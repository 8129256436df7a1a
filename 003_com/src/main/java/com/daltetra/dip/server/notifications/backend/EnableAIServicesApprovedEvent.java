/*
 * Signals that a request to enable AI services was approved, copying the requester login and
 * request type from the request; the event is attributed to the requester through getUserLogin.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class EnableAIServicesApprovedEvent extends AbstractRequestEvent {
    public static final String NAME = "enable-ai-services-approved";

    private final String requesterLogin;
    private final Request.RequestType requestType;

    public EnableAIServicesApprovedEvent(Request request) {
        super(request);
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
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

}
