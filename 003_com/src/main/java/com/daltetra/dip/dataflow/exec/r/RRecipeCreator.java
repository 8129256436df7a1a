/*
 * Builds the initial payload for new R recipes, returning a caller-supplied script when one is
 * given and otherwise falling back to the generic creator's default payload.
 */
package com.daltetra.dip.dataflow.exec.r;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class RRecipeCreator extends GenericRecipeCreator {
    public RRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        // a "script" field in the creation data can hold the full initial R code
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        // A script that is empty or only whitespace counts as absent, so the recipe gets the
        // inherited default rather than blank code.
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        }
        return super.makeInitialPayload(recipe, data);
    }
}
