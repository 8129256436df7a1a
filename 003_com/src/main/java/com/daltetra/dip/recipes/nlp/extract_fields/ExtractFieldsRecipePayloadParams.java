/*
 * Empty payload type for the extract-fields recipe; it adds nothing to RecipePayloadParams.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.recipes.RecipePayloadParams;

public class ExtractFieldsRecipePayloadParams extends RecipePayloadParams {
}
