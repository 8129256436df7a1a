/*
 * Reuses the grouping recipe's status checks for a distinct recipe, replacing only the messages
 * its two hooks emit. The payload is passed through DistinctRecipeMeta.filterPayload before the
 * parent sees it. A missing key becomes a fatal error, and a partition column used as a key
 * becomes a warning.
 */
package com.daltetra.dip.dataflow.exec.distinct;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;

public class DistinctRecipeStatusComputer extends GroupingRecipeStatusComputer {
    public DistinctRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        // Filtering happens inside the super argument, so the parent only ever receives the
        // filtered payload.
        super(recipe, DistinctRecipeMeta.filterPayload(payload));
    }

    @Override
    protected void handleNoKey(RecipeStatus.StepStatus stepStatus) {
        stepStatus.withFatal(RecipeCodes.ERR_RECIPE_DISTINCT_NO_KEY, "Distinct recipe requires at least one distinct column.");
    }

    @Override
    protected void handlePartitionUsedAsGroupKey(RecipeStatus.StepStatus stepStatus, String col) {
        stepStatus.withWarning(RecipeCodes.WARN_RECIPE_DISTINCT_PARTITION_USED_AS_KEY, "\"" + col + "\" is a partition column. Be aware that the partitioning mechanism might override the output of this recipe.");
    }
}
