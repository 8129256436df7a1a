/*
 * Applies a filter's aggregation constraints to pivot results, either as a per-bin keep mask along
 * one axis or by clearing flags in a multi-axis cell mask. Both paths turn coordinates into an
 * evaluated aggregation value through the inherited helpers, with non-selected axes pinned to
 * their total bins, and then test that value against every constraint clause. The multi-axis path
 * only ever clears flags in outcome.keptCells, so a caller can run it after other filters on the
 * same outcome.
 */
package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AggregationConstraintFilterEvaluator extends AbstractAggregationModeEvaluator {

    static boolean[] evaluateMonoAxis(
            RowFilter aggFilter,
            List<AxisElt>[] evalAxisLabels,
            DataTensor<?> evaluationTensor,
            LongDataTensor evaluationCounts,
            int axisIdx) {
        List<ChartFilter.AggregationConstraintExpression> constraints = getAggregationFilterConstraints(aggFilter);
        // The count argument is ignored here: only the evaluated value decides, and total bins are
        // kept by applyMonoAxisFilter before this callback runs.
        return applyMonoAxisFilter(evalAxisLabels, evaluationTensor, evaluationCounts, axisIdx, (keepAxisBins, bin, axisValue, aggregationValue, nonNullCount) -> {
            keepAxisBins[bin] = evaluateConstraintClauses(constraints, aggregationValue);
        });
    }

    static void evaluateMultiAxis(
            RowFilter aggregationFilter,
            AggregationFilterEvaluator.TensorAggregationFiltersOutcome outcome,
            PivotTableTensorResponse response,
            DataTensor<?> evaluationTensor,
            List<Integer> selectedAxisIdxs) {
        // An axis with no total label gets -1 here, which makes every tuple evaluation on that
        // axis fail and the tuple be discarded.
        int[] totalBins = AggregationConstraintFilterEvaluator.findTotalBins(response.axisLabels);
        int[] evalCoordinates = new int[response.axisLabels.length];
        // Keep decision cached per tuple of selected axes
        Map<String, Boolean> tupleKeyToKeep = new HashMap<>();
        List<ChartFilter.AggregationConstraintExpression> constraints = getAggregationFilterConstraints(aggregationFilter);

        for (int loc = 0; loc < outcome.keptCells.length; loc++) {
            // Cells already removed by earlier filters are skipped, so removals are never undone.
            if (!outcome.keptCells[loc]) {
                continue;
            }
            int[] coordinates = response.counts.getCoordinates(loc);
            // Unlike the mono-axis path, cells lying on a total label of any selected axis are
            // always dropped.
            if (AggregationConstraintFilterEvaluator.hasTotalInSelectedAxes(coordinates, selectedAxisIdxs, response.axisLabels)) {
                outcome.keptCells[loc] = false;
                continue;
            }
            // Key lists only the selected axes, for example axes [0, 2] at coordinates [3, 5, 1]
            // give "0:3|2:1", so all cells sharing those bins reuse one decision.
            String tupleSignature = AggregationConstraintFilterEvaluator.buildTupleKeyFromCoordinates(coordinates, selectedAxisIdxs);
            Boolean tupleKeep = tupleKeyToKeep.get(tupleSignature);
            if (tupleKeep == null) {
                boolean coordinateExists = AggregationConstraintFilterEvaluator.resolveEvalCoordinates(coordinates, selectedAxisIdxs, totalBins, evalCoordinates);
                // An unresolved coordinate discards the tuple; an out-of-range or empty cell
                // yields NaN, which passes only NOT_DEFINED clauses.
                tupleKeep = coordinateExists && AggregationConstraintFilterEvaluator.evaluateConstraintClauses(constraints, AggregationConstraintFilterEvaluator.getEvaluatedAggregationValue(evaluationTensor, evalCoordinates));
                tupleKeyToKeep.put(tupleSignature, tupleKeep);
            }
            if (!tupleKeep) {
                outcome.keptCells[loc] = false;
            }
        }
    }

    static List<ChartFilter.AggregationConstraintExpression> getAggregationFilterConstraints(RowFilter aggFilter) {
        ChartFilter.AggregationFilterOptions options = AggregationFilterEvaluator.getAggregationFilterOptions(aggFilter);
        // Missing options give null, which evaluateConstraintClauses treats as keep everything.
        return options == null ? null : options.constraints;
    }

    public static boolean evaluateConstraintClauses(List<ChartFilter.AggregationConstraintExpression> constraints, double aggregationValue) {
        // Clauses are combined with AND: the first failing clause rejects the value.
        if (constraints == null || constraints.isEmpty()) {
            return true;
        }
        for (ChartFilter.AggregationConstraintExpression clause : constraints) {
            if (!evaluateConstraintClause(clause, aggregationValue)) {
                return false;
            }
        }
        return true;
    }

    private static boolean evaluateConstraintClause(ChartFilter.AggregationConstraintExpression clause, double value) {
        // A null clause or operator rejects the value, and therefore the whole bin or tuple.
        if (clause == null || clause.operator == null) {
            return false;
        }

        // NaN and both infinities count as undefined.
        boolean defined = !Double.isNaN(value) && !Double.isInfinite(value);
        if (clause.operator == ChartFilter.AggregationConstraintOperator.DEFINED) {
            return defined;
        }
        if (clause.operator == ChartFilter.AggregationConstraintOperator.NOT_DEFINED) {
            return !defined;
        }
        // Every comparison operator rejects undefined values.
        if (!defined) {
            return false;
        }

        return switch (clause.operator) {
            case GREATER_THAN -> value > clause.value1;
            case GREATER_OR_EQUAL_THAN -> value >= clause.value1;
            case LOWER_THAN -> value < clause.value1;
            case LOWER_OR_EQUAL_THAN -> value <= clause.value1;
            case EQUALS -> value == clause.value1;
            case NOT_EQUALS -> value != clause.value1;
            case BETWEEN -> {
                // Bounds are reordered, so value1 = 10 and value2 = 2 give the inclusive range [2,
                // 10]; NOT_BETWEEN keeps values strictly outside it.
                double min = Math.min(clause.value1, clause.value2);
                double max = Math.max(clause.value1, clause.value2);
                yield value >= min && value <= max;
            }
            case NOT_BETWEEN -> {
                double min = Math.min(clause.value1, clause.value2);
                double max = Math.max(clause.value1, clause.value2);
                yield value < min || value > max;
            }
            // Any operator outside the listed cases throws rather than silently keeping or
            // dropping.
            default -> throw ErrorContext.iaef("Unsupported aggregation filter operator %s", clause.operator);
        };
    }
}
