/*
 * Prepares train/test splits for prediction training recipes. prepareSplits picks the input
 * datasets for the configured train/test policy and narrows each dataset selection to the
 * partitions the subgraph reads. For backends that are not Spark-based it then runs a forced split
 * generator; for Spark-based backends it returns a descriptor with policy "none" that only records
 * parameters, time and schema. getExpandedSplit turns a split's relative file paths into paths for
 * the training process: absolute on the host, or under "split/" inside a container.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.prediction.split.EFDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.ForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.RSDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SSDForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PredictionSplitService {

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private JobAuthCtxService authCtxService;

    SplitDesc prepareSplits(AbstractPredictionTrainingRecipePayloadParams desc, File splitFolder,
            boolean partitionedModel, String newVersionId, RecipeRunnableSubgraph subgraph) throws Exception {

        // Inputs of both the "main" and "test" roles are gathered. The single-dataset policies use
        // only the first entry.
        List<FlowDataset> inputFDSs = subgraph.getSourceDatasetsForRole(new String[] {"main", "test"});

        SplitDesc sd = null;

        // Forced means the split is computed here by a ForcedSplitGenerator. Spark-based backends
        // skip that and get the placeholder descriptor built just below.
        boolean forced = !desc.backendType.isSparkBased();

        if (!forced) {
            sd = new SplitDesc();
            sd.policyId = "none";
            // For example, newVersionId "v3" gives instanceId "unique-v3".
            sd.instanceId = "unique-" + newVersionId;
        }

        // Partitioned models are accepted only with the single-dataset split policy; any other
        // policy fails before any dataset is read.
        if (partitionedModel && desc.splitParams.ttPolicy != SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET) {
            throw new NotImplementedException("Partitioned models are not implemented for this split policy " + desc.splitParams.ttPolicy);
        }

        // selectPartitions mutates the selections it is given, so working on a deep copy leaves
        // desc.splitParams unchanged. sp is what the generators and the placeholder descriptor
        // receive.
        SplitParams sp = JSON.deepCopy(desc.splitParams);

        ForcedSplitGenerator fsg = null;

        switch (desc.splitParams.ttPolicy) {
        case SPLIT_SINGLE_DATASET: {
            if (inputFDSs.size() == 0) {
                throw ErrorContext.iae("No dataset input in training recipe");
            }
            FlowDataset inputFDS = inputFDSs.get(0);

            Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);
            selectPartitions(inputDataset, sp.ssdSelection, inputFDS, subgraph);

            if (forced) {
                // streamAll selects the random generator whatever the split mode is. Otherwise
                // SORTED selects the sorted generator, and any other mode fails.
                if (desc.splitParams.ssdSplitMode == SplitParams.SplitMode.RANDOM || desc.splitParams.streamAll) {
                    fsg = new RSDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, sp, desc.script, desc.expectedPreparationOutputSchema, splitFolder, desc.operationMode);
                } else if (desc.splitParams.ssdSplitMode == SplitParams.SplitMode.SORTED) {
                    fsg = new SSDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, sp, desc.script, desc.expectedPreparationOutputSchema, splitFolder, desc.operationMode);
                } else {
                    throw new NotImplementedException("Invalid split mode: " + desc.splitParams.ssdSplitMode);
                }
            }

            break;
        }
        case EXPLICIT_FILTERING_SINGLE_DATASET: {

            if (inputFDSs.size() == 0) {
                throw ErrorContext.iae("No dataset input in training recipe");
            }
            FlowDataset inputFDS = inputFDSs.get(0);

            Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);
            // Train and test filters apply to the same dataset, so both selections receive the
            // same partition list, and the generator gets that dataset as both train and test.
            selectPartitions(inputDataset, sp.efsdTrain.selection, inputFDS, subgraph);
            selectPartitions(inputDataset, sp.efsdTest.selection, inputFDS, subgraph);

            if (forced) {
                fsg = new EFDForcedSplitGenerator(authCtxService.getAuthCtx(), inputDataset, inputDataset, sp, desc.script, desc.expectedPreparationOutputSchema, splitFolder);
            }

            break;
        }
        case EXPLICIT_FILTERING_TWO_DATASETS: {
            if (inputFDSs.size() < 2) {
                throw ErrorContext.iae("Missing dataset input in training recipe");
            }

            // Train and test datasets are resolved from the recipe's single "main" and "test"
            // inputs by full name. inputFDSs is only checked to hold at least two entries.
            FlowRecipe recipe = subgraph.getRecipe();

            SerializedRecipe.RecipeInput trainRef = recipe.getModel().getSingleInput("main");
            FlowDataset trainFDS = subgraph.getSourceDataset(
                    trainRef.getLoc(recipe.getProjectKey()).getFullName());
            Dataset trainDataset = trainFDS.getMandatory(datasetsDAO);

            SerializedRecipe.RecipeInput testRef = recipe.getModel().getSingleInput("test");
            FlowDataset testFDS = subgraph.getSourceDataset(
                    testRef.getLoc(recipe.getProjectKey()).getFullName());
            Dataset testDataset = testFDS.getMandatory(datasetsDAO);


            selectPartitions(trainDataset, sp.eftdTrain.selection, trainFDS, subgraph);
            selectPartitions(testDataset, sp.eftdTest.selection, testFDS, subgraph);

            if (forced) {
                fsg = new EFDForcedSplitGenerator(authCtxService.getAuthCtx(), trainDataset, testDataset, sp, desc.script, desc.expectedPreparationOutputSchema, splitFolder);
            }

            break;
        }
        default:
            throw new NotImplementedException();
        }

        if (forced) {
            assert(fsg != null);

            sd = fsg.compute();
        } else {
            assert(sd != null);
            sd.params = sp;
            // The placeholder descriptor is stamped with the current time in milliseconds and the
            // expected preparation schema. Forced descriptors take these from the generator
            // instead.
            sd.generationDate = System.currentTimeMillis();
            sd.schema = desc.expectedPreparationOutputSchema;
        }

        return sd;
    }

    /**
     * Works on a deep copy, so the given descriptor keeps its relative paths. Without a container
     * config, a train path "train.csv" under split folder "/x/split" becomes "/x/split/train.csv";
     * with one it becomes "split/train.csv". Train and test paths are expanded together whenever a
     * train path is present.
     */
    SplitDesc getExpandedSplit(AbstractPredictionTrainingRecipePayloadParams desc, SplitDesc splitDesc, File splitFolder, ContainerExecRuntimeConfig predictionContainerConfig) {
        SplitDesc expandedSplitDesc = JSON.deepCopy(splitDesc);
        if (expandedSplitDesc.trainPath != null) {
            File trainPath = new File(splitFolder, expandedSplitDesc.trainPath);
            File testPath = new File(splitFolder, expandedSplitDesc.testPath);
            if (predictionContainerConfig == null) {
                expandedSplitDesc.trainPath = trainPath.getAbsolutePath();
                expandedSplitDesc.testPath = testPath.getAbsolutePath();
            } else {
                // In a container, paths are relative to the mapped split folder
                expandedSplitDesc.trainPath = "split/" + expandedSplitDesc.trainPath;
                expandedSplitDesc.testPath = "split/" + expandedSplitDesc.testPath;
            }
        }
        if (expandedSplitDesc.fullPath != null) {
            File fullPath = new File(splitFolder, expandedSplitDesc.fullPath);
            if (predictionContainerConfig == null) {
                expandedSplitDesc.fullPath = fullPath.getAbsolutePath();
            } else {
                // In a container, paths are relative to the mapped split folder
                expandedSplitDesc.fullPath = "split/" + expandedSplitDesc.fullPath;
            }
        }
        // The schema is set to the expected preparation output schema in every case, replacing
        // whatever the copied descriptor held.
        expandedSplitDesc.schema = desc.expectedPreparationOutputSchema;
        return expandedSplitDesc;
    }

    /**
     * For a partitioned dataset, the selection is switched to SELECTED with exactly the partition
     * ids the subgraph reads from this source; for example, source partitions A and B give
     * selectedPartitions [A, B]. An unpartitioned dataset keeps its selection unchanged.
     */
    private static void selectPartitions(Dataset dataset, DatasetSelection selection, FlowComputable source, RecipeRunnableSubgraph subgraph) {
        if (dataset.getPartitioningSchema().isPartitioned()) {
            selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            selection.selectedPartitions = new ArrayList<String>();
            for (Partition p : subgraph.getSourcePartitions(source)) {
                selection.selectedPartitions.add(p.id());
            }
        }
    }
}
