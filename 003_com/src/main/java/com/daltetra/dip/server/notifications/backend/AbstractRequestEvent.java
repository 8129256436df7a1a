/*
 * Common base for request-driven events that records the requested object's id and type when built
 * and holds a details JSON object that starts empty.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;
import com.google.gson.JsonObject;

public abstract class AbstractRequestEvent extends BackendEvent implements UserEvent {
    
    private final JsonObject details = new JsonObject();
    
    private final String objectId;
    private final Request.RequestObjectType objectType;

    protected AbstractRequestEvent(Request request) {
        this.objectId = request.objectId;
        this.objectType = request.objectType;
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    /**
     * Returns the same mutable instance on each call, so callers add properties to it in place.
     */
    public JsonObject getDetails() {
        return details;
    }

    public Request.RequestObjectType getObjectType() {
        return objectType;
    }
}
