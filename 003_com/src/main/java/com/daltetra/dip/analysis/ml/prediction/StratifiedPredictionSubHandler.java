package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.AbstractSingleDatasetSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.PredictionSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGeneratorFactory;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.LatestPartitionsSelector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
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
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.scoring.builders.DimensionType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is used by handlers to help them run a stratified model work.
 * It generates the base & partition splits and prepares the partitions worksets.
 */
public class StratifiedPredictionSubHandler {

    private final PartitionedExtractService partitionedExtractService;
    private final TransactionService transactionService;
    private final DatasetAccessService datasetAccessService;
    private final PartitionedModelsService partitionedModelsService;

    private final AnalysisCoreParams acp;
    private final MLTaskLoc taskLoc;
    private final PredictionMLTask task;
    private final String sessionId;
    private final AuthCtx user;

    /**
     * Holds base model ids with the partition info stripped, so partition model ids can be matched
     * against it. Null means every model is processed.
     */
    private final Set<FullModelId> baseFmiFilter;

    // Internal works
    private List<String> partitionNames; // Eg. [path/region1, ..., path/regionN]
    /**
     * Filled by preparePartitionWorksets(). A partition maps to as many entries as its work set
     * has preprocessing sets.
     */
    private Multimap<String, WorkSet.PreprocessingSet> partitionWorkMap; // partition name => preprocessing sets

