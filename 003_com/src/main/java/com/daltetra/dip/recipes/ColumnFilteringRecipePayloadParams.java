/*
 * Recipe parameters adding a flag for filtering input columns and the list of columns to keep,
 * initially empty.
 */
package com.daltetra.dip.recipes;

import java.util.ArrayList;
import java.util.List;

public class ColumnFilteringRecipePayloadParams extends RecipePayloadParams {
    public boolean filterInputColumns;
    public List<String> keptInputColumns = new ArrayList<>();
}
