/*
 * Plans and runs metric computations on datasets and managed folders, runs data quality checks on
 * saved model versions, model evaluations and managed folders, and gathers performance metrics
 * that training or evaluation already produced, then stores all of these as metric and check
 * values. computeMetrics calls buildPlan to group the requested metrics into engine runs, executes
 * those runs in pass order while sharing already computed values between them, and hands the
 * collected values to saveMetricsValues. The check methods run each check against a context, save
 * the results through saveChecksValues and also store each outcome as a metric through
 * saveMetricsValues. The scoop methods read model or evaluation results into a metric map that
 * scoopAndSaveMetrics saves. saveMetricsValues stores values with a content hash of the target
 * object and can also push them to a Graphite server in the background.
 */
package com.daltetra.dip.metrics;

import com.codahale.metrics.graphite.Graphite;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.core.CustomMetricFailure;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf.AssertionMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf.AssertionsMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.TabularPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.exceptions.ExceptionWithSerializedThrowable;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.mec.AgentEvaluationMetrics;
import com.daltetra.dip.mec.LLMEvaluationMetrics;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineContext;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineGeneralSettings;
import com.daltetra.dip.metrics.MetricsService.MetricPartitionsList;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.checks.ManagedFolderCheckContext;
import com.daltetra.dip.metrics.checks.ModelEvaluationCheckContext;
import com.daltetra.dip.metrics.checks.SavedModelVersionCheckContext;
import com.daltetra.dip.metrics.engines.MetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.probes.AgentEvaluationProbeType.AgentEvaluationMetric;
import com.daltetra.dip.metrics.probes.AgentEvaluationProbeType.AgentEvaluationMetricsEnum;
import com.daltetra.dip.metrics.probes.CheckProbeType.CheckMetric;
import com.daltetra.dip.metrics.probes.CheckProbeType.CheckMetrics;
import com.daltetra.dip.metrics.probes.LLMEvaluationProbeType.LLMEvaluationMetric;
import com.daltetra.dip.metrics.probes.LLMEvaluationProbeType.LLMEvaluationMetricsEnum;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType.EmbeddingDriftMetric;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType.ImageQualityDriftMetric;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType.ModelPerformanceMetric;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType.ModelPerformanceMetrics;
import com.daltetra.dip.metrics.probes.ModelPerformanceProbeType.UnivariateDriftMetric;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.Probe.ComputeMode;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.metrics.probes.ReportingProbeType.ReportingMetric;
import com.daltetra.dip.metrics.probes.ReportingProbeType.ReportingMetrics;
import com.daltetra.dip.metrics.probes.TemporaryMetric;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.ExactValueDimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.notifications.backend.MesChecksRunCompletedEvent;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport.MetricsCheckReport;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck.ValuedCheck;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.SerializedThrowable;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are injected into the fields below; the logger shared with
 * the nested classes is declared at the end of the class.
 */
@Service public class MetricsComputationService {

    /**
     * Stores metric and check values, and is also handed to every check context built by the check
     * methods.
     */
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    /**
     * Issues a ticket for each computation or check run; every method that creates one expires it
     * in a finally block, so it ends whether the runs succeed or fail.
     */
    @Autowired private APITicketService apiTicketService;
    /**
     * Passed to each probe type when it lists its metric computers during planning.
     */
    @Autowired private IBasicMeaningsService basicMeaningsService;
    /**
     * Supplies the connection used while computing a dataset's content hash before values are
     * saved.
     */
    @Autowired private FlowStateInternalDB flowStateInternalDB;
    /**
     * Passed to every metric engine during computation, and used to start the background Graphite
     * send.
     */
    @Autowired private FutureService futureService;
    /**
     * Together with the transaction service, fetches evaluation details inside a read transaction
     * when scooping evaluation store metrics.
     */
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private TransactionService transactionService;
    /**
     * Publishes the event sent once checks on a model evaluation store have finished.
     */
    @Autowired private PubSubService pubSubService;

    /**
     * Returns the built-in probe types keyed by type name; buildPlan uses this map both to look up
     * computers and to pad runs with extra metrics.
     */
    public Map<String, ProbeType> getBuiltinsProbes() {
        return ProbeType.list();
    }
    
    /**
     * Registers JSON adapters for metrics, probes and checks; being static, it needs no service
     * instance.
     */
    public static void registerAdapters() {
        Metric.registerJsonAdapters();
        Probe.registerJsonAdapters();
        Check.registerJsonAdapters();
    }

    /**
     * Maps a target object to its storage location. Each case casts the object to the class
     * matching objectType, so a mismatched pair throws ClassCastException. A project gets a
     * location with a null id, and a recipe's location comes from MetricsStorageKeys; any other
     * type throws IllegalArgumentException.
     */
    private AnyLoc getObjectLoc(Object object, MetricTargetType objectType) {
        switch (objectType) {
        case DATASET: return ((Dataset)object).getDatasetLoc();
        case MANAGED_FOLDER: return new AnyLoc(((ManagedFolder)object).projectKey, ((ManagedFolder)object).id);
        case SAVED_MODEL: return new AnyLoc(((SavedModel)object).projectKey, ((SavedModel)object).id);
        case MODEL_EVALUATION_STORE: return new AnyLoc(((ModelEvaluationStore)object).projectKey, ((ModelEvaluationStore)object).id);
        case PROJECT: return new AnyLoc(((SerializedProject)object).projectKey, null);
        case RECIPE: return MetricsStorageKeys.getRecipeLoc((SerializedRecipe)object);
        default: throw new IllegalArgumentException("Unknown object type " + objectType);
        }
    }

    /**
     * Pairs a metric with its value as text; the id and data type are read once from the metric
     * when the pair is built, so the report does not need the metric object to show them.
     */
    public static class ValuedMetric
    {
        public final Metric metric;
        public final String metricId;
        public final Type dataType;
        public final String value;

        public ValuedMetric(Metric metric, String value)
        {
            this.metric = metric;
            this.value = value;
            this.metricId = metric.getId();
            this.dataType = metric.getDataType();
        }
    }

    /**
     * Outcome of one engine run inside a computation report: the engine type, plus the serialized
     * error and any log tail when the run failed.
     */
    public static class MetricsEngineRunReport
    {
        public String engine;
        /**
         * Stays null for a run that succeeded; toInfoMessages turns a non-null error into a fatal
         * message.
         */
        public WarningsContext.@Nullable SerializedThrowable error;
        public @Nullable SmartLogTail logTail;

        public MetricsEngineRunReport(String engine)
        {
            this.engine = engine;
        }

        /**
         * Prefers a serialized throwable already carried by the exception and serializes the
         * exception itself only when none is attached; a log tail is copied only from exceptions
         * that carry one, so it stays null otherwise.
         */
        public void handleException(Exception ex)
        {
            if(ex instanceof ExceptionWithSerializedThrowable && ((ExceptionWithSerializedThrowable) ex).getSerializedThrowable() != null)
                this.error = ((ExceptionWithSerializedThrowable) ex).getSerializedThrowable();
            else
                this.error = new WarningsContext.SerializedThrowable(ex);

            if(ex instanceof ExceptionWithLogTail)
                this.logTail = ((ExceptionWithLogTail) ex).getLogTail();
        }
    }

    /**
     * Wrapper holding a list of computation reports.
     */
    public static class MetricsComputationReports
    {
        public List<MetricsComputationReport> reports = new ArrayList<>();
    }

    /**
     * Computation reports together with the partition list they cover; both start empty.
     */
    public static class MetricsComputationReportsAndPartitions
    {
        public MetricPartitionsList partitionsList = new MetricPartitionsList(false, null, new ArrayList<>());
        public List<MetricsComputationReport> reports = new ArrayList<>();
    }

    /**
     * Check reports with the ids of the partitions they ran on; a set, so each id is held once
     * however many reports share it.
     */
    public static class MetricsCheckReportsAndPartitions {
        public Set<String> partitionIds = new HashSet<>();
        public List<MetricsCheckReport> reports = new ArrayList<>();
    }

    /**
     * Outcome of one check run. The partition field holds the version or evaluation id for model
     * checks and is null for managed folder checks.
     */
    public static class MetricsCheckRunReport {
        public String name;
        public String partition;
        public @Nullable SerializedThrowable error;
        public @Nullable SmartLogTail logTail;

        public MetricsCheckRunReport(String partition, String name) {
            this.partition = partition;
            this.name = name;
        }

        /**
         * Same error capture as the engine run report: an attached serialized throwable wins,
         * otherwise the exception itself is serialized, and a log tail is kept only when the
         * exception provides one.
         */
        public void handleException(Exception ex) {
            if (ex instanceof ExceptionWithSerializedThrowable && ((ExceptionWithSerializedThrowable) ex).getSerializedThrowable() != null) {
                this.error = ((ExceptionWithSerializedThrowable) ex).getSerializedThrowable();
            } else {
                this.error = new SerializedThrowable(ex);
            }
            if (ex instanceof ExceptionWithLogTail) {
                this.logTail = ((ExceptionWithLogTail) ex).getLogTail();
            }
        }
    }

    /**
     * Report for one computeMetrics call on one object and partition, holding timing, computed
     * values, skipped metrics and one entry per engine run, failed runs included.
     */
    @UIModel
    public static class MetricsComputationReport {
        public ReportTargetItem target;
        /**
         * Prefix put in front of every message produced by toInfoMessages.
         */
        public String description;
        /**
         * Partition id, or null when computeMetrics was given no partition.
         */
        public String partition;
        /**
         * Epoch milliseconds; the end time is set just before values are saved, so it excludes the
         * saving itself.
         */
        public long startTime;
        public long endTime;

        /**
         * Each entry becomes a warning naming the metric id in toInfoMessages.
         */
        public List<Metric> skipped = Lists.newArrayList();
        public List<ValuedMetric> computed = Lists.newArrayList();
        public List<MetricsEngineRunReport> runs = Lists.newArrayList();

        /**
         * Adds one fatal message per run that carries an error and one warning per skipped metric,
         * each prefixed by the description; a report with only successful runs and nothing skipped
         * adds nothing.
         */
        public void toInfoMessages(InfoMessage.InfoMessages target) {
            for(MetricsEngineRunReport runReport : runs){
                if(runReport.error != null){
                    target.withFatal(MetricCodes.ERR_METRIC_ENGINE_RUN_FAILED, description + ": " + runReport.error.message);
                }
            }

            for(Metric sk : skipped){
                target.withWarning(MetricCodes.WARN_METRIC_COMPUTATION_SKIPPED, description + ": " + sk.getId());
            }
        }
    }

    /**
     * Options for one computation or check run: where to send values in Graphite, whether the run
     * comes from a build, and a switch that turns saving off.
     */
    public static class MetricsComputationEnvironment {
        /**
         * When blank, nothing is sent to Graphite.
         */
        public String graphiteServerUrl;
        public String graphiteMetricPrefix;
        /**
         * When true, probes and checks are filtered by their compute-on-build settings, and check
         * sets with runOnBuild off return an empty report.
         */
        public boolean startedFromBuild;
        /**
         * When true, saveMetricsValues returns at once, so neither the database nor Graphite
         * receive any value.
         */
        public boolean doNotSaveMetricValues = false;
    }

