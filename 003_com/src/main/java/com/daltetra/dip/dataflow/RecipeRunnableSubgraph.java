/*
 * Wraps one FlowRecipe as a runnable subgraph, passing source and target queries and edge
 * additions straight to that recipe. Two nested classes convert subgraphs to and from
 * JSON-friendly forms. One stores a single serialized recipe with its partition dependencies. The
 * other stores a pipeline's root, its included activities and its target full ids. Role-based
 * lookups resolve recipe input and output refs in the recipe's project through
 * ComputableFromRefService and keep only datasets. That service is injected when the constructor
 * autowires the instance.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.dataflow.pipeline.CDEPipelineRunnableSubgraph;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RecipeRunnableSubgraph extends RunnableSubgraph {

    public static class JsonifiableRecipeRunnableSubgraph extends RunnableSubgraph.JsonifiableRunnableSubgraph {
        public SerializedRecipe recipe;
        public List<DimensionDependencySpec> partitionDeps = Lists.newArrayList();

        public void fromNative(RecipeRunnableSubgraph subgraph) {
            super.fromNative(subgraph);
            // The recipe is stored as its serialized model, and partition dependencies are copied
            // into a separate list.
            recipe = subgraph.recipe.getModel();
            partitionDeps = Lists.newArrayList(subgraph.getPartitionDeps());
        }

        public void toNative(RecipeRunnableSubgraph subgraph) throws IOException {
            super.toNative(subgraph);
            // The FlowRecipe is rebuilt from the serialized recipe through a fake job activity,
            // and the stored partition dependencies are then added onto that rebuilt recipe.
            JobActivity fake = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
            subgraph.recipe = ((RecipeRunnableSubgraph) fake.getSubgraph()).getRecipe();
            partitionDeps.stream().forEach(d -> subgraph.recipe.addPartitionDeps(d));
        }
    }

    public static class JsonifiablePipelineRunnableSubgraph extends RunnableSubgraph.JsonifiableRunnableSubgraph {
        public JsonifiableRecipeJobActivity root;
        public List<JsonifiableRecipeJobActivity> includedActivitiesWithRoot = Lists.newArrayList();
        public List<String> targets = new ArrayList<>();

        public void fromNative(CDEPipelineRunnableSubgraph subgraph) {
            super.fromNative(subgraph);
            root = new JsonifiableRecipeJobActivity();
            root.fromNative(subgraph.getRoot());
            // The included list contains the root as well, so the root is serialized both in root
            // and in this list.
            for (JobActivity activity: subgraph.getAllIncludedActivitiesWithRoot()) {
                JsonifiableRecipeJobActivity sub = new JsonifiableRecipeJobActivity();
                sub.fromNative(activity);
                includedActivitiesWithRoot.add(sub);
            }
            // Targets are stored only as full ids and are resolved back to computables in
            // toNative.
            targets.addAll(subgraph.getTargets().stream().map(GraphNode::getFullId).toList());
        }

        /**
         * Returns each rebuilt activity with its stored dependency strings; the dependencies
         * themselves are not linked between activities here.
         */
        public Map<JobActivity, List<String>> toNative(CDEPipelineRunnableSubgraph subgraph, ComputableFromRefService computableFromRefService) throws IOException {
            super.toNative(subgraph);
            Map<JobActivity, List<String>> dependenciesMap = new HashMap<>();
            // Starts from a recipe subgraph around a FlowRecipe(null), which root.toNative then
            // fills in.
            JobActivity rootObj = new JobActivity(new RecipeRunnableSubgraph(new FlowRecipe(null)));
            root.toNative(rootObj, computableFromRefService);
            List<JobActivity> activities = new ArrayList<>();
            for (JsonifiableRecipeJobActivity activity: includedActivitiesWithRoot) {
                // Each entry gets its own new activity, so the rebuilt root object is distinct
                // from the rebuilt entry for the same root in this list.
                JobActivity activityObj = new JobActivity(new RecipeRunnableSubgraph(new FlowRecipe(null)));
                activity.toNative(activityObj, computableFromRefService);
                activities.add(activityObj);
                dependenciesMap.put(activityObj, activity.dependencies);
            }
            subgraph.setRoot(rootObj);
            subgraph.addIncludedActivities(activities);
            for (String id: targets) {
                // The full id is split into project key and id before the computable is looked up.
                AnyLoc loc = AnyLoc.resolveFull(id);
                FlowComputable computable = computableFromRefService.get(loc.getProjectKey(), loc.getId());
                subgraph.addTarget_NoRole(computable);
            }
            // Freezing comes after root, activities and targets are all set.
            subgraph.freeze();
            return dependenciesMap;
        }
    }

    @Autowired
    private ComputableFromRefService computableFromRefService;

    private FlowRecipe recipe;

    public RecipeRunnableSubgraph(FlowRecipe recipe) {
        this.recipe = recipe;
        // Autowiring fills computableFromRefService; the role-based lookups below depend on it.
        SpringUtils.getInstance().autowire(this);
    }

    public FlowRecipe getRecipe() {
        return recipe;
    }

    /**
     * Outputs for the role are resolved in the recipe's own project, and any output that is not a
     * dataset is dropped.
     */
    public List<FlowDataset> getTargetDatasetsForRole(String role) throws IOException {
        SerializedRecipe sr = recipe.getModel();
        List<FlowDataset> fdss = new ArrayList<>();
        for (SerializedRecipe.RecipeOutput recipeOutput : sr.getOutputsForRole(role)) {
            FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeOutput.ref);
            if (computable.getType() == FlowComputable.FCType.DATASET) {
                fdss.add((FlowDataset) computable);
            }
        }
        return fdss;
    }

    public FlowDataset getSingleTargetDatasetForRole(String role) throws IOException {
        List<FlowDataset> fdss = getTargetDatasetsForRole(role);
        // Zero or several datasets both throw IllegalArgumentException, with the found datasets
        // joined by commas in the message.
        if (fdss.size() != 1) {
            throw ErrorContext.iae("Expected exactly one target dataset, got " + StringUtils.join(fdss,","));
        }
        return fdss.get(0);
    }

    /**
     * Roles are scanned in the given order, so a dataset used under two listed roles appears twice
     * in the result.
     */
    public List<FlowDataset> getSourceDatasetsForRole(String[] roles) throws IOException {
        SerializedRecipe sr = recipe.getModel();
        List<FlowDataset> fdss = new ArrayList<>();
        for (String role: roles) {
            for (SerializedRecipe.RecipeInput recipeInput : sr.getInputsForRole(role)) {
                FlowComputable computable = computableFromRefService.get(sr.projectKey, recipeInput.ref);
                if (computable.getType() == FlowComputable.FCType.DATASET) {
                    fdss.add((FlowDataset) computable);
                }
            }
        }
        return fdss;
    }

    public List<FlowDataset> getSourceDatasetsForRole(String role) throws IOException {
        return getSourceDatasetsForRole(new String [] {role});
    }

    public FlowDataset getSingleSourceDatasetForRole(String role) throws IOException {
        List<FlowDataset> fdss = getSourceDatasetsForRole(role);
        if (fdss.size() != 1) {
            throw ErrorContext.iae("Expected exactly one source dataset, got " + StringUtils.join(fdss,","));
        }
        return fdss.get(0);
    }

    @Override
    public Map<String, FlowComputable> getSourcesMap() {
        return recipe.getSourcesMap();
    }

    @Override
    public Map<String, FlowComputable> getTargetsMap() {
        return recipe.getTargetsMap();
    }

    @Override
    public List<? extends FlowComputable> getSources() {
        return recipe.getSources();
    }

    @Override
    public List<? extends FlowComputable> getTargets() {
        return recipe.getTargets();
    }

    @Override
    public List<FlowComputable.FlowComputableWithRole> getSourcesWithRoles() {
        return recipe.getSourcesWithRoles();
    }

    @Override
    public List<FlowComputable.FlowComputableWithRole> getTargetsWithRoles() {
        return recipe.getTargetsWithRoles();
    }

    public List<DimensionDependencySpec> getPartitionDeps() {
        return recipe.getPartitionDeps();
    }

    @Override
    public List<FlowRecipe> listRecipes() {
        // A recipe subgraph always lists exactly its one recipe.
        return Collections.singletonList(recipe);
    }

    @Override
    public String getName() {
        return recipe.getName();
    }

    public boolean isNeverRecomputeExistingPartitions() {
        return recipe.isNeverRecomputeExistingPartitions();
    }

    @Override
    public void addSource_NoRole(FlowComputable source) {
        // Edges added through the NoRole variants carry a null role.
        recipe.addPredecessor(source, null);
    }

    @Override
    public void addTarget_NoRole(FlowComputable target) {
        recipe.addSuccessor(target, null);
    }

    public void addSource(FlowComputable source, String role) {
        recipe.addPredecessor(source, role);
    }

    public void addTarget(FlowComputable target, String role) {
        recipe.addSuccessor(target, role);
    }

    @Override
    public boolean isAllTargetPartitions() {
        // Read from the recipe model's redispatchPartitioning flag on every call.
        return recipe.getModel().redispatchPartitioning;
    }
}
