/*
 * Runs the cleanup step that works through the cluster ids in its params in order. A running
 * cluster is stopped and awaited, and any other cluster is deleted; either way it is then detached
 * from the scenario run. Each cluster gets its own report item with start and end times and an
 * outcome. That item is registered as a flow-object event in a finally block, whether the stop or
 * delete succeeded or failed. A failure on one cluster is logged and recorded but the loop goes
 * on, while an interrupt is rethrown. When the loop finishes, the step outcome is SUCCESS whatever
 * the per-cluster outcomes were.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class FinallyStepRunner implements StepRunner {

    /**
     * Starts as an empty list; with no ids the loop does nothing and the step succeeds at once.
     */
    public static class FinallyStepParams implements StepParams {
        public List<String> clusterIds = Lists.newArrayList();
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.finally");

    public static final StepMeta META = new StepMeta() {
        @Override public Class<? extends StepParams> paramsClass() { return FinallyStepParams.class; }
        @Override public String getType() { return "finally"; }

        @Override public StepRunner buildRunner(Scenario scenario, Step step) { return new FinallyStepRunner(step.getParamsAs(FinallyStepParams.class)); }

        @Override public String buildName(Step step) {
            return "Cleanup";
        }
        @Override public String buildId(Step step) { return "finally"; }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };


    /**
     * None of these fields is set by the constructor; run uses all four, so they must be injected
     * before run.
     */
    @Autowired private ClustersService clustersService;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;

    private final FinallyStepParams params;

    public FinallyStepRunner(FinallyStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
        for (String clusterId : params.clusterIds) {
            // Checked before each cluster, so an interrupt stops the step between clusters.
            ScenarioThread.checkInterrupted();

            Cluster cluster;

            // This lookup sits outside the per-cluster try below, so any exception it throws
            // leaves run with no report item registered for that cluster.
            try (Transaction t = transactionService.beginRead()) {
                cluster = clustersService.getMandatoryUnsafe(clusterId);
            }

            logger.info("Stop the cluster");

            ReportTargetItem clusterItem = new ReportTargetItem.ClusterItem(cluster.id);

            AnyLoc clusterLoc = new AnyLoc("__DKU_INSTANCE_CLUSTERS__", cluster.id);

            ReportItem.ToreDownCluster reportItem = (ReportItem.ToreDownCluster) new ReportItem.ToreDownCluster(clusterItem)
                    .withStart(DateTime.now().getMillis());

            try {
                // A running cluster is stopped, and its job is waited on when the response carries
                // no result yet. Any other state deletes the cluster in a write transaction as the
                // run-as user.
                if (cluster.state == Cluster.ClusterState.RUNNING) {
                    FutureResponse<Cluster> fr;

                    try (Transaction t = transactionService.beginRead()) {
                        fr = clustersService.stop(authCtx, stepRun.getScenarioRun().getScenario().getProjectKey(), cluster, true, false);
                    }

                    if (!fr.hasResult) {
                        fr = futureService.waitForCompletion(fr.jobId);
                    }
                } else {
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                        clustersService.delete(clusterId);
                        t.commit("Deleted non-running cluster " + clusterId);
                    }
                }

                reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            }
            catch(InterruptedException iex) {
                throw iex;
            }
            catch(Throwable ex) {
                reportItem
                    .withThrown(ex)
                    .withEnd(DateTime.now().getMillis())
                    .withOutcome(ReportItem.Outcome.FAILED);
                logger.error("Failure while stopping the cluster", ex);
            }
            finally {
                // Runs on success, failure and interrupt alike, so every cluster that reached the
                // try gets an event.
                jobsDatabaseService.tryRegisterFlowObjectEvent(
                       clusterLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
            }

            // Runs after both successful and failed clusters, but not when an interrupt was
            // rethrown.
            TearDownClusterStepRunner.detachOneClusterFromScenarioRun(stepRun.getScenarioRun(), cluster.id);
        }

        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }
}
