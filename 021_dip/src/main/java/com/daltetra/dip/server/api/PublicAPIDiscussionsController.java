/*
 * Serves the REST endpoints that list, create, read, edit and reply to discussions attached to one
 * object of a project, with the object named by its type and id in the URL. Every handler runs the
 * same preamble in the same order: the instance flag check, parsing objectType into a
 * TaggableType, rejecting dotted object ids, resolving the caller's AuthCtx, and a READ_DASHBOARDS
 * project check inside a short read transaction. The handlers that address one discussion load it
 * by id and confirm its stored object type and id match the URL before doing anything else. Create
 * and reply also register a watch on the object for the caller, and each handler ends by writing
 * its result as JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/discussions/{objectType}/{objectId}")
public class PublicAPIDiscussionsController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DiscussionsService discussionsService;
    @Autowired
    private InterestsService interestsService;

    /**
     * Returns all discussions of the object as a JSON array. getForObject runs outside any
     * transaction, then a second read transaction wraps the enrich and resetRepliesUnsafe calls
     * made on each discussion.
     */
    @AuditedCall(value = {"msgType", "discussions-list", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String objectType, @PathVariable String objectId) throws Exception {
        checkEnability();
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for any string that
        // is not an exact constant name, so a bad type fails here before any authentication is
        // done.
        final ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        // Object ids containing a dot are refused before the caller is even resolved, so such ids
        // never reach the discussions service.
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            // The return value is ignored, so this call gates the request only by throwing; the
            // transaction is closed before the service call that follows.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        // The null second argument is passed the same way to every DiscussionsService call in this
        // class.
        List<Discussion> l = discussionsService.getForObject(projectKey, null, taggableType, objectId);
        try (Transaction tx = transactionService.beginRead()) {
            for (Discussion c: l) {
                discussionsService.enrich(c);
                c.resetRepliesUnsafe();
            }
        }
        writeJSON(resp, l);
    }

    /**
     * Creates a discussion with its first reply. The topic must be non-blank, but the reply only
     * needs to be non-empty: a topic of "  " is rejected while a reply of " " passes. The watch is
     * added only after create returns, so a failed create registers no watch.
     */
    @AuditedCall(value = {"msgType", "discussions-create", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"})
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String objectType, @PathVariable String objectId) throws Exception {
        checkEnability();
        final ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        NewDiscussionMeta ndm = getRequestBodyAs(req, NewDiscussionMeta.class);
        require(!StringUtils.isBlank(ndm.topic), "topic is missing");
        require(!StringUtils.isEmpty(ndm.reply), "reply is empty");

        Discussion discu = discussionsService.create(taggableType, projectKey, null, objectId, ndm.topic, ndm.reply, authCtx);
        interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(),taggableType,projectKey,objectId, null);
        writeJSON(resp, discu);
    }

    /**
     * Request body for create; only topic and reply are read from it.
     */
    private class NewDiscussionMeta {
        String topic;
        String reply;
    }

    /**
     * Returns one discussion, enriched in a read transaction. Unlike list, its replies are not
     * reset. The URL checks stop a discussion id from being read through another object's URL.
     */
    @AuditedCall(value = {"msgType", "discussions-get", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" })
    @RequestMapping(value = "/{discussionId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String objectType, @PathVariable String objectId, @PathVariable String discussionId) throws Exception {
        checkEnability();
        final ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        Discussion c = discussionsService.getDiscussion(projectKey, null, discussionId);
        // Enum constants are singletons, so comparing them by identity is enough here.
        if (c.objectType != taggableType) {
            throw ErrorContext.iaef("ObjectType does not match %s %s", c.objectType, taggableType.toString());
        }
        if (!c.objectId.equals(objectId)) {
            throw ErrorContext.iaef("ObjectId does not match %s %s", c.objectId, objectId);
        }

        try (Transaction tx = transactionService.beginRead()) {
            discussionsService.enrich(c);
        }
        writeJSON(resp, c);
    }

    /**
     * Replaces a discussion with the body sent, after the same URL checks as get. When the closed
     * time or the closer changes, a non-blank closedBy must be the caller, and a blank one forces
     * closedOn to 0. For example, caller "alice" sending closedBy "bob" is rejected, while
     * closedBy "" with closedOn 123 is stored with closedOn 0. The reply is re-read from the
     * service rather than echoing the body.
     */
    @AuditedCall(value = {"msgType", "discussions-set", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" })
    @RequestMapping(value = "/{discussionId}", method = RequestMethod.PUT)
    public void set(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String objectType, @PathVariable String objectId, @PathVariable String discussionId) throws Exception {
        checkEnability();
        final ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        Discussion origD = discussionsService.getDiscussion(projectKey, null, discussionId);
        if (origD.objectType != taggableType) {
            throw ErrorContext.iaef("ObjectType does not match %s %s", origD.objectType, taggableType.toString());
        }
        if (!origD.objectId.equals(objectId)) {
            throw ErrorContext.iaef("ObjectId does not match %s %s", origD.objectId, objectId);
        }

        Discussion editedD = getRequestBodyAs(req, Discussion.class);
        // Triggers when the client changes either the close time or the closer compared with the
        // stored discussion.
        if (origD.closedOn != editedD.closedOn || !origD.closedBy.equals(editedD.closedBy)) {
            if (StringUtils.isNotBlank(editedD.closedBy) && !authCtx.getIdentifier().equals(editedD.closedBy)) {
                throw ErrorContext.iaef("You are trying to close a discussion but you specified someone else %s", editedD.closedBy);
            }
            if (StringUtils.isBlank(editedD.closedBy)) {
                editedD.closedOn = 0;
            }
        }
        // The body must name the same project and discussion id as the URL, so an edit cannot move
        // a discussion or overwrite a different one.
        if (!projectKey.equals(editedD.projectKey)) {
            throw ErrorContext.iaef("Project key does not match with URL %s %s", editedD.projectKey, projectKey);
        }
        if (!discussionId.equals(editedD.id)) {
            throw ErrorContext.iaef("Discussion id does not match with URL %s %s", editedD.id, discussionId);
        }
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, editedD.projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
        discussionsService.setDiscussion(editedD, authCtx);
        writeJSON(resp, discussionsService.getDiscussion(editedD.projectKey, null, editedD.id));
    }

    /**
     * Appends a reply to a discussion after checking that it belongs to the object in the URL,
     * adds a watch for the caller, and returns the whole discussion re-read after the reply. The
     * reply text goes to the service without the emptiness check that create applies.
     */
    @AuditedCall(value = {"msgType", "discussions-reply", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" })
    @RequestMapping(value = "/{discussionId}/replies/", method = RequestMethod.POST)
    public void reply(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String objectType, @PathVariable String objectId, @PathVariable String discussionId) throws Exception {
        checkEnability();
        final ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
        if (objectId.contains(".")) {
            throw ErrorContext.iae("Cannot get discussions for foreign object");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction tx = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        Discussion c = discussionsService.getDiscussion(projectKey, null, discussionId);
        if (c.objectType != taggableType) {
            throw ErrorContext.iaef("ObjectType does not match %s %s", c.objectType, taggableType.toString());
        }
        if (!c.objectId.equals(objectId)) {
            throw ErrorContext.iaef("ObjectId does not match %s %s", c.objectId, objectId);
        }

        NewReplyMeta rm = getRequestBodyAs(req, NewReplyMeta.class);
        discussionsService.reply(taggableType, projectKey, null, objectId, discussionId, null, rm.reply, authCtx);
        interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(), taggableType, projectKey, objectId, null);
        // Uses the project key and id of the discussion loaded above for the re-read.
        writeJSON(resp, discussionsService.getDiscussion(c.projectKey, null, c.id));
    }

    /**
     * Request body for reply; only the reply text is read.
     */
    private class NewReplyMeta {
        String reply;
    }

    /**
     * The parameter defaults to true, so discussions stay enabled unless the setting is explicitly
     * false. When it is false, every handler here, reads included, throws before authentication.
     */
    private void checkEnability() {
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) {
            throw new IllegalArgumentException("Discussions writes were disabled in the instance configuration");
        }
    }
}
