/*
 * Wraps a SerializedRecipe as a FlowRunnable node. Name, type and project are read from the
 * current model, so the id and the name are the same value. Generator status and evaluator are
 * looked up in RecipeRegistry metadata for that model on each call. Partition dependency specs
 * build up in a separate list.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.recipes.RecipeRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlowRecipe extends FlowRunnable {
    private SerializedRecipe model;

    /**
     * Starts empty and is returned as the live list; addPartitionDeps appends with no duplicate
     * check.
     */
    private List<DimensionDependencySpec> partitionDeps = new ArrayList<>();

    public FlowRecipe(SerializedRecipe model) {
        this.model = model;
    }

    @Override
    public String getFullId() {
        // Qualified by recipe name, so recipe "clean" in project "P" gives "P.clean".
        return model.projectKey + "." + model.name;
    }

    @Override
    public String getGraphId() {
        return GraphIds.forRecipe(this);
    }

    public String getName() {
        return model.name;
    }

    public String getId() {
        return getName();
    }

    public String getType() {
        return model.type;
    }

    public String getProjectKey() {
        return model.projectKey;
    }

    public boolean isGenerator() {
        return RecipeRegistry.getMeta(model).isGenerator();
    }

    public GeneratorEvaluator getGeneratorEvaluator() {
        return RecipeRegistry.getMeta(model).getGeneratorEvaluator(model);
    }

    public boolean isNeverRecomputeExistingPartitions() {
        return model.neverRecomputeExistingPartitions;
    }

    public List<DimensionDependencySpec> getPartitionDeps() {
        return partitionDeps;
    }

    public void addPartitionDeps(DimensionDependencySpec dep) {
        this.partitionDeps.add(dep);
    }

    public SerializedRecipe getModel() {
        return model;
    }

    /**
     * Replaces only the model; partitionDeps added earlier stay.
     */
    public void updateModel(SerializedRecipe sr) {
        this.model = sr;
    }

    /**
     * True when the model's redispatchPartitioning flag is set.
     */
    public boolean mustStopRecursion() {
        return this.model.redispatchPartitioning;
    }
}
