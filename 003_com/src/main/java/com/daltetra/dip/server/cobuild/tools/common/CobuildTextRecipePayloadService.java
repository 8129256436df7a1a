/*
 * Reads and rewrites the text payload of SQL query and Python recipes for cobuild tools. Both
 * public methods load the recipe with its payload, reject other recipe types, and treat a null
 * payload as an empty string. applyTextPatch then parses a text patch and refuses it unless its
 * base MD5 equals the MD5 of the current payload. It applies the patch, or the bootstrap form when
 * the payload is empty, and saves the result inside a write transaction after checking WRITE_CONF
 * on the project.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.models.RecipeWithPayload;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.codepatch.Hunk;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.cobuild.utils.codepatch.TextPatch;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildTextRecipePayloadService {

    @Autowired
    private CobuildRecipeService cobuildRecipeService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private RecipeSaveService recipeSaveService;

    /**
     * Pairs the recipe as loaded with its payload; getTextPayload never builds one with a null
     * payload.
     */
    public record TextRecipePayload(SerializedRecipe recipe, String payload) {
    }

    public TextRecipePayload getTextPayload(DSSAuthCtx authCtx, String projectKey, String recipeName) throws Exception {
        RecipeWithPayload recipeWithPayload = cobuildRecipeService.getRecipeWithPayloadUnsafe(authCtx, projectKey, recipeName);
        ensureTextPayloadRecipe(recipeName, recipeWithPayload.recipe);
        return new TextRecipePayload(recipeWithPayload.recipe, StringUtils.defaultString(recipeWithPayload.payload));
    }

    public List<String> applyTextPatch(DSSAuthCtx authCtx, String projectKey, String recipeName, String textPatch)
            throws Exception {
        RecipeWithPayload recipeWithPayload = cobuildRecipeService.getRecipeWithPayloadUnsafe(authCtx, projectKey, recipeName);
        ensureTextPayloadRecipe(recipeName, recipeWithPayload.recipe);
        String currentPayload = StringUtils.defaultString(recipeWithPayload.payload);
        TextPatch patch = SimpleTextPatcher.parse(textPatch);
        // The base MD5 ties the patch to the payload it was generated from. If the payload changed
        // after it was read, the hashes differ and nothing is saved, so a patch built on older
        // text never overwrites newer text.
        if (!patch.baseMd5().equals(SimpleTextPatcher.md5sum(currentPayload))) {
            throw new CobuildToolValidationException(
                    "Text patch base MD5 does not match current payload for recipe '%s'. Call get_recipe_text_payload again and regenerate the patch."
                            .formatted(recipeName));
        }

        String patchedPayload;
        // An empty payload has no lines for hunks to address, so only the bootstrap form is
        // accepted there.
        if (currentPayload.isEmpty()) {
            patchedPayload = applyBootstrapPatchOnEmptyPayload(recipeName, patch);
        } else {
            patchedPayload = SimpleTextPatcher.applyPatch(recipeName, currentPayload, patch);
        }

        // Parsing and patching run before the write transaction opens. The WRITE_CONF check and
        // the save run inside it, and the commit is reached only if both succeed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            recipeSaveService.save(authCtx, projectKey, recipeWithPayload.recipe, patchedPayload);
            t.commit("updated text payload for recipe " + recipeName);
        }
        return patch.parsingWarnings();
    }

    private String applyBootstrapPatchOnEmptyPayload(String recipeName, TextPatch patch) {
        // Accepts only a single hunk whose from and to hashes are both the literal "0:000". The
        // payload becomes its replacement lines joined by newlines with no trailing newline, e.g.
        // ["SELECT 1", "FROM t"] gives "SELECT 1\nFROM t". Any other shape throws.
        if (patch.hunks().size() == 1) {
            Hunk hunk = patch.hunks().get(0);
            if ("0:000".equals(hunk.fromHash()) && "0:000".equals(hunk.toHash())) {
                return String.join("\n", hunk.replacementLines());
            }
        }
        throw new CobuildToolValidationException(
                "Recipe '%s' has an empty payload. Use bootstrap format: base=d41d8cd98f00b204e9800998ecf8427e and exactly one hunk hunk#from=0:000#to=0:000."
                        .formatted(recipeName));
    }

    private void ensureTextPayloadRecipe(String recipeName, SerializedRecipe recipe) {
        // Any type other than SQL_QUERY or PYTHON throws a validation error naming the raw type
        // string, including a type that fromType does not map to either of them.
        SupportedRecipe type = SupportedRecipe.fromType(recipe.type);
        if (type != SupportedRecipe.SQL_QUERY && type != SupportedRecipe.PYTHON) {
            throw new CobuildToolValidationException(
                    "Recipe '%s' is type '%s'. This tool only supports sql_query and python recipes."
                            .formatted(recipeName, recipe.type));
        }
    }
}
