/*
 * Tracks which connection tasks (Hive runs, SQL queries) are currently running and records
 * finished ones in the usage-stats database. Job events arrive through three pub/sub listeners
 * registered in init, which keep an in-memory multimap of recipe tasks keyed by project, job and
 * activity; notebook SQL queries register themselves through ACRunningSQLQuery, which adds its
 * task on creation and moves it to the database on close. All in-memory state is guarded by the
 * service's own monitor, which the private helpers expect the caller to already hold. Finished
 * tasks are written to dbService, and getHistory reads aggregated history back from it.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.activity.IDSSUsageStatsInternalDB.ConnectionTask;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.notifications.backend.JobDoneEvent;
import com.daltetra.dip.server.notifications.backend.JobStatusUpdatedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionTasksService {
    
    /**
     * Hive execution reported inside a job activity's status; its start and end times become the
     * task's start and end, and its application ids are not read here.
     */
    public static class HiveRun {
        public long startedOn;
        public long doneOn;
        public Set<String> applicationIds = new HashSet<String>();
    }
    /**
     * SQL query reported inside a job activity's status, with the connection it ran on; the times
     * are boxed, unlike HiveRun's.
     */
    public static class SQLQueryRun {
        public String connection;
        public Long startedOn;
        public Long doneOn;
    }
    
    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private DSSUsageStatsInternalDB dbService;
    
    public static enum ConnectionTaskType {
        SQL_FROM_RECIPE,
        SQL_FROM_NOTEBOOK,
        SQL_FROM_API,
        HIVE_FROM_RECIPE,
        HIVE_FROM_NOTEBOOK,
        MR_FROM_RECIPE
    }
    
    /**
     * Running recipe tasks keyed by the path (projectKey, jobId, activityId), so a whole job or a
     * single activity can be dropped with one clearPrefix call; only touched while holding this
     * service's monitor.
     */
    HierarchicalMultimap<ConnectionTask> recipeRunningTasks = new HierarchicalMultimap<ConnectionTask>();
    /**
     * Tasks of SQL queries opened through ACRunningSQLQuery that are not yet closed; guarded by
     * the same monitor as recipeRunningTasks.
     */
    List<ConnectionTask> internalRunningSQL = new ArrayList<ConnectionTask>();
    
    /**
     * Turns one activity status into fresh ConnectionTask objects, Hive runs first and SQL runs
     * second, each tagged with the job and activity ids in taskData; an activity with no runs
     * yields an empty list. It touches no shared state, so it is called both under the lock and
     * outside it.
     */
    private List<ConnectionTask> buildConnectionTasksForActivity(String jobProjectKey, String jobId, String activityId, String initiator, SerializedJobActivityStatus sjas) {
        List<ConnectionTask> ret = new ArrayList<ConnectionTask>();
        for (HiveRun hr : sjas.runningThings.hive) {
            ConnectionTask ct = new ConnectionTask();
            ct.startTime = hr.startedOn;
            ct.endTime = hr.doneOn;
            // Hive runs carry no connection of their own, so they are all attributed to the fixed
            // connection id "HADOOP".
            ct.connectionId = "HADOOP";
            ct.initiator = initiator;
            ct.taskType = ConnectionTaskType.HIVE_FROM_RECIPE;
            ct.projectKey = jobProjectKey;
            ct.taskData.addProperty("jobId", jobId);
            ct.taskData.addProperty("activityId", activityId);
            ret.add(ct);
        }
        for (SQLQueryRun hr : sjas.runningThings.sql) {
            ConnectionTask ct = new ConnectionTask();
            ct.startTime = hr.startedOn;
            ct.endTime = hr.doneOn;
            ct.connectionId = hr.connection;
            ct.initiator = initiator;
            ct.taskType = ConnectionTaskType.SQL_FROM_RECIPE;
            ct.projectKey = jobProjectKey;
            ct.taskData.addProperty("jobId", jobId);
            ct.taskData.addProperty("activityId", activityId);
            ret.add(ct);
        }
        return ret;
    }
    
    /**
     * Replaces, rather than appends to, the stored tasks of one activity: the old entries are
     * cleared first so repeated status updates for the same activity do not accumulate duplicates.
     */
    private void setMemoryForActivity(String jobProjectKey, String jobId, String activityId, String initiator, SerializedJobActivityStatus sjas) {
        assert Thread.holdsLock(this);
        clearMemoryForActivity(jobProjectKey, jobId, activityId);
        for (ConnectionTask ct : buildConnectionTasksForActivity(jobProjectKey, jobId, activityId, initiator, sjas)) {
            recipeRunningTasks.putAt(ct, jobProjectKey, jobId, activityId);
        }
    }
    
    /**
     * Drops every task stored under this exact project/job/activity path.
     */
    private void clearMemoryForActivity(String jobProjectKey, String jobId, String activityId) {
        assert Thread.holdsLock(this);
        recipeRunningTasks.clearPrefix(jobProjectKey, jobId, activityId);
    }
    
    /**
     * Drops every task of a job across all its activities, using the two-level prefix.
     */
    private void clearMemoryForJob(String jobProjectKey, String jobId) {
        assert Thread.holdsLock(this);
        recipeRunningTasks.clearPrefix(jobProjectKey, jobId);
    }
    
    /**
     * Result of getHistory: a per-type summary, the most recent tasks, and per-project and
     * per-user breakdowns, each filled straight from a database query.
     */
    public static class ConnectionTasksHistory {
        public List<PerTypeDataPoint> summary = new ArrayList<PerTypeDataPoint>();
        public List<ConnectionTask> lastTasks = new ArrayList<ConnectionTask>();
        public List<PerProjectDataPoint> perProject = new ArrayList<PerProjectDataPoint>();
        public List<PerUserDataPoint> perUser = new ArrayList<PerUserDataPoint>();
    }

    public static class PerTypeDataPoint {
        public ConnectionTaskType type;
        public int nbTasks;
        public long totalElapsedTime;
    }

    public static class PerProjectDataPoint {
        public String project;
        public List<PerTypeDataPoint> types = new ArrayList<PerTypeDataPoint>();
    }

    public static class PerUserDataPoint {
        public String user;
        public List<PerTypeDataPoint> types = new ArrayList<PerTypeDataPoint>();
    }

    /**
     * Returns a new list built under the lock, recipe tasks first and then internal SQL tasks, so
     * callers can iterate it while listeners keep changing the underlying collections.
     */
    public synchronized List<ConnectionTask> listAllCurrentlyRunning() {
        List<ConnectionTask> ret = new ArrayList<ConnectionTask>();
        ret.addAll(recipeRunningTasks.values());
        ret.addAll(internalRunningSQL);
        return ret;
    }
    
    /**
     * Not synchronized because it only reads from the database; the three aggregated queries are
     * bounded by since, while lastTasks is limited to 200 entries instead.
     */
    public ConnectionTasksHistory getHistory(String connectionId, long since) throws SQLException {
        ConnectionTasksHistory ret = new ConnectionTasksHistory();
        ret.lastTasks = dbService.getLastConnectionTasks(connectionId, 200);
        ret.perProject = dbService.getConnectionTasksPerProject(connectionId, since);
        ret.perUser = dbService.getConnectionTasksPerUser(connectionId, since);
        ret.summary = dbService.getConnectionTasksSummary(connectionId, since);
        return ret;
    }
    
    /**
     * Starts tracking a SQL query run from a notebook; the caller must close the returned object,
     * best with try-with-resources, or the task stays in the running list and is never stored.
     */
    public ACRunningSQLQuery acquireSQLQueryFromNobetook(String login, String connection, String projectKey, String notebookId) {
        ACRunningSQLQuery q = new ACRunningSQLQuery(ConnectionTaskType.SQL_FROM_NOTEBOOK, login, connection);
        q.connTask.projectKey = projectKey;
        q.connTask.taskData.addProperty("notebookId", notebookId);
        return q;
    }

    /**
     * Inner class, so each instance reaches the enclosing service's lists, lock and dbService; the
     * task's lifetime equals the object's open-to-close span.
     */
    public class ACRunningSQLQuery implements AutoCloseable {
        ConnectionTask connTask = new ConnectionTask();
        /**
         * The start time is taken at construction, so the object should be created right when the
         * query starts.
         */
        ACRunningSQLQuery(ConnectionTaskType type, String login, String connection) {
            connTask.connectionId = connection;
            connTask.startTime = System.currentTimeMillis();
            connTask.initiator = login;
            connTask.taskType = type;
            synchronized (ConnectionTasksService.this) {
                internalRunningSQL.add(connTask);
            }
            logger.info("Start SQL Query");
        }
        
        /**
         * Sets the end time, removes the task from the running list, then stores it; a storage
         * failure is only logged, so close does not throw for it even though it declares
         * SQLException.
         */
        @Override
        public void close() throws SQLException {
            connTask.endTime = System.currentTimeMillis();
            synchronized (ConnectionTasksService.this) {
                internalRunningSQL.remove(connTask);
            }
            try {
                dbService.storeConnectionTask(connTask);
            } catch (Exception e) {
                logger.error("Failed to store connection task", e);
            }
            logger.info("Done SQL Query");
        }
    }
    
    /**
     * Logs each running task at trace level; it takes the lock itself through
     * listAllCurrentlyRunning, so it must be called outside a synchronized block on another lock
     * order.
     */
    private void dumpRunning() {
        for (ConnectionTask ct : listAllCurrentlyRunning()) {
            logger.trace(() -> "Currently running " + JSON.log(ct));
        }
    }
    
    /**
     * Runs once after injection, when pubSub is available, to register the three listeners that
     * keep the in-memory state up to date.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init ConnectionTasksService");
        // A status update carries the full state of the job, so the job's entries are wiped and
        // rebuilt from its activities in one locked block; activities no longer RUNNING drop out
        // that way.
        pubSub.subscribe("job-status-updated", new DSSEventListener<JobStatusUpdatedEvent>() {
            @Override
            public void on(JobStatusUpdatedEvent evt) {
                logger.trace("Process status update of job");
                synchronized (ConnectionTasksService.this) {
                    clearMemoryForJob(evt.jobDef.projectKey, evt.jobDef.id);
                    // Example: a job whose activities are A (RUNNING, one SQL run) and B (DONE)
                    // ends with one task under (project, job, A) and nothing under B.
                    for (SerializedJobActivityStatus sjas : evt.status.activities.values()) {
                        if (sjas.state == ActivityState.RUNNING) {
                            setMemoryForActivity(evt.jobDef.projectKey, evt.jobDef.id, sjas.activityId, evt.jobDef.initiator, sjas);
                        }
                    }
                }
                if (logger.isTraceEnabled())
                    dumpRunning();
            }
        });
        pubSub.subscribe("job-activity-done", new DSSEventListener<ActivityDoneEvent>() {
            @Override
            public void on(ActivityDoneEvent evt) {
                logger.info("Process activity done event for " + evt.jobDef.id);
                // The in-memory entry is cleared under the lock, but the database writes happen
                // after it is released so slow inserts do not block other listeners or readers.
                synchronized (ConnectionTasksService.this) {
                    clearMemoryForActivity(evt.jobDef.projectKey, evt.jobDef.id, evt.status.activityId);
                }
                // Tasks are rebuilt from the final activity status; each insert is tried on its
                // own, so one failing row does not stop the others from being stored.
                for (ConnectionTask ct : buildConnectionTasksForActivity(evt.jobDef.projectKey, evt.jobDef.id, evt.status.activityId, evt.jobDef.initiator, evt.status)) {
                    try {
                        dbService.storeConnectionTask(ct);
                    } catch (SQLException e) {
                        logger.info("Could not store connection task", e);
                    }
                }
                dumpRunning();
            }
        });
        // Job completion only clears memory; storage has already been done per activity by the
        // activity-done listener.
        pubSub.subscribe("job-done", new DSSEventListener<JobDoneEvent>() {
            @Override
            public void on(JobDoneEvent evt) {
                logger.info("Removing all traces of job " + JSON.log(evt.jobDef));
                synchronized (ConnectionTasksService.this) {
                    clearMemoryForJob(evt.jobDef.projectKey, evt.jobDef.id);
                }
                dumpRunning();
            }
        });
        logger.debug("Done init ConnectionTasksService");
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.monitoring.connectiontasks");
}
