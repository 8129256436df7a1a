/*
 * Creates plugin custom-code recipes, reusing the generic creation logic and then applying the
 * plugin's default hash propagation behaviour to the new recipe.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class CustomCodeRecipeCreator extends GenericRecipeCreator {

    public CustomCodeRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    public CustomCodeRecipeCreator(AuthCtx authCtx, RecipeMeta meta, boolean allowPreFilledParams) {
        super(authCtx, meta, allowPreFilledParams);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData)
            throws Exception {
        RecipeParams rp = super.makeInitialParams(sr, creationData);

        // The meta must be a CustomCodeRecipeMeta; with assertions disabled, a different meta
        // fails at the cast below with ClassCastException instead.
        assert(meta instanceof CustomCodeRecipeMeta);

        CustomCodeRecipeDesc desc = ((CustomCodeRecipeMeta)meta).getPluginDesc().desc;

        logger.info("Setting recipe, default behavior: " + JSON.log(desc.defaultHashPropagationBehavior));
        // A null plugin default leaves whatever hashPropagationBehavior the recipe already had;
        // the params returned are exactly those built by the superclass.
        if( desc.defaultHashPropagationBehavior != null) {
            sr.hashPropagationBehavior = desc.defaultHashPropagationBehavior;
        }
        return rp;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.plugins");

}
