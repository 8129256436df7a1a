package com.daltetra.dip.recipes.nlp.extract_fields;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.dip.coremodel.SerializedRecipe;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The connection remapping of an extract fields recipe, as a project import with remapped connections asks for it. */
class ExtractFieldsRecipeMetaTest {
    @Test
    void aRecipeWithNoVisionModelSelectedIsRemappedUnchanged() {
        SerializedRecipe recipe = new SerializedRecipe();
        ExtractFieldsRecipeParams params = new ExtractFieldsRecipeParams();
        recipe.params = params;
        ExtractFieldsRecipeMeta.META.remapConnections(recipe, "{}", Map.of("openai", "openai-2"));
        assertNull(params.vlmId);
    }
}
