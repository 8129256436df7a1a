/*
 * Prepares a new failed-rows extraction recipe that reads one input dataset and writes one output
 * dataset. makeInitialPayload turns the creation settings into payload params. When no column
 * rules were given, it derives them from the input dataset's data quality rules, then fills engine
 * parameters and returns the params as JSON. setOutputSchema reads that payload back through the
 * service and stores the computed schema on the output dataset, so it depends on the payload
 * format produced here.
 */
package com.daltetra.dip.recipes.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeStatusComputer;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;

public class ExtractFailedRowsRecipeCreator extends SISORecipeCreator {

    public static class ExtractFailedRowsRecipeCreationSettings extends SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings {
        public ExtractFailedRowsRecipePayloadParams params;
    }

    public ExtractFailedRowsRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
        // Field initializers run after the super constructor returns and before this body, so
        // service already holds a new instance here and autowire only injects its dependencies.
        SpringUtils.getInstance().autowire(service);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        ExtractFailedRowsRecipeCreationSettings settings = JSON.parse(data, ExtractFailedRowsRecipeCreationSettings.class);

        // Starts from fresh params so every field not copied below, such as engineParams, keeps
        // its default; when settings.params is null only those defaults are used.
        ExtractFailedRowsRecipePayloadParams params = new ExtractFailedRowsRecipePayloadParams();
        if(settings.params != null) {
            params.explicitColumnSelection = settings.params.explicitColumnSelection;
            params.columnRules = settings.params.columnRules;
        }

        // If we have no column rules but some data quality rules -> compute the columnRules
        List<DataQualityRule> rules = inputDataset.getModel().getDataQualityRuleSet().getRules();
        // Column rules given in the settings win: derivation only happens when none were given and
        // the input dataset has at least one data quality rule.
        if (params.columnRules.isEmpty() && !rules.isEmpty()) {
            List<ExtractFailedRowsRecipePayloadParams.UIColumnRuleDesc> consolidateColumnRules;
            // Each consolidated UI entry becomes one ColumnRuleDesc carrying its ruleId,
            // ruleColumn and isSelected, appended in the order the consolidation returns them.
            consolidateColumnRules = ExtractFailedRowsRecipeStatusComputer.consolidateColumnRules(params, inputDataset, null, null, false);
            consolidateColumnRules.forEach(uiColumnRuleDesc -> {
                ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc columnRuleDesc = new ExtractFailedRowsRecipePayloadParams.ColumnRuleDesc();
                columnRuleDesc.ruleId = uiColumnRuleDesc.ruleId;
                columnRuleDesc.ruleColumn = uiColumnRuleDesc.ruleColumn;
                columnRuleDesc.isSelected = uiColumnRuleDesc.isSelected;
                params.columnRules.add(columnRuleDesc);
            });
        }

        // Engine parameters are first filled for the recipe's project, then adjusted according to
        // the input dataset, and finally flagged to lower-case the schema for engines that require
        // it.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        return JSON.json(params);
    }

    private ExtractFailedRowsRecipeService service  = new ExtractFailedRowsRecipeService();

    /**
     * Output schema has to be computed without taking a FlowGraphIdentifier into account when a recipe is created
     */
    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        Dataset inputDataset         = getInputDataset(recipe);
        ExtractFailedRowsRecipePayloadParams params = service.loadParams(payload, recipe);
        Schema outputSchema = service.getOutputSchemaAfterOverride(inputDataset, params, false, null);
        outputDataset.setSchema(outputSchema);
    }
}
