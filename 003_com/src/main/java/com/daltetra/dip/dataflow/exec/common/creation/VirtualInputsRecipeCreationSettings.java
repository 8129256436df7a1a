/*
 * Creation settings for a single-output recipe, extended with a list of virtual input strings.
 */
package com.daltetra.dip.dataflow.exec.common.creation;

import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;

import java.util.List;

public class VirtualInputsRecipeCreationSettings extends SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings {
    /**
     * List of virtual inputs.
     */
    public List<String> virtualInputs;
}
