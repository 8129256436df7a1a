/*
 * Base for code environment request events that copies the request id, requester, type, message
 * and creation time from a request into final fields at construction, so later changes to the
 * request do not reach the event. The parent constructor captures the object id and type.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.requestcenter.Request;

public abstract class AbstractCodeEnvRequestEvent extends AbstractRequestEvent implements UserEvent {

    private final String requestId;
    private final String requesterLogin;
    private final Request.RequestType requestType;
    private final String requestMessage;
    private final long createdOn;
    private final CodeEnvModel.EnvLang envLang;


    public AbstractCodeEnvRequestEvent(Request request) {
        super(request);
        this.requestId = request.requestId;
        this.requesterLogin = request.requesterLogin;
        this.requestType = request.requestType;
        createdOn = request.createdOn;
        requestMessage = request.requestMessage;

        Request.CodeEnvRequestDetails codeEnvRequestDetails = (Request.CodeEnvRequestDetails) request.requestDetails;
        // Null request details leave envLang null; non-null details must be CodeEnvRequestDetails
        // or the cast above throws ClassCastException.
        envLang = codeEnvRequestDetails != null ? codeEnvRequestDetails.envLang : null;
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
