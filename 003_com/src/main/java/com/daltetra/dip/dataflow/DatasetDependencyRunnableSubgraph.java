/*
 * Presents one implicit recipe as a runnable subgraph: its single source is the recipe's
 * predecessor and its single target is the recipe's successor, which must be a dataset. Roles and
 * name come from the recipe, while keyed maps and the recipe list stay empty.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatasetDependencyRunnableSubgraph extends RunnableSubgraph {
    private FlowImplicitRecipe recipe;

    public DatasetDependencyRunnableSubgraph(FlowImplicitRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public Map<String, FlowComputable> getSourcesMap() {
        // A new empty map is built per call, so writes to it change nothing here.
        return Maps.newHashMap();
    }

    @Override
    public Map<String, FlowComputable> getTargetsMap() {
        return Maps.newHashMap();
    }

    @Override
    public List<FlowComputable> getSources() {
        FlowComputable p = recipe.getPredecessor();
        assert p instanceof FlowComputable;
        // When assertions are off, a null predecessor yields a one-element list holding null.
        return Lists.newArrayList(((FlowComputable)p));
    }

    @Override
    public List<FlowDataset> getTargets() {
        FlowComputable s = recipe.getSuccessor();
        // When assertions are off, a non-dataset successor fails at the cast with
        // ClassCastException instead.
        assert s instanceof FlowDataset;
        return Lists.newArrayList(((FlowDataset)s));
    }

    @Override
    public List<FlowComputable.FlowComputableWithRole> getSourcesWithRoles() {
        return recipe.getSourcesWithRoles();
    }

    @Override
    public List<FlowComputable.FlowComputableWithRole> getTargetsWithRoles() {
        return recipe.getTargetsWithRoles();
    }

    @Override
    public List<FlowRecipe> listRecipes() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return recipe.getFullId();
    }

    @Override
    public void addSource_NoRole(FlowComputable source) {
        // The recipe fixes the endpoints, so additions throw rather than being ignored.
        throw new java.lang.Error("Impossible");
    }

    @Override
    public void addTarget_NoRole(FlowComputable target) {
        throw new java.lang.Error("Impossible");
    }

    @Override
    public boolean isAllTargetPartitions() {
        return false;
    }
}
