/*
 * Applies aggregation filters, which are filters on aggregated values, to pivot requests of four
 * types by running each request twice. A first, evaluation run works on a copy of the request that
 * has only ordinary row filters, no side requests and one aggregation per aggregation filter. The
 * filters are checked against that result to pick kept cells or map bins, and these are wrapped
 * into an external row mask. The main request, also reduced to ordinary row filters, then runs
 * with that mask. Requests without aggregation filters skip the evaluation run and have no mask,
 * and only the N-dimensional path also returns a mask context.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterEvaluator;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterRequestHelper;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.MapAggregationFilterEvaluator;
import com.daltetra.dip.pivot.backend.common.automaticbin.BoxplotsAutomaticRequestHandler;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrResponse;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class AggregationFilterService {
    private AggregationFilterService() {
    }

    /**
     * Execution output for aggregation-filter flows, including optional main-chart mask metadata.
     */
    static class AggregationFiltersExecution {
        /**
         * Result of the main run, set by executeWithPrefilterTemplate whether or not aggregation
         * filters are present.
         */
        public PivotTableResponse response;
        /**
         * Mask metadata from the evaluation run: filled only for N-dimensional requests that have
         * aggregation filters, and null for maps, boxplots and unfiltered requests.
         */
        public AggregationFilterMaskContext mainMaskContext;

        AggregationFiltersExecution() {
            this.response = null;
            this.mainMaskContext = null;
        }

        AggregationFiltersExecution(PivotTableResponse response, AggregationFilterMaskContext mainMaskContext) {
            this.response = response;
            this.mainMaskContext = mainMaskContext;
        }
    }

    /**
     * Strategy used by {@link #executeWithPrefilterTemplate(PivotTableRequest, LinoReader, VariablesContext,
     * PrefilterStrategy)} to turn one typed request into a normalized prefilter plan.
     */
    @FunctionalInterface
    private interface PrefilterStrategy<R extends PivotTableRequest> {
        /**
         * Receives the aggregation filters the template has already extracted and returns the plan
         * whose main request and mask the template then runs.
         */
        PrefilterPlan<R> buildPlan(R request, List<RowFilter> aggregationFilters, LinoReader linoReader, VariablesContext vcontext) throws Exception;
    }

    /**
     * Delegates every check to AggregationFilterRequestHelper and touches no state here.
     */
    static void validateAggregationFilters(PivotTableRequest request) {
        AggregationFilterRequestHelper.validateAggregationFilters(request);
    }

    /**
     * Dispatches on request.type and casts to the matching class, so the runtime class must agree
     * with the type field or the cast throws ClassCastException. Any other type fails through
     * ErrorContext.iaef even when the request has no aggregation filter.
     */
    static AggregationFiltersExecution executeWithAggregationPrefilter(PivotTableRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        switch(request.type) {
            case AGGREGATED_ND:
                return executeAggregatedNdWithAggregationPrefilter((PivotTableTensorRequest)request, linoReader, vcontext);
            case AGGREGATED_GEO_GRID:
                return executeGridMapWithAggregationPrefilter((PTMapAggrGridRequest)request, linoReader, vcontext);
            case AGGREGATED_GEO_ADMIN:
                return executeAdminMapWithAggregationPrefilter((PTMapAggrAdminRequest)request, linoReader, vcontext);
            case BOXPLOTS:
                return executeBoxplotsWithAggregationPrefilter((PTBoxplotsRequest)request, linoReader, vcontext);
            default:
                throw ErrorContext.iaef("Aggregation filters are not supported for request type %s", request.type);
        }
    }

    /**
     * Builds only the mask, without running the main request, but still performs the full
     * evaluation run. It returns null before the type switch when there are no aggregation
     * filters, so an unsupported type only fails when filters exist.
     */
    static PivotTableBuilder.ExternalRowMask buildAggregationFilterExternalRowMask(PivotTableRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        if (aggregationFilters.isEmpty()) {
            return null;
        }
        switch(request.type) {
            case AGGREGATED_ND:
                return buildAggregatedNdRowMaskPlan((PivotTableTensorRequest)request, aggregationFilters, linoReader, vcontext).externalRowMask;
            case AGGREGATED_GEO_GRID:
                return buildGridMapRowMaskPlan((PTMapAggrGridRequest)request, aggregationFilters, linoReader, vcontext).externalRowMask;
            case AGGREGATED_GEO_ADMIN:
                return buildAdminMapRowMaskPlan((PTMapAggrAdminRequest)request, aggregationFilters, linoReader, vcontext).externalRowMask;
            case BOXPLOTS:
                return buildBoxplotsRowMaskPlan((PTBoxplotsRequest)request, aggregationFilters, linoReader, vcontext).externalRowMask;
            default:
                throw ErrorContext.iaef("Aggregation filters are not supported for request type %s", request.type);
        }
    }

    private static AggregationFiltersExecution executeAggregatedNdWithAggregationPrefilter(PivotTableTensorRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        // The four executors differ only in which row-mask builder their strategy calls; the
        // lambda repackages that plan's mask and context into a PrefilterPlan around the request
        // the template passed in.
        return executeWithPrefilterTemplate(request, linoReader, vcontext, (sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext) -> {
            AggregationFilterRowMaskPlan rowMaskPlan = buildAggregatedNdRowMaskPlan(sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext);
            return new PrefilterPlan<>(sourceRequest, rowMaskPlan.externalRowMask, rowMaskPlan.mainMaskContext);
        });
    }

    private static AggregationFiltersExecution executeGridMapWithAggregationPrefilter(PTMapAggrGridRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        return executeWithPrefilterTemplate(request, linoReader, vcontext, (sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext) -> {
            // Map plans carry a null mask context, so the execution result reports none.
            AggregationFilterRowMaskPlan rowMaskPlan = buildGridMapRowMaskPlan(sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext);
            return new PrefilterPlan<>(sourceRequest, rowMaskPlan.externalRowMask, rowMaskPlan.mainMaskContext);
        });
    }

    private static AggregationFiltersExecution executeAdminMapWithAggregationPrefilter(PTMapAggrAdminRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        return executeWithPrefilterTemplate(request, linoReader, vcontext, (sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext) -> {
            AggregationFilterRowMaskPlan rowMaskPlan = buildAdminMapRowMaskPlan(sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext);
            return new PrefilterPlan<>(sourceRequest, rowMaskPlan.externalRowMask, rowMaskPlan.mainMaskContext);
        });
    }

    private static AggregationFiltersExecution executeBoxplotsWithAggregationPrefilter(PTBoxplotsRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        return executeWithPrefilterTemplate(request, linoReader, vcontext, (sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext) -> {
            // Boxplots are evaluated through an N-dimensional request, but the plan built there
            // holds a null context, so mainMaskContext stays null here too.
            AggregationFilterRowMaskPlan rowMaskPlan = buildBoxplotsRowMaskPlan(sourceRequest, aggregationFilters, sourceAccessor, sourceVcontext);
            return new PrefilterPlan<>(sourceRequest, rowMaskPlan.externalRowMask, rowMaskPlan.mainMaskContext);
        });
    }

    /**
     * Builds ND row mask + ND mask context in one pass.
     */
    private static AggregationFilterRowMaskPlan buildAggregatedNdRowMaskPlan(PivotTableTensorRequest request, List<RowFilter> aggregationFilters, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        // The evaluation request keeps the main request's axes with pruning disabled, only
        // ordinary row filters, and one aggregation per aggregation filter.
        PivotTableTensorRequest aggFiltersRequest = buildTensorAggregationFiltersEvaluationRequest(request);
        // Runs with a null external mask, so the aggregated values that the filters test are
        // computed on every row that passes the ordinary row filters.
        LinoUtils.AggregatedNdExecutionArtifacts aggFiltersExecution = LinoUtils.executeAggregatedNdRequest(aggFiltersRequest, linoReader, vcontext, null);
        PivotTableTensorResponse aggFiltersResponse = aggFiltersExecution.response();
        // Tests the filter aggregations of each cell and returns the kept cells together with the
        // base axis labels and lengths.
        AggregationFilterEvaluator.TensorAggregationFiltersOutcome aggFiltersResult = AggregationFilterEvaluator.evaluateTensorFilters(aggFiltersRequest, aggFiltersResponse, aggregationFilters);
        // The context keeps the evaluation run's axis handlers and hexbin bounds beside the kept
        // cells, and this single object feeds both the row mask and the returned plan.
        AggregationFilterMaskContext mainMaskContext = new AggregationFilterMaskContext(aggFiltersRequest, aggFiltersExecution.axisHandlers(), aggFiltersResult.baseAxisLabels, aggFiltersResult.baseAxisLengths, aggFiltersResult.keptCells, aggFiltersExecution.hexbinBounds());
        return new AggregationFilterRowMaskPlan(new MainAggregatedRequestExternalRowMask(mainMaskContext, linoReader), mainMaskContext);
    }

    private static AggregationFilterRowMaskPlan buildGridMapRowMaskPlan(PTMapAggrGridRequest request, List<RowFilter> aggregationFilters, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        PTMapAggrGridRequest evaluationRequest = buildMapAggregationFiltersEvaluationRequest(request);
        LinoUtils.GridMapExecutionArtifacts evaluationExecution = LinoUtils.executeAggregatedGeoGridRequest(evaluationRequest, linoReader, vcontext, null);
        PTMapAggrGridResponse evaluationResponse = evaluationExecution.response();
        // Grid maps filter whole bins: the result is the set of evaluation-response bin indexes
        // that the filters keep.
        Set<Integer> keptBinIndexes = MapAggregationFilterEvaluator.evaluateGridMapFilterBins(evaluationResponse, evaluationRequest.aggregations, aggregationFilters);
        // The mask receives the evaluation request and its axis handler next to the kept bin
        // indexes and the reader, so it can place rows of the main run into those same bins.
        return new AggregationFilterRowMaskPlan(new MapAggregationExternalRowMask(keptBinIndexes, evaluationRequest, evaluationExecution.axisHandler(), linoReader), null);
    }

    private static AggregationFilterRowMaskPlan buildAdminMapRowMaskPlan(PTMapAggrAdminRequest request, List<RowFilter> aggregationFilters, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        PTMapAggrAdminRequest evaluationRequest = buildMapAggregationFiltersEvaluationRequest(request);
        LinoUtils.AdminMapExecutionArtifacts evaluationExecution = LinoUtils.executeAggregatedGeoAdminRequest(evaluationRequest, linoReader, vcontext, null);
        PTMapAggrResponse evaluationResponse = evaluationExecution.response();
        // Admin maps use their own evaluator but the same mask class as grid maps.
        Set<Integer> keptBinIndexes = MapAggregationFilterEvaluator.evaluateAdminMapFilters(evaluationResponse, evaluationRequest.aggregations, aggregationFilters);
        return new AggregationFilterRowMaskPlan(new MapAggregationExternalRowMask(keptBinIndexes, evaluationRequest, evaluationExecution.axisHandler(), linoReader), null);
    }

    private static AggregationFilterRowMaskPlan buildBoxplotsRowMaskPlan(PTBoxplotsRequest request, List<RowFilter> aggregationFilters, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        // The evaluation is an N-dimensional tensor request built from the boxplot axes, not a
        // boxplots request.
        PivotTableTensorRequest evaluationRequest = buildBoxplotsAggregationFiltersEvaluationRequest(request, linoReader);
        LinoUtils.AggregatedNdExecutionArtifacts evaluationExecution =
            LinoUtils.executeAggregatedNdRequest(evaluationRequest, linoReader, vcontext, null);
        AggregationFilterEvaluator.TensorAggregationFiltersOutcome outcome = AggregationFilterEvaluator.evaluateTensorFilters(
            evaluationRequest,
            evaluationExecution.response(),
            aggregationFilters
        );
        AggregationFilterMaskContext maskContext = new AggregationFilterMaskContext(
            evaluationRequest,
            evaluationExecution.axisHandlers(),
            outcome.baseAxisLabels,
            outcome.baseAxisLengths,
            outcome.keptCells,
            evaluationExecution.hexbinBounds()
        );
        // Only the mask is kept; the context goes into the mask but not into the plan.
        return new AggregationFilterRowMaskPlan(
            new MainAggregatedRequestExternalRowMask(maskContext, linoReader),
            null
        );
    }

    /**
     * Runs the main request directly when there are no aggregation filters; otherwise builds the prefilter plan
     * and runs the main request with its external row mask.
     */
    private static <R extends PivotTableRequest> AggregationFiltersExecution executeWithPrefilterTemplate(
            R request,
            LinoReader linoReader,
            VariablesContext vcontext,
            PrefilterStrategy<R> strategy) throws Exception {
        // Filters are read once here and handed to the strategy.
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        if (aggregationFilters.isEmpty()) {
            // Without aggregation filters the request passed in runs as is, with no mask and no
            // evaluation run.
            return new AggregationFiltersExecution(LinoUtils.getPivotTableResponse(request, linoReader, vcontext, null), null);
        }
        // The strategy performs the evaluation query, so this step costs a full aggregation before
        // the main one.
        PrefilterPlan<R> prefilterPlan = strategy.buildPlan(request, aggregationFilters, linoReader, vcontext);
        // The main request no longer lists aggregation filters, so they take effect only through
        // externalRowMask.
        PivotTableResponse response = LinoUtils.getPivotTableResponse(prefilterPlan.mainRequest, linoReader, vcontext, prefilterPlan.externalRowMask);
        return new AggregationFiltersExecution(response, prefilterPlan.mainMaskContext);
    }

    /**
     * Row mask + optional mask context.
     */
    private static class AggregationFilterRowMaskPlan {
        public final PivotTableBuilder.ExternalRowMask externalRowMask;
        /**
         * Null for every request type except N-dimensional ones.
         */
        public final AggregationFilterMaskContext mainMaskContext;

        public AggregationFilterRowMaskPlan(PivotTableBuilder.ExternalRowMask externalRowMask,
                                            AggregationFilterMaskContext mainMaskContext) {
            this.externalRowMask = externalRowMask;
            this.mainMaskContext = mainMaskContext;
        }
    }

    /**
     * Resolved prefilter state for request-level execution with a precomputed external row mask.
     */
    private static class PrefilterPlan<R extends PivotTableRequest> {
        /**
         * Request the template runs, with its filters replaced by the ordinary row filters.
         */
        public final R mainRequest;
        public final PivotTableBuilder.ExternalRowMask externalRowMask;
        public final AggregationFilterMaskContext mainMaskContext;

        public PrefilterPlan(R mainRequest, PivotTableBuilder.ExternalRowMask externalRowMask, AggregationFilterMaskContext mainMaskContext) {
            // Filters are reassigned on the object JSON.deepCopy returns, using the row filters of
            // the request passed in.
            this.mainRequest = JSON.deepCopy(mainRequest);
            this.mainRequest.filters = AggregationFilterRequestHelper.getRowFilters(mainRequest);
            this.externalRowMask = externalRowMask;
            this.mainMaskContext = mainMaskContext;
        }
    }

    private static PivotTableTensorRequest buildBoxplotsAggregationFiltersEvaluationRequest(PTBoxplotsRequest request, LinoReader linoReader) throws Exception {
        PTBoxplotsRequest requestCopy = JSON.deepCopy(request);
        // Boxplot limit read from the app parameters, falling back to 2000 when unset, and passed
        // to the automatic handler.
        int maxDrawnBoxPlots = DKUApp.getParams().getIntParam("dku.charts.boxplots.maxDrawnBoxplots", 2000);
        // Automatic levels are resolved against the request with its aggregation filters removed.
        requestCopy.filters = AggregationFilterRequestHelper.getRowFilters(request);
        // The handler is built on requestCopy and its result is not captured, so the resolved axes
        // are read back from requestCopy below.
        new BoxplotsAutomaticRequestHandler(requestCopy, linoReader, maxDrawnBoxPlots).replaceAutomaticAggregationLevels();
        PivotTableTensorRequest evalRequest = new PivotTableTensorRequest();
        evalRequest.type = PivotTableRequest.RequestType.AGGREGATED_ND;
        evalRequest.filters = AggregationFilterRequestHelper.getRowFilters(request);
        // No side requests run during evaluation.
        evalRequest.sideRequests.clear();
        // A null axes array becomes an empty one, so applyNoPruningOnAxes and the length check
        // below never see null.
        evalRequest.axes = requestCopy.axes == null ? new AxisDef[0] : JSON.deepCopy(requestCopy.axes);
        applyNoPruningOnAxes(evalRequest.axes);
        // Subtotals only with two or more axes: one axis gives false, two give true.
        evalRequest.computeSubTotals = evalRequest.axes.length > 1;
        // Aggregations come from the original request's aggregation filters and carry generated
        // ids.
        evalRequest.aggregations = buildFilterAggregationsForEvaluation(request);
        return evalRequest;
    }

    private static <T extends PivotTableAggregatedRequest> T buildMapAggregationFiltersEvaluationRequest(T request) {
        T evalRequest = JSON.deepCopy(request);
        // Row filters are read from the copy, which holds the same filters as the input at this
        // point.
        evalRequest.filters = AggregationFilterRequestHelper.getRowFilters(evalRequest);
        evalRequest.sideRequests.clear();
        // One aggregation per filter, numbered by filter order; the map evaluators receive these
        // together with the filters.
        evalRequest.aggregations = buildFilterAggregationsForEvaluation(request);
        return evalRequest;
    }

    /**
     * Overwrites the sort and pruning settings of every axis with original order, maxValues 0 and
     * no others category. A null array is ignored, and a missing sortPrune is created first.
     */
    private static void applyNoPruningOnAxes(AxisDef[] axes) {
        if (axes == null) {
            return;
        }
        for (AxisDef axis : axes) {
            if (axis.sortPrune == null) {
                axis.sortPrune = new AxisSortPrune();
            }
            axis.sortPrune.sortType = AxisSortPrune.SortType.ORIGINAL;
            axis.sortPrune.maxValues = 0;
            axis.sortPrune.generateOthersCategory = false;
        }
    }

    /**
     * Builds one aggregation per aggregation filter, in filter order, each taken from the filter's
     * options and given the id __aggregation_filter_ plus its index; two filters give
     * __aggregation_filter_0 and __aggregation_filter_1. Filters with identical aggregations still
     * get separate entries.
     */
    private static List<Aggregation> buildFilterAggregationsForEvaluation(PivotTableRequest request) {
        List<Aggregation> evalAggregations = new ArrayList<>();
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        for (int i = 0; i < aggregationFilters.size(); i++) {
            Aggregation filterAggregation = JSON.deepCopy(AggregationFilterRequestHelper.
                getAggregationFilterOptions(aggregationFilters.get(i)).aggregation);
            filterAggregation.id = "__aggregation_filter_" + i;
            evalAggregations.add(filterAggregation);
        }
        return evalAggregations;
    }

    /**
     * For N-dimensional requests only: returns null without aggregation filters, otherwise it runs
     * the full evaluation and discards the row mask it also built.
     */
    static AggregationFilterMaskContext buildAggregationFilterMaskContext(PivotTableTensorRequest request, LinoReader linoReader, VariablesContext vcontext) throws Exception {
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        if (aggregationFilters.isEmpty()) {
            return null;
        }
        return buildAggregatedNdRowMaskPlan(request, aggregationFilters, linoReader, vcontext).mainMaskContext;
    }

    /**
     * Returns a new list of the filters whose isAggregationFilter() is false; a null filter list
     * yields an empty list.
     */
    private static List<RowFilter> getRowFilters(PivotTableRequest request) {
        List<RowFilter> rowFilters = new ArrayList<>();
        if (request.filters == null) {
            return rowFilters;
        }
        for (RowFilter filter : request.filters) {
            if (!filter.isAggregationFilter()) {
                rowFilters.add(filter);
            }
        }
        return rowFilters;
    }

    /**
     * The tensor evaluation copy keeps the original axes but turns off diminishing returns,
     * relative lift and ratio and clears the aggregations, so its response holds only the filter
     * aggregations.
     */
    private static PivotTableTensorRequest buildTensorAggregationFiltersEvaluationRequest(PivotTableTensorRequest request) {
        PivotTableTensorRequest evalRequest = JSON.deepCopy(request);
        evalRequest.diminishingReturns = false;
        evalRequest.relativeLift = false;
        evalRequest.ratio = false;
        evalRequest.filters = AggregationFilterRequestHelper.getRowFilters(evalRequest);
        evalRequest.sideRequests.clear();
        evalRequest.aggregations.clear();
        // The helper decides subtotals from the original request, rather than from the axis count
        // as the boxplots path does.
        evalRequest.computeSubTotals = AggregationFilterRequestHelper.requiresSubTotalsForTensorAggregationFiltersEvaluationRequest(request);
        applyNoPruningOnAxes(evalRequest.axes);
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        // Unlike the map and boxplots paths, these copies keep their own ids; their order in the
        // list follows the filter order.
        for (RowFilter aggregationFilter : aggregationFilters) {
            Aggregation filterAggregation = JSON.deepCopy(AggregationFilterRequestHelper.getAggregationFilterOptions(aggregationFilter).aggregation);
            evalRequest.aggregations.add(filterAggregation);
        }
        return evalRequest;
    }
}
