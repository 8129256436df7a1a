/*
 * Checked exception for failures building a recipe pipeline helper; the constructors are
 * package-private, so only classes in this package can create it.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.SerializedRecipe;

public class RecipePipelineHelperException extends Exception {

    RecipePipelineHelperException(String s) {
        super(s);
    }

    /**
     * Wraps the cause and names the recipe as projectKey.name in the message; a null recipe throws
     * NullPointerException while the message is built.
     */
    RecipePipelineHelperException(SerializedRecipe recipe, Throwable e) {
        super(String.format("Could not build recipe pipeline helper for recipe %s.%s", recipe.projectKey, recipe.name), e);
    }
}