    public StratifiedPredictionSubHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId,
                                          AuthCtx user, List<FullModelId> fullModelIds) {
        this.acp = acp;
        this.taskLoc = taskLoc;
        this.task = task;
        this.sessionId = sessionId;
        this.user = user;

        // Record iff a specific set of fmis should be trained
        if (fullModelIds != null) {
            Set<FullModelId> baseFmiFilter = new HashSet<>();
            for (FullModelId fullModelId : fullModelIds) {
                baseFmiFilter.add(FullModelId.getPartitionedBaseModel(fullModelId));
            }
            this.baseFmiFilter = baseFmiFilter;
        } else {
            this.baseFmiFilter = null;
        }

        partitionedExtractService = SpringUtils.getBean(PartitionedExtractService.class);
        transactionService = SpringUtils.getBean(TransactionService.class);
        datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
        partitionedModelsService = SpringUtils.getBean(PartitionedModelsService.class);
    }

    public StratifiedPredictionSubHandler(AnalysisCoreParams acp,  MLTaskLoc taskLoc, PredictionMLTask task,
                                          String sessionId, AuthCtx user) {
        this(acp, taskLoc, task, sessionId, user, null);
    }

    /**
     * Retrieve the list of partitions corresponding to the ML task selection.
     * Fill the dimensionNames and dimensionTypes of the task's partitioned model.
     */
    protected void handleDatasetPartitions() throws Exception {
        StreamableDatasetSelection datasetSelection = task.partitionedModel.ssdSelection;

        List<Partition> inputPartitions = new ArrayList<>();
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            // The split's dataset is used when it is set, otherwise the analysis input dataset.
            String datasetSmartName = StringUtils.defaultIfBlank(task.splitParams.ssdDatasetSmartName, acp.inputDatasetSmartName);
            dataset = datasetAccessService.getMandatoryFromRef(acp.projectKey, datasetSmartName);
        }
        task.partitionedModel.dimensionNames = dataset.getPartitioningSchema().getDimensionNames();
        task.partitionedModel.dimensionTypes = new ArrayList<>();
        for (String dimensionTypeName : dataset.getPartitioningSchema().getDimensionTypes()) {
            // Fails with IllegalArgumentException if the schema holds a type name with no matching
            // DimensionType.
            task.partitionedModel.dimensionTypes.add(DimensionType.valueOf(dimensionTypeName));
        }
        // Retrieve input structure
        try (DatasetHandler dh = DatasetHandlerFactory.build(user, dataset)) {
            // Any selection method not handled here leaves the partition list empty.
            switch (datasetSelection.partitionSelectionMethod) {
                case ALL:
                    inputPartitions.addAll(dh.listPartitions());
                    break;
                case SELECTED:
                    PartitioningScheme scheme = dataset.getPartitioningSchema();
                    // A null selection adds no partitions. train() then fails on the empty work
                    // queue.
                    if (datasetSelection.selectedPartitions != null) {
                        for (String p : datasetSelection.selectedPartitions) {
                            inputPartitions.add(PartitionFactory.fromIdentifier(scheme, p));
                        }
                    }
                    break;
                case LATEST_N:
                    inputPartitions.addAll(LatestPartitionsSelector.select(user, dataset, datasetSelection.latestPartitionsN));
                    break;
            }
        }

        partitionNames = new ArrayList<>();
        // Sorting keeps the partition order independent of how the dataset listed them.
        for (Partition partition : PartitioningUtils.sort(inputPartitions, true)) {
            partitionNames.add(partition.id());
        }
    }

    /**
     * Prepare ids and retrieves the WorkSets for all partitions and the base model.
     * Moreover, setup the base model folders by filling the partition field.
     *
     * Must be run AFTER super.init() and AFTER {@link StratifiedPredictionSubHandler#handleDatasetPartitions()}.
     */
    protected void preparePartitionWorksets(WorkSet ws, WorkSetPreparator preparator) throws IOException {
        // First, prepare the base work set
        preparator.withPreprocessingIdSuffix("-base").prepare(ws);

        // Mark the base models' names as stratified
        for (FullModelId fullModelId : filteredFmis(ws.getModelIds())) {
            // The suffix is only added when absent, so preparing the same base model again does
            // not stack suffixes.
            ModelUserMeta userMeta = fullModelId.parseModelFile("user_meta.json", ModelUserMeta.class);
            userMeta.name = StratifiedModelUtils.addSuffixIfAbsent(userMeta.name);
            JSON.prettyToFile(userMeta, fullModelId.getModelFile("user_meta.json"));
        }

        // Setup the partitioned extract of each base model
        for (FullModelId baseFmi : filteredFmis(ws.getModelIds())) {
            // Every filtered base model gets an extract covering all selected partitions, before
            // any partition is trained.
            partitionedExtractService.createOrRetrieve(baseFmi, partitionNames);
        }

        // Then, prepare a work set for each partition
        partitionWorkMap = ArrayListMultimap.create();
        for (String partitionName : partitionNames) {
            // Clone to avoid modifying the base work set
            WorkSet partitionWorkSet = JSON.deepCopy(ws);
            preparator.withPreprocessingIdSuffix(StratifiedModelUtils.generatePartitionSuffix(partitionName)).prepare(partitionWorkSet);
            // Each preprocessing set becomes its own entry, and so its own unit of work in the
            // queue.
            partitionWorkMap.putAll(partitionName, partitionWorkSet.preprocessingSets);
        }
    }

    /**
     * Generate the base and partition splits.
     * Write the split refs and fill metadata ids in preprocessing sets.
     */
    protected void generateSplitsAndDispatchWork() throws Exception {
        SplitGenerator generator = SplitGeneratorFactory.buildForPartitionedMLTask(acp, taskLoc, task.splitParams, user, task.assertionsParams, null);
        // Only single-dataset split generators are supported. Other policies fail here, before any
        // split file is written.
        if (!(generator instanceof AbstractSingleDatasetSplitGenerator)) {
            throw new NotImplementedException("Stratification is not supported for this split policy " + task.splitParams.ttPolicy);
        }
        AbstractSingleDatasetSplitGenerator singleSplitGenerator = (AbstractSingleDatasetSplitGenerator) generator;

        // Store the main split id
        String instanceId = singleSplitGenerator.getExpectedInstanceId_NT();
        // The session's split ref points at the base instance id. The base split file under that
        // id is only written once all partitions are merged.
        JSON.prettyToFile(new SplitDesc.SplitRef(instanceId), new File(MLPaths.sessionFolder(taskLoc, sessionId), "split_ref.json"));
        DKUFileUtils.mkdirs(taskLoc.getSplitsFolder());
        SplitDesc baseSplitDesc = new SplitDesc(singleSplitGenerator.getPolicyId(), instanceId, task.splitParams);

        // Actual splits are generated partition by partition
        for (Map.Entry<String, Collection<WorkSet.PreprocessingSet>> entry : partitionWorkMap.asMap().entrySet()) {
            String partitionName = entry.getKey();
            Collection<WorkSet.PreprocessingSet> ppSets = entry.getValue();

            // Generate a split for the current partition
            SplitDesc partSplitDesc = generatePartitionSplit(partitionName);

            // Write the split ref and fill splits info for preprocessing sets
            for (WorkSet.PreprocessingSet ppSet : ppSets) {
                // Each preprocessing set of the partition gets that partition's split, both in
                // memory and as a split_ref in its own run folder.
                ppSet.partitionSplitDesc = partSplitDesc;
                File ppRunFolder = MLPaths.preprocessingFolder(taskLoc, sessionId, ppSet.preprocessingId);
                JSON.prettyToFile(new SplitDesc.SplitRef(partSplitDesc.instanceId), new File(ppRunFolder, "split_ref.json"));
            }

            // Merge the base & part splits
            StratifiedModelUtils.mergeSplitDesc(baseSplitDesc, partSplitDesc);
        }

        // Write the base split
        JSON.prettyToFile(baseSplitDesc, new File(taskLoc.getSplitsFolder(), instanceId + ".json"));
    }

    /**
     * Set the state of the base models of this session's model list.
     */
    protected void setBaseModelsState(WorkSet ws, ModelTrainInfo.ModelTrainState state) {
        for (FullModelId globalModelId : filteredFmis(ws.getModelIds())) {
            ModelStateHelper.setModelState(globalModelId, state);
        }
    }

    /**
     * If not already set, set the partitioned extract and its partitions to the given state.
     */
    void setPartitionedNonFinalStates(WorkSet ws, PartitionedModelExtract.PartitionState stateIfNotDone) {
        for (FullModelId baseFmi : filteredFmis(ws.getModelIds())) {
            partitionedExtractService.setPartitionedNonFinalStates(baseFmi, stateIfNotDone);
        }
    }

    /**
     * Fill in the base models' folders for each of the models being trained.
     */
    protected void fillBaseModelFolders(WorkSet ws) throws IOException {
        for (FullModelId globalModelId : filteredFmis(ws.getModelIds())) {
            partitionedModelsService.gatherBaseModelInfo(globalModelId);
        }
    }

    /**
     * Run the appropriate split generator and potentially its mask refresh methods (ml assertions & fold)
     * and get the updated split desc.
     */
    private SplitDesc generatePartitionSplit(String partition) throws Exception {
        PredictionSplitGenerator splitGenerator = SplitGeneratorFactory.buildForPartitionedMLTask(acp, taskLoc, task.splitParams, user, task.assertionsParams, partition);
        // The masks are refreshed before reading the desc, so the returned desc matches the
        // current split and assertion masks.
        splitGenerator.updateSplitAndMLAssertionsMasksIfNeeded_NT();
        return splitGenerator.getUpToDateSplitDesc();
    }

    /**
     * Apply potential filter on model ids before processing them.
     */
    private List<FullModelId> filteredFmis(List<FullModelId> fmis) {
        // With no filter, the given list itself is returned rather than a copy.
        // getTrainedModelIds() copies it before handing it out.
        if (baseFmiFilter == null || baseFmiFilter.isEmpty()) {
            return fmis;
        } else {
            List<FullModelId> result = new ArrayList<>();
            for (FullModelId fmi : fmis) {
                FullModelId baseFmi = FullModelId.getPartitionedBaseModel(fmi);
                if (baseFmiFilter.contains(baseFmi)) {
                    result.add(fmi);
                }
            }
            return result;
        }
    }

    /**
     * Get the trained model ids, taking the trained model filter into account if present
     */
    protected List<FullModelId> getTrainedModelIds(WorkSet ws) {
        // A copy, so callers cannot change the list returned by filteredFmis().
        return new ArrayList<>(filteredFmis(ws.getModelIds()));
    }

    public Queue<WorkSet.PreprocessingSet> getPartitionsWorkQueue() {
        // Each call builds a fresh queue of every preprocessing set, so polling it never empties
        // partitionWorkMap. It must only be called after preparePartitionWorksets().
        return new LinkedList<>(partitionWorkMap.values());
    }

    private static Logger logger = DKULogger.getLogger("dku.analysis.prediction.strat");
}
