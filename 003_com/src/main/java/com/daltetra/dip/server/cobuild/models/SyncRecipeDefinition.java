/*
 * Exposes a sync recipe's schema mode and engine type as an editable Config and writes them back
 * into the recipe's params object, not into the text payload.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;

public class SyncRecipeDefinition extends RecipeDefinition<SyncRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    public enum SchemaMode {
        FREE_SCHEMA_NAME_BASED,
        STRICT_SYNC
    }

    public static class Config extends RecipeConfig {
        public SchemaMode schemaMode;
        public String engineType;

        public Config(RecipeWithPayload rp) {
            super(rp);
            var params = rp.recipe.getParamsAs(SyncRecipeParams.class);
            // Missing params or a missing schema mode default to FREE_SCHEMA_NAME_BASED; otherwise
            // modes are matched by constant name.
            this.schemaMode = params != null && params.schemaMode != null ? SchemaMode.valueOf(params.schemaMode.name()) : SchemaMode.FREE_SCHEMA_NAME_BASED;
            this.engineType = params != null ? params.engineType : null;
        }

        protected Config() {
        }
    }

    public SyncRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);

        var params = recipeWithPayload.recipe.getParamsAs(SyncRecipeParams.class);
        if (params == null) {
            params = new SyncRecipeParams();
            // New params are attached to the recipe before the fields below are filled in.
            recipeWithPayload.recipe.params = params;
        }
        // A null schema mode leaves the stored one as it was, whereas engineType is always copied,
        // so a null engine type clears the stored one.
        if (config.schemaMode != null) {
            params.schemaMode = SyncRecipeParams.SchemaMode.valueOf(config.schemaMode.name());
        }
        params.engineType = config.engineType;
    }
}
