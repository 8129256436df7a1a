/*
 * Creates Python code recipes, seeding the new recipe's payload with the script text from the
 * creation data when one is given and not blank, and otherwise using the generic creator's initial
 * payload.
 */
package com.daltetra.dip.recipes.code.python;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class PythonRecipeCreator extends GenericRecipeCreator {

	public PythonRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta, true);
	}
	
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
    	String prefill = data.has("script") ?  data.get("script").getAsString() : null;
    	// A script of only whitespace counts as absent.
    	if (StringUtils.isNotBlank(prefill)) {
    		return prefill;
    	}
        return super.makeInitialPayload(recipe, data);
    }    
	
}
