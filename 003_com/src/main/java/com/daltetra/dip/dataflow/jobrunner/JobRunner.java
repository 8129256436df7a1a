/*
 * Runs a job's activity graph on a pool of worker threads, each of which repeatedly picks the next
 * ready activity, acquires a build permit, runs it and reports its end to the backend.
 * getNextActivityToRun walks the dependency graph depth first from the top-level activity. The
 * shared list activeActivityRunners is guarded by the JobRunner monitor and records which
 * activities are in flight, so threads know when to stop and notifyAbort knows which runners to
 * abort. runJob starts the threads and blocks until all of them have ended. An activity's state
 * moves from NOT_STARTED to WAITING, RUNNING and then DONE or FAILED, or jumps to SKIPPED or
 * ABORTED when it is picked.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.ImplicitDependencyRunnableSubgraph;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.JobRunCodes;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus;
import com.daltetra.dip.dataflow.kernel.slave.JobKernelAPIClient;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SparkPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SqlPipelineRunnableSubgraph;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ShortTaskExecutor;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class JobRunner {
    private final Job job;
    /**
     * Ids of activities that are marked SKIPPED instead of run; the check happens when an executor
     * thread picks the activity.
     */
    private final Set<String> skippedActivityIds;

    @Autowired private ScenarioRunContext scenarioRunContext;
    @Autowired private JobAuthCtxService authCtxService;

    /**
     * Both clients share the same ticket service; apiWaitClient serves only the waitBuildPermit
     * polls, while apiClient carries every other backend call.
     */
    private final JobKernelAPIClient apiClient;
    private final JobKernelAPIClient apiWaitClient;
    private final GeneralSettingsDAO.GeneralSettings settings;

    /**
     * Filled on each executor loop iteration and passed with onActivityDone, so the backend gets
     * the job's project key and id and the scenario and step runs taken from scenarioRunContext.
     */
    public static class ActivityDoneContext {
        public String jobProjectKey;
        public String jobId;
        public ScenarioRun scenarioRun;
        public StepRun stepRun;
    }
    
    public JobRunner(Job job, Set<String> skippedActivityIds, GeneralSettingsDAO.GeneralSettings settings, APITicketService apiTicketService) {
        // Fills the @Autowired fields scenarioRunContext and authCtxService; the remaining fields
        // are set explicitly below.
        SpringUtils.getInstance().autowire(this);
        this.apiTicketService = apiTicketService;
        this.job = Preconditions.checkNotNull(job);
        this.settings = Preconditions.checkNotNull(settings);
        this.skippedActivityIds = Preconditions.checkNotNull(skippedActivityIds);
        apiClient = new JobKernelAPIClient(apiTicketService);
        apiWaitClient = new JobKernelAPIClient(apiTicketService);
    }

    // Do a depth first traversal of the dependency graph and return the first non-started task
    private JobActivity getNextActivityRec(JobActivity root) {
        return getNextActivityRec(root, new HashSet<String>());
    }

    // Do a depth first traversal of the dependency graph and return the first non-started task
    private JobActivity getNextActivityRec(JobActivity root, Set<String> alreadyVisited) {
        // alreadyVisited stops a dependency reached through several parents from being explored
        // twice, and stops the walk on a cycle.
        if (alreadyVisited.contains(root.id()))
            return null;
        alreadyVisited.add(root.id());
        int doneDependencies = 0;
        int prunedDependencies = 0;
        for (JobActivity dependent : root.dependencies) {
            if (dependent.state == ActivityState.DONE || dependent.state == ActivityState.SKIPPED)
                doneDependencies++;
            if (dependent.pruned)
                prunedDependencies++;
        }
        // Counts the dependencies that are DONE or SKIPPED, plus the pruned ones, and compares the
        // sum with the dependency count; a match means the root is ready to start.
        if (doneDependencies + prunedDependencies == root.dependencies.size()) {
            // All dependencies are done, this may be something
            if (root.state == ActivityState.NOT_STARTED)
                return root;
        } else {
            // Descends only into unpruned NOT_STARTED dependencies, so the dependents of a
            // WAITING, RUNNING, FAILED or ABORTED activity are never returned. Example: root A
            // depends on B (DONE) and C (NOT_STARTED, with every dependency done); the count is 1
            // of 2, B is passed over and C is returned.
            for (JobActivity dependent : root.dependencies) {
                if (dependent.state == ActivityState.NOT_STARTED && !dependent.pruned) {
                    JobActivity child = getNextActivityRec(dependent, alreadyVisited);
                    if (child != null)
                        return child;
                }
            }
        }
        return null;
    }

    /**
     * A ready activity without a subgraph is reported as null, the same as no ready activity, so
     * it is never started; executor threads then end once no runner is active.
     */
    JobActivity getNextActivityToRun() {
        JobActivity ja = getNextActivityRec(job.topLevelActivity);
        if (ja == null)
            return null;
        if (ja.getSubgraph() == null)
            return null;
        return ja;
    }

    /**
     * Sets up per-thread context, meaning abort support and a compute resource usage context
     * tagged by subgraph type, then delegates to ActivityRunner.runActivity. Any Throwable becomes
     * false after recording firstFailure and timings, so the caller marks the activity FAILED. The
     * finally block clears the thread-local state so it does not carry over to the next activity
     * this thread runs.
     */
    private boolean runActivity(TransactionRef transaction, ActivityRunner arunner) {
        JobActivity activity = arunner.getActivity();
        assert activity.state == ActivityState.RUNNING;
        activity.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.PREPARING , null, null);
        logger.info("Run activity");
        SpringUtils.getInstance().autowire(arunner);
        try {
            // The backend is told the activity has started before any work is done.
            apiClient.onActivityStarted(job.def, activity.getStatus());

            FutureAborter.init();

            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forJobActivity(
                    authCtxService.getAuthCtx() , JobContext.getCurrentJobContext().projectKey,
                    JobContext.getCurrentJobContext().jobId, activity.id());
            JobActivity.ActivityRunSummary currentActivitySummary = JobContext.getCurrentActivitySummary();

            // Recipes report their model's type as the summary type, and the other subgraph kinds
            // report fixed strings; a subgraph of any other kind leaves both activityType fields
            // unset.
            if (activity.getSubgraph() instanceof RecipeRunnableSubgraph) {
                cruContext.activityType = "recipe";
                cruContext.recipeType = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel().type;
                cruContext.recipeName = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel().name;

                currentActivitySummary.activityType = cruContext.recipeType;
            } else if (activity.getSubgraph() instanceof SparkPipelineRunnableSubgraph) {
                currentActivitySummary.activityType = "spark-pipeline";
                cruContext.activityType = "spark-pipeline";
            } else if (activity.getSubgraph() instanceof ImplicitDependencyRunnableSubgraph) {
                currentActivitySummary.activityType = "implicit-link";
                cruContext.activityType = "implicit-link";
            } else if (activity.getSubgraph() instanceof SqlPipelineRunnableSubgraph) {
                currentActivitySummary.activityType = "sql-pipeline";
                cruContext.activityType = "sql-pipeline";
            } else if (activity.getSubgraph() instanceof CDEPipelineRunnableSubgraph) {
                currentActivitySummary.activityType = "cde-pipeline";
                cruContext.activityType = "cde-pipeline";
            }
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

            return arunner.runActivity(transaction);
        } catch (Throwable t) {
            assert activity.state == ActivityState.RUNNING;
            logger.error("Activity unexpectedly failed", t);
            activity.firstFailure = t;
            activity.stopTimers();
            activity.endTime = System.currentTimeMillis();
            // startTime was set when the activity became WAITING, so totalTime also covers the
            // time spent waiting for the build permit.
            activity.runSummary.totalTime = activity.endTime - activity.startTime;
            return false;
        } finally {
            FutureAborter.deinit();
            CurrentComputeResourceUsageContext.clear();

        }
    }

    /**
     * Runners picked but not yet finished, including skipped and aborted ones until their thread
     * removes them. It is guarded by the JobRunner monitor, and executor threads end only when it
     * is empty and nothing is ready.
     */
    private List<ActivityRunner> activeActivityRunners = new ArrayList<>();

    /**
     * Linear lookup by activity id; it throws instead of returning null when the activity has no
     * active runner.
     */
    public synchronized ActivityRunner getActivityRunner(String activityId) {
        for (ActivityRunner runner : activeActivityRunners) {
            if (runner.getActivity().id().equals(activityId)) {
                return runner;
            }
        }
        throw new IllegalArgumentException("Activity " + activityId + " is not running currently");
    }

    /**
     * Volatile so that isAborted and the executor threads read the flag without locking; it is set
     * only under the monitor and never cleared.
     */
    private volatile boolean abortNotified;

    public boolean isAborted() {
        return abortNotified;
    }

    private APITicketService apiTicketService;


    /**
     * Only the first call takes effect: it sets the flag and snapshots the runners under the lock,
     * and later calls return at once. The aborts run outside the lock, so executor threads can
     * still remove finished runners meanwhile. Each abort runs as a ShortTaskExecutor task, and
     * this method waits for all of them, logs failures and then pushes the job status to the
     * master. Activities picked after the flag is set are marked ABORTED by the executor thread
     * instead.
     */
    public void notifyAbort(final RWTransaction sessionTransaction) {
        List<ActivityRunner> copiedActivityRunners;
        synchronized(this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            copiedActivityRunners = new ArrayList<>(activeActivityRunners);
        }
        logger.info("Notify abort to " + copiedActivityRunners.size() + " activity runner(s)");
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (final ActivityRunner ar : copiedActivityRunners) {
                // Do the abort asynchronously: might take a very long time but it's ok
                futures.add(ShortTaskExecutor.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The task runs on another thread, so the transaction, job and activity
                        // context must be set there before calling the runner.
                        TransactionContext.attach(sessionTransaction);
                        JobContext.setJob(job.def.projectKey, job.def.id, job);
                        JobContext.setCurrentActivityInThread(ar.getActivity());
                        try {
                            ar.notifyAbort();
                            // ABORTED is set only if notifyAbort returned without throwing.
                            ar.getActivity().state = ActivityState.ABORTED;
                        } finally {
                            TransactionContext.detach(sessionTransaction);
                        }
                        return null;
                    }
                }));
            }
            for (Future<Void> future : futures) {
                try {
                    future.get(); // No timeout, we expect it to terminate
                } catch (ExecutionException e) {
                    // ExecutionException wraps what the task threw, so its cause is the useful
                    // error.
                    logger.error("Unable to abort activity", e.getCause());
                } catch (Throwable e) {
                    logger.error("Unable to abort activity", e);
                }
            }
        } catch (Throwable t) {
            logger.error("Problem during abort of sub-tasks", t);
        }

        try {
            apiClient.statusUpdate(job.def.projectKey, job.def.id, job.getStatus());
        } catch (IOException e) {
            logger.error("Unable to send status to master", e);
        }
    }

    /**
     * Returns the permit id once acquired, or null on an I/O error or if the permit is
     * released before it is acquired. The finally block resets the status message to ACTIVE on
     * every exit path.
     */
    private String acquireBuildPermit(JobActivity jobActivity) {
        try {
            final SerializedJobActivity activity = jobActivity.getSerialized();

            // Asking yields a permit identifier, which the loop below then polls until the permit
            // is acquired or released.
            String permitIdentifier = apiClient.askBuildPermit(job, activity);

            String previouslyLoggedReason = null;
            boolean firstIteration = true;
            while (true) {
                // The first poll passes a timeout of 0 and each later poll passes 10 000 ms.
                int timeoutMs = firstIteration ? 0 : 10_000;
                PermitStatus status = apiWaitClient.waitBuildPermit(job, activity, permitIdentifier, timeoutMs);
                switch(status.getState()) {
                case ACQUIRED:
                    logger.info("Allocated a slot for this activity!");
                    return permitIdentifier;
                case WAITING:
                    String reason = status.getWaitReason();
                    // Logs and updates the status only when the wait reason changes, so repeated
                    // polls do not flood the log. Example: reasons X, X, Y log X once and then Y.
                    // The "Waiting for a free slot" line appears only when the first poll already
                    // returns a reason.
                    if (reason != null && !StringUtils.equals(reason, previouslyLoggedReason)) {
                        if (firstIteration) {
                            logger.info("Waiting for a free slot before executing this activity...");
                        }
                        logger.info("Reason: " + reason);
                        // Only the run code differs between the cloud and self-managed cases; the
                        // message text is the same.
                        if (DKUApp.isDaltetraCloud()) {
                            jobActivity.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES , JobRunCodes.WARN_ACTIVITY_WAITING_QUEUED_CLOUD, "This activity is in queue, waiting for others to complete: " + reason);
                        } else {
                            jobActivity.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES , JobRunCodes.WARN_ACTIVITY_WAITING_QUEUED_SELF_MANAGED, "This activity is in queue, waiting for others to complete: " + reason);
                        }
                        previouslyLoggedReason = reason;
                    }
                    break; // Break the switch, go to next iteration of the while loop
                case RELEASED:
                    logger.error("Unable to acquire permit before the request has been cancelled");
                    return null;
                }
                firstIteration = false;
            }

        } catch (IOException e) {
            logger.error("Failed to acquire build permit", e);
            return null;
        } finally {
            jobActivity.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.ACTIVE, null, null);
        }
    }

    /**
     * Each thread picks work under the JobRunner monitor. Picking an activity, registering its
     * runner and moving it out of NOT_STARTED happen in one synchronized block, so two threads
     * never start the same activity.
     */
    class ActivityExecutorThread extends Thread {
        TransactionRef transaction;

        @Override
        public void run() {
            // Attaches the job's transaction to this thread; runActivity receives the same
            // reference.
            TransactionContext.attach(transaction);
            Thread.currentThread().setName("ActivityExecutor-" + Thread.currentThread().getId());
            while (true) {
                ActivityRunner arunner = null;
                synchronized(JobRunner.this) {
                    JobActivity activity = getNextActivityToRun();
                    if (activity == null) {
                        // A thread ends only when nothing is ready and nothing is running, because
                        // a running activity may make its dependents ready once it finishes.
                        if (activeActivityRunners.size() == 0) {
                            logger.debug("No activity is running, and none is available --> End of ActivityExecutorThread");
                            return;
                        } else {
                            // There are activities ongoing, but we don't have any work to do
                            // For now, go to sleep - later, we may want to wait on the job runner
                            // monitor to indicate that we have work to do.
                            
                            // Let the sleep be outside of the synchronized block
                        }
                    } else {
                        assert activity.state == ActivityState.NOT_STARTED;
                        // There is an activity to start
                        arunner = new ActivityRunner(job.def, activity, apiTicketService);
                        logger.info("About to run " + activity.id());
                        activeActivityRunners.add(arunner);
                        // Marking SKIPPED lets getNextActivityRec count it as done, so its
                        // dependents can still run.
                        if (skippedActivityIds.contains(activity.id())) {
                            logger.info("--> But it's skipped");
                            activity.state = ActivityState.SKIPPED;
                        } else if (activity.skipExplicitOrWriteProtected) {
                            logger.info("--> But it should be skipped because one output is marked as explicitly built or write protected.");
                            activity.state = ActivityState.SKIPPED;
                        } else {
                            activity.state = ActivityState.WAITING;
                            activity.startTime = System.currentTimeMillis();
                        }

                        // The abort check comes last, so it overrides whichever of the three
                        // states was just chosen.
                        if (abortNotified) {
                            logger.info("--> But the job has been aborted");
                            activity.state = ActivityState.ABORTED;
                        }
                    }
                }

                // Built on every iteration, even an idle one, from this thread's scenario run
                // context.
                ActivityDoneContext adsc = new ActivityDoneContext();
                adsc.jobProjectKey = job.def.projectKey;
                adsc.jobId = job.def.id;
                adsc.scenarioRun = scenarioRunContext.getScenarioRun();
                adsc.stepRun = scenarioRunContext.getStepRun();

                if (arunner == null) {
                    // Idle polling: some activities are still running, so the thread checks again
                    // after 100 ms.
                    DKUtils.unsafeSleep(100); // No activity available yet
                    continue;
                }

                JobActivity activity;
                activity = arunner.getActivity();
                // A skipped activity is only unregistered; no onActivityDone call is made for it.
                if (activity.state == ActivityState.SKIPPED) {
                    synchronized(JobRunner.this) {
                        activeActivityRunners.remove(arunner);
                    }
                } else if (activity.state == ActivityState.WAITING) {
                    JobContext.setCurrentActivityInThread(activity);
                    ErrorContext.pushWithNDC("running " + activity.id());

                    activity.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.PREPARING , null, null);

                    try {

                        // A null permit marks the activity FAILED without running it; its run
                        // summary is not added to the job's summary.
                        String permitId = acquireBuildPermit(activity);
                        if (permitId == null) {
                            synchronized (JobRunner.this) {
                                activity.state = ActivityState.FAILED;
                                activeActivityRunners.remove(arunner);
                            }
                            try {
                                logger.debug("Signaling end of activity to backend");
                                apiClient.onActivityDone(job.def, activity.getStatus(), adsc);
                                logger.debug("Done signaling end of activity to backend");
                            } catch (Exception e) {
                                logger.error("Failed to notify end of activity", e);
                            }
                        } else {

                            // runActivity asserts RUNNING, so the state must be set before the
                            // call.
                            activity.state = ActivityState.RUNNING;
                            logger.debug("Calling runActivity");
                            boolean success = runActivity(transaction, arunner);
                            logger.debug("runActivity terminated, success=" + success);
                            assert activity.state == ActivityState.RUNNING;

                            // The final state and the removal are set together under the monitor,
                            // so a thread that sees the list empty also sees the dependency state
                            // it needs.
                            synchronized (JobRunner.this) {
                                if (success) {
                                    activity.state = ActivityState.DONE;
                                } else {
                                    activity.state = ActivityState.FAILED;
                                }
                                activeActivityRunners.remove(arunner);
                            }
                            activity.runSummary.state = activity.state.toString();
                            SerializedJobActivityStatus status = activity.getStatus();
                            // Prefers the failure's code and falls back to its errorType; with no
                            // failure, failureCode is left as it was.
                            if (status.firstFailure != null && status.firstFailure.code != null) {
                                activity.runSummary.failureCode = status.firstFailure.code;
                            } else if (status.firstFailure != null) {
                                activity.runSummary.failureCode = status.firstFailure.errorType;
                            }

                            activity.runSummary.activityId = activity.id();
                            job.runSummary.withActivity(activity);

                            try {
                                logger.debug("Signaling end of activity to backend");
                                // The end is reported to the backend before the permit is
                                // released; a failure in either step is only logged.
                                apiClient.onActivityDone(job.def, activity.getStatus(), adsc);
                                logger.debug("Done signaling end of activity to backend");
                            } catch (Exception e) {
                                logger.error("Failed to notify end of activity", e);
                            }
                            try {
                                apiClient.releaseBuildPermit(job, permitId);
                            } catch (IOException e) {
                                logger.error("Failed to release build permit", e);
                            }

                        }


                    } finally {
                        // Undoes the per-activity thread context pushed above on every exit path.
                        ErrorContext.popWithNDC();
                        JobContext.setCurrentActivityInThread(null);
                    }
                } else {
                    // Reached for activities marked ABORTED, either when picked or by a concurrent
                    // notifyAbort; they are reported to the backend without being run.
                    synchronized(JobRunner.this) {
                        activeActivityRunners.remove(arunner);
                    }
                    try {
                        logger.debug("Signaling end of activity to backend");
                        apiClient.onActivityDone(job.def, activity.getStatus(), adsc);
                        logger.debug("Done signaling end of activity to backend");
                    } catch (Exception e) {
                        logger.error("Failed to notify end of activity", e);
                    }

                }
            }
            
        }
    }
    
    public void runJob(TransactionRef transaction) throws Exception {
        TransactionContext.attach(transaction);
        List<ActivityExecutorThread> threads = new ArrayList<>();
        // At least 3 threads are created: a maxRunningActivitiesPerJob of 1 gives 3 threads, and 8
        // gives 8.
        final int nThreads = Math.max(settings.maxRunningActivitiesPerJob, 3);
        logger.info("Creating " + nThreads + " activity runner thread(s).");
        for (int i = 0; i < nThreads; i++) {
            ActivityExecutorThread aet = new ActivityExecutorThread();
            aet.transaction = transaction;
            threads.add(aet);
        }

        logger.info("Starting activity executor threads");
        for (Thread t : threads) {
            t.start();
        }
        logger.info("Waiting for activity executor threads");
        for (Thread t : threads) {
            // Each thread returns only when no activity is ready and no runner is active, so
            // joining all of them waits for the whole graph.
            t.join();
        }
        
        logger.info("All activity executor threads joined, end of job");

        // All concurrent activities are finished
        logger.info("JOB IS COMPLETE");
        assert this.activeActivityRunners.size() == 0;
    }

    private static Logger logger = Logger.getLogger("dku.flow.jobrunner");
}
