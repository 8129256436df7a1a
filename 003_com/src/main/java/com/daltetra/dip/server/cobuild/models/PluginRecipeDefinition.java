/*
 * Exposes a plugin recipe's custom configuration as a Gson JsonObject in Config and writes that
 * object back onto the recipe params on update. The Config is read from
 * CustomCodeRecipeParams.customConfig. The constructor then fills in default values for the
 * plugin's named, non-separator parameters. Both reading and writing require the recipe params to
 * be a CustomCodeRecipeParams; otherwise an IllegalStateException names the recipe and the actual
 * params class.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeParams;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class PluginRecipeDefinition
    extends RecipeDefinition<PluginRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    /**
     * Definition for a "Plugin recipe".
     */
    static public class Config extends RecipeDefinition.RecipeConfig {
        /**
         * Starts empty and is replaced only when the recipe has a non-null customConfig.
         */
        public JsonObject params = new JsonObject();

        public Config(RecipeWithPayload rp) {
            super(rp);

            CustomCodeRecipeParams customCodeParams = requireCustomCodeRecipeParams(rp);
            if (customCodeParams.customConfig != null)
                params = customCodeParams.customConfig;
        }

        protected Config() {
        }
    }

    public PluginRecipeDefinition(RecipeWithPayload rp, CobuildPluginRecipeService.CobuildPluginRecipe pluginRecipe) {
        super(rp);
        // deepCopy detaches the config from the JsonObject held in the recipe params, so filling
        // in defaults below does not modify those params until updateWithDefinition assigns the
        // config back.
        this.config.params = this.config.params == null ? new JsonObject(): this.config.params.deepCopy();
        PluginConfigUtils.setDefaultValues(writableParams(pluginRecipe.params()), this.config.params);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, IRecipeDefinition.RecipeUpdateContext context) {
        // The params type is checked before the parent update runs, so a recipe with the wrong
        // params type fails before anything is changed.
        CustomCodeRecipeParams params = requireCustomCodeRecipeParams(rp);

        super.updateWithDefinition(rp, context);

        // Assigns this Config's own object rather than a copy, so later edits to config.params
        // also appear in the recipe params.
        params.customConfig = this.config.params == null ? new JsonObject() : this.config.params;
    }

    private static CustomCodeRecipeParams requireCustomCodeRecipeParams(RecipeWithPayload rp) {
        if (rp.recipe.params instanceof CustomCodeRecipeParams customCodeParams) {
            return customCodeParams;
        }

        String actualType = rp.recipe.params == null ? "null" : rp.recipe.params.getClass().getName();
        throw new IllegalStateException(
            "Plugin recipe '%s' has unexpected params type '%s'; expected %s"
                .formatted(rp.recipe.name, actualType, CustomCodeRecipeParams.class.getName()));
    }

    /**
     * Keeps only descriptors that can hold a value: null entries, SEPARATOR entries and entries
     * with a blank name are removed, and a null list yields an empty one.
     */
    private static List<ParamDesc> writableParams(List<ParamDesc> params) {
        if (params == null) return List.of();

        return params.stream()
            .filter(Objects::nonNull)
            .filter(param -> param.type != ParamDesc.Type.SEPARATOR)
            .filter(param -> StringUtils.isNotBlank(param.name))
            .toList();
    }
}
