/*
 * Turns the settings of a grouping recipe into a creation payload plus warnings. validate checks
 * the input and output datasets, warns when no grouping key is given or a key is absent from the
 * input schema, and passes the aggregation list to validateAggregationFunctions.
 * generateRecipeMetaPayload runs validate, then enrichParams, which drops keys and aggregations on
 * unknown columns, merges all aggregations on one column into a single grouping value and sets the
 * global count. The filled params are then serialized with Gson.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class AIGrouping extends AIRecipe {

    public static final String type = "grouping";

    public static class Params extends AIRecipe.AIRecipeParams {
        public List<String> grouping_keys;
        public List<Aggregation> aggregations;
        public Boolean global_count;
    }

    /**
     * Gathers, for one column, the aggregation function names requested for it and the
     * concatenation separator to use.
     */
    public static class AggregationMetadata {
        public Set<String> aggregationFunctions = new HashSet<>();
        public String concatSeparator;
    }

    public Params params;

    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        List<CreationMessage> creationMessages = new ArrayList<>();
        // Validate input/output datasets
        params.checkSingleInputDataset(datasets, type, contextProjectKey);
        params.checkSingleOutputDataset(type);

        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);

        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // A null or empty key list is only a warning; generation goes on with no grouping keys.
        if (params.grouping_keys == null || params.grouping_keys.isEmpty()) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,
                    ts.translateNoContext(lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.GROUP.EMPTY_GROUPING_KEY", "We were unable to detect what column(s) to use to group rows together")));
        }

        // check that grouping keys are in the dataset
        Set<String> datasetColumnNames = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        if (params.grouping_keys != null) {
            // Each absent key gets its own warning, so an absent key listed twice produces two
            // warnings.
            for (String gk : params.grouping_keys) {
                if (!datasetColumnNames.contains(gk)) {
                    creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING,
                            ts.translateNoContext(lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.GROUP.INVALID_GROUPING_KEY", String.format("The column name %s use to group rows together is not present in the dataset", gk), "column", gk)));
                }
            }
        }

        // check the aggregations against the dataset
        validateAggregationFunctions(creationMessages, params.aggregations != null ? params.aggregations : List.<Aggregation>of(), dataset, false, lang);

        return creationMessages;
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        // Validation runs first so its warnings are attached to the same result that carries the
        // payload.
        metaCreation.messages = this.validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        GroupingRecipePayloadParams groupingRecipePayloadParams = new GroupingRecipePayloadParams();
        enrichParams(groupingRecipePayloadParams, recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(groupingRecipePayloadParams);
        return metaCreation;
    }

    /**
     * Fills recipeParams in four steps from params and the input dataset's schema; names not found
     * in the schema are skipped without a message here, and unknown grouping keys have already
     * been reported by validate.
     */
    public void enrichParams(GroupingRecipePayloadParams recipeParams, List<Dataset> datasets, String contextProjectKey) {

        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
        Set<String> validDatasetColumnNames = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        // First step, generate the grouping keys
        if (params.grouping_keys != null && !params.grouping_keys.isEmpty()) {
            // Keys keep their requested order, and repeated names are added again.
            params.grouping_keys.stream().filter(validDatasetColumnNames::contains).forEach(key -> {
                recipeParams.getRawGroupingKeys().add(new GroupingKey(key));
            });
        }

        // Second step, gather information for the aggregations
        Map<String, AggregationMetadata> groupByColumnToAggregation = new HashMap<>();
        for (Aggregation agg : params.aggregations != null ? params.aggregations : List.<Aggregation>of()) {
            if (!validDatasetColumnNames.contains(agg.column)) {
                continue;
            }
            // getOrDefault hands back a fresh metadata for a column seen for the first time, and
            // the put stores it; for later aggregations on the same column the same object is put
            // back, so functions accumulate in one set.
            AggregationMetadata aggregationMeta = groupByColumnToAggregation.getOrDefault(agg.column, new AggregationMetadata());
            aggregationMeta.aggregationFunctions.add(agg.function);
            groupByColumnToAggregation.put(agg.column, aggregationMeta);
            // A later non-blank separator replaces an earlier one for the same column, and a blank
            // one never clears it.
            if (!StringUtils.isBlank(agg.concatSeparator)) {
                aggregationMeta.concatSeparator = agg.concatSeparator;
            }
        }

        // Third step, generate the grouping values
        for (Map.Entry<String, AggregationMetadata> entry : groupByColumnToAggregation.entrySet()) {
            String column = entry.getKey();
            AggregationMetadata aggregationMetadata = entry.getValue();
            Set<String> aggregationFunctions = aggregationMetadata.aggregationFunctions;
            // Each flag is true only when its exact upper-case function name is in the set; names
            // outside this list set no flag.
            GroupingValue gv = new GroupingValue(column,
                    aggregationFunctions.contains("MIN"),
                    aggregationFunctions.contains("MAX"),
                    aggregationFunctions.contains("SUM"),
                    aggregationFunctions.contains("AVG"),
                    aggregationFunctions.contains("COUNT"),
                    aggregationFunctions.contains("COUNT_DISTINCT"),
                    aggregationFunctions.contains("FIRST"),
                    aggregationFunctions.contains("LAST"),
                    aggregationFunctions.contains("CONCAT"),
                    aggregationFunctions.contains("CONCAT_DISTINCT"),
                    aggregationFunctions.contains("STD_DEV"),
                    null,
                    aggregationMetadata.concatSeparator
            );
            recipeParams.values.add(gv);
        }

        // Fourth step, set the global count
        recipeParams.globalCount = params.global_count != null && params.global_count;
    }
}
