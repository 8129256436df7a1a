/*
 * Static helpers for join-like recipes: checks that report which join-condition, selected or
 * pre-filter columns a replacement input schema lacks, a column-type comparison, and a suggester
 * of join conditions between two schemas. The check methods write into an
 * InputReplacementTestResult, which collects de-duplicated warning messages rather than failing.
 * The suggester scores every pair of joinable columns by normalized edit distance and turns the
 * closest pairs into matching conditions built by subclasses.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.verifier.LevenshteinMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

public class JoinLikeRecipeUtils {
    /**
     * The warning set is created lazily, so it stays null until the first warn, and identical
     * messages are stored once.
     */
    public static class InputReplacementTestResult {

        private HashSet<String> warningMessages;

        public void warn(String msg) {
            if (warningMessages == null) {
                warningMessages = new HashSet<>();
            }
            warningMessages.add(msg);
        }
    }

    /**
     * When the input is a join's right side its conditions' column2 is looked up, when it is the
     * left side column1; an input on both sides is checked both ways. Only conditions returned by
     * getJoinConditions are checked.
     */
    public static void checkJoinColumns(int virtualInputIndex, List<? extends JoinDescBase<?>> joins, InputReplacementTestResult ret, Schema newSchema) {
        for (JoinDescBase<? extends MatchingConditionBase> join : joins) {
            if (join.table2 == virtualInputIndex) {
                for (MatchingConditionBase cond : join.getJoinConditions()) {
                    if (newSchema.getColumn(cond.column2.name) == null) {
                        ret.warn("Dataset has no column '" + cond.column2.name + "' (used in join condition)");
                    }

                }
            }
            if (join.table1 == virtualInputIndex) {
                for (MatchingConditionBase cond : join.getJoinConditions()) {
                    if (newSchema.getColumn(cond.column1.name) == null) {
                        ret.warn("Dataset has no column '" + cond.column1.name + "' (used in join condition)");
                    }
                }
            }
        }
    }

    /**
     * In non-strict mode two integer types or two floating-point types match, but an integer and a
     * float do not, and neither do two identical non-numeric types.
     */
    public static boolean sameType(SchemaColumn col1, SchemaColumn col2, boolean strictTypeEquality) {
        if (col1 == null || col2 == null) {
            return false;
        }

        if (strictTypeEquality) {
            return col1.getType() == col2.getType();
        } else {
            return col1.getType().isInteger() && col2.getType().isInteger()
                    || col1.getType().isFloatingPoint() && col2.getType().isFloatingPoint();
        }
    }

    public static void checkSelectedColumns(int virtualInputIndex, List<ColumnDesc> selectedColumns, InputReplacementTestResult ret, Schema newSchema) {
        if (selectedColumns != null) {
            for (ColumnDesc col : selectedColumns) {
                // Only columns of this input are checked; a null list produces no warnings.
                if (col.table == virtualInputIndex && newSchema.getColumn(col.name) == null) {
                    ret.warn("Dataset has no column '" + col.name + "' (selected for output)");
                }
            }
        }
    }

    public static void checkPreFilterDescUtil(InputReplacementTestResult ret, Schema newSchema, FilterDesc preFilter)
            throws Exception {
        // Nothing to check when the filter would not filter anything.
        if (!FilterDescUtils.willFilter(preFilter)) {
            return;
        }
        // Warns for each variable the expression references that the new schema lacks, in SQL or
        // GREL mode alike.
        List<String> vars = GrelExpression.build(createGrelFilterExpression(preFilter)).getVariables();
        for (String var : vars) {
            if (newSchema.getColumn(var) == null) {
                ret.warn("Dataset has no column '" + var + "' (used in pre-filter)");
            }
        }
    }

    private static GrelExpression createGrelFilterExpression(FilterDesc preFilter) throws Exception {
        // SQL-mode filters use the SQL text from FilterDescUtils with the filter's variables
        // context; any other mode, or missing uiData, uses the GREL form.
        if (preFilter.uiData != null && "SQL".equals(preFilter.uiData.mode)) {
            return new GrelExpression(FilterDescUtils.getSQLExpression(preFilter), preFilter.expressionVariablesContext);
        } else {
            return FilterDescUtils.getGrelFilterExpression(preFilter);
        }
    }

    public static boolean checkSchemaEmptiness(Schema schema) {
        // True for a null schema as well as one with no columns.
        return schema == null || schema.getColumns().size() == 0;
    }

    public static abstract class JoinConditionsSuggester<M extends MatchingConditionBase, J extends JoinDescBase<M>> {

        /**
         * Walks pairs from closest to farthest and keeps those with normalized distance under 0.4,
         * up to MAX_SUGGESTED_JOIN_CONDITIONS; if none qualifies, the closest pair is tried.
         * Example: if the matcher reports 4 for customer_id and cust_id, 4/11 ≈ 0.36 qualifies.
         */
        public List<M> computeSuggestions(J join, Schema schema1, Schema schema2) {
            double joinConditionMatchThreshold = 0.4;
            List<M> suggestions = new ArrayList<>();
            List<ColumnSuggestionWithDistance<M>> columnPairs = buildColumnSuggestionsWithDistance(schema1, schema2);
            for (ColumnSuggestionWithDistance<M> candidate : columnPairs) {
                // The cap is checked before adding, and addSuggestion may add nothing, so it
                // counts only accepted suggestions.
                if (suggestions.size() >= JoinLikeRecipePayloadParams.MAX_SUGGESTED_JOIN_CONDITIONS) {
                    break;
                }
                if (candidate.distance < joinConditionMatchThreshold) {
                    addSuggestion(join, suggestions, candidate);
                }
            }
            // The fallback also goes through addSuggestion, so the list can still end empty when
            // the subclass offers no descriptor.
            if (suggestions.isEmpty() && !columnPairs.isEmpty()) {
                addSuggestion(join, suggestions, columnPairs.get(0));
            }
            return suggestions;
        }

        /**
         * Fills the subclass's descriptor with the two column names tagged by the join's table
         * indexes; pairs without a descriptor are dropped.
         */
        private void addSuggestion(J join, List<M> suggestions, ColumnSuggestionWithDistance<M> candidate) {
            SchemaColumn c1 = candidate.suggestion.leftCol;
            SchemaColumn c2 = candidate.suggestion.rightCol;
            ColumnDesc cd1 = new ColumnDesc(join.table1, c1.getName());
            ColumnDesc cd2 = new ColumnDesc(join.table2, c2.getName());
            Optional<M> suggestedMatchDesc = candidate.suggestedMatchDesc;
            if (suggestedMatchDesc.isPresent()) {
                M suggestion = suggestedMatchDesc.get();
                suggestion.column1 = cd1;
                suggestion.column2 = cd2;
                suggestions.add(suggestion);
            }
        }

        protected List<ColumnSuggestionWithDistance<M>> buildColumnSuggestionsWithDistance(Schema schema1, Schema schema2) {
            LevenshteinMatcher levenshteinMatcher = new LevenshteinMatcher(0, null, true);
            List<ColumnSuggestionWithDistance<M>> pairs = new ArrayList<>();
            schema1.columns.stream()
                .filter(this::isJoinableColumn)
                .forEach(c1 -> schema2.getColumns().stream()
                    .filter(this::isJoinableColumn)
                    .forEach(c2 -> {
                        // Dividing by the longer name's length makes distances comparable across
                        // name lengths.
                        double distance = levenshteinMatcher.computeMatch(c1.getName(), c2.getName()).distance;
                        distance /= Math.max(c1.getName().length(), c2.getName().length());
                        Optional<M> suggestedMatchDesc = suggestedMatchDesc(c1, c2);
                        pairs.add(new ColumnSuggestionWithDistance<>(distance, new ColumnSuggestion(c1, c2), suggestedMatchDesc));
                    }));
            // Ascending order puts the closest pair first, which the threshold loop and the
            // fallback in computeSuggestions rely on.
            pairs.sort(Comparator.comparingDouble(o -> o.distance));
            return pairs;
        }

        /**
         * Accepts every column by default; subclasses may narrow which columns get paired.
         */
        protected boolean isJoinableColumn(SchemaColumn schemaColumn) {
            return true;
        }

        /**
         * Returns the condition to suggest for a pair, or empty to reject it; addSuggestion then
         * sets its column1 and column2.
         */
        protected abstract Optional<M> suggestedMatchDesc(SchemaColumn col1, SchemaColumn col2);
    }
}
