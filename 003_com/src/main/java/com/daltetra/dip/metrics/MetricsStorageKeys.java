/*
 * Builds recipe storage locations by pairing a project key with the recipe name prefixed by
 * "recipe:".
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.util.AnyLoc;

final class MetricsStorageKeys {
    private MetricsStorageKeys() {
    }

    private static final String RECIPE_OBJECT_ID_PREFIX = "recipe:";

    static AnyLoc getRecipeLoc(SerializedRecipe sr) {
        return new AnyLoc(sr.projectKey, getRecipeObjectId(sr.name));
    }

    static AnyLoc getRecipeLoc(String projectKey, String recipeName) {
        return new AnyLoc(projectKey, getRecipeObjectId(recipeName));
    }

    /**
     * For example, "clean" gives "recipe:clean"; a null name gives "recipe:null" through string
     * concatenation.
     */
    private static String getRecipeObjectId(String recipeName) {
        return RECIPE_OBJECT_ID_PREFIX + recipeName;
    }
}
