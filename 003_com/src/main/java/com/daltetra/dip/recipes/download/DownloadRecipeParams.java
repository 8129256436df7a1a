/*
 * Settings of a download recipe: the sources to fetch, two copy flags, and the variables expansion
 * loop config exposed through ParamsWithVariablesExpansionLoopConfig.
 */
package com.daltetra.dip.recipes.download;

import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeParams;
import com.google.common.collect.Lists;

import java.util.List;

public class DownloadRecipeParams  extends RecipeParams implements ParamsWithVariablesExpansionLoopConfig{
    public boolean deleteExtraFiles = true;
    public boolean copyEvenUpToDateFiles = false;
    /**
     * A new instance starts with an empty, modifiable list, so code iterating sources works
     * without a null check when none were added.
     */
    public List<DownloadRecipeSource> sources = Lists.newArrayList();
    /**
     * Parameters for the variables expansion loops
     */
    public VariablesExpansionLoopConfig variablesExpansionLoopConfig = new VariablesExpansionLoopConfig();

    @Override
    public VariablesExpansionLoopConfig getVariablesExpansionLoopConfig() {
        return variablesExpansionLoopConfig;
    }

    @Override
    public void setVariablesExpansionLoopConfig(VariablesExpansionLoopConfig variablesExpansionLoopConfig) {
        this.variablesExpansionLoopConfig = variablesExpansionLoopConfig;
    }
}
