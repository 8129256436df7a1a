/*
 * Creates an export recipe whose single "main" output is a managed folder, all inside one write
 * transaction. It checks the recipe, parses the creation settings, normalizes the name and builds
 * the params. It can create the output folder first and repoint the output reference at it. It
 * then builds the payload, checks output ownership, fixes dependencies, assigns a zone, saves and
 * commits. The returned id is the recipe name after normalization.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExportRecipeCreator extends GenericRecipeCreator {

    /**
     * Injected by Spring; it is only needed when the creation settings ask for a new output
     * folder.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.export.creator");

    @Autowired
    private ManagedFoldersService managedFoldersService;

    public ExportRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // These asserts run only when the JVM enables assertions, whereas the Preconditions checks
        // below always run.
        assert(StringUtils.isNotBlank(recipe.projectKey));
        assert(meta.getType().equals(recipe.type));
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");

        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        // Exactly one main output is required; zero or several throw IllegalArgumentException
        // before any transaction starts.
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");

        String outputFolderRef =  outputs.get(0).ref;

        // Every write happens inside this transaction, which try-with-resources closes even on
        // exceptions; commitV is reached only if every step succeeds.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            final SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(creationData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);
            // The name may change here, and the creation result returns this adjusted name rather
            // than the requested one.
            recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
            recipe.params = makeInitialParams(recipe, creationData);

            // Create output folder
            if (settings.createOutputFolder) {
                logger.info("Creating managed folder in project " + recipe.projectKey);
                ManagedFolder odb = managedFoldersService.create(recipe.projectKey, outputFolderRef, settings.outputFolderSettings, t.getUser());
                logger.info("Managed folder ready to commit ");
                // The output reference is replaced by the new folder's id, so the ownership check
                // and the saved recipe both point at the folder just created.
                outputFolderRef = odb.id;
                outputs.get(0).ref = outputFolderRef;
            }

            // Save recipe
            String payload = makeInitialPayload(recipe, creationData);
            checkOutputOwnership_T(recipe);
            new PDepsFixuper().fixupInPlace(recipe);
            // The zone is taken from the "zone" field of the creation data when present; otherwise
            // null is passed.
            assignZone(recipe, creationData.has("zone") ? creationData.get("zone").getAsString() : null);
            recipeSaveService.create(authCtx, recipe.projectKey, recipe, payload);

            // Done
            t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
            return new RecipeCreator.CreationResult().withId(recipe.name);
        }
    }

}
