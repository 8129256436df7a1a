/*
 * Subscribes at startup to pub-sub topics about objects, projects, workspaces, memberships,
 * invitations and users, and turns each event into timeline bookkeeping. Most handlers build a
 * timeline item from the event, enrich it inside a short read transaction and then push it to the
 * project or workspace timeline service. Other handlers act on the timeline stores directly: they
 * create or drop a project's or workspace's timeline, relabel history on renames and deletes, or
 * flag a deleted user. All handlers share the injected services and are registered once, in init.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceCreatedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceDeletedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceInvitationChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceLinkChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceMembershipChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceTimelineItemEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.timelines.workspace.WorkspaceTimelineItem;
import com.daltetra.dip.timelines.workspace.WorkspaceTimelinesInternalDB;
import com.daltetra.dip.timelines.workspace.WorkspaceTimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance of this bean and injects the fields below before init runs.
 */
@Service
public class TimelineNotificationsRouter implements NotificationsRouter {
    /**
     * Used to register every handler and, for workspace creation only, to publish the newly stored
     * item.
     */
    @Autowired private PubSubService pubSub;

    /**
     * Project timeline store, written directly for renames, deletes, project creation and removal,
     * and user deletion, while timelinesService.push stores new items.
     */
    @Autowired private TimelinesInternalDB timelinesDB;
    @Autowired private TimelinesService timelinesService;
    @Autowired private TransactionService transactionService;
    @Autowired private EnrichmentService enrichmentService;

    @Autowired private ProjectsService projectsService;

    /**
     * Workspace counterpart of timelinesDB, used to create and drop a workspace's timeline.
     */
    @Autowired private WorkspaceTimelinesInternalDB workspaceTimelinesDB;
    @Autowired private WorkspaceTimelinesService workspaceTimelinesService;

    @Autowired private UsersService usersService;

    @Autowired private WorkspacesService workspacesService;

    private static final DKULogger logger = DKULogger.getLogger("dku.notifications.timeline");

