/*
 * Event for a granted access request; all request data comes from the shared access-request base,
 * and only the event name differs.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class AccessGrantedEvent extends AbstractAccessRequestEvent {

    public static final String NAME = "access-granted";

    public AccessGrantedEvent(Request request) {
        super(request);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
