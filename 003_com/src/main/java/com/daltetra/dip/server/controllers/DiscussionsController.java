/*
 * Serves HTTP endpoints that read and change the discussions attached to a taggable object inside
 * either a project or a workspace. Every endpoint calls checkPermissions, which opens a read
 * transaction, requires a logged-in user and checks either project dashboard read access or
 * workspace READ, then returns the AuthCtx that is handed to DiscussionsService. Write endpoints
 * first consult the discussions-enabled instance parameter: most throw through
 * checkDiscussionsEnabled, while ack silently returns. Object ids containing a dot are refused
 * before any service call, and create and reply also register the caller as a watcher of the
 * object through InterestsService.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.WorkspacePermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Endpoints return void and write their own JSON through writeJSON; save, reply, ack, close and
 * deleteDiscussion write no response body at all.
 */
@Controller
@RequestMapping("/api/discussions")
public class DiscussionsController extends DIPInternalControllerBase {
	@Autowired
	private DiscussionsService discussionsService;
	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private UIAuthService authService;
	@Autowired
	private InterestsService interestsService;
	/**
	 * Used only in the workspace branch of checkPermissions, when no project key is given.
	 */
	@Autowired
	private WorkspacePermissionsService workspacePermissionsService;

	/**
	 * Read endpoint, so it works even when discussion writes are disabled. The permission check
	 * runs before objectType is parsed and receives no type or object id, and it has no dotted-id
	 * check; counts are computed for the caller's AuthCtx.
	 */
	@AuditedCall({ "msgType", "discussion-counts", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/get-discussion-counts")
	public void getDiscussionCounts(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam(required=false) String workspaceKey
	) throws Exception {
		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);
		
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		DiscussionsInternalDB.DiscussionCounts counts = discussionsService.getCountsForObject(projectKey, workspaceKey, taggableType, objectId, authCtx);
		
		writeJSON(resp, counts);
	}

	@AuditedCall({ "msgType", "discussions-get", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/get-for-object")
	public void getForObject(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam(required=false) String workspaceKey
	) throws Exception {
		
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		
		// An id such as "P2.obj" is refused here, before the permission check, as the error
		// message says it names a foreign object.
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");
		
		// Unlike save, reply, ack, close and deleteDiscussion, the type and object id are passed
		// to the check here, so project access is checked against this object; the returned
		// AuthCtx is not needed.
		checkPermissions(req, projectKey, taggableType, objectId, workspaceKey);

		DiscussionsList ret = new DiscussionsList();
		ret.discussions = discussionsService.getForObject(projectKey, workspaceKey, taggableType, objectId);

		// Enrichment runs in its own read transaction, opened after the list is fetched and closed
		// before the response is written; the variable t is unused but keeps the transaction open
		// across the loop.
		try (Transaction t = transactionService.beginRead()) {
			for (Discussion c : ret.discussions) {
				discussionsService.enrich(c);
			}
		}

		writeJSON(resp, ret);
	}

	@AuditedCall({ "msgType", "discussions-create", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "topic", "${topic}", "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/create")
	public void create(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String topic,
			@RequestParam String reply,
			@RequestParam(required=false) String workspaceKey) throws Exception {
		
		// Throws when discussions are disabled, before the type is parsed or any permission is
		// checked.
		checkDiscussionsEnabled();
		
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		// Object-level check, as in getForObject, since a new discussion is created on this
		// object.
		AuthCtx authCtx = checkPermissions(req, projectKey, taggableType, objectId, workspaceKey);

		Discussion conv = discussionsService.create(taggableType, projectKey, workspaceKey, objectId, topic, reply, authCtx);
		// The watch uses the workspace key stored on the newly created discussion rather than the
		// request parameter; the response body is only the new id wrapped in an Id.
		interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(), taggableType, projectKey, objectId, conv.workspaceKey);

		writeJSON(resp, new Id(conv.id));
	}

	@AuditedCall({ "msgType", "discussions-save", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" , "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/save")
	public void save(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String discussionId,
			@RequestParam String topic,
			@RequestParam(required=false) String workspaceKey) throws Exception {
		
		checkDiscussionsEnabled();
        	
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		// Only the project or workspace is checked here, with null type and object id; the AuthCtx
		// goes to the service along with the full object coordinates.
		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);

		discussionsService.save(taggableType, projectKey, workspaceKey, objectId, discussionId, topic, authCtx);
	}

	@AuditedCall({ "msgType", "discussions-reply", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" , "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/reply")
	public void reply(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String discussionId,
			@RequestParam String replyId,
			@RequestParam String content,
			@RequestParam(required=false) String workspaceKey) throws Exception {
		
		checkDiscussionsEnabled();
        	
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);

		discussionsService.reply(taggableType, projectKey, workspaceKey, objectId, discussionId, replyId, content, authCtx);
		// Replying also adds a watch for the caller, here with the request's workspaceKey, which
		// may be null for project discussions.
		interestsService.addWatchIfNotExplicit_NT(authCtx.getIdentifier(), taggableType, projectKey, objectId, workspaceKey);
	}

	@AuditedCall({ "msgType", "discussions-ack", "projectKey", "${projectKey}",
			"objectId", "${objectId}", "objectType", "${objectType}", "discussionId", "${discussionId}" , "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/ack")
	public void ack(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String discussionId,
			@RequestParam(required=false) String workspaceKey) throws Exception {
		
		// Unlike the other writes, ack with discussions disabled logs and returns normally instead
		// of throwing, so the client sees success while nothing is recorded.
		if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) {
			logger.info("Discussions writes are disabled on this instance, ignoring ack");
			return;
		}
		
		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);

		discussionsService.ack(projectKey, workspaceKey, taggableType, objectId, discussionId, authCtx);
	}

	@AuditedCall({ "msgType", "discussion-close", "projectKey", "${projectKey}",
			"discussionId", "${discussionId}", "closed", "${closed}" , "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/close")
	public void close(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String discussionId,
			@RequestParam String closed,
			@RequestParam(required=false) String workspaceKey) throws Exception {
		
		checkDiscussionsEnabled();

		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);

		// Any value other than exactly "false" means closed: "true", "False" or "" all give true,
		// and only "false" reopens the discussion.
		discussionsService.close_NT(projectKey, workspaceKey, taggableType, objectId, discussionId, !"false".equals(closed), authCtx);
	}

	@AuditedCall({ "msgType", "discussion-delete", "projectKey", "${projectKey}",
			"discussionId", "${discussionId}" , "workspaceKey", "${workspaceKey}" })
	@RequestMapping("/delete-discussion")
	public void deleteDiscussion(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=false) String projectKey,
			@RequestParam String objectType,
			@RequestParam String objectId,
			@RequestParam String discussionId,
			@RequestParam(required=false) String workspaceKey) throws Exception {

		checkDiscussionsEnabled();

		ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(objectType);
		if (objectId.contains("."))
			throw ErrorContext.iae("Cannot get discussions for foreign object");

		AuthCtx authCtx = checkPermissions(req, projectKey, null, null, workspaceKey);

		discussionsService.deleteDiscussion(taggableType, projectKey, workspaceKey, objectId, discussionId, authCtx);
	}
	
	/**
	 * Reads the dku.catalog.discussions.enabled parameter with a default of true, and throws
	 * IllegalArgumentException only when it is explicitly false.
	 */
	private void checkDiscussionsEnabled() {
		if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true)) {
        		throw new IllegalArgumentException("Discussions writes were disabled in the instance configuration");
        	}
	}

	/**
	 * The project key takes precedence: when it is non-blank the project check runs and
	 * workspaceKey is ignored. For example projectKey "" with workspaceKey "W1" goes to the
	 * workspace READ check, and both blank throws. StringUtils.isNotBlank treats null and
	 * whitespace-only strings as blank. The whole check runs in one read transaction that closes
	 * as the AuthCtx is returned.
	 */
	private AuthCtx checkPermissions(
			HttpServletRequest req,
			@Nullable String projectKey,
			ITaggingService.@Nullable TaggableType taggableType,
			@Nullable String objectId,
			@Nullable String workspaceKey) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Fetched first, so an anonymous request is rejected before any project or workspace
			// lookup.
			AuthCtx authCtx = authService.getMandatoryUser(req);

			if (StringUtils.isNotBlank(projectKey)) {
				projectsService.checkReadDashboardPerm(req, projectKey, taggableType, objectId);
			} else if (StringUtils.isNotBlank(workspaceKey)) {
				workspacePermissionsService.checkWorkspacePrivileges(authService.getMandatoryUser(req), workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
			} else {
				throw ErrorContext.iae("Missing projectKey or workspaceKey");
			}
			
			return authCtx;
		}
	}

	static class UnreadCount {
		int unread;
	}

	/**
	 * Wrapper so the JSON response is an object with a discussions field rather than a bare array;
	 * the empty default is replaced in getForObject.
	 */
	static class DiscussionsList {
		List<Discussion> discussions = new ArrayList<Discussion>();
	}

	/**
	 * Static and shared by every instance; in this class only ack logs through it.
	 */
	static DKULogger logger = DKULogger.getLogger("dip.discussions.controller");
}
