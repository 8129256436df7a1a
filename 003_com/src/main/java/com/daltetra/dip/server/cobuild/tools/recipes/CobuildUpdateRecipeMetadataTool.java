/*
 * Partially updates a recipe's long description, short description and tags, replacing each field
 * only when the request supplies it. execute rejects a request that changes nothing, then opens a
 * write transaction as the logged-in user, checks WRITE_CONF, loads the recipe and its payload,
 * patches the fields, and marks the recipe as changed by Cobuild using the conversation and run
 * ids. It saves the recipe together with the payload it loaded, commits, and builds the result
 * from the patched in-memory recipe. getUpdatedObjects reports the recipe as an updated taggable
 * object, and getWt1Event hashes its name.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateRecipeMetadataTool extends CobuildTool<CobuildUpdateRecipeMetadataTool.Request, CobuildUpdateRecipeMetadataTool.Result> {

    public static final String TOOL_NAME = "update_recipe_metadata";

    /**
     * A null field means "leave unchanged", while "" or an empty list means "clear". execute
     * depends on exactly this distinction, so a default value must not replace null here.
     */
    public record Request(
            @JsonSchemaDoc("Name of the recipe to update.")
            @NotBlank
            String recipeName,
            @JsonSchemaDoc("Updated long description. Omit to leave unchanged. Use an empty string to clear it.")
            @Nullable String description,
            @JsonSchemaDoc("Updated short description shown in compact UI contexts. Omit to leave unchanged. Use an empty string to clear it.")
            @Nullable String shortDesc,
            @JsonSchemaDoc("Updated recipe tags. Omit to leave unchanged. Use an empty array to clear tags.")
            @Nullable List<String> tags) {}

    public record Result(
            String recipeName,
            String recipeType,
            String description,
            String shortDesc,
            List<String> tags) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update common metadata for an existing recipe: long description, short description shown in compact UI contexts, "
                    + "and tags. Use this for metadata-only changes even when the recipe type is unsupported for Cobuild recipe-definition editing.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        // Groups this tool with the other project-editing tools under the "edit_project"
        // permission group.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateRecipeMetadataTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private RecipeSaveService recipeSaveService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        return translate(context,
                "COBUILD.ACTIVITY.UPDATE_RECIPE_METADATA",
                "Updating metadata for recipe %s".formatted(request.recipeName),
                "recipe", request.recipeName);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(),
                ITaggingService.TaggableType.RECIPE, result.recipeName)));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Hashes the result's name, taken from the saved recipe, rather than the name in the
        // request.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-metadata-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // This check runs before any transaction opens, so a request holding only recipeName is
        // rejected without touching the store. An empty string or an empty list counts as
        // provided, because only null is tested.
        if (request.description == null && request.shortDesc == null && request.tags == null) {
            throw new CobuildToolValidationException("At least one of description, shortDesc, or tags must be provided.");
        }

        // The write is attributed to the logged-in user's auth context, not to a system account.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Unlike the read tool, there is no null check here; handling a missing recipe is left
            // to getMandatory.
            SerializedRecipe recipe = recipesDAO.getMandatory(context.projectKey(), request.recipeName);
            // The payload is read only so that it can be passed back to save unchanged; the
            // request never alters it.
            String payload = recipesDAO.getPayloadOrNull(context.projectKey(), request.recipeName);

            if (request.description != null) {
                recipe.description = request.description;
            }
            if (request.shortDesc != null) {
                recipe.shortDesc = request.shortDesc;
            }
            if (request.tags != null) {
                // The list is copied so that the recipe does not hold the request's own list
                // object.
                recipe.tags = new ArrayList<>(request.tags);
            }

            // This must happen before save so that the Cobuild marker is written in the same save
            // as the metadata change.
            TaggableObjectsService.CobuildTags.markAsUpdatedByCobuild(recipe, context.conversationId(), context.runId());
            recipeSaveService.save(context.authCtx(), context.projectKey(), recipe, payload);
            // Commit comes after save, so if save throws, commit is skipped and try-with-resources
            // closes the transaction without committing.
            transaction.commit("AI updated metadata for recipe %s".formatted(request.recipeName));
            // The result reflects the patched in-memory recipe, including fields the request left
            // unchanged.
            return toResult(recipe);
        }
    }

    /**
     * Normalizes the same way as the read tool: a null shortDesc becomes "" and null tags become
     * an unmodifiable empty list, so the result never holds nulls for those fields.
     */
    private static Result toResult(SerializedRecipe recipe) {
        return new Result(
                recipe.name,
                SupportedRecipe.getNormalizedType(recipe.type),
                StringUtils.defaultString(recipe.description),
                StringUtils.defaultString(recipe.shortDesc),
                recipe.tags == null ? List.of() : List.copyOf(recipe.tags));
    }
}
