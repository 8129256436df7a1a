/*
 * Runs a scenario step that starts a cluster identified by an id that may contain project
 * variables. doCheckClusterRunnable is also used by META to flag steps whose cluster type can no
 * longer be loaded. run() resolves the id, checks the UPDATE cluster privilege and loads the
 * cluster in one read transaction. It then starts the cluster in a second read transaction and
 * waits for the start to complete. A timed report item is registered as a flow-object event
 * whatever the result, and unlike the snapshot step, any failure is rethrown.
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

public class StartClusterStepRunner implements StepRunner {
    public static class StartClusterStepParams implements StepParams {
        public String clusterId;
    }

    /**
     * Reports a step as unavailable only when its cluster exists but its type has no registered
     * meta. A blank id returns null. Any other error is logged and also returns null, including a
     * cluster that cannot be found. Services come from the inspector, not from injected fields.
     */
    public static StepMeta.UnavailableStepInfo doCheckClusterRunnable(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
        // Casts step.params directly rather than using getParamsAs, so it assumes the params are
        // already of this class.
        StartClusterStepRunner.StartClusterStepParams stepParams = (StartClusterStepRunner.StartClusterStepParams) step.params;
        if(StringUtils.isBlank(stepParams.clusterId)) return null;

        // Expands project variables in the id, so a variable-based id is checked against the
        // cluster it currently resolves to.
        String clusterId = pluginUsagesInspector.variablesService.getForProject(projectKey).expand(stepParams.clusterId);
        try {
            Cluster cluster = pluginUsagesInspector.clustersService.getMandatoryUnsafe(clusterId);
            try {
                ClusterRegistry.getMeta(cluster.type);
            } catch (UnavailableDSSObjectException ue) {
                logger.error("Unavailable DSS object", ue);
                // The returned info carries the cluster's type so the missing component can be
                // named; the object type is left null.
                return new StepMeta.UnavailableStepInfo(step, UnavailablePluginItemInfo.fromObjectTypeAndType(null, cluster.type));
            }
        } catch (Exception e) {
            logger.error("Error while checking if step " + step.id + " is runnable", e);
        }
        return null;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return StartClusterStepParams.class;
        }

        @Override
        public String getType() {
            return "start_cluster";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new StartClusterStepRunner(step.getParamsAs(StartClusterStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Start cluster";
        }

        // Step id is "start_cluster" plus "_" and the raw, unexpanded cluster id; for clusterId
        // "c1" this gives "start_cluster_c1".
        @Override
        public String buildId(Step step) {
            StartClusterStepParams stepParams = step.getParamsAs(StartClusterStepParams.class);
            return "start_cluster" + (stepParams != null ? "_" + stepParams.clusterId : "");
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return doCheckClusterRunnable(projectKey, step, pluginUsagesInspector);
        }
    };

    @Autowired
    private ClustersService clustersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private IPermissionsService permissionsService;
    private final StartClusterStepParams params;

    public StartClusterStepRunner(StartClusterStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        // A blank id throws before any report item exists, so no flow-object event is registered
        // for it.
        if (StringUtils.isBlank(params.clusterId)){
            throw new Exception("Missing cluster id");
        }

        AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();

        logger.info("Start cluster " + params.clusterId);
        Cluster cluster;
        try (Transaction t = transactionService.beginRead()) {
            // Variables are expanded with the scenario's project key; the expanded id is used from
            // here on, while params keep the raw value.
            String clusterId = variablesService.getForProject(stepRun.getScenarioRun().getScenario().getProjectKey()).expand(params.clusterId);
            logger.info("Resolved cluster id " + clusterId);

            // The privilege check on the resolved id runs before the cluster is fetched, for the
            // run-as user rather than the scenario owner.
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            cluster = clustersService.getMandatoryUnsafe(clusterId);
        }
        logger.info("Starting cluster " + cluster.id);

        ReportTargetItem clusterItem = new ReportTargetItem.ClusterItem(cluster.id);
        // Clusters are located under a fixed key instead of the scenario's project key when the
        // event is registered.
        AnyLoc clusterLoc = new AnyLoc("__DKU_INSTANCE_CLUSTERS__", cluster.id);
        ReportItem.StartedCluster reportItem = (ReportItem.StartedCluster) new ReportItem.StartedCluster(clusterItem).withStart(DateTime.now().getMillis());
        try {
            FutureResponse<Cluster> fr;
            // Only the start request runs inside the read transaction; the wait for the returned
            // future happens after the transaction is closed.
            try (Transaction t = transactionService.beginRead()) {
                fr = clustersService.start(authCtx, stepRun.getScenarioRun().getScenario().getProjectKey(), cluster);
            }
            fr = futureService.waitForFinalResponse(fr);
            logger.info("Cluster started");
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
        } catch (Throwable ex) {
            logger.warn("Failed to start cluster " + cluster.id, ex);
            reportItem.withThrown(ex).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Registered in finally, so both successful and failed starts produce an event for the
            // cluster location.
            jobsDatabaseService.tryRegisterFlowObjectEvent(
                    clusterLoc,
                    null,
                    null,
                    stepRun.getScenarioRun(),
                    stepRun,
                    reportItem);
        }
        // Only reached when no exception escaped, so the step outcome here is always SUCCESS.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.startcluster");

}
