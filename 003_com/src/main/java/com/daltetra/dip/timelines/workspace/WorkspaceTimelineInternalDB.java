/*
 * Manages one workspace's timeline database, named "timeline_" plus the workspace key and stored
 * in the file given by MultiWorkspaceTimelinesInternalDB. It exposes a WorkspaceTimelineBehavior
 * bound to the resolved table and dialect. initDB upgrades the schema in steps, from the stored
 * version up to SCHEMA_VERSION.
 */
package com.daltetra.dip.timelines.workspace;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.utils.DKULogger;

import java.sql.Statement;

public class WorkspaceTimelineInternalDB extends AbstractDSSDBService{

    private static final int SCHEMA_VERSION = 5;

    public final WorkspaceTimelineBehavior behavior;

    public WorkspaceTimelineInternalDB(String workspaceKey) {
        super(MultiWorkspaceTimelinesInternalDB.getWorkspaceDAOFile(workspaceKey),
                "timeline_" + workspaceKey,
           "timeline",
           SCHEMA_VERSION,
           false);
        // Created after super so resolveTable and getDialect can be used.
        this.behavior = new WorkspaceTimelineBehavior(workspaceKey, resolveTable(WorkspaceTimelineBehavior.WORKSPACE_TIMELINE_ITEM), getDialect());
    }

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) {
        try {
            final String timelineTable = WorkspaceTimelineBehavior.WORKSPACE_TIMELINE_ITEM;
            final SchemaColumn[] timelineColumns = WorkspaceTimelineBehavior.TIMELINE_COLUMNS;

            // A fresh database gets the full column list, which already includes WORKSPACE_KEY, so
            // the migration further down skips version 0.
            if (currentSchemaVersion == 0) {
                try(Statement st = conn.createStatement()) {
                    createTable(timelineTable, timelineColumns, new String[0], st);
                    createAnonymousIndex(timelineTable, new String[]{WorkspaceTimelineBehavior.WORKSPACE_KEY_COLUMN}, st);
                }
            }
            // Runs for fresh databases and for versions 1 and 2, adding the object type and id
            // index.
            if (currentSchemaVersion < 3) {
                try(Statement st = conn.createStatement()) {
                    logger.info("Create indexes for " + this.getName());
                    createAnonymousIndex(timelineTable, new String[]{WorkspaceTimelineBehavior.OBJECT_TYPE_COLUMN, WorkspaceTimelineBehavior.OBJECT_ID_COLUMN}, st);
                }
            }
            // Versions 1 to 4 predate the WORKSPACE_KEY column: it is added, indexed, and every
            // existing row is stamped with this workspace's key, since the file held only this
            // workspace.
            if (currentSchemaVersion > 0 && currentSchemaVersion <= 4) {
                try (Statement st = conn.createStatement()) {
                    final String timelineTableName = WorkspaceTimelineBehavior.WORKSPACE_TIMELINE_ITEM;
                    logger.debugV("Adding a workspace key column to the timeline table of workspace %s",  behavior.workspaceKey);
                    AddColumnQueryBuilder.addColumnTo(resolveTable(timelineTableName)).addColumns(WorkspaceTimelineBehavior.WORKSPACE_KEY_SCHEMA_COLUMN).execute(st, getDialect());

                    createAnonymousIndex(timelineTableName, new String[]{WorkspaceTimelineBehavior.WORKSPACE_KEY_COLUMN}, st);

                    // Escape single quotes so the key is always read as a string literal
                    final String fillColumnQuery = String.format("UPDATE %s SET %s = '%s'",
                            getDialect().quoteIdentifier(timelineTableName),
                            getDialect().quoteIdentifier(WorkspaceTimelineBehavior.WORKSPACE_KEY_COLUMN),
                            String.valueOf(behavior.workspaceKey).replace("'", "''")
                    );
                    logger.debugV("Filling column with workspace key value: %s", behavior.workspaceKey);
                    st.execute(fillColumnQuery);
                    logger.debug("New column added and filled with workspace key");
                }
            }
        } catch (Exception e) {
            logger.error("Failed to init timeline. WorkspaceKey: " + behavior.workspaceKey, e);
            // Wraps any failure so opening the database stops instead of continuing with a partly
            // upgraded schema.
            throw new IllegalStateException("Failed to init timeline. WorkspaceKey: " + behavior.workspaceKey, e);
        }
    }

    @Override
    public void deleteConnectionPool() {
        super.deleteConnectionPool();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines.workspace");
}
