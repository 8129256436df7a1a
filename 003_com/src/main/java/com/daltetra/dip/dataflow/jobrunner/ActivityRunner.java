/*
 * Runs one job activity. In a single locked block, runActivity resolves how hashes propagate,
 * checks that the sources are ready, builds the runnables, wraps each in a FlowRunnableThread and
 * starts them all. It then leaves the lock and lets waitForEnd poll until every thread has died.
 * After that, waitForEnd runs the post-activity steps in a fixed order: lifecycle hook, metastore
 * sync, checks, final commits, observer end, hash propagation, sample clearing and timings. Each
 * step that depends on success sees only the steps before it. notifyAbort can be called from
 * another thread; the shared abortNotified flag and the runner's lock decide whether the run
 * starts at all, and make the runnable abort happen at most once.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeHashPropagationBehavior;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.HashesModel.DatasetSettingsHashInfo;
import com.daltetra.dip.dao.HashesModel.GeneratorHashInfo;
import com.daltetra.dip.dao.HashesModel.RecipeCodeHashInfo;
import com.daltetra.dip.dao.HashesModel.SrcDatasetHashInfo;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.DefaultActivityLifecycleHook;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobActivity.ActivityRunSummary;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeHashComputer;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus.DetailedActivityState;
import com.daltetra.dip.dataflow.kernel.slave.JobKernelAPIClient;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SparkPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SqlPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.DatasetReadiness.ReadinessStatus;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.SourceDatasetNotReadyException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils;
import com.daltetra.dip.hive.MetastoreSynchronizationUtils.SynchronizationRequestedStatus;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryLikeRecipeRunner;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.intercom.t.JobsIntercomController.ActivityChecksResults;
import com.daltetra.dip.server.intercom.t.JobsIntercomController.CheckFailedException;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext.WarningType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityRunner extends ActivityRunnableThreadsHolder {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private FlowStateInternalDB flowStateInternalDB;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private ProjectsDAO projectsDAO;

    /**
     * Runs under this runner's lock when read through getActivity, but the worker threads and
     * waitForEnd also read and write its fields directly.
     */
    private JobActivity activity;
    /**
     * Set once by notifyAbort under the lock. runActivity checks it under the same lock before
     * creating any thread, so an abort that arrives first makes runActivity return false without
     * starting anything.
     */
    private boolean abortNotified;
    private final JobDef jobDef;
    /**
     * Stays null until runActivity sets it from the project and the activity; waitForEnd relies on
     * that value to decide whether hashes are propagated.
     */
    private RecipeHashPropagationBehavior hashPropagationBehavior = null;
    private final JobKernelAPIClient apiClient;

    public ActivityRunner(JobDef jobDef, JobActivity activity, APITicketService apiTicketService) {
        this.jobDef = jobDef;
        this.activity = activity;
        this.apiClient = new JobKernelAPIClient(apiTicketService);
    }

    public synchronized JobActivity getActivity() {
        return activity;
    }

    /**
     * Polls the worker threads until none is alive, then turns their outcome into a single success
     * flag that each later step may set to false. Exceptions from the observer, the lifecycle
     * hook, hash propagation and sample clearing are logged and do not escape. An unexpected
     * exception during metastore sync is rethrown, and the steps after it are then skipped.
     */
    private boolean waitForEnd(PeriodicObserver observer) throws IOException {
        logger.debug("Execution threads started, waiting for activity end");

        while (true) {
            int aliveThreads = 0;
            for (FlowRunnableThread frt : getRunnableThreads()) {
                if (frt.isAlive()) {
                    aliveThreads++;
                }
            }
            // Published on every pass, so after the loop exits the activity always shows zero
            // alive threads.
            activity.aliveThreads = aliveThreads;
            if (aliveThreads <= 0)
                break;
            if (logger.isTraceEnabled()) logger.trace(aliveThreads + " threads still alive");

            try {
                if (observer != null) {
                    // A failing interval callback is only logged; polling goes on, because the
                    // observer must not stop the wait for the threads.
                    observer.onInterval();
                }
            } catch (Exception e) {
                logger.warn("Periodic observer failed", e);
            }

            // Polls every 25 ms, so a run of 10 seconds takes roughly 400 passes of this loop.
            DKUtils.unsafeSleep(25);
        }

        logger.info("activity is finished");

        // figure out if all completed successfully
        boolean success = true;

        // Only the first failed thread in list order becomes firstFailure. With threads A (ok), B
        // (failed), C (failed), only B's exception is recorded, because of the break.
        for (FlowRunnableThread frt : getRunnableThreads()) {
            if (frt.storedException != null) {
                logger.error("Activity failed", frt.storedException);
                success = false;
                activity.firstFailure = frt.storedException;
                break;
            }
        }
        // Paired with setCurrentActivityRunnableThreadsHolder in runActivity; cleared only once
        // every thread has died.
        ActivityRunnableThreadsHolder.clearCurrentActivityRunnableThreadsHolder();

        logger.info("Executing default post-activity lifecycle hook");
        DefaultActivityLifecycleHook lifecycleHook = new DefaultActivityLifecycleHook(activity);
        try {
            // A failure here is only a warning and does not change success.
            lifecycleHook.onPostActivity();
        } catch (Exception e) {
            logger.warn("Post-activity hook failed, permissions might be incorrect", e);
        }

        // Metastore sync is attempted only when every thread finished without a stored exception.
        if (success) {
            // METASTORE SYNC
            try {
                JobContext jc = JobContext.getCurrentJobContext();
                ClusterSettings clusterSettings = new ClusterSelector().selectForProject(this.authCtxService.getAuthCtx(), jc.projectKey);

                if (MetastoreSynchronizationUtils.isSynchronizationPossible(clusterSettings)) {
                    // The job definition is parsed again from the file of the current job context
                    // into a local variable that shadows the jobDef field. Only that file's
                    // refreshHiveMetastore flag decides whether to sync.
                    JobDef jobDef = JSON.parseFile(FlowJobUtils.jobDefFile(false, jc.projectKey, jc.jobId), JobDef.class);
                    if (jobDef.refreshHiveMetastore) {
                        try (HiveMetastoreSynchronizer sync = HiveMetastoreSynchronizerFactory.getSynchronizer(this.authCtxService.getAuthCtx())) {
                            for (FlowDataset target : activity.getSubgraph().getTargetsDatasets()) {
                                // Only targets whose dataset type is associated with a metastore
                                // and that requested synchronization are synced; the others are
                                // skipped or just logged.
                                Dataset ds = target.getMandatory(datasetsDAO);

                                if (DatasetInspector.isMetastoreAssociatedType(ds)) {
                                    SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(this.authCtxService.getAuthCtx(), ds);
                                    if (requestedStatus.requested) {
                                        try {
                                            sync.synchronizeOneDatasetPartition(
                                                target.getMandatory(datasetsDAO),
                                                activity.getSubgraph().getTargetPartition(target),
                                                false,
                                                SynchronizeOneDatasetPartitionReason.OTHER,
                                                activity.warnContext,
                                                true);
                                        } catch (Exception e) {
                                            // Failure for one dataset becomes a warning on the
                                            // activity, and the loop goes on with the remaining
                                            // targets.
                                            activity.warnContext.addWarning(
                                                WarningType.HIVE_METASTORE_SYNCHRONIZE,
                                                String.format("Failed to synchronize Hive metastore for dataset %s", ds.getFullName()),
                                                e,
                                                logger);
                                        }
                                    } else {
                                        logger.infoV("Not synchronizing metastore for %s, not requested for dataset (%s)", ds.getFullName(), requestedStatus.reason);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure while selecting the cluster, reading the job definition or
                // opening the synchronizer escapes waitForEnd. Checks, final commits, propagation
                // and timings are then not run.
                throw new RuntimeException("Unexpected exception while handling Metastore synchronization", e);
            }
        }

        SerializedProject jobDefProject = projectsDAO.getMandatoryUnsafe(jobDef.projectKey);
        // Defaults to true when the project properties don't set it.
        boolean computeMetricsAfterBuild = ConnectionUtils.getParamsFromProperties(jobDefProject.settings.dkuProperties).getBoolParam("dku.metrics.computeMetricsAfterBuild", true);
        if (success && computeMetricsAfterBuild) {
            logger.info("Activity successful, computing metrics and running checks or Data Quality rules");
            try {
                ActivityChecksResults checksReport = apiClient.runChecksForActivity(jobDef, activity.getStatus());
                // Pluralizes only above one: a count of 1 logs "1 value", 3 logs "3 values", and 0
                // logs "0 value".
                logger.info("Activity checks and Data Quality rules produced " + checksReport.count + " value" + ((checksReport.count > 1) ? "s" : ""));
                if (checksReport.warningCount > 0) {
                    logger.warn("Activity checks and Data Quality rules produced " + checksReport.warningCount + " warning" + ((checksReport.warningCount > 1) ? "s" : ""));
                    checksReport.warnings.forEach(warningMessage -> logger.warn(warningMessage));
                }
                // These errors are only logged as warnings and leave success unchanged.
                if (checksReport.ignoredErrorCount > 0) {
                    logger.warn("Activity checks and Data Quality rules produced " + checksReport.ignoredErrorCount + " error" + ((checksReport.ignoredErrorCount > 1) ? "s" : "") + " on datasets with the option to allow build to continue.");
                    checksReport.warnings.forEach(warningMessage -> logger.warn(warningMessage));
                }
                // Blocking check errors make the activity fail. The CheckFailedException becomes
                // firstFailure and replaces any earlier value, and final commits and hash
                // propagation are then skipped.
                if (checksReport.errorCount > 0) {
                    logger.error("Activity checks and Data Quality rules produced " + checksReport.errorCount + " error" + ((checksReport.errorCount > 1) ? "s" : ""));
                    checksReport.errors.forEach(errorMessage -> logger.error(errorMessage));
                    this.activity.firstFailure = new CheckFailedException("Activity checks and Data Quality rules produced " + checksReport.errorCount + " error" 
                                                                                + ((checksReport.errorCount > 1) ? "s" : "") + " on datasets without the option to allow build to continue.");
                    success = false;
                }
                // Computation failures are logged per partition but do not change success.
                if (!checksReport.computationFailuresDetails.isEmpty()) {
                    logger.error("Activity checks and Data Quality rules encountered some errors while running:");
                    checksReport.computationFailuresDetails.forEach((partition, errors) -> {
                        errors.forEach(error -> {
                            if (error.ruleName == null) {
                                logger.error(String.format("Error during metric computation on partition %s:", partition));
                            } else {
                                logger.error(String.format("Error during %s '%s' computation on partition %s:", error.isAboutDataQualityRules ? "rule" : "check", error.ruleName, partition));
                            }
                            logger.info(String.format("%s: %s", error.clazz, error.message));
                            logger.info(String.format("Stacktrace:%n%s", error.stacktrace));
                            if (!error.logs.isEmpty()) {
                                logger.info(String.format("Logs:%n%s", String.join(",", error.logs)));
                            }
                        });
                    });
                }
            } catch (IOException e) {
                // If the checks can't be run at all, the activity counts as failed.
                logger.error("Failed to run checks or Data Quality rules for activity", e);
                success = false;
            }
        }

        // Final commits happen only after the threads and the checks have all succeeded. The first
        // commit that throws stops the loop, so later FinalCommitable runnables are not committed,
        // and its exception becomes firstFailure.
        if (success) {
            for (FlowRunnableThread frt : getRunnableThreads()) {
                if (frt.runnable instanceof FinalCommitable) {
                    logger.info("Activity successful, final-committing: " + frt);
                    try {
                        ((FinalCommitable) frt.runnable).finalCommit();
                    } catch (Exception e) {
                        success = false;
                        activity.firstFailure = e;
                        break;
                    }
                }
            }
        }

        // The observer learns the final outcome, including failures from checks and commits; its
        // own failure is only logged.
        try {
            if (observer != null) {
                observer.onEnd(success);
            }
        } catch (Exception e) {
            logger.error("End observer failed", e);
        }

        // A failure to propagate is only logged, so the returned success stays true.
        if (success) {
            try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
                // With DISABLED, runActivity recorded no before-activity hashes either, so nothing
                // is written.
                if (hashPropagationBehavior == RecipeHashPropagationBehavior.DISABLED) {
                    logger.info("Activity is successful, but hash propagation is disabled");
                } else {
                    logger.info("Activity is successful, computing timestamps to propagate");
                    // Adds the after-activity hashes to those already recorded before the run, so
                    // a single propagateHashes call writes both sets.
                    computeTimestampsToPropagateAfterActivity();
                    logger.infoV("Activity is successful, propagating %d timestamps", activity.getSubgraph().hashToPropagate.size());
                    flowStateInternalDB.propagateHashes(conn, activity.getSubgraph().hashToPropagate);
                }
            } catch (Exception e) {
                logger.error("Failed to propagate timestamps", e);
            }
        }

        // Unlike the earlier steps, sample clearing runs whether or not the activity succeeded.
        boolean clearSamples = ConnectionUtils.getParamsFromProperties(jobDefProject.settings.dkuProperties).getBoolParam("dku.jobs.synchronousClearSamples", true);
        if (clearSamples) {
            for (FlowDataset target : activity.getSubgraph().getTargetsDatasets()) {
                try {
                    // Each target is handled on its own; a failure is logged and the next target
                    // is still processed.
                    apiClient.postFormToStringV("/dip/api/tintercom/datasets/clear-samples", "fullDatasetName", target.getFullName());
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(target.getFullName());
                    // For dataset orders in project PROJ this resolves to
                    // caches/shaker-full-pivot-lino/PROJ_orders.
                    File linoCacheDir = ApplicationConfigurator.getFile("caches/shaker-full-pivot-lino/" + loc.getProjectKey() + "_" + loc.getName());
                    if (linoCacheDir.isDirectory()) {
                        DKUFileUtils.deleteDirectory(linoCacheDir);
                    }
                } catch (Exception e) {
                    logger.error("Failed to clear timestamps for " + target.getFullName(), e);
                }
            }
        }

        logger.info("Done post-activity tasks");

        activity.stopTimers();
        activity.setStatusMessage(null, null, null);
        activity.endTime = System.currentTimeMillis();
        // startTime is set in runActivity, so totalTime is the wall-clock milliseconds from setup
        // to the end of these post-activity tasks.
        activity.runSummary.totalTime = activity.endTime - activity.startTime;
        logger.info("done handling times");

        return success;
    }

    /**
     * Records runnables that don't run in this runner's threads but must still be aborted.
     * notifyAbort copies them under the same lock.
     */
    public synchronized void registerAdditionalRunnable(FlowRunnable additional) {
        additionalRunnables.add(additional);
    }

    private List<FlowRunnable> additionalRunnables = new ArrayList<>();

    /**
     * May be called from any thread and any number of times. Each call aborts the FutureAborter
     * once it exists. Only the first call snapshots the threads and extra runnables and aborts
     * them, and it does so outside the lock, so runActivity and registration are not blocked while
     * the abort runs. The pool size defaults to 1.
     */
    public void notifyAbort() {
        synchronized (this) {
            if (aborter != null) {
                aborter.abort();
            }
        }

        List<FlowRunnableThread> frts;
        List<FlowRunnable> additionals;

        synchronized (this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            frts = new ArrayList<>(getRunnableThreads());
            additionals = new ArrayList<>(additionalRunnables);
        }

        FlowRunnableUtils.abort(frts, additionals, DKUApp.getParams().getIntParam("dku.flow.activity.abort.poolSize", 1));
    }

    /**
     * Runs one FlowRunnable inside the activity's transaction and context. Instead of letting a
     * throwable escape, it keeps it in storedException, which waitForEnd reads after the thread
     * has died; the field is volatile so that the polling thread sees the write.
     */
    public static class FlowRunnableThread extends Thread {
        private final FlowRunnable runnable;
        volatile Throwable storedException;
        private final TransactionRef transaction;
        private final JobActivity activity;

        public FlowRunnableThread(TransactionRef transaction, FlowRunnable runnable, JobActivity activity) {
            this.runnable = runnable;
            this.transaction = transaction;
            this.activity = activity;
        }

        public void setComputeResourceUsageContext(ComputeResourceUsageContext ctx) {
            CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ctx);
        }

        public Throwable getStoredException() {
            return storedException;
        }

        public void setStoredException(Throwable t) {
            this.storedException = t;
        }

        public FlowRunnable getFlowRunnable() {
            return runnable;
        }

        @Override
        public void run() {
            // Attached before the runnable runs, so its work happens in the transaction the caller
            // of runActivity passed in.
            TransactionContext.attach(transaction);
            // getSimpleName is taken from the runnable's own class, so a thread with id 42 running
            // a runnable of class Foo becomes "FRT-42-Foo".
            Thread.currentThread().setName("FRT-" + Thread.currentThread().getId() + "-" + runnable.getClass().getSimpleName());
            // Setup the context (NDC + current activity)
            ErrorContext.pushWithNDC("act." + activity.id());
            JobContext.setCurrentActivityInThread(activity);

            // Read after setCurrentActivityInThread, since the current summary comes from the
            // activity just set for this thread.
            ActivityRunSummary currentActivitySummary = JobContext.getCurrentActivitySummary();
            // Recipe subgraphs take the engine type from the runnable's class and write it on the
            // activity's own summary; pipeline subgraphs take it from the subgraph type. Any other
            // case leaves the engine type unchanged.
            if (activity.getSubgraph() instanceof RecipeRunnableSubgraph) {
                if (this.runnable instanceof AbstractSQLQueryLikeRecipeRunner) {
                    activity.runSummary.engineType = "SQL";
                } else if (this.runnable instanceof AbstractSparkBasedRecipeRunner) {
                    activity.runSummary.engineType = "SPARK";
                }
            } else if (activity.getSubgraph() instanceof SparkPipelineRunnableSubgraph) {
                currentActivitySummary.engineType = "SPARK";
            } else if (activity.getSubgraph() instanceof SqlPipelineRunnableSubgraph) {
                currentActivitySummary.engineType = "SQL";
            } else if (activity.getSubgraph() instanceof CDEPipelineRunnableSubgraph) {
                currentActivitySummary.engineType = "DSS";
            }

            logger.info("Run thread for activity " + activity.id() + " starting");
            try {
                runnable.run();
                logger.info("Run thread done for activity " + activity.id());
            } catch (Throwable e) {
                logger.info("Run thread failed for activity " + activity.id(), e);
                this.storedException = e;
                return;
            } finally {
                // Undoes the context pushed at thread start, on both success and failure, and then
                // removes this thread's NDC stack.
                ErrorContext.popWithNDC();
                NDC.remove();
            }
        }
    }

    /**
     * Null until runActivity sets it under the lock, so an abort notified earlier skips this step.
     */
    FutureAborter aborter = null;

    /**
     * For every source and each of its partitions, computes the current content hash, stores it
     * under createCacheKey, then applies the propagation behavior to sources that aren't ready.
     * The map is filled for every partition checked before any exception, and
     * computeTimestampsToPropagateBeforeActivity reads it back.
     */
    private void checkSourcesReady(Map<String, DatasetReadiness> sourcePartitionHashMap) throws Exception {
        ComputableHashComputer dhc = new ComputableHashComputer(TransactionContext.retrieveWrite().getUser());
        dhc.allowUseOfSession();

        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            for (FlowComputable sourceDS : activity.getSubgraph().getSources()) {
                List<Partition> sourceParts = null;
                switch (sourceDS.getType()) {
                    case DATASET:
                    case MANAGED_FOLDER:
                    case SAVED_MODEL:
                    case RETRIEVABLE_KNOWLEDGE:
                    case MODEL_EVALUATION_STORE:
                        sourceParts = activity.getSubgraph().getSourcePartitions(sourceDS);
                        break;
                    case STREAMING_ENDPOINT:
                        throw new IllegalStateException("Streaming endpoints are not built");
                }
                for (Partition sourceP : sourceParts) {
                    logger.info("Will check readiness of " + sourceDS.getFullId() + " p=" + sourceP.id());

                    DatasetReadiness sourcePartitionHash = dhc.getCurrentContentHash(conn, sourceDS, sourceP);
                    sourcePartitionHashMap.put(createCacheKey(sourceDS, sourceP), sourcePartitionHash);
                    logger.info("Checked source readiness " + sourceDS.getFullId() + " -> " + sourcePartitionHash.isReady());
                    if (!sourcePartitionHash.isReady()) {
                        // runActivity calls this method only when the behavior isn't DISABLED, and
                        // INHERIT is treated the same way: both throw an Error instead of being
                        // handled.
                        switch (hashPropagationBehavior) {
                            case INHERIT:
                            case DISABLED:
                                throw new Error("unreachable");
                            // The entry stays in the map as not ready, so
                            // computeTimestampsToPropagateBeforeActivity records no hash for it.
                            case ENABLED_BUT_IGNORE_NON_READY_SOURCES:
                                logger.infoV("Ignoring non-ready source --> skipping %s/%s", sourceDS.getFullId(), sourceP.id());
                                break;
                            // For any other behavior, a missing partition is downgraded to a
                            // warning, but only for partitionable sources whose schema says to
                            // treat missing requested partitions as empty; break then moves on to
                            // the next partition.
                            default:
                                // Build a user-friendly error message saying that the dataset is not ready, and wrapping the root cause into it
                                if (sourceDS instanceof FlowPartitionable) {
                                    Partitionable sourceDataset = ((FlowPartitionable) sourceDS).getPartitioned(datasetsDAO);
                                    if (sourceDataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                                        activity.warnContext.addWarning(
                                                WarningType.MISSING_SOURCE_PARTITION,
                                                String.format("Partition %s of source %s was missing, considering it as empty", sourceP.id(), sourceDS.getFullId()),
                                                logger);
                                        break;
                                    }
                                }

                                // Source PROJ.orders with partition eu gives "PROJ.orders
                                // (partition eu)"; a non-partitioned source gives just its id.
                                String descriptor = sourceDS.getFullId();
                                if (!sourceP.isNP())
                                    descriptor += " (partition " + sourceP.id() + ")";
                                // ERROR means the readiness check itself failed, while NOT_READY
                                // means the check worked but the data isn't there. Both abort
                                // runActivity before any thread starts.
                                if (sourcePartitionHash.status == ReadinessStatus.ERROR)
                                    throw new SourceDatasetNotReadyException("Failed to check readiness of input dataset " + descriptor, sourcePartitionHash.error);
                                else {
                                    assert sourcePartitionHash.status == ReadinessStatus.NOT_READY;
                                    throw new SourceDatasetNotReadyException("Input dataset " + descriptor + " is not ready", sourcePartitionHash.error);
                                }
                        }
                    }
                } // end sources partitions
            } // end source datasets
        }
    }

    /**
     * Records one source hash per pair of ready source partition and target, using the readiness
     * stored by checkSourcesReady under the same key. For example, 2 ready source partitions and 3
     * targets add 6 entries. Source partitions that aren't ready are skipped.
     */
    private void computeTimestampsToPropagateBeforeActivity(Map<String, DatasetReadiness> sourcePartitionHashMap) {
        for (FlowComputable sourceDS : activity.getSubgraph().getSources()) {
            for (Partition sourceP : activity.getSubgraph().getSourcePartitions(sourceDS)) {
                DatasetReadiness sourcePartitionHash = sourcePartitionHashMap.get(createCacheKey(sourceDS, sourceP));
                if (sourcePartitionHash.isReady()) {
                    for (FlowComputable targetDS : activity.getSubgraph().getTargets()) {
                        Partition targetP = activity.getSubgraph().getTargetPartition(targetDS);
                        SrcDatasetHashInfo dt = new SrcDatasetHashInfo(targetDS.getFullId(), targetP.id(), sourceDS.getFullId(), sourceP.id(), sourcePartitionHash.hash, System.currentTimeMillis(), "build: " + activity.id());
                        activity.getSubgraph().hashToPropagate.add(dt);
                    }
                }
            }
        }
    }

    /**
     * Source PROJ.orders with partition eu yields flowComputable__PROJ.orders__eu.
     */
    private String createCacheKey(FlowComputable flowComputable, Partition partition) {
        return String.format("flowComputable__%s__%s", flowComputable.getFullId(), partition.id());
    }

    /**
     * Adds one settings hash per target. A recipe subgraph also adds one recipe code hash per
     * target, plus one generator hash per target when the recipe is a generator, using the same
     * recipe hash. A pipeline subgraph instead adds one pipeline hash per target. The first loop
     * takes the partition from getTargetPartition, the later loops from getTargetPartitions keyed
     * by full id.
     */
    private void computeTimestampsToPropagateAfterActivity() throws Exception {
        // With no subgraph, nothing is added and propagation writes only what was recorded before
        // the run.
        if (activity.getSubgraph() == null) {
            return;
        }

        ComputableHashComputer dtComputer = new ComputableHashComputer(TransactionContext.retrieveWrite().getUser());
        RecipeHashComputer ttComputer = new RecipeHashComputer(recipesDAO, datasetsDAO);
        for (FlowComputable targetDS : activity.getSubgraph().getTargets()) {
            Partition targetP = activity.getSubgraph().getTargetPartition(targetDS);
            DatasetSettingsHashInfo dt = new DatasetSettingsHashInfo(targetDS.getFullId(), targetP.id(), dtComputer.getSettingsHash(targetDS), System.currentTimeMillis(),
                    "build: " + activity.id());
            activity.getSubgraph().hashToPropagate.add(dt);
        }
        if (activity.getSubgraph() instanceof RecipeRunnableSubgraph) {
            RecipeRunnableSubgraph recipeRunnableSubgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
            String recipeHash = ttComputer.getRecipeHash(recipeRunnableSubgraph.getRecipe());
            for (FlowComputable targetDS : activity.getSubgraph().getTargets()) {
                Partition targetP = activity.getSubgraph().getTargetPartitions().get(targetDS.getFullId());
                RecipeCodeHashInfo tts = new RecipeCodeHashInfo(targetDS.getFullId(), targetP.id(), activity.getSubgraph().getName(), recipeHash, System.currentTimeMillis(),
                        "build: " + activity.id());
                activity.getSubgraph().hashToPropagate.add(tts);
            }
            if (recipeRunnableSubgraph.getRecipe().isGenerator()) {
                for (FlowComputable targetDS : activity.getSubgraph().getTargets()) {
                    Partition targetP = activity.getSubgraph().getTargetPartitions().get(targetDS.getFullId());
                    GeneratorHashInfo gts = new GeneratorHashInfo(targetDS.getFullId(), targetP.id(), activity.getSubgraph().getName(), recipeHash, System.currentTimeMillis(),
                            "build: " + activity.id());
                    activity.getSubgraph().hashToPropagate.add(gts);
                }
            }
        } else if (activity.getSubgraph() instanceof AbstractPipelineRunnableSubgraph) {
            String pipelineHash = ttComputer.getPipelineHash((AbstractPipelineRunnableSubgraph) activity.getSubgraph());
            for (FlowComputable targetDS : activity.getSubgraph().getTargets()) {
                Partition targetP = activity.getSubgraph().getTargetPartitions().get(targetDS.getFullId());
                RecipeCodeHashInfo tts = new RecipeCodeHashInfo(targetDS.getFullId(), targetP.id(), activity.getSubgraph().getName(), pipelineHash, System.currentTimeMillis(),
                        "build: " + activity.id());
                activity.getSubgraph().hashToPropagate.add(tts);
            }
        }
    }

    /**
     * Does all setup and starts the threads under the runner's lock, then waits outside it, so
     * notifyAbort can take the lock while the activity runs. Returns false without doing anything
     * if an abort was already notified. An exception from a failed source check ends the call
     * before any thread is created.
     */
    public boolean runActivity(TransactionRef transaction) throws Exception {
        synchronized (this) {
            // Set in its own locked block, before the abort check, so an abort arriving from now
            // on can reach the FutureAborter.
            aborter = FutureAborter.getFutureAborter();
        }

        ExecutionRunnablesBuilder.JobActivityRunSpec runSpec;
        synchronized (this) {
            if (abortNotified) {
                return false;
            }
            // Checked only when assertions are enabled; otherwise a state other than RUNNING goes
            // unnoticed.
            assert activity.state == ActivityState.RUNNING;

            activity.startTime = System.currentTimeMillis();

            // This builder is used only to decide whether the default pre-activity hook runs; a
            // second builder produces the runnables below.
            ExecutionRunnablesBuilder runnablesBuilder = new ExecutionRunnablesBuilder(activity);
            if (runnablesBuilder.usesDefaultLifecycleHook()) {
                logger.info("Executing default pre-activity lifecycle hook");
                DefaultActivityLifecycleHook lifecycleHook = new DefaultActivityLifecycleHook(activity);
                lifecycleHook.onPreActivity();
            }

            // Resolved once here and kept in the field, so checkSourcesReady and waitForEnd both
            // see the same behavior.
            this.hashPropagationBehavior = RecipeHashPropagationBehavior.getEffectivePropagationBehavior(projectsDAO.getMandatoryUnsafe(jobDef.projectKey), activity);

            // Compute hashes to propagate after activity finishes, and check if sources are ready
            Map<String, DatasetReadiness> sourcePartitionHashMap = new HashMap<>();
            // With DISABLED, sources aren't checked for readiness and no before-activity hashes
            // are recorded.
            if (hashPropagationBehavior != RecipeHashPropagationBehavior.DISABLED) {
                logger.info("Checking if sources are ready");
                checkSourcesReady(sourcePartitionHashMap);
                logger.debug("Computing hashes to propagate BEFORE activity");
                computeTimestampsToPropagateBeforeActivity(sourcePartitionHashMap);
                logger.debugV("Recorded %d hashes before activity run", activity.getSubgraph().hashToPropagate.size());
            }

            logger.debug("Building recipe runner of type");

            // create all the runnables
            ExecutionRunnablesBuilder runSpecBuilder = new ExecutionRunnablesBuilder(activity);
            runSpec = runSpecBuilder.getRunnables();

            logger.debug("Recipe runner built, will use " + runSpec.runnables.size() + " thread(s)");

            for (FlowRunnable fr : runSpec.runnables) {
                logger.debug("Preparing execution thread: " + fr);
                FlowRunnableThread frt = new FlowRunnableThread(transaction, fr, activity);
                // Every thread is registered before any of them starts, so notifyAbort and
                // waitForEnd always see the full set.
                addRunnableThreads(frt);
            }

            // Register the runnable threads as current
            ActivityRunnableThreadsHolder.setCurrentActivityRunnableThreadsHolder(this);
            activity.setStatusMessage(DetailedActivityState.ACTIVE, null, null);

            for (FlowRunnableThread frt : getRunnableThreads()) {
                logger.debug("Starting execution thread: " + frt);
                frt.start();
            }
        }

        // Called outside the lock, so an abort can be notified while the threads run.
        return waitForEnd(runSpec.observer);
    }

    /**
     * Static, so the nested FlowRunnableThread logs under the same category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.activity");

}
