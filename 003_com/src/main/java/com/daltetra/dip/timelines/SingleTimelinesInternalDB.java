/*
 * Holds the timelines of all projects in one shared database, with rows told apart by their
 * PROJECT_KEY column. Each ITimelinesDBService method is forwarded to the inner
 * DefaultTimelinesDAO. That class is an AbstractTimelinesService whose connections all come from
 * this outer service. For each project key it caches the ProjectTimelineBehavior, built on first
 * getDao or createProject and dropped on deleteForProject. The database is created in the
 * constructor, so the service is ready as soon as it exists.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleTimelinesInternalDB extends AbstractDSSDBService implements ITimelinesDBService {

	private static final int SCHEMA_VERSION = 5;

	/**
	 * Per-project query objects keyed by project key; concurrent map because creation and removal
	 * can come from several threads.
	 */
	private Map<String, ProjectTimelineBehavior> timelines = new ConcurrentHashMap<String, ProjectTimelineBehavior>();
	
	/**
	 * Inner instance bound to this outer service; field initialisers run before the constructor
	 * body, so it and the map exist when create() runs.
	 */
	private DefaultTimelinesDAO defaultTimelinesDAO = new DefaultTimelinesDAO();
	
	/**
	 * Static because it is evaluated as a super() argument, before any instance method may be
	 * called.
	 */
	private static File getFakeProjectDAOFile() {
		return new File(ApplicationConfigurator.getBaseFolderF(), "timelines/any");
	}
	
	SingleTimelinesInternalDB() throws CodedSQLException {
		super(getFakeProjectDAOFile(), "timeline", "timeline", SCHEMA_VERSION, false);
		// Opens or creates the shared database at once, unlike the per-project variant, which
		// opens lazily.
		create();
	}

	@Override
	protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
		try {
			// Only a fresh database is set up here: a table with the current columns, including
			// PROJECT_KEY, and an index on that column. Any other stored version leaves the schema
			// untouched. Failures are rethrown as SQLException.
			if (currentSchemaVersion == 0) {
				/* Table creation */
				try (Statement st = conn.createStatement()) {
					CreateTableQueryBuilder.createTable(resolveTable("TIMELINE_ITEM"))
							.addColumns(ProjectTimelineBehavior.timelineColumns).execute(st, getDialect());
					CreateIndexQueryBuilder.createAnonymousIndex(resolveTable("TIMELINE_ITEM"))
							.addColumns("PROJECT_KEY").execute(st, getDialect());
				}
			}
		} catch (Exception e) {
			logger.error("Failed to init single timeline.", e);
			throw new SQLException("Failed to init single timeline.", e);
		}
	}

	@Override
	public DSSDBConnection acquireConnection(String projectKey, boolean isReadOnly) throws CodedSQLException {
		// The project key is ignored: every project uses the single shared pool.
		return acquireConnection(isReadOnly);
	}

	@Override
	public DSSDBConnection acquireConnection(String projectKey) throws CodedSQLException {
		// A connection asked for without a read-only flag is read-write.
		return this.acquireConnection(projectKey, false);
	}
	
	private class DefaultTimelinesDAO extends AbstractTimelinesService {
		@Override
		public DSSDBConnection acquireConnection(String projectKey, boolean isReadOnly) throws CodedSQLException {
			// Routes the base class's connection requests to the outer shared pool; the project
			// key plays no part in picking a connection.
			return SingleTimelinesInternalDB.this.acquireConnection(isReadOnly);
		}

		@Override
		public void createProject(String projectKey) throws CodedSQLException {
			// Returning early avoids a second initial data load for a project that is already
			// cached.
			if (timelines.containsKey(projectKey)) {
				logger.warnV("Project timeline DAO already created for %s", projectKey);
				return;
			}
			ProjectTimelineBehavior behavior = new ProjectTimelineBehavior(projectKey,
					resolveTable("TIMELINE_ITEM"), getDialect());
			// Initial UI data is loaded before caching; if this throws, nothing is stored and a
			// later getDao retries.
			try (DSSDBConnection conn = super.acquireConnection(projectKey)) {
				behavior.fetchInitialUIData(conn);
			};
			// putIfAbsent keeps the first behavior when two threads pass the containsKey check at
			// once; the other one is discarded.
			timelines.putIfAbsent(projectKey, behavior);
		}

		@Override
		public void deleteForProject(String projectKey) {
			try (DSSDBConnection conn = super.acquireConnection(projectKey)) {
				// getDao builds the behavior first if the project was not cached, so its rows can
				// still be deleted.
				getDao(projectKey).delete(conn);
			} catch (Exception e) {
				logger.errorV(e, "Failed to delete project timeline for %s", projectKey);
			} finally {
				// The cache entry goes even when deletion failed, so the next access reloads from
				// the database.
				timelines.remove(projectKey);
			}
		}
		
		@Override
		public ProjectTimelineBehavior getDao(String projectKey) throws CodedSQLException {
			// Creation happens on demand here, so callers need not call createProject first.
			if (!timelines.containsKey(projectKey)) {
				logger.debugV("Creating DAO for project timeline %s", projectKey);
				createProject(projectKey);
			}
			return timelines.get(projectKey);
		}
	}
	
	/**
	 * The public methods from here on only forward to defaultTimelinesDAO. Their SQL logic is
	 * inherited from AbstractTimelinesService and runs against this one shared database.
	 */
	@Override
	public void createProject(String projectKey) throws CodedSQLException {
		defaultTimelinesDAO.createProject(projectKey);
	}

	@Override
	public void changeObjectId(String projectKey, ITaggingService.TaggableType objectType, String oldId, String newId)
			throws CodedSQLException {
		defaultTimelinesDAO.changeObjectId(projectKey, objectType, oldId, newId);
	}

	@Override
	public void insert(TimelineItem ti) throws CodedSQLException {
		defaultTimelinesDAO.insert(ti);
	}

	@Override
	public void update(TimelineItem ti) throws CodedSQLException {
		defaultTimelinesDAO.update(ti);
	}

	@Override
	public TimelinesService.TimelineWithVersioning getForProject(String projectKey, int from, int limit) throws CodedSQLException {
		return defaultTimelinesDAO.getForProject(projectKey, from, limit);
	}
	
	@Override
	public ProjectTimeline getForProjectExport(String projectKey) throws CodedSQLException {
		return defaultTimelinesDAO.getForProjectExport(projectKey);
	}

	@Override
	public TimelinesService.TimelineWithVersioning getForWiki(String projectKey, int from, int limit) throws CodedSQLException {
		return defaultTimelinesDAO.getForWiki(projectKey, from, limit);
	}

	@Override
	public List<TimelineItem> getForObject(ITaggingService.TaggableType objectType, String projectKey, String objectId, int from,
			int limit) throws CodedSQLException {
		return defaultTimelinesDAO.getForObject(objectType, projectKey, objectId, from, limit);
	}

	@Override
	public TimelineItem getFirstForObjectNoCache(ITaggingService.TaggableType objectType, String projectKey, String objectId)
			throws CodedSQLException {
		return defaultTimelinesDAO.getFirstForObjectNoCache(objectType, projectKey, objectId);
	}
	
	@Override
	public TimelineItem getFirstForObject(ITaggingService.TaggableType objectType, String projectKey, String objectId)
			throws CodedSQLException {
		return defaultTimelinesDAO.getFirstForObject(objectType, projectKey, objectId);
	}

	@Override
	public TimelineItem getLatestForObject(ITaggingService.TaggableType objectType, String projectKey, String objectId)
			throws CodedSQLException {
		return defaultTimelinesDAO.getLatestForObject(objectType, projectKey, objectId);
	}

	@Override
	public TimelineItem getLatestForObjectAndUser(ITaggingService.TaggableType objectType, String projectKey, String objectId,
			String user) throws CodedSQLException {
		return defaultTimelinesDAO.getLatestForObjectAndUser(objectType, projectKey, objectId, user);
	}

	@Override
	public Pair<TimelineItem, TimelineItem> getLatestForProjectAndLatestForProjectAndUser(String projectKey,
			String user) throws CodedSQLException {
		return defaultTimelinesDAO.getLatestForProjectAndLatestForProjectAndUser(projectKey, user);
	}
	
	@Override
	public ProjectTimelineBehavior getDao(String projectKey) throws CodedSQLException {
		return defaultTimelinesDAO.getDao(projectKey);
	}

	@Override
	public void deleteForProject(String projectKey) {
		// Runs the inner deletion, which logs rather than propagates failures and always drops the
		// cached behavior.
		defaultTimelinesDAO.deleteForProject(projectKey);
	}

	@Override
	public void clearForProject(String projectKey) throws CodedSQLException {
		defaultTimelinesDAO.clearForProject(projectKey);
	}

	/**
	 * Takes a list of project keys, as the shared database holds many projects.
	 */
	@Override
	public void flagDeletedUser(List<String> projectKeys, String user) {
		defaultTimelinesDAO.flagDeletedUser(projectKeys, user);
	}
	
	@Override
	public void deleteObject(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
		defaultTimelinesDAO.deleteObject(objectType, projectKey, objectId);
	}

	@Override
	public List<String> getContributorsForObject(ITaggingService.TaggableType objectType, String projectKey, String objectId) {
		return defaultTimelinesDAO.getContributorsForObject(objectType, projectKey, objectId);
	}
	
	@Override
	public List<String> getContributorsForWiki(String projectKey) {
		return defaultTimelinesDAO.getContributorsForWiki(projectKey);
	}
	
	@Override
	public List<String> getContributors(String projectKey) throws CodedSQLException {
		return defaultTimelinesDAO.getContributors(projectKey);
	}
	
	/**
	 * Covers several projects in one call, all served by the shared database.
	 */
	@Override
	public Map<TaggableObjectsService.TaggableObjectRef, List<TimelineItem>> getRecentTimelineItems(List<String> projects, long since) {
		return defaultTimelinesDAO.getRecentTimelineItems(projects, since);
	}

	@Override
	public Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(List<String> projectKeys) {
		return defaultTimelinesDAO.getCreationAndUpdateInfoForAllObjects(projectKeys);
	}
	
	@Override
	public Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> getContributorsForAllObjects(List<String> projectKeys) {
		return defaultTimelinesDAO.getContributorsForAllObjects(projectKeys);
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.timelines");
}
