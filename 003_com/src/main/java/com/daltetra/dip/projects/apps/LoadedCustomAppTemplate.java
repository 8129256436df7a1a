/*
 * Wraps a CustomAppTemplateDesc as a loaded element owned by a plugin, reporting the type string
 * given at construction as its type, no parameters, and a construction-time flag telling whether
 * it is used as a recipe.
 */
package com.daltetra.dip.projects.apps;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;

import java.util.Collections;
import java.util.List;

public class LoadedCustomAppTemplate extends AbstractElementLoadedDesc {
    public final CustomAppTemplateDesc desc;
    public final String elementType;

    private final boolean isUsedAsRecipe;

    public LoadedCustomAppTemplate(String id, String ownerPluginId, String type, CustomAppTemplateDesc desc,
                                   boolean isUsedAsRecipe) {
        super(id, ownerPluginId);
        this.desc = desc;
        this.elementType = type;
        this.isUsedAsRecipe = isUsedAsRecipe;
    }

    @Override
    public String getType() {
        return elementType;
    }

    @Override
    public List<ParamDesc> getParams() {
        // Templates declare no parameters, so callers always receive an empty, immutable list.
        return Collections.emptyList();
    }

    @Override
    public String getPythonSetupFileName() {
        throw new UnsupportedOperationException("NYI");
    }

    public boolean isUsedAsRecipe() {
        return isUsedAsRecipe;
    }
}
