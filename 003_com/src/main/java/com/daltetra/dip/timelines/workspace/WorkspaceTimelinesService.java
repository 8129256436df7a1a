/*
 * Records workspace timeline entries and reads them back with creation and last-modification
 * information. push either merges a new item into the latest stored entry for the same object or
 * inserts it, and then publishes an event on the pub/sub service. Reads take a page from the
 * internal timeline store, enrich each item inside a read transaction, and derive "last modified"
 * from the page's first item and "created" from the earliest entry for the workspace object. The
 * constructor autowires the instance, so injected fields are set even when it is created with new.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.WorkspaceTimelineItemEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkspaceTimelinesService {

    /**
     * 3600 * 12 * 1000 = 43,200,000 ms, which is 12 hours; it fits in int arithmetic before
     * widening to long.
     */
    private static final long MAX_TIME_DIFF_TO_COLLAPSE = 3600 * 12 * 1000;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private UsersService usersService;
    @Autowired
    private WorkspaceTimelinesInternalDB timelinesInternalDB;
    @Autowired
    private EnrichmentService enrichmentService;

    public WorkspaceTimelinesService() {
        // Injects the @Autowired fields when the class is instantiated directly rather than by the
        // container.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The event is published only after the database write succeeds; a CodedSQLException from the
     * write skips publishing.
     */
    public void push(WorkspaceTimelineItem ti) throws CodedSQLException {
        updateTimelineDB(ti);

        pubSub.publish(new WorkspaceTimelineItemEvent(ti));
    }

    public WorkspaceTimelineWithVersioning getWorkspaceTimeline_NT(String workspaceKey, int from, int limit) throws CodedSQLException, IOException {
        WorkspaceTimelineWithVersioning ret = timelinesInternalDB.getForWorkspace(workspaceKey, from, limit);
        WorkspaceTimelineItem firstForObject = timelinesInternalDB.getFirstForObject(workspaceKey, ITaggingService.TaggableType.WORKSPACE, WorkspaceTimelineItem.WORKSPACES_FAKE_PROJECT_KEY, workspaceKey);
        // Enrichment and the user lookups in updateTimelineWithModifiedAndCreation run inside one
        // read transaction, which closes even if one of them throws.
        try (Transaction ignored = transactionService.beginRead()) {
            for (WorkspaceTimelineItem ti : ret.items) {
                // A failure to enrich one item is logged at info level and leaves that item as
                // stored, so the rest of the page is still returned.
                try {
                    enrichmentService.enrich(ti);
                } catch (Exception e) {
                    logger.info("Failed to enrich workspace timeline item: " + ti, e);
                }
            }
            updateTimelineWithModifiedAndCreation(ret, firstForObject);
        }
        return ret;
    }

    public long getWorkspaceLastModification_NT(String workspaceKey) throws CodedSQLException {
        WorkspaceTimelineItem item = timelinesInternalDB.getLatest(workspaceKey);
        // Returns -1 when the workspace has no timeline entry at all.
        return item == null ? -1 : item.time;
    }

    public long getWorkspaceLastModificationForUser_NT(String workspaceKey, String userId) throws CodedSQLException {
        WorkspaceTimelineItem item = timelinesInternalDB.getLatestForUser(workspaceKey, userId);
        return item == null ? -1 : item.time;
    }

    private void updateTimelineDB(WorkspaceTimelineItem ti) throws CodedSQLException {
        // Fetches the most recent entry for the same workspace, object type, project key and
        // object id, so merging only ever happens within one object's history.
        WorkspaceTimelineItem latest = timelinesInternalDB.getLatestForObject(ti.workspaceKey, ti.objectType, ti.projectKey, ti.objectId);
        if (collapse(ti, latest)) {
            logger.debugV("Collapse workspace timeline item %s", ti);
            // Calls update instead of insert, so a merged action does not add a new row.
            timelinesInternalDB.update(ti);
        } else {
            logger.debugV("Add workspace timeline item %s", ti);
            timelinesInternalDB.insert(ti);
        }
    }

    private void updateTimelineWithModifiedAndCreation(WorkspaceTimelineWithVersioning ret, WorkspaceTimelineItem firstForObject) throws IOException {
        if (!ret.items.isEmpty()) {
            // Uses the page's first item as the latest change; an empty page leaves lastModifiedBy
            // and lastModifiedOn untouched.
            ret.lastModifiedBy = usersService.getPublicUser(ret.items.get(0).user);
            ret.lastModifiedOn = ret.items.get(0).time;
        }

        // With no stored entry for the workspace object, createdBy and createdOn stay unset.
        if (firstForObject != null) {
            ret.createdBy = usersService.getPublicUser(firstForObject.user);
            ret.createdOn = firstForObject.time;
        }
    }

    public static class WorkspaceTimelineWithVersioning extends HeadWithVersioningInfo {
        public List<WorkspaceTimelineItem> items = new ArrayList<>();
    }

    /**
     * Example: the same user performs WORKSPACE_OBJECT_ADD on one object at 10:00 and again at
     * 15:00; the gap of 5 hours is under 12, so the second item is merged. WORKSPACE_USER_ADD is
     * never collapsable, and a 13-hour gap also gives false. StringUtils.equals treats two null
     * users as equal.
     */
    private static boolean collapse(WorkspaceTimelineItem a, WorkspaceTimelineItem b) {
        return a != null && b != null &&
                a.action == b.action && a.action.isCollapsable() && !a.action.isRenaming() &&
                StringUtils.equals(a.user, b.user) && Math.abs(a.time - b.time) < MAX_TIME_DIFF_TO_COLLAPSE;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines");
}
