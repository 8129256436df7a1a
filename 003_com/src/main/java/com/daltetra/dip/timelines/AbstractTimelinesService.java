/*
 * Implements the project-keyed timeline operations of the database service by forwarding each call
 * to a per-project data access object. Nearly every method follows the same steps: get the object
 * for the project with getDao, open a connection with acquireConnection inside try-with-resources
 * so it is closed on every exit path, and delegate. Subclasses supply getDao, the two-argument
 * acquireConnection and the remaining interface methods. The three cross-project reads run one
 * task per project on a fixed pool of eight threads. Each task merges its project's results into a
 * shared concurrent map, and the caller waits at most 30 seconds for them.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.timelines.TimelinesService.TimelineWithVersioning;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTimelinesService implements ITimelinesDBService {

    /**
     * Passed as the limit, with offset 0, by getForProjectExport, so an export is a single read
     * meant to cover the whole timeline rather than one page of it.
     */
    private static final int MAX_TIMELINE_ITEMS_TO_EXPORT = 1000000; // Arbritrarily large for export

    /**
     * The default is a writable connection (readOnly false). In this class only
     * getLatestForProjectAndLatestForProjectAndUser asks for a read-only one.
     */
    @Override
    public DSSDBConnection acquireConnection(String projectKey) throws CodedSQLException {
        return acquireConnection(projectKey, false);
    }

    @Override
    public void clearForProject(String projectKey) throws CodedSQLException {
        // The dao is fetched before the connection is opened, so if getDao throws, no connection
        // is acquired.
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            dao.delete(conn);
        }
    }

    @Override
    public void changeObjectId(String projectKey, TaggableType objectType, String oldId, String newId) throws CodedSQLException {
        // A null new id, or one equal to the old id, makes this a no-op with no dao lookup or
        // connection. For example, renaming "a" to "a" returns at once. A null old id with a
        // non-null new id still proceeds.
        if (newId == null || newId.equals(oldId)) {
            return;
        }
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            dao.changeObjectId(conn, objectType, oldId, newId);
        }
    }

    @Override
    public void flagDeletedUser(List<String> projectKeys, String user) {
        // Each project is handled on its own. A failure in one is logged and the loop moves on, so
        // the caller gets no exception and cannot tell which projects were updated.
        for (String projectKey : projectKeys) {
            try {
                ProjectTimelineBehavior dao = getDao(projectKey);
                try (DSSDBConnection conn = acquireConnection(projectKey)) {
                    dao.flagDeletedUser(conn, user);
                }
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete user in project timeline %s.", projectKey);
            }
        }
    }

    @Override
    public void deleteObject(TaggableType objectType, String projectKey, String objectId) {
        // Failures of the lookup, the connection or the delete are only logged, and this method
        // never throws.
        try {
            ProjectTimelineBehavior dao = getDao(projectKey);
            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                dao.deleteObject(conn, objectType, objectId);
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to remove object from project timeline %s", projectKey);
        }
    }

    @Override
    public List<String> getContributorsForObject(TaggableType objectType, String projectKey, String objectId) {
        // On any failure this returns a new empty list instead of throwing, so callers cannot tell
        // "no contributors" apart from a failed read.
        try {
            ProjectTimelineBehavior dao = getDao(projectKey);
            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                return dao.listContributors(conn, objectType, objectId);
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to get contributors for %s (%s, %s)", objectType, projectKey, objectId);
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getContributorsForWiki(String projectKey) {
        // Same failure handling as getContributorsForObject: the error is logged and an empty list
        // is returned.
        try {
            ProjectTimelineBehavior dao = getDao(projectKey);
            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                return dao.listContributorsForWiki(conn);
            }
        } catch (Exception e) {
            logger.errorV(e, "Failed to get contributors for wiki %s", projectKey);
            return new ArrayList<>();
        }
    }

    @Override
    public void insert(TimelineItem ti) throws CodedSQLException {
        // Both the connection and the dao are chosen by the item's own projectKey, so the item
        // must be non-null and carry its project.
        try (DSSDBConnection conn = acquireConnection(ti.projectKey)) {
            getDao(ti.projectKey).insert(conn, ti);
        }
    }

    @Override
    public void update(TimelineItem ti) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection(ti.projectKey)) {
            getDao(ti.projectKey).update(conn, ti);
        }
    }

    @Override
    public TimelineWithVersioning getForProject(String projectKey, int from, int limit) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getForProject(conn, from, limit);
        }
    }

    @Override
    public ProjectTimeline getForProjectExport(String projectKey) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            // Reads everything from offset 0 up to the large fixed cap in one call, instead of the
            // caller-chosen paging used by getForProject.
            return dao.getTimeLineItemsForProject(conn, 0, MAX_TIMELINE_ITEMS_TO_EXPORT);
        }
    }

    @Override
    public TimelineWithVersioning getForWiki(String projectKey, int from, int limit) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getForWiki(conn, from, limit);
        }
    }

    @Override
    public List<TimelineItem> getForObject(TaggableType objectType, String projectKey, String objectId, int from, int limit) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getForObject(conn, objectType, objectId, from, limit);
        }
    }

    @Override
    public TimelineItem getFirstForObjectNoCache(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException  {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getFirstForObjectNoCache(conn, objectType, objectId);
        }
    }

    @Override
    public TimelineItem getFirstForObject(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException  {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getFirstForObject(conn, objectType, objectId);
        }
    }

    @Override
    public TimelineItem getLatestForObject(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getLatestForObject(conn, objectType, objectId);
        }
    }

    @Override
    public TimelineItem getLatestForObjectAndUser(TaggableType objectType, String projectKey, String objectId, String user) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        try (DSSDBConnection conn = acquireConnection(projectKey)) {
            return dao.getLatestForObjectAndUser(conn, objectType, objectId, user);
        }
    }

    @Override
    public Pair<TimelineItem, TimelineItem> getLatestForProjectAndLatestForProjectAndUser(String projectKey, String user) throws CodedSQLException {
        ProjectTimelineBehavior dao = getDao(projectKey);
        // Both reads share this one read-only connection. The pair holds the project's latest item
        // first and the user's latest item second.
        try (DSSDBConnection conn = acquireConnection(projectKey, true)) {
            return new Pair(dao.getLatest(conn), dao.getLatestForUser(conn, user));
        }
    }

    @Override
    public List<String> getContributors(String projectKey) throws CodedSQLException {
        // Unlike the other reads, no connection is opened here; the dao is asked directly.
        return getDao(projectKey).getContributors();
    }

    @Override
    public Map<TaggableObjectRef, List<TimelineItem>> getRecentTimelineItems(final List<String> projects, final long since) {
        // A concurrent map is needed because worker threads call putAll at the same time. A null
        // key or value from a dao makes putAll throw inside the task, where the error is caught
        // and logged. If two projects return the same key, whichever putAll runs last wins.
        final Map<TaggableObjectRef, List<TimelineItem>> ret = new ConcurrentHashMap<>();
        // A new pool of eight threads is created on every call, whatever the number of projects.
        ExecutorService exec = Executors.newFixedThreadPool(8);
        try {
            for (final String projectKey : projects) {
                // One task per project. Its exceptions are caught inside run because the Future
                // returned by submit is discarded, so an uncaught error would go unnoticed.
                exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProjectTimelineBehavior dao = getDao(projectKey);
                            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                                ret.putAll(dao.getRecent(conn, since));
                            }
                        } catch (Exception e) {
                            logger.error("Failed to read timeline for project " + projectKey, e);
                        }
                    }
                });
            }
        } finally {
            // Shutdown sits in finally so the pool's threads are released even if submitting fails
            // part way. Tasks already submitted still run to completion.
            exec.shutdown();
        }
        // After at most 30 seconds the map is returned as it stands. Tasks still running may keep
        // adding entries to it after the caller has it.
        awaitTermination(exec);
        return ret;
    }

    @Override
    public Map<TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(final List<String> projectKeys) {
        // Same fan-out pattern as getRecentTimelineItems, merging each project's creation and
        // update info into one map.
        final Map<TaggableObjectRef, HeadWithVersioningInfo> ret = new ConcurrentHashMap<>();
        ExecutorService exec = Executors.newFixedThreadPool(8);
        try {
            for (final String projectKey : projectKeys) {
                exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProjectTimelineBehavior dao = getDao(projectKey);
                            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                                ret.putAll(dao.getCreationAndUpdateInfoForAllObjects(conn));
                            }
                        } catch (Exception e) {
                            logger.error("Failed to read timeline for project " + projectKey, e);
                        }
                    }
                });
            }
        } finally {
            exec.shutdown();
        }
        awaitTermination(exec);
        return ret;
    }

    @Override
    public Map<TaggableObjectRef, Collection<String>> getContributorsForAllObjects(final List<String> projectKeys) {
        // Same fan-out pattern again, here merging per-object contributor collections from every
        // project.
        final Map<TaggableObjectRef, Collection<String>> ret = new ConcurrentHashMap<>();
        ExecutorService exec = Executors.newFixedThreadPool(8);
        try {
            for (final String projectKey : projectKeys) {
                exec.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ProjectTimelineBehavior dao = getDao(projectKey);
                            try (DSSDBConnection conn = acquireConnection(projectKey)) {
                                Map<TaggableObjectRef, Collection<String>> x = dao.getContributorsForAllObjects(conn);
                                ret.putAll(x);
                            }
                        } catch (Exception e) {
                            logger.error("Failed to read timeline for project " + projectKey, e);
                        }
                    }
                });
            }
        } finally {
            exec.shutdown();
        }
        awaitTermination(exec);
        return ret;
    }

    /**
     * Blocks for at most 30 seconds until every submitted task has finished. Whether they all
     * finished is not reported back to the caller.
     */
    private static void awaitTermination(ExecutorService exec) {
        try {
            // This only ends early after shutdown has been called. Without it, the call always
            // waits out the full timeout, which is why every caller shuts the pool down first.
            exec.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // If the monitor thread is interrupted during shutdown, just exit normally
            Thread.currentThread().interrupt();
            // The interrupt flag is restored just above so code further up can still see it. The
            // caller then returns whatever results were collected.
            logger.info("Execution interrupted", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.timelines");
}
