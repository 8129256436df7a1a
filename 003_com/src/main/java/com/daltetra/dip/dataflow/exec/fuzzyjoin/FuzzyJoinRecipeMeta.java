/*
 * Registers the fuzzy join recipe type and acts as the factory for its creator, schema computer,
 * status computer and runner. Its settings live in a JSON payload rather than in recipe params,
 * which is why paramsClass returns NoParams and the container selection is read by parsing that
 * payload. A single shared instance is exposed as META.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

public class FuzzyJoinRecipeMeta extends RecipeMeta implements MetaWithContainerizablePayload {

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "fuzzyjoin";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new FuzzyJoinRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public FuzzyJoinRecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new FuzzyJoinRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new FuzzyJoinRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new FuzzyJoinRecipeRunner(activity);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from a single-input, single-output description, then turns the input role into
        // one that accepts any number of datasets.
        RecipeDesc desc = RecipeDesc.newSisoDesc("fuzzy join", null);
        RecipeDesc.IORoleDef mainInput = desc.inputRoles.get(0);
        mainInput.arity = RecipeDesc.IOArity.NARY;
        mainInput.withEditable(true, false);
        mainInput.description = "Input datasets can be changed from the settings tab";
        // Only one engine is offered for this recipe.
        desc.isMultiEngine = false;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        // The payload is parsed on every call, and only the container selection from its engine
        // params is returned.
        FuzzyJoinRecipePayloadParams params = JSON.parse(payload, FuzzyJoinRecipePayloadParams.class);
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        return FuzzyJoinRecipePayloadParams.class;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    /**
     * Shared instance; the class holds no state of its own, so one object serves every lookup.
     */
    public static final FuzzyJoinRecipeMeta META = new FuzzyJoinRecipeMeta();
}
