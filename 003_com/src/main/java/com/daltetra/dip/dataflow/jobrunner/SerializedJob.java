/*
 * Flattens a tree of job activities into a light-weight form: a list of root activity ids, plus a
 * map from every reachable activity id to its serialized form. The constructor picks the roots
 * from the type of the given activity's subgraph. A pipeline or recipe subgraph makes that
 * activity the single root. Any other case (an implicit dependency, no subgraph, or an unexpected
 * type) makes its direct dependencies the roots. addAllRec then walks the dependencies
 * depth-first.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dataflow.ImplicitDependencyRunnableSubgraph;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A light-weight representation of a job
 */
public class SerializedJob {
    /**
     * Ids of the entry activities. There can be several when the roots come from dependencies, and
     * none when such a root has no dependencies.
     */
    public List<String> rootIds = new ArrayList<>();
    
    // Serialized activities by activity id, each activity stored once
    public Map<String, SerializedJobActivity> allActivities = new HashMap<String, SerializedJobActivity>();
    
    public SerializedJob(JobActivity rootActivity) {
        if (rootActivity.getSubgraph() instanceof AbstractPipelineRunnableSubgraph || rootActivity.getSubgraph() instanceof RecipeRunnableSubgraph) {
            fillFromActivity(this, rootActivity);
        } else if (rootActivity.getSubgraph() instanceof ImplicitDependencyRunnableSubgraph) {
            DKULogger.getLogger("dip.job").info("Job root activity is an implicit dependency");
            fillFromDependencies(this, rootActivity);
        } else if (rootActivity.getSubgraph() == null) {
            fillFromDependencies(this, rootActivity);
        } else {
            DKULogger.getLogger("dip.job").warn("Unexpected job root activity : " + rootActivity.getSubgraph());
            fillFromDependencies(this, rootActivity);
        }
    }
    
    private static void fillFromActivity(SerializedJob serializedJob, JobActivity rootActivity) {
        serializedJob.rootIds.add(rootActivity.id());
        serializedJob.addAllRec(rootActivity);
    }
    
    // Used when rootActivity is not a recipe or pipeline activity: its dependencies become the roots
    private static void fillFromDependencies(SerializedJob serializedJob, JobActivity rootActivity) {
        for (JobActivity ja : rootActivity.dependencies) {
            serializedJob.rootIds.add(ja.id());
            serializedJob.addAllRec(ja);
        }
    }

    private void addAllRec(JobActivity ja) {
        // The id is checked before recursing, so a dependency shared by several activities is
        // serialized only once, and a graph that loops back ends the walk instead of recursing
        // forever.
        if (allActivities.containsKey(ja.id())) {
            return;
        }
        allActivities.put(ja.id(), ja.getSerialized());
        
        for (JobActivity dep : ja.dependencies) {
            addAllRec(dep);
        }
    }
}