    /**
     * Plans without running anything: builds a new engine context carrying the project's cluster
     * settings and calls buildPlan with no partition, not full and not from a build, returning the
     * runs computeMetrics would execute in that case.
     */
    public List<MetricsEngineRun> computePlan(String projectKey, AuthCtx authCtx, Object object, MetricTargetType objectType, ProbesSet metrics) throws Exception {
        MetricsEngineContext context = new MetricsEngineContext(authCtx);
        context.clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
        return buildPlan(authCtx, object, objectType, /* partition */ null, metrics, /* full */ false, /* startedFromBuild */ false, context);
    }

    /**
     * Runs the planned engines for one object and partition and saves every value gathered, plus
     * the run duration; the caller's context gets its cluster settings replaced before planning.
     */
    public MetricsComputationReport computeMetrics(final AuthCtx authCtx, Object object, MetricTargetType objectType, Partition partition, ProbesSet metrics, MetricsEngineContext context, MetricsComputationEnvironment environment) throws Exception {
        String objectDesc;
        String projectKey;
        String datasetName = null;

        // Reads a display id and the project key per type; a project or any other type throws
        // NotImplementedException, and only datasets set datasetName.
        switch (objectType) {
            case DATASET:
                objectDesc = ((Dataset)object).getFullName();
                projectKey = ((Dataset)object).getProjectKey();
                datasetName = ((Dataset)object).getName();
                break;
            case MANAGED_FOLDER:
                objectDesc = ((ManagedFolder)object).getFullId();
                projectKey = ((ManagedFolder)object).getProjectKey();
                break;
            case SAVED_MODEL:
                objectDesc = ((SavedModel)object).getFullId();
                projectKey = ((SavedModel)object).getProjectKey();
                break;
            case MODEL_EVALUATION_STORE:
                objectDesc = ((ModelEvaluationStore)object).getFullId();
                projectKey = ((ModelEvaluationStore)object).getProjectKey();
                break;
            case RECIPE:
                objectDesc = ((SerializedRecipe)object).getFullId();
                projectKey = ((SerializedRecipe)object).getProjectKey();
                break;
            default:
                throw new NotImplementedException();
        }

        // Attributes the compute resource usage of this thread to the project and, for datasets,
        // to the dataset name; for other types the name stays null.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forMetrics(authCtx, projectKey, datasetName);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

        // When the object is partitioned, isFullDataset calls partition.isAll(), so a partition
        // must be given for partitioned objects.
        boolean fullDataset = isFullDataset(object, partition);
        logger.info("Compute metrics on " + partition + (fullDataset ? " (full dataset)" : ""));

        DateTime startTime = DateTime.now();
        MetricsComputationReport report = new MetricsComputationReport();
        report.partition = partition != null ? partition.id() : null;
        report.startTime = startTime.getMillis();

        // Cluster settings go on the context before planning because buildPlan reads Hive, Impala
        // and Spark availability from them.
        context.clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);

        // Whether this is the full dataset and whether the call comes from a build both filter
        // which probes get planned.
        List<MetricsEngineRun> engineRuns = buildPlan(authCtx, object, objectType, partition, metrics, fullDataset, environment.startedFromBuild, context);

        // The label joins the target type and full id, as in metrics:DATASET.<full name>; the
        // ticket is passed to every engine build and expired in the finally block below.
        Ticket ticket = apiTicketService.createTicket(authCtx, "metrics:" + objectType + "." + objectDesc, object);

        // metricsValues collects everything to save, while alreadyComputed maps metric id to value
        // and is passed to each later engine, so a run can read what earlier runs produced.
        Map<Metric, String> metricsValues = Maps.newHashMap();
        Map<String, String> alreadyComputed = Maps.newHashMap();

