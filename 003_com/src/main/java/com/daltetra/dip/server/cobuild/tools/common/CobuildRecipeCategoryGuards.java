/*
 * Checks whether a caller may create or edit a recipe by looking up the permission categories its
 * recipe type needs and comparing them with the categories the caller is allowed. Creation checks
 * the requested type directly. Patching first loads the stored recipe in a read transaction, lets
 * supported plugin recipes through without any check, and otherwise checks the stored type. A
 * refusal is a CobuildToolValidationException whose message names SQL or code recipes when one of
 * those categories is required.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class CobuildRecipeCategoryGuards {
    private static final String SQL_RECIPE_DENIED_MESSAGE =
            "You are not authorized to create or edit SQL recipes. Use other recipes to achieve the request";
    private static final String CODE_RECIPE_DENIED_MESSAGE =
            "You are not authorized to create or edit code recipes. Use other recipes to achieve the request";
    /**
     * Static table of the categories each recipe type needs, filled once by the static block
     * below; a type that is not in it needs no category and is never refused.
     */
    private static final Map<SupportedRecipe, Set<CobuildPermissionCategory>> RECIPE_CATEGORIES =
            new EnumMap<>(SupportedRecipe.class);

    static {
        RECIPE_CATEGORIES.put(SupportedRecipe.SQL_QUERY, Set.of(CobuildPermissionCategory.SQL));
        RECIPE_CATEGORIES.put(SupportedRecipe.PYTHON, Set.of(CobuildPermissionCategory.CODE));
        // All three evaluation recipe types share the AIML category, so they get the generic
        // refusal message.
        RECIPE_CATEGORIES.put(SupportedRecipe.AGENT_EVALUATION, Set.of(CobuildPermissionCategory.AIML));
        RECIPE_CATEGORIES.put(SupportedRecipe.ML_EVALUATION, Set.of(CobuildPermissionCategory.AIML));
        RECIPE_CATEGORIES.put(SupportedRecipe.STANDALONE_EVALUATION, Set.of(CobuildPermissionCategory.AIML));
    }

    @Autowired private RecipesDAO recipesDAO;
    @Autowired private CobuildPermissionsService cobuildPermissionsService;
    @Autowired private CobuildPluginRecipeService cobuildPluginRecipeService;
    @Autowired private TransactionService transactionService;

    /**
     * Returns an empty set for unmapped types, which checkRecipeAllowed treats as unrestricted;
     * for example PYTHON gives {CODE}.
     */
    public Set<CobuildPermissionCategory> getRecipeCategories(SupportedRecipe recipeType) {
        return RECIPE_CATEGORIES.getOrDefault(recipeType, Set.of());
    }

    /**
     * Needs no lookup, because the type is taken from the request and not from a stored recipe.
     */
    public void checkRecipeCreationAllowed(DSSAuthCtx authCtx, SupportedRecipe recipeType) {
        checkRecipeAllowed(authCtx, recipeType);
    }

    public void checkRecipePatchAllowed(DSSAuthCtx authCtx, String projectKey, String recipeName) throws IOException {
        // The read transaction only covers the DAO lookup and the check that follows it.
        try (Transaction t = transactionService.beginRead()) {
            SerializedRecipe recipe = recipesDAO.getOrNull(projectKey, recipeName);
            if (recipe == null) {
                // A missing recipe is reported as a validation error instead of being treated as
                // allowed.
                throw new CobuildToolValidationException("Recipe '%s' not found in project %s".formatted(recipeName, projectKey));
            }
            // Plugin recipes skip the category check entirely, and this test runs before the
            // stored type is converted by SupportedRecipe.fromType.
            if (cobuildPluginRecipeService.isSupportedPluginRecipe(recipe.type)) {
                return;
            }
            checkRecipeAllowed(authCtx, SupportedRecipe.fromType(recipe.type));
        }
    }

    private void checkRecipeAllowed(DSSAuthCtx authCtx, SupportedRecipe recipeType) {
        Set<CobuildPermissionCategory> requiredCategories = getRecipeCategories(recipeType);
        // Unrestricted types return here, before the permissions service is queried.
        if (requiredCategories.isEmpty()) {
            return;
        }
        Set<CobuildPermissionCategory> allowedCategories = cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
        // Every required category must be allowed. For example, SQL_QUERY needs {SQL}, so a caller
        // allowed only {CODE, AIML} fails and gets the SQL message.
        if (!allowedCategories.containsAll(requiredCategories)) {
            // SQL is tested before CODE, so a set holding both would get the SQL message; each set
            // in the current table has one element.
            if (requiredCategories.contains(CobuildPermissionCategory.SQL)) {
                throw new CobuildToolValidationException(SQL_RECIPE_DENIED_MESSAGE);
            }
            if (requiredCategories.contains(CobuildPermissionCategory.CODE)) {
                throw new CobuildToolValidationException(CODE_RECIPE_DENIED_MESSAGE);
            }
            // Reached for denied types that need neither SQL nor CODE, such as the AIML evaluation
            // types.
            throw new CobuildToolValidationException(
                    "You are not authorized to create or edit this recipe type. Use other recipes to achieve the request");
        }
    }
}
