/*
 * Declares how recipes are created, copied, checked and test-copied. It also defines two mutable
 * holders: CreationResult returns an id plus messages, and CopySettings passes input and output
 * role maps and a zone into the copy checks.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.google.gson.JsonObject;

import java.util.Map;

public interface RecipeCreator {

    CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception;

    CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload srp, JsonObject copyData) throws Exception;

    void checkReplacements(SerializedRecipe recipe, CopySettings settings) throws Exception;

    GenericRecipesValidationService.RecipeValidationResult testCopy(SerializedRecipe recipe, String payload, CopySettings copySettings) throws Exception;

    public static class CreationResult {
        public String id;
        /**
         * Initialised eagerly, so a new result never has a null messages field even before
         * anything is reported.
         */
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

        /**
         * Assigns the id and returns this same instance, letting callers chain it onto a newly
         * built result.
         */
        public CreationResult withId(String id) {
            this.id = id;
            return this;
        }
    }

    public static class CopySettings {
        public Map<String, SerializedRecipe.InputRole> inputs;
        public Map<String, SerializedRecipe.OutputRole> outputs;
        public String zone;
    }
}
