/*
 * Captures an access request at construction by copying its id, requester login, type, message and
 * creation time from the Request. The same Request is also passed to the parent class.
 * getUserLogin reports the requester, and the type, message and id have plain getters.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class InstanceAccessRequestEvent extends AbstractRequestEvent {
    public static final String NAME = "instance-access-request";

    private final String requestId;
    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String requestMessage;
    private final long createdOn;

    public InstanceAccessRequestEvent(Request request) {
        super(request);
        // Each value is copied field by field, so the event keeps what the request held at this
        // moment even if the request's fields are reassigned later.
        this.requestId = request.requestId;
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
        this.requestMessage = request.requestMessage;
        this.createdOn = request.createdOn;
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
