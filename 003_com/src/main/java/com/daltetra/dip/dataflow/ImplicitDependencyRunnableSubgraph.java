/*
 * Presents one implicit recipe as a runnable subgraph whose only source is the recipe's
 * predecessor and whose only target is its successor. The role lists and the name come from the
 * recipe, while the name-keyed maps and the recipe list are always empty. The subgraph cannot be
 * extended, because both add methods throw Error, and it never reports all target partitions.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImplicitDependencyRunnableSubgraph extends RunnableSubgraph {

	private FlowImplicitRecipe recipe;

	public ImplicitDependencyRunnableSubgraph(FlowImplicitRecipe recipe) {
		this.recipe = recipe;
	}

	/**
	 * A new empty map is returned on each call, so a caller that fills it changes nothing in this
	 * subgraph.
	 */
	@Override
	public Map<String, FlowComputable> getSourcesMap() {
		return Maps.newHashMap();
	}

	@Override
	public Map<String, FlowComputable> getTargetsMap() {
		return Maps.newHashMap();
	}

	@Override
	public List<FlowComputable> getSources() {
		FlowComputable p = recipe.getPredecessor();
		// The assert only runs when assertions are enabled, and a null predecessor passes
		// instanceof as false and trips it only in that case.
		assert p instanceof FlowComputable ;
		return Lists.newArrayList(p);
	}

	@Override
	public List<FlowComputable> getTargets() {
		FlowComputable s = recipe.getSuccessor();
		return Lists.newArrayList(s);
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

	/**
	 * Throws Error rather than an Exception, so ordinary catch blocks for Exception do not
	 * intercept it.
	 */
	@Override
	public void addSource_NoRole(FlowComputable source) {
		throw new Error("Impossible");
	}

	@Override
	public void addTarget_NoRole(FlowComputable target) {
		throw new Error("Impossible");
	}

	@Override
	public boolean isAllTargetPartitions() {
		return false;
	}

}
