/*
 * Builds a sort recipe payload from AI-chosen ordering columns and optional ranking columns.
 * validate only adds a warning, without throwing, when no ordering column was given.
 * generateRecipeMetaPayload calls validate, then enrichParams fills a SortRecipePayloadParams from
 * params, checking columns against the input dataset's schema, and the result is serialized with
 * Gson.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage.Level.WARNING;

public class AISort extends AIRecipe {

    public static class Params extends AIRecipeParams {
        public List<OrderingColumn> ordering_columns;
        /**
         * These three flags are nullable Booleans; enrichParams treats null as false.
         */
        public Boolean include_rank;
        public Boolean include_dense_rank;
        public Boolean include_row_number;

    }

    public static final String type = "sort";

    public Params params;


    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        List<CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, "sort", contextProjectKey);
        params.checkSingleOutputDataset("sort");
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // Missing ordering columns only produce a warning; enrichParams then produces an empty
        // orders list.
        if (params.ordering_columns== null || params.ordering_columns.isEmpty()) {
            creationMessages.add(new CreationMessage(WARNING, ts.translateNoContext(
                    lang,
                    "RIGHT_PANEL.TABS.GENERATE_RECIPE.SORT.EMPTY_ORDER_COLUMN",
                    "We were unable to determine which column(s) to use to order your dataset")));
        }
        return creationMessages;
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {

        AIMetaCreation metaCreation = new AIMetaCreation();
        metaCreation.messages =  validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        SortRecipePayloadParams sortRecipePayloadParams = new SortRecipePayloadParams();
        enrichParams(recipeGenerationContext.datasets, sortRecipePayloadParams, recipeGenerationContext.contextProjectKey);
        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(sortRecipePayloadParams);
        return metaCreation;
    }

    /**
     * Mutates recipeParams in place, using the input dataset found by name in datasets for
     * contextProjectKey.
     */
    public void enrichParams(List<Dataset> datasets, SortRecipePayloadParams recipeParams, String contextProjectKey) {
        Dataset dataset  = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
        // get valid columns from dataset
        Set<String> validColumnNames = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        // Prepare the sort parameters to be used when building our sort recipe
        recipeParams.rank = (params.include_rank != null) && params.include_rank;
        recipeParams.denseRank = (params.include_dense_rank != null) && params.include_dense_rank;
        recipeParams.rowNumber = (params.include_row_number != null) && params.include_row_number;
        // Columns absent from the schema are dropped silently, and the remaining columns keep the
        // AI's order. A column sorts descending only when asc is explicitly false. Example: [{age,
        // asc=false}, {city, asc=null}, {typo}] against a schema that has age and city gives age
        // descending, then city ascending.
        recipeParams.orders = params.ordering_columns == null ? Collections.emptyList() : params.ordering_columns.stream()
                .filter(oc -> validColumnNames.contains(oc.column))
                .map(oc -> {
                    SortRecipePayloadParams.Order ret = new SortRecipePayloadParams.Order();
                    ret.column = oc.column;
                    ret.desc = oc.asc != null && !oc.asc;
                    return ret;
                })
                .collect(Collectors.toList());
    }
}
