/*
 * Turns the settings of a distinct recipe into a creation payload plus warnings. Params names the
 * input and output datasets, the columns whose values define duplicate rows, and whether to add a
 * count. generateRecipeMetaPayload first runs validate, which checks the datasets and warns when
 * none of the named columns exist. It then resolves the input dataset again, keeps only the named
 * columns present in its schema, and serializes them as grouping keys with Gson. Warnings do not
 * stop generation, but a missing input dataset throws.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams.GroupingKey;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class AIDistinct extends AIRecipe {

    public static final String type = "distinct";

    /**
     * compute_count starts false, and column_distinct_values may be null, which getValidColumns
     * treats as no columns.
     */
    public static class Params extends AIRecipeParams {
        public Boolean compute_count = false;
        public List<String> column_distinct_values;
    }

    public Params params;

    /**
     * Turns a failed lookup of params.input_dataset into an IllegalArgumentException naming it, so
     * callers can rely on a non-null dataset.
     */
    @Nonnull
    private Dataset getInputFromParamsMandatory(List<Dataset> datasets, String contextProjectKey) {
        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
        if (dataset == null) {
            throw new IllegalArgumentException("Input dataset not found: " + params.input_dataset);
        }
        return dataset;
    }

    /**
     * Keeps the requested names that exist in the schema, in requested order and with any repeats;
     * a missing schema or a null request list gives an empty list. For example, a request of [id,
     * foo] on a schema with id and name gives [id].
     */
    private List<String> getValidColumns(Dataset dataset) {
        List<SchemaColumn> datasetSchemaColumns = dataset.getSchema() == null ? Collections.emptyList() : dataset.getSchema().columns;
        Set<String> datasetColumnNames = datasetSchemaColumns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        if (params.column_distinct_values == null) {
            return Collections.emptyList();
        }
        return params.column_distinct_values.stream().filter(datasetColumnNames::contains).collect(Collectors.toList());
    }

    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {

        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        List<CreationMessage> creationMessages = new ArrayList<>();

        // Validate input/output datasets
        params.checkSingleInputDataset(datasets, type, contextProjectKey);
        params.checkSingleOutputDataset(type);

        // Check that the column(s) used to filter duplicate rows are valid
        Dataset dataset = getInputFromParamsMandatory(datasets, contextProjectKey);
        List<String> validColumns = getValidColumns(dataset);
        // An empty result is only a warning, so a payload with no keys can still be produced.
        if (validColumns.isEmpty()) {
            creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, ts.translateNoContext(lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.DISTINCT.NO_COL_TO_FILTER",
                    "We were unable to determine which column(s) to use to filter duplicate rows")));
        }
        return creationMessages;
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        // Validation runs first, so a missing input dataset throws here before any payload work,
        // and its warnings travel with the result.
        metaCreation.messages = this.validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        DistinctRecipePayloadParams recipePayloadParams = new DistinctRecipePayloadParams();

        Dataset dataset = getInputFromParamsMandatory(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        List<String> validColumns = getValidColumns(dataset);

        recipePayloadParams.globalCount = params.compute_count;
        for (String c : validColumns) {
            GroupingKey key = new GroupingKey();
            key.column = c;
            recipePayloadParams.keys.add(key);
        }
        // Marks all columns selected when the kept count equals the schema's column count, e.g.
        // three kept names on a three-column schema; a null schema leaves the flag untouched.
        if (dataset.getSchema() != null && dataset.getSchema().columns.size() == validColumns.size()) {
            recipePayloadParams.selectAllColumns = true;
        }

        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(recipePayloadParams);

        return metaCreation;
    }
}
