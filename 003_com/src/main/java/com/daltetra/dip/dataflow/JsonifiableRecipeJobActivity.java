/*
 * Holds a JSON-friendly snapshot of a JobActivity and copies state to and from a live activity.
 * fromNative fills exactly one of pipeline or subgraph, depending on whether the activity's
 * subgraph is a CDEPipelineRunnableSubgraph. Dependencies become a list of activity ids. toNative
 * writes the saved state back into an activity that already has a subgraph of the matching type,
 * and for pipelines it rebuilds the links between the included activities from ids.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JsonifiableRecipeJobActivity {

    public RecipeRunnableSubgraph.JsonifiableRecipeRunnableSubgraph subgraph;
    public RecipeRunnableSubgraph.JsonifiablePipelineRunnableSubgraph pipeline; // only for CDE pipelines
    public List<String> dependencies = new ArrayList<>();
    public JobActivity.ActivityRunSummary runSummary = new JobActivity.ActivityRunSummary();
    public SerializedError firstFailure;
    public WarningsContext warnContext = new WarningsContext();

    public void fromNative(JobActivity activity) {
        if (activity.getSubgraph() instanceof CDEPipelineRunnableSubgraph pipelineRunnableSubgraph) {
            pipeline = new RecipeRunnableSubgraph.JsonifiablePipelineRunnableSubgraph();
            pipeline.fromNative(pipelineRunnableSubgraph);
        } else {
            subgraph = new RecipeRunnableSubgraph.JsonifiableRecipeRunnableSubgraph();
            subgraph.fromNative((RecipeRunnableSubgraph) activity.getSubgraph());
        }
        for (JobActivity dep : activity.dependencies) {
            dependencies.add(dep.id());
        }
        // Warnings and run summary are assigned by reference, so this object and the activity
        // share the same instances afterwards.
        warnContext = activity.warnContext;
        runSummary = activity.runSummary;
        if (activity.firstFailure != null) {
            firstFailure = new SerializedError(activity.firstFailure, true);
        }
    }


    /**
     * The activity must already hold a subgraph of the kind that was saved, or the cast throws
     * ClassCastException. If neither pipeline nor subgraph is set, the else branch throws
     * NullPointerException.
     */
    public void toNative(JobActivity activity, ComputableFromRefService computableFromRefService)
            throws IOException {
        if(pipeline != null) {
            CDEPipelineRunnableSubgraph pipelineSubgraph = (CDEPipelineRunnableSubgraph) activity.getSubgraph();
            Map<JobActivity, List<String>> dependenciesMap = pipeline.toNative(pipelineSubgraph, computableFromRefService);
            // reconstruct dependencies
            Map<String, JobActivity> activityMap = new HashMap<>();
            // The id map is filled completely before any links are resolved, so a dependency on an
            // activity that comes later in the iteration is still found.
            for (JobActivity sub : pipelineSubgraph.getAllIncludedActivitiesWithRoot()) {
                activityMap.put(sub.id(), sub);
            }
            for (JobActivity sub : pipelineSubgraph.getAllIncludedActivitiesWithRoot()) {
                List<String> dependenciesIds = dependenciesMap.get(sub);
                // Activities with no or empty dependency lists keep whatever dependencies they
                // already have.
                if (dependenciesIds != null && !dependenciesIds.isEmpty()) {
                    // Ids not found among the included activities are dropped silently. For
                    // example, ["b", "zz"] with only b present yields [b].
                    List<JobActivity> dependenciesList = dependenciesIds.stream()
                            .map(activityMap::get)
                            .filter(Objects::nonNull)
                            .toList();
                    sub.withDependencies(dependenciesList);
                }
            }
        } else {
            subgraph.toNative((RecipeRunnableSubgraph)activity.getSubgraph());
        }
        activity.warnContext = warnContext;
        activity.runSummary = runSummary;
        if(firstFailure != null) {
            activity.firstFailure = new APIError.SerializedErrorException(firstFailure);
        }
    }

}
