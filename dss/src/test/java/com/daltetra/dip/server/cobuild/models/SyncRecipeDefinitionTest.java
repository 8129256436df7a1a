/*
 * Checks that an engine type set on a sync recipe definition's config is written into the recipe's
 * params when the recipe was built with none, by reading the params back through getParamsAs after
 * updateWithDefinition.
 */
package com.daltetra.dip.server.cobuild.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;

import org.junit.jupiter.api.Test;

class SyncRecipeDefinitionTest {

    @Test
    void editedEngineIsWrittenToARecipeWithoutParams() {
        SerializedRecipe recipe = new SerializedRecipe();
        RecipeWithPayload rp = new RecipeWithPayload(recipe, null);
        SyncRecipeDefinition definition = new SyncRecipeDefinition(rp);
        definition.config.engineType = "SPARK";

        definition.updateWithDefinition(rp, null);

        assertEquals("SPARK", recipe.getParamsAs(SyncRecipeParams.class).engineType);
    }
}
