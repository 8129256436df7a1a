/*
 * Implements the "tear_down_cluster" scenario step. It stops a cluster depending on the shutdown
 * mode and the cluster's origin, then removes the cluster from the scenario run's used clusters
 * and variables. run rejects a blank clusterId and expands it with project variables. It looks the
 * cluster up in a read transaction and checks UPDATE privilege on a cluster that exists. A missing
 * cluster is an error except in IF_EXISTS mode, where a placeholder with no origin stands in. If
 * shutdown is chosen, the cluster is stopped and the step waits for the stop job when needed,
 * recording a report item and a flow object event. Detaching runs after every path that does not
 * throw.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TearDownClusterStepRunner implements StepRunner {

    /**
     * NEVER never stops the cluster. ALWAYS stops any cluster whose origin is set and not MANUAL.
     * IF_EXISTS applies the same test but accepts a missing cluster. IF_STARTED_BY_SCENARIO also
     * requires the origin's run id, scenario id and project key to match this run.
     */
    public static enum ClusterShutdownMode {
        NEVER,
        ALWAYS,
        IF_STARTED_BY_SCENARIO,
        IF_EXISTS,
    }

    public static class TearDownClusterStepParams implements StepParams {
        public String clusterId;
        /**
         * Must be set: run switches on it, and a switch on a null enum throws
         * NullPointerException.
         */
        public ClusterShutdownMode mode;
    }

    public static final StepMeta META = new StepMeta() {
        public Class<? extends StepParams> paramsClass() {
            return TearDownClusterStepParams.class;
        }
        public String getType() {
            return "tear_down_cluster";
        }
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new TearDownClusterStepRunner(step.getParamsAs(TearDownClusterStepParams.class));
        }
        public String buildName(Step step) {
            return "Teardown cluster";
        }
        public String buildId(Step step) {
            TearDownClusterStepParams params = step.getParamsAs(TearDownClusterStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("tear_down_cluster");
            if(params!=null) {
                // Uses the raw, unexpanded clusterId, e.g. "tear_down_cluster_c1". A null id
                // appends the text "null".
                sb.append("_").append(params.clusterId);
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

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

    private final TearDownClusterStepParams params;

    public TearDownClusterStepRunner(TearDownClusterStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {

        // This check runs on the raw value before variable expansion. A value that expands to
        // blank passes it.
        if(StringUtils.isBlank(params.clusterId)) {
            throw new Exception("Missing cluster id");
        }
        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();

        Cluster cluster;
        boolean clusterFound;
        try (Transaction t = transactionService.beginRead()){
            // Expanded with the variables of the scenario's project, inside the same read
            // transaction as the lookup.
            String clusterId = variablesService.getForProject(stepRun.getScenarioRun().getScenario().getProjectKey()).expand(params.clusterId);
            // A null result is treated as "cluster not found".
            cluster = clustersService.getOrNullUnsafe(clusterId);
            if (cluster == null) {
                clusterFound = false;
                if (params.mode == ClusterShutdownMode.IF_EXISTS) {
                    // Placeholder cluster so that the run can still detach it from the scenario
                    cluster = new Cluster();
                    cluster.id = clusterId;
                    // A null origin makes every mode skip the shutdown, and clusterFound is false
                    // anyway. In this case only the detach below runs.
                    cluster.origin = null;
                } else {
                    throw new NotFoundException("Cluster does not exist: " + clusterId);
                }
            } else {
                clusterFound = true;
                // The privilege check applies only to a real cluster; the IF_EXISTS placeholder
                // path never reaches it.
                permissionsService.checkClusterPrivileges(authCtx, cluster.id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            }
        }

        logger.info("Handling cluster " + cluster.id);

        boolean doShutdown = false;
        switch (params.mode) {
        case IF_EXISTS:
            doShutdown = clusterFound
                    && cluster.origin != null
                    && cluster.origin.type != Cluster.ClusterOriginType.MANUAL;
            break;

        case ALWAYS:
            if (cluster.origin == null || cluster.origin.type == Cluster.ClusterOriginType.MANUAL) {
                logger.info("Cluster created manually, not shutting down");
            } else {
                doShutdown = true;
            }
            break;

        case IF_STARTED_BY_SCENARIO:
            if (cluster.origin == null) {
                logger.info("Cluster without origin, not shutting down");
            } else if (cluster.origin.type == Cluster.ClusterOriginType.MANUAL) {
                logger.info("Cluster created manually, not shutting down");
            } else if (StringUtils.equals(cluster.origin.scenarioRunId, scenarioRun.getRunId())
                    && StringUtils.equals(cluster.origin.scenarioId, scenarioRun.getScenario().getId())
                    && StringUtils.equals(cluster.origin.scenarioProjectKey, scenarioRun.getScenario().getProjectKey())) {
                doShutdown = true;
            } else {
                logger.info("Cluster not started by this scenario, not shutting down");
            }
            break;

        case NEVER:
        default:
            break;
        }

        if (doShutdown) {
            logger.info("Stop the cluster");
            final ReportTargetItem clusterItem = new ReportTargetItem.ClusterItem(cluster.id);
            // This instance-level location identifies the cluster when its stop event is
            // registered below.
            final AnyLoc clusterLoc = new AnyLoc("__DKU_INSTANCE_CLUSTERS__", cluster.id);
            final ReportItem.ToreDownCluster reportItem = (ReportItem.ToreDownCluster) new ReportItem.ToreDownCluster(clusterItem).withStart(DateTime.now().getMillis());
            try {
                FutureResponse<Cluster> fr;
                try (Transaction t = transactionService.beginRead()){
                    // The stop request is made inside a read transaction that closes as soon as
                    // the request returns.
                    fr = clustersService.stop(authCtx, scenarioRun.getScenario().getProjectKey(), cluster, true, false);
                }
                // If stop returned before finishing, the step blocks on the future's jobId until
                // the job completes.
                if(!fr.hasResult) {
                    fr = futureService.waitForCompletion(fr.jobId);
                }
                reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            } catch (InterruptedException iex) {
                throw iex;
            } catch (Throwable ex) {
                reportItem.withThrown(ex).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                // The failure is recorded, then rethrown. The finally block still registers the
                // event, but the detach and the SUCCESS outcome are skipped.
                throw ex;
            } finally {
                jobsDatabaseService.tryRegisterFlowObjectEvent(clusterLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
            }
        }

        // Runs whether or not the cluster was stopped, including for the IF_EXISTS placeholder, so
        // the run stops referencing this id.
        detachOneClusterFromScenarioRun(stepRun.getScenarioRun(), cluster.id);

        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    /** Remove all vars referencing this cluster as value in a scenario run variables */
    public static List<SimpleKeyValue> detachOneClusterFromScenarioRun(ScenarioRun scenarioRun, String clusterId) {
        // Matching usages are collected first and removed in one removeClustersUsed call after the
        // loop. The variable named by each removed usage's key is then deleted from the run's
        // variables. For example, usages (cl, c1) and (x, c2) with clusterId c1 remove (cl, c1)
        // and variable "cl", and return [(cl, c1)].
        logger.infoV("Remove usages of cluster %s", clusterId);
        List<SimpleKeyValue> usagesToRemove = Lists.newArrayList();
        for (SimpleKeyValue clusterUsed : scenarioRun.getClustersUsed()) {
            if (StringUtils.equals(clusterId, clusterUsed.value)) {
                logger.infoV("Cluster %s used as variable %s", clusterUsed.value, clusterUsed.key);
                usagesToRemove.add(clusterUsed);
            }
        }
        scenarioRun.removeClustersUsed(usagesToRemove);

        JsonObject scenarioVariables = scenarioRun.getVariables();
        for (SimpleKeyValue usageToRemove : usagesToRemove) {
            if (scenarioVariables.has(usageToRemove.key)) {
                scenarioVariables.remove(usageToRemove.key);
            }
        }
        return usagesToRemove;
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.teardowncluster");
}
