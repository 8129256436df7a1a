/*
 * Marks a recipe engine non-selectable with an error-level warning when the output dataset's
 * handler metadata is the built-in BigQuery SQL one; a null dataset never triggers this.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.input.DatasetHandlerFactory;

public class BigQueryRecipeEngineHelper {
    
    public static void disableEngineForBigQuery(RecipeEngineStatus engine, Dataset outputDataset) {
        // Engines that are already non-selectable are skipped, so this check adds no second reason
        // to them.
        if (engine.isSelectable && isBigQueryDataset(outputDataset)) {
            engine.markAsNonSelectable("Output dataset is in Google BigQuery", RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    private static boolean isBigQueryDataset(Dataset outputDataset) {
        return (outputDataset != null && DatasetHandlerFactory.getMeta(outputDataset) == BuiltinSQLDatasets.BIGQUERY_META);    
    }
}
