/*
 * Stores the timelines of all workspaces in one shared database, in a single
 * WORKSPACE_TIMELINE_ITEM table indexed on WORKSPACE_KEY. Each public method forwards to the inner
 * DefaultWorkspaceTimelinesDAO. That DAO reuses the connection-per-call template from
 * AbstractWorkspaceTimelinesService, but every connection it gets comes from this class's single
 * pool. For each workspace key it creates one WorkspaceTimelineBehavior when first needed, loads
 * its initial UI data and caches it. Deleting a workspace removes that workspace's data through
 * its behavior and drops it from the cache, while the shared database stays.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleWorkspaceTimelinesInternalDB extends AbstractDSSDBService implements IWorkspaceTimelinesDBService {

    /**
     * initDB creates the schema only when the current version is 0, so a database already at
     * version 1 is left unchanged.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * One behavior per workspace key. All of them point at the same resolved table and dialect.
     */
    private final Map<String, WorkspaceTimelineBehavior> timelines = new ConcurrentHashMap<>();

    private final DefaultWorkspaceTimelinesDAO defaultWorkspaceTimelinesDAO = new DefaultWorkspaceTimelinesDAO();

    private static File getFakeWorkspaceDAOFile() {
        // One fixed path used for every workspace, unlike the per-workspace files of the
        // multi-database variant.
        return new File(ApplicationConfigurator.getBaseFolderF(), "timelines/workspace/any");
    }

    public SingleWorkspaceTimelinesInternalDB() throws CodedSQLException {
        super(getFakeWorkspaceDAOFile(), "workspaceTimeline", "workspaceTimeline", SCHEMA_VERSION, false);
        // create() runs at construction, so a failure while setting up the database makes the
        // constructor throw a CodedSQLException.
        create();
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        try {
            // Version 0 means there is no schema yet: the shared item table and a WORKSPACE_KEY
            // index are built, so queries for one workspace can filter on the key.
            if (currentSchemaVersion == 0) {
                try(Statement st = conn.createStatement()) {
                    CreateTableQueryBuilder.createTable(resolveTable("WORKSPACE_TIMELINE_ITEM"))
                            .addColumns(WorkspaceTimelineBehavior.TIMELINE_COLUMNS)
                            .execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("WORKSPACE_TIMELINE_ITEM"))
                            .addColumns("WORKSPACE_KEY")
                            .execute(st, getDialect());
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so construction does not complete without a schema.
            logger.error("Failed to init single workspace timeline.", e);
            throw new SQLException("Failed to init single workspace timeline.", e);
        }
    }

    @Override
    public DSSDBConnection acquireConnection(String workspaceKey, boolean isReadOnly) throws CodedSQLException {
        // The workspace key is ignored, because all workspaces draw from the same connection pool.
        return acquireConnection(isReadOnly);
    }

    @Override
    public DSSDBConnection acquireConnection(String workspaceKey) throws CodedSQLException {
        return acquireConnection(workspaceKey, false);
    }

    @Override
    public void createWorkspace(String workspaceKey) throws CodedSQLException {
        // The remaining methods add no logic of their own. They hand the call to the inner DAO,
        // which owns the timelines cache.
        defaultWorkspaceTimelinesDAO.createWorkspace(workspaceKey);
    }

    @Override
    public void deleteForWorkspace(String workspaceKey) {
        defaultWorkspaceTimelinesDAO.deleteForWorkspace(workspaceKey);
    }

    @Override
    public void insert(WorkspaceTimelineItem ti) throws CodedSQLException {
        defaultWorkspaceTimelinesDAO.insert(ti);
    }

    @Override
    public void update(WorkspaceTimelineItem ti) throws CodedSQLException {
        defaultWorkspaceTimelinesDAO.update(ti);
    }

    @Override
    public WorkspaceTimelinesService.WorkspaceTimelineWithVersioning getForWorkspace(String workspaceKey, int from, int limit) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getForWorkspace(workspaceKey, from, limit);
    }

    @Override
    public WorkspaceTimelineBehavior getDao(String workspaceKey) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getDao(workspaceKey);
    }

    @Override
    public WorkspaceTimelineItem getFirstForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getFirstForObject(workspaceKey, objectType, projectKey, objectId);
    }

    @Override
    public WorkspaceTimelineItem getLatestForObject(String workspaceKey, ITaggingService.TaggableType objectType, String projectKey, String objectId) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getLatestForObject(workspaceKey, objectType, projectKey, objectId);
    }

    @Override
    public WorkspaceTimelineItem getLatestForUser(String workspaceKey, String userId) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getLatestForUser(workspaceKey, userId);
    }

    @Override
    public WorkspaceTimelineItem getLatest(String workspaceKey) throws CodedSQLException {
        return defaultWorkspaceTimelinesDAO.getLatest(workspaceKey);
    }

    /**
     * Uses the inherited connection-per-call logic but routes every connection to the outer pool.
     * It creates behaviors lazily through getDao.
     */
    private class DefaultWorkspaceTimelinesDAO extends AbstractWorkspaceTimelinesService {

        @Override
        public DSSDBConnection acquireConnection(String workspaceKey, boolean isReadOnly) throws CodedSQLException {
            return SingleWorkspaceTimelinesInternalDB.this.acquireConnection(isReadOnly);
        }

        @Override
        public void createWorkspace(String workspaceKey) throws CodedSQLException {
            // A check followed by putIfAbsent: two callers racing on a new key may both build a
            // behavior and fetch its data, but only the first one stored is kept.
            if (timelines.containsKey(workspaceKey)) {
                logger.warnV("Workspace timeline DAO already created for %s", workspaceKey);
                return;
            }
            WorkspaceTimelineBehavior behavior = new WorkspaceTimelineBehavior(workspaceKey,
                    resolveTable("WORKSPACE_TIMELINE_ITEM"),
                    getDialect());
            // super.acquireConnection(key) calls the overridden two-argument method with false,
            // which in turn opens a writable connection on the outer pool.
            try (DSSDBConnection conn = super.acquireConnection(workspaceKey)) {
                behavior.fetchInitialUIData(conn);
            }
            timelines.putIfAbsent(workspaceKey, behavior);

        }

        @Override
        public void deleteForWorkspace(String workspaceKey) {
            // getDao first creates and caches the behavior if it is missing, and that behavior
            // then deletes the workspace's data. Errors are logged, not thrown.
            try (DSSDBConnection conn = super.acquireConnection(workspaceKey)) {
                getDao(workspaceKey).delete(conn);
            } catch (Exception e) {
                logger.errorV(e, "Failed to delete workspace timeline for %s", workspaceKey);
            } finally {
                // In finally, so the cache entry is removed even when the delete fails, and a
                // later call starts again from a fresh behavior.
                timelines.remove(workspaceKey);
            }
        }

        /**
         * Returns the timeline DAO of the workspace, creating it on first use
         *
         * @param workspaceKey Workspace key
         */
        @Override
        public WorkspaceTimelineBehavior getDao(String workspaceKey) throws CodedSQLException {
            // On a cache miss createWorkspace stores the behavior, so the get that follows returns
            // it.
            if (!timelines.containsKey(workspaceKey)) {
                logger.debugV("Creating DAO for workspace timeline %s", workspaceKey);
                createWorkspace(workspaceKey);
            }
            return timelines.get(workspaceKey);
        }

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines.workspace");
}
