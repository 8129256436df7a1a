/*
 * Patches a recipe's definition with a JSON Patch array and saves the result. The Jackson patch
 * from the request is converted to a Gson array. A category guard runs next, then the recipe and
 * its payload are loaded and patched in memory. Only then is a write transaction opened, in which
 * the WRITE_CONF privilege and the accessibility of the patched recipe's inputs and outputs are
 * checked before the save and commit. The META object describes the tool and builds handlers. The
 * Result holds only the recipe name, which feeds the activity messages, the updated-object list
 * and the tracking event.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.RecipeWithPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeCategoryGuards;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchRecipeDefinitionTool extends CobuildTool<CobuildPatchRecipeDefinitionTool.Request, CobuildPatchRecipeDefinitionTool.Result> {

    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "patch_recipe_definition";

    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private CobuildRecipeService cobuildRecipeService;
    @Autowired private CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards;

    /**
     * Tool descriptor read through its methods, separate from any handler instance; buildHandler()
     * returns a new handler on every call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to a recipe definition, validate the result, and save the updated recipe. " +
                "For Python and SQL Query recipes, only patching /recipe/inputs or /recipe/outputs is supported; use the text-payload tool to edit their code.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Declared up front and checked again inside the write transaction in execute, right
            // before the save.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Uses the same "edit_project" permission group as the other recipe tools.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchRecipeDefinitionTool();
        }
    };

    /**
     * The patch is kept as a Jackson ArrayNode, so the request's JSON array is accepted as-is;
     * execute converts it.
     */
    public record Request(
        @JsonSchemaDoc("Name of the recipe to update.")
        @NotBlank String recipeName,

        @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), " +
            "'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @NotNull
        @JsonArrayNode
        ArrayNode patch
    ) {
        /**
         * The accessors repeat the constraint annotations so the accessor methods carry them too.
         */
        @Override @NotBlank public String recipeName() { return recipeName; }
        @Override @NotNull public ArrayNode patch() { return patch; }
    }

    /**
     * The recipe field is filled from the request name in execute.
     */
    public record Result(String recipe) {}

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The started message uses the request name and the completed one uses the result name;
        // both are the same value because execute returns the request name.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.PATCH_RECIPE_DEFINITION.STARTED",
                "**Updating** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()),
                "recipe", request.recipeName(), "projectKey", context.projectKey()),
            result -> translate(context, "COBUILD.ACTIVITY.PATCH_RECIPE_DEFINITION.COMPLETED",
                "**Updated** recipe [%s](RECIPE:%s.%s)".formatted(result.recipe(), context.projectKey(), result.recipe()),
                "recipe", result.recipe(), "projectKey", context.projectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports exactly one changed object, the recipe itself, in the current project.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipe())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the recipe name goes into the event, not the name.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipe()));
        return new CobuildWt1Event("cobuild-recipe-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String recipeName = request.recipeName();
        // Converts the Jackson tree to a Gson JsonArray by serializing it to text and parsing it
        // again, because the recipe service takes the Gson type.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();

        // Runs before anything is loaded, so a rejected recipe fails without a read.
        cobuildRecipeCategoryGuards.checkRecipePatchAllowed(authCtx, projectKey, recipeName);
        RecipeWithPayload rp = cobuildRecipeService.getRecipeWithPayload(authCtx, projectKey, recipeName);

        // Changes only the loaded recipe and payload; nothing is stored yet, so a patch that
        // throws here leaves the saved recipe as it was.
        cobuildRecipeService.applyPatchInMemory(authCtx, projectKey, patch, rp);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Checked again here so the privilege is confirmed inside the same transaction that
            // does the write.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Checks the patched recipe, not the stored one, so a patch that points inputs or
            // outputs at objects the user cannot reach is caught before saving.
            cobuildRecipeService.checkRecipeIOAreAccessible(context.authCtx(), rp.recipe);
            recipeSaveService.save(authCtx, projectKey, rp.recipe, rp.payload);
            // Commit is the last step, after both checks and the save have passed.
            t.commit("patched settings for recipe %s".formatted(recipeName));
        }
        return new Result(recipeName);
    }
}
