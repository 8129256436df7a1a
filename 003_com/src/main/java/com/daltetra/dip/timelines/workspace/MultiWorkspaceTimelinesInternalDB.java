/*
 * Keeps a separate embedded database for each workspace, stored in its own file under the base
 * folder's timelines directory. getWorkspaceDao builds and caches a WorkspaceTimelineInternalDB on
 * first use, holding a striped lock on the workspace key. It creates the database, loads its
 * initial UI data, and only then adds it to the shared map. Connections and behaviors for the
 * inherited operations come from that cached instance. deleteForWorkspace takes the same lock,
 * closes the pool, removes the cache entry and deletes the database files.
 */
package com.daltetra.dip.timelines.workspace;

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

public class MultiWorkspaceTimelinesInternalDB extends AbstractWorkspaceTimelinesService {

    /**
     * Shared by all instances of this class. It holds only databases whose initial UI data loaded
     * without error, so a failed initialization leaves no entry and is retried on the next call.
     */
    private static final Map<String, WorkspaceTimelineInternalDB> workspaceDAOs = new ConcurrentHashMap<>();

    @Override
    public DSSDBConnection acquireConnection(String workspaceKey, boolean isReadOnly) throws CodedSQLException {
        return getWorkspaceDao(workspaceKey).acquireConnection(isReadOnly);
    }

    @Override
    public void createWorkspace(String workspaceKey) throws CodedSQLException {
        // Creation is only a side effect of getDao: the workspace database is built and cached if
        // it is not there already.
        getDao(workspaceKey);
    }

    static File getWorkspaceDAOFile(String workspaceKey) {
        // Base path without extension. Deletion adds the store-specific suffixes (.h2.db, .mv.db,
        // .trace.db) to this path.
        return new File(ApplicationConfigurator.getBaseFolderF(), "timelines/workspace." + workspaceKey);
    }

    @Override
    public void deleteForWorkspace(String workspaceKey) {
        Lock l = locks.get(workspaceKey);
        // Same stripe as getWorkspaceDao. Guava's Striped.lock gives reentrant locks, so the
        // nested getWorkspaceDao call below can take it again without blocking.
        l.lock();
        try {
        try {
            getWorkspaceDao(workspaceKey).deleteConnectionPool();
        } catch (CodedSQLException e) {
            logger.errorV(e, "Could not delete connections pool for %s", workspaceKey);
        }
        // The cache entry is dropped before the files are deleted, so the next getWorkspaceDao for
        // this key builds a fresh database instead of reusing a closed pool.
        workspaceDAOs.remove(workspaceKey);
        try {
            File pageStoreFile = new File(getWorkspaceDAOFile(workspaceKey).getAbsoluteFile()+".h2.db");
            File mvStoreFile = new File(getWorkspaceDAOFile(workspaceKey).getAbsoluteFile()+".mv.db");
            // At most one store file is removed, and the page-store file is checked first. If
            // neither exists, only a warning is logged.
            if (pageStoreFile.exists()) {
                DKUFileUtils.forceDelete(pageStoreFile);
            } else if (mvStoreFile.exists()) {
                DKUFileUtils.forceDelete(mvStoreFile);
            } else {
                logger.warn("Timelines db not backed by a file with expected extension, or missing.");
            }
            // Failures here are logged, not thrown, so the trace-file cleanup below still runs and
            // the lock is still released.
            if (getWorkspaceDAOFile(workspaceKey).exists()) {
                throw new RuntimeException("Workspace timeline file still exists");
            }
        } catch (Exception e) {
            logger.warn("Failed to delete workspace timeline file: " + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            DKUFileUtils.forceDelete(new File(getWorkspaceDAOFile(workspaceKey).getAbsoluteFile()+".trace.db"));
            if (getWorkspaceDAOFile(workspaceKey).exists()) {
                throw new RuntimeException("Workspace timeline file still exists");
            }
        } catch (Exception e) {
            logger.warn("Failed to delete workspace timeline file: " + ExceptionUtils.getMessageWithCauses(e));
        }
        } finally {
            l.unlock();
        }
    }

    private static final AtomicLong timelinesInitTime = new AtomicLong(0L);
    private static final AtomicLong initializedTimelines = new AtomicLong(0L);

    /**
     * 100 stripes are shared by all workspace keys, so two different keys can map to the same lock
     * and wait for each other.
     */
    private final Striped<Lock> locks = Striped.lock(100);

    @Override
    public WorkspaceTimelineBehavior getDao(String workspaceKey) throws CodedSQLException {
        return getWorkspaceDao(workspaceKey).behavior;
    }

    private WorkspaceTimelineInternalDB getWorkspaceDao(String workspaceKey) throws CodedSQLException {
        Lock l = locks.get(workspaceKey);
        l.lock();
        try {
            if (workspaceDAOs.containsKey(workspaceKey)) {
                return workspaceDAOs.get(workspaceKey);
            }


            // Incremented before creation is attempted, so the logged count also includes
            // initializations that later failed.
            long count = initializedTimelines.incrementAndGet();
            Stopwatch sw = Stopwatch.createStarted();
            logger.info("Create timelines for workspace "+workspaceKey);
            WorkspaceTimelineInternalDB dao = new WorkspaceTimelineInternalDB(workspaceKey);
            dao.create();

            boolean cached = false;
            // If acquiring the connection or fetchInitialUIData throws, cached stays false, the
            // new pool is deleted, and the exception reaches the caller with nothing cached.
            try {
                try (DSSDBConnection connection = dao.acquireConnection()) {
                    dao.behavior.fetchInitialUIData(connection);
                }
                workspaceDAOs.put(workspaceKey, dao);
                cached = true;
            } finally {
                if (!cached) {
                    dao.deleteConnectionPool();
                }
            }

            // Cumulative across all workspaces. For example, initializations taking 40 ms and 60
            // ms log 100ms for 2 timelines.
            long time = timelinesInitTime.addAndGet(sw.elapsed(TimeUnit.MILLISECONDS));

            logger.info("Timelines init time: "+time + "ms ("+count+" timelines)");

            return dao;
        } finally {
            l.unlock();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.timelines.workspace");
}
