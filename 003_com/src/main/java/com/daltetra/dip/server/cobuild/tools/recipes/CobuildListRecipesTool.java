/*
 * Lists every recipe in the current project as a name, a normalized type and flat lists of input
 * and output refs. execute calls listRecipes, which opens a read transaction, checks READ_CONF for
 * the caller and loads the project's serialized recipes. The transaction is closed before
 * mapRecipe converts each recipe, with input and output roles flattened by the collect helpers. A
 * transient lifecycle activity reports the read while it runs, and no telemetry event is emitted.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListRecipesTool extends CobuildTool<NoInput, CobuildListRecipesTool.Result> {

    private static final String TOOL_NAME = "list_recipes";

    public record Result(
            List<RecipeItem> recipes,
            int count) {}

    /**
     * Mutable holder filled field by field in mapRecipe; inputs and outputs are never null, and
     * are empty when a recipe has no roles.
     */
    public static final class RecipeItem {
        public String name;
        public String type;
        public List<String> inputs;
        public List<String> outputs;
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all recipes in the current project, with their type and dataset inputs and outputs.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListRecipesTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * The activity text comes from a message key plus a default message and a parameter, both
     * carrying the current project key.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) throws Exception {
        return createTransientLifecycle(translate(
                context,
                "COBUILD.ACTIVITY.LIST_RECIPES.STARTED",
                "**Reading** recipes from project %s".formatted(context.projectKey()),
                "project",
                context.projectKey()
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // The DAO list is fully read inside listRecipes, and the transaction is already closed
        // when mapping starts.
        List<SerializedRecipe> recipes = listRecipes(context);
        List<RecipeItem> items = recipes.stream().map(this::mapRecipe).toList();
        // count always equals the number of mapped items, which is one per listed recipe.
        return new Result(items, items.size());
    }

    private List<SerializedRecipe> listRecipes(ToolExecutionContext context) throws Exception {
        // try-with-resources closes the read transaction on every path, including when the
        // privilege check fails.
        try (Transaction t = transactionService.beginRead()) {
            // Project privileges are checked here before the DAO read, in addition to the
            // privileges META declares.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return recipesDAO.list(context.projectKey());
        }
    }

    private RecipeItem mapRecipe(SerializedRecipe recipe) {
        RecipeItem item = new RecipeItem();
        item.name = recipe.name;
        // The raw recipe type is passed through SupportedRecipe.getNormalizedType, so callers see
        // the same type vocabulary that the catalog tool uses.
        item.type = SupportedRecipe.getNormalizedType(recipe.type);
        item.inputs = collectInputRefs(recipe.getInputsUnsafe());
        item.outputs = collectOutputRefs(recipe.getOutputsUnsafe());
        return item;
    }

    /**
     * Flattens the refs of every input role into one list, in the map's iteration order, and keeps
     * duplicates. Example: roles main=[a, b] and extra=[c] give [a, b, c] when main is visited
     * first. A null map gives an empty list, and a role whose items are null adds nothing.
     */
    private List<String> collectInputRefs(Map<String, SerializedRecipe.InputRole> roles) {
        List<String> refs = new ArrayList<>();
        if (roles == null) {
            return refs;
        }
        roles.values().forEach(role -> {
            if (role.items != null) {
                role.items.forEach(item -> refs.add(item.ref));
            }
        });
        return refs;
    }

    /**
     * Same flattening for output roles, with the same handling of a null map and of roles whose
     * items are null.
     */
    private List<String> collectOutputRefs(Map<String, SerializedRecipe.OutputRole> roles) {
        List<String> refs = new ArrayList<>();
        if (roles == null) {
            return refs;
        }
        roles.values().forEach(role -> {
            if (role.items != null) {
                role.items.forEach(item -> refs.add(item.ref));
            }
        });
        return refs;
    }
}
