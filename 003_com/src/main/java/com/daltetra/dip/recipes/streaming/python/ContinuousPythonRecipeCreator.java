/*
 * Builds continuous Python recipes, using a non-blank "script" field from the request data as the
 * initial payload and otherwise falling back to the generic creator's payload.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class ContinuousPythonRecipeCreator extends GenericRecipeCreator {

	public ContinuousPythonRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta);
	}

	@Override protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
		// A missing "script" key yields null rather than throwing.
		String script = data.has("script") ? data.get("script").getAsString() : null;
		// Null, empty and whitespace-only scripts all fail this check, so a script of "  " uses
		// the inherited payload.
		if (StringUtils.isNotBlank(script))
			return script;
		return super.makeInitialPayload(recipe, data);
	}

}
