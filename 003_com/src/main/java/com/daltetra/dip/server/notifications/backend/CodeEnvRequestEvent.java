/*
 * Event for a new code environment request; it relies entirely on the code environment base and
 * supplies only its event name.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class CodeEnvRequestEvent extends AbstractCodeEnvRequestEvent {

    public static final String NAME = "code-env-request";

    public CodeEnvRequestEvent(Request request) {
        super(request);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
