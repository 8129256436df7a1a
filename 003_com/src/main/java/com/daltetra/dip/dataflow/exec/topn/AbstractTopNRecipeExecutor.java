/*
 * Shared base for Top-N recipe executors. The constructor wires Spring beans, takes the recipe
 * from the activity's subgraph and initialises the activity status. init resolves the source
 * dataset into inputDS, so init must run before subclasses use inputDS in run.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.server.SpringUtils;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTopNRecipeExecutor implements TopNRecipeExecutor {

    @Autowired
    protected DatasetsDAO datasetsDAO;

    protected JobActivity activity;
    protected FlowRecipe recipe;
    protected TopNRecipePayloadParams params;

    protected Dataset inputDS;

    public AbstractTopNRecipeExecutor(JobActivity activity, TopNRecipePayloadParams params) {
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        // The subgraph must be a RecipeRunnableSubgraph; any other kind fails here with a
        // ClassCastException.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
        this.params = params;
    }

    @Override
    public void init() throws Exception {
        FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
        inputDS = inputFD.getMandatory(datasetsDAO);
    }

    protected static final Logger logger = Logger.getLogger("dku.recipe.topn");
}
