/*
 * Trains one partitioned (stratified) prediction model per base model by splitting the work over
 * the partitions of a dataset. init selects and sorts the partition ids, then clones the base
 * workset once per partition so each partition gets its own preprocessing sets, kept in a multimap
 * keyed by partition. train builds a base split plus one split per partition, merges the partition
 * splits into the base split, and puts every partition's preprocessing sets in one queue that all
 * training threads share. On failure, partition states and base model folders are updated before
 * the exception is rethrown. Container usage is reported per base model by summing over its
 * partitions.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.PredictionSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGeneratorFactory;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.LatestPartitionsSelector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.scoring.builders.DimensionType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class StratifiedPythonPredictionMLTaskHandler extends AbstractPythonPredictionMLTaskHandler {
    private final PartitionedExtractService partitionedExtractService;
    private final TransactionService transactionService;
    private final DatasetAccessService datasetAccessService;
    private final PartitionedModelsService partitionedModelsService;
    private final Set<FullModelId> baseFmiFilter; // Null if all preprocessing sets are used, which is the nominal case

    /**
     * Partition ids sorted by PartitioningUtils.sort, filled by handleDatasetPartitions; they
     * drive both extract creation and the per-partition worksets.
     */
    private List<String> partitionNames;
    /**
     * One entry per partition and preprocessing set: with partitions "a" and "b" and three sets in
     * the base workset, it holds six values, three under each key.
     */
    private Multimap<String, WorkSet.PreprocessingSet> partitionWorkMap;
    /**
     * Built in train from every value of partitionWorkMap and handed to each training thread,
     * which all draw work from this single queue.
     */
    private Queue<WorkSet.PreprocessingSet> workParamsQueue;

    /**
     * Accepts any split description without checking it; the base and per-partition splits are
     * built in generateSplitsAndDispatchWork instead.
     */
    @Override
    protected void checkSplits(SplitDesc splitDesc) { }

    public StratifiedPythonPredictionMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task,
                                                   PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {

        super(acp, taskLoc, task, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
        // Keeps the base model of each requested id, so the filter selects base models rather than
        // single partition models; an empty list yields an empty set, which filteredFmis treats
        // like null.
        if (fullModelIds != null) {
            this.baseFmiFilter = new HashSet<>();
            for (FullModelId fullModelId : fullModelIds) {
                this.baseFmiFilter.add(fullModelId.getPartitionedBaseModel());
            }
        } else {
            this.baseFmiFilter = null;
        }
        partitionedExtractService = SpringUtils.getBean(PartitionedExtractService.class);
        transactionService = SpringUtils.getBean(TransactionService.class);
        datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
        partitionedModelsService = SpringUtils.getBean(PartitionedModelsService.class);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        // Must run first, because preparePartitionWorksets needs partitionNames to build one
        // workset per partition.
        handleDatasetPartitions();

        super.init_();

        preparePartitionWorksets(ws, preparator);
    }

    @Override
    public void train() throws Exception {
        // Counts one training start under the metric name chosen by the handling strategy.
        DSSMetrics.registry().meter(getDSSMetricName()).mark();
        try {
            logger.info("Preparing base & partitions splits");
            // Sets partitionSplitDesc on every preprocessing set, which the training threads rely
            // on, so it must precede building the queue.
            generateSplitsAndDispatchWork();

            setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.PENDING);

            logger.info("Launching the training threads");
            workParamsQueue = new LinkedList<>(partitionWorkMap.values());
            // Reached when the dataset selection produced no partitions, for example SELECTED with
            // a null list.
            if (workParamsQueue.isEmpty()) {
                logger.error("No partition to train");
                setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.FAILED);
                throw new IllegalStateException("No partition to train");
            }

            // Starts training threads that pull from workParamsQueue until it is drained.
            runTraining(null);
        } catch (Exception e) {
            logger.error("Failure while training main loop", e);
            // Holding the lock on this keeps these state writes in one block with other code that
            // synchronizes on the handler.
            synchronized (this) {
                // Partitions not yet in a final state become ABORTED when training was aborted and
                // FAILED otherwise.
                PartitionedModelExtract.PartitionState state = isAborting()
                        ? PartitionedModelExtract.PartitionState.ABORTED : PartitionedModelExtract.PartitionState.FAILED;
                setPartitionedNonFinalStates(ws, state);
                fillBaseModelFolders(ws);
            }
            throw e;
        }
    }

    /**
     * Maps partitioning dimension types to the scoring builder's types; any value other than the
     * five listed throws IllegalArgumentException.
     */
    private static DimensionType toDimensionType(com.daltetra.dip.partitioning.DimensionType dimensionType) {
        switch (dimensionType) {
            case DISCRETE:
                return DimensionType.DISCRETE;
            case YEAR:
                return DimensionType.YEAR;
            case MONTH:
                return DimensionType.MONTH;
            case DAY:
                return DimensionType.DAY;
            case HOUR:
                return DimensionType.HOUR;
            default:
                throw new IllegalArgumentException("Unsupported: " + dimensionType);
        }
    }

    private void handleDatasetPartitions() throws Exception {
        // Guard: every later step reads the partitioned model params.
        if (!task.getPartitionedModel().isPresent()) {
            throw new IllegalArgumentException("ML Task is not partitioned.");
        }

        final PartitionedModelParams partitionedModel = task.getPartitionedModel().get();
        final StreamableDatasetSelection datasetSelection = partitionedModel.ssdSelection;
        final List<Partition> inputPartitions = new ArrayList<>();

        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            // Uses the dataset named in the split params, falling back to the analysis input
            // dataset when that name is null, empty or whitespace.
            String datasetSmartName = StringUtils.defaultIfBlank(task.splitParams.ssdDatasetSmartName, acp.inputDatasetSmartName);
            dataset = datasetAccessService.getMandatoryFromRef(acp.projectKey, datasetSmartName);
        }

        // Records dimension names and types of the dataset's partitioning on the task's
        // partitioned model params.
        partitionedModel.dimensionNames = dataset.getPartitioningSchema().getDimensionNames();
        partitionedModel.dimensionTypes = dataset.getPartitioningSchema().getDimensionTypes().stream().map(StratifiedPythonPredictionMLTaskHandler::toDimensionType)
                .collect(Collectors.toList());

        try (DatasetHandler dh = DatasetHandlerFactory.build(user, dataset)) {
            switch (datasetSelection.partitionSelectionMethod) {
                case ALL:
                    inputPartitions.addAll(dh.listPartitions());
                    break;
                case SELECTED:
                    PartitioningScheme scheme = dataset.getPartitioningSchema();
                    // A null selection adds no partitions, which makes train fail with "No
                    // partition to train".
                    if (datasetSelection.selectedPartitions != null) {
                        for (String p : datasetSelection.selectedPartitions) {
                            inputPartitions.add(PartitionFactory.fromIdentifier(scheme, p));
                        }
                    }
                    break;
                case LATEST_N:
                    inputPartitions.addAll(LatestPartitionsSelector.select(user, dataset, datasetSelection.latestPartitionsN));
                    break;
                // Any other selection method leaves the partition list empty.
                default:
                    break;
            }
        }
        partitionNames = new ArrayList<>();
        // Sorted before the ids are stored, so partitionNames follows the order given by
        // PartitioningUtils.sort.
        for (Partition partition : PartitioningUtils.sort(inputPartitions, true)) {
            partitionNames.add(partition.id());
        }
    }

    /**
     * Prepare worksets (one workset = params for one preprocessing.json file) related to each partition
     *
     * @param ws Workset prepared only for base-model training
     */
    private void preparePartitionWorksets(WorkSet ws, WorkSetPreparator preparator) throws IOException {
        // First, append '-base' suffix to the already prepared data folders
        preparator.withPreprocessingIdSuffix("-base").prepare(ws);

        // The base model gets a suffix in its name, if not already present
        for (FullModelId fullModelId : filteredFmis(ws.getModelIds())) {
            ModelUserMeta userMeta = fullModelId.parseModelFile("user_meta.json", ModelUserMeta.class);
            userMeta.name = StratifiedModelUtils.addSuffixIfAbsent(userMeta.name);
            JSON.prettyToFile(userMeta, fullModelId.getModelFile("user_meta.json"));
        }

        // Creates or reuses the per-partition extract of each base model, listing every partition
        // name.
        for (FullModelId baseFmi : filteredFmis(ws.getModelIds())) {
            partitionedExtractService.createOrRetrieve(baseFmi, partitionNames);
        }

        // Map linking each partition with one work per preprocessing set
        partitionWorkMap = ArrayListMultimap.create();
        for (String partitionName : partitionNames) {
            // Each partition gets a JSON deep copy so that preparing it with its own suffix does
            // not change ws or another partition's sets.
            WorkSet partitionWorkSet = JSON.deepCopy(ws);
            preparator.withPreprocessingIdSuffix(StratifiedModelUtils.generatePartitionSuffix(partitionName)).prepare(partitionWorkSet);
            partitionWorkMap.putAll(partitionName, partitionWorkSet.preprocessingSets);
        }
    }

    private void generateSplitsAndDispatchWork() throws Exception {
        // The null partition and schema build the base split; its schema is then passed to every
        // partition generator.
        SplitGenerator generator = SplitGeneratorFactory.buildForPartitionedMLTask(acp, taskLoc, task.splitParams, user, null, null);
        String instanceId = generator.getExpectedInstanceId_NT();
        // Writes the base instance id to split_ref.json in the session folder.
        JSON.prettyToFile(new SplitDesc.SplitRef(instanceId), new File(MLPaths.sessionFolder(taskLoc, sessionId), "split_ref.json"));
        DKUFileUtils.mkdirs(taskLoc.getSplitsFolder());
        Schema baseSplitSchema = generator.getSplitSchema();
        SplitDesc baseSplitDesc = new SplitDesc(generator.getPolicyId(), instanceId, task.splitParams, baseSplitSchema);
        for (Map.Entry<String, Collection<WorkSet.PreprocessingSet>> entry : partitionWorkMap.asMap().entrySet()) {
            String partitionName = entry.getKey();
            Collection<WorkSet.PreprocessingSet> ppSets = entry.getValue();
            // Builds and, if needed, refreshes the split restricted to this partition.
            SplitDesc partSplitDesc = generatePartitionSplit(partitionName, baseSplitSchema);

            for (WorkSet.PreprocessingSet ppSet : ppSets) {
                ppSet.partitionSplitDesc = partSplitDesc;
                File ppRunFolder = MLPaths.preprocessingFolder(taskLoc, sessionId, ppSet.preprocessingId);
                // Each preprocessing folder of the partition gets a split_ref.json pointing at the
                // partition's split instance, not the base one.
                JSON.prettyToFile(new SplitDesc.SplitRef(partSplitDesc.instanceId), new File(ppRunFolder, "split_ref.json"));
            }

            // Merge each partition's split desc into the base split desc
            StratifiedModelUtils.mergeSplitDesc(baseSplitDesc, partSplitDesc);
        }
        // Written only after the loop, so the file includes every merged partition split.
        JSON.prettyToFile(baseSplitDesc, generator.getSplitDescFile(instanceId));
    }

    private void setBaseModelsState(WorkSet ws, ModelTrainInfo.ModelTrainState state) {
        // Marks every base model kept by the filter, not the partition models.
        for (FullModelId globalModelId : filteredFmis(ws.getModelIds())) {
            ModelStateHelper.setModelState(globalModelId, state);
        }
    }

    /**
     * The extract service only changes partitions whose state is not final, leaving finished ones
     * as they are.
     */
    private void setPartitionedNonFinalStates(WorkSet ws, PartitionedModelExtract.PartitionState stateIfNotDone) {
        for (FullModelId baseFmi : filteredFmis(ws.getModelIds())) {
            partitionedExtractService.setPartitionedNonFinalStates(baseFmi, stateIfNotDone);
        }
    }

    /**
     * Refreshes the stored info of each filtered base model from its partitions.
     */
    private void fillBaseModelFolders(WorkSet ws) throws IOException {
        for (FullModelId globalModelId : filteredFmis(ws.getModelIds())) {
            partitionedModelsService.updateBaseModelInfo(globalModelId);
        }
    }

    /**
     * Generate the dku split for a single partition.
     */
    private SplitDesc generatePartitionSplit(String partition, Schema baseSplitSchema) throws Exception {
        PredictionSplitGenerator splitGenerator = SplitGeneratorFactory.buildForPartitionedMLTask(
                acp, taskLoc, task.splitParams, user, partition, baseSplitSchema);
        // The split is refreshed before reading so that the returned description is current.
        splitGenerator.updateSplitIfNeeded_NT();
        return splitGenerator.getUpToDateSplitDesc();
    }

    private List<FullModelId> filteredFmis(List<FullModelId> fmis) {
        // No filter (null or empty) returns the given list itself; otherwise keeps ids whose
        // partitioned base model was requested.
        if (baseFmiFilter == null || baseFmiFilter.isEmpty()) {
            return fmis;
        }
        List<FullModelId> result = new ArrayList<>();
        for (FullModelId fmi : fmis) {
            FullModelId baseFmi = fmi.getPartitionedBaseModel();
            if (this.baseFmiFilter.contains(baseFmi)) {
                result.add(fmi);
            }
        }
        return result;
    }

    @Override
    protected PRNSTrainThread createTrainThread(SplitDesc splitDesc) {
        String pyfunc = predictionMLTaskHandlingStrategy.getPythonFunction(task);
        // Every thread receives the same workParamsQueue and this handler, so workParamsQueue must
        // be set before threads are created.
        StratPredictionTrainAdditionalThread thread =
                new StratPredictionTrainAdditionalThread(user, workParamsQueue, fullModelIds,
                        taskLoc, rpcp, sessionId, task, this, pyfunc);
        // Applies the strategy's environment variables to the thread's Python process.
        thread.forceEnvVars(predictionMLTaskHandlingStrategy.getForcedEnvVars());
        return thread;
    }

    /**
     * For partitioned models: map each *base* FullModelId to ContainerUsage of all its partitions
     *
     * @see AbstractPythonPredictionMLTaskHandler#getContainerUsageMetricsPerModel()
     */
    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = new HashMap<>();
        for (PRNSTrainThread tat : this.processingThreads) {
            ContainerUsageMetrics containerUsageMetricsForThread = tat.getContainerUsageMetrics();
            for (FullModelId fmi : tat.getCurrentFullModelIds()) {
                // A thread's metrics are added once for each of its current model ids to that id's
                // base model entry.
                containerUsageMetricsPerModel.compute(fmi.getPartitionedBaseModel(), (key, oldValue) -> {
                    // Starts from zero, keeping the thread's Kubernetes flag, then adds the
                    // previous total and the thread's metrics; with two threads on partitions of
                    // one base model, that base ends with the sum of both threads.
                    ContainerUsageMetrics newValue = new ContainerUsageMetrics(0, 0, 0, containerUsageMetricsForThread.isKubernetesEnabled());
                    if (oldValue != null) {
                        newValue = newValue.add(oldValue);
                    }
                    return newValue.add(containerUsageMetricsForThread);
                });
            }
        }
        return containerUsageMetricsPerModel;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction.strat.prns");
}
