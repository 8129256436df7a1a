/*
 * Looks up one recipe in the caller's project and returns its name, normalized type, long and
 * short descriptions, and tags. META tells the Cobuild framework the tool's name, request type,
 * required READ_CONF privilege and profile capability, and builds a fresh handler for each call.
 * The Spring-injected services are used only by execute, which does the lookup inside a read
 * transaction. getWt1Event reports the recipe name only as a hash.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetRecipeMetadataTool extends CobuildTool<CobuildGetRecipeMetadataTool.Request, CobuildGetRecipeMetadataTool.Result> {

    public static final String TOOL_NAME = "get_recipe_metadata";

    public record Request(
            @JsonSchemaDoc("The name of the recipe.")
            @NotBlank
            String recipeName) {}

    public record Result(
            String recipeName,
            String recipeType,
            String description,
            String shortDesc,
            List<String> tags) {}

    /**
     * Static descriptor read by the framework before any handler exists; buildHandler returns a
     * new instance each time, so the autowired fields must be filled on that instance before
     * execute runs.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return common metadata for an existing recipe: type, long description, short description shown in compact UI contexts, and tags. Use this for metadata-only work even when the recipe type is unsupported for Cobuild recipe-definition editing.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Licensing check on the user's profile, separate from the project privilege: a
            // profile without mayReadProjectContent fails here even if it holds READ_CONF.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetRecipeMetadataTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        return translate(context,
                "COBUILD.ACTIVITY.GET_RECIPE_METADATA",
                "Reading metadata for recipe %s".formatted(request.recipeName),
                "recipe", request.recipeName);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the hashed recipe name goes into the event, keyed "recipeh", so the raw name never
        // leaves in telemetry.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(request.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-metadata-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The transaction is never referenced; it exists only to hold a consistent read view until
        // try-with-resources closes it.
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege is checked here again, against the caller's auth context and the
            // context's project key, rather than relying only on the list in META.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // A missing recipe comes back as null, which is turned into a validation error that
            // names the recipe and project, instead of a generic failure.
            SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(context.projectKey(), request.recipeName());
            if (recipe == null) {
                throw new CobuildToolValidationException("Recipe '%s' not found in project %s"
                        .formatted(request.recipeName(), context.projectKey()));
            }
            return toResult(recipe);
        }
    }

    /**
     * Nulls are normalized so callers always get non-null strings and lists: a recipe with
     * description null and tags null yields description "" and tags []. Tags are copied into an
     * unmodifiable list so the result does not share the recipe's own list.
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
