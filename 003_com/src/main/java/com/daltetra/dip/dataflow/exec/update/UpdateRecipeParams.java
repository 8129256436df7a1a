/*
 * Options for the update recipe: uniqueKey names the matching columns, and the row flags choose
 * whether unmatched old rows are dropped and new rows kept.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.recipes.RecipeParams;

import java.util.List;

public class UpdateRecipeParams extends RecipeParams {
    public List<String> uniqueKey;
    public FilterDesc filter;
    public boolean deleteMissingRows = false;
    public boolean addMissingRows = true;
    public boolean deleteMissingCols = false;
    public boolean addMissingCols = true;
}
