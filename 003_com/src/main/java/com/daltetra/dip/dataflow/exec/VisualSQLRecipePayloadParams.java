/*
 * Carries a visual SQL recipe's payload parameters, adding an engine type, engine-specific
 * parameters and engine preferences to the base recipe payload.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;

public class VisualSQLRecipePayloadParams extends RecipePayloadParams {
    public String engineType;
    /**
     * Starts as a new instance, so it is non-null unless reassigned.
     */
    public VisualSQLRecipeEngineParams engineParams = new VisualSQLRecipeEngineParams();
    public RecipeEnginesPreferenceConfig enginesPreferences;
}
