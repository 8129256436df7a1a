/*
 * Resolves each use-as-recipe role mapping of an application-as-recipe into the flow computable it
 * stands for in a runnable subgraph. build walks the mappings chosen by a subclass. For each
 * mapping it fetches the recipe's inputs or outputs bound to the mapping's object id and requires
 * exactly one. It then resolves that object's ref against the recipe's project key, looks up the
 * location's full name in the subgraph's sources or targets map, and checks the found object's
 * type against the mapping. The input subclass uses the subgraph sources, and the output subclass
 * uses the subgraph targets.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.dip.coremodel.AppManifest.AppUseAsRecipeSettings;
import com.daltetra.dip.coremodel.AppManifest.AppUseAsRecipeSettings.RoleMapping;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class FlowComputableForRoleMappingsBuilder<T> {
    /**
     * type names the side ("input" or "output") in error messages, and action is the phrase used
     * in the count log line.
     */
    final String type;
    final String action;
    final String applicationAsRecipeFullId;
    protected final FlowRecipe applicationAsRecipe;
    final RunnableSubgraph runnableSubgraph;

    protected FlowComputableForRoleMappingsBuilder(String type, String action, FlowRecipe applicationAsRecipe, RunnableSubgraph runnableSubgraph) {
        this.type = type;
        this.action = action;
        applicationAsRecipeFullId = applicationAsRecipe.getFullId();
        this.applicationAsRecipe = applicationAsRecipe;
        this.runnableSubgraph = runnableSubgraph;
    }

    /**
     * Returns the recipe inputs or outputs bound to the given role object id.
     */
    protected abstract List<T> getObjectsForRoleFromRecipe(String objectId);

    protected abstract String getObjectsName(T object);

    protected abstract List<RoleMapping> getRoleMappings(AppUseAsRecipeSettings appUseAsRecipeSettings);

    /**
     * The map is keyed by location full name, which resolveFlowComputable uses for its lookup.
     */
    protected abstract Map<String, FlowComputable> getFlowComputableMap();


    /**
     * Exactly one object must be bound to the role. For example, two inputs bound to the same role
     * fail with "Expected 1, got 2", and none fails with a request to configure one.
     */
    private AnyLoc resolveLoc(RoleMapping roleMapping) {
        List<T> roleMappings = getObjectsForRoleFromRecipe(roleMapping.objectId);

        if (roleMappings.isEmpty()) {
            throw ErrorContext.iaef("No object set on %s %s. Please configure one from the application-as-recipe settings %s", type, JSON.log(roleMapping), applicationAsRecipeFullId);
        } else if (roleMappings.size() > 1) {
            throw ErrorContext.iaef(
                    "Too many objects associated to recipe %s %s for application-as-recipe %s. Expected 1, got %s",
                    type, JSON.log(roleMapping), applicationAsRecipeFullId, roleMappings.size());
        }

        // The single bound object's ref is resolved against the application-as-recipe's project
        // key, not the subgraph's.
        return DatasetLocUtils.resolveSmart(applicationAsRecipe.getProjectKey(), getObjectsName(roleMappings.get(0)));
    }

    FlowComputable resolveFlowComputable(RoleMapping roleMapping) {
        AnyLoc objectLoc = resolveLoc(roleMapping);
        // A location missing from the subclass's map fails with its full name in the message.
        FlowComputable result = getFlowComputableMap().get(objectLoc.getFullName());

        if (result == null) {
            throw ErrorContext.iaef("Unable to find object %s", objectLoc.getFullName());
        }

        // The message names the role by its label, or by its object id when the label is blank.
        if (result.getType() != roleMapping.type) {
            throw ErrorContext.iaef(
                    "Incorrect type for %s %s: expected %s but %s is %s ",
                    type, StringUtils.defaultIfBlank(roleMapping.roleLabel, roleMapping.objectId), roleMapping.type,
                    objectLoc.getFullName(),
                    result.getType());
        }
        return result;
    }

    /**
     * Each mapping in the list is resolved, and the first failure throws and abandons the whole
     * build. Because the HashMap is keyed by object id, a later mapping with a duplicate id
     * replaces the earlier one.
     */
    Map<String, FlowComputable> build(AppUseAsRecipeSettings appUseAsRecipeSettings) {
        Map<String, FlowComputable> result = Maps.newHashMap();
        for (RoleMapping roleMapping : getRoleMappings(appUseAsRecipeSettings)) {
            result.put(roleMapping.objectId, resolveFlowComputable(roleMapping));
        }

        // For example, two resolved inputs log "Found 2 input(s) to expose".
        logger.infoV("Found %s %s", result.size(), action);

        return result;
    }

    /**
     * Input side: it reads recipe inputs by role, the manifest's inputRoles list and the
     * subgraph's sources map.
     */
    static class InputFlowComputableForRoleMappingsBuilder extends FlowComputableForRoleMappingsBuilder<RecipeInput> {
        protected InputFlowComputableForRoleMappingsBuilder(FlowRecipe applicationAsRecipe, RunnableSubgraph runnableSubgraph) {
            super("input", "input(s) to expose", applicationAsRecipe, runnableSubgraph);
        }

        @Override
        protected List<RecipeInput> getObjectsForRoleFromRecipe(String objectId) {
            return applicationAsRecipe.getModel().getInputsForRole(objectId);
        }

        @Override
        protected String getObjectsName(RecipeInput object) {
            return object.ref;
        }

        @Override
        protected List<RoleMapping> getRoleMappings(AppUseAsRecipeSettings appUseAsRecipeSettings) {
            return appUseAsRecipeSettings.inputRoles;
        }

        @Override
        protected Map<String, FlowComputable> getFlowComputableMap() {
            return runnableSubgraph.getSourcesMap();
        }
    }

    /**
     * Output side: it reads recipe outputs by role, the manifest's outputRoles list and the
     * subgraph's targets map.
     */
    static class OutputFlowComputableForRoleMappingsBuilder extends FlowComputableForRoleMappingsBuilder<RecipeOutput> {
        protected OutputFlowComputableForRoleMappingsBuilder(FlowRecipe applicationAsRecipe, RunnableSubgraph runnableSubgraph) {
            super("output", "output(s) to copy/swap/sync", applicationAsRecipe, runnableSubgraph);
        }

        @Override
        protected List<RecipeOutput> getObjectsForRoleFromRecipe(String objectId) {
            return applicationAsRecipe.getModel().getOutputsForRole(objectId);
        }

        @Override
        protected String getObjectsName(RecipeOutput object) {
            return object.ref;
        }

        @Override
        protected List<RoleMapping> getRoleMappings(AppUseAsRecipeSettings appUseAsRecipeSettings) {
            return appUseAsRecipeSettings.outputRoles;
        }

        @Override
        protected Map<String, FlowComputable> getFlowComputableMap() {
            return runnableSubgraph.getTargetsMap();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.app");
}
