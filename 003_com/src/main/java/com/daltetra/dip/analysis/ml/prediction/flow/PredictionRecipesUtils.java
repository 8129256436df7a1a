/*
 * Resolves the managed folder bound to a prediction recipe's "data" or "referenceData" input role
 * and returns its smart name, resolved against the recipe's project key. Both public methods
 * delegate to one private lookup. That lookup returns null when the role has no input, resolves
 * the single input when there is exactly one, and throws NotImplementedException when more than
 * one is bound.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;

abstract class PredictionRecipesUtils {

    public static String getManagedFolderSmartNameOrNull(FlowRecipe recipe) {
        return getManagedFolderSmartNameOrNull(recipe, "data");
    }

    public static String getReferenceManagedFolderSmartNameOrNull(FlowRecipe recipe) {
        return getManagedFolderSmartNameOrNull(recipe, "referenceData");
    }

    private static String getManagedFolderSmartNameOrNull(FlowRecipe recipe, String role) {
        List<SerializedRecipe.RecipeInput> dataInputs = recipe.getModel().getInputsForRole(role);
        switch (dataInputs.size()) {
            case 0:
                return null;
            case 1:
                AnyLoc managedFolder = dataInputs.get(0).getLoc(recipe.getProjectKey());
                return managedFolder.getSmartName(recipe.getProjectKey());
            default:
                throw new NotImplementedException("Multi data folders is not supported for Prediction recipes");
        }
    }
}