        try {
            // Only datasets and managed folders execute engine runs; for saved models, evaluation
            // stores and recipes the plan is built but no run executes, and only the duration
            // metric below is saved.
            if (objectType == MetricTargetType.DATASET) {
                Dataset dataset = ((Dataset)object);

                // The dataset handler and the outer progress state are opened once, shared by all
                // runs, and closed after the last one; the progress counts one step per run.
                try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset);
                     FutureProgress.AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Running metrics engines", engineRuns.size(), StateUnit.NONE)) {
                    for (MetricsEngineRun engineRun : engineRuns) {

                        logger.info("Running metric run: " + engineRun.engine.getType());
                        // Each run gets its own progress state named after the run, with a single
                        // step.
                        try (FutureProgress.AutocloseableFutureProgressState runAfp = FutureProgress.pushAutoCloseableState(engineRun.getProgressName(), 1, StateUnit.NONE)) {
                            MetricsEngineRunReport runReport = new MetricsEngineRunReport(engineRun.engine.getType());

                            // One engine run per class of metrics

                            try {
                                MetricsEngine engine = engineRun.getEngine()
                                        .build(engineRun, dataset, datasetHandler, partition, metrics.getEngineConfig(), ticket, context);
                                // Values from this run go into both shared maps; a metric produced
                                // again by a later run overwrites the earlier value.
                                Map<Metric, String> newMetricsValues = engine.compute(engineRun.getComputations(), runReport, futureService, authCtx, alreadyComputed);
                                metricsValues.putAll(newMetricsValues);

                                for (Map.Entry<Metric, String> newMetricValue : newMetricsValues.entrySet()) {
                                    alreadyComputed.put(newMetricValue.getKey().getId(), newMetricValue.getValue());
                                }
                            } catch (InterruptedException ex) {
                                logger.info("Metrics engine run aborted", ex);
                                throw ex;
                            } catch (Exception ex) {
                                logger.error("Metrics engine run failure, skipping.", ex);
                                runReport.handleException(ex);
                            }

                            // even if the run failed, register it and continue to next run
                            report.runs.add(runReport);
                        }
                        afp.increment(1);
                    }
                }
            } else if (objectType == MetricTargetType.MANAGED_FOLDER) {
                // Same loop as for datasets, with a handler built from the folder taking the place
                // of the dataset handler.
                ManagedFolder folder = (ManagedFolder)object;

                try (ManagedFolderHandler folderHandler = (ManagedFolderHandler)folder.buildHandler(authCtx);
                     FutureProgress.AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Running metrics engines", engineRuns.size(), StateUnit.NONE)) {
                    for (MetricsEngineRun engineRun : engineRuns) {
                        try (FutureProgress.AutocloseableFutureProgressState runAfp = FutureProgress.pushAutoCloseableState(engineRun.getProgressName(), 1, StateUnit.NONE)) {
                            MetricsEngineRunReport runReport = new MetricsEngineRunReport(engineRun.engine.getType());

                            // One engine run per class of metrics

                            try {
                                MetricsEngine engine = engineRun.getEngine()
                                        .build(engineRun, folder, folderHandler, partition, metrics.getEngineConfig(), ticket, context);
                                Map<Metric, String> newMetricsValues = engine.compute(engineRun.getComputations(), runReport, futureService, authCtx, alreadyComputed);
                                metricsValues.putAll(newMetricsValues);

                                for (Map.Entry<Metric, String> newMetricValue : newMetricsValues.entrySet()) {
                                    alreadyComputed.put(newMetricValue.getKey().getId(), newMetricValue.getValue());
                                }
                            } catch (InterruptedException ex) {
                                logger.info("Metrics engine run aborted", ex);
                                throw ex;
                            } catch (Exception ex) {
                                logger.error("Metrics engine run failure, skipping.", ex);
                                runReport.handleException(ex);
                            }

                            // even if the run failed, register it and continue to next run
                            report.runs.add(runReport);
                        }
                        afp.increment(1);
                    }
                }
            }
        } finally {
            // Runs on success, on engine failures and on interruption alike.
            apiTicketService.expireTicket(ticket);
        }

        // save them!
        try (FutureProgress.AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Saving metrics", 0, StateUnit.NONE)) {
            DateTime endTime = DateTime.now();
            report.endTime = endTime.getMillis();

            // The duration is stored as a metric in milliseconds: a start at 1000 and an end at
            // 3500 give the value "2500". It goes into the same map, so it is saved and reported
            // like engine values.
            String duration = Long.toString(endTime.getMillis() - startTime.getMillis());
            Metric reportingMetric = new ReportingMetric(ReportingMetrics.METRICS_COMPUTATION_DURATION);
            metricsValues.put(reportingMetric, duration);

            saveMetricsValues(authCtx, object, objectType, partition, startTime, metricsValues, environment);
            // The report lists every value in the map, including metrics that saveMetricsValues
            // leaves out because their shouldBeSaved is false.
            report.computed = metricsValues.entrySet().stream().map(a -> new ValuedMetric(a.getKey(), a.getValue())).collect(Collectors.toList());
        }

        return report;
    }

    /**
     * Stores check results under the partition id, or a null id without partition, with the check
     * time in milliseconds, then logs each error outcome and each warning outcome with its
     * message; logging happens only after the save succeeds.
     */
    public void saveChecksValues(String projectKey, String objectId, Partition partition, DateTime computed,
                                 Map<? extends DataQualityRule, CheckResult> checksValues, DataQualityRunOrigin runOrigin) throws SQLException {
        logger.info("Saving " + checksValues.size() + " checks results on "
                + projectKey + "." + objectId
                + " (partition " + partition + ")");

        jobsDatabaseService.saveChecks(projectKey, objectId, partition == null ? null : partition.id(), computed.getMillis(),
                checksValues, runOrigin);

        checksValues.entrySet().stream()
                .filter(e -> e.getValue().isError())
                .forEach(e -> logger.error(String.format("Saving check %s with KO status : %s ", e.getKey().getId(), e.getValue().message)));
        checksValues.entrySet().stream()
                .filter(e -> e.getValue().isWarning())
                .forEach(e -> logger.warn(String.format("Saving check %s with WARNING status : %s ", e.getKey().getId(), e.getValue().message)));
    }

    /**
     * Same as the eight-argument form with logValues true, so the saved values are logged.
     */
    public void saveMetricsValues(AuthCtx authCtx, Object object, MetricTargetType objectType, Partition partition, DateTime computed, Map<Metric, String> metricsValues, MetricsComputationEnvironment environment) throws Exception {
        saveMetricsValues(authCtx, object, objectType, partition, computed, metricsValues, environment, true);
    }

    /**
     * Filters, hashes, stores and optionally forwards values for one object and partition; the
     * computed time becomes the timestamp of every stored value.
     */
    public void saveMetricsValues(AuthCtx authCtx, Object object, MetricTargetType objectType, Partition partition, DateTime computed, Map<Metric, String> metricsValues, MetricsComputationEnvironment environment, boolean logValues) throws Exception {

        if (environment.doNotSaveMetricValues) {
            return;
        }

        // Keeps only metrics whose shouldBeSaved is true, ordered by id, which also decides which
        // five are logged. Two metrics with the same id collapse into one entry holding the value
        // put last.
        TreeMap<Metric, String> toSave = new TreeMap<Metric, String>(Comparator.comparing(Metric::getId));
        for (Map.Entry<Metric, String> metricValue : metricsValues.entrySet()) {
            Metric metric = metricValue.getKey();
            if (metric.shouldBeSaved()) {
                toSave.put(metric, metricValue.getValue());
            }
        }

        // The hash computed below is stored next to the values in the database.
        ComputableHashComputer hashComputer = new ComputableHashComputer(authCtx);
        hashComputer.allowUseOfSession();
        hashComputer.setAlwaysConsiderReadyAndOnlyAccessDataIfAContentHashCanBeProvided();
        String hash;
        // The connection is held for the whole switch, while only the dataset case passes it to
        // the hash computer.
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            switch (objectType) {
                case DATASET:
                    Dataset ds = (Dataset)object;

                    // Resource usage is attributed to this dataset again because this public
                    // method can be reached without going through computeMetrics.
                    ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forMetrics(authCtx, ds.getProjectKey(), ds.getName());
                    CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

                    hash = hashComputer.getCurrentContentHash(conn, ds, partition).hash;
                    break;
                case MANAGED_FOLDER:
                    hash = hashComputer.getCurrentContentHash((ManagedFolder)object, partition).hash;
                    break;
                case SAVED_MODEL:
                    hash = hashComputer.getCurrentContentHash((SavedModel)object).hash;
                    break;
                case MODEL_EVALUATION_STORE:
                    hash = hashComputer.getCurrentContentHash((ModelEvaluationStore)object).hash;
                    break;
                case PROJECT:
                    // A project's hash is the Base64 MD5 of its JSON with tags and description
                    // removed, done on a deep copy so the caller's project keeps them; editing
                    // only tags or description leaves the hash unchanged.
                    SerializedProject ss = JSON.deepCopy((SerializedProject)object);
                    ss.tags = null;
                    ss.description = null;
                    hash = DKUtils.md5Base64(JSON.json(ss));
                    break;
                case RECIPE:
                    hash = ComputableHashComputer.getRecipeIndexingHash((SerializedRecipe)object);
                    break;
                default:
                    throw new NotImplementedException();
            }
        }

        AnyLoc objectLoc = getObjectLoc(object, objectType);

        // With logValues on, logs the count and up to five id=value pairs: with seven metrics the
        // list starts with "first 5: ", while with three it lists all of them without that prefix.
        if (logValues) {
            String firstMetricsSavedDebugMessage = (toSave.size() > 5 ? "first 5: " : "") +
                    toSave.entrySet().stream().limit(5).map(e -> (e.getKey() != null ? e.getKey().getId() : null) + "=" + e.getValue()).collect(Collectors.joining(","));

            logger.info("Saving " + toSave.size() + " metrics values on "
                    + objectLoc.getFullName()
                    + " (partition " + partition + "): "
                    + firstMetricsSavedDebugMessage);
        }


        // Values are stored under the object location with the partition id, or a null id when no
        // partition is given.
        jobsDatabaseService.saveMetrics(objectLoc, partition == null ? null : partition.id(), computed.getMillis(), hash, toSave);

        // Graphite receives the unfiltered map, so metrics excluded from saving are still sent; a
        // blank server URL, or one whose host part is blank, skips the send.
        if (StringUtils.isNotBlank(environment.graphiteServerUrl)) {
            String graphitePrefix = GraphiteReportingService.getPrefix(environment.graphiteMetricPrefix);
            Pair<String, Integer> hostPort = GraphiteReportingService.getUrl(environment.graphiteServerUrl);

            if (StringUtils.isNotBlank(hostPort.first)) {
                SendMetricsToGraphiteThread ft = new SendMetricsToGraphiteThread(authCtx, computed, metricsValues,
                        objectLoc, partition, graphitePrefix, hostPort, environment.graphiteServerUrl);

                // Waits up to 200 ms for the send; if it has not finished, the future keeps
                // running in the background and this method returns anyway.
                FutureResponse<Void> fr = futureService.runFuture(ft, 200L, new TypeToken<FutureResponse<Void>>(){});
                if (!fr.hasResult) {
                    logger.info("Sending metrics to Graphite not finished after 200ms, continuing asynchronously");
                }
            }
        }
    }

    /**
     * Background task that sends every value to Graphite under a dotted name made of prefix,
     * object location, partition id and metric id.
     */
    private static class SendMetricsToGraphiteThread extends SimpleFutureThread<Void>
    {
        private final FuturePayload futurePayload;
        private final DateTime computed;
        private final Map<Metric, String> metricsValues;
        private final Partition partition;
        private final String graphitePrefix;
        private final Pair<String, Integer> hostPort;
        private final String graphiteServerUrl;
        private final AnyLoc objectLoc;

        public SendMetricsToGraphiteThread(
            AuthCtx owner,
            DateTime computed, Map<Metric, String> metricsValues,
            AnyLoc objectLoc, Partition partition, String graphitePrefix, Pair<String, Integer> hostPort, String graphiteServerUrl)
        {
            super(owner);
            this.computed = computed;
            this.metricsValues = metricsValues;

            this.objectLoc = objectLoc;
            this.partition = partition;
            this.graphitePrefix = graphitePrefix;
            this.hostPort = hostPort;
            this.graphiteServerUrl = graphiteServerUrl;

            this.futurePayload = new FuturePayload();
            this.futurePayload.displayName = "Send metrics to Graphite";
            this.futurePayload.action = "send_to_graphite";
        }

        @Override
        protected Void compute() throws Exception
        {
            try {
                // Graphite takes seconds since epoch, so milliseconds are divided by 1000 with
                // integer division: 12345678 ms gives 12345.
                long sSinceEpoch = computed.getMillis() / 1000;

                try (Graphite graphite = new Graphite(hostPort.first, hostPort.second);
                     FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Sending metrics", metricsValues.size(), StateUnit.NONE)) {
                    graphite.connect();
                    for (Map.Entry<Metric, String> metricValue : metricsValues.entrySet()) {
                        // A blank value, null included, is sent as an empty string.
                        String valueForGraphite = metricValue.getValue();
                        if (StringUtils.isBlank(valueForGraphite)) {
                            valueForGraphite = "";
                        }
                        // With no partition, the partition segment is the text null, giving a name
                        // such as prefix.<location>.null.<metric id>.
                        String graphiteMetricId = graphitePrefix + "." + objectLoc.getFullName() + "." +
                                (partition == null ? null : partition.id()) + "." +
                                metricValue.getKey().getId();
                        // Each whitespace character becomes an underscore, so ids and locations
                        // containing spaces still form a single Graphite name.
                        graphiteMetricId = graphiteMetricId.replaceAll("\\s", "_");
                        graphite.send(graphiteMetricId, valueForGraphite, sSinceEpoch);
                        state.increment(1);
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to send metrics to Graphite server : " + graphiteServerUrl, e);
            }
            return null;
        }

        @Override
        public FuturePayload getPayload()
        {
            return futurePayload;
        }
    }

    /**
     * Turns the requested probes into an ordered list of engine runs covering every metric that
     * some available engine can compute, choosing runs greedily by cost per computation and then
     * tacking extra metrics onto the chosen runs.
     */
    private List<MetricsEngineRun> buildPlan(AuthCtx authCtx, Object object, MetricTargetType objectType, Partition partition, ProbesSet metrics, boolean fullDataset, boolean startedFromBuild, MetricsEngineContext context) throws Exception {

        logger.trace(() ->"Plan metrics computations on " + getObjectLoc(object, objectType).getFullName() + " (full=" + fullDataset + ")");
        // When this parameter is on, runs are logged at info level after merging and again after
        // each trim and sort.
        boolean verbose = DKUApp.getParams().getBoolParam("dip.metrics.planning.verbose", false);

        // Compute set of allowed engines depending on settings and dataset type
        MetricsEngineGeneralSettings settings = new MetricsEngineGeneralSettings();

        ClusterSettings cluster = context.clusterSettings;
        // Hive needs both a local install and the cluster setting; Spark counts as enabled only
        // when the cluster names an interactive execution engine.
        settings.hiveEnabled = HiveConfigurator.isHiveInstalled() && cluster.getHiveSettings().enabled;
        settings.impalaEnabled = cluster.getImpalaSettings().enabled;
        settings.sparkEnabled = cluster.getSparkSettings().interactiveExecutionEngine != null;

        // Dataset limits below apply only when a metastore engine could be used at all, and never
        // to other target types.
        if (settings.couldUseHiveMetastore() && objectType == MetricTargetType.DATASET) {
            // Disable metastore engines if metastore is not synchronized
            Dataset dataset = (Dataset)object;

            if (DatasetInspector.canHDFS(dataset)) {
                HDFSDatasetHandler.Config params = dataset.getParamsAs(HDFSDatasetHandler.Config.class);
                // An HDFS-capable dataset not synchronized with the metastore loses both Hive and
                // Impala.
                if (!params.metastoreSynchronizationEnabled) {
                    logger.info("Dataset is not synchronized with Hive metastore, deactivating Hive and Impala engines");
                    settings.hiveEnabled = false;
                    settings.impalaEnabled = false;
                }
            }

            // Spark is turned off for datasets that are not of a metastore-associated type, and
            // again below for any dataset holding geo columns.
            if (!DatasetInspector.isMetastoreAssociatedType(dataset)) {
                settings.sparkEnabled = false;
            }

            if (dataset.getSchema().getColumns().stream().anyMatch(sc -> sc.getType().isGeo())) {
                logger.info("Can't use spark because dataset contains geopoint or geometry columns");
                settings.sparkEnabled = false;
            }
        }

        // Engines are narrowed by these settings and by the engine configuration of the probes
        // set.
        Set<MetricsEngineDesc> availableEngines = MetricsEngineDesc.getAvailableEngines(settings, metrics.engineConfig);

        logger.trace("Building plan for metrics on engines: " + availableEngines.stream().map(MetricsEngineDesc::getType).collect(Collectors.joining(", ")));
        logger.trace(() -> "ProbesSet to compute: " + JSON.prettyLog(metrics));

        Map<String, ProbeType> probeTypes = getBuiltinsProbes();

        // Associate each metric with the engines that can provide a value to it

        Map<String, List<MetricComputer>> computersByProbeType = Maps.newHashMap();
        for (Map.Entry<String, ProbeType> probeType : probeTypes.entrySet()) {
            computersByProbeType.put(probeType.getKey(), probeType.getValue().getComputers(basicMeaningsService));
        }

        // Candidate runs grouped by engine; each group is merged into fewer runs further down.
        Map<MetricsEngineDesc, List<MetricsEngineRun>> computationsByEngine = Maps.newHashMap();

        // Metrics with at least one candidate run; the greedy loop below empties this set.
        Set<Metric> metricsToCompute = Sets.newHashSet();
        Map<String, Probe> requestedProbeByType = Maps.newHashMap();

        // Ids seen across all requested probes, used to drop duplicates and to keep padding from
        // repeating requested metrics.
        Set<String> existingMetricIds = Sets.newHashSet();

        for (Probe probe : metrics.getProbes()) {
            ProbeType probeType = ProbeType.getProbeType(probe.getType());

            if (probeType == null) {
                // The requested probe type is not loaded
                logger.warn("Unknown probe " + probe.getType() + ". Skipping the probe.");
                continue;
            }

            // From a build, a probe runs only if its compute mode allows builds and covers the
            // case at hand: whole dataset when full, a partition otherwise.
            if (startedFromBuild) {
                if (probe.computeOnBuildMode == ComputeMode.NO) {
                    logger.traceV("Probe %s not run on builds", probe.type);
                    continue;
                }
                if (fullDataset && !probe.computeOnBuildMode.includesALL()) {
                    logger.traceV("Probe %s does not include Whole dataset", probe.type);
                    continue;
                }
                if (!fullDataset && !probe.computeOnBuildMode.includesPartition()) {
                    logger.traceV("Probe %s does not include partition", probe.type);
                    continue;
                }
            }

            if (!probe.isEnabled()) {
                logger.traceV("Probe %s is not active", probe.type);
                continue;
            }

            // Keyed by type, so a later enabled probe of the same type replaces an earlier one;
            // padding and extra metrics use the probe held here.
            requestedProbeByType.put(probeType.getType(), probe);

            for (Metric metric : probeType.getMetricsToCompute(probe, object, objectType, false)) {

                // The first probe producing a metric id keeps it; the same id coming from a later
                // probe is ignored.
                if (existingMetricIds.contains(metric.getId()))
                    continue;

                existingMetricIds.add(metric.getId());

                boolean canBeComputed = false;

                // A temporary metric brings its own computers, while other metrics use those
                // registered for their type.
                List<MetricComputer> possibleComputers = metric instanceof TemporaryMetric ?
                        ((TemporaryMetric)metric).getComputers() : computersByProbeType.get(metric.getType());

                if (possibleComputers != null) {
                    for (MetricComputer computer : possibleComputers) {
                        if (!availableEngines.contains(computer.getEngine())) {
                            continue;
                        }

                        // Every available engine returning a non-empty run adds a candidate, so
                        // one metric can have candidates on several engines and the greedy loop
                        // chooses among them.
                        MetricsEngineRun computationRun = computer.handles(authCtx, probe, metric, object, objectType, partition);
                        if (computationRun != null && !computationRun.getComputations().isEmpty()) {
                            MetricsEngineDesc engine = computer.getEngine();
                            if (!computationsByEngine.containsKey(engine))
                                computationsByEngine.put(engine, new ArrayList<>());
                            computationsByEngine.get(engine).add(computationRun);

                            canBeComputed = true;
                        }
                    }
                }

                // A metric without any usable candidate is dropped with a warning, so it never
                // reaches the greedy loop and cannot make planning fail.
                if (canBeComputed) {
                    metricsToCompute.add(metric);
                } else {
                    logger.warn("No registered computer for metric '" + probe.getType() + "' can handle this type of dataset. Skipping metric.");
                }
            }
        }

        logger.trace("Found " + metricsToCompute.size() + " metrics to compute");

        // Get extra metrics to fill the gaps

        Map<String, Metric> extraMetrics = Maps.newHashMap();
        // Padding: for each probe type that was requested, buildable metrics whose id was not
        // requested become extra candidates, keyed by id so each appears once.
        if (metrics.engineConfig.padRunsWithMetrics) {
            for (ProbeType probeType : probeTypes.values()) {
                Probe probe = requestedProbeByType.get(probeType.getType());
                if (probe == null)
                    continue;

                for (Metric metric : probeType.listBuildableMetrics(object, objectType)) {
                    if (!existingMetricIds.contains(metric.getId())){
                        extraMetrics.put(metric.getId(), metric);
                    }
                }
            }
        }

        // Extra candidates are kept apart from requested ones, so they never decide which runs are
        // chosen and can only be tacked onto runs already selected.
        Map<MetricsEngineDesc, List<MetricsEngineRun>> extraComputationsByEngine = Maps.newHashMap();
        Set<Metric> extraMetricsToCompute = Sets.newHashSet();

        // Each extra metric builds candidates per engine using the probe of its type; a metric for
        // which no computer returns a run is simply left out.
        for (Metric metric : extraMetrics.values()) {
            Probe probe = requestedProbeByType.get(metric.getType());
            if (probe == null)
                continue;

            boolean canBeComputed = false;

            List<MetricComputer> possibleComputers = computersByProbeType.get(metric.getType());
            for (MetricComputer computer : possibleComputers) {
                MetricsEngineRun computationRun = computer.handles(authCtx, probe, metric, object, objectType, partition);
                if (computationRun != null) {
                    MetricsEngineDesc engine = computer.getEngine();
                    if (!extraComputationsByEngine.containsKey(engine))
                        extraComputationsByEngine.put(engine, new ArrayList<>());
                    extraComputationsByEngine.get(engine).add(computationRun);

                    canBeComputed = true;
                }
            }

            if (canBeComputed) {
                extraMetricsToCompute.add(metric);
            }
        }

        logger.trace("Found " + extraMetricsToCompute.size() + " extra metrics to compute");

        // Merge as much as possible run on the same engine
        List<MetricsEngineRun> possibleEngineRuns = Lists.newArrayList();
        // Within each engine, each candidate joins the first existing run it can merge with, or
        // else starts a new run. With candidates A, B and C, where C can merge with A but B
        // cannot, the result is two runs, A+C and B. Runs of different engines are never merged.
        for (Map.Entry<MetricsEngineDesc, List<MetricsEngineRun>> engineComputations : computationsByEngine.entrySet()) {
            List<MetricsEngineRun> possibleEngineRunsForEngine = Lists.newArrayList();

            List<MetricsEngineRun> computations = engineComputations.getValue();
            for (MetricsEngineRun computation : computations) {
                int current = -1;
                for (int i=0; i<possibleEngineRunsForEngine.size(); i++) {
                    if (possibleEngineRunsForEngine.get(i).canMergeWith(computation, 0)) {
                        current = i;
                        break;
                    }
                }

                if (current < 0) {
                    possibleEngineRunsForEngine.add(computation);
                } else {
                    possibleEngineRunsForEngine.set(current, possibleEngineRunsForEngine.get(current).mergeWith(computation));
                }
            }

            possibleEngineRuns.addAll(possibleEngineRunsForEngine);
        }

        if (verbose) {
            logger.info("Metrics grouped by run");
            for (MetricsEngineRun run : possibleEngineRuns) {
                String summary = run.getComputations().stream().map(computation -> computation.metric.getId()).collect(Collectors.joining(", "));
                logger.info("> type=" + run.engineType
                        + " pass=" + run.pass
                        + " cost=" + run.cost
                        + " nbComputations=" + run.getComputations().size()
                        + " object=" + run
                        + "metrics=" + summary);
            }
        }

        // Plan run by run with a greedy algorithm: repeatedly pick the run with the
        // lowest cost per computation, until all metrics are covered.
        int initialMetricsToCompute = metricsToCompute.size();
        // Both counts are taken before the loops below empty the sets, and are only used in the
        // final log line.
        int additionalMetricsToCompute = extraMetricsToCompute.size();

        List<MetricsEngineRun> engineRuns = Lists.newArrayList();
        // Greedy cover loop: each round trims every merged run to the metrics still missing, picks
        // the one with the lowest cost per computation and removes its metrics from the remaining
        // set.
        while (!metricsToCompute.isEmpty()) {

            logger.trace("Building a run. Still have " + metricsToCompute.size() + " metrics to cover");

            // Check the remaining work problem
            List<MetricsEngineRun> trimmedRuns = Lists.newArrayList();
            for (MetricsEngineRun run : possibleEngineRuns) {
                // A run with nothing useful left returns null and is left out of this round.
                MetricsEngineRun trimmedRun = run.getUsefulPart(metricsToCompute);
                if (trimmedRun != null) {
                    trimmedRuns.add(trimmedRun);
                }
            }

            // If metrics remain but no run covers any of them, planning fails with an exception
            // instead of looping forever.
            if (trimmedRuns.isEmpty()) {
                throw new Exception("Could not associate metrics computers to all metrics");
            }

            // Ascending by amortized cost: a run covering four metrics at cost 12 (3 each) sorts
            // before one covering one metric at cost 5. Runs with equal cost keep their earlier
            // order, as the list sort is stable.
            Collections.sort(trimmedRuns, (a, b) -> {
                double diff = getAmortizedCost(a) - getAmortizedCost(b);
                return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
            });

            if (verbose) {
                logger.info("Trimmed and sorted:");
                for (MetricsEngineRun run : trimmedRuns) {
                    logger.info("> type=" + run.engineType
                            + " pass=" + run.pass
                            + " cost=" + run.cost
                            + " nbComputations=" + run.getComputations().size()
                            + " object=" + run);
                }
            }

            // Only the trimmed run is kept, so a chosen run computes just the metrics still
            // missing when it was picked.
            MetricsEngineRun engineRun = trimmedRuns.get(0); // selected
            engineRuns.add(engineRun);
            for (MetricComputation computation : engineRun.getComputations()) {
                metricsToCompute.remove(computation.metric);
            }
        }


        // try to tack on extra metrics computations
        for (MetricsEngineRun engineRun : engineRuns) {
            // Extras are offered only to runs of engines already chosen, so padding never adds a
            // run of its own.
            List<MetricsEngineRun> extraComputations = extraComputationsByEngine.get(engineRun.getEngine());
            if (extraComputations == null || extraComputations.isEmpty()) {
                continue;
            }
            logger.info("Trying to tack on " + extraComputations.size() + " extra computations running on " + engineRun.engine.getType());
            List<MetricComputation> addable = Lists.newArrayList();
            for (MetricsEngineRun run : extraComputations) {
                // canAdd is given the number of computations already accepted for this run, along
                // with the candidate.
                if (engineRun.canAdd(run, addable.size()))
                    addable.addAll(run.getComputations());
            }
            logger.info("Found " + addable.size() + " additions");

            // Accepted extras join the run and are marked done, so later runs of the same engine
            // are not offered them again.
            engineRun.with(addable);
            for (MetricComputation computation : addable) {
                extraMetricsToCompute.remove(computation.metric);
            }

            // keep only the extra computations whose metric is still to compute
            for (Map.Entry<MetricsEngineDesc, List<MetricsEngineRun>> extraComputationRun : extraComputationsByEngine.entrySet()) {

                List<MetricsEngineRun> trimmed = Lists.newArrayList();
                List<MetricsEngineRun> computations = extraComputationRun.getValue();
                for (MetricsEngineRun computation : computations) {
                    // Each engine's list keeps only single-computation candidates whose metric is
                    // still pending; candidates holding several computations are dropped at this
                    // point.
                    if (computation.getComputations().size() == 1 && extraMetricsToCompute.contains(computation.getComputations().get(0).metric)) {
                        trimmed.add(computation);
                    }
                }

                computations.clear();
                computations.addAll(trimmed);
            }
        }

        // Runs execute in ascending pass order; the sort is stable, so runs with equal pass keep
        // their planning order.
        Collections.sort(engineRuns, Comparator.comparingInt(MetricsEngineRun::getPass));

        // The second count is the number of extra candidates found before tacking on, not the
        // number actually added.
        logger.infoV("Planned metrics computations on %s (full=%s): will compute %d+%d metrics in %d runs",
                getObjectLoc(object, objectType).getFullName(), fullDataset, initialMetricsToCompute, additionalMetricsToCompute, engineRuns.size());

        // Logs the metric ids of every run after extras have been added.
        for (MetricsEngineRun engineRun : engineRuns) {
            logger.info("Run on " + engineRun.engine.getType() + ": "
                    + engineRun.getComputations().stream().map(computation -> computation.metric.getId()).collect(Collectors.joining(", ")));
        }

        return engineRuns;
    }

    /**
     * Cost per computation: a run with a max cost of 12 and 4 computations scores 3.
     */
    private double getAmortizedCost(MetricsEngineRun run) {
        return run.getMaxCost() / run.getComputations().size();
    }

    /**
     * True only for a partitioned object whose partition is ALL. Saved models are checked first,
     * so they are never full whatever else they implement, and the partition is read only in the
     * partitioned case.
     */
    public static boolean isFullDataset(Object object, Partition partition) {
        if (object instanceof SavedModel) {
            return false;
        } else if (object instanceof Partitionable) {
            PartitioningScheme scheme = ((Partitionable) object).getPartitioningSchema();
            return scheme != null && scheme.isPartitioned() && partition.isAll();
        } else {
            return false;
        }
    }

    /**
     * Builds a partition from its id: an unpartitioned or null scheme gives NP whatever the id,
     * while on a partitioned scheme a blank id, "NP" and "ALL" all give ALL, and any other id is
     * parsed against the scheme.
     */
    public static Partition makePartitionFromId(PartitioningScheme scheme, String partitionId) {
        if(scheme == null || !scheme.isPartitioned()) {
            return Partition.newNP();
        }
        if(StringUtils.isBlank(partitionId) || partitionId.equals("NP")) {
            return Partition.newALL(scheme);
        }
        if(partitionId.equals("ALL")) {
            return Partition.newALL(scheme);
        }
        return PartitionFactory.fromIdentifier(scheme, partitionId);
    }


    /**
     * Wraps a model version in a partition with one exact-value dimension named version, so
     * version-level checks and metrics are stored under that partition's id.
     */
    public static Partition fakeSMVersionPartition(String version) {
        PartitioningScheme fakeScheme = new PartitioningScheme();
        fakeScheme.addDimension(new ExactValueDimension("version"));
        Partition partition = new Partition(fakeScheme);
        partition.setDimensionValue("version", new ExactValueDimensionValue(version));
        return partition;
    }

    /**
     * Same wrapping for an evaluation id, with a single dimension named evaluationId.
     */
    public static Partition fakeMEVersionPartition(String evaluationId) {
        PartitioningScheme fakeScheme = new PartitioningScheme();
        fakeScheme.addDimension(new ExactValueDimension("evaluationId"));
        Partition partition = new Partition(fakeScheme);
        partition.setDimensionValue("evaluationId", new ExactValueDimensionValue(evaluationId));
        return partition;
    }

    /**
     * Runs a check set against one saved model version, saves the results as checks and as check
     * metrics under the version partition, and returns the report.
     */
    public MetricsCheckReport checkSavedModelVersion(AuthCtx user, SavedModel sm, String version, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        MetricsCheckReport report = new MetricsCheckReport();
        DateTime timeCheck = DateTime.now();
        report.startTime = timeCheck.getMillis();

        // From a build with runOnBuild off, nothing runs or is saved, and the returned report
        // carries only a start time.
        if (environment.startedFromBuild && !checksSet.runOnBuild) {
            logger.info("Checks not run on build");
            return report;
        }

        Ticket ticket = apiTicketService.createTicket(user, "checks:SAVED_MODEL." + sm.getFullId(), sm);

        AbstractCheckContext context = new SavedModelVersionCheckContext(sm, version, timeCheck.getMillis(),
                jobsDatabaseService, ticket, sm.projectKey);

        try {
            for (Check check : checksSet.checks) {
                // The version fills the partition field of each run report.
                MetricsCheckRunReport runReport = new MetricsCheckRunReport(version, check.getId());
                // A check that throws still yields an ERROR result carrying the exception's
                // message, so every check appears in the results and in the saved values.
                try {
                    report.results.add(new ValuedCheck(check, check.run(user, context, runReport)));
                } catch (Exception ex) {
                    logger.error("Check failed to run", ex);
                    runReport.handleException(ex);
                    report.results.add(new ValuedCheck(check, new CheckResult(CheckOutcome.ERROR, ex.getLocalizedMessage())));
                }
                // The run report is added whether the check ran or threw.
                report.runs.add(runReport);
            }

            logger.info("Collected " + report.results.size() + " check results");
        } finally {
            apiTicketService.expireTicket(ticket);
        }

        // Results are keyed by the trimmed form of each check; this one map feeds both saves
        // below.
        Map<Check, CheckResult> trimmedResults = Maps.newHashMap();
        for (ValuedCheck checkResult : report.results) {
            trimmedResults.put(checkResult.check.trimForSave(), checkResult.value);
        }

        // A new fake partition is built for each of the two saves, both from the same version, so
        // checks and metrics share one partition id.
        saveChecksValues(sm.projectKey, sm.id, fakeSMVersionPartition(version), timeCheck, trimmedResults, runOrigin);

        // also save the check outcomes as metrics
        Map<Metric, String> metricsValues = Maps.newHashMap();
        // Each outcome is stored as a check metric whose value is the outcome's enum name, for
        // example "ERROR" for a check that threw.
        for (Map.Entry<Check, CheckResult> checkResult : trimmedResults.entrySet()) {
            Check check = checkResult.getKey();
            Metric metric = new CheckMetric(CheckMetrics.CHECK, check.getId());
            metricsValues.put(metric, checkResult.getValue().outcome.name());
        }

        // logValues false keeps these check metrics out of the info log.
        saveMetricsValues(user, sm, MetricTargetType.SAVED_MODEL, fakeSMVersionPartition(version), timeCheck, metricsValues, environment, false);

        report.endTime = DateTime.now().getMillis();
        return report;
    }

    /**
     * Same flow as for model versions, with the evaluation id as partition, followed by publishing
     * a completion event for the store.
     */
    public MetricsCheckReport checkModelEvaluation(AuthCtx user, ModelEvaluationStore mes, String evaluationId, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        MetricsCheckReport report = new MetricsCheckReport();
        DateTime timeCheck = DateTime.now();
        report.startTime = timeCheck.getMillis();

        if (environment.startedFromBuild && !checksSet.runOnBuild) {
            logger.info("Checks not run on build");
            return report;
        }

        Ticket ticket = apiTicketService.createTicket(user, "checks:MODEL_EVALUATION_STORE." + mes.getFullId(), mes);

        AbstractCheckContext context = new ModelEvaluationCheckContext(mes, evaluationId, timeCheck.getMillis(),
                jobsDatabaseService, ticket, mes.projectKey);

        try {
            for (Check check : checksSet.checks) {
                MetricsCheckRunReport runReport = new MetricsCheckRunReport(evaluationId, check.getId());
                try {
                    report.results.add(new ValuedCheck(check, check.run(user, context, runReport)));
                } catch (Exception ex) {
                    logger.error("Check failed to run", ex);
                    runReport.handleException(ex);
                    report.results.add(new ValuedCheck(check, new CheckResult(CheckOutcome.ERROR, ex.getLocalizedMessage())));
                }
                report.runs.add(runReport);
            }

            logger.info("Collected " + report.results.size() + " check results");
        } finally {
            apiTicketService.expireTicket(ticket);
        }

        Map<Check, CheckResult> trimmedResults = Maps.newHashMap();
        for (ValuedCheck checkResult : report.results) {
            trimmedResults.put(checkResult.check.trimForSave(), checkResult.value);
        }

        saveChecksValues(mes.projectKey, mes.id, fakeMEVersionPartition(evaluationId), timeCheck, trimmedResults, runOrigin);

        // also save the check outcomes as metrics
        Map<Metric, String> metricsValues = Maps.newHashMap();
        for (Map.Entry<Check, CheckResult> checkResult : trimmedResults.entrySet()) {
            Check check = checkResult.getKey();
            Metric metric = new CheckMetric(CheckMetrics.CHECK, check.getId());
            metricsValues.put(metric, checkResult.getValue().outcome.name());
        }

        saveMetricsValues(user, mes, MetricTargetType.MODEL_EVALUATION_STORE, fakeMEVersionPartition(evaluationId), timeCheck, metricsValues, environment, false);

        report.endTime = DateTime.now().getMillis();
        // Published only after both saves, with the check time as timestamp.
        handleCheckRunsCompletedNotification(mes, trimmedResults, evaluationId, timeCheck.getMillis());
        return report;
    }

    /**
     * Runs checks on one folder partition; from a build, each check runs only if its compute mode
     * covers the case at hand, the full folder when the partition is ALL and a partition
     * otherwise.
     */
    public MetricsCheckReport checkManagedFolder(AuthCtx user, ManagedFolder mf, Partition partition, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        boolean fullDataset = isFullDataset(mf, partition);
        MetricsCheckReport report = new MetricsCheckReport();
        DateTime timeCheck = DateTime.now();
        report.startTime = timeCheck.getMillis();

        if (environment.startedFromBuild && !checksSet.runOnBuild) {
            logger.info("Checks not run on build");
            return report;
        }

        Ticket ticket = apiTicketService.createTicket(user, "checks:MANAGED_FOLDER." + mf.getFullId(), mf);

        AbstractCheckContext context = new ManagedFolderCheckContext(mf, partition, timeCheck.getMillis(),
            jobsDatabaseService, ticket, mf.projectKey);

        try {
            for (Check check : checksSet.checks) {

                if(environment.startedFromBuild){
                    if(fullDataset && !check.getComputeMode().includesALL()){
                        logger.info("Full managed folder check " + check.type + " is not active.");
                        continue;
                    } else if(!fullDataset && !check.getComputeMode().includesPartition()){
                        logger.info("Check " + check.type + " is not active.");
                        continue;
                    }
                }
                // Folder run reports carry no partition.
                MetricsCheckRunReport runReport = new MetricsCheckRunReport(null, check.getId());
                try {
                    report.results.add(new ValuedCheck(check, check.run(user, context, runReport)));
                } catch (Exception ex){
                    logger.error("Check failed to run", ex);
                    runReport.handleException(ex);
                    report.results.add(new ValuedCheck(check, new CheckResult(CheckOutcome.ERROR, ex.getLocalizedMessage())));
                }
                report.runs.add(runReport);
            }

            logger.info("Collected " + report.results.size() + " check results");
        } finally {
            apiTicketService.expireTicket(ticket);
        }

        Map<Check, CheckResult> trimmedResults = Maps.newHashMap();
        for (ValuedCheck checkResult : report.results) {
            trimmedResults.put(checkResult.check.trimForSave(), checkResult.value);
        }

        // Unlike model checks, the real partition is used here, and it may be null.
        saveChecksValues(mf.projectKey, mf.id, partition, timeCheck, trimmedResults, runOrigin);

        // also save the check outcomes as metrics
        Map<Metric, String> metricsValues = Maps.newHashMap();
        for (Map.Entry<Check, CheckResult> checkResult : trimmedResults.entrySet()) {
            Check check = checkResult.getKey();
            Metric metric = new CheckMetric(CheckMetrics.CHECK, check.getId());
            metricsValues.put(metric, checkResult.getValue().outcome.name());
        }

        saveMetricsValues(user, mf, MetricTargetType.MANAGED_FOLDER, partition, timeCheck, metricsValues, environment, false);

        report.endTime = DateTime.now().getMillis();
        return report;
    }

    /**
     * Reads the performance metrics of a prediction model version into the map; other model types
     * add nothing. The partition id gives the version, so the partition must be non-null.
     */
    public void scoopSavedModelMetrics(SavedModel model, Partition partition, Map<Metric, String> metricsValues) throws Exception {
        if (model.getType() == MLTaskType.PREDICTION) {
            FullModelId fmi = new FullModelId(model.projectKey, model.id, partition.id());
            PredictionModelDetails summary = PredictionResultsReader.makeModelDetails(fmi);

            MLTask headMLTask = fmi.getHeadMLTask();
            // Only tabular prediction tasks are read; for classical ones the head task's cost
            // matrix weights are set on the details before they are read.
            if (headMLTask instanceof TabularPredictionMLTask) {
                if (headMLTask instanceof ClassicalPredictionMLTask) {
                    ((ClassicalPredictionModelDetails)summary).headTaskCMW = ((ClassicalPredictionMLTask)headMLTask).modeling.metrics.costMatrixWeights;
                }
                scoopTabularPredictionMetrics(metricsValues, summary);
            }
        }
    }

    /**
     * Fetches evaluation details inside a read transaction that closes before anything is read
     * from them; tabular, LLM and agent evaluations each have their own reader, and any other kind
     * adds nothing.
     */
    public void scoopMESMetrics(ModelEvaluationStore mes, Partition partition, Map<Metric, String> metricsValues) throws Exception {
        ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails evaluationFullInfo;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
           evaluationFullInfo = modelEvaluationStoresCRUDService.getEvaluationDetails(mes, partition.id());
        }

        if (evaluationFullInfo.isTabular()) {
            scoopTabularPredictionMetrics(metricsValues, ((ModelEvaluationStoresCRUDService.TabularModelEvaluationDetails)evaluationFullInfo).details);
        } else if (evaluationFullInfo.isLLM()){
            scoopLLMEvaluationMetrics(metricsValues, (LLMEvaluationMetrics) evaluationFullInfo.metrics);
        } else if (evaluationFullInfo.isAgent()){
            scoopAgentEvaluationMetrics(metricsValues, (AgentEvaluationMetrics) evaluationFullInfo.metrics);
        }
    }

    /**
     * Converts a model's performance into metric values written as decimal strings, for example
     * 0.85 becomes "0.85"; which fields are read depends on the prediction type, and absent fields
     * add nothing.
     */
    public void scoopTabularPredictionMetrics(Map<Metric, String> metricsValues, ModelDetailsBase summary) {
        PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(summary);
        ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) summary.getCoreParams();

        // Without core params or prediction type the switch is skipped, but custom, drift and
        // assertion metrics are still read below.
        if (null != coreParams && null != coreParams.prediction_type) {
            switch (coreParams.prediction_type) {
                // Binary classification reads the snippet, while multiclass and regression read
                // the perf object held by the details.
                case BINARY_CLASSIFICATION:
                    if (snippet.f1 != null)             metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.F1), Double.toString(snippet.f1.doubleValue()));
                    if (snippet.recall != null)         metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.RECALL), Double.toString(snippet.recall.doubleValue()));
                    if (snippet.precision != null)      metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PRECISION), Double.toString(snippet.precision.doubleValue()));
                    if (snippet.accuracy != null)       metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.ACCURACY), Double.toString(snippet.accuracy.doubleValue()));
                    if (snippet.logLoss != null)        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.LOGLOSS), Double.toString(snippet.logLoss.doubleValue()));
                    if (snippet.auc != null)            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AUC), Double.toString(snippet.auc.doubleValue()));
                    if (snippet.averagePrecision != null)
                                                        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION),
                                                                                               Double.toString(snippet.averagePrecision.doubleValue()));
                    if (snippet.customScore != null)    metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.CUSTOMOPTIMISATIONSCORE), Double.toString(snippet.customScore.doubleValue()));
                    if (snippet.lift != null)           metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.LIFT), Double.toString(snippet.lift.doubleValue()));
                    if (snippet.calibrationLoss != null) metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.CALIBRATIONLOSS), Double.toString(snippet.calibrationLoss.doubleValue()));
                    break;

                case MULTICLASS:
                    MulticlassModelPerf mp = (MulticlassModelPerf) ((ClassicalPredictionModelDetails)summary).perf;

                    // A multiclass model without perf or metrics adds no type-specific metric.
                    if (null != mp && null != mp.metrics) {
                        if (mp.metrics.f1 != null)        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.F1), Double.toString(mp.metrics.f1.doubleValue()));
                        if (mp.metrics.recall != null)    metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.RECALL), Double.toString(mp.metrics.recall.doubleValue()));
                        if (mp.metrics.precision != null) metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PRECISION), Double.toString(mp.metrics.precision.doubleValue()));
                        if (mp.metrics.accuracy != null)  metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.ACCURACY), Double.toString(mp.metrics.accuracy.doubleValue()));
                        if (mp.metrics.logLoss != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.LOGLOSS), Double.toString(mp.metrics.logLoss.doubleValue()));
                        // Multiclass AUC and calibration loss come from the multi-class fields but
                        // are stored under the same metrics as the binary ones, so both kinds
                        // chart together.
                        if (mp.metrics.mrocAUC != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AUC), Double.toString(mp.metrics.mrocAUC.doubleValue()));
                        if (mp.metrics.averagePrecision != null)
                                                          metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION),
                                                                                                 Double.toString(mp.metrics.averagePrecision.doubleValue()));
                        if (mp.metrics.customScore != null) metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.CUSTOMOPTIMISATIONSCORE), Double.toString(mp.metrics.customScore.doubleValue()));
                        if (mp.metrics.mcalibrationLoss != null)
                                                          metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.CALIBRATIONLOSS), Double.toString(mp.metrics.mcalibrationLoss.doubleValue()));
                    }
                    break;
                case REGRESSION:
                    // Single-target regression includes the custom score; multi-target regression
                    // does not.
                    RegressionModelPerf rmp = (RegressionModelPerf) ((ClassicalPredictionModelDetails)summary).perf;
                    putRegressionMetrics(metricsValues, rmp, true);
                    break;
                case MULTI_TARGET_REGRESSION:
                    RegressionModelPerf rmtmp = ((MultiTargetRegressionModelDetails)summary).perf;
                    putRegressionMetrics(metricsValues, rmtmp, false);
                    break;
                // Object detection stores three average-precision values taken from the snippet.
                case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                    if (snippet.averagePrecisionIOU50 != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION_IOU50), Double.toString(snippet.averagePrecisionIOU50.doubleValue()));
                    if (snippet.averagePrecisionIOU75 != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION_IOU75), Double.toString(snippet.averagePrecisionIOU75.doubleValue()));
                    if (snippet.averagePrecisionAllIOU != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION_ALL_IOU), Double.toString(snippet.averagePrecisionAllIOU.doubleValue()));
                    break;
                // Image classification stores only AUC and average precision.
                case DEEP_HUB_IMAGE_CLASSIFICATION:
                    if (snippet.auc != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AUC), Double.toString(snippet.auc.doubleValue()));
                    if (snippet.averagePrecision != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AVERAGE_PRECISION),
                                                                                               Double.toString(snippet.averagePrecision.doubleValue()));
                    break;
                case TIMESERIES_FORECAST:
                    TimeseriesForecastingModelPerf tfmp = ((TimeseriesForecastingModelDetails)summary).perf;

                    // A forecasting model without perf or aggregated metrics adds no type-specific
                    // metric.
                    if (null != tfmp && null != tfmp.aggregatedMetrics) {
                        if (tfmp.aggregatedMetrics.mase != null)                     metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MASE), Double.toString(tfmp.aggregatedMetrics.mase.doubleValue()));
                        if (tfmp.aggregatedMetrics.mape != null)                     metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MAPE), Double.toString(tfmp.aggregatedMetrics.mape.doubleValue()));
                        if (tfmp.aggregatedMetrics.meanAbsoluteQuantileLoss != null) metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MEAN_ABSOLUTE_QUANTILE_LOSS), Double.toString(tfmp.aggregatedMetrics.meanAbsoluteQuantileLoss.doubleValue()));
                        if (tfmp.aggregatedMetrics.meanWeightedQuantileLoss != null) metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MEAN_WEIGHTED_QUANTILE_LOSS), Double.toString(tfmp.aggregatedMetrics.meanWeightedQuantileLoss.doubleValue()));
                        if (tfmp.aggregatedMetrics.mse != null)                      metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MSE), Double.toString(tfmp.aggregatedMetrics.mse.doubleValue()));
                        if (tfmp.aggregatedMetrics.msis != null)                     metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MSIS), Double.toString(tfmp.aggregatedMetrics.msis.doubleValue()));
                        if (tfmp.aggregatedMetrics.nd != null)                       metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.ND), Double.toString(tfmp.aggregatedMetrics.nd.doubleValue()));
                        if (tfmp.aggregatedMetrics.rmse != null)                     metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.RMSE), Double.toString(tfmp.aggregatedMetrics.rmse.doubleValue()));
                        if (tfmp.aggregatedMetrics.smape != null)                    metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.SMAPE), Double.toString(tfmp.aggregatedMetrics.smape.doubleValue()));
                        if (tfmp.aggregatedMetrics.mae != null)                      metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MAE), Double.toString(tfmp.aggregatedMetrics.mae.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstMase != null)                metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_MASE), Double.toString(tfmp.aggregatedMetrics.worstMase.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstMape != null)                metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_MAPE), Double.toString(tfmp.aggregatedMetrics.worstMape.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstSmape != null)               metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_SMAPE), Double.toString(tfmp.aggregatedMetrics.worstSmape.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstMse != null)                 metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_MSE), Double.toString(tfmp.aggregatedMetrics.worstMse.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstMsis != null)                metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_MSIS), Double.toString(tfmp.aggregatedMetrics.worstMsis.doubleValue()));
                        if (tfmp.aggregatedMetrics.worstMae != null)                 metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.WORST_MAE), Double.toString(tfmp.aggregatedMetrics.worstMae.doubleValue()));
                    }
                    break;
                // Both causal types read the normalized causal performance, and each of its three
                // fields is optional.
                case CAUSAL_BINARY_CLASSIFICATION:
                case CAUSAL_REGRESSION:
                    CausalPredictionModelPerf cmp = ((CausalPredictionModelDetails)summary).perf;
                    if (cmp.causalPerf.normalized.auuc != null) {
                        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.AUUC), Double.toString(cmp.causalPerf.normalized.auuc.doubleValue()));
                    }
                    if (cmp.causalPerf.normalized.qini != null) {
                        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.QINI), Double.toString(cmp.causalPerf.normalized.qini.doubleValue()));
                    }
                    if (cmp.causalPerf.normalized.netUplift != null) {
                        metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.NET_UPLIFT), Double.toString(cmp.causalPerf.normalized.netUplift.doubleValue()));
                    }
                    break;
                // Any other prediction type fails the whole scoop with IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("Unsupported prediction type: " + coreParams.prediction_type);

            }
        }

        // These run for every prediction type handled above and read from the snippet.
        scoopCustomMetrics(metricsValues, snippet.customMetricsResults);
        scoopDriftMetrics(metricsValues, snippet);
        enrichMetricsWithAssertions(metricsValues, snippet);
    }

    /**
     * Stores each regression metric that is set; the custom score is kept only when isSingleTarget
     * is true, and a null perf or metrics adds nothing.
     */
    private static void putRegressionMetrics(Map<Metric, String> metricsValues, RegressionModelPerf mp, boolean isSingleTarget) {
        if (null != mp && null != mp.metrics) {
            if (mp.metrics.r2 != null)    metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.R2), Double.toString(mp.metrics.r2.doubleValue()));
            if (mp.metrics.evs != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.EVS), Double.toString(mp.metrics.evs.doubleValue()));
            if (mp.metrics.mape != null)  metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MAPE), Double.toString(mp.metrics.mape.doubleValue()));
            if (mp.metrics.mae != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MAE), Double.toString(mp.metrics.mae.doubleValue()));
            if (mp.metrics.mse != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MSE), Double.toString(mp.metrics.mse.doubleValue()));
            if (mp.metrics.rmse != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.RMSE), Double.toString(mp.metrics.rmse.doubleValue()));
            if (mp.metrics.rmsle != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.RMSLE), Double.toString(mp.metrics.rmsle.doubleValue()));
            if (mp.metrics.pearson != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PEARSON), Double.toString(mp.metrics.pearson.doubleValue()));
            if (isSingleTarget && mp.metrics.customScore != null)   metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.CUSTOMOPTIMISATIONSCORE), Double.toString(mp.metrics.customScore.doubleValue()));
        }
    }

    /**
     * Copies each non-null LLM evaluation score into the map as a string, then its custom metrics;
     * a null input adds nothing, custom metrics included.
     */
    public void scoopLLMEvaluationMetrics(Map<Metric, String> metricsValues, LLMEvaluationMetrics metricsFromMe){
        if (metricsFromMe == null) return;
        if (metricsFromMe.answerRelevancy != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ANSWER_RELEVANCY), Double.toString(metricsFromMe.answerRelevancy));
        if (metricsFromMe.multimodalRelevancy != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.MULTIMODAL_RELEVANCY), Double.toString(metricsFromMe.multimodalRelevancy));
        if (metricsFromMe.answerCorrectness != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ANSWER_CORRECTNESS), Double.toString(metricsFromMe.answerCorrectness));
        if (metricsFromMe.answerSimilarity != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ANSWER_SIMILARITY), Double.toString(metricsFromMe.answerSimilarity));
        if (metricsFromMe.contextPrecision != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.CONTEXT_PRECISION), Double.toString(metricsFromMe.contextPrecision));
        if (metricsFromMe.contextRecall != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.CONTEXT_RECALL), Double.toString(metricsFromMe.contextRecall));
        if (metricsFromMe.faithfulness != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.FAITHFULNESS), Double.toString(metricsFromMe.faithfulness));
        if (metricsFromMe.multimodalFaithfulness != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.MULTIMODAL_FAITHFULNESS), Double.toString(metricsFromMe.multimodalFaithfulness));
        if (metricsFromMe.bertScorePrecision != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.BERT_SCORE_PRECISION), Double.toString(metricsFromMe.bertScorePrecision));
        if (metricsFromMe.bertScoreRecall != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.BERT_SCORE_RECALL), Double.toString(metricsFromMe.bertScoreRecall));
        if (metricsFromMe.bertScoreF1 != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.BERT_SCORE_F1), Double.toString(metricsFromMe.bertScoreF1));
        if (metricsFromMe.bleu != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.BLEU), Double.toString(metricsFromMe.bleu));
        if (metricsFromMe.rouge1Precision != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_1_PRECISION), Double.toString(metricsFromMe.rouge1Precision));
        if (metricsFromMe.rouge1Recall != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_1_RECALL), Double.toString(metricsFromMe.rouge1Recall));
        if (metricsFromMe.rouge1F1 != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_1_F1), Double.toString(metricsFromMe.rouge1F1));
        if (metricsFromMe.rouge2Precision != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_2_PRECISION), Double.toString(metricsFromMe.rouge2Precision));
        if (metricsFromMe.rouge2Recall != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_2_RECALL), Double.toString(metricsFromMe.rouge2Recall));
        if (metricsFromMe.rouge2F1 != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_2_F1), Double.toString(metricsFromMe.rouge2F1));
        if (metricsFromMe.rougeLPrecision != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_L_PRECISION), Double.toString(metricsFromMe.rougeLPrecision));
        if (metricsFromMe.rougeLRecall != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_L_RECALL), Double.toString(metricsFromMe.rougeLRecall));
        if (metricsFromMe.rougeLF1 != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.ROUGE_L_F1), Double.toString(metricsFromMe.rougeLF1));
        if (metricsFromMe.inputTokensPerRow != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.INPUT_TOKENS_PER_ROW), Double.toString(metricsFromMe.inputTokensPerRow));
        if (metricsFromMe.outputTokensPerRow != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.OUTPUT_TOKENS_PER_ROW), Double.toString(metricsFromMe.outputTokensPerRow));
        if (metricsFromMe.sampleRowCount != null) metricsValues.put(new LLMEvaluationMetric(LLMEvaluationMetricsEnum.SAMPLE_ROW_COUNT), Double.toString(metricsFromMe.sampleRowCount));

        scoopCustomMetrics(metricsValues, metricsFromMe.customMetricsResults);
    }

    /**
     * Agent counterpart of the LLM reader: each field goes through putDouble, then custom metrics
     * are added; a null input adds nothing.
     */
    public void scoopAgentEvaluationMetrics(Map<Metric, String> metricsValues, AgentEvaluationMetrics metricsFromMe){
        if (metricsFromMe == null) return;
        putDouble(metricsFromMe.averageToolExecutionsPerRow, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_TOOL_EXECUTIONS_PER_ROW);
        putDouble(metricsFromMe.averageFailedToolExecutionsPerRow, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_FAILED_TOOL_EXECUTIONS_PER_ROW);
        putDouble(metricsFromMe.rateAcceptedOrEditedToolExecutions, metricsValues, AgentEvaluationMetricsEnum.RATE_ACCEPTED_OR_EDITED_TOOL_EXECUTIONS);
        putDouble(metricsFromMe.rateRejectedToolExecutions, metricsValues, AgentEvaluationMetricsEnum.RATE_REJECTED_TOOL_EXECUTIONS);
        putDouble(metricsFromMe.averageToolExecutionTimeSecondsPerRow, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_TOOL_EXECUTION_TIME_SECONDS_PER_ROW);
        putDouble(metricsFromMe.p95TotalAgentCallExecutionTimeSecondsPerRow, metricsValues, AgentEvaluationMetricsEnum.P95_TOTAL_AGENT_CALL_EXECUTION_TIME_SECONDS_PER_ROW);
        putDouble(metricsFromMe.sampleRowCount, metricsValues, AgentEvaluationMetricsEnum.SAMPLE_ROW_COUNT);
        putDouble(metricsFromMe.toolCallExactMatch, metricsValues, AgentEvaluationMetricsEnum.TOOL_CALL_EXACT_MATCH);
        putDouble(metricsFromMe.toolCallPartialMatch, metricsValues, AgentEvaluationMetricsEnum.TOOL_CALL_PARTIAL_MATCH);
        putDouble(metricsFromMe.toolCallPrecision, metricsValues, AgentEvaluationMetricsEnum.TOOL_CALL_PRECISION);
        putDouble(metricsFromMe.toolCallRecall, metricsValues, AgentEvaluationMetricsEnum.TOOL_CALL_RECALL);
        putDouble(metricsFromMe.toolCallF1, metricsValues, AgentEvaluationMetricsEnum.TOOL_CALL_F1);
        putDouble(metricsFromMe.averageTotalTokensPerRow, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_TOTAL_TOKENS_PER_ROW);
        putDouble(metricsFromMe.averageEstimatedCostDollarsPerRow, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_ESTIMATED_COST_DOLLARS_PER_ROW);
        putDouble(metricsFromMe.sumTotalTokensPerRow, metricsValues, AgentEvaluationMetricsEnum.SUM_TOTAL_TOKENS_PER_ROW);
        putDouble(metricsFromMe.sumEstimatedCostDollarsPerRow, metricsValues, AgentEvaluationMetricsEnum.SUM_ESTIMATED_COST_DOLLARS_PER_ROW);
        putDouble(metricsFromMe.agentGoalAccuracyWithReference, metricsValues, AgentEvaluationMetricsEnum.AGENT_GOAL_ACCURACY_WITH_REFERENCE);
        putDouble(metricsFromMe.agentGoalAccuracyWithoutReference, metricsValues, AgentEvaluationMetricsEnum.AGENT_GOAL_ACCURACY_WITHOUT_REFERENCE);
        putDouble(metricsFromMe.answerSimilarity, metricsValues, AgentEvaluationMetricsEnum.ANSWER_SIMILARITY);
        putDouble(metricsFromMe.answerCorrectness, metricsValues, AgentEvaluationMetricsEnum.ANSWER_CORRECTNESS);
        putDouble(metricsFromMe.bertScorePrecision, metricsValues, AgentEvaluationMetricsEnum.BERT_SCORE_PRECISION);
        putDouble(metricsFromMe.bertScoreRecall, metricsValues, AgentEvaluationMetricsEnum.BERT_SCORE_RECALL);
        putDouble(metricsFromMe.bertScoreF1, metricsValues, AgentEvaluationMetricsEnum.BERT_SCORE_F1);
        putDouble(metricsFromMe.averageTurnCountPerConversation, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_TURN_COUNT_PER_CONVERSATION);
        putDouble(metricsFromMe.averageConversationDurationSeconds, metricsValues, AgentEvaluationMetricsEnum.AVERAGE_CONVERSATION_DURATION_SECONDS);

        scoopCustomMetrics(metricsValues, metricsFromMe.customMetricsResults);
    }

    /**
     * Skips null values, so absent agent metrics are not stored at all.
     */
    private void putDouble(Double value, Map<Metric, String> metricsValues, AgentEvaluationMetricsEnum type){
        if (value != null) metricsValues.put(new AgentEvaluationMetric(type), Double.toString(value));
    }

    /**
     * Once assertions metrics exist, the passing ratio is always put, with a null value when the
     * ratio is missing; each assertion then adds three metrics named after it.
     */
    private void enrichMetricsWithAssertions(Map<Metric, String> metricsValues, PredictionModelSnippetData snippet) {
        if (snippet.assertionsMetrics == null) {
            return;
        }
        AssertionsMetrics assertionsMetrics = snippet.assertionsMetrics;
        metricsValues.put(
            new ModelPerformanceProbeType.ModelPerformanceMetric(ModelPerformanceMetrics.PASSING_ASSERTIONS_RATIO),
            assertionsMetrics.passingAssertionsRatio == null ? null : Double.toString(assertionsMetrics.passingAssertionsRatio));
        if (assertionsMetrics.perAssertion != null) {
            for (AssertionMetrics am : assertionsMetrics.perAssertion) {
                enrichMetricsWithAssertion(metricsValues, am);
            }
        }
    }

    /**
     * Row counts are always stored, while the valid ratio is null when missing, as with the
     * passing ratio.
     */
    private void enrichMetricsWithAssertion(Map<Metric,String> metricsValues, AssertionMetrics am) {
        metricsValues.put(
            new ModelPerformanceMetric(ModelPerformanceMetrics.ASSERTION_NB_MATCHING_ROWS, am.name),
            Double.toString(am.nbMatchingRows));
        metricsValues.put(
            new ModelPerformanceMetric(ModelPerformanceMetrics.ASSERTION_NB_DROPPED_ROWS, am.name),
            Double.toString(am.nbDroppedRows));
        metricsValues.put(
            new ModelPerformanceMetric(ModelPerformanceMetrics.ASSERTION_VALID_RATIO, am.name),
            am.validRatio == null ? null : Double.toString(am.validRatio));
    }

    /**
     * Global drift scores become single metrics, while per-feature maps add one metric per feature
     * named after it; null maps and null entries are skipped, so a KS map of age 0.2 and income
     * null adds only the age metric.
     */
    private void scoopDriftMetrics(Map<Metric, String> metricsValues, PredictionModelSnippetData snippet) {
        if (snippet.dataDrift != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.DATA_DRIFT), Double.toString(snippet.dataDrift.doubleValue()));
        }
        if (snippet.dataDriftPValue != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.DATA_DRIFT_PVALUE), Double.toString(snippet.dataDriftPValue.doubleValue()));
        }
        if(snippet.minChiSquare != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MIN_CHISQUARE), Double.toString(snippet.minChiSquare.doubleValue()));
        }
        if(snippet.minKs != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MIN_KS), Double.toString(snippet.minKs.doubleValue()));
        }
        if(snippet.maxPsi != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.MAX_PSI), Double.toString(snippet.maxPsi.doubleValue()));
        }
        if(snippet.ksPerFeature != null) {
            snippet.ksPerFeature.forEach((feature, ks) -> {
                if(ks != null) {
                    metricsValues.put(new ModelPerformanceMetric(UnivariateDriftMetric.KS, feature), Double.toString(ks.doubleValue()));
                }
            });
        }
        if(snippet.psiPerFeature != null) {
            snippet.psiPerFeature.forEach((feature, psi) -> {
                if(psi != null) {
                    metricsValues.put(new ModelPerformanceMetric(UnivariateDriftMetric.PSI, feature), Double.toString(psi.doubleValue()));
                }
            });
        }
        if(snippet.chiSquarePerFeature != null) {
            snippet.chiSquarePerFeature.forEach((feature, chi) -> {
                if(chi != null) {
                    metricsValues.put(new ModelPerformanceMetric(UnivariateDriftMetric.CHISQUARE, feature), Double.toString(chi.doubleValue()));
                }
            });
        }
        // Prediction drift scores are single metrics, one per test.
        if(snippet.predictionDrift_KS != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PREDICTION_DRIFT_KS), Double.toString(snippet.predictionDrift_KS.doubleValue()));
        }
        if(snippet.predictionDrift_ChiSquare != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PREDICTION_DRIFT_CHISQUARE), Double.toString(snippet.predictionDrift_ChiSquare.doubleValue()));
        }
        if(snippet.predictionDrift_PSI != null) {
            metricsValues.put(new ModelPerformanceMetric(ModelPerformanceMetrics.PREDICTION_DRIFT_PSI), Double.toString(snippet.predictionDrift_PSI.doubleValue()));
        }
        // Embedding drift and image quality maps follow the same per-feature pattern, each with
        // its own metric kind.
        if(snippet.euclidianDistancePerFeature != null) {
            snippet.euclidianDistancePerFeature.forEach((feature, ed) -> {
                if(ed != null) {
                    metricsValues.put(new ModelPerformanceMetric(EmbeddingDriftMetric.EUCLIDIAN_DISTANCE, feature), Double.toString(ed.doubleValue()));
                }
            });
        }
        if(snippet.cosineSimilarityPerFeature != null) {
            snippet.cosineSimilarityPerFeature.forEach((feature, cs) -> {
                if(cs != null) {
                    metricsValues.put(new ModelPerformanceMetric(EmbeddingDriftMetric.COSINE_SIMILARITY, feature), Double.toString(cs.doubleValue()));
                }
            });
        }
        if(snippet.classifierGiniPerFeature != null) {
            snippet.classifierGiniPerFeature.forEach((feature, cs) -> {
                if(cs != null) {
                    metricsValues.put(new ModelPerformanceMetric(EmbeddingDriftMetric.CLASSIFIER_GINI, feature), Double.toString(cs.doubleValue()));
                }
            });
        }
        if(snippet.meanRedPerFeature != null) {
            snippet.meanRedPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.MEAN_RED, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.meanGreenPerFeature != null) {
            snippet.meanGreenPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.MEAN_GREEN, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.meanBluePerFeature != null) {
            snippet.meanBluePerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.MEAN_BLUE, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.meanSaturationPerFeature != null) {
            snippet.meanSaturationPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.MEAN_SATURATION, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.rmsContrastPerFeature != null) {
            snippet.rmsContrastPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.RMS_CONTRAST, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.laplacianVarPerFeature != null) {
            snippet.laplacianVarPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.LAPLACIAN_VAR, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.tenengradPerFeature != null) {
            snippet.tenengradPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.TENENGRAD, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.entropyPerFeature != null) {
            snippet.entropyPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.ENTROPY, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.edgeDensityPerFeature != null) {
            snippet.edgeDensityPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.EDGE_DENSITY, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.areaPerFeature != null) {
            snippet.areaPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.AREA, feature), Double.toString(val.doubleValue()));
                }
            });
        }
        if(snippet.aspectRatioPerFeature != null) {
            snippet.aspectRatioPerFeature.forEach((feature, val) -> {
                if(val != null) {
                    metricsValues.put(new ModelPerformanceMetric(ImageQualityDriftMetric.ASPECT_RATIO, feature), Double.toString(val.doubleValue()));
                }
            });
        }
    }

    /**
     * Each success stores its value, or an empty string when the value is null, plus a metric
     * named "Worst " and the metric name when a worst value is set; a failure stores an empty
     * string. A success for profit with worst value 0.1 adds profit and Worst profit. Any other
     * result kind is logged and throws.
     */
    private static void scoopCustomMetrics(Map<Metric, String> metricsValues, CustomMetricResult[] customMetricsResults) {
        if (customMetricsResults != null) {
            for (CustomMetricResult result : customMetricsResults) {
                if (result instanceof CustomMetricSuccess) {
                    metricsValues.put(new ModelPerformanceMetric(result.metric.name),  ((CustomMetricSuccess) result).value != null ?  Double.toString(((CustomMetricSuccess) result).value.doubleValue()) : "");
                    if (((CustomMetricSuccess) result).worstValue != null) {
                        metricsValues.put(new ModelPerformanceMetric("Worst " + result.metric.name),  Double.toString(((CustomMetricSuccess) result).worstValue.doubleValue()));
                    }
                } else if (result instanceof CustomMetricFailure) {
                    metricsValues.put(new ModelPerformanceMetric(result.metric.name),  "");
                } else {
                    logger.error(String.format("Illegal State: custom metric result for '%s' did not match either class CustomMetricSuccess or CustomMetricFailure", result.metric.name));
                    throw new IllegalStateException("Custom Metric Result configuration is broken");
                }
            }
        }
    }

    /**
     * Scoops metrics from a saved model or an evaluation store and saves them at the current time;
     * other objects throw, and nothing is saved when no metric was found.
     */
    public void scoopAndSaveMetrics(AuthCtx authCtx, Object object, Partition partition, MetricsComputationEnvironment environment) throws Exception {
        Map<Metric, String> metricsValues = Maps.newHashMap();
        MetricTargetType objectType;

        if (object instanceof SavedModel) {
            scoopSavedModelMetrics((SavedModel) object, partition, metricsValues);
            objectType = MetricTargetType.SAVED_MODEL;
        } else if (object instanceof ModelEvaluationStore) {
            scoopMESMetrics((ModelEvaluationStore) object, partition, metricsValues);
            objectType = MetricTargetType.MODEL_EVALUATION_STORE;
        } else {
            throw new NotImplementedException("Scooping metrics of unsupported object");
        }

        // The expanded map is a one-to-one copy of the scooped values.
        Map<Metric, String> expandedMetricsValues = Maps.newHashMap();
        for (Map.Entry<Metric, String> metricValue : metricsValues.entrySet()) {
            Metric metric = metricValue.getKey();
            expandedMetricsValues.put(metric, metricValue.getValue());
        }


        if (expandedMetricsValues.size() > 0) {
            saveMetricsValues(authCtx, object, objectType, partition, DateTime.now(), expandedMetricsValues, environment);
        }
    }

    /**
     * Publishes one event holding the results of checks whose label matches a check configured on
     * the store; unlabelled checks are logged and left out, and no event is sent when nothing
     * matches.
     */
    private void handleCheckRunsCompletedNotification(ModelEvaluationStore mes, Map<Check, CheckResult> trimmedResults, String evaluationId, Long timestamp) {
        List<String> checkNames = mes.metricsChecks.checks.stream()
            .map(check -> check.meta.getLabel())
            .collect(Collectors.toList());
        HashMap<String, CheckResult> checkResults = new HashMap<>();
        trimmedResults.forEach((check, checkResult) -> {
            String label = check.meta.getLabel();
            if (StringUtils.isBlank(label)) {
                logger.infoV(
                    "Check of type %s in MES %s of project %s has no name, it will not be considered in the model status computation of Unified Monitoring", check.type, mes.id, mes.projectKey);
            } else if (checkNames.contains(label)) {
                // A new result holding only outcome and message goes into the event; checks
                // sharing a label overwrite one another, the last one iterated winning.
                checkResults.put(check.meta.getLabel(), new CheckResult(checkResult.outcome, checkResult.message));
            }
        });

        if (!checkResults.isEmpty()){
            MesChecksRunCompletedEvent event = new MesChecksRunCompletedEvent(mes.projectKey, mes.id, evaluationId, timestamp, checkResults);
            pubSubService.publish(event);
        }
    }

    /**
     * Static so the static nested Graphite task and the static custom metric reader can use it as
     * well.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.computations");
}
