/*
 * Base for access-request notification events that wraps one request center request and exposes
 * its fields through the event, user and enrichment interfaces. Most getters read the held request
 * on each call, so later changes to that request show through. The project key alone is copied
 * once in the constructor.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;

import java.util.Optional;

public abstract class AbstractAccessRequestEvent extends AbstractRequestEvent implements EnrichmentService.Enrichable {
    private final Request request;
    private final String projectKey;

    protected AbstractAccessRequestEvent(Request request) {
        super(request);
        this.request = request;
        this.projectKey = request.objectProjectKey;
    }

    public Request.RequestType getRequestType() {
        return request.requestType;
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    public String getRequestId() {
        return request.requestId;
    }

    public String getMessage() {
        return request.requestMessage;
    }

    @Override
    public String getUserLogin() {
        return request.requesterLogin;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        // A null object type, or one whose conversion yields an empty Optional, gives null rather
        // than a tagging type.
        return Optional.ofNullable(request.objectType).flatMap(Request.RequestObjectType::toTaggableType).orElse(null);
    }

    @Override
    public String getWorkspaceKey() {
        return this.request.objectWorkspaceKey;
    }

    public String getTargetProjectKey() {
        if (!request.requestType.isSharingRequest())
            return null;
        // Precondition: sharing request types carry ObjectSharingRequestDetails, since any other
        // details class fails this cast with ClassCastException; non-sharing types return null
        // before reaching it.
        Request.ObjectSharingRequestDetails details =
                (Request.ObjectSharingRequestDetails) request.requestDetails;
        return details.sharingTargetProject;
    }
}
