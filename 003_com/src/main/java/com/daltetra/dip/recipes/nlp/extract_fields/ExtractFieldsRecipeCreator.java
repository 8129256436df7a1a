/*
 * Creates extract-fields recipes. Initial params take the model id from the creation request if
 * one is given; otherwise they use the instance default from general settings, and failing that
 * the DSS_NO_SELECTION sentinel. The initial payload is a default-constructed payload object. When
 * an extraction schema is present, the output dataset's schema is computed through the recipe's
 * schema computer, which runs over a sample subgraph.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class ExtractFieldsRecipeCreator extends SingleOutputDatasetRecipeCreator {
    public static DKULogger logger = DKULogger.getLogger(ExtractFieldsRecipeCreator.class);

    public ExtractFieldsRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        var extractFieldsParams = recipe.getParamsAs(ExtractFieldsRecipeParams.class);
        // Null, empty or whitespace-only schemas all count as blank.
        if (StringUtils.isBlank(extractFieldsParams.extractionSchema)) {
            // if no schema has been provided, the output schema is left unchanged
            return;
        }
        FlowRecipe fr = new FlowRecipe(recipe);
        // The activity is built over a sample subgraph so the schema computer can run without a
        // real job.
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        // The cast holds because ExtractFieldsRecipeMeta builds an
        // ExtractFieldsRecipeSchemaComputer.
        var schemaComputer = (ExtractFieldsRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        var schema = schemaComputer.getMainOutputSchema();
        outputDataset.setSchema(schema);
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // Throws an Error; the recipe description declares only a dataset output role.
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // The payload ignores the recipe and the creation data and is serialized with its
        // defaults.
        var payload = new ExtractFieldsRecipePayloadParams();
        return JSON.pretty(payload);
    }

    /**
     * JSON shape of the creation request. The field name VLMId must match the request key exactly.
     */
    public static class ExtractFieldsRecipeCreationSettings {
        public String VLMId;
        public String extractionSchema;
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject jsonData) throws Exception {
        var jsonCreationSettings = (ExtractFieldsRecipeCreationSettings) JSON.parse(jsonData, ExtractFieldsRecipeCreationSettings.class);
        var params = new ExtractFieldsRecipeParams();
        // Precedence: the request's VLMId if non-null, otherwise a configured default other than
        // the sentinel, otherwise the sentinel. With no request id and no recipe settings in
        // general settings, vlmId stays DSS_NO_SELECTION.
        params.vlmId = "DSS_NO_SELECTION";
        if (jsonCreationSettings.VLMId != null) {
            params.vlmId = jsonCreationSettings.VLMId;
        }
        else {
            var generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DocExtractionRecipesSettings conf = generalSettings.generativeAISettings.embedDocumentsRecipeSettings;
            if (conf != null) {
                var defaultVLMId = conf.defaultVLMId;
                if (defaultVLMId != null && !defaultVLMId.equals("DSS_NO_SELECTION")) {
                    params.vlmId = defaultVLMId;
                }
            }
        }
        // May be null, in which case setOutputSchema leaves the output schema unchanged.
        params.extractionSchema = jsonCreationSettings.extractionSchema;
        return params;
    }
}
