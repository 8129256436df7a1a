/*
 * Event for a granted code environment request that also keeps the target name taken from the
 * request's code environment details.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class CodeEnvRequestGrantedEvent extends AbstractCodeEnvRequestEvent {

    public static final String NAME = "code-env-request-granted";

    private final String targetName;

    public CodeEnvRequestGrantedEvent(Request request) {
        super(request);

        // Unlike the base constructor, this requires non-null CodeEnvRequestDetails; null details
        // throw NullPointerException here.
        targetName = ((Request.CodeEnvRequestDetails)request.requestDetails).targetName;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getTargetName() {
        return targetName;
    }

}
