/*
 * Base class for typed recipe definitions. The constructor captures the recipe's metadata and
 * builds a subclass-specific config from the recipe and its payload. updateWithDefinition then
 * pushes the metadata and the input and output role maps back into a recipe.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.coremodel.SerializedRecipe;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RecipeDefinition<T extends RecipeDefinition.RecipeConfig, U extends IRecipeDefinition.RecipeUpdateContext> implements IRecipeDefinition<U> {

    public static class RecipeMetadata extends ObjectMetadata<SerializedRecipe> {

        public RecipeMetadata(SerializedRecipe recipe) {
            super(recipe);
        }

        @Override
        public void update(SerializedRecipe recipe) {
            super.update(recipe);
            this.name = recipe.name;
        }
    }

    public static class RecipeConfig {
        public Map<String, SerializedRecipe.InputRole> inputs = new LinkedHashMap<>();
        public Map<String, SerializedRecipe.OutputRole> outputs = new LinkedHashMap<>();

        public RecipeConfig(RecipeWithPayload rp) {
            // These assignments replace the empty map defaults above, so those defaults apply only
            // through the protected constructor.
            this.inputs = rp.recipe.getInputsUnsafe();
            this.outputs = rp.recipe.getOutputsUnsafe();
        }

        protected RecipeConfig() {
        }
    }

    public RecipeMetadata metadata;
    public T config;

    public RecipeDefinition(RecipeWithPayload rp) {
        this.metadata = new RecipeMetadata(rp.recipe);
        // createConfig runs inside this constructor, before subclass field initializers have run,
        // so subclass overrides must depend only on rp.
        this.config = createConfig(rp);
    }

    protected abstract T createConfig(RecipeWithPayload rp);

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, U context) {
        metadata.update(rp.recipe);
        rp.recipe.setInputs_INT(this.config.inputs);
        rp.recipe.setOutputs_INT(this.config.outputs);
    }

}
