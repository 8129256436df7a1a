/*
 * Stops one cluster as a scenario step; the cluster id may contain project variables, which are
 * expanded before use. META registers the step type, builds runners, derives the step name and id,
 * and reports the step as unavailable when the cluster's type has no registered meta. run()
 * resolves the id and checks UPDATE privilege inside a read transaction, loads the cluster, then
 * asks the clusters service to stop it and waits on the returned job if needed. A stopped-cluster
 * report item is registered as a flow-object event on success and on failure, and failures are
 * rethrown after being recorded.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterRegistry;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class StopClusterStepRunner implements StepRunner{
        
    public static class StopClusterStepParams implements StepParams {
        public String clusterId;
    }

    /**
     * Returns unavailable info only when the cluster loads but ClusterRegistry rejects its type; a
     * blank id, a failed lookup or any other exception yields null, so the step then counts as
     * available.
     */
    public static StepMeta.UnavailableStepInfo doCheckClusterRunnable(String projectKey,
            Step step, PluginUsagesInspector pluginUsagesInspector) {
        StopClusterStepParams stepParams = (StopClusterStepParams) step.params;
        if(StringUtils.isBlank(stepParams.clusterId)) return null;

        // Expands against the same project variables that run() uses, so the cluster checked here
        // is the one a run would target.
        final String clusterId = pluginUsagesInspector.variablesService.getForProject(projectKey).expand(stepParams.clusterId);
        try {
            Cluster cluster = pluginUsagesInspector.clustersService.getMandatoryUnsafe(clusterId);
            try{
                ClusterRegistry.getMeta(cluster.type);
            } catch (UnavailableDSSObjectException ue) {
                logger.error("Unavailable DSS object", ue);
                return new StepMeta.UnavailableStepInfo(step, UnavailablePluginItemInfo.fromObjectTypeAndType(null, cluster.type));
            }
        } catch (Exception e) {
            // Any lookup error is only logged, so a missing cluster does not mark the step
            // unavailable here.
            logger.error("Error while checking if step " + step.id + " is runnable", e);
        }

        return null;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return StopClusterStepParams.class;
        }

        @Override
        public String getType() {
            return "stop_cluster";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new StopClusterStepRunner(step.getParamsAs(StopClusterStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Stop cluster";
        }

        @Override
        public String buildId(Step step) {
            StopClusterStepParams stepParams = step.getParamsAs(StopClusterStepParams.class);
            // Uses the raw, unexpanded id, so a clusterId of "c1" gives "stop_cluster_c1" and null
            // params give plain "stop_cluster".
            return "stop_cluster" + ((stepParams != null) ? "_" + stepParams.clusterId : "");
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey,
                Step step, PluginUsagesInspector pluginUsagesInspector) {
            return doCheckClusterRunnable(projectKey, step, pluginUsagesInspector);
        }
    };

    /**
     * These fields are filled by Spring field injection, not by the constructor, which sets only
     * params; the runner needs wiring after META.buildRunner creates it before run() can work.
     */
    @Autowired
    private ClustersService clustersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired 
    private FutureService futureService;
    @Autowired
    private VariablesService variablesService;

    @Autowired 
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private IPermissionsService permissionsService;

    private final StopClusterStepParams params;
    
    public StopClusterStepRunner(StopClusterStepParams parse) {
        this.params = parse;
       
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        // Checked on the raw id before any expansion or transaction, so a blank id fails the step
        // without touching the clusters service.
        if(StringUtils.isBlank(params.clusterId)) {
            throw new Exception("Missing cluster id");
        }

        AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
        
        logger.info("Stop cluster "+params.clusterId);

        Cluster cluster;
        // The privilege check comes before the lookup, so the cluster is loaded only after UPDATE
        // is checked for the scenario's run-as user.
        try(Transaction t = transactionService.beginRead()){
            String clusterId = variablesService.getForProject(stepRun.getScenarioRun().getScenario().getProjectKey()).expand(params.clusterId);
            logger.info("Resolved cluster id "+clusterId);
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
            cluster = clustersService.getMandatoryUnsafe(clusterId);
        }
        logger.info("Stopping cluster "+cluster.id);

        ReportTargetItem clusterItem = new ReportTargetItem.ClusterItem(cluster.id);
        // The event location pairs a fixed key with the cluster id rather than the scenario's
        // project key.
        AnyLoc clusterLoc = new AnyLoc("__DKU_INSTANCE_CLUSTERS__", cluster.id);
        ReportItem.StoppedCluster reportItem = (ReportItem.StoppedCluster) new ReportItem.StoppedCluster(clusterItem).withStart(DateTime.now().getMillis());
        try {
            FutureResponse<Cluster> fr;
            try(Transaction t = transactionService.beginRead()){
                fr = clustersService.stop(authCtx, stepRun.getScenarioRun().getScenario().getProjectKey(), cluster, false, false);
            }
            // When stop() answers without an immediate result, the call blocks on the job id until
            // the job completes.
            if (! fr.hasResult) {
                fr = futureService.waitForCompletion(fr.jobId);
            }
            logger.info("Cluster stopped");
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
        } catch(Throwable ex) {
            logger.warn("Failed to stop cluster " + cluster.id, ex);
            reportItem.withThrown(ex).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Runs on both paths, so the stop attempt is always registered, with the end time and
            // outcome set by whichever branch ran.
            jobsDatabaseService.tryRegisterFlowObjectEvent(clusterLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
        }

        // Reached only when the stop did not throw.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.stopcluster");
}
