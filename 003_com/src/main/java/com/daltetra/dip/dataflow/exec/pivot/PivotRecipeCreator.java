/*
 * Creates a pivot recipe between one input and one output dataset. The output gets an empty schema
 * at creation. The initial payload is a single pivot element keyed on the column from the creation
 * settings, with engine parameters filled for all engines and adjusted for Hive inputs. A BigQuery
 * output switches modality names to hard slugification.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class PivotRecipeCreator extends SISORecipeCreator {

    /**
     * Created directly, then wired by the constructor through SpringUtils.
     */
    private final PivotRecipeService service = new PivotRecipeService();

    public static class PivotRecipeCreationSettings extends SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings {
        public String key;
    }

    public PivotRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
        SpringUtils.getInstance().autowire(service);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // Left empty at creation. The pivoted column names depend on the modalities collected when
        // the recipe runs.
        outputDataset.setSchema(new Schema());
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        // If the data has no key, null is added as the only key column.
        final PivotRecipeCreationSettings settings = JSON.parse(data, PivotRecipeCreationSettings.class);

        PivotRecipePayloadParams params = new PivotRecipePayloadParams();
        PivotElement pivotElement = new PivotElement();
        pivotElement.keyColumns.add(settings.key);
        params.pivots.add(pivotElement);

        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        // The constant is on the left, so a null output type simply does not match.
        if ("BigQuery".equals(outputDataset.getType())) {
            params.modalitySlugification = PivotRecipePayloadParams.ModalitySlugification.HARD_SLUGIFY;
        }

        // All engine parameters are filled first; the Hive switch then adjusts them based on the
        // input dataset.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);
        return JSON.json(params);
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.pivot.creator");
}
