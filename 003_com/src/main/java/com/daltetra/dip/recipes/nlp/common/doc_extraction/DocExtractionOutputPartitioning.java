/*
 * Static helpers for document-extraction outputs. Two `Compatibility` strategies check how the
 * output folder's partitioning relates to the output dataset's. One requires equal schemes and the
 * other requires an unpartitioned folder. A caller picks one and calls
 * `checkPartitioningCompatibility`, which throws with the strategy's message when the check fails.
 * `removeOutdatedPartitionsEntriesFromRecordsManager` gathers the partitions of the output dataset
 * that still exist or are targeted by the running job, and removes records for all other
 * partitions.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;

import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 *  Utility class to manage partitioning of the document extraction outputs (dataset / managed folder)
 *  This is used for the corresponding logic in the extract contents from documents recipe
 */
public final class DocExtractionOutputPartitioning {

    /**
     * Private constructor; only the static members are meant to be used.
     */
    private DocExtractionOutputPartitioning() {}


    public interface Compatibility {
        boolean isPartitioningCompatible(
                @Nullable PartitioningScheme outputDatasetPartitioning,
                @Nullable PartitioningScheme outputKBPartitioning);
        String getIncompatibilityMessage();

        /**
         * Throws `IllegalArgumentException` carrying the strategy's message when the two schemes
         * are not compatible.
         */
        default void checkPartitioningCompatibility(
                @Nullable PartitioningScheme outputDatasetPartitioning,
                @Nullable PartitioningScheme outputKBPartitioning
        ) {
            if (!isPartitioningCompatible(outputDatasetPartitioning, outputKBPartitioning)) {
                throw new IllegalArgumentException(getIncompatibilityMessage());
            }
        }
    }

    public static final Compatibility MATCHING_OUTPUTS = new Compatibility() {
        @Override
        public boolean isPartitioningCompatible(
                @Nullable PartitioningScheme outputDatasetPartitioning,
                @Nullable PartitioningScheme outputKBPartitioning
        ) {
            // Each null scheme is replaced by a default-constructed one before comparing, so two
            // nulls compare equal, and a null compares equal to a scheme that `isEqual` finds
            // equal to the default.
            return orUnpartitioned(outputDatasetPartitioning).isEqual(orUnpartitioned(outputKBPartitioning));
        }

        @Override
        public String getIncompatibilityMessage() {
            return "The output managed folder must use the same partitioning scheme as the output dataset";
        }
    };


    public static final Compatibility UNPARTITIONED_OUTPUT_FOLDER = new Compatibility() {
        @Override
        public boolean isPartitioningCompatible(
                @Nullable PartitioningScheme outputDatasetPartitioning,
                @Nullable PartitioningScheme outputKBPartitioning
        ) {
            // The dataset's scheme is ignored here. A null folder scheme, or one that is not
            // partitioned, passes.
            return (outputKBPartitioning == null || !outputKBPartitioning.isPartitioned());
        }

        @Override
        public String getIncompatibilityMessage() {
            return "The output managed folder cannot be partitioned because knowledge banks do not support partitioning";
        }
    };

    /**
     * An unpartitioned output returns an empty set without touching the record manager. Otherwise
     * it returns whatever the record manager reports after removing records for partitions outside
     * the collected set.
     */
    public static Set<String> removeOutdatedPartitionsEntriesFromRecordsManager(
        AuthCtx authCtx, Dataset outputDataset, DocExtractionRecordManager recordManager
    ) throws Exception {
        if (!outputDataset.getPartitioningSchema().isPartitioned()) return Set.of();

        Set<String> existingOutputPartitionIds;
        // The handler is closed as soon as the partition ids are listed.
        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtx, outputDataset)) {
            existingOutputPartitionIds = outputDatasetHandler.listPartitions().stream().map(Partition::id).collect(Collectors.toSet());
        }

        if (JobContext.getCurrentJobObj() != null) {
            // Also keep the output dataset partitions targeted by the current job
            JobContext.getCurrentJobObj().getSerialized().allActivities.values().stream()
                .flatMap(jobActivity -> jobActivity.targets.stream())
                .filter(target -> isOutputDatasetTarget(target, outputDataset))
                .map(target -> target.partitionId)
                .forEach(existingOutputPartitionIds::add);
        }

        return recordManager.removeRecordsForMissingOutputPartitions(existingOutputPartitionIds);
    }

    private static boolean isOutputDatasetTarget(SerializedJobActivity.Target target, Dataset outputDataset) {
        // A job target matches the output dataset when both the project key and the dataset name
        // are equal.
        return outputDataset.getProjectKey().equals(target.projectKey)
            && outputDataset.getName().equals(target.datasetName);
    }

    /**
     * A null scheme becomes `new PartitioningScheme()`, so callers never compare against null.
     */
    private static PartitioningScheme orUnpartitioned(@Nullable PartitioningScheme partitioning) {
        return partitioning == null ? new PartitioningScheme() : partitioning;
    }
}
