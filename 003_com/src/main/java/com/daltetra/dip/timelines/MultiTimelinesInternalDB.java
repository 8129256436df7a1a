/*
 * Keeps one file-backed timeline database per project, each a ProjectTimelineInternalDB that is
 * opened on first use and cached in a static map keyed by project key. createProject, getDao and
 * acquireConnection all go through getProjectDao. Under a striped per-key lock, getProjectDao
 * either returns the cached DAO or builds it, creates or migrates its schema and loads initial UI
 * data, and only then caches it. deleteForProject takes the same lock, closes the pool, drops the
 * cache entry and removes the files, logging failures instead of throwing them.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Striped;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

public class MultiTimelinesInternalDB extends AbstractTimelinesService {
	/**
	 * Static, so every instance of this class shares one cache, while each instance has its own
	 * lock stripes.
	 */
	private static Map<String, ProjectTimelineInternalDB> projectDAOs = new ConcurrentHashMap<String, ProjectTimelineInternalDB>();
	
	@Override
	public void createProject(String projectKey) throws CodedSQLException {
		// The returned behavior is discarded; the call is made only to open and cache the
		// project's database.
		getDao(projectKey);
	}
	
	public static File getProjectDAOFile(String projectKey) {
		// Base path without extension; the database layer adds the file suffixes checked in
		// deleteForProject.
		return new File(ApplicationConfigurator.getBaseFolderF(), "timelines/" + projectKey);
	}

	@Override
	public DSSDBConnection acquireConnection(String projectKey, boolean isReadOnly) throws CodedSQLException {
		return getProjectDao(projectKey).acquireConnection(isReadOnly);
	}
	
	@Override
	public void deleteForProject(String projectKey) {
		// Striped.lock gives reentrant locks, so the nested getProjectDao call below can take this
		// stripe again on the same thread.
		Lock projectLock = locks.get(projectKey);
		projectLock.lock();
		try {
		try {
			// If nothing is cached yet, getProjectDao first opens the database, so that its pool
			// can then be closed.
			getProjectDao(projectKey).deleteConnectionPool();
		} catch (CodedSQLException e) {
			logger.errorV(e, "Could not delete connections pool for %s", projectKey);
		}
		// Removed even when closing the pool failed, so the next access builds a fresh DAO.
		projectDAOs.remove(projectKey);
		
		try {
			File pageStoreFile = new File(getProjectDAOFile(projectKey).getAbsoluteFile() + ".h2.db");
			
			File mvStoreFile = new File(getProjectDAOFile(projectKey).getAbsoluteFile() + ".mv.db");
			
			// Only one store format is deleted: when the page-store file exists, the MV-store file
			// is not checked.
			if(pageStoreFile.exists()) {
				DKUFileUtils.forceDelete(pageStoreFile);	
			} else if (mvStoreFile.exists()) {
				DKUFileUtils.forceDelete(mvStoreFile);
			} else {
				logger.warn("Timelines db not backed by a file with expected extension, or missing.");
			}
			// A file still at the extension-less base path is turned into an exception so that the
			// warning below reports it.
			if(getProjectDAOFile(projectKey).exists()) {
				throw new RuntimeException("Project timeline file still exists");				
			}
		} catch (Exception e) {
			logger.warn("Failed to delete project timeline file: " + ExceptionUtils.getMessageWithCauses(e));
		}
		
		try {
			File traceFile = new File(getProjectDAOFile(projectKey).getAbsoluteFile() + ".trace.db");		
			DKUFileUtils.forceDelete(traceFile);

			if(getProjectDAOFile(projectKey).exists()) {
				throw new RuntimeException("Project timeline file still exists");				
			}
		} catch (Exception e) {
			logger.warn("Failed to delete project timeline file: " + ExceptionUtils.getMessageWithCauses(e));
		}
		} finally {
			projectLock.unlock();
		}
	}
	
	/**
	 * Running total of milliseconds spent in getProjectDao initialisations, for example 120 then
	 * 80 gives 200.
	 */
	private static AtomicLong timelinesInitTime = new AtomicLong(0);
	/**
	 * Incremented before creation, so a failed initialisation is still counted.
	 */
	private static AtomicLong initializedTimelines = new AtomicLong(0);

	/**
	 * 100 stripes, so two different project keys may share a lock and wait for each other.
	 */
	private Striped<Lock> locks = Striped.lock(100);
	@Override
	public ProjectTimelineBehavior getDao(String projectKey) throws CodedSQLException {
		return getProjectDao(projectKey).behavior;
	}

	private ProjectTimelineInternalDB getProjectDao(String projectKey) throws CodedSQLException {
		Lock projectLock = locks.get(projectKey);
		projectLock.lock();
		try {
			// Check and create happen under the same lock, so two threads asking for one key
			// cannot both build a DAO.
			if (projectDAOs.containsKey(projectKey)) {
				return projectDAOs.get(projectKey);
			}
			long count = initializedTimelines.incrementAndGet();
			Stopwatch stopwatch = Stopwatch.createStarted();
			logger.info("Create timelines for project " + projectKey);
			ProjectTimelineInternalDB dao = new ProjectTimelineInternalDB(projectKey);
			// Must run before acquireConnection so the pool and schema exist; initDB failures
			// surface here.
			dao.create();
			try (DSSDBConnection connection = dao.acquireConnection()) {
				dao.behavior.fetchInitialUIData(connection);
			} catch (Exception e) {
				// A DAO whose initial load failed is closed and never cached, so the next call
				// retries from scratch.
				dao.deleteConnectionPool();
				throw e;
			};
			projectDAOs.put(projectKey, dao);
			// The log shows the cumulative time and count, e.g. "200ms (2 timelines)", not the
			// time for this project alone.
			long time = timelinesInitTime.addAndGet(stopwatch.elapsed(TimeUnit.MILLISECONDS));
			logger.info("Timelines init time: " + time + "ms (" + count + " timelines)");
			return dao;
		} finally {
			projectLock.unlock();
		}

	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.timelines");
}
