/*
 * Pairs a plugin's custom code recipe descriptor with its element id and owning plugin id, and
 * answers the loaded-element interface by returning the recipe type and the descriptor's Python
 * setup file and parameters.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomPythonElementLoadedDesc;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;

import java.util.List;

public class LoadedCustomCodeRecipeDesc extends AbstractElementLoadedDesc implements ICustomPythonElementLoadedDesc {
    
    public final CustomCodeRecipeDesc desc;
    public final String recipeType;
   
    public LoadedCustomCodeRecipeDesc(String id, String ownerPluginId, String recipeType, CustomCodeRecipeDesc desc) {
        super(id, ownerPluginId);
        this.recipeType = recipeType;
        this.desc = desc;
    }

    @Override
    public String getType() {
        // The type is the value given to the constructor, not a field read from the descriptor.
        return recipeType;
    }

    @Override
    public String getPythonSetupFileName() {
        // Reads the wrapped descriptor on each call, so a null descriptor fails here and in
        // getParams.
        return desc.paramsPythonSetup;
    }

    @Override
    public List<ParamDesc> getParams() {
        return desc.params;
    }
}
