/*
 * Hands a plugin Request entirely to the parent class and only adds the name
 * "plugin-request-granted".
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;

public class PluginRequestGrantedEvent extends AbstractPluginRequestEvent {
    public static final String NAME = "plugin-request-granted";

    public PluginRequestGrantedEvent(Request request) {
        super(request);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
