/*
 * Holds a job's definition, initiator, command and top-level activity, whose dependency links form
 * a graph that every query walks from that root, visiting each activity id once. getSources
 * gathers the objects read by each activity's subgraph into sets keyed by a project key. getStatus
 * first records the status of each activity that has a subgraph, then gives those entries a wave
 * index. The status walk must run first, because the ordering only writes into entries that
 * already exist.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.commands.PartitionRefreshCommand;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobRuntimeSummary;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.util.AnyLoc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

public class Job {

    public JobDef def;

    public AuthCtx initiator;

    public PartitionRefreshCommand command;

    public JobActivity topLevelActivity;

    public Job(JobDef def, JobActivity topLevelActivity) {
        this.def = def;
        this.topLevelActivity = topLevelActivity;
    }

    /**
     * Each Job starts with its own empty summary object.
     */
    public JobRuntimeSummary runSummary = new JobRuntimeSummary();

    public Map<String, Set<TaggableObjectRef>> getSources() {
        Map<String, Set<TaggableObjectRef>> ret = new HashMap<>();

        getSourcesRec(topLevelActivity, ret);
        return ret;
    }

    public SerializedJob getSerialized() {
        return new SerializedJob(topLevelActivity);
    }

    public CoreJobStatus getStatus() {
        CoreJobStatus sjs = new CoreJobStatus();
        getStatusRec(sjs, topLevelActivity);
        // Runs after getStatusRec because it only sets the order on activities already placed in
        // sjs.activities.
        computeExecutionOrder(sjs, topLevelActivity);
        return sjs;
    }

    private void getStatusRec(CoreJobStatus sjs, JobActivity act) {
        getStatusRec(sjs, act, new HashSet<String>());
    }
    private void getStatusRec(CoreJobStatus sjs, JobActivity act, Set<String> alreadyVisited) {
        // Activities are keyed by id, so an activity reached through several dependents is handled
        // once, and the same set is passed down the whole walk.
        if (alreadyVisited.contains(act.id())) {
            return ;
        }
        alreadyVisited.add(act.id());
        // Dependencies are walked before the activity itself is recorded.
        for (JobActivity dependency : act.dependencies) {
            getStatusRec(sjs, dependency, alreadyVisited);
        }

        // Activities without a subgraph are walked through but get no status entry.
        if (act.getSubgraph() != null) {
            sjs.activities.put(act.id(), act.getStatus());
        }
    }


    /* Gives each activity the index of the wave in which all its dependencies are satisfied */
    private void computeExecutionOrder(CoreJobStatus sjs, JobActivity act) {
        // Breadth-first pass that collects every activity reachable from the root into a map keyed
        // by id.
        Map<String, JobActivity> activityMap = new HashMap<String, JobActivity>();
        Queue<JobActivity> queue = new ArrayDeque<JobActivity>();
        queue.add(act);
        while (!queue.isEmpty()) {
            JobActivity ja = queue.poll();
            if (activityMap.containsKey(ja.id())) {
                continue;
            }
            activityMap.put(ja.id(), ja);
            queue.addAll(ja.dependencies);
        }

        int order = 0;
        Set<String> satisfiedDependencies = new HashSet<String>();
        // Each pass is one wave. An activity joins it when it is not yet satisfied and all its
        // dependencies are. Example: if A depends on B and C, and B depends on C, the waves give C
        // 0, B 1 and A 2.
        while (satisfiedDependencies.size() < activityMap.size()) {
            List<String> runnables = new ArrayList<String>();

            for (Map.Entry<String, JobActivity> item : activityMap.entrySet()) {
                // Skipping satisfied ids keeps each activity's first wave index from being
                // overwritten.
                boolean runnable = !satisfiedDependencies.contains(item.getKey());
                for (JobActivity dep : item.getValue().dependencies) {
                    if (!satisfiedDependencies.contains(dep.id())) {
                        runnable = false;
                    }
                }
                if (runnable) {
                    runnables.add(item.getKey());
                }
            }

            // Ids are marked only after the scan, so an activity freed in this wave cannot unlock
            // its dependents in the same wave.
            for (String id : runnables) {
                satisfiedDependencies.add(id);
                // Activities without a status entry still count as satisfied but get no index.
                if (sjs.activities.containsKey(id)) {
                    sjs.activities.get(id).partialExecutionOrder = order;
                }
            }
            ++order;
        }
    }

    private void getSourcesRec(JobActivity act, Map<String, Set<TaggableObjectRef>> sourceRefs) {
        getSourcesRec(act, sourceRefs, new HashSet<String>());
    }

    private void getSourcesRec(JobActivity act, Map<String, Set<TaggableObjectRef>> sourceRefs, Set<String> alreadyVisited) {
        if (alreadyVisited.contains(act.id())) {
            return ;
        }
        alreadyVisited.add(act.id());
        for (JobActivity dependency : act.dependencies) {
            getSourcesRec(dependency, sourceRefs, alreadyVisited);
        }

        if (act.getSubgraph() != null) {
            RunnableSubgraph runnableSubgraph = act.getSubgraph();
            List<FlowRecipe> recipes = runnableSubgraph.listRecipes();
            // With no recipes there is no project key to group by, so this subgraph adds nothing.
            // Sources from dependencies were already collected.
            if (recipes.isEmpty()) {
                return;
            }
            // All sources of the subgraph are grouped under the first recipe's project key. Each
            // reference keeps the source's own project key, taken from its full id.
            String contextProjectKey = recipes.get(0).getProjectKey();
            for (FlowComputable source : runnableSubgraph.getSources()) {
                TaggableType taggableType;

                switch (source.getType()) {
                    case DATASET: taggableType = TaggableType.DATASET; break;
                    case MANAGED_FOLDER: taggableType = TaggableType.MANAGED_FOLDER; break;
                    case SAVED_MODEL: taggableType = TaggableType.SAVED_MODEL; break;
                    case MODEL_EVALUATION_STORE: taggableType = TaggableType.MODEL_EVALUATION_STORE; break;
                    case RETRIEVABLE_KNOWLEDGE: taggableType = TaggableType.RETRIEVABLE_KNOWLEDGE; break;
                    // Streaming endpoints are logged and skipped. Other types not listed here are
                    // skipped without logging.
                    case STREAMING_ENDPOINT: Logger.getLogger("dip.job").info("Ignore streaming endpoint " + source.getFullId()); continue;
                    default: continue;
                }
                AnyLoc loc = AnyLoc.resolveFull(source.getFullId());

                TaggableObjectRef ref = new TaggableObjectRef(
                        loc.getProjectKey(), taggableType, loc.getId()
                );
                // The set for a project key is created the first time that key is seen.
                sourceRefs.computeIfAbsent(contextProjectKey, k -> new HashSet<>()).add(ref);
            }
        }
    }
}
