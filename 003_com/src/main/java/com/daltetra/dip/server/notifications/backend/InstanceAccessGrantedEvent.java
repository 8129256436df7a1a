/*
 * Built from a Request that is passed to the parent class, keeping the request's requester login
 * and request type. getUserLogin reports the requester.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class InstanceAccessGrantedEvent extends AbstractRequestEvent {
    public static final String NAME = "instance-access-granted";

    private final String requesterLogin;
    private final Request.RequestType requestType;

    public InstanceAccessGrantedEvent(Request request) {
        super(request);
        // These values are read once here, so later reassignment of the request's fields is not
        // reflected in this event.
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
