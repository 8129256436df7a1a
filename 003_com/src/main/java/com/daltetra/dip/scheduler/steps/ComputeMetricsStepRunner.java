/*
 * Defines the "compute_metrics" scenario step: its parameter class lists flow computables, the
 * META descriptor turns a step into a display name, an id and a runner, and the runner computes
 * metrics for each listed item. For each computable, run resolves the target object inside a read
 * transaction, expands its partitions using project variables, then launches one metrics
 * computation per partition and blocks until it finishes. Each partition gets a ComputedMetrics
 * report item that is registered as a flow object event whether the computation succeeds or fails.
 * Results are gathered in a map keyed by location and partition and published on the step run, and
 * any failure stops the step by rethrowing.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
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

public class ComputeMetricsStepRunner implements StepRunner {

    /**
     * Step parameters holding the items whose metrics are computed; the same list is also exposed
     * through StepParamsWithComputables.
     */
    public static class ComputeMetricsStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        public List<FlowComputableSpecification> computes = Lists.newArrayList();

		/**
		 * Returns a copy, so callers can change the returned list without altering the step's own
		 * list.
		 */
		public List<FlowComputableSpecification> getComputes() {
			return Lists.newArrayList(computes);
		}
		/**
		 * Both overloads replace the list with a fresh copy, so later changes to the argument do
		 * not reach the params.
		 */
		public ComputeMetricsStepParams withComputes(List<FlowComputableSpecification> computes) {
			this.computes = Lists.newArrayList(computes); return this;
		}
		public ComputeMetricsStepParams withComputes(FlowComputableSpecification... computes) {
			this.computes = Lists.newArrayList(computes); return this;
		}

		@Override
		public Collection<FlowComputableSpecification> getComputablesSpec() {
			return getComputes();
		}
    }

    /**
     * Descriptor for type "compute_metrics" that builds runners and derives the step's name and id
     * from its computables.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return ComputeMetricsStepParams.class;
        }
        @Override
        public String getType() {
            return "compute_metrics";
        }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new ComputeMetricsStepRunner(scenario, step, step.getParamsAs(ComputeMetricsStepParams.class));
        }
        @Override
        public String buildName(Step step) {
            ComputeMetricsStepParams params = step.getParamsAs(ComputeMetricsStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("compute metrics of");
            if (params != null) {
            	// Example: computables named "a" and "b" give "compute metrics of a b"; with null
            	// params the name stays "compute metrics of".
            	for (FlowComputableSpecification built : params.getComputes()) {
            		sb.append(" ").append(built.getItemName());
            	}
            }
            return sb.toString();
        }
        @Override
        public String buildId(Step step) {
            ComputeMetricsStepParams params = step.getParamsAs(ComputeMetricsStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("comp_metrics");
            if (params != null) {
            	// Uses partition-invariant ids, so the step id does not depend on which partitions
            	// are selected; computables with ids x and y give "comp_metrics_x_y".
            	for (FlowComputableSpecification built : params.getComputes()) {
            		sb.append("_").append(built.getPartitionInvariantId());
            	}
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Reads the public computes field directly rather than the copy from getComputes; when
            // params or the list is null there is nothing to check and null is returned.
            ComputeMetricsStepParams params = (ComputeMetricsStepParams) step.params;
            if (null != params && null != params.computes) {
                return UnavailableStepInfo.checkFlowComputableSpecs(projectKey, step, pluginUsagesInspector, params.computes, ComputeMetricsStepRunner.logger);
            }
            else {
                return null;
            }
        }
    };

    private final ComputeMetricsStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * None of these collaborators is set by the constructor; run relies on Spring field injection
     * having filled them.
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
    @Autowired private FutureService futureService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    ComputeMetricsStepRunner(Scenario scenario, Step step, ComputeMetricsStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        // Project variables feed the substitutor that partition resolution receives below.
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
        String scenarioProjectKey = scenario.getProjectKey();

        Map<String, MetricsComputationService.MetricsComputationReport> reportsByPartition = Maps.newHashMap();

        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        // The same environment object is passed to every launch in this step.
        environment.startedFromBuild = false;

        // General settings are read once in a short read transaction, and only the Graphite server
        // URL and metric prefix are kept.
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        }

        for (FlowComputableSpecification compute : params.computes) {

            Object object;
            // Target lookup runs inside a read transaction that is closed before partition
            // resolution and the long-running computations start.
            try (Transaction t = transactionService.beginRead()) {
                object = compute.resolveTarget(scenarioProjectKey, datasetsDAO, managedFolderDAO, savedModelsDAO, modelEvaluationStoresDAO, retrievableKnowledgeDAO);
            }
            // A null partition entry is handled below as having no partition id, both in the
            // report target and in the map key.
            List<Partition> toCompute = compute.resolvePartitions_NT(object, substitutor, null, null, modelEvaluationStoresCRUDService);

            logger.info("Computing metrics of "+toCompute.size()+" partitions of "+compute.getItemName());

            for (Partition partition : toCompute) {
                // Checked before each launch so an interrupted scenario stops between partitions
                // instead of starting new work.
                ScenarioThread.checkInterrupted();

                ReportTargetItem datasetItem = compute.getTargetItem(scenario.getProjectKey(), partition != null ? partition.id() : null);
                // The start time is stamped before launching so the report covers the launch and
                // the whole wait.
                ReportItem.ComputedMetrics reportItem = (ReportItem.ComputedMetrics) new ReportItem.ComputedMetrics(datasetItem).withStart(DateTime.now().getMillis());
                try {
                    FutureResponse<MetricsComputationService.MetricsComputationReport> metricsFuture = null;

                    // Computations run as the scenario's run-as user, which also builds each
                    // engine context.
                    AuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();
                    switch (compute.type) {
                        case DATASET:
                            metricsFuture = metricsLaunchService.launchComputeMetrics(runAsUser, (Dataset) object, partition, new MetricsEngineDesc.MetricsEngineContext(runAsUser), environment);
                            break;
                        case MANAGED_FOLDER:
                            metricsFuture = metricsLaunchService.launchComputeMetrics(runAsUser, (ManagedFolder) object, partition, new MetricsEngineDesc.MetricsEngineContext(runAsUser), environment);
                            break;
                        case SAVED_MODEL:
                            // Saved models are computed without the partition argument.
                            metricsFuture = metricsLaunchService.launchComputeMetrics(runAsUser, (SavedModel) object, new MetricsEngineDesc.MetricsEngineContext(runAsUser), environment);
                            break;
                        // These types are rejected by throwing; the catch below marks the report
                        // item failed and rethrows.
                        case STREAMING_ENDPOINT:
                            throw new IllegalStateException("Streaming endpoints are not built");
						case MODEL_EVALUATION_STORE:
							throw new IllegalStateException("Model evaluation stores do not have metrics");
						case RETRIEVABLE_KNOWLEDGE:
							throw new IllegalStateException("Knowledge banks do not have metrics");
                    }
                    // Reached when compute.type matches no case of the switch.
                    if (metricsFuture == null) {
                        throw ErrorContext.iae("Invalid compute type: " + compute.type);
                    }
                    // Blocks this thread until the future reaches its final response.
                    metricsFuture = futureService.waitForFinalResponse(metricsFuture);

                    MetricsComputationService.MetricsComputationReport results = metricsFuture.result;
                    // A null result still counts as success with a metric count of 0, and null is
                    // stored in the map.
                    if (results != null) results.target = datasetItem;

                    reportItem = (ReportItem.ComputedMetrics) reportItem.withMetricCount(results == null ? 0 : results.computed.size());
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);

                    // Key is the item location, an underscore and the partition id, e.g. partition
                    // p1 gives "<loc>_p1" and no partition gives "<loc>_"; a repeated key
                    // overwrites the earlier report.
                    reportsByPartition.put(compute.getLoc(scenarioProjectKey)+"_"+(partition != null ? partition.id() : ""), results);
                } catch (InterruptedException iex) {
                    // Interruption is rethrown without setting an end time or outcome on the
                    // report item.
                    throw iex;
                } catch (Throwable t) {
                    // Any other failure marks the report item failed and is rethrown, so the
                    // remaining partitions and computables are skipped.
                    reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(t);
                    throw t;
                } finally {
                    // Runs on success, failure and interruption, so every attempted partition is
                    // registered with its report item.
                    jobsDatabaseService.tryRegisterFlowObjectEvent(compute.getLoc(scenarioProjectKey), partition != null ? partition.id() : null ,
                        null, stepRun.getScenarioRun(), stepRun, reportItem);
                }
            }
        }

        logger.info("Done step " + step.name);

        // Only reached when every partition succeeded; the map is exposed both as the payload and
        // as the scenario run's output for this step.
        stepRun.payload = reportsByPartition;
        stepRun.getScenarioRun().withStepRunOutput(stepRun, reportsByPartition);

        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    /**
     * Static so the META descriptor can also log through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.computemetrics");

}
