/*
 * Base for flow runners whose recipe has one input dataset and one output dataset. The constructor
 * takes the recipe from the activity's subgraph. baseInit then uses the injected datasetsDAO to
 * resolve the recipe's source and target graph nodes into input and output datasets, so it can
 * only run after injection.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFromFSRunner implements FlowRunnable {

	@Autowired protected DatasetsDAO datasetsDAO;
	
	public AbstractFromFSRunner(JobActivity activity) {
		// The cast assumes the activity's subgraph is a RecipeRunnableSubgraph; any other kind
		// throws ClassCastException at construction.
		this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.__untypedRecipe = subgraph.getRecipe();
	}

	protected RecipeRunnableSubgraph subgraph;
	protected FlowRecipe __untypedRecipe;
	
	protected FlowDataset inFd;
	protected FlowDataset outFd;
	
	protected Dataset inputDs;
	protected Dataset outputDs;
	
	protected void baseInit() throws Exception {
		inFd = GraphUtils.getSingleSource(__untypedRecipe);
		outFd = GraphUtils.getSingleTarget(__untypedRecipe);

		inputDs = inFd.getMandatory(datasetsDAO);
		outputDs = outFd.getMandatory(datasetsDAO);
	}
}
