/*
 * Derives, from a recipe job activity, a copy that builds only one of the recipe's targets with
 * that target's partition. The builder captures the activity and its recipe once. build
 * deep-copies the recipe model and keeps only the chosen output, under role main. It then wires a
 * new FlowRecipe to the original sources and the single target. Finally it wraps that recipe in a
 * new subgraph that reuses the original source partitions and holds only this target's partition.
 */
package com.daltetra.dip.dataflow.utils;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Allows to create a "fake" job activity, replacing the targets with the given single target and its partition.
 *
 */
public class FakeJobActivityBuilder {

    private final JobActivity activity;
    private final FlowRecipe recipe;

    private FakeJobActivityBuilder(JobActivity activity) {
        this.activity = activity;
        // The cast means the activity must run a recipe subgraph.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
    }

    /**
     * Creates a fake version of the given JobActivity
     */
    public static FakeJobActivityBuilder fakeJobActivity(JobActivity activity) {
        return new FakeJobActivityBuilder(activity);
    }

    /**
     * Build the fake JobActivity
     */
    public JobActivity build(String targetFullName) {
        final String smartName = DatasetLocUtils.resolveFull(targetFullName).getSmartName(recipe.getProjectKey());
        // The model is deep-copied so that clearing its outputs leaves the original recipe
        // untouched; the append mode is read from the original output entry for this target.
        SerializedRecipe sr = JSON.deepCopy(recipe.getModel());
        sr.clearOutputs();
        sr.addOutput("main", smartName, recipe.getModel().getOutputAnyRole(smartName).appendMode);
        FlowRecipe recipeCopy = new FlowRecipe(sr);
        for(FlowComputable src : recipe.getSources()) {
            recipeCopy.addPredecessor(src, null);
        }

        final FlowComputable target = recipe.getTargetsMap().get(targetFullName);
        final Partition targetPartition = activity.getSubgraph().getTargetPartitions().get(targetFullName);
        // These checks run after the copy is built but before it is wired to the target; a name
        // missing from the targets map or the partitions map stops the build.
        if(target == null) throw ErrorContext.iae("Target not found:" + targetFullName); // Should not happen
        if(targetPartition == null) throw ErrorContext.iae("Target partition not found:" + targetFullName); // Should not happen
        recipeCopy.clearSuccessors();
        recipeCopy.addSuccessor(target, null);

        RecipeRunnableSubgraph subgraph2 = new RecipeRunnableSubgraph(recipeCopy);
        Map<String, Partition> targetPartitions = Maps.newHashMap();
        targetPartitions.put(targetFullName, targetPartition);
        subgraph2.setTargetPartitions(targetPartitions);
        subgraph2.setSourcePartitions(activity.getSubgraph().getSourcePartitions());

        JobActivity ret = new JobActivity(subgraph2);
        // Dependencies and the warn context are assigned by reference, so the new activity shares
        // them with the original.
        ret.dependencies = activity.dependencies;
        ret.warnContext = activity.warnContext;
        return ret;
    }

}
