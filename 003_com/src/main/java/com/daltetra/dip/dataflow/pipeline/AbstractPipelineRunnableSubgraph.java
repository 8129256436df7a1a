/*
 * Groups several job activities into one pipeline and exposes them as a single runnable subgraph.
 * A builder sets the root, adds the included activities, sources and targets, and then calls
 * freeze. id() may only be called after freeze, and it caches its result. Sources and targets are
 * stored as computable-with-role pairs, and the map and list views are rebuilt from those pairs on
 * each call. Subclasses supply the activity type and the id prefix.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FlowComputableWithRole;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public abstract class AbstractPipelineRunnableSubgraph extends RunnableSubgraph {
    private JobActivity root;
    /**
     * Included activities, kept in the order they were added. Both id() and listRecipes() read
     * this list, and the getter returns the list itself.
     */
    private List<JobActivity> includedActivitiesWithRoot = new ArrayList<>();
    /**
     * Set once by freeze(). The asserts in the add methods and in id() only run when assertions
     * are enabled.
     */
    private boolean frozen;
    /**
     * Cache for id(), filled on the first call after freeze, so later changes to targets or
     * included activities no longer change the id.
     */
    private String precomputedId;

    public abstract SerializedJobActivityStatus.ActivityType getActivityType();

    public List<JobActivity> getAllIncludedActivitiesWithRoot() {
        return includedActivitiesWithRoot;
    }

    public JobActivity getRoot() {
        return root;
    }

    public void setRoot(JobActivity root) {
        this.root = root;
    }

    public void addIncludedActivities(Collection<JobActivity> as) {
        assert (!frozen);
        includedActivitiesWithRoot.addAll(as);
    }

    public AbstractPipelineRunnableSubgraph(JobActivity root) {
        this.root = root;
    }

    protected abstract String getIdPrefix();

    public void freeze() {
        assert (!frozen);
        frozen = true;
    }

    @Override
    public String id() {
        assert (frozen);
        if (precomputedId != null) {
            return precomputedId;
        }
        // Example: prefix "cdepi", no targets and included ids a and b give
        // ["cdepi","incl_","a","b"], which joins to "cdepi_incl__a_b". The doubled underscore
        // comes from "incl_" ending in one.
        List<String> idElements = new ArrayList<>();
        idElements.add(getIdPrefix());

        // Pipelines with the same included activities but different target partitions get different ids
        String targetPartitionsId = getTargetPartitionsId();

        if (StringUtils.isNotBlank(targetPartitionsId)) {
            idElements.add(targetPartitionsId);
        }

        idElements.add("incl_");
        for (JobActivity i: includedActivitiesWithRoot) {
            idElements.add(i.id());
        }

        String id = Joiner.on("_").join(idElements);
        // Only the first 200 characters are kept, so activity ids past that point do not affect
        // the result.
        id = id.substring(0, Math.min(id.length(), 200));
        precomputedId = id;
        return id;
    }

    // Only the first target partition is used in the id of the pipeline
    private String getTargetPartitionsId() {
        // With no targets this returns an empty string, which id() skips through isNotBlank.
        // Otherwise it takes the first value the target partitions map's iterator yields, in
        // whatever order that map gives.
        int numberOfTargets = getTargets().size();
        if (numberOfTargets >= 1) {
            String result = getTargetPartitions().values().iterator().next().id();
            return makePathSafePartitionValue(result);
        }
        return "";
    }

    /**
     * Filled through addSource_NoRole and addTarget_NoRole, each of which pairs the computable
     * with a null role.
     */
    protected List<FlowComputable.FlowComputableWithRole> sources = new ArrayList<>();
    protected List<FlowComputable.FlowComputableWithRole> targets = new ArrayList<>();

    @Override
    public Map<String, FlowComputable> getSourcesMap() {
        // Keyed by full id, so entries with the same full id collapse to the last one. The result
        // is an unmodifiable map built fresh on each call.
        Map<String, FlowComputable> ret = new HashMap<>();
        for (FlowComputableWithRole fd: sources) {
            ret.put(fd.computable.getFullId(), fd.computable);
        }
        return Collections.unmodifiableMap(ret);
    }

    @Override
    public Map<String, FlowComputable> getTargetsMap() {
        Map<String, FlowComputable> ret = new HashMap<>();
        for (FlowComputableWithRole fd: targets) {
            ret.put(fd.computable.getFullId(), fd.computable);
        }
        return Collections.unmodifiableMap(ret);
    }

    @Override
    public List<? extends FlowComputable> getSources() {
        // Builds a new unmodifiable list on each call, so unlike getSourcesWithRoles it does not
        // reflect later additions.
        return Collections.unmodifiableList(sources.stream().map(x -> x.computable).collect(Collectors.toList()));
    }

    @Override
    public List<FlowComputableWithRole> getSourcesWithRoles() {
        return Collections.unmodifiableList(sources);
    }

    @Override
    public void addSource_NoRole(FlowComputable source) {
        assert (!frozen);
        sources.add(new FlowComputableWithRole(source, null));
    }

    @Override
    public List<? extends FlowComputable> getTargets() {
        return Collections.unmodifiableList(targets.stream().map(x -> x.computable).collect(Collectors.toList()));
    }

    @Override
    public List<FlowComputableWithRole> getTargetsWithRoles() {
        return Collections.unmodifiableList(targets);
    }

    @Override
    public void addTarget_NoRole(FlowComputable target) {
        assert (!frozen);
        targets.add(new FlowComputableWithRole(target, null));
    }

    @Override
    public List<FlowRecipe> listRecipes() {
        // Recipes are merged by full id: first the root's, then each included activity's. A recipe
        // seen twice appears once, and the last one read wins.
        Map<String, FlowRecipe> recipeById = Maps.newHashMap();
        for (FlowRecipe recipe : root.getSubgraph().listRecipes()) {
            recipeById.put(recipe.getFullId(), recipe);
        }
        for (JobActivity jobActivity : includedActivitiesWithRoot) {
            for (FlowRecipe recipe : jobActivity.getSubgraph().listRecipes()) {
                recipeById.put(recipe.getFullId(), recipe);
            }
        }
        return Lists.newArrayList(recipeById.values());
    }

    @Override
    public boolean isAllTargetPartitions() {
        return false;
    }
}
