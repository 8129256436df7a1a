/*
 * Creates Julia recipes like the generic creator, except that a non-blank "script" string in the
 * creation data becomes the initial payload.
 */
package com.daltetra.dip.recipes.code.julia;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class JuliaRecipeCreator extends GenericRecipeCreator {
	
    public JuliaRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }
    
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
    	// use the provided script as initial payload, if any
		String prefill = data.has("script") ? data.get("script").getAsString() : null;
        // isNotBlank also rejects whitespace-only text, so a script of "  " falls back to the
        // generic default payload.
        if (StringUtils.isNotBlank(prefill)) {
        	return prefill;
        } else {
        	return super.makeInitialPayload(recipe, data);
        }
    }
	
}
