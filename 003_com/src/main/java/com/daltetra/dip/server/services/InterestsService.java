/*
 * Keeps per-user watch and star records on taggable objects in step with the rest of the server,
 * and answers questions about them. At startup it subscribes to pubsub topics: timeline activity
 * adds an implicit watch, while deletions, renames, workspace removals, user deletions and lost
 * project read rights prune records in the dao. Setting a watch or star writes through the dao
 * and, when enabled, publishes an InterestChangedEvent that is enriched inside a read transaction.
 * Watcher lookup merges direct watchers with permission-checked deep watchers, adds watchers of
 * dashboards for insights, and drops one ignored user. The listing and enrich methods attach
 * stored interests to pages or lists of objects.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.InterestsInternalDB.Interest;
import com.daltetra.dip.dao.InterestsInternalDB.TaggableObjectRefWithInterest;
import com.daltetra.dip.dao.InterestsInternalDB.WatchersResponse;
import com.daltetra.dip.dao.InterestsInternalDB.Watching;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.discussions.DiscussionsCacheService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.InterestChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectsPermissionsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableListItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectFilter;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSummary;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.Workspace.WorkspaceObject;
import com.daltetra.dip.workspaces.WorkspacesService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InterestsService {
	/**
	 * Every read and write of watch and star records in this class goes through this dao.
	 */
	@Autowired private InterestsInternalDB dao;
	@Autowired private PubSubService pubSub;
	@Autowired private TransactionService transactionService;
	@Autowired private AuthCtxCreationService authCtxCreationService;
	@Autowired private EnrichmentService enrichmentService;
	@Autowired private DashboardsService dashboardsService;
	@Autowired private IPermissionsService permService;
	@Autowired private DiscussionsCacheService discussionsCacheService;
	@Autowired private WorkspacesService workspacesService;
	
	/**
	 * Pairs an object with the calling user's project-level interest, as built by
	 * getObjectAndUserInterest_NT.
	 */
	public static class TaggableObjectWithUserInterest {
		TaggableObject object;
		Interest interest;
	}
	
	/**
	 * Runs once after injection. Every listener except the timeline one wraps its dao work in
	 * try/catch, so a failure is logged and not thrown back into the pubsub dispatch. The timeline
	 * listener relies on addWatchIfNotExplicit_NT catching its own errors.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Init interests service");

		pubSub.subscribe("timeline-item", new DSSEventListener<TimelineItemEvent>() {
			@Override
			public void on(TimelineItemEvent evt) {
				// Deletion actions are skipped so no watch is recorded for an object being
				// removed. Data collections are skipped to match getEffectiveWatchingUsers_NT,
				// which never reports watchers for them.
				if (!evt.item.action.isDeletion() && !TaggableType.DATA_COLLECTION.equals(evt.item.objectType)) {
					addWatchIfNotExplicit_NT(evt.item.user, evt.item.objectType, evt.item.projectKey, evt.item.objectId,
							evt.item.workspaceKey);
				}
			}
		});
		
		pubSub.subscribe("object-change", new DSSEventListener<TaggableObjectChangedEvent>(){
			@Override
			public void on(TaggableObjectChangedEvent evt) {
				try {
					// PROJECT_DELETE is tested before the generic isDeletion branch. So even if it
					// also counts as a deletion, it clears the whole project's records rather than
					// a single object's.
					if (evt.action == ActionType.PROJECT_DELETE) {
						dao.deleteForProject(evt.projectKey);
					} else if (evt.action == ActionType.RECIPE_RENAME) {
						// A rename moves existing records to newObjectId, so watches and stars
						// carry over to the renamed recipe.
						dao.changeObjectId(evt.objectType, evt.projectKey, evt.objectId, evt.newObjectId);
					} else if (evt.action.isDeletion()) {
						dao.deleteObject(evt.objectType, evt.projectKey, evt.objectId);
					}
				} catch (Exception e) {
					logger.error("Failed to delete/rename object from interests db", e);
				}
			}
		});
		pubSub.subscribe("workspace-deleted", new DSSEventListener<WorkspaceDeletedEvent>(){
			@Override
			public void on(WorkspaceDeletedEvent evt) {
				try {
					dao.deleteForWorkspace(evt.workspaceKey);
				} catch (Exception e) {
					logger.error("Failed to delete object from interests db", e);
				}
			}
		});
		pubSub.subscribe("workspace-item-changed", new DSSEventListener<WorkspaceObjectChangedEvent>(){
			@Override
			public void on(WorkspaceObjectChangedEvent evt) {
				try {
					// Only REMOVED and DELETED actions drop records for that workspace; any other
					// change leaves them untouched.
					if ((evt.action == WorkspaceObjectChangedEvent.ActionCategory.REMOVED) || (evt.action == WorkspaceObjectChangedEvent.ActionCategory.DELETED)) {
						dao.deleteObjectFromWorkspace(evt.objectType, evt.objectProjectKey, evt.objectId, evt.workspaceKey);
					}
				} catch (Exception e) {
					logger.error("Failed to delete object from interests db", e);
				}
			}
		});
		pubSub.subscribe("user-edited", new DSSEventListener<UserChangedEvent>(){ 
			@Override
			public void on(UserChangedEvent evt) {
				if (evt.action == UserChangedEvent.ActionType.DELETED) {
					try {
						dao.deleteUser(evt.getUserLogin());
					} catch (Exception e) {
						logger.error("Failed to remove user from interests db", e);
					}
				}
			}
		});
		pubSub.subscribe("project-permissions-changed", new DSSEventListener<ProjectsPermissionsChangedEvent>(){
			@Override
			public void on(ProjectsPermissionsChangedEvent evt) {
				// changes maps each user in the diff to the projects where they no longer hold
				// READ_CONF, and count totals those projects. A user who kept every right still
				// gets an empty list, so count, not changes.isEmpty(), decides whether to delete.
				// Example: diff {alice:[P1,P2], bob:[P3]}; alice keeps READ_CONF on P1, and bob's
				// auth ctx comes back null; the result is changes {alice:[P2], bob:[P3]} and count
				// 2.
				Map<String, List<String>> changes = new HashMap<>();
				int count = 0;
				Map<String, Set<String>> projectKeysByUser = evt.diff.getProjectKeysByUser();
				for (String user : projectKeysByUser.keySet()) {
					List<String> projectsWhereUserIsNotAnalystAnymore = new ArrayList<>();
					// One read transaction per user covers both auth ctx creation and the
					// permission checks for that user's projects.
					try (Transaction t = transactionService.beginRead()) {
						AuthCtx u = null;
						try {
							u = authCtxCreationService.createOrNull(user);
						} catch (Exception e) {
							logger.errorV(e, "Failed to create auth ctx for user %s", user);
						}
						for (String projectKey : projectKeysByUser.get(user)) {
							boolean isStillAnalyst = false;
							try {
								// When the auth ctx is null or failed to build, isStillAnalyst
								// stays false. Every project of that user in the diff is then
								// treated as lost.
								if (u != null) {
									isStillAnalyst = permService.hasProjectPrivilege(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
								}
							} catch (Exception e) {
								logger.errorV(e, "Failed to get permission for user %s on project %s", user, projectKey);
							}
							if (!isStillAnalyst) {
								count++;
								projectsWhereUserIsNotAnalystAnymore.add(projectKey);
							}
						}
					}
					changes.put(user, projectsWhereUserIsNotAnalystAnymore);
				}
				if (!changes.isEmpty() && count > 0) {
					logger.info("Deleting unauthorized interests: " + JSON.json(changes));
					try {
						dao.deleteUnauthorized(changes);
					} catch (Exception e) {
						logger.error("Failed to delete unauthorized interests", e);
					}
				}
			}
		});
		logger.debug("Done init interests service");
	}
	
	public Map<String, Map<TaggableObjectRef, InterestsInternalDB.RawInterest>> getAllWatches() throws Exception {
		return dao.getAllWatches();
	}
	
	/**
	 * Returns the users to notify about an object, minus ignoredUser. On any exception it logs and
	 * returns an empty set.
	 */
	public Set<String> getEffectiveWatchingUsers_NT(TaggableType objectType, String projectKey, 
			String objectId, String ignoredUser, String workspaceKey) {
		try {
			if (TaggableType.DATA_COLLECTION.equals(objectType)) {
				// data collections never have watchers
				return new HashSet<>();
			}

			WatchersResponse wresp = dao.getEffectiveWatchingUsers(objectType, projectKey, objectId, workspaceKey);
			// Direct watchers are added without a permission check. Deep watchers are added only
			// when they hold READ_CONF on projectKey, and a user already present is skipped before
			// the check.
			Set<String> users = new HashSet<>(wresp.direct.size() + wresp.deep.size());
			users.addAll(wresp.direct);
			
			List<TaggableObjectRef> dashboardRefs = new ArrayList<>();
			try (Transaction t = transactionService.beginRead()) {
				for (String user: wresp.deep) {
					if (users.contains(user)) continue;
					try {
						// we are not sure users are analysts, if they are not, we remove them from watchers
						AuthCtx authCtx = authCtxCreationService.createOrNull(user);
						if (authCtx != null && permService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
							users.add(user);
						}
					} catch (Exception e) {
						logger.error("Failed to get user permissions", e);
					}
				}
				
				// also add dashboard watchers if the object is an insight
				if (objectType == TaggableType.INSIGHT) {
					if (StringUtils.isBlank(workspaceKey)) {
						List<Dashboard> dashboards = dashboardsService.getDashboardsUsingInsight(projectKey, objectId);
						for (Dashboard dashboard: dashboards) {
							dashboardRefs.add(dashboard.getRef());
						}
					} else {
						Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
						for (WorkspaceObject object: workspace.workspaceObjects) {
							if (object.reference == null) continue;
							if (object.reference.type == TaggableType.DASHBOARD) {
								dashboardRefs.add(object.reference);
							}
						}
					}
				}
			}
			
			// This runs after the read transaction has closed; each recursive call opens its own.
			// The recursion is one level deep, because only INSIGHT triggers the dashboard lookup.
			// Each recursive result already excludes ignoredUser and is empty if that lookup
			// failed.
			for (TaggableObjectRef dashboardRef: dashboardRefs) {
				logger.info("Add users watching dashboard: " + dashboardRef.id + " (" + dashboardRef.projectKey + "." + dashboardRef.workspaceKey +")");
				users.addAll(getEffectiveWatchingUsers_NT(TaggableType.DASHBOARD, dashboardRef.projectKey,
						dashboardRef.id, ignoredUser, dashboardRef.workspaceKey));
			}

			// With a null ignoredUser, equals never matches, so no user is removed.
			Set<String> filteredUsers = new HashSet<>(users.size());
			for (String user: users) {
				if (!user.equals(ignoredUser)) {
					filteredUsers.add(user);
				}
			}
			
			return filteredUsers;
		} catch (Exception e) {
			logger.error("Failed to get interested users for " + objectType + " " + projectKey +"." +objectId, e);
			return new HashSet<>();
		}
	}
	
	
	/**
	 * Writes the watch first, then publishes an event only when the watch is enabled, so turning a
	 * watch off notifies no one. The event is enriched in a read transaction before publishing.
	 * Its two booleans are true,false here against false,true in setStar_NT. The return value is
	 * re-read from the dao after the write, and dao exceptions propagate to the caller.
	 */
	public Interest setWatch_NT(AuthCtx user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, Watching watch) throws Exception{
		logger.info("Watch: " + user + " on " + objectType + " " + projectKey+"."+objectId + "."+workspaceKey + ": " + watch);
		
		dao.setWatch(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, watch);
		if (watch.enabled()) {
			InterestChangedEvent event = new InterestChangedEvent(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, true, false);
			try (Transaction t = transactionService.beginRead()) {
				// Enrich within a read transaction
				enrichmentService.enrich(event);
			}
			pubSub.publish(event);
		}
		
		return dao.getObjectAndUserInterest(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey);
	}
	
	/**
	 * Same flow as setWatch_NT: unstarring only writes and publishes nothing, and the returned
	 * interest is re-read after the write.
	 */
	public Interest setStar_NT(AuthCtx user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, boolean star) throws Exception{
		logger.info("Star: " + user + " on " + objectType + " " + projectKey+"."+objectId+ "."+workspaceKey + ": " + star);
		
		dao.setStar(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, star);
		if (star) {
			InterestChangedEvent event = new InterestChangedEvent(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey, false, true);
			try (Transaction t = transactionService.beginRead()) {
				// Enrich within a read transaction
				enrichmentService.enrich(event);
			}
			pubSub.publish(event);
		}
		
		return dao.getObjectAndUserInterest(user.getIdentifier(), objectType, projectKey, objectId, workspaceKey);
	}

	/**
	 * Writes SHALLOW only when the stored value is INO, so any watch value set by other means is
	 * left as is. The discussions cache is told only when a write happened. Errors are logged,
	 * never thrown, which keeps the timeline listener from failing.
	 */
	public void addWatchIfNotExplicit_NT(String user, TaggableType objectType, String projectKey, 
			String objectId, String workspaceKey) {
		try {
			Watching watching = dao.getWatching(user, objectType, projectKey, objectId, workspaceKey);
			if (watching == Watching.INO) {
				dao.setWatch(user, objectType, projectKey, objectId, workspaceKey, Watching.SHALLOW);
				discussionsCacheService.watchChanged(user, projectKey, workspaceKey);
			}
		} catch (Exception e) {
			logger.error("Failed to add user interest", e);
		}
	}
	
	// ------------------------------- Interests List -------------------------------------
	
	public static class InterestsResponse {
		/**
		 * Starts as an empty list, so a failed lookup still returns a non-null list.
		 */
		public List<TaggableObjectRefWithInterest> interests = new ArrayList<>();
		public boolean hasMoreResults;
		public int offset;
		public int pageSize;
	}

	
	/**
	 * hasMoreResults is true whenever the page comes back exactly full. With limit 20 and exactly
	 * 20 records in total, it reports true and the next page is empty. If the dao throws, ret
	 * keeps its defaults: an empty list, false, offset 0 and pageSize 0. If enrichment throws, the
	 * already-set fields are returned with items left partly enriched.
	 */
	public InterestsResponse getUserInterests_NT(String user, int offset, TaggableObjectFilter filter, int limit, boolean starsOnly) {
		InterestsResponse ret = new InterestsResponse();
		try {
			TaggableType type = filter != null ? filter.taggableType : null;
			String projectKey = filter != null ? filter.projectKey : null;
			String workspaceKey = filter != null ? filter.workspaceKey : null;
			
			List<TaggableObjectRefWithInterest> interests = dao.getUserInterests(
					user, limit, offset, type, projectKey, workspaceKey, starsOnly);
			ret.hasMoreResults = (interests.size() == limit);
			ret.offset = offset;
			ret.interests = interests;
			ret.pageSize = limit;
			
			try (Transaction t = transactionService.beginRead()) {
				for (TaggableObjectRefWithInterest interest: interests) {
					enrichmentService.enrich(interest);
				}
			}
			
		} catch (Exception e) {
			logger.error("Failed to get user interests", e);
		}
		return ret;
	}
	
	public List<TaggableObjectRefWithInterest> getUserInterestsForProject_NT(String user, String projectKey) {
		try {
			// Integer.MAX_VALUE with offset 0 fetches the whole list for the project in one call.
			// Unlike getUserInterests_NT, these lists are not enriched. They are empty on failure.
			return dao.getUserInterests(user, Integer.MAX_VALUE, 0, null, projectKey, null, false);
		} catch (Exception e) {
			logger.error("Failed to get user interests", e);
			return Collections.emptyList();
		}
	}
	
	public List<TaggableObjectRefWithInterest> getUserInterestsForWorkspace_NT(String user, String workspaceKey) {
		try {
			return dao.getUserInterests(user, Integer.MAX_VALUE, 0, null, null, workspaceKey, false);
		} catch (Exception e) {
			logger.error("Failed to get user interests", e);
			return Collections.emptyList();
		}
	}

	private String key(TaggableObjectRefWithInterest object) {
		return key(object.objectType, object.projectKey, object.objectId);
	}
	/**
	 * Joins type, project and id with "$$$", for example DATASET$$$P1$$$orders. The workspace key
	 * is not part of it, so records differing only by workspace share one key and the later one
	 * put into the map wins.
	 */
	private String key(TaggableType objectType, String projectKey, String objectId) {
		return objectType + "$$$" + projectKey + "$$$" + objectId;
	}
	
	/**
	 * The dao is queried once, using the type of the first item only. Items of any other type
	 * cannot match, because the type is part of the key. Items without a match keep whatever
	 * interest they already had. Failures are logged at info level and can leave the list partly
	 * enriched.
	 */
	public void enrichListItems(String user, String projectKey, List<? extends TaggableListItem> heads) {
		if (heads == null || heads.isEmpty()) {
			return;
		}
		
		try {
			Map<String, Interest> interestsMap = new HashMap<>();
			TaggableType type = heads.get(0).getTaggableType();
			for (TaggableObjectRefWithInterest object: dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
				interestsMap.put(key(object), object);
			}
			
			for (TaggableListItem head: heads) {
				String key = key(head.getTaggableType(), head.projectKey, head.id);
				if (interestsMap.containsKey(key)) {
					head.interest = interestsMap.get(key);
				}
			}
		} catch (Exception t) {
			logger.info("Failed to enrich with user interests", t);
		}
	}
	
	/**
	 * Same lookup and matching as enrichListItems, applied to the given heads.
	 */
	public void enrichHeads(String user, String projectKey, List<? extends TaggableListItem> heads) {
		if (heads == null || heads.isEmpty()) {
			return;
		}
		
		try {
			Map<String, Interest> interestsMap = new HashMap<>();
			TaggableType type = heads.get(0).getTaggableType();
			for (TaggableObjectRefWithInterest object: dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
				interestsMap.put(key(object), object);
			}
			
			for (TaggableListItem head: heads) {
				String key = key(head.getTaggableType(), head.projectKey, head.id);
				if (interestsMap.containsKey(key)) {
					head.interest = interestsMap.get(key);
				}
			}
		} catch (Exception t) {
			logger.info("Failed to enrich with user interests", t);
		}
	}
	
	/**
	 * Same scheme as enrichListItems, but type, project and id are read through each summary's
	 * object.
	 */
	public void enrichSummaries(String user, String projectKey, List<? extends TaggableObjectSummary> summaries) {
		if (summaries == null || summaries.isEmpty()) {
			return;
		}

		try {
			Map<String, Interest> interestsMap = new HashMap<>();
			TaggableType type = summaries.get(0).object.getTaggableType();
			for (TaggableObjectRefWithInterest object: dao.getUserInterestsForProjectAndType(user, type, projectKey)) {
				interestsMap.put(key(object), object);
			}
			
			for (TaggableObjectSummary summary: summaries) {
				String key = key(summary.object.getTaggableType(), summary.object.getProjectKey(), summary.object.getId());
				if (interestsMap.containsKey(key)) {
					summary.interest = interestsMap.get(key);
				}
			}
		} catch (Exception t) {
			logger.info("Failed to enrich with user interests", t);
		}
	}
	
	
	public List<String> getUsersWithStar_NT(TaggableType objectType, String projectKey,
			String objectId, String workspaceKey) throws Exception {
		return dao.getUsersWithStar(objectType, projectKey, objectId, workspaceKey);
	}
	
	/**
	 * Passes a null workspace key, so only the project-level interest of the object is looked up.
	 */
	public TaggableObjectWithUserInterest getObjectAndUserInterest_NT(AuthCtx authCtx, TaggableObject object) throws Exception{
		TaggableObjectWithUserInterest ret = new TaggableObjectWithUserInterest();
		ret.object = object;
		ret.interest = dao.getObjectAndUserInterest(authCtx.getIdentifier(), object.getTaggableType(), object.getProjectKey(), object.getId(), null);
		return ret;
	}
	
	public Interest getObjectAndUserInterest_NT(AuthCtx authCtx, TaggableType objectType, String projectKey,
			String objectId, String workspaceKey) throws Exception {
		return dao.getObjectAndUserInterest(authCtx.getIdentifier(), objectType, projectKey, objectId, workspaceKey);
	}

	/**
	 * Any dao failure yields null instead of an exception. It is logged at info level with the
	 * message chain only, without the stack trace.
	 */
	public Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, TaggableObject object) throws Exception {
		try {
			return dao.getObjectAndUserInterest(authCtx.getIdentifier(), object.getTaggableType(), 
				object.getProjectKey(), object.getId(), null);
		} catch (Exception e) {
			logger.info("Failed to get interests: " + ExceptionUtils.getMessageWithCauses(e));
			return null;
		}
	}
	
	public Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, TaggableType objectType, 
			String projectKey, String objectId, String workspaceKey) throws Exception {
		try {
			return dao.getObjectAndUserInterest(authCtx.getIdentifier(), objectType, projectKey, objectId, workspaceKey);
		} catch (Exception e) {
			logger.info("Failed to get interests: " + ExceptionUtils.getMessageWithCauses(e));
			return null;
		}
	}
	
	/**
	 * Delegates with a null workspace key, so only the project-level interest is looked up.
	 */
	public Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, TaggableType objectType, 
			String projectKey, String objectId) throws Exception{
		return getObjectAndUserInterest_noFail(authCtx, objectType, projectKey, objectId, null);
	}
	
	/**
	 * Static, so it is created once at class load and shared by the instance methods and the
	 * anonymous listeners.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.interest");
}
