package com.daltetra.dip.recipes;

/**
 * Base for payload params. validate accepts anything unless overridden.
 */
public class RecipePayloadParams {

    /**
     * Validate the payload
     */
    public void validate() {
        // nothing by default
    }
}
