/*
 * Holds the shared parts of an AI-generated recipe: small holders that a generated payload is read
 * into (sort keys, aggregations, filter clauses), dataset-name checks that throw a coded error
 * when the payload names no usable input or output, and a check that turns unsupported
 * aggregations into warning messages. Subclasses implement generateRecipeMetaPayload and override
 * one form of validate. The two validate forms call each other, so the overridden one ends the
 * chain. postValidate is a hook over the generated JSON that passes by default. Aggregation checks
 * fetch engine capabilities again on each call, so no state is shared between recipes.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.sql.SQLAggregateAbility;
import com.daltetra.dip.sql.SQLAggregateType;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AIRecipe {

    /**
     * Sort key of a generated recipe; asc is stored boxed, but the constructor only takes a
     * primitive, so a value set through it is never null.
     */
    public static class OrderingColumn {
        public String column;
        public Boolean asc;

        public OrderingColumn(String column, boolean asc) {
            this.column = column;
            this.asc = asc;
        }
    }

    /**
     * One aggregation request; function holds a name such as SUM or COUNT_DISTINCT that
     * validateAggregationFunctions maps to an engine aggregate type, and the constructor leaves
     * concatSeparator unset.
     */
    public static class Aggregation {
        public String column;
        public String function;
        public String concatSeparator;

        public Aggregation(String column, String function) {
            this.column = column;
            this.function = function;
        }
    }

    /**
     * One filter clause from the payload; type is an operator name such as EQUALS or CONTAINS, and
     * value is either a literal or, when it exactly equals a column name of the input dataset, a
     * reference to that column (see FilterOperatorValidator).
     */
    public static class FilterCondition {
        public String column;
        public String type;
        public String value;

        public FilterCondition(String column, String type, String value) {
            this.column = column;
            this.type = type;
            this.value = value;
        }
    }

    public String type;

    /**
     * Dataset names from a generated payload, in single and list forms; each recipe calls the
     * checks for the form it needs, and each check throws CodedRuntimeException with the
     * creation-from-text code on its first failure.
     */
    public static class AIRecipeParams {
        public List<String> input_datasets;
        public String input_dataset;
        public List<String> output_datasets;
        public String output_dataset;

        /**
         * Linear scan that returns the first dataset whose smart name for the context project
         * equals the given name, or null when none does; a null name never matches, since equals
         * is called on the dataset side.
         */
        public static Dataset getDataset(List<Dataset> datasets, String inputDataset, String contextProjectKey) {
            for (Dataset d : datasets) {
                if (d.getSmartName(contextProjectKey).equals(inputDataset)) {
                    return d;
                }
            }
            return null;
        }

        /**
         * Keeps the order and duplicates of inputDatasets and drops unknown names; for example
         * inputs [a, x, a] against datasets named a and b give [a, a]. The known names go into a
         * set first, so each lookup is constant time.
         */
        public static List<String> getValidDatasetNames(List<Dataset> datasets, List<String> inputDatasets,
                String contextProjectKey) {
            List<String> ret = new ArrayList<>();
            Set<String> datasetsName = datasets.stream().map(d -> d.getSmartName(contextProjectKey))
                    .collect(Collectors.toSet());

            for (String name : inputDatasets) {
                if (datasetsName.contains(name)) {
                    ret.add(name);
                }
            }

            return ret;
        }
        
        public void checkSingleInputDataset(List<Dataset> datasets, String type, String contextProjectKey) throws CodedRuntimeException {
            // Blank covers null, empty and whitespace-only names, so a missing field gets the
            // first error and a name that matches no dataset gets the second.
            if (StringUtils.isBlank(input_dataset)) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                    type + " recipe requires one input dataset to work" );
            } else {
                Dataset d = AIRecipeParams.getDataset(datasets, input_dataset, contextProjectKey);
                if (d == null) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                        "Provided input dataset is not part of the selected datasets: " + input_dataset);
                }
            }
        }
        public void checkMultipleInputDatasets(List<Dataset> datasets, String type, String contextProjectKey) throws CodedRuntimeException {
            // A null list fails here, while an empty list passes this test and fails below because
            // no name survives filtering; a list such as [x] with no dataset named x also gets the
            // second error.
            if (input_datasets == null) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                    type + " recipe  requires at least one input dataset to be defined");
            } else {
                List<String> validDatasets = AIRecipeParams.getValidDatasetNames(datasets, input_datasets, contextProjectKey);
                if (validDatasets.isEmpty()) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                        type + " recipe requires at least one valid input dataset to work");
                }
            }
        }
        public void checkSingleOutputDataset(String type) throws CodedRuntimeException {
            if (StringUtils.isBlank(output_dataset)) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                    type + " recipe requires one output dataset to be defined");
            }
        }
        public void checkMultipleOutputDatasets(String type) throws CodedRuntimeException {
            // Unlike the input check, an empty list already fails here; the names are not checked
            // against any dataset.
            if (output_datasets == null || output_datasets.isEmpty()) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE,
                    type + " recipe requires at least one output dataset to be defined");
            }
        }
    }

    /**
     * Builds a new service on every call and reads the aggregate abilities from
     * makeDSSBasedEngineStatus; each ability records which column kinds an aggregate accepts and
     * whether it can be used in a window.
     */
    private Map<SQLAggregateType, SQLAggregateAbility> getAggregationCapabilities() {
        VisualSQLRecipesBaseService visualSQLRecipesBaseService = new VisualSQLRecipesBaseService();
        return visualSQLRecipesBaseService.makeDSSBasedEngineStatus().aggregabilities;
    }

    public void validateAggregationFunctions(List<CreationMessage> creationMessages, List<Aggregation> aggregations,
                                             Dataset dataset, boolean windowRecipeAggregation, String lang) {
        // Delegates to the four-argument form.
        validateAggregationFunctions(creationMessages, aggregations, dataset, windowRecipeAggregation);
    }

    public void validateAggregationFunctions(List<CreationMessage> creationMessages, List<Aggregation> aggregations,
                                             Dataset dataset, boolean windowRecipeAggregation) {
        // Capabilities are fetched once per call, not once per aggregation.
        Map<SQLAggregateType, SQLAggregateAbility> aggregationCapabilities = getAggregationCapabilities();
        // Maps each schema column name to its type; Collectors.toMap throws IllegalStateException
        // if two columns share a name.
        Map<String, Type> datasetColumnNameToSchemaColumn = dataset.getSchema().columns.stream().collect(Collectors.toMap(SchemaColumn::getName, SchemaColumn::getType));
        // Aggregations on columns missing from the schema, or with no function, are skipped
        // without a message. Each remaining one yields at most one warning, checked in this order:
        // unknown function, type mismatch, window use.
        aggregations.stream()
                    .filter(agg -> datasetColumnNameToSchemaColumn.containsKey(agg.column) && agg.function != null)
                    .forEach(agg -> {
            // For example COUNT_DISTINCT maps to DISTINCT and STD_DEV to STDDEV; any name outside
            // the switch gives null and the unsupported-function warning.
            SQLAggregateType aggType = getSQLAggregateTypeFromComputationFunction(agg.function);
            if (aggType == null) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("The following aggregation function %s is not currently supported on the column %s", agg.function, agg.column)));
                return;
            }

            SQLAggregateAbility ability = aggregationCapabilities.get(aggType);
            Type columnType = datasetColumnNameToSchemaColumn.get(agg.column);
            if (!isDataTypeCompatibleWithAggregationFunction(columnType, ability)) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("The following column %s has the wrong data type and can't be aggregated using the function %s", agg.column, agg.function)));
            } else if (!ability.usableInWindow && windowRecipeAggregation) {
                creationMessages.add(new CreationMessage(CreationMessage.Level.WARNING, String.format("The following column aggregation function %s can't be computed with the recipe suggested", agg.function)));
            }
        });
    }

    private boolean isDataTypeCompatibleWithAggregationFunction(Type columnType, SQLAggregateAbility ability) {
        // True when at least one clause pairs the column's kind with an ability flag that is set;
        // a type that is neither numeric, boolean, temporal nor string is never compatible. For
        // example a numeric column fails with an aggregate whose numerics flag is false, unless
        // another clause holds.
        return (columnType.isNumeric() && ability.numerics) ||
               (columnType.equals(Type.BOOLEAN) && ability.booleans) ||
               (columnType.isTemporal() && ability.dates) ||
               (columnType.equals(Type.STRING) && ability.strings);
    }

    private SQLAggregateType getSQLAggregateTypeFromComputationFunction(String cf) {
        // Exact, case-sensitive match on the payload's function names; the caller filters out a
        // null function first, since switching on a null string throws NullPointerException.
        switch (cf) {
            case "AVG":
                return SQLAggregateType.AVG;
            case "LAG":
                return SQLAggregateType.LAG;
            case "MAX":
                return SQLAggregateType.MAX;
            case "MIN":
                return SQLAggregateType.MIN;
            case "SUM":
                return SQLAggregateType.SUM;
            case "LAST":
                return SQLAggregateType.LAST;
            case "LEAD":
                return SQLAggregateType.LEAD;
            case "COUNT":
                return SQLAggregateType.COUNT;
            case "COUNT_DISTINCT":
                return SQLAggregateType.DISTINCT;
            case "FIRST":
                return SQLAggregateType.FIRST;
            case "CONCAT":
                return SQLAggregateType.CONCAT;
            case "CONCAT_DISTINCT":
                return SQLAggregateType.CONCAT_DISTINCT;
            case "STD_DEV":
                return SQLAggregateType.STDDEV;
            case "RETRIEVE":
                return SQLAggregateType.RETRIEVE;
            case "LAG_DIFF":
                return SQLAggregateType.LAG_DIFF;
            case "LEAD_DIFF":
                return SQLAggregateType.LEAD_DIFF;
            default:
                return null;
        }
    }

    /**
     * Each recipe overrides one of the two forms of validate; lang names the user's language for
     * the messages.
     */
    protected List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {
        // Passes a null language to the three-argument form.
        return validate(datasets, contextProjectKey, null);
    }

    protected List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        // Falls back to the two-argument form without the language.
        return validate(datasets, contextProjectKey);
    }

    /**
     * Checks the generated payload; returns an error text, or null when it passes.
     */
    public String postValidate(String jsonCreationPayload) {
        return null;
    }

    /**
     * Subclasses build the recipe creation payload from the generation context; any exception they
     * throw propagates to the caller.
     */
    public abstract AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext context) throws Exception;
}
