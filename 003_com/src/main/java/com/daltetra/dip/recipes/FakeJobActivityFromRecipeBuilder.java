/*
 * Builds a JobActivity for a recipe without a real job by turning the recipe's inputs and outputs
 * into a RecipeRunnableSubgraph. Each referenced input or output is resolved to a flow object in
 * the recipe's project. It is then added as a source or target under its role name, together with
 * the partition to use. Datasets, managed folders and model evaluation stores get a random sample
 * partition of their partitioning scheme. Saved models and streaming endpoints get
 * Partition(null). The two buildFakeJobActivity overloads differ only in whether the recipe
 * arrives as a SerializedRecipe or as a FlowRecipe.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class FakeJobActivityFromRecipeBuilder {
    /**
     * Filled by the autowire call in the constructor, not by the caller.
     */
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private DatasetsDAO datasetsDAO;

    public FakeJobActivityFromRecipeBuilder() {
        // Wires both services through SpringUtils, so an instance created with new has them before
        // any build call.
        SpringUtils.getInstance().autowire(this);
    }

    public JobActivity buildFakeJobActivity(SerializedRecipe recipe) throws IOException {
        return new JobActivity(buildFakeSubgraph(new FlowRecipe(recipe)));
    }

    public JobActivity buildFakeJobActivity(FlowRecipe recipe) throws IOException {
        return new JobActivity(buildFakeSubgraph(recipe));
    }

    public RecipeRunnableSubgraph buildFakeSubgraph(FlowRecipe recipe) throws IOException {
        RecipeRunnableSubgraph subgraph = new RecipeRunnableSubgraph(recipe);
        SerializedRecipe sr = recipe.getModel();
        // Each role maps to a list of items, and each item is handled separately; a role with
        // three inputs therefore calls addSource three times with the same role name.
        for(Map.Entry<String, SerializedRecipe.InputRole> irole : sr.getInputsUnsafe().entrySet()) {
            for(SerializedRecipe.RecipeInput recipeInput : irole.getValue().items) {
                FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeInput.ref);
                // Computable types not listed in this switch are skipped and add no source.
                switch(computable.getType()) {
                    case DATASET: {
                        FlowDataset fds = (FlowDataset) computable;
                        subgraph.addSource(fds, irole.getKey());
                        // The dataset definition is loaded through the DAO to read its
                        // partitioning scheme, and the sample partition is drawn from that scheme.
                        PartitioningScheme partitioning = fds.getMandatory(datasetsDAO).getPartitioningSchema();
                        Partition sample = Partition.randomSamplePartition(partitioning);
                        // Source partitions are one-element lists keyed by full id. A later item
                        // with the same full id replaces the earlier entry.
                        subgraph.getSourcePartitions().put(fds.getFullId(), Lists.newArrayList(sample));
                    } break;
                    case SAVED_MODEL: {
                        FlowSavedModel fsm = (FlowSavedModel) computable;
                        subgraph.addSource(fsm, irole.getKey());
                        // Saved models get Partition(null) rather than a sample.
                        subgraph.getSourcePartitions().put(fsm.getFullId(), Lists.newArrayList(new Partition(null)));
                    } break;
                    case MANAGED_FOLDER: {
                        FlowManagedFolder fmf = (FlowManagedFolder) computable;
                        subgraph.addSource(fmf, irole.getKey());
                        PartitioningScheme partitioning = fmf.getManagedFolder().getPartitioningSchema();
                        Partition sample = Partition.randomSamplePartition(partitioning);
                        subgraph.getSourcePartitions().put(fmf.getFullId(), Lists.newArrayList(sample));
                    } break;
                    case STREAMING_ENDPOINT: {
                        FlowStreamingEndpoint fsm = (FlowStreamingEndpoint) computable;
                        subgraph.addSource(fsm, irole.getKey());
                        subgraph.getSourcePartitions().put(fsm.getFullId(), Lists.newArrayList(new Partition(null)));
                    } break;
                    case MODEL_EVALUATION_STORE: {
                        FlowModelEvaluationStore fmes = (FlowModelEvaluationStore) computable;
                        subgraph.addSource(fmes, irole.getKey());
                        PartitioningScheme partitioning = fmes.getModelEvaluationStore().getPartitioningSchema();
                        Partition sample = Partition.randomSamplePartition(partitioning);
                        subgraph.getSourcePartitions().put(fmes.getFullId(), Lists.newArrayList(sample));
                    } break;
                }
            }
        }
        // Outputs follow the same per-type rules as inputs, but each target gets a single
        // Partition rather than a list.
        for(Map.Entry<String, SerializedRecipe.OutputRole> orole : sr.getOutputsUnsafe().entrySet()) {
            for(SerializedRecipe.RecipeOutput recipeOutput : orole.getValue().items) {
                FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeOutput.ref);
                // As with inputs, other computable types are skipped.
                switch(computable.getType()) {
                    case DATASET: {
                        FlowDataset outFds = (FlowDataset) computable;
                        subgraph.addTarget(outFds, orole.getKey());
                        subgraph.getTargetPartitions().put(outFds.getFullId(), Partition.randomSamplePartition(outFds.getMandatory(datasetsDAO).getPartitioningSchema()));
                    } break;

                    case SAVED_MODEL: {
                        FlowSavedModel fsm = (FlowSavedModel) computable;
                        subgraph.addTarget(fsm, orole.getKey());
                        // Like saved model inputs, saved model targets use Partition(null).
                        subgraph.getTargetPartitions().put(fsm.getFullId(), new Partition(null));
                    } break;
                    case MANAGED_FOLDER: {
                        FlowManagedFolder fmf = (FlowManagedFolder) computable;
                        subgraph.addTarget(fmf, orole.getKey());
                        subgraph.getTargetPartitions().put(fmf.getFullId(), Partition.randomSamplePartition(fmf.getManagedFolder().getPartitioningSchema()));
                    } break;
                    case STREAMING_ENDPOINT: {
                        FlowStreamingEndpoint fsm = (FlowStreamingEndpoint) computable;
                        subgraph.addTarget(fsm, orole.getKey());
                        subgraph.getTargetPartitions().put(fsm.getFullId(), new Partition(null));
                    } break;
                    case MODEL_EVALUATION_STORE: {
                        FlowModelEvaluationStore fmes = (FlowModelEvaluationStore) computable;
                        subgraph.addTarget(fmes, orole.getKey());
                        subgraph.getTargetPartitions().put(fmes.getFullId(), Partition.randomSamplePartition(fmes.getModelEvaluationStore().getPartitioningSchema()));
                    } break;
                }
            }
        }
        // By this point the subgraph has a source or target for each handled item;
        // buildFakeJobActivity wraps it in a JobActivity.
        return subgraph;
    }
}
