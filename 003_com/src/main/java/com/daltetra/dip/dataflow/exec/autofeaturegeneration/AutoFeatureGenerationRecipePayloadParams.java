/*
 * Holds the JSON-bound settings of the feature generation recipe. These are the ordered input
 * datasets (index 0 is the primary one, later ones enrich it), relationships that link inputs by
 * index, the enabled features and the cutoff-time mode. validate checks inputs first, then
 * relationships with their join conditions, then time indexes and windows, and throws through
 * ErrorContext at the first rule broken. The Feature enum records each feature's kind, input
 * variable type and output schema type. The lookup methods filter the enabled features list by
 * those attributes.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.dataflow.common.VirtualInputBasedRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class AutoFeatureGenerationRecipePayloadParams extends VirtualInputBasedRecipePayloadParams<AutoFeatureGenerationRecipePayloadParams.InputDesc>{

    public AutoFeatureGenerationRecipePayloadParams() {
    }

    /**
     * Relationships refer to inputs by position in virtualInputs, so reordering inputs changes
     * which datasets a relationship joins.
     */
    public List<RelationshipDesc> relationships = new ArrayList<>();
    public List<Feature> features = new ArrayList<>();
    /**
     * The mode starts null; validateTimeWindows rejects a null mode only when there is more than
     * one input.
     */
    public CutoffTime cutoffTime = new CutoffTime();

    public static class CutoffTime {
        public CutoffTimeMode mode = null;

        public enum CutoffTimeMode {
            NONE,
            COLUMN
        }
    }

    @Override
    public InputDesc newInputDesc() {
        return new InputDesc();
    }

    /**
     * An empty input list raises an error here instead of returning null.
     */
    public AutoFeatureGenerationRecipePayloadParams.InputDesc getPrimaryDataset() {
        if (virtualInputs.isEmpty()) {
            throw ErrorContext.iae("The primary dataset is missing");
        }

        return virtualInputs.get(0);
    }

    /**
     * With more than one input this returns a subList view, so changes to it write through to
     * virtualInputs. With zero or one input it returns a fresh empty list. Example: inputs [a, b,
     * c] give [b, c].
     */
    public List<AutoFeatureGenerationRecipePayloadParams.InputDesc> getSecondaryDatasets() {
        int secondaryDatasetsCount = virtualInputs.size();

        if (secondaryDatasetsCount > 1) {
            return virtualInputs.subList(1, secondaryDatasetsCount);
        }
        return new ArrayList<>();
    }

    /**
     * Inputs are checked first, so every originLabel is set by the time relationship error
     * messages quote it.
     */
    @Override
    public void validate() {
        validateInputDatasets();
        validateRelationShips();
        validateTimeWindows();
    }

    private void validateInputDatasets() {
        validateTableDefinition();

        // Each input must carry an origin label; relationship errors name the datasets by it.
        for (InputDesc virtualInput : virtualInputs) {
            if (virtualInput.originLabel == null) {
                throw ErrorContext.iae("Invalid input definition. The origin label is missing");
            }
        }
    }

    public void validateRelationShips() {
        for (AutoFeatureGenerationRecipePayloadParams.RelationshipDesc relationship: relationships) {
            // Indexes are checked against the input count before use. With 2 inputs, only values
            // up to 1 pass this bound.
            if (relationship.table1 >= virtualInputs.size() || relationship.table2 >= virtualInputs.size()) {
                throw ErrorContext.iae("A relationship contains invalid input datasets");
            }

            // get the labels of the tables
            final String table1Name = virtualInputs.get(relationship.table1).originLabel;
            final String table2Name = virtualInputs.get(relationship.table2).originLabel;

            if (relationship.type == null) {
                throw ErrorContext.iaef("Please specify a type for the relationship between the input datasets '%s' and '%s'", table1Name, table2Name);
            }

            // A relationship needs a type and at least one join condition. Each condition is then
            // checked by validateJoinConditions.
            final List<JoinRecipePayloadParams.MatchingCondition> conditions = relationship.getJoinConditions();
            if (conditions == null || conditions.isEmpty()) {
                throw ErrorContext.iaef("Please specify at least one join condition between the input datasets '%s' and '%s'", table1Name, table2Name);
            }

            for(JoinRecipePayloadParams.MatchingCondition joinCondition: relationship.getJoinConditions()){
                validateJoinConditions(joinCondition);
            }
        }
    }

    public void validateTimeWindows() {
        // ensure the the primary dataset has a time index column if the cutoff mode is a select column
        if (cutoffTime.mode == AutoFeatureGenerationRecipePayloadParams.CutoffTime.CutoffTimeMode.COLUMN){
            if (StringUtils.isBlank(getPrimaryDataset().timeIndexColumn)){
                throw ErrorContext.iae("Primary dataset must have a time index column when cutoff time mode is 'column'");
            }
        }
        else if (cutoffTime.mode == null && virtualInputs.size() > 1){
            throw ErrorContext.iae("The cutoff time mode is missing");
        }

        else if (cutoffTime.mode == AutoFeatureGenerationRecipePayloadParams.CutoffTime.CutoffTimeMode.NONE && !virtualInputs.isEmpty()) {
            for(InputDesc virtualInput :virtualInputs) {
                if (virtualInput.timeIndexColumn != null && !virtualInput.timeIndexColumn.isEmpty()) {
                    // Time Index column is defined despite the cutoff mode being none => invalid
                    throw ErrorContext.iaef("Dataset %s cannot have a time index column if the cutoff time mode is none", virtualInput.name);
                }
            }
        }

        // the primary dataset does not have a cutoff time column but other enrichment datasets do have time index column
        // => invalid
        else if (virtualInputs.size() > 1
                && (virtualInputs.get(0).timeIndexColumn.isEmpty() || virtualInputs.get(0).timeIndexColumn == null)) {
            for (int i = 1; i < virtualInputs.size(); i++) {
                if (virtualInputs.get(i).timeIndexColumn != null && !virtualInputs.get(i).timeIndexColumn.isEmpty()) {
                    throw ErrorContext.iaef("Enrichment dataset %s cannot have a time index column if the primary " +
                            "dataset does not have a cutoff time column", virtualInputs.get(i).name);
                }
            }
        }

        // iterates over all input datasets
        for (InputDesc virtualInput: virtualInputs){

            // a time window requires a time index column
            if (!virtualInput.timeWindows.isEmpty() && StringUtils.isEmpty(virtualInput.timeIndexColumn))
                throw ErrorContext.iaef("Dataset %s cannot have a time window without a time index", virtualInput.name);

            // A window needs to at least 0 and strictly below from. Example: from 30, to 7 passes;
            // from 7, to 7 fails; from 7, to -1 fails.
            for(TimeWindow timeWindow: virtualInput.timeWindows){
                if ((timeWindow.to < 0) || (timeWindow.to >= timeWindow.from)) {
                    throw ErrorContext.iaef("Invalid time window, must be 0 <= to < from (invalid values from: %d, to: %d", timeWindow.from, timeWindow.to);
                }
            }
        }
    }

    /**
     * Each feature records whether it applies per row of one table (ENTITY), across a relationship
     * (RELATIONAL) or globally, plus the variable type of the column it reads, whether it returns
     * a number, and a short name and description.
     */
    public enum Feature {
        // one entry per row
        DAY_OF_MONTH(FeatureType.ENTITY, false, "day", "day of the month", VariableType.DATE),
        MONTH_OF_YEAR(FeatureType.ENTITY, false, "month", "month of the year", VariableType.DATE),
        YEAR(FeatureType.ENTITY, false, "year", "year", VariableType.DATE),
        DAY_OF_WEEK(FeatureType.ENTITY, false, "dow", "day of the week", VariableType.DATE),
        HOUR_OF_DAY(FeatureType.ENTITY, false, "hour", "hour of the day", VariableType.DATE),
        WEEK_OF_YEAR(FeatureType.ENTITY, false, "week", "week of the year", VariableType.DATE),

        CHARACTER_COUNT(FeatureType.ENTITY, true, "char_count", "character count", VariableType.TEXT),
        WORD_COUNT(FeatureType.ENTITY, true, "word_count", "word count", VariableType.TEXT),

        // one entry per link between two tables
        MIN(FeatureType.RELATIONAL, true, "min", "minimum value", VariableType.NUMERIC),
        MAX(FeatureType.RELATIONAL, true, "max", "maximum value", VariableType.NUMERIC),
        /**
         * COUNT has no input variable type. Only getAllFeaturesForVariableType(null) can return
         * it; getFeaturesForType never does.
         */
        COUNT(FeatureType.GLOBAL, true, "count", "count", null),
        DISTINCT(FeatureType.RELATIONAL, true, "distinct", "count of distinct values", VariableType.CATEGORY),
        SUM(FeatureType.RELATIONAL, true, "sum", "sum", VariableType.NUMERIC),
        AVG(FeatureType.RELATIONAL, true, "avg", "average", VariableType.NUMERIC);
        ;

        final FeatureType featureType;
        final boolean returnsNumericalValue;
        final String shortName;
        public final VariableType inputVariableType;
        public final String description;

        Feature(FeatureType featureType, boolean returnsNumericalValue, String shortName, String description, VariableType inputVariableType) {
            this.featureType = featureType;
            this.returnsNumericalValue = returnsNumericalValue;
            this.shortName = shortName;
            this.description = description;
            this.inputVariableType = inputVariableType;
        }

        /**
         * Maps a feature to the column type it produces from the input column's type. Example: SUM
         * over a column whose type reports isInteger gives BIGINT; SUM over DOUBLE stays DOUBLE;
         * MAX over any type keeps that type.
         */
        Type getSchemaTypeForFeature(Type inputColumnType) {
            switch(this) {
                case WEEK_OF_YEAR:
                case HOUR_OF_DAY:
                case YEAR:
                case DAY_OF_WEEK:
                case MONTH_OF_YEAR:
                case DAY_OF_MONTH:
                    return Type.BIGINT;
                case AVG:
                    return Type.DOUBLE;
                case MIN:
                case MAX:
                    return inputColumnType;
                case SUM:
                    // sums of integers and booleans are widened to BIGINT
                    return inputColumnType.isInteger() || inputColumnType == Type.BOOLEAN ? Type.BIGINT : inputColumnType;
                case CHARACTER_COUNT:
                case WORD_COUNT:
                case COUNT:
                case DISTINCT:
                    return Type.BIGINT;
                // Every current constant has a case above, so this is reached only for a constant
                // added later without one.
                default:
                    throw new IllegalArgumentException("Unknown feature " + this);
            }
        }
    }

    public enum FeatureType {
        ENTITY,
        RELATIONAL,
        GLOBAL
    }

    /**
     * Cardinality of a relationship, read from table1 to table2.
     */
    public enum RelationshipType {
        ONE_TO_ONE,
        ONE_TO_MANY,
        MANY_TO_ONE
    }

    /**
     * Links two inputs by their index in virtualInputs, with join conditions in on.
     */
    public static class RelationshipDesc {
        public RelationshipDesc() {
        }

        public int table1;
        public int table2;
        /**
         * May be null until set; validation rejects a relationship without a type.
         */
        public @Nullable RelationshipType type;
        public List<JoinRecipePayloadParams.MatchingCondition> on = new ArrayList<>();

        public List<JoinRecipePayloadParams.MatchingCondition> getJoinConditions() {
            return on;
        }

        /**
         * Builds new conditions with column1 and column2 swapped and the same type, giving the
         * join read from table2 to table1. The on list is left unchanged.
         */
        public List<JoinRecipePayloadParams.MatchingCondition> reverseConditions(){
            List<JoinRecipePayloadParams.MatchingCondition> reversedConditions = new ArrayList<>();

            for(JoinRecipePayloadParams.MatchingCondition condition: this.on){
                JoinRecipePayloadParams.MatchingCondition reversedCondition = new JoinRecipePayloadParams.MatchingCondition();
                reversedCondition.column1 = condition.column2;
                reversedCondition.column2 = condition.column1;
                reversedCondition.type = condition.type;
                reversedConditions.add(reversedCondition);

            }
            return reversedConditions;
        }
    }

    /**
     * Per-input settings added to the join-style input: an optional time index column, the columns
     * chosen for computations, and the time windows, which require that index.
     */
    public static class InputDesc extends JoinInputDescBase {
        public InputDesc() {
        }

        public String timeIndexColumn;
        public List<Column> selectedColumns = new ArrayList<>();
        public List<TimeWindow> timeWindows = new ArrayList<>();

        public List<Column> getSelectedColumns() { return selectedColumns; }
        public void setColumns(List<Column> columnsForComputations) { this.selectedColumns = columnsForComputations; }
    }

    public static class Column {
        public Column(String name, VariableType variableType) {
            this.name = name;
            this.variableType = variableType;
        }
        public String name;

        public VariableType variableType;
    }


    /**
     * A column side is valid only when present, has a name with non-whitespace text, and points at
     * a valid table index.
     */
    protected boolean isValidColumnDesc(ColumnDesc cd) {
        return cd != null && !StringUtils.isBlank(cd.name)
                && isValidTableIndex(cd.table);
    }

    /**
     * The type is checked first, then both column sides, and only then must the type be EQ. A
     * condition with a blank column therefore fails on its columns even when its type is not EQ.
     */
    public void validateJoinConditions(JoinRecipePayloadParams.MatchingCondition joinCondition) {
        if (joinCondition.type == null) {
            throw ErrorContext.iae("Invalid matching condition.");
        }
        if (isValidColumnDesc(joinCondition.column1) && isValidColumnDesc(joinCondition.column2)) {
            if (joinCondition.type != JoinRecipePayloadParams.MatchingType.EQ) {
                throw ErrorContext.iae("Only equality join types are allowed");
            }
        }
        else {
            throw ErrorContext.iae("Invalid column in matching conditions.");
        }
    }

    /**
     * Appends all fourteen features. Calling it on a list that already has entries adds
     * duplicates.
     */
    public void initializeFeatures() {
        features.addAll(Arrays.asList(
            Feature.COUNT, Feature.AVG, Feature.MAX, Feature.MIN, Feature.SUM, Feature.DISTINCT,

            Feature.DAY_OF_MONTH, Feature.DAY_OF_WEEK, Feature.MONTH_OF_YEAR, Feature.HOUR_OF_DAY,
            Feature.WEEK_OF_YEAR, Feature.YEAR, Feature.CHARACTER_COUNT, Feature.WORD_COUNT
        ));
    }

    /**
     * Replaces any existing relationships with a single one from input 0 to input 1. It has no
     * type and no conditions, so validate rejects it until both are filled in.
     */
    public void initializeRelationshipDesc() {
        RelationshipDesc relationship = new RelationshipDesc();
        relationship.table1 = 0;
        relationship.table2 = 1;
        relationships = Lists.newArrayList(relationship);
    }

    public List<Feature> getRelationalFeaturesForType(VariableType variableType) {
        return getFeaturesForType(variableType, FeatureType.RELATIONAL);
    }

    public List<Feature> getEntityFeaturesForType(VariableType variableType) {
        return getFeaturesForType(variableType, FeatureType.ENTITY);
    }

    /**
     * Objects.equals lets a null type match features with no input type, such as COUNT.
     */
    public List<Feature> getAllFeaturesForVariableType(@Nullable VariableType variableType) {
        return features.stream()
                .filter(feature -> Objects.equals(variableType, feature.inputVariableType))
                .collect(Collectors.toList()
        );
    }

    /**
     * Filters the enabled features, not the whole enum, by both kind and input type. variableType
     * is dereferenced, so it must not be null.
     */
    public List<Feature> getFeaturesForType(VariableType variableType, FeatureType featureType) {
        return features.stream()
                .filter(feature -> featureType.equals(feature.featureType) && variableType.equals(feature.inputVariableType))
                .collect(Collectors.toList());
    }
}
