/*
 * Base for plugin request events that snapshots the request id, requester, type, message and
 * creation time into final fields at construction; the parent constructor captures object id and
 * type, and getUserLogin reports the requester.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public abstract class AbstractPluginRequestEvent extends AbstractRequestEvent implements UserEvent {

    private final String requestId;
    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String requestMessage;
    private final long createdOn;


    /**
     * Precondition: request must be non-null, because every field is read from it immediately.
     */
    public AbstractPluginRequestEvent(Request request) {
        super(request);
        this.requestId = request.requestId;
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
        createdOn = request.createdOn;
        requestMessage = request.requestMessage;
    }


    public String getRequestId() {
        return requestId;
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

}
