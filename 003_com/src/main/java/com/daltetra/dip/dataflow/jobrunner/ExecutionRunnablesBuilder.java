/*
 * Turns a job activity into the runnables, plus an optional periodic observer, needed to execute
 * it, choosing a runner by the type of the activity's subgraph. getRunnables builds that runner
 * and autowires it through Spring. If the runner accepts a payload, it is given the recipe's
 * stored payload, and it is initialized if it supports that. It is then sorted by the interfaces
 * it implements into the returned JobActivityRunSpec. usesDefaultLifecycleHook answers the
 * lifecycle question with the same subgraph type tests.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ImplicitDependencyRunnableSubgraph;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.WithAdditionalRunnables;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunner;
import com.daltetra.dip.dataflow.pipeline.SparkPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SparkPipelineRunner;
import com.daltetra.dip.dataflow.pipeline.SqlPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.SqlPipelineRunner;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.server.SpringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class ExecutionRunnablesBuilder {

    /**
     * Result of getRunnables: runnables keep the order they were added in, and observer stays null
     * unless the runner implements PeriodicObserver.
     */
    public static class JobActivityRunSpec {

        List<FlowRunnable> runnables = new ArrayList<>();
        PeriodicObserver observer;
    }

    private JobActivity activity;

    /**
     * Spring injection runs before the activity is stored, so injected fields are ready for both
     * public methods.
     */
    public ExecutionRunnablesBuilder (JobActivity activity) {
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
    }

    /**
     * Implicit-dependency and pipeline subgraphs always answer true, recipe subgraphs defer to the
     * registry metadata, and any other subgraph type throws NotImplementedException.
     */
    public boolean usesDefaultLifecycleHook() {
        RunnableSubgraph subgraph = activity.getSubgraph();
        if (subgraph instanceof ImplicitDependencyRunnableSubgraph) {
            return true;
        } else if (subgraph instanceof RecipeRunnableSubgraph) {
            return RecipeRegistry.getMeta(activity).usesDefaultLifecycleHook();
        } else if (subgraph instanceof AbstractPipelineRunnableSubgraph) {
            return true;
        } else {
            throw new NotImplementedException();
        }
    }

    public JobActivityRunSpec getRunnables() throws Exception {
        // Build the runner
        JobActivityRunSpec runner = new JobActivityRunSpec();

        // If the subgraph matches none of the branches, o stays null and none of the instanceof
        // checks below match it.
        Object o = null;
        RunnableSubgraph subgraph = activity.getSubgraph();
        if (subgraph instanceof ImplicitDependencyRunnableSubgraph){
            // The no-op object implements only Runnable, not FlowRunnable, so none of the checks
            // below match it and the spec comes back with no runnables and no observer.
            o = new Runnable() {
                @Override
                public void run() {
                }
            };
        } else if (subgraph instanceof RecipeRunnableSubgraph) {
            o = RecipeRegistry.buildRunner(activity);
        } else if (subgraph instanceof SparkPipelineRunnableSubgraph) {
            o = new SparkPipelineRunner(activity);
        } else if (subgraph instanceof SqlPipelineRunnableSubgraph) {
            o = new SqlPipelineRunner(activity);
        } else if (subgraph instanceof CDEPipelineRunnableSubgraph) {
            o = new CDEPipelineRunner(activity);
        }

        SpringUtils.getInstance().autowire(o);

        if(o instanceof RecipeRunnerWithPayload) {
            RecipesDAO dao = SpringUtils.getBean(RecipesDAO.class);
            // The cast assumes payload-accepting runners come only from the recipe branch; a
            // payload runner from any other branch would throw ClassCastException here. The
            // payload passed on may be null.
            RecipeRunnableSubgraph rsubgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
            FlowRecipe recipe = rsubgraph.getRecipe();
            ((RecipeRunnerWithPayload)o).setPayload(dao.getPayloadOrNull(recipe.getProjectKey(), recipe.getName()));
        }

        // init runs after autowiring and payload injection, so it can rely on both.
        if (o instanceof Initializable) {
            ((Initializable) o).init();
        }

        // One object may match several checks: its additional runnables go in before the object
        // itself, and it can also become the observer.
        if (o instanceof WithAdditionalRunnables){
            runner.runnables.addAll(((WithAdditionalRunnables)o).getRunnables());
        }
        if (o instanceof FlowRunnable){
            runner.runnables.add((FlowRunnable)o);
        }
        if (o instanceof PeriodicObserver) {
            runner.observer = (PeriodicObserver)o;
        }

        return runner;
    }

    private static Logger logger = Logger.getLogger("dku.flow.activity");
}