    @Override
    @PostConstruct
    public void init() {
        logger.debug("Init timelines router");

        pubSub.subscribe("object-change", new DSSEventListener<TaggableObjectChangedEvent>() {
            @Override
            public void on(TaggableObjectChangedEvent evt) {
                logger.debug("TimelinesService notified of object changed ("+evt.action+"): "+ evt.projectKey + "." + evt.objectId + "." + evt.workspaceKey + " (" + evt.objectType+")");

                // Project removal is handled by the project-deleted handler, which drops the whole
                // project timeline, so no item is recorded here.
                if (evt.action == TaggableObjectChangedEvent.ActionType.PROJECT_DELETE) {
                    return;
                }

                // Computed outside the try; the helper catches its own errors and answers false,
                // so a failed lookup still records the event.
                boolean projectIsTemporaryAppInstance = isTemporaryAppInstance_NT(evt.projectKey);

                try {
                    TimelineItem ti;

                    // RENAME EVENT: we have to manually update all previous timeline items under the old name
                    if (evt.action == TaggableObjectChangedEvent.ActionType.DATASET_RENAME || evt.action == TaggableObjectChangedEvent.ActionType.RECIPE_RENAME) {
                        logger.info("Rename " + evt.objectType + ": " + evt.objectId + " -> " + evt.newObjectId);
                        // Items already under the new id are dropped before relabelling, so the
                        // new id holds only the renamed history. Example: renaming "a" to "b"
                        // removes old "b" items, relabels "a" items as "b", then adds a rename
                        // item for "b".
                        timelinesDB.deleteObject(evt.objectType, evt.projectKey, evt.newObjectId);
                        timelinesDB.changeObjectId(evt.projectKey, evt.objectType, evt.objectId, evt.newObjectId);
                        ti = new TimelineItem(evt.user, evt.action, evt.projectKey, evt.objectType, evt.newObjectId, evt.workspaceKey).withDetails(evt.details);
                    }

                    // DELETE: we have to manually update all previous timeline items to indicate that they pertain to a deleted object
                    else if (evt.action == TaggableObjectChangedEvent.ActionType.DATASET_DELETE || evt.action == TaggableObjectChangedEvent.ActionType.RECIPE_DELETE) {
                        // Example: deleting "orders" relabels its history to "orders (deleted)",
                        // and the new delete item uses the same id so it stays grouped with that
                        // history.
                        timelinesDB.changeObjectId(evt.projectKey, evt.objectType, evt.objectId, evt.objectId + " (deleted)");
                        ti = new TimelineItem(evt.user, evt.action, evt.projectKey, evt.objectType, evt.objectId + " (deleted)", evt.workspaceKey).withDetails(evt.details);
                    }

                    else {
                        // On object creation (other than a project), drop any older timeline items stored under the same object id
                        boolean duplicatedObjectIsOfficial = !projectIsTemporaryAppInstance && evt.action.isCreation() && evt.action != TaggableObjectChangedEvent.ActionType.PROJECT_CREATE;
                        if (duplicatedObjectIsOfficial) {
                            timelinesDB.deleteObject(evt.objectType, evt.projectKey, evt.objectId);
                        }
                        ti = new TimelineItem(evt.user, evt.action, evt.projectKey, evt.objectType, evt.objectId, evt.workspaceKey).withDetails(evt.details);
                    }

                    // Events of temporary app instances should not be registered in timelines
                    if (projectIsTemporaryAppInstance) {
                        return;
                    }

                    // The read transaction covers only enrichment and is closed before push runs.
                    try (Transaction t = transactionService.beginRead()) {
                        // Data enrichment
                        enrichmentService.enrich(ti);
                    }

                    // DB storage
                    timelinesService.push(ti);
                } catch (Exception e) {
                    // Failures are logged and swallowed, so one bad event does not propagate out
                    // of the listener.
                    logger.error("Failed to store event to timeline", e);
                }
            }
        });

        pubSub.subscribe("workspace-item-changed", event -> {
            // The topic is expected to carry this event type; any other type fails this cast with
            // a ClassCastException.
            WorkspaceObjectChangedEvent evt = (WorkspaceObjectChangedEvent) event;
            // Flagged events are dropped before logging or any store access.
            if (evt.ignoreInTimeline) {
                return;
            }
            logger.debugV("TimelinesService notified of workspace item changed: %s", evt);

            try {
                // toAction maps the event category to a workspace action, falling back to
                // WORKSPACE_UNKNOWN.
                WorkspaceTimelineItem ti = new WorkspaceTimelineItem(evt.user, toAction(evt.action), evt.workspaceKey, evt.objectType, evt.objectProjectKey, evt.objectId);

                try (Transaction ignored = transactionService.beginRead()) {
                    // Data enrichment
                    enrichmentService.enrich(ti);
                }

                // DB storage
                workspaceTimelinesService.push(ti);
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("workspace-link-changed", event -> {
            WorkspaceLinkChangedEvent evt = (WorkspaceLinkChangedEvent) event;
            logger.debugV("TimelinesService notified of workspace link changed: %s", evt);

            try {
                // A link has no project, so the fixed placeholder project key is used and the link
                // URL serves as the object id, with the link name kept as display name.
                WorkspaceTimelineItem ti = new WorkspaceTimelineItem(evt.user, toAction(evt.action), evt.workspaceKey, ITaggingService.TaggableType.WORKSPACE_LINK, "$$$WORKSPACES$$$", evt.linkUrl);
                ti.details.addProperty("objectDisplayName", evt.linkName);

                try (Transaction ignored = transactionService.beginRead()) {
                    // Data enrichment
                    enrichmentService.enrich(ti);
                }

                // DB storage
                workspaceTimelinesService.push(ti);
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("workspace-story-changed", event -> {
            WorkspaceDatastoryChangedEvent evt = (WorkspaceDatastoryChangedEvent) event;
            logger.debugV("TimelinesService notified of workspace story changed: %s", evt);

            try {
                // Skip events flagged to be ignored in timelines
                if (evt.ignoreInTimeline) {
                    return;
                }
                // The story id is the object id, under the same placeholder project key as links.
                WorkspaceTimelineItem ti = new WorkspaceTimelineItem(evt.user, toAction(evt.action), evt.workspaceKey, ITaggingService.TaggableType.WORKSPACE_STORY, "$$$WORKSPACES$$$", evt.id);
                ti.details.addProperty("objectDisplayName", evt.title);

                try (Transaction ignored = transactionService.beginRead()) {
                    // Data enrichment
                    enrichmentService.enrich(ti);
                }

                // DB storage
                workspaceTimelinesService.push(ti);
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("workspace-created", event -> {
            WorkspaceCreatedEvent evt = (WorkspaceCreatedEvent) event;
            logger.debugV("TimelinesService notified of workspace created: %s", evt);

            // Built outside the try, so a failure while building it is not caught here.
            WorkspaceTimelineItem ti = new WorkspaceTimelineItem(
                    evt.getUserLogin(),
                    WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_CREATE,
                    evt.getWorkspaceKey());
            JsonObject details = new JsonObject();
            details.addProperty("objectDisplayName", evt.workspaceDisplayName);
            ti.withDetails(details);

            try {
                // DB storage
                workspaceTimelinesDB.createWorkspace(evt.workspaceKey);
                workspaceTimelinesService.push(ti);

                // Push notification
                pubSub.publish(new WorkspaceTimelineItemEvent(ti));
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("workspace-deleted", event -> {
            WorkspaceDeletedEvent evt = (WorkspaceDeletedEvent) event;
            logger.debugV("TimelinesService notified of workspace deleted: %s", evt);

            // No try here, so a store failure propagates to the pub-sub caller.
            workspaceTimelinesDB.deleteForWorkspace(evt.workspaceKey);
        });

        pubSub.subscribe("workspace-membership-changed", event -> {
            WorkspaceMembershipChangedEvent evt = (WorkspaceMembershipChangedEvent) event;
            logger.debugV("TimelinesService notified of workspace created: %s", evt);

            WorkspaceTimelineItem ti;
            // Only additions and removals become timeline items.
            switch (evt.action) {
                case ADDED:
                    ti = new WorkspaceTimelineItem(
                            evt.getUserLogin(),
                            WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_USER_ADD,
                            evt.getWorkspaceKey());
                    break;
                case REMOVED:
                    ti = new WorkspaceTimelineItem(
                            evt.getUserLogin(),
                            WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_USER_REMOVE,
                            evt.getWorkspaceKey());
                    break;
                default:
                    // Other membership actions are not recorded
                    return;
            }

            JsonObject details = new JsonObject();
            // A membership concerns either a user or a group; for a user the display name falls
            // back to the login when no public user is found.
            if (evt.user != null) {
                PublicUser publicUser = usersService.getPublicUser(evt.user);
                details.addProperty("workspaceUser", evt.user);
                details.addProperty("workspaceMembership", "user");
                details.addProperty("workspaceUserDisplayName", publicUser != null ? publicUser.displayName : evt.user);
            } else {
                details.addProperty("workspaceGroup", evt.group);
                details.addProperty("workspaceMembership", "group");
            }

            ti.withDetails(details);

            try {
                // DB storage
                workspaceTimelinesService.push(ti);
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("workspace-invitation-changed", event -> {
            WorkspaceInvitationChangedEvent evt = (WorkspaceInvitationChangedEvent) event;
            logger.debugV("TimelinesService notified of workspace email invitation changed: %s", evt);

            WorkspaceTimelineItem ti;
            // Only invitation creation and deletion are recorded; other actions return without
            // storing anything.
            switch (evt.getAction()) {
                case CREATED:
                    ti = new WorkspaceTimelineItem(
                            evt.getUserLogin(),
                            WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_USER_INVITATION_ADD,
                            evt.getWorkspaceKey());
                    break;
                case DELETED:
                    ti = new WorkspaceTimelineItem(
                            evt.getUserLogin(),
                            WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_USER_INVITATION_REMOVE,
                            evt.getWorkspaceKey());
                    break;
                default:
                    return;
            }

            JsonObject details = new JsonObject();
            // Only the first address is recorded, and the list must be non-empty, since get(0)
            // runs before the try block below.
            details.addProperty("workspaceUserEmail", evt.getEmails().get(0));
            ti.withDetails(details);

            try {
                // DB storage
                workspaceTimelinesService.push(ti);
            } catch (Exception e) {
                logger.error("Failed to store event to timeline", e);
            }
        });

        pubSub.subscribe("project-deleted", new DSSEventListener<ProjectDeletedEvent>() {
            @Override
            public void on(ProjectDeletedEvent evt) {
                // Drops the whole project timeline; no try, so failures propagate to the pub-sub
                // caller.
                timelinesDB.deleteForProject(evt.projectKey);
            }
        });

        pubSub.subscribe("project-created", new DSSEventListener<ProjectCreatedEvent>() {
            @Override
            public void on(ProjectCreatedEvent evt) {
                try {
                    // Sets up the timeline for a new project so later object events have somewhere
                    // to be stored.
                    timelinesDB.createProject(evt.projectKey);
                } catch (Exception e) {
                    logger.error("Failed to create project timeline", e);
                }
            }
        });

        // A second listener on the workspace-created topic; it too calls createWorkspace for the
        // same key, with its own error message.
        pubSub.subscribe("workspace-created", event -> {
            WorkspaceCreatedEvent evt = (WorkspaceCreatedEvent) event;
            try {
                workspaceTimelinesDB.createWorkspace(evt.workspaceKey);
            } catch (Exception e) {
                logger.error("Failed to create workspace timeline", e);
            }
        });

        pubSub.subscribe("user-edited", new DSSEventListener<UserChangedEvent>() {
            @Override
            public void on(UserChangedEvent evt) {
                // Only user deletion affects timelines; other user edits are ignored.
                if (evt.action == UserChangedEvent.ActionType.DELETED) {
                    try {
                        List<SerializedProject> projects;
                        // All projects are listed in a read transaction that is closed before the
                        // timelines are updated.
                        try (Transaction t = transactionService.beginRead()) {
                            projects = projectsService.listAllUnsafe();
                        }
                        List<String> projectKeys = new ArrayList<>(projects.size());
                        for (SerializedProject project : projects) {
                            projectKeys.add(project.projectKey);
                        }

                        // Marks the user's entries as belonging to a deleted user across every
                        // listed project in one call.
                        timelinesDB.flagDeletedUser(projectKeys, evt.getUserLogin());
                    } catch (Exception e) {
                        logger.error("Failed to delete user from timelines", e);
                    }
                }
            }
        });

        logger.debug("Done init timelines router");
    }

    /**
     * Check whether a project is a temporary application instance, which must not be registered in timelines
     */
    private boolean isTemporaryAppInstance_NT(String projectKey) {
        try {
            try (Transaction ignored = transactionService.beginRead()) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                return project != null && Boolean.TRUE.equals(project.isTemporaryAppInstance);
            }
        } catch (Exception e) {
            logger.warn("Failed to determine whether project " + projectKey + " is a temporary application instance", e);
            return false;
        }
    }

    /**
     * ADDED, REMOVED and DELETED map to their workspace object actions; any other category gives
     * WORKSPACE_UNKNOWN, and a null category throws a NullPointerException at the switch.
     */
    private static WorkspaceTimelineItem.WorkspaceActionType toAction(WorkspaceObjectChangedEvent.ActionCategory action) {
        switch (action) {
            case ADDED:
                return WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_OBJECT_ADD;
            case REMOVED:
                return WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_OBJECT_REMOVE;
            case DELETED:
                return WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_OBJECT_DELETE;
            default:
                return WorkspaceTimelineItem.WorkspaceActionType.WORKSPACE_UNKNOWN;
        }
    }
}
