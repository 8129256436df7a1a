/*
 * Creates streaming Spark Scala recipes through the generic creator, changing only the initial
 * payload: a non-blank "script" string in the creation data becomes the payload as is.
 */
package com.daltetra.dip.recipes.streaming.scala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class StreamingSparkScalaRecipeCreator extends GenericRecipeCreator {

    public StreamingSparkScalaRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        // A missing "script" key or an all-whitespace value such as "   " falls through to the
        // parent's default payload.
        if(StringUtils.isNotBlank(prefill)) {
            return prefill;
        }
        return super.makeInitialPayload(recipe, data);
    }
}
