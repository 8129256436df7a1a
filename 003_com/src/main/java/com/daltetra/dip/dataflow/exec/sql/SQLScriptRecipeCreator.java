package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

/**
 * Creates a SQL script recipe. A non-blank "script" in the creation data becomes the recipe code;
 * otherwise the generic initial payload is used.
 */
public class SQLScriptRecipeCreator extends GenericRecipeCreator {

    public SQLScriptRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        }
        return super.makeInitialPayload(recipe, data);
    }
}
