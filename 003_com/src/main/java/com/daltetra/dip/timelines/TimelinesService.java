/*
 * Records timeline items and reads them back for objects, projects and wikis. A push stores the
 * item through updateTimelineDB, which either collapses it into the latest item for the same
 * object or inserts it, and then optionally publishes a TimelineItemEvent. Each read path fetches
 * a page of items, the contributor logins and the first item for the target. Inside a read
 * transaction it then enriches each item, derives creation and last-modified info, and resolves
 * logins to public users. Most single-item getters catch exceptions, log them and return null,
 * empty or default values instead of throwing.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimelinesService {

    private static final boolean SEND_NOTIFICATION = true;
    /**
     * Computed in int arithmetic; 43,200,000 fits comfortably below Integer.MAX_VALUE. The
     * comparison in collapse is strict, so two items exactly 12 hours apart are not collapsed.
     */
    private static long MAX_TIME_DIFF_TO_COLLAPSE = 12 * 3600 * 1000; // 12 hours or 43200000 millisec

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private UsersService usersService;

    @Autowired
    private TimelinesInternalDB timelinesDB;

    @Autowired
    private EnrichmentService enrichmentService;

    /**
     * Asks SpringUtils to autowire this instance, so its fields are filled even when the object is
     * created with new.
     */
    public TimelinesService() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Record an item in the timeline and send a notification
     * @throws CodedSQLException
     */
    public void push(TimelineItem ti) throws CodedSQLException {
        push(ti, SEND_NOTIFICATION);
    }

    /**
     * Do not send notification 
     * @throws CodedSQLException
     */
    public void pushWithoutNotification(TimelineItem ti) throws CodedSQLException {
        push(ti, !SEND_NOTIFICATION);
    }
    
    /**
     * Storage comes before publishing. If updateTimelineDB throws, no notification goes out for an
     * item that was not recorded.
     */
    private void push(TimelineItem ti, boolean sendNotification) throws CodedSQLException {
        updateTimelineDB(ti);
        if (!sendNotification) {
            return;
        }
        // Publish the notification
        pubSub.publish(new TimelineItemEvent(ti));
    }

    /**
     * Looks up the newest stored item for the same type, project and object, then either calls
     * update or insert. For example, a collapsable action by the same user on the same object 2
     * hours after the previous one goes to update; 13 hours after, it goes to insert.
     */
    private void updateTimelineDB(TimelineItem ti) throws CodedSQLException {
        TimelineItem latest = timelinesDB.getLatestForObject(ti.objectType, ti.projectKey, ti.objectId);

        if (collapse(ti, latest)) {
            logger.debug("Collapse timeline item " + ti.action + " (projectKey=" + ti.projectKey + " objectId=" + ti.objectId + ")");
            timelinesDB.update(ti);
        } else {
            logger.debug("Add timeline item " + ti.action + " (projectKey=" + ti.projectKey + " objectId=" + ti.objectId + ")");
            timelinesDB.insert(ti);
        }
    }

    /**
     * Versioning head extended with the page of items and the contributors. Both lists start
     * empty, so the error fallback in getObjectTimeline_NT can still be iterated.
     */
    public static class TimelineWithVersioning extends HeadWithVersioningInfo {

        public List<PublicUser> allContributors = new ArrayList<>();
        public List<TimelineItem> items = new ArrayList<>();
    }

    public TimelineWithVersioning getObjectTimeline_NT(TaggableObject object, int from, int limit) {
        return getObjectTimeline_NT(object.getTaggableType(), object.getProjectKey(), object.getId(), object.creationTag, object.versionTag, from, limit);
    }

    /**
     * Any exception makes this return an empty result, so a failure looks the same as an empty
     * timeline except in the log.
     */
    public TimelineWithVersioning getObjectTimeline_NT(TaggableType objectType, String projectKey, String objectId, VersionTag creationTag, VersionTag versionTag, int from, int limit) {
        try {
            TimelineWithVersioning ret = new TimelineWithVersioning();

            ret.items = timelinesDB.getForObject(objectType, projectKey, objectId, from, limit);
            List<String> contributors = timelinesDB.getContributorsForObject(objectType, projectKey, objectId);
            // Fetched separately because the requested page may not contain the object's first
            // item.
            TimelineItem firstForObject = timelinesDB.getFirstForObject(objectType, projectKey, objectId);

            try (Transaction t = transactionService.beginRead()) {

                for (TimelineItem ti : ret.items) {
                    // A failure to enrich one item is logged at info level and skipped, so one bad
                    // item does not drop the whole page.
                    try {
                        enrichmentService.enrich(ti);
                    } catch (Exception e) {
                        logger.info("Failed to enrich timeline item", e);
                    }
                }

                // Without timeline items, a Jupyter notebook still gets dates and authors from its
                // notebook listing entry, if one exists.
                if (!ret.items.isEmpty()) {
                    updateTimelineWithModifiedAndCreation(ret, firstForObject);
                } else if (objectType == TaggableType.JUPYTER_NOTEBOOK) {
                    JupyterService jupyterService = SpringUtils.getBean(JupyterService.class);
                    JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(projectKey, objectId);
                    if (notebook != null) {
                        ret.lastModifiedOn = notebook.lastModifiedOn;
                        if (notebook.creationTag != null) {
                            ret.createdOn = notebook.creationTag.getLastModifiedOn();
                        }
                        if (!StringUtils.isBlank(notebook.creator)) {
                            ret.createdBy = usersService.getPublicUser(notebook.creator);
                        }
                        if (notebook.versionTag != null && !StringUtils.isBlank(notebook.versionTag.getLastAuthor())) {
                            ret.lastModifiedBy = usersService.getPublicUser(notebook.versionTag.getLastAuthor());
                        }
                    }
                }
                // Falls back to the object's version tags when neither the timeline nor the
                // notebook gave an author with a login.
                if ((ret.createdBy == null || ret.createdBy.login == null) && creationTag != null) {
                    ret.createdBy = usersService.getPublicUser(creationTag.getLastAuthor());
                }
                if ((ret.lastModifiedBy == null || ret.lastModifiedBy.login == null) && versionTag != null) {
                    ret.lastModifiedBy = usersService.getPublicUser(versionTag.getLastAuthor());
                }
                for (String login: contributors) {
                    ret.allContributors.add(usersService.getPublicUser(login));
                }
            }

            return ret;
        } catch (Exception e) {
            logger.error("Failed to get object timeline ", e);
            return new TimelineWithVersioning();
        }
    }

    public ProjectTimeline getProjectTimeLineForExport_NT(String projectKey) throws CodedSQLException {
        return timelinesDB.getForProjectExport(projectKey);
    }

    /**
     * Unlike the object variant, exceptions propagate to the caller. The first item is looked up
     * with the project key as both the project and the object id.
     */
    public TimelineWithVersioning getProjectTimeline_NT(String projectKey, int from, int limit) throws CodedSQLException, IOException {
        TimelineWithVersioning ret = timelinesDB.getForProject(projectKey, from, limit);
        List<String> contributors = timelinesDB.getContributors(projectKey);
        TimelineItem firstForObject = timelinesDB.getFirstForObject(TaggableType.PROJECT, projectKey, projectKey);

        try (Transaction t = transactionService.beginRead()) {

            for (TimelineItem ti : ret.items) {
                try {
                    enrichmentService.enrich(ti);
                } catch (Exception e) {
                    logger.info("Failed to enrich timeline item", e);
                }
            }

            updateTimelineWithModifiedAndCreation(ret, firstForObject);
            for (String login: contributors) {
                ret.allContributors.add(usersService.getPublicUser(login));
            }
        }

        return ret;
    }

    /**
     * Same flow as the project timeline. The creation info comes from the ARTICLE item keyed by
     * the project key.
     */
    public TimelineWithVersioning getWikiTimeline_NT(String projectKey, int from, int limit) throws CodedSQLException, IOException {
        TimelineWithVersioning ret = timelinesDB.getForWiki(projectKey, from, limit);
        List<String> contributors = timelinesDB.getContributorsForWiki(projectKey);
        TimelineItem firstForObject = timelinesDB.getFirstForObject(TaggableType.ARTICLE, projectKey, projectKey);

        try (Transaction t = transactionService.beginRead()) {

            for (TimelineItem ti : ret.items) {
                try {
                    enrichmentService.enrich(ti);
                } catch (Exception e) {
                    logger.info("Failed to enrich timeline item", e);
                }
            }

            updateTimelineWithModifiedAndCreation(ret, firstForObject);
            for (String login: contributors) {
                ret.allContributors.add(usersService.getPublicUser(login));
            }
        }

        return ret;
    }

    public Map<TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(List<String> projectKeys) {
        try {
            return timelinesDB.getCreationAndUpdateInfoForAllObjects(projectKeys);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return new HashMap<>();
        }
    }

    /**
     * Four outcomes. With both items, it fills creation from the first item and modification from
     * the latest. With only the latest, that item supplies both. With only the first,
     * lastModifiedBy stays an empty user. With neither, it logs and returns null. On an exception
     * it returns whatever head was filled so far.
     */
    public HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectRef tor) {
        HeadWithVersioningInfo head = new HeadWithVersioningInfo();
        try {
            TimelineItem first = timelinesDB.getFirstForObject(tor.type, tor.projectKey, tor.id);
            TimelineItem latest = timelinesDB.getLatestForObject(tor.type, tor.projectKey, tor.id);

            head.createdBy = new PublicUser();
            if (first != null) {
                head.createdBy.login = first.user;
                head.createdOn = first.time;
            }

            head.lastModifiedBy = new PublicUser();
            if (latest != null) {

                head.lastModifiedBy.login = latest.user;
                head.lastModifiedOn = latest.time;
                if (first == null) {
                    head.createdOn = latest.time;
                    head.createdBy.login = latest.user;
                }
                return head;

            } else if (first != null) {
                return head;
            } else {
                logger.errorV("Failed to read timeline for object %s in project %s", tor.id, tor.projectKey);
                return null;
            }
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return head;
        }
    }

    public TimelineItem getFirstForObjectNoCache(TaggableType objectType, String projectKey, String objectId) {
        try {
            return timelinesDB.getFirstForObjectNoCache(objectType, projectKey, objectId);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return null;
        }
    }

    public TimelineItem getFirstForObject(TaggableType objectType, String projectKey, String objectId) {
        try {
            return timelinesDB.getFirstForObject(objectType, projectKey, objectId);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return null;
        }
    }

    public TimelineItem getLatestForObject(TaggableType objectType, String projectKey, String objectId) {
        try {
            return timelinesDB.getLatestForObject(objectType, projectKey, objectId);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return null;
        }
    }

    public TimelineItem getLatestForObjectAndUser(TaggableType objectType, String projectKey, String objectId, String user) {
        try {
            return timelinesDB.getLatestForObjectAndUser(objectType, projectKey, objectId, user);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return null;
        }
    }

    /**
     * On failure both sides of the pair are null, which callers cannot tell apart from a project
     * with no items.
     */
    public Pair<TimelineItem, TimelineItem> getLatestForProjectAndLatestForProjectAndUser(String projectKey, String user) {
        try {
            return timelinesDB.getLatestForProjectAndLatestForProjectAndUser(projectKey, user);
        } catch (Exception e) {
            logger.error("Failed to read timeline", e);
            return new Pair<>(null, null);
        }
    }

    /**
     * Has no exception handling, unlike getContributors, so storage errors reach callers of the
     * public overload.
     */
    private List<String> getContributorsForObject(TaggableType objectType, String projectKey, String objectId) {
        return timelinesDB.getContributorsForObject(objectType, projectKey, objectId);
    }

    public List<String> getContributorsForObject(TaggableObjectRef tor) {
        return getContributorsForObject(tor.type, tor.projectKey, tor.id);
    }

    public Map<TaggableObjectRef, Collection<String>> getContributorsForAllObjects(List<String> projectKeys) {
        return timelinesDB.getContributorsForAllObjects(projectKeys);
    }

    public List<String> getContributors(String projectKey) {
        try {
            return timelinesDB.getContributors(projectKey);
        } catch (Exception t) {
            logger.error("Failed to read timeline", t);
            return new ArrayList<>();
        }
    }

    /**
     * Order-independent because of Math.abs. Items collapse only when they share the action and
     * user and the action is collapsable, not a rename and not a share. A null on either side
     * never collapses.
     */
    private boolean collapse(TimelineItem a, TimelineItem b) {
        return a != null && b != null && 
                a.action == b.action && 
                a.action.isCollapsable() &&
                !a.action.isRenaming() &&
                !a.action.isShared() &&
                StringUtils.equals(a.user, b.user) && 
                Math.abs(a.time - b.time) < MAX_TIME_DIFF_TO_COLLAPSE;
    }

    /**
     * Treats the first item of the page as the latest change. When from skips the newest items,
     * last-modified therefore reflects the start of the requested page. Creation info is
     * overwritten only when a first item exists.
     */
    private void updateTimelineWithModifiedAndCreation(TimelineWithVersioning ret, TimelineItem firstForObject) throws IOException {
        if (!ret.items.isEmpty()) {
            ret.lastModifiedBy = usersService.getPublicUser(ret.items.get(0).user);
            ret.lastModifiedOn = ret.items.get(0).time;
        }
        if (firstForObject != null) {
            ret.createdBy = usersService.getPublicUser(firstForObject.user);
            ret.createdOn = firstForObject.time;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines");
}
