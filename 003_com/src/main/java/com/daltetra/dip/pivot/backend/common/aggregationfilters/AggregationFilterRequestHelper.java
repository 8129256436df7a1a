/*
 * Sorts a pivot request's filters into active aggregation filters and row filters, checks that the
 * aggregation filters fit the request type, and derives from a tensor request a second request
 * that evaluates those filters. validateAggregationFilters first picks the request to check
 * against and its axis count, then checks each filter's options, aggregation and mode.
 * buildTensorAggregationFiltersEvaluationRequest keeps the row filters and replaces the main
 * aggregations with the filters' own aggregations. It asks for sub totals when
 * requiresSubTotalsForTensorAggregationFiltersEvaluationRequest finds a filter whose axes don't
 * span every request axis. All methods are static and share no state.
 */
package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersRequest;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class AggregationFilterRequestHelper {
    private AggregationFilterRequestHelper() {}

    /**
     * Extract active aggregation filters from a pivot table request.
     */
    public static List<RowFilter> getAggregationFilters(PivotTableRequest request) {
        List<RowFilter> aggregationFilters = new ArrayList<>();
        if (request.filters == null) return aggregationFilters;
        for (RowFilter filter : request.filters) {
            // Only filters that are both active and aggregation filters are returned, in request
            // order. Inactive aggregation filters are skipped here and by getRowFilters too, so
            // they drop out of any request built from both.
            if (filter.active && filter.isAggregationFilter()) {
                aggregationFilters.add(filter);
            }
        }
        return aggregationFilters;
    }

    /**
     * Extract the non-aggregation (row) filters from a pivot table request.
     */
    public static List<RowFilter> getRowFilters(PivotTableRequest request) {
        List<RowFilter> rowFilters = new ArrayList<>();
        if (request.filters == null) return rowFilters;
        for (RowFilter filter : request.filters) {
            // Unlike getAggregationFilters, the active flag is not checked here, so inactive row
            // filters are kept as they are.
            if (!filter.isAggregationFilter()) {
                rowFilters.add(filter);
            }
        }
        return rowFilters;
    }

    /**
     * Build, for a given tensor request, an evaluation request.
     *
     * The returned request contains:
     *   - All the row (non-aggregation) filters of the original request.
     *   - All the aggregation filters' aggregations as main aggregations.
     *
     * There are no side requests of any kind.
     */
    public static PivotTableTensorRequest buildTensorAggregationFiltersEvaluationRequest(PivotTableTensorRequest request,
                                                                                         boolean useOriginalSortType) {
        // All edits below are made on the object JSON.deepCopy returns. The sub totals flag and
        // the filter aggregations are read from the passed request instead.
        var evalRequest = (PivotTableTensorRequest) JSON.deepCopy(request);
        // Only row filters remain, so the aggregation filters being evaluated take no part in the
        // evaluation's own row selection.
        evalRequest.filters = getRowFilters(evalRequest);
        // Side requests, main aggregations and post prune limits are emptied, so the result
        // carries only the filter aggregations appended at the end.
        evalRequest.sideRequests.clear();
        evalRequest.aggregations.clear();
        evalRequest.postPruneLimits.clear();
        evalRequest.computeSubTotals = requiresSubTotalsForTensorAggregationFiltersEvaluationRequest(request);
        // Every axis gets the same fixed sort and pruning settings, whatever the original request
        // asked for. A missing sortPrune is created first so the assignments below can't hit a
        // null.
        for (AxisDef axis : evalRequest.axes) {
            if (axis.sortPrune == null) {
                axis.sortPrune = new AxisSortPrune();
            }
            if (useOriginalSortType) {
                axis.sortPrune.sortType = AxisSortPrune.SortType.ORIGINAL;
            } else {
                axis.sortPrune.sortType = AxisSortPrune.SortType.NATURAL;
                axis.sortPrune.sortAscending = true;
            }
            axis.sortPrune.maxValues = 0L;
            axis.sortPrune.generateOthersCategory = false;
        }
        // Aggregations are appended in the order getAggregationFilters returns the active filters,
        // so aggregation i of the result belongs to the i-th active aggregation filter. Each
        // filter must have non-null options here, which validateAggregationFilters demands.
        for (RowFilter aggregationFilter : getAggregationFilters(request)) {
            Aggregation filterAggregation = (Aggregation) JSON.deepCopy(getAggregationFilterOptions(aggregationFilter).aggregation);
            evalRequest.aggregations.add(filterAggregation);
        }
        return evalRequest;
    }

    /**
     * Whether the evaluation request built from a tensor request must
     * include the sub total cells needed by aggregation filters.
     *
     * Zero and one axis requests never need sub totals. For larger tensors,
     * sub totals are required when a filter lacks options, axes definition
     * or mode, or when the axes it depends on don't cover all the request axes.
     */
    public static boolean requiresSubTotalsForTensorAggregationFiltersEvaluationRequest(PivotTableTensorRequest request) {
        // Example: with three axes, one CONSTRAINT filter on axes [0, 2] covers two distinct axes,
        // fewer than three, so the result is true. With [0, 1, 2] it is false.
        int axisCount = request.axes.length;
        if (axisCount <= 1) return false;

        for (RowFilter aggregationFilter : getAggregationFilters(request)) {
            ChartFilter.AggregationFilterOptions options = getAggregationFilterOptions(aggregationFilter);
            // An incomplete filter is treated as needing sub totals rather than failing here.
            if (
                    options == null
                    || options.axesDef == null
                    || options.mode == null
            ) return true;
            // Filters in any mode other than CONSTRAINT or TOP_LEAST never force sub totals; the
            // loop just moves on.
            if (options.mode == ChartFilter.AggregationFilterMode.CONSTRAINT) {
                if (requiresSubTotalsForConstraint(axisCount, options.axesDef.constraintAxisIndexes)) {
                    return true;
                }
            } else if (options.mode == ChartFilter.AggregationFilterMode.TOP_LEAST) {
                if (requiresSubTotalsForTopLeast(
                            axisCount,
                            options.axesDef.rankingAxisIdx,
                            options.axesDef.partitionAxisIndexes
                        )
                    ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean requiresSubTotalsForConstraint(int axisCount, List<Integer> constraintAxisIndexes) {
        // Missing constraint axes require sub totals.
        if (constraintAxisIndexes == null) return true;
        // No constraint axis at all: no sub totals needed.
        if (constraintAxisIndexes.isEmpty()) return false;
        // Example: axisCount 3 and indexes [1, 1, 4] normalize to {1}, so 1 < 3 and sub totals are
        // needed.
        return countNormalizedAxes(constraintAxisIndexes, axisCount) < axisCount;
    }

    private static boolean requiresSubTotalsForTopLeast(
            int axisCount,
            Integer rankingAxisIdx,
            List<Integer> partitionAxisIndexes
    ) {
        // A missing or out of range ranking axis requires sub totals.
        if (rankingAxisIdx == null || rankingAxisIdx < 0 || rankingAxisIdx >= axisCount) return true;
        // Missing partition axes require sub totals.
        if (partitionAxisIndexes == null) return true;
        // With no partition axes the answer is false whatever axisCount is. For example, ranking
        // axis 0 of three axes with [] returns false.
        if (partitionAxisIndexes.isEmpty()) return false;
        // TOP_LEAST reads the ranking axis plus all partition axes.
        return countNormalizedAxes(Stream.concat(partitionAxisIndexes.stream(), Stream.of(rankingAxisIdx)).toList(), axisCount) < axisCount;
    }

    /**
     * Counts distinct indexes in [0, axisCount), dropping nulls, negatives, out of range values
     * and duplicates. For example, [2, 2, -1, 5, null] with axisCount 3 counts 1.
     */
    private static int countNormalizedAxes(List<Integer> axisIndexes, int axisCount) {
        Set<Integer> normalizedAxes = new HashSet<>();
        for (Integer axisIndex : axisIndexes) {
            if (axisIndex != null && axisIndex >= 0 && axisIndex < axisCount) {
                normalizedAxes.add(axisIndex);
            }
        }
        return normalizedAxes.size();
    }

    /**
     * Validate the aggregation filters of a pivot request, throwing on misconfigured ones.
     */
    public static void validateAggregationFilters(PivotTableRequest request) {
        // Filters always come from request itself, even when the checks below run against a
        // FILTERS request's context request.
        List<RowFilter> aggregationFilters = getAggregationFilters(request);
        if (aggregationFilters.isEmpty()) return;

        PivotTableRequest validationRequest = request;
        // A FILTERS request is checked only when includeAggregationFiltersForFacets is exactly
        // TRUE, so null counts as false. It is then checked against its context request, whose
        // type and axes decide everything below.
        if (request.type == PivotTableRequest.RequestType.FILTERS) {
            PivotTableFiltersRequest filtersRequest = (PivotTableFiltersRequest) request;
            if (!Boolean.TRUE.equals(filtersRequest.includeAggregationFiltersForFacets)) return;
            validationRequest = filtersRequest.aggregationFilterContextRequest;
            if (validationRequest == null) {
                throw ErrorContext.iae("Aggregation filters in FILTERS requests require aggregationFilterContextRequest");
            }
        }
        if (!List.of(
                PivotTableRequest.RequestType.AGGREGATED_ND,
                PivotTableRequest.RequestType.AGGREGATED_GEO_ADMIN,
                PivotTableRequest.RequestType.AGGREGATED_GEO_GRID,
                PivotTableRequest.RequestType.BOXPLOTS
        ).contains(validationRequest.type)) {
            throw ErrorContext.iaef("Aggregation filters are not supported for request type %s", validationRequest.type);
        }

        if (validationRequest.type == PivotTableRequest.RequestType.AGGREGATED_ND) {
            PivotTableTensorRequest tensorRequest = (PivotTableTensorRequest) validationRequest;
            if (tensorRequest.hexbin) {
                // The length check comes first, so axes[0] and axes[1] are only read when they
                // exist.
                if (tensorRequest.axes.length < 2
                        || tensorRequest.axes[0].type != AxisDef.Type.NUMERICAL
                        || tensorRequest.axes[1].type != AxisDef.Type.NUMERICAL) {
                    throw ErrorContext.iae("Hexbin aggregation filters require first two axes to be numerical");
                }
            }
        }

        // Every index check below measures against this count. For example, a geo request gives 1,
        // so only axis index 0 passes.
        int requestAxisCount = getAggregationFilterAxisCount(validationRequest);
        // Checks run in a fixed order: options, axesDef, mode, aggregation, function, then the
        // mode specific checks. A filter with several faults therefore reports the first one in
        // this order.
        for (RowFilter aggregationFilter : aggregationFilters) {
            ChartFilter.AggregationFilterOptions options = getAggregationFilterOptions(aggregationFilter);
            if (options == null) {
                throw ErrorContext.iae("aggregationFilterOptions is required for aggregation filters");
            }

            ChartFilter.AggregationFilterAxesDef axesDef = getAggregationFilterAxesDef(aggregationFilter);
            if (axesDef == null) {
                throw ErrorContext.iae("aggregationFilterOptions.axesDef is required for aggregation filters");
            }

            if (options.mode == null) {
                throw ErrorContext.iae("Aggregation filter mode is required");
            }

            if (options.aggregation == null || options.aggregation.function == null) {
                throw ErrorContext.iae("Aggregation filter aggregation is required");
            }
            if (options.aggregation.isUnaggregated) {
                throw ErrorContext.iae("Aggregation filters do not support unaggregated measures");
            }
            if (
                options.aggregation.function == Aggregation.Function.OBJECT_MIN
                || options.aggregation.function == Aggregation.Function.OBJECT_MAX
                || options.aggregation.function == Aggregation.Function.DISTINCT
            ) {
                throw ErrorContext.iaef("Aggregation filter does not support %s aggregation function", options.aggregation.function);
            }

            if (options.mode == ChartFilter.AggregationFilterMode.CONSTRAINT) {
                validateConstraintMode(axesDef.constraintAxisIndexes, requestAxisCount, options.constraints);
            } else if (options.mode == ChartFilter.AggregationFilterMode.TOP_LEAST) {
                validateTopLeastMode(axesDef.rankingAxisIdx, requestAxisCount, options);
            } else {
                throw ErrorContext.iaef("Unsupported aggregation filter mode: %s", options.mode);
            }
        }
    }

    private static int getAggregationFilterAxisCount(PivotTableRequest request) {
        // Gives the tensor axis count for AGGREGATED_ND, 1 for geo admin and grid requests, and
        // the breakdown axis count for BOXPLOTS, which must be at least one. Other types throw.
        if (request.type == PivotTableRequest.RequestType.AGGREGATED_ND) {
            return ((PivotTableTensorRequest) request).axes.length;
        }
        if (request.type == PivotTableRequest.RequestType.AGGREGATED_GEO_ADMIN
            || request.type == PivotTableRequest.RequestType.AGGREGATED_GEO_GRID) {
            return 1;
        }
        if (request.type == PivotTableRequest.RequestType.BOXPLOTS) {
            PTBoxplotsRequest boxplotsRequest = (PTBoxplotsRequest) request;
            if (boxplotsRequest.axes == null || boxplotsRequest.axes.length == 0) {
                throw ErrorContext.iae("Aggregation filters require at least one breakdown axis for BOXPLOTS requests");
            }
            return boxplotsRequest.axes.length;
        }
        throw ErrorContext.iaef("Aggregation filters are not supported for request type %s", request.type);
    }

    /**
     * Validate the parameters of a single aggregation filter constraint clause.
     */
    public static void validateConstraintClause(ChartFilter.AggregationConstraintExpression clause) {
        // BETWEEN and NOT_BETWEEN need both values, and DEFINED and NOT_DEFINED need none. Every
        // other operator needs value1, and value2 is not checked for those.
        if (clause == null || clause.operator == null) {
            throw ErrorContext.iae("Aggregation filter constraint clause requires an operator");
        }
        switch (clause.operator) {
            case BETWEEN:
            case NOT_BETWEEN:
                if (clause.value1 == null || clause.value2 == null) {
                    throw ErrorContext.iaef(
                            "Aggregation filter constraint operator %s requires value1 and value2",
                            clause.operator
                    );
                }
                break;
            case DEFINED:
            case NOT_DEFINED:
                break;
            default:
                if (clause.value1 == null) {
                    throw ErrorContext.iaef(
                            "Aggregation filter constraint operator %s requires value1",
                            clause.operator
                    );
                }
                break;
        }
    }

    private static void validateTopLeastMode(Integer rankingAxisIdx, int requestAxisCount, ChartFilter.AggregationFilterOptions options) {
        if (options.topLeast == null || options.topLeast.type == null || options.topLeast.limit <= 0) {
            throw ErrorContext.iae("TOP_LEAST aggregation filters require a valid top/least clause");
        }
        // Only the ranking axis index is range checked, against [0, requestAxisCount).
        if (rankingAxisIdx == null) {
            throw ErrorContext.iae("Aggregation filter rankingAxisIdx is required in TOP_LEAST mode");
        }
        checkAxisIndexInBounds(rankingAxisIdx, requestAxisCount, "Aggregation filter ranking axis index");
    }

    private static void validateConstraintMode(
            List<Integer> constraintAxisIndexes,
            int requestAxisCount,
            List<ChartFilter.AggregationConstraintExpression> constraints
    ) {
        // An empty constraintAxisIndexes list passes, and a null constraints list skips the clause
        // checks.
        if (constraintAxisIndexes == null) {
            throw ErrorContext.iae("Aggregation filter constraintAxisIndexes is required in CONSTRAINT mode");
        }
        // Nulls and negatives are rejected here with their own messages, so the bounds loop only
        // adds the upper limit. For example, with two axes [0, 2] passes this step and then fails
        // on 2 below.
        checkAxisIndexes(constraintAxisIndexes);
        for (Integer axisIndex : constraintAxisIndexes) {
            checkAxisIndexInBounds(axisIndex, requestAxisCount, "Aggregation filter constraint axis index");
        }
        if (constraints == null) return;
        for (ChartFilter.AggregationConstraintExpression clause : constraints) {
            validateConstraintClause(clause);
        }
    }

    private static void checkAxisIndexes(List<Integer> axisIndexes) {
        if (axisIndexes == null || axisIndexes.isEmpty()) return;
        for (Integer axisIndex : axisIndexes) {
            if (axisIndex == null) {
                throw ErrorContext.iae("Aggregation filter constraintAxisIndexes must not contain null values");
            }
            if (axisIndex < 0) {
                throw ErrorContext.iae("Aggregation filter constraintAxisIndexes must contain non-negative values");
            }
        }
    }

    private static void checkAxisIndexInBounds(Integer axisIndex, int axisCount, String label) {
        if (axisIndex == null || axisIndex < 0 || axisIndex >= axisCount) {
            throw ErrorContext.iaef("%s %s is out of bounds for AGGREGATED_ND request", label, axisIndex);
        }
    }

    /**
     * A null filter yields null instead of throwing, so callers must handle null options.
     */
    public static ChartFilter.AggregationFilterOptions getAggregationFilterOptions(RowFilter filter) {
        return filter == null ? null : filter.aggregationFilterOptions;
    }

    private static ChartFilter.AggregationFilterAxesDef getAggregationFilterAxesDef(RowFilter filter) {
        ChartFilter.AggregationFilterOptions options = getAggregationFilterOptions(filter);
        return options == null ? null : options.axesDef;
    }
}
