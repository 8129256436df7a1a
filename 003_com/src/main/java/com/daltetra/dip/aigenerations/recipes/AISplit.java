/*
 * Converts a loosely filled set of split parameters into the payload of a split recipe.
 * generateRecipeMetaPayload first calls validate, which restores defaults, folds VALUE_RANGES into
 * VALUES and collects warnings for missing pieces without stopping. It then calls enrichParams,
 * which maps each output dataset name to its position in output_datasets and builds the split list
 * for the active mode, dropping column names that are absent from the input schema. The payload is
 * serialized with Gson next to the input and output names. validate has to run first, because
 * enrichParams calls equals on both sub-modes and has no branch for VALUE_RANGES.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.FilterSplitDesc;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.Mode;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage.Level.WARNING;
import static java.util.stream.Collectors.toList;

public class AISplit extends AIRecipe {
    /**
     * Recipe type string passed to the dataset-count checks in validate.
     */
    public static final String type = "split";

    /**
     * VALUE_RANGES is folded into VALUES with value_split_mode VALUE_RANGES by validate, so the
     * rest of the class never sees it. Range versus column-value splitting is then chosen by
     * value_split_mode alone.
     */
    public static enum SplitMode { RANDOM, VALUES, FILTERS, CENTILE, VALUE_RANGES }

    /**
     * enrichParams maps FULL_RANDOM to Mode.RANDOM and SUBSET_COLUMN_VALUES to
     * Mode.RANDOM_COLUMNS; only the second reads random_column_values.
     */
    public static enum RandomDispatchMode { FULL_RANDOM, SUBSET_COLUMN_VALUES }

    /**
     * One random share: ratio is copied unchanged into ShareSplitDesc.share, and output_dataset is
     * resolved to its output index, or to -1 when the name is not in output_datasets.
     */
    public class RandomDatasetRatio {
        public String output_dataset;
        public Float ratio;
    }

    /**
     * enrichParams maps COLUMN_VALUES to Mode.VALUES and VALUE_RANGES to Mode.RANGE.
     */
    public static enum ValueSplitMode { COLUMN_VALUES, VALUE_RANGES }

    public class DatasetValue {
        public String output_dataset;
        public String value;
    }

    /**
     * Both bounds are inclusive. A range with a null from is dropped by enrichParams, while a null
     * to leaves the range open above.
     */
    public class DatasetRange {
        public String output_dataset;
        public Integer from;
        public Integer to;
    }

    /**
     * ratio becomes the share of a centile split, and output_dataset is resolved to an index the
     * same way as for random ratios.
     */
    public class CentileDatasetRatio {
        public String output_dataset;
        public Float ratio;
    }

    /**
     * A single filter condition tied to the output that receives its rows. Each one becomes its
     * own FilterSplitDesc, so two conditions naming the same output yield two separate splits
     * rather than one combined filter.
     */
    public static class DatasetCondition extends FilterCondition {
        public String output_dataset;

        public DatasetCondition(String column, String type, String value,  String output_dataset) {
            super(column, type, value);
            this.output_dataset = output_dataset;
        }
    }

    /**
     * One flat parameter set for every mode. enrichParams reads only the fields that belong to
     * split_mode and its sub-mode and ignores the rest.
     */
    public static class Params extends AIRecipeParams {
        public SplitMode split_mode;

        /**
         * Like value_split_mode, this default is restored by validate when the input sets it
         * to null.
         */
        public RandomDispatchMode random_dispatch_mode = RandomDispatchMode.FULL_RANDOM;
        public List<String> random_column_values;
        public List<RandomDatasetRatio> random_dataset_ratios;

        public String value_split_column;
        public ValueSplitMode value_split_mode = ValueSplitMode.COLUMN_VALUES;
        public List<DatasetValue> split_dataset_values;
        public List<DatasetRange> split_dataset_ranges;

        public List<OrderingColumn> centile_sorted_columns;
        public List<CentileDatasetRatio> centile_dataset_ratios;

        /**
         * Besides the emptiness warning, validate checks these through FilterOperatorValidator.
         * enrichParams replaces a null list with an empty one.
         */
        public List<DatasetCondition> filters_dataset_conditions;
    }


    /**
     * Written as well as read: validate sets defaults and rewrites the mode, and enrichParams may
     * replace a null filter list.
     */
    public Params params;

    /**
     * Checks the input and output dataset counts, normalizes the modes, then adds one WARNING per
     * piece that is missing for the active mode. Missing values never end processing here.
     * split_mode itself must be non-null, since every check calls equals on it.
     */
    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {

        List<CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, type, contextProjectKey);
        params.checkMultipleOutputDatasets(type);

        // enrichParams calls equals on both sub-modes, so neither may stay null.
        if (params.value_split_mode == null) {
            params.value_split_mode = ValueSplitMode.COLUMN_VALUES;
        }
        if (params.random_dispatch_mode == null) {
            params.random_dispatch_mode = RandomDispatchMode.FULL_RANDOM;
        }

        // This runs before the checks below because they only test for VALUES. It sets
        // value_split_mode to VALUE_RANGES, so the ranges are what the split uses.
        if (params.split_mode.equals(SplitMode.VALUE_RANGES)) {
            params.split_mode = SplitMode.VALUES;
            params.value_split_mode = ValueSplitMode.VALUE_RANGES;
        }

        // A blank column only produces a warning. enrichParams still copies it into
        // recipeParams.column and, for ranges, into each condition's input.
        if (params.split_mode.equals(SplitMode.VALUES) && StringUtils.isBlank(params.value_split_column)) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine which column should be use to split your dataset"));
        }

        if (params.split_mode.equals(SplitMode.VALUES) && params.value_split_mode.equals(ValueSplitMode.COLUMN_VALUES) && (params.split_dataset_values == null || params.split_dataset_values.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine which data values we should use to split the dataset"));
        }

        if (params.split_mode.equals(SplitMode.VALUES) && params.value_split_mode.equals(ValueSplitMode.VALUE_RANGES) && (params.split_dataset_ranges == null || params.split_dataset_ranges.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine which data ranges we should use to split the dataset"));
        }

        if (params.split_mode.equals(SplitMode.RANDOM) && params.random_dispatch_mode.equals(RandomDispatchMode.FULL_RANDOM) && (params.random_dataset_ratios == null || params.random_dataset_ratios.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "There is currently no percentage ratio defined to randomly dispatch the data"));
        }

        // With SUBSET_COLUMN_VALUES, missing ratios and missing grouping columns both give this
        // same grouping-key warning.
        if (params.split_mode.equals(SplitMode.RANDOM) && params.random_dispatch_mode.equals(RandomDispatchMode.SUBSET_COLUMN_VALUES)
                && (params.random_dataset_ratios == null || params.random_dataset_ratios.isEmpty() || params.random_column_values == null || params.random_column_values.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine which column(s) should be use as a grouping key(s) for splitting the dataset values"));
        }

        if (params.split_mode.equals(SplitMode.CENTILE) && (params.centile_sorted_columns == null || params.centile_sorted_columns.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine which column(s) should be use to sort the dataset and compute percentiles on"));
        }

        if (params.split_mode.equals(SplitMode.CENTILE) && (params.centile_dataset_ratios == null || params.centile_dataset_ratios.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to determine the percentiles over which the dataset should be distributed"));
        }

        if (params.split_mode.equals(SplitMode.FILTERS) && (params.filters_dataset_conditions == null || params.filters_dataset_conditions.isEmpty())) {
            creationMessages.add(new CreationMessage(WARNING, "We were unable to set appropriate filter over which the dataset should be split"));
        }

        // Runs even for an empty list, and adds any operator problems to the same message list.
        if (params.split_mode.equals(SplitMode.FILTERS) && params.filters_dataset_conditions != null) {
            FilterOperatorValidator.validateFilterConditions(datasets, contextProjectKey, creationMessages, params.input_dataset, params.filters_dataset_conditions);
        }

        return creationMessages;
    }

    /**
     * Validation warnings are carried in messages but never block the payload; the payload holds
     * whatever enrichParams could build.
     */
    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext) {
        AIMetaCreation metaCreation = new AIMetaCreation();
        metaCreation.messages = this.validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        SplitRecipePayloadParams splitRecipePayloadParams = new SplitRecipePayloadParams();
        this.enrichParams(splitRecipePayloadParams, recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);

        // List.of rejects null elements, so input_dataset must be set by this point.
        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = params.output_datasets;
        metaCreation.payload = new Gson().toJson(splitRecipePayloadParams);

        return metaCreation;
    }

    /**
     * Fills recipeParams for the current split_mode. Outputs are referred to by their position in
     * output_datasets, and an unknown name becomes -1. If the input dataset cannot be found, it
     * returns before setting any field.
     */
    public void enrichParams(SplitRecipePayloadParams recipeParams, List<Dataset> datasets, String contextProjectKey) {
        Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
        if (dataset == null) {
            return;
        }
        Set<String> datasetColumnNames = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        // A name listed twice keeps its last position. Example: outputs [train, test] give
        // train->0 and test->1.
        Map<String, Integer> datasetNameToOutputIndex = new HashMap<>();
        for (int i = 0 ; i < params.output_datasets.size() ; i++) {
            datasetNameToOutputIndex.put(params.output_datasets.get(i), i);
        }
        // -1 means there is no default output; it is set for every mode.
        recipeParams.defaultOutputIndex = -1;

        if (this.params.split_mode.equals(SplitMode.RANDOM)) {
            recipeParams.mode = this.params.random_dispatch_mode.equals(RandomDispatchMode.SUBSET_COLUMN_VALUES) ? Mode.RANDOM_COLUMNS : Mode.RANDOM;
            if (recipeParams.mode.equals(Mode.RANDOM_COLUMNS)) {
                // Grouping columns that are not in the input schema are dropped without any
                // warning.
                recipeParams.randomColumns = this.params.random_column_values == null ? Collections.emptyList()
                        : this.params.random_column_values.stream().filter(datasetColumnNames::contains).collect(toList());
            }
            recipeParams.randomSplits = this.params.random_dataset_ratios == null ? Collections.emptyList()
                    : this.params.random_dataset_ratios.stream().map(rdr -> {
                        SplitRecipePayloadParams.ShareSplitDesc ret = new SplitRecipePayloadParams.ShareSplitDesc();
                        ret.share = rdr.ratio;
                        ret.outputIndex = datasetNameToOutputIndex.getOrDefault(rdr.output_dataset, -1);
                        return ret;
                    }).collect(toList());
            // Both random modes share this list, so randomColumnsSplits is also filled for plain
            // RANDOM.
            recipeParams.randomColumnsSplits = recipeParams.randomSplits;
        } else if (this.params.split_mode.equals(SplitMode.FILTERS)) {
            recipeParams.mode = Mode.FILTERS;
            if (this.params.filters_dataset_conditions == null) {
                this.params.filters_dataset_conditions = Collections.emptyList();
            }
            recipeParams.filterSplits = new ArrayList<>();
            for (DatasetCondition filter: this.params.filters_dataset_conditions) {
                // Each condition is resolved on its own as a one-element list, so each split holds
                // only the UI conditions for its own filter.
                List<FilterUiCondition> uiConditions = FilterOperatorValidator.getConditionsOperators(datasets, this.params.input_dataset, List.of(filter), contextProjectKey, logger);
                // The code below writes to filter.uiData without creating it, so it depends on
                // defaultSplit to provide both objects.
                FilterSplitDesc filterSplitDesc = FilterSplitDesc.defaultSplit();
                filterSplitDesc.outputIndex = datasetNameToOutputIndex.getOrDefault(filter.output_dataset, -1);
                filterSplitDesc.filter.uiData.mode = "&&";
                filterSplitDesc.filter.uiData.conditions = uiConditions;
                recipeParams.filterSplits.add(filterSplitDesc);
            }
            recipeParams.defaultOutputIndex = -1;
        } else if (this.params.split_mode.equals(SplitMode.CENTILE)) {
            recipeParams.mode = Mode.CENTILE;
            recipeParams.centileSplits = this.params.centile_dataset_ratios == null ? Collections.emptyList()
                    : this.params.centile_dataset_ratios.stream().map(cdr -> {
                SplitRecipePayloadParams.ShareSplitDesc shareSplitDesc = new SplitRecipePayloadParams.ShareSplitDesc();
                shareSplitDesc.outputIndex = datasetNameToOutputIndex.getOrDefault(cdr.output_dataset, -1);
                shareSplitDesc.share = cdr.ratio;
                return shareSplitDesc;
            }).collect(toList());
            // Sort columns missing from the schema are dropped, and the ratio list is built
            // independently of them.
            recipeParams.centileOrders = this.params.centile_sorted_columns == null ? Collections.emptyList()
                    : this.params.centile_sorted_columns.stream().filter(csc -> datasetColumnNames.contains(csc.column)).map(csc -> {
                SplitRecipePayloadParams.Order order = new SplitRecipePayloadParams.Order();
                order.column = csc.column;
                // Descending unless asc is explicitly true. Example: asc null gives desc true, and
                // asc true gives desc false.
                order.desc = csc.asc == null || !csc.asc;
                return order;
            }).collect(toList());
        } else if (this.params.split_mode.equals(SplitMode.VALUES)) {
            // The same column serves both modes: it is matched against values, or used as the
            // input of each range condition.
            recipeParams.mode = this.params.value_split_mode.equals(ValueSplitMode.COLUMN_VALUES) ? Mode.VALUES : Mode.RANGE;
            recipeParams.column = this.params.value_split_column;
            if (recipeParams.mode.equals(Mode.VALUES)) {
                // Each value becomes one ValueSplitDesc. The value is copied as given and is not
                // checked against the column's data.
                recipeParams.valueSplits = this.params.split_dataset_values == null ? Collections.emptyList()
                        : this.params.split_dataset_values.stream().map(sdv -> {
                    SplitRecipePayloadParams.ValueSplitDesc valueSplitDesc = new SplitRecipePayloadParams.ValueSplitDesc();
                    valueSplitDesc.outputIndex = datasetNameToOutputIndex.getOrDefault(sdv.output_dataset, -1);
                    valueSplitDesc.value = sdv.value;
                    return valueSplitDesc;
                }).collect(toList());
            } else {
                recipeParams.rangeSplits = this.params.split_dataset_ranges == null ? Collections.emptyList()
                        : this.params.split_dataset_ranges.stream().filter(sdr -> sdr.from != null).map(sdr -> {
                    SplitRecipePayloadParams.FilterSplitDesc filterSplitDesc = new SplitRecipePayloadParams.FilterSplitDesc();
                    filterSplitDesc.outputIndex = datasetNameToOutputIndex.getOrDefault(sdr.output_dataset, -1);
                    filterSplitDesc.filter = new FilterDesc();
                    filterSplitDesc.filter.uiData = new FilterDesc.FilterUiData();
                    filterSplitDesc.filter.uiData.mode = "&&";
                    filterSplitDesc.filter.uiData.conditions = new ArrayList<>();
                    FilterUiCondition from = new FilterUiCondition();
                    from.input = this.params.value_split_column;
                    // Example: column age with from 10 and to 20 gives age >= 10 && age <= 20;
                    // with to null, only age >= 10.
                    from.num = sdr.from;
                    from.operator = ">= [number]";
                    filterSplitDesc.filter.uiData.conditions.add(from);
                    if (sdr.to != null) {
                        FilterUiCondition to = new FilterUiCondition();
                        to.input = this.params.value_split_column;
                        to.num = sdr.to;
                        to.operator = "<= [number]";
                        filterSplitDesc.filter.uiData.conditions.add(to);
                    }
                    return filterSplitDesc;
                }).collect(toList());
            }
        }
    }

    /**
     * Passed to FilterOperatorValidator when filter conditions are resolved into UI conditions.
     */
    private static final DKULogger logger = DKULogger.getLogger(AISplit.class);
}
