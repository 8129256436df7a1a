/*
 * Creates a fine-tuning recipe together with a new LLM saved model that becomes its only output.
 * create_NT first validates the recipe name and the requested output model name. Inside one write
 * transaction it then renames the recipe and sets container params. It places the recipe in a flow
 * zone, saves the new model in that same zone, and wires the model as the "finetuned_model"
 * output. Finally it stores the recipe with a payload of default hyperparameters and commits. The
 * caller gets back the final recipe name.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class FineTuningRecipeCreator extends GenericRecipeCreator {
    /**
     * Set by Spring field injection, not by the constructor; create_NT uses it to persist the
     * output model.
     */
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;

    public FineTuningRecipeCreator(final AuthCtx authCtx, final RecipeMeta meta) {
        super(authCtx, meta);
    }

    /**
     * Filled from creationData by JSON.parse; only these two keys are read from it.
     */
    public static class FineTuningRecipeCreationSettings {
        public String outputModelName;
        public String zone; // flow zone of the recipe and its output model; defaults to the input zone
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // These asserts run only when the JVM enables assertions, whereas the name check below
        // always runs.
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");
        // A missing or blank outputModelName is rejected before any transaction is opened.
        if (!creationData.has("outputModelName") || StringUtils.isBlank(creationData.get("outputModelName").getAsString())) {
            throw new IllegalArgumentException("Fine tuning recipe requires one LLM output");
        }
        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();

        // try-with-resources closes the transaction on every path, including exceptions thrown
        // before commitV.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            FineTuningRecipeCreationSettings settings = JSON.parse(creationData, FineTuningRecipeCreationSettings.class);
            // Rejects model names containing a dot or a slash, such as "my.model" or "a/b"; all
            // other characters pass.
            Pattern pattern = Pattern.compile("[./]");
            if (pattern.matcher(settings.outputModelName).find()) {
                throw new IllegalArgumentException("Invalid fine tuned model name '" + settings.outputModelName + "'");
            }
            // The name returned here replaces the requested one, and it is the value placed in
            // ret.id.
            recipe.name = this.recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);

            // Set this recipe parameters
            recipe.params = new ContainerRecipeParams();
            // Limits the recipe to one running activity at a time.
            recipe.maxRunningActivities = 1;

            // The zone is resolved once and reused for both the recipe and its model, so both land
            // in the same zone.
            if (StringUtils.isBlank(settings.zone)) {
                settings.zone = this.flowZonesService.retrieveInputZone(recipe);
            }
            this.flowZonesService.attachObjectToZone(settings.zone, recipe.getProjectKey(), recipe);

            // Create output SavedModel
            SavedModel sm = new SavedModel();
            sm.projectKey = recipe.getProjectKey();
            // The id is a random 8-character key; no uniqueness check appears here.
            sm.id = SecretKeyGenerator.generate(8);
            sm.name = settings.outputModelName;
            sm.savedModelType = SavedModel.SavedModelType.LLM_GENERIC;
            sm.contentType = SavedModel.llmFinetuningContentType;
            // The model is saved before the recipe exists, so the recipe can reference its id as
            // an output.
            savedModelsCRUDService.save(sm, true, false);
            this.flowZonesService.attachObjectToZone(settings.zone, recipe.getProjectKey(), sm);
            // The role name must match the "finetuned_model" output role that FineTuningRecipeMeta
            // declares.
            recipe.addOutput("finetuned_model", sm.id, false);

            new PDepsFixuper().fixupInPlace(recipe);
            checkOutputOwnership_T(recipe);
            FineTuningRecipePayloadParams recipeParams = new FineTuningRecipePayloadParams();
            // Sets the defaults: 3 epochs, the local LoRA values and the remote values. Prompt and
            // completion columns are left null.
            recipeParams.hyperparameters.setDefaultHyperparameters();
            this.recipeSaveService.create(authCtx, recipe.projectKey, recipe, JSON.pretty(recipeParams));
            t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
            // The caller receives the recipe name, not the model id.
            ret.id = recipe.name;
        }
        return ret;
    }
}
