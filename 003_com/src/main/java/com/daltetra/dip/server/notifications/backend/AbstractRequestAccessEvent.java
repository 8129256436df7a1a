/*
 * Base class for user events about access requests, built from a request. The project key, object
 * id and object type are copied from the request at construction. The other getters read the
 * request each time they are called. details starts as an empty JSON object, and getDetails
 * returns that same mutable instance, so whatever callers add to it stays on the event.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.google.gson.JsonObject;

public abstract class AbstractRequestAccessEvent extends BackendEvent implements UserEvent, EnrichmentService.Enrichable {
    /**
     * getDetails hands out this instance, so changes made by callers persist on the event.
     */
    private final JsonObject details = new JsonObject();
    private final Request request;

    private final String projectKey;
    private final String objectId;
    private final Request.RequestObjectType objectType;

    /**
     * The request must be non-null because its fields are read here.
     */
    protected AbstractRequestAccessEvent(Request request) {
        this.request = request;
        this.projectKey = request.objectProjectKey;
        this.objectId = request.objectId;
        this.objectType = request.objectType;
    }

    public Request.RequestPermissionType getRequestType() {
        return this.request.requestType;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        // This reads the type from the request, not from the objectType copied at construction.
        return this.request.objectType.toTaggableType();
    }

    @Override
    public String getProjectKey() {
        return this.projectKey;
    }

    @Override
    public String getObjectId() {
        return this.objectId;
    }

    @Override
    public String getUserLogin() {
        return request.requesterLogin;
    }

    @Override
    public JsonObject getDetails() {
        return this.details;
    }

    @Override
    public String getWorkspaceKey() {
        return request.objectWorkspaceKey;
    }

    public String getMessage() {
        return request.requestMessage;
    }

    public String getRequestId() {
        return request.requestId;
    }

    public String getTargetProjectKey() {
        // Returns null for any request whose details are not a sharing request, including null
        // details, since instanceof is false for null.
        if (!(this.request.requestDetails instanceof Request.ObjectSharingRequestDetails)) {
            return null;
        }
        return ((Request.ObjectSharingRequestDetails)this.request.requestDetails).sharingTargetProject;
    }

    public Request.RequestObjectType getObjectType() {
        return this.objectType;
    }

}
