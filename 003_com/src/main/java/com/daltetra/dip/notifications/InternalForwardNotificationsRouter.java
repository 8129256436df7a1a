/*
 * Turns raw backend events into derived events and publishes them back onto the same pub-sub
 * service. Object changes are mapped to project lifecycle events or to per-project list-change
 * events, and the list-change events are debounced. Discussion replies and commits are scanned for
 * user mentions, and each mentioned user gets one mention event, provided that user has access to
 * the project or workspace. Mention lookup and permission checks run inside a read transaction,
 * and the derived events are published only after that transaction has closed. init is marked
 * PostConstruct, so it runs once after the autowired services have been injected.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.AnalysesListChangedEvent;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.DatasetsListChangedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.NotebooksListChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectRefreshedEvent;
import com.daltetra.dip.server.notifications.backend.RecipesListChangedEvent;
import com.daltetra.dip.server.notifications.backend.ScenariosListChanged;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectsListChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.annotation.PostConstruct;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternalForwardNotificationsRouter implements NotificationsRouter {

    @Autowired
    private PubSubService pubSub;
    @Autowired
    private UsersService usersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permService;
    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;
    @Autowired
    private EnrichmentService enrichmentService;

    static Logger logger = Logger.getLogger("dku.notifications.forward");

    @PostConstruct
    @Override
    public void init() {
        logger.debug("Init internal forward router");

        pubSub.subscribe("object-change", (event) -> {
            final TaggableObjectChangedEvent evt = (TaggableObjectChangedEvent) event;
            // Create and duplicate share one project event, and git checkout and pull share one
            // refresh event; any action not listed falls to default and publishes nothing.
            switch (evt.action) {
                case PROJECT_CREATE:
                case PROJECT_DUPLICATE:
                    pubSub.publish(new ProjectCreatedEvent(evt.projectKey, evt.objectName));
                    break;
                case PROJECT_GIT_CHECKOUT:
                case PROJECT_GIT_PULL:
                    pubSub.publish(new ProjectRefreshedEvent(evt.projectKey, evt.objectName));
                    break;
                case PROJECT_DELETE:
                    pubSub.publish(new ProjectDeletedEvent(evt.projectKey, evt.objectName));
                    break;
                case ANALYSIS_CREATE:
                case ANALYSIS_DELETE:
                    // Creation and deletion of an analysis both produce the same list-changed
                    // event, because clients only need to know that the list is different.
                    publishWithDebounceIfNotDeletion(evt, new AnalysesListChangedEvent(evt.getProjectKey()), "analyses-list-changed");
                    break;
                case DATASET_CREATE:
                case DATASET_DELETE:
                case DATASET_RENAME:
                case MANAGED_FOLDER_CREATE:
                case MANAGED_FOLDER_DELETE:
                case STREAMING_ENDPOINT_CREATE:
                case STREAMING_ENDPOINT_DELETE:
                    publishWithDebounceIfNotDeletion(evt, new DatasetsListChangedEvent(evt.getProjectKey()), "datasets-list-changed");
                    break;
                case RECIPE_CREATE:
                case RECIPE_DELETE:
                case RECIPE_RENAME:
                    publishWithDebounceIfNotDeletion(evt, new RecipesListChangedEvent(evt.getProjectKey()), "recipes-list-changed");
                    break;
                case SCENARIO_CREATE:
                case SCENARIO_DELETE:
                    publishWithDebounceIfNotDeletion(evt, new ScenariosListChanged(evt.getProjectKey()), "scenarios-list-changed");
                    break;
                case JUPYTER_NOTEBOOK_CREATE:
                case JUPYTER_NOTEBOOK_DELETE:
                case SQL_NOTEBOOK_CREATE:
                case SQL_NOTEBOOK_DELETE:
                    publishWithDebounceIfNotDeletion(evt, new NotebooksListChangedEvent(evt.getProjectKey()), "notebooks-list-changed");
                    break;
                default:
                    break;
            }
        });

        pubSub.subscribe("discussion-reply", (event) -> {
            final DiscussionReplyEvent evt = (DiscussionReplyEvent) event;
            // A Set collapses repeated mentions, so a user named twice in one reply still gets a
            // single mention event.
            Set<String> toBeNotified = new HashSet<>();

            // Enrichment, the mention lookup and the permission checks all read inside this one
            // transaction, which closes before any publish below.
            try (Transaction t = transactionService.beginRead()) {
                enrichmentService.enrich(evt);

                for (String mentionedUser : usersService.getMentions(evt.text)) {
                    // The reply's own author is skipped, so self-mentions never notify.
                    if (!mentionedUser.equals(evt.user)) {
                        if (isAuthorized(mentionedUser, evt.projectKey, evt.workspaceKey)) {
                            toBeNotified.add(mentionedUser);
                        }
                    }
                }
            }

            // Re-enter the pub-sub out of the transaction
            // toBeNotified is a Set so no duplicates
            for (String mentionedUser : toBeNotified) {
                // Each mentioned user gets a separate event that carries the same reply fields
                // plus its own deepCopy of the details.
                pubSub.publish(new DiscussionMentionEvent(
                    evt.text, evt.user, evt.objectType, evt.projectKey, evt.workspaceKey, evt.objectId,
                    evt.discussionId, mentionedUser, evt.details.deepCopy()
                ));
            }
        });

        pubSub.subscribe("commit", (event) -> {
            final CommitEvent evt = (CommitEvent) event;
            Set<String> toBeNotified = new HashSet<>();

            try (Transaction t = transactionService.beginRead()) {
                for (String mentionedUser : usersService.getMentions(evt.getMessage())) {
                    if (!mentionedUser.equals(evt.getUserLogin())) {
                        // Commits have no workspace, so passing null means project access alone
                        // decides whether a mentioned user is told.
                        if (isAuthorized(mentionedUser, evt.getProjectKey(), null)) {
                            toBeNotified.add(mentionedUser);
                        }
                    }
                }
            }

            // Re-enter the pub-sub out of the transaction
            // toBeNotified is a Set so no duplicates
            for (String mentionedUser : toBeNotified) {
                pubSub.publish(new CommitMentionEvent(
                    evt.getMessage(), evt.getUserLogin(), evt.getProjectKey(), mentionedUser));
            }
        });

        logger.debug("Done init internal forward router");
    }

    private void publishWithDebounceIfNotDeletion(TaggableObjectChangedEvent origEvt, TaggableObjectsListChangedEvent listEvt, String listEvtName) {
        // The key combines the list event name and the project, for example
        // datasets-list-changed___P1 for project P1. Dataset, managed folder and streaming
        // endpoint changes in P1 therefore all share one debounce key, while other projects and
        // other list types keep separate keys.
        String key = listEvtName + "___" + origEvt.getProjectKey();
        // When the change comes from deleting the whole project, no list update is sent, since the
        // project itself is going away.
        if (!origEvt.isProjectDeletion) {
            pubSub.publishWithDebounce(key, listEvt, 1000);
        } else {
            logger.info("Project itself is being deleted, not sending list update notif");
        }
    }

    /**
     * Decides whether a user may see a mention. A non-blank workspace key decides the answer by
     * itself through workspace READ privilege. If both keys are blank the answer is true.
     * Otherwise any project access is enough. For example, an empty workspace key with project P1
     * checks only access to P1.
     */
    private boolean isAuthorized(String user, String projectKey, String workspaceKey) {
        try {
            AuthCtx authCtx = authCtxCreationService.create(user);

            if (!StringUtils.isBlank(workspaceKey)) {
                return workspacePermissionsService.hasWorkspacePrivileges(authCtx, workspaceKey, Privileges.WorkspaceLevelPrivilegeType.READ);
            }
            if (StringUtils.isBlank(projectKey)) {
                return true;
            }
            return permService.hasAnyProjectAccess(authCtx, projectKey);
        } catch (Exception e) {
            logger.error("Failed to get user permissions", e);
            return false;
        }
    }
}
