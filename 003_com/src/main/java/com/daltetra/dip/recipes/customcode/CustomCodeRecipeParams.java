package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.google.gson.JsonObject;

/**
 * Params of a plugin recipe: the container it runs in, and the settings the user gave in the
 * plugin's own form.
 */
public class CustomCodeRecipeParams extends ContainerRecipeParams {
    public JsonObject customConfig = new JsonObject();
}
