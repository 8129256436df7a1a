/*
 * Opens one project's timeline database in its own file and brings its schema to version 5,
 * exposing the queries through a ProjectTimelineBehavior built on the resolved TIMELINE_ITEM
 * table. initDB receives the version the database currently has. It applies each migration step
 * whose version range includes that number, so a database can move from version 0, 2 or 4 straight
 * to the latest version in one call.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.utils.DKULogger;

import java.sql.Statement;

public class ProjectTimelineInternalDB extends AbstractDSSDBService {
	private static final int SCHEMA_VERSION = 5;

	static final int MAX_TIMELINE_SIZE_PER_OBJECT = 80;

	public final ProjectTimelineBehavior behavior;

	public ProjectTimelineInternalDB(String projectKey) {
		// The file location comes from MultiTimelinesInternalDB, so the deletion code there and
		// this constructor agree on paths.
		super(MultiTimelinesInternalDB.getProjectDAOFile(projectKey), "timeline_" + projectKey, "timeline", SCHEMA_VERSION, false);
		// Built after super() so that resolveTable and getDialect have a configured service to
		// work with.
		behavior = new ProjectTimelineBehavior(projectKey, resolveTable("TIMELINE_ITEM"), getDialect());
	}
	
	@Override
	protected void initDB(int currentSchemaVersion, DSSDBConnection conn) {
		// Any failure in the steps below is logged and rethrown, so the database does not open
		// without its schema.
		try {
			String timelineTable = "TIMELINE_ITEM";
			SchemaColumn[] timelineColumns = ProjectTimelineBehavior.timelineColumns;
			// Version 0 is treated as an empty database. The table and PROJECT_KEY index are
			// created with the current columns, so the column-adding step below is skipped for it.
			if (currentSchemaVersion == 0) {
				/* Table creation */
				try (Statement st = conn.createStatement()) {
					createTable(timelineTable, timelineColumns, new String[] {}, st);
					createAnonymousIndex(timelineTable, new String[] {"PROJECT_KEY" }, st);
				}
			}
			// Also runs for version 0, so a fresh database gets the OBJECT_TYPE/OBJECT_ID index
			// together with the table.
			if(currentSchemaVersion < 3) {
				try (Statement st = conn.createStatement()) {
					logger.info("Create indexes for " + getName());
					createAnonymousIndex(timelineTable, new String[] {"OBJECT_TYPE", "OBJECT_ID"}, st);
				}
			}
			// Only for existing databases at versions 1 to 4. The column is added, indexed and
			// then filled.
			if(currentSchemaVersion > 0  && currentSchemaVersion <= 4) {
				try (Statement st = conn.createStatement()) {
					String timelineTableName = "TIMELINE_ITEM";
					logger.debugV("Adding a project key column to the timeline table of project %s", behavior.projectKey);
					
					//add the projectKey column
					AddColumnQueryBuilder.addColumnTo(resolveTable(timelineTableName))
					.addColumns(ProjectTimelineBehavior.PROJECT_KEY_SCHEMA_COLUMN)
					.execute(st, getDialect());
					
					// Created before the fill query, on the column just added.
					createAnonymousIndex(
							timelineTableName, 
							new String[]{ProjectTimelineBehavior.PROJECT_KEY_SCHEMA_COLUMN.getName()}, 
							st);
					
					//fill the column (single quotes in the key are escaped for the SQL literal)
					String fillColumnQuery = String.format(
							"UPDATE %s SET %s = '%s'",
							getDialect().quoteIdentifier(timelineTableName),
							getDialect().quoteIdentifier(ProjectTimelineBehavior.PROJECT_KEY_SCHEMA_COLUMN.getName()),
							behavior.projectKey.replace("'", "''")
							);

					logger.debugV("Filling column with project key value: %s", behavior.projectKey);
					// No WHERE clause: every row in this per-project file belongs to this project,
					// so all rows get the key.
					st.execute(fillColumnQuery);
					logger.debug("New column added and filled with project key");
				}
			}
			// Only versions 2 and 3 migrate comments. A failure here is logged and swallowed,
			// unlike the other steps, so the schema upgrade still completes.
			if (currentSchemaVersion > 1 && currentSchemaVersion < 4) {
				try {
					logger.info("Migrate comments");
					behavior.migrateCommentsToDiscussions(conn);
				} catch (Exception e) {
					logger.error("Failed to migrate comments from project " + behavior.projectKey + ". Proceeding.", e);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to init timeline. ProjectKey: " + behavior.projectKey, e);
			throw new IllegalStateException("Failed to init timeline. ProjectKey: " + behavior.projectKey, e);
		}

	}
	
	@Override
	public void deleteConnectionPool() {
		// Only delegates to the superclass; MultiTimelinesInternalDB calls it to close a project's
		// pool on delete or failed initialisation.
		super.deleteConnectionPool();
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.timelines");

}
