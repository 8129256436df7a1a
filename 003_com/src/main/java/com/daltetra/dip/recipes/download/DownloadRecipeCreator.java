/*
 * Creates and copies download recipes, whose single main output is a managed folder that can be
 * created within the same write transaction. Both paths parse single-output settings and may
 * create the folder, repointing the main output ref at the new folder's id. They then fix up
 * pdeps, save through recipeSaveService and commit. The returned result carries the final recipe
 * name, which may differ from the requested one after renaming.
 */
package com.daltetra.dip.recipes.download;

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
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DownloadRecipeCreator extends GenericRecipeCreator {

    @Autowired private ManagedFoldersService managedFoldersService;


    public DownloadRecipeCreator(AuthCtx authCtx, RecipeMeta meta, boolean allowPrefilledParams) {
        super(authCtx, meta, allowPrefilledParams);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // These asserts only run when the JVM enables assertions; the checkArgument calls below
        // always run and throw IllegalArgumentException on failure.
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");
        String outputFolderRef = outputs.get(0).ref;

        // Everything from naming to saving happens inside one write transaction; an exception
        // before commitV leaves the try block without reaching the commit, including after a
        // folder was created below.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(creationData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);

            // Manage name
            recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);

            // Initial params
            recipe.params = makeInitialParams(recipe, creationData);

            // Create folder
            if(settings.createOutputFolder) {
                logger.info("Creating managed folder in project " + recipe.projectKey);
                ManagedFolder odb = managedFoldersService.create(recipe.projectKey, outputFolderRef, settings.outputFolderSettings, t.getUser());
                logger.info("Managed folder ready to commit ");
                // The requested ref is used to create the folder, then replaced by the created
                // folder's id in both the local variable and the recipe's main output, so the
                // saved recipe points at the new folder.
                outputFolderRef = odb.id;
                outputs.get(0).ref = outputFolderRef;
            }

            // Initial payload
            String payload = makeInitialPayload(recipe, creationData);

            // Fixup pdeps
            new PDepsFixuper().fixupInPlace(recipe);
            // Runs after the pdeps fixup and before the save, so a failing ownership check stops
            // creation before the recipe is saved or committed.
            checkOutputOwnership_T(recipe);

            // Create
            recipeSaveService.create(authCtx, recipe.projectKey, recipe, payload);

            // Commit
            t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
            // Returns the name produced by transmogrifyName, which callers have to use instead of
            // the one they sent.
            return new RecipeCreator.CreationResult().withId(recipe.name);
        }
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings settings = JSON.parse(copyData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCopySettings.class);
            // A missing main role gives null here, which the first check turns into an explicit
            // error instead of a NullPointerException.
            SerializedRecipe.OutputRole mainOutputs = settings.outputs.get("main");
            Preconditions.checkArgument(mainOutputs != null,
                "Recipe main output role is required");
            Preconditions.checkArgument(mainOutputs.items != null && mainOutputs.items.size() == 1,
                    "This recipe requires one output");
            SerializedRecipe.RecipeOutput output = settings.outputs.get("main").items.get(0);
            Preconditions.checkArgument(StringUtils.isNotBlank(output.ref), "Output name is not specified");
            // The output ref is resolved against the target project and reduced to its smart name,
            // which is then the name given to a created folder.
            String outputFolderRef = DatasetLocUtils.resolveSmart(projectKey, output.ref).getSmartName(projectKey);

            // Create folder
            if(settings.createOutputFolder) {
                logger.info("Creating managed folder in project " + projectKey);
                ManagedFolder odb = managedFoldersService.create(projectKey, outputFolderRef, settings.outputFolderSettings, t.getUser());
                logger.info("Managed folder ready to commit ");
                outputFolderRef = odb.id;
                output.ref = outputFolderRef;
            }

            // copyCore receives the raw copyData JSON, not the settings object changed above, so
            // the new folder id has to be applied again to the copy's main output.
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            if(settings.createOutputFolder) {
                copy.getOutputsForRole("main").get(0).ref = outputFolderRef;
            }
            new PDepsFixuper().fixupInPlace(copy);
            // The source payload is saved unchanged; only the recipe object is rebuilt.
            recipeSaveService.create(authCtx, projectKey, copy, source.payload);
            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return new RecipeCreator.CreationResult().withId(copy.name);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.download.creation");
}
