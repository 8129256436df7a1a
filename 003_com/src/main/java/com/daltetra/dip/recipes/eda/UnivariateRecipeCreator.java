/*
 * Creates a univariate analysis recipe with one input and one output. Initial params come from
 * optional keys of the creation data, each falling back to a default. The initial payload is
 * either the default payload or one rebuilt from a worksheet header card, with one analysis per
 * column card. The output schema is then computed from that payload by the univariate schema
 * computer on a sample subgraph.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.QuantilesTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsBuilder;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsCard;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.eda.univariate.UnivariateAnalysisWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UnivariateRecipeCreator extends SISORecipeCreator {

    public UnivariateRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) throws Exception {
        // Each key is optional: with none present the params hold a null worksheet id, a full
        // dataset selection and a fresh container selection.
        String originWorksheetId = null;
        if (creationData.has("originWorksheetId")) {
            JsonElement originWorksheetIdJson = creationData.get("originWorksheetId");
            originWorksheetId = originWorksheetIdJson.getAsString();
        }
        StreamableDatasetSelection datasetSelection = StreamableDatasetSelection.full();
        if(creationData.has("datasetSelection")) {
            JsonObject selectionJson = creationData.getAsJsonObject("datasetSelection");
            datasetSelection = (StreamableDatasetSelection) JSON.parse(selectionJson, StreamableDatasetSelection.class);
        }
        ContainerExecSelection containerSelection = new ContainerExecSelection();
        if (creationData.has("containerSelection")) {
            JsonObject selectionJson = creationData.getAsJsonObject("containerSelection");
            containerSelection = (ContainerExecSelection) JSON.parse(selectionJson, ContainerExecSelection.class);
        }
        EDARecipeParams params = new EDARecipeParams(originWorksheetId, datasetSelection, containerSelection);

        NullChecker.checkObject(params);

        return params;
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
        // A missing useDefaultParameters flag counts as false, so the payload is then built from
        // the "card" object.
        JsonElement flag = data.get("useDefaultParameters");
        boolean useDefaultParameters = flag != null && flag.getAsBoolean();

        if (useDefaultParameters) {
            UnivariateRecipePayloadParams initialPayload = new UnivariateRecipePayloadParams();
            return JSON.json(initialPayload);
        }

        JsonObject cardJson = data.getAsJsonObject("card");
        UnivariateHeaderCard headerCard  = JSON.parse(cardJson, UnivariateHeaderCard.class);
        NullChecker.checkObject(headerCard);

        // The confidence level is read only when confidence intervals are on; otherwise 0.95 is
        // kept. Example: {"confidenceLevel": 0.9} without withConfidenceIntervals still yields
        // 0.95.
        boolean withConfidenceIntervals = false;
        if (data.has("withConfidenceIntervals")) {
            withConfidenceIntervals = data.get("withConfidenceIntervals").getAsBoolean();
        }

        double confidenceLevel = 0.95;
        if (data.has("confidenceLevel") && withConfidenceIntervals) {
            confidenceLevel = data.get("confidenceLevel").getAsDouble();
        }

        // The header card's flags and split spec go into the payload; analyses start empty and are
        // added below.
        UnivariateRecipePayloadParams initialPayload = new UnivariateRecipePayloadParams(
                headerCard.showSummary,
                headerCard.showFrequencyTable,
                headerCard.showQuantile,
                withConfidenceIntervals,
                confidenceLevel,
                headerCard.splitBy
        );
        // Every top-level card must be a column card; any other type throws an
        // IllegalArgumentException naming its class. Analyses are added in card order.
        for (Card columnCard : headerCard.cards) {
            ColumnCard colCard;
            if (columnCard instanceof ColumnCard) {
                colCard = (ColumnCard) columnCard;
            } else {
                throw new IllegalArgumentException(String.format("Expected a column card but got '%s' instead", columnCard.getClass().getSimpleName()));
            }

            UnivariateAnalysisWrapper analysis = new UnivariateAnalysisWrapper(colCard.column);

            // Only summary-stat, frequency-table and quantile cards change the analysis; other
            // card types are ignored, and a later card of the same type overwrites an earlier
            // one's setting.
            for (Card card : colCard.cards) {
                if (card instanceof UnivariateSummaryStatsCard) {
                    UnivariateSummaryStatsCard summaryStatsCard = (UnivariateSummaryStatsCard) card;

                    // Summary stats are narrowed by column kind: continuous columns get
                    // forContinuous(), any other column gets forCategorical(), each applied to a
                    // deep copy of the card's compute settings.
                    if (colCard.column.isContinuous()) {
                        analysis.summaryStats.compute = ((UnivariateSummaryStatsBuilder.StatsToCompute) JSON.deepCopy(summaryStatsCard.compute)).forContinuous();
                    } else {
                        analysis.summaryStats.compute = ((UnivariateSummaryStatsBuilder.StatsToCompute) JSON.deepCopy(summaryStatsCard.compute)).forCategorical();
                    }

                } else if (card instanceof UnivariateFrequencyTableCard) {
                    UnivariateFrequencyTableCard freqTableCard = (UnivariateFrequencyTableCard) card;
                    analysis.frequencyTable.maxValues = freqTableCard.maxValues;
                } else if (card instanceof QuantilesTableCard) {
                    QuantilesTableCard quantilesTableCard = (QuantilesTableCard) card;
                    analysis.quantileTable.customFreqs = quantilesTableCard.customFreqs;
                }
            }
            initialPayload.analyses.add(analysis);
        }
        NullChecker.checkObject( initialPayload);

        return JSON.json( initialPayload);
    }

    /**
     * Builds a job activity on a sample subgraph of the recipe so the schema computer can be
     * created outside a real run; setPayload must precede getOutputSchema, which reads the parsed
     * payload.
     */
    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {

        FlowRecipe fr = new FlowRecipe(recipe);
        RecipeRunnableSubgraph subgraph = this.recipesValidationService.getSampleSubgraph( fr);
        JobActivity activity = new JobActivity(subgraph);

        UnivariateRecipeSchemaComputer schemaComputer = new UnivariateRecipeSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);

        Schema schema = schemaComputer.getOutputSchema();

        outputDataset.setSchema(schema);
    }

}
