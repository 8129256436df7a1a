/*
 * Creates new PCA recipes from the creation request: it builds the initial payload of columns to
 * analyze, the initial run parameters, and the schema of each output dataset. The payload comes
 * either from defaults or from the column list of a PCA worksheet card passed in the request.
 * Parameters take an optional origin worksheet, dataset selection and container selection, each
 * replaced with a default when the request lacks it. Output schemas are computed by a
 * PCARecipeSchemaComputer over the recipe's sample subgraph and are assigned per output role.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.eda.worksheets.cards.PCACard;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.MultipleOutputDatasetsRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PCARecipeCreator extends MultipleOutputDatasetsRecipeCreator {
    public PCARecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta, false);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        // A missing flag counts as false, so a request with neither the flag nor a card goes down
        // the card path below.
        final JsonElement flag = data.get("useDefaultParameters");
        final boolean useDefaultParameters = flag != null && flag.getAsBoolean();

        if (useDefaultParameters) {
            // The no-argument constructor leaves columns empty, so this payload fails validate()
            // until columns are set.
            final PCARecipePayloadParams initialPayload = new PCARecipePayloadParams();
            return JSON.json(initialPayload);
        }

        final JsonObject cardJson = data.getAsJsonObject("card");
        final PCACard pcaCard = JSON.parse(cardJson, PCACard.class);
        NullChecker.checkObject(pcaCard);

        // Only the column names are kept. Their order here does not set the output order, since
        // computeProjectionsSchema walks the input schema's own order.
        final List<String> columns = pcaCard.columns.stream().map(c -> c.name).collect(Collectors.toList());
        final PCARecipePayloadParams initialPayload = new PCARecipePayloadParams(columns);
        NullChecker.checkObject(initialPayload);
        return JSON.json(initialPayload);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) throws Exception {
        // Stays null when the request names no origin worksheet.
        String originWorksheetId = null;
        if (creationData.has("originWorksheetId")) {
            final JsonElement originWorksheetIdJson = creationData.get("originWorksheetId");
            originWorksheetId = originWorksheetIdJson.getAsString();
        }

        // Each selection begins at its default (the full dataset, a new container selection) and
        // is replaced only when the request has that key.
        StreamableDatasetSelection datasetSelection = StreamableDatasetSelection.full();
        if(creationData.has("datasetSelection")){
            final JsonObject selectionJson = creationData.getAsJsonObject("datasetSelection");
            datasetSelection = JSON.parse(selectionJson, StreamableDatasetSelection.class);
        }

        ContainerExecSelection containerSelection = new ContainerExecSelection();
        if(creationData.has("containerSelection")){
            final JsonObject selectionJson = creationData.getAsJsonObject("containerSelection");
            containerSelection = JSON.parse(selectionJson, ContainerExecSelection.class);
        }

        final EDARecipeParams params = new EDARecipeParams(originWorksheetId, datasetSelection, containerSelection);
        NullChecker.checkObject(params);
        return params;
    }

    @Override
    protected void setOutputSchemas_T(SerializedRecipe sr, String payload, Map<String, List<Dataset>> outputDatasetsByRole) throws Exception{
        // The schema is derived from the recipe's sample subgraph wrapped as a job activity, the
        // same input type PCARecipeMeta.buildSchemaComputer takes.
        FlowRecipe fr = new FlowRecipe(sr);
        RecipeRunnableSubgraph subgraph = recipesValidationService.getSampleSubgraph(fr);
        JobActivity activity = new JobActivity(subgraph);

        final PCARecipeSchemaComputer schemaComputer = new PCARecipeSchemaComputer(authCtx, activity);
        // The payload is set once, before the loop, so every role's schema is computed from the
        // same settings.
        schemaComputer.setPayload(payload);

        // Every dataset under one role receives the schema computed for that role; a role with
        // several datasets gives each the same schema.
        for (Map.Entry<String, List<Dataset>> entry : outputDatasetsByRole.entrySet()) {
            final String role = entry.getKey();
            for (Dataset outputDataset : entry.getValue()) {
                outputDataset.setSchema(schemaComputer.getOutputSchema_T(role));
            }
        }
    }
}
