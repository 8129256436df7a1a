/*
 * Runs a CDE pipeline as a containerized stream engine job, taking the recipe from the root of the
 * pipeline subgraph held by the activity. The constructor resolves that root recipe for the
 * superclass, and init later builds a CDE pipeline helper from the recipe model and the current
 * auth context, keeping only its container configuration.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Containerized stream engine executor for CDE pipelines, configured from the pipeline's root recipe.
 */
public class CDEPipelineRunner extends ContainerizedStreamEngineExecutor {
    @Autowired
    private JobAuthCtxService authCtxService;

    public CDEPipelineRunner(JobActivity activity) {
        // The recipe lookup sits in a static helper because nothing on this instance can run
        // before the superclass constructor call.
        super(getRootRecipe(activity), activity, null);
    }

    private static FlowRecipe getRootRecipe(JobActivity activity) {
        CDEPipelineRunnableSubgraph subgraph = (CDEPipelineRunnableSubgraph) activity.getSubgraph();
        return ((RecipeRunnableSubgraph) subgraph.getRoot().getSubgraph()).getRecipe();
    }

    @Override
    public void init() throws Exception {
        CDEPipelineRunnableSubgraph subgraph = (CDEPipelineRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = ((RecipeRunnableSubgraph) subgraph.getRoot().getSubgraph()).getRecipe();
        RecipePipelineHelper pipelineHelper = new RecipePipelineHelperFactory(RecipePipelineHelper.PipelineType.CDE).build(
                recipe.getModel(),
                authCtxService.getAuthCtx()
        );
        this.containerConfig = pipelineHelper.containerConfig;
    }

}
