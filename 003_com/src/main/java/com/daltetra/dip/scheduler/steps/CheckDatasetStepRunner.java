/*
 * Runs a scenario step that evaluates data quality rules or metric checks on a list of flow items,
 * one partition at a time, and derives the step outcome from the results. For each check
 * specification, the target object is resolved inside a read transaction. Its partitions are then
 * resolved with project variables substituted, and the matching launch service is started and
 * awaited. Error and warning results are counted per partition, and each partition's report item
 * is registered as a flow object event. Per-partition reports are collected in one map, which
 * becomes the step payload and run output. META registers the step type and builds the runner,
 * display name and id from the parameters.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class CheckDatasetStepRunner implements StepRunner {

    /**
     * Parameters of the step: the checks to run plus options that shape the dataset rule run and
     * the final outcome. Every accessor and setter copies the list into a new ArrayList, so
     * callers never share the stored list.
     */
    public static class CheckDatasetStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        public List<FlowComputableSpecification> checks = Lists.newArrayList();

        /** Outcome to give the step when checks produce warnings (default: WARNING) */
        public ReportItem.Outcome handleWarningsAs = ReportItem.Outcome.WARNING;

        /** For datasets: whether automatic rules are computed */
        public boolean computeAutomaticRules = true;

        /** For datasets: if true, compute checks independently of the partition selection applied on a dataset. */
        public boolean ignorePartitionSelectionMode = false;


        /**
         * Returns a fresh copy on each call, so changes a caller makes to the returned list do not
         * reach the step's own list.
         */
        public List<FlowComputableSpecification> getChecks() {
            return Lists.newArrayList(checks);
        }

        /**
         * Replaces the checks with a copy of the given list and returns this so calls can be
         * chained.
         */
        public CheckDatasetStepParams withChecks(List<FlowComputableSpecification> checks) {
            this.checks = Lists.newArrayList(checks);
            return this;
        }

        /**
         * Varargs form of the list setter; wraps the given specifications in a new list.
         */
        public CheckDatasetStepParams withChecks(FlowComputableSpecification ... checks) {
            this.checks = Lists.newArrayList(checks);
            return this;
        }

        public CheckDatasetStepParams withHandleWarningsAs(ReportItem.Outcome handleWarningsAs) {
            this.handleWarningsAs = handleWarningsAs;
            return this;
        }

        /**
         * Exposes the checks as this step's computables through getChecks, so the caller receives
         * a copy.
         */
        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            return getChecks();
        }

    }

    /**
     * Registry entry for the "check_dataset" step type; buildRunner reads the step's parameters as
     * CheckDatasetStepParams before creating the runner.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CheckDatasetStepParams.class;
        }
        @Override
        public String getType() {
            return "check_dataset";
        }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CheckDatasetStepRunner(scenario, step, step.getParamsAs(CheckDatasetStepParams.class));
        }
        @Override
        public String buildName(Step step) {
            // Builds the display name as "check" followed by each item name, space separated;
            // checks on items a and b give "check a b", and missing params give just "check".
            final CheckDatasetStepParams params = step.getParamsAs(CheckDatasetStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("check");
            if (params != null) {
                for(FlowComputableSpecification built: params.getChecks()) {
                    sb.append(" ");
                    sb.append(built.getItemName());
                }
            }
            return sb.toString();
        }
        @Override
        public String buildId(Step step) {
            // Builds the id from handleWarningsAs and each check's partition-invariant id, joined
            // by underscores. With WARNING and one check whose id is X, the result is
            // "check_WARNING_X". Two steps that differ only in warning handling therefore get
            // different ids.
            final CheckDatasetStepParams stepParams = step.getParamsAs(CheckDatasetStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("check");
            if (stepParams != null) {
                sb.append("_");
                sb.append(stepParams.handleWarningsAs);
                for (FlowComputableSpecification built : stepParams.getChecks()) {
                    sb.append("_");
                    sb.append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Each check whose target resolves to a Dataset, ManagedFolder or SavedModel is
            // inspected in turn, and the first non-null result is returned. A
            // failing check is logged and the next one is tried.
            final CheckDatasetStepParams stepParams = (CheckDatasetStepParams) step.params;
            if (null != stepParams && null != stepParams.checks) {
                for (FlowComputableSpecification check: stepParams.checks) {
                    try {
                        Object object = pluginUsagesInspector.getFlowComputableSpecObject(projectKey, check);
                        UnavailableStepInfo info = null;
                        // Only these three target types are inspected; any other resolved object
                        // leaves info null and the loop moves on to the next check.
                        if (object instanceof Dataset) {
                            info = PluginUsagesInspector.checkChecks(((Dataset) object).getModel().getDataQualityRuleSet().getRules(), step);
                        } else if (object instanceof ManagedFolder) {
                            info = PluginUsagesInspector.checkChecks(((ManagedFolder) object).checks.checks, step);
                        } else if (object instanceof SavedModel) {
                            info = PluginUsagesInspector.checkChecks(((SavedModel) object).metricsChecks.checks, step);
                        }
                        if (info != null) {
                            return info;
                        }
                    } catch (Exception e) {
                        logger.error("Error while checking if step " + step.id + " is runnable", e);
                    }
                }
            }
            return null;
        }
    };

    /**
     * Set once by the constructor from the values META.buildRunner passes in.
     */
    private final CheckDatasetStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * Spring fills these fields by injection, not through the constructor, so they stay null until
     * that injection has happened.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private VariablesService variablesService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private MetricsLaunchService metricsLaunchService;
    @Autowired private DataQualityRulesLaunchService dataQualityRulesLaunchService;
    @Autowired private FutureService futureService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired private ClusteringSMMgmtService clusteringSMMgmtService;


    /**
     * Package-private; instances come from META.buildRunner.
     */
    CheckDatasetStepRunner(Scenario scenario, Step step, CheckDatasetStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step "+step.name);

        String scenarioProjectKey = scenario.getProjectKey();

        // Project variables feed the substitutor that resolvePartitions_NT receives for resolving
        // each check's partitions.
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());

        // These flags accumulate over every check and every partition, and decide the step outcome
        // once the loops finish.
        boolean hasCheckInError = false;
        boolean hasCheckInWarning = false;
        Map<String, AbstractCheckReport> reportsByPartition = Maps.newHashMap();

        // Env shared between all checks
        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        // The environment, including Graphite settings read once from general settings, is shared
        // by the managed folder, saved model and evaluation store launches.
        environment.startedFromBuild = false;
        try (Transaction t = transactionService.beginRead()) {
            final GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        }

        for (FlowComputableSpecification check : params.checks) {
            Object object;
            // The target is looked up inside a short read transaction; partition resolution and
            // the check runs happen after it has closed.
            try (Transaction t = transactionService.beginRead()) {
                object = check.resolveTarget(
                    scenarioProjectKey,
                    datasetsDAO,
                    managedFolderDAO,
                    savedModelsDAO,
                    modelEvaluationStoresDAO,
                    retrievableKnowledgeDAO
                );
            }

            List<Partition> toCheck = check.resolvePartitions_NT(
                    object, substitutor,
                    predictionSMMgmtService, clusteringSMMgmtService,
                    modelEvaluationStoresCRUDService
            );
            logger.info("Checking "+toCheck.size()+" partitions of "+check.getItemName());
            for (Partition partition : toCheck) {
                // Checked before each partition, so an interrupted scenario stops between
                // partitions instead of starting another run.
                ScenarioThread.checkInterrupted();
                // A null partition gives a report target with a null partition id.
                ReportTargetItem datasetItem = check.getTargetItem(scenario.getProjectKey(), partition != null ? partition.id() : null);
                ReportItem.CheckedDataset reportItem = (ReportItem.CheckedDataset) new ReportItem.CheckedDataset(datasetItem).withStart(DateTime.now().getMillis());
                // Tags the run with the scenario's project, scenario id and run id.
                DataQualityRunOrigin runOrigin = new DataQualityRunOrigin.ScenarioStep(scenarioProjectKey, scenario.getId(), stepRun.scenarioRun.runId);

                try {
                    FutureResponse<? extends AbstractCheckReport> checkFuture = null;
                    // The check type picks the launcher. Datasets run their rule set through the
                    // data quality service, using the two dataset options from the params. The
                    // other supported types go through the metrics service with the shared
                    // environment. An unsupported type throws, which the Throwable handler below
                    // records as a failed partition before rethrowing.
                    switch (check.type) {
                    case DATASET:
                        checkFuture = dataQualityRulesLaunchService.computeRulesOnSinglePartition(
                                stepRun.getScenarioRun().getRunAsUser(),
                                (Dataset) object,
                                ((Dataset) object).getModel().getDataQualityRuleSet().checks,
                                partition.id(),
                                new DataQualityRulesLaunchService.RunOptions(
                                        runOrigin,
                                        true,
                                        false,
                                        params.ignorePartitionSelectionMode,
                                        params.computeAutomaticRules,
                                        true,
                                        false));
                        break;
                    case MANAGED_FOLDER:
                        checkFuture = metricsLaunchService.launchRunChecks(
                                stepRun.getScenarioRun().getRunAsUser(),
                                (ManagedFolder) object,
                                partition,
                                environment,
                                runOrigin);
                        break;
                    case SAVED_MODEL:
                        checkFuture = metricsLaunchService.launchRunChecksOnSMVersion(
                                stepRun.getScenarioRun().getRunAsUser(),
                                (SavedModel) object,
                                partition.id(),
                                environment,
                                runOrigin);
                        break;
                    case MODEL_EVALUATION_STORE:
                        checkFuture = metricsLaunchService.launchRunChecks(
                                stepRun.getScenarioRun().getRunAsUser(),
                                (ModelEvaluationStore) object,
                                partition.id(),
                                environment,
                                runOrigin);
                        break;
                    default:
                        throw new NotImplementedException("Checks not implemented for type: " + check.type);
                    }

                    // Blocks until the launched future has its final response; the final result
                    // carries the list of valued checks.
                    checkFuture =  futureService.waitForFinalResponse(checkFuture);
                    final List<AbstractValuedCheck> results = checkFuture.result.getResults();
                    // Write results on disk
                    JSON.prettyToFile(results, ScenarioRunContext.getScenarioCheckFile(stepRun.scenarioRun));

                    // ERROR counts as an error, while WARNING and EMPTY both count as warnings;
                    // other outcomes add nothing. For results [ERROR, WARNING] the partition is
                    // FAILED, because errors win. For [EMPTY, WARNING] warningCount is 2, so the
                    // partition is WARNING and hasCheckInWarning becomes true.
                    int warningCount = 0;
                    int errorCount = 0;
                    for (AbstractValuedCheck result : results) {
                        final AbstractCheckContext.CheckOutcome checkOutcome = result.value.outcome;
                        if (checkOutcome == AbstractCheckContext.CheckOutcome.ERROR) {
                            errorCount += 1;
                        } else if (checkOutcome == AbstractCheckContext.CheckOutcome.WARNING) {
                            warningCount += 1;
                        } else if (checkOutcome == AbstractCheckContext.CheckOutcome.EMPTY) {
                            warningCount += 1;
                        }
                    }
                    ReportItem.Outcome partitionOutcome = ReportItem.Outcome.SUCCESS;
                    if (errorCount > 0) {
                        hasCheckInError = true;
                        partitionOutcome = ReportItem.Outcome.FAILED;
                    } else if (warningCount > 0) {
                        hasCheckInWarning = true;
                        partitionOutcome = ReportItem.Outcome.WARNING;
                    }
                    reportItem = (ReportItem.CheckedDataset) reportItem.withHasError(errorCount > 0).withHasWarning(warningCount > 0);
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(partitionOutcome);
                    // The key is the item location, an underscore and the partition id, or an
                    // empty id for a null partition. Location L with partition p1 gives "L_p1".
                    // Checking the same item and partition twice overwrites the earlier report.
                    reportsByPartition.put(
                            check.getLoc(scenarioProjectKey) + "_" + (partition != null ? partition.id() : ""),
                            checkFuture.result
                    );
                } catch (InterruptedException iex) {
                    throw iex;
                } catch (Throwable ex) {
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(ex);
                    throw ex;
                } finally {
                    // Runs on success, failure and interruption alike, so every partition that was
                    // started registers its report item in the jobs database.
                    jobsDatabaseService.tryRegisterFlowObjectEvent(check.getLoc(scenarioProjectKey), partition != null ? partition.id() : null, null, stepRun.getScenarioRun(), stepRun, reportItem);
                }
            }
        }
        logger.info("Done step "+step.name);
        // Reached only when every partition completed without an exception escaping.
        stepRun.payload = reportsByPartition;
        stepRun.getScenarioRun().withStepRunOutput(stepRun, reportsByPartition);
        // Errors take precedence over warnings. Warnings map to the configured handleWarningsAs
        // outcome, which defaults to WARNING, and only a clean run gives SUCCESS.
        if (hasCheckInError) {
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
        } else if (hasCheckInWarning) {
            stepReportItem.withOutcome(params.handleWarningsAs);
        } else {
            stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        }
        // Evaluated only when assertions are enabled.
        assert stepReportItem.getOutcome() != null;
    }

    /**
     * Shared by META's plugin check and by run.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.checkdataset");
}
