/*
 * Event for a new access request; it adds nothing to the shared access-request base except its
 * fixed event name.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class AccessRequestEvent extends AbstractAccessRequestEvent {

    public static final String NAME = "access-request";

    public AccessRequestEvent(Request request) {
        super(request);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
