/*
 * Implements the "sync_hive" scenario step, which synchronizes each listed dataset with the Hive
 * metastore, one at a time. run opens one synchronizer for the run-as user and keeps it open for
 * the whole loop. For each spec it resolves the dataset inside a read transaction and expands an
 * optional cluster override with project variables. It sets that override on the shared scenario
 * run only while that dataset syncs. Each dataset gets its own report item and flow object event.
 * A sync failure is logged and the loop continues. At the end, fatalErrors decides whether any
 * failure marks the whole step FAILED or only WARNING.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SynchronizeHiveStepRunner implements StepRunner {
    
    public static class SynchronizeHiveStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        /**
         * The field is public and mutable. getSyncs and getComputablesSpec hand out copies, while
         * run and buildName iterate this field directly.
         */
        public List<FlowComputableSpecification> syncs = Lists.newArrayList();
        /**
         * When true, any failed dataset makes the step FAILED. When false, the same failures only
         * downgrade the step to WARNING.
         */
        public boolean fatalErrors = false;
        /**
         * When false the override passed to the scenario run is the empty string. When true it is
         * clusterId, or "__builtin__" when clusterId is blank.
         */
        public boolean overrideCluster = false;
        public String clusterId;

        public List<FlowComputableSpecification> getSyncs() {
            return Lists.newArrayList(this.syncs);
        }

        public SynchronizeHiveStepParams withSyncs(List<FlowComputableSpecification> syncs){
            // Guava's newArrayList copies the argument, so later changes to the caller's list do
            // not reach these params.
            this.syncs = Lists.newArrayList(syncs);
            return this;
        }

        public SynchronizeHiveStepParams withSyncs(FlowComputableSpecification ...  syncs){
            this.syncs = Lists.newArrayList(syncs);
            return this;
        }

        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            return getSyncs();
        }
    }

    public static final StepMeta META = new StepMeta() {
        public Class<? extends StepParams> paramsClass() {
            return SynchronizeHiveStepParams.class;
        }
        public String getType() {
            return "sync_hive";
        }
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SynchronizeHiveStepRunner(scenario, step, step.getParamsAs(SynchronizeHiveStepParams.class));
        }

        public String buildName(Step step) {
            final SynchronizeHiveStepParams params = step.getParamsAs(SynchronizeHiveStepParams.class);
            StringBuilder sb = new StringBuilder();
            // For example, syncs named a and b give "sync. hive with a b". Null params leave just
            // "sync. hive with".
            sb.append("sync. hive with");
            if (params!=null) {
                for (FlowComputableSpecification built : params.syncs) {
                    sb.append(" ").append(built.getItemName());
                }
            }
            return sb.toString();
        }
        public String buildId(Step step) {
            final SynchronizeHiveStepParams params = step.getParamsAs(SynchronizeHiveStepParams.class);
            StringBuilder sb = new StringBuilder();
            // One "_" plus partition-invariant id is appended per sync in list order, e.g.
            // "sync_hive_x_y" for two syncs.
            sb.append("sync_hive");
            if (params!=null) {
                for (FlowComputableSpecification built : params.getSyncs()) {
                    sb.append("_").append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };
    
    @Autowired
    private TransactionService transactionService;   
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private VariablesService variablesService;

    private final SynchronizeHiveStepParams params;
    private final Scenario scenario;
    private final Step step;

    SynchronizeHiveStepRunner(Scenario scenario, Step step, SynchronizeHiveStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        final String scenarioProjectKey = scenario.getProjectKey();

        boolean anyFailure = false;

        // try-with-resources closes the single synchronizer after the last dataset, or when an
        // exception leaves the loop.
        try (HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory.getSynchronizer(stepRun.getScenarioRun().getRunAsUser())) {
            for (FlowComputableSpecification sync : params.syncs) {
                // Runs before each dataset, so a cancelled run stops between datasets instead of
                // after the whole list.
                ScenarioThread.checkInterrupted();

                // For example, overrideCluster true with a blank clusterId gives "__builtin__". A
                // non-blank clusterId is kept and then expanded with the project's variables
                // below.
                String clusterIdOverride = params.overrideCluster ? StringUtils.defaultIfBlank(params.clusterId, "__builtin__") : "";
                Dataset dataset;
                // The read transaction covers only the dataset lookup and the variable expansion.
                // It is closed before the sync itself.
                try (Transaction t = transactionService.beginRead()) {
                    // An exception from resolving or loading the dataset happens outside the
                    // per-dataset try below. It therefore ends the whole step rather than being
                    // recorded as one FAILED item.
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(sync.getLoc(scenarioProjectKey).getProjectKey(), sync.itemId);
                    dataset = datasetAccessService.getMandatory(loc);
                    clusterIdOverride = variablesService.getForProject(scenarioProjectKey).expand(clusterIdOverride);
                }
                final ReportTargetItem datasetItem = sync.getTargetItem(scenario.getProjectKey(), null);
                final ReportItem.HiveMetastoreSynchronized reportItem = (ReportItem.HiveMetastoreSynchronized) new ReportItem.HiveMetastoreSynchronized(datasetItem).withStart(DateTime.now().getMillis());
                // This is written on the scenario run shared by all steps, and the finally block
                // resets it to null, so the override applies only to this one dataset.
                stepRun.getScenarioRun().clusterIdOverride = clusterIdOverride;
                try {
                    logger.info("Synchronize dataset " + dataset.getFullName());
                    InfoMessage.InfoMessages messages = hms.synchronizeOneDataset(dataset, false, false, HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
                    // summarize runs before the warning flag is read. A set flag turns the outcome
                    // into WARNING; otherwise it is SUCCESS.
                    messages.summarize();
                    ReportItem.Outcome syncOutcome = ReportItem.Outcome.SUCCESS;
                    if (messages.warning) {
                        syncOutcome = ReportItem.Outcome.WARNING;
                    }
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(syncOutcome);
                } catch (InterruptedException iex) {
                    throw iex;
                } catch (Throwable ex) {
                    logger.error("Failed to sync " + dataset.getFullName(), ex);
                    anyFailure = true;
                    reportItem.withThrown(ex).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
                } finally {
                    stepRun.getScenarioRun().clusterIdOverride = null;
                    // Registered for every dataset whose sync was attempted, whatever its outcome,
                    // using the report item filled in above.
                    jobsDatabaseService.tryRegisterFlowObjectEvent(dataset.getLoc(), null, null, stepRun.getScenarioRun(), stepRun, reportItem);
                }
            }
        }
        logger.info("Done step " + step.name);
        // Outcome table: a failure with fatalErrors gives FAILED, a failure without it gives
        // WARNING, and no failure gives SUCCESS.
        if (anyFailure && params.fatalErrors) {
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
        } else if (anyFailure) {
            stepReportItem.withOutcome(ReportItem.Outcome.WARNING);
        } else {
            stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        }
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.synchronizehive");
    
    
}
