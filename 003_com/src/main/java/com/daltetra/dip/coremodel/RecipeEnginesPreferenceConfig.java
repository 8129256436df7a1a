/*
 * Resolves which recipe engines are forbidden and in which order the rest are preferred for a
 * given recipe type. A per-type entry replaces the global list rather than adding to it, and blank
 * engine names are dropped when read. mergeWithParent builds a new config that takes each field
 * whole from this config when it is non-empty, otherwise from the parent.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RecipeEnginesPreferenceConfig implements InheritableConfig<RecipeEnginesPreferenceConfig> {
	public List<String> forbiddenEngines = new ArrayList<>();
	public List<String> enginesPreferenceOrder = new ArrayList<>();

	public Map<String, List<String>> forbiddenByRecipeType = new HashMap<>();
	public Map<String, List<String>> preferenceByRecipeType = new HashMap<>();

	/**
	 * Keeps the order and any duplicates, trims each name and drops blank ones, so [" spark ", "",
	 * "  "] becomes ["spark"]. A null input returns null.
	 */
	private List<String> cleanEmptyFromList(List<String> list) {
		if(list == null) {
			return null;
		}
		
		List<String> cleanList = Lists.newArrayList();
		for(String engine: list) {
			if (StringUtils.isNotBlank(engine)) {
				cleanList.add(engine.trim());
			}
		}

		return cleanList;
	}
	
	/**
	 * A recipe type mapped to an empty list counts as present. It yields an empty result and
	 * overrides forbiddenEngines; only a missing or null mapping falls back to the global list.
	 */
	public List<String> getEffectiveForbidden(String recipeType) {
		if(forbiddenByRecipeType.get(recipeType) != null) {
			return cleanEmptyFromList(forbiddenByRecipeType.get(recipeType));
		}
		
		return cleanEmptyFromList(forbiddenEngines);
	}
	
	/**
	 * Uses the same fallback rule as getEffectiveForbidden, applied to preferences.
	 */
	public List<String> getEffectivePreference(String recipeType) {
		if(preferenceByRecipeType.get(recipeType) != null) {
			return cleanEmptyFromList(preferenceByRecipeType.get(recipeType));
		}
		
		return cleanEmptyFromList(enginesPreferenceOrder);
	}

    @Override
    public RecipeEnginesPreferenceConfig mergeWithParent(RecipeEnginesPreferenceConfig parent) {
        RecipeEnginesPreferenceConfig merged = new RecipeEnginesPreferenceConfig();
        
        // Each of the four fields is chosen on its own. For example, a child that sets only
        // preferenceByRecipeType still inherits the parent's forbidden lists and global order. The
        // parent must be non-null whenever any of this config's fields is empty.
        if (this.forbiddenEngines.size() == 0) {
            merged.forbiddenEngines = (List<String>) JSON.deepCopy(parent.forbiddenEngines);
        } else {
            merged.forbiddenEngines = (List<String>) JSON.deepCopy(this.forbiddenEngines);
        }
        
        if (this.forbiddenByRecipeType.size() == 0) {
            merged.forbiddenByRecipeType = (Map<String, List<String>>) JSON.deepCopy(parent.forbiddenByRecipeType);
        } else {
            merged.forbiddenByRecipeType = (Map<String, List<String>>) JSON.deepCopy(this.forbiddenByRecipeType);
        }

        if (this.enginesPreferenceOrder.size() == 0) {
            merged.enginesPreferenceOrder = (List<String>) JSON.deepCopy(parent.enginesPreferenceOrder);
        } else {
            merged.enginesPreferenceOrder = (List<String>) JSON.deepCopy(this.enginesPreferenceOrder);
        }
        
        if (this.preferenceByRecipeType.size() == 0) {
            merged.preferenceByRecipeType = (Map<String, List<String>>) JSON.deepCopy(parent.preferenceByRecipeType);
        } else {
            merged.preferenceByRecipeType = (Map<String, List<String>>) JSON.deepCopy(this.preferenceByRecipeType);
        }

        return merged;
    }
}
