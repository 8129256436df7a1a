/*
 * Computes filter facet values over a Lino dataset and returns them as a filters response.
 * buildFromLino first prepares the request's filters, then scans every block with
 * updateLinoFilterFacets and turns the accumulated state into facets with computeFilterFacets.
 * When aggregation filters must shape the facets, each requested facet gets its own scan under a
 * row mask built from every other filter. That mask is held in the inherited externalRowMask field
 * and cleared before the final step. Afterwards, facet lists are cut to each request's
 * maxFacetValues.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersResponse;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FiltersChartBuilder extends PivotTableBuilder {

    private final PivotTableFiltersRequest request;
    private final VariablesContext variablesContext;

    public FiltersChartBuilder(PivotTableFiltersRequest request, VariablesContext variablesContext) {
        this.request = request;
        this.variablesContext = variablesContext;
    }

    public PivotTableFiltersResponse buildFromLino(LinoReader linoReader) throws Exception {
        // Filters are built from the request before any block is scanned.
        buildLinoFilters(request, linoReader);
        PivotTableFiltersResponse resp = new PivotTableFiltersResponse();
        resp.engine = PivotTableResponse.PivotEngine.LINO;

        // Engine-specific exec
        boolean applyAggregationFilters = shouldApplyAggregationFilters();
        // The masked path runs only when the request opts in, supplies a context request, and has
        // at least one active aggregation filter. Otherwise a single scan serves all requested
        // facets together.
        if (applyAggregationFilters) {
            computeRequestedFilterFacetsWithAggregationFilters(linoReader, resp);
        } else {
            computeFilterFacets(linoReader, resp, getRequestedFilterIdxs());
        }
        truncateFilterFacetValues(resp);
        // Both counts are the reader's full record count, so no filtering is reflected in them.
        resp.setRecordCounts(linoReader.nbRecords(), linoReader.nbRecords());

        return resp;
    }

    private boolean shouldApplyAggregationFilters() {
        // Boolean.TRUE.equals treats a null flag as false, so the flag must be set explicitly.
        if (!Boolean.TRUE.equals(request.includeAggregationFiltersForFacets) || request.aggregationFilterContextRequest == null) {
            return false;
        }

        return request.filters.stream().anyMatch(filter -> filter.active && filter.isAggregationFilter());
    }

    private void computeFilterFacets( LinoReader linoReader, PivotTableFiltersResponse resp,
            Set<Integer> requestedFilterIdxs)
            throws Exception {
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            updateLinoFilterFacets(request, linoReader, blockIdx, requestedFilterIdxs);
        }
        computeFilterFacets(request, resp, requestedFilterIdxs);
    }

    /**
     * Each requested facet triggers a full scan of all blocks, limited to that facet's own index.
     * With N requested facets the data is read N times. The mask is rebuilt per facet because each
     * one leaves out a different filter.
     */
    private void computeRequestedFilterFacetsWithAggregationFilters(LinoReader linoReader, PivotTableFiltersResponse resp)
            throws Exception {
        Set<Integer> requestedFilterIdxs = getRequestedFilterIdxs();
        for (PivotTableRequest.RequestedFilterFacet requestedFilterFacet : getRequestedFilterFacets()) {
            // Build a row mask from all the other filters and apply it when computing this filter's values
            externalRowMask = buildAggregationFilterExternalRowMask(linoReader, requestedFilterFacet.filterIdx);
            for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
                updateLinoFilterFacets(request, linoReader, blockIdx, Set.of(requestedFilterFacet.filterIdx));
            }
        }
        // The mask is cleared once the loop ends so it does not linger on the builder after these
        // scans.
        externalRowMask = null;
        computeFilterFacets(request, resp, requestedFilterIdxs);
    }

    /**
     * Returns null, meaning no mask, when the opt-in flag or context request is missing. The
     * context request is deep-copied through JSON so that replacing its filters list leaves the
     * caller's request untouched. The RowFilter objects added to it are still the ones from
     * request.filters. Example: filters 0, 1, 2 with ignoredFilterIdx 1 give a context with
     * filters 0 and 2, in that order.
     */
    private ExternalRowMask buildAggregationFilterExternalRowMask(LinoReader linoReader, Integer ignoredFilterIdx)
            throws Exception {
        if (Boolean.TRUE.equals(request.includeAggregationFiltersForFacets) && request.aggregationFilterContextRequest != null) {
            var contextRequest = (PivotTableRequest) JSON.deepCopy(request.aggregationFilterContextRequest);
            contextRequest.filters = new ArrayList<>();

            // Leave out the filter whose facet values are being computed
            for (int filterIdx = 0; filterIdx < request.filters.size(); filterIdx++) {
                // The comparison unboxes ignoredFilterIdx only after the null check; a null index
                // keeps every filter.
                if (ignoredFilterIdx == null || filterIdx != ignoredFilterIdx) {
                    contextRequest.filters.add(request.filters.get(filterIdx));
                }
            }
            return AggregationFilterService.buildAggregationFilterExternalRowMask(contextRequest, linoReader, variablesContext);
        }

        return null;
    }

    private Set<Integer> getRequestedFilterIdxs() {
        Set<Integer> requestedFilterIdxs = new HashSet<>();
        for (PivotTableRequest.RequestedFilterFacet requestedFilterFacet : getRequestedFilterFacets()) {
            requestedFilterIdxs.add(requestedFilterFacet.filterIdx);
        }
        return requestedFilterIdxs;
    }

    /**
     * An explicit list from the request is returned as is. Otherwise one facet is made for each
     * filter that is neither an aggregation filter nor useMinimalUi, with maxFacetValues 0, which
     * truncateFilterFacetValues treats as unlimited. Example: filters [plain, aggregation, plain
     * with useMinimalUi] yield a single facet for index 0.
     */
    private List<PivotTableRequest.RequestedFilterFacet> getRequestedFilterFacets() {
        if (request.requestedFilterFacets != null) {
            return request.requestedFilterFacets;
        }

        List<PivotTableRequest.RequestedFilterFacet> allRequestedFacets = new ArrayList<>();
        for (int i = 0; i < request.filters.size(); i++) {
            RowFilter rowFilter = request.filters.get(i);
            if (!rowFilter.isAggregationFilter() && !rowFilter.useMinimalUi) {
                PivotTableRequest.RequestedFilterFacet requestedFilterFacet = new PivotTableRequest.RequestedFilterFacet();
                requestedFilterFacet.filterIdx = i;
                requestedFilterFacet.maxFacetValues = 0;
                allRequestedFacets.add(requestedFilterFacet);
            }
        }
        return allRequestedFacets;
    }

    /**
     * Only an explicit requested list carries limits. Facets whose index is missing from it, or
     * whose limit is 0 or less, are left whole. If an index appears twice, the later entry's limit
     * wins. Example: limit 3 on a facet with 5 values keeps the first 3 and sets isTruncated.
     */
    private void truncateFilterFacetValues(PivotTableFiltersResponse response) {
        if (request.requestedFilterFacets == null) {
            return;
        }
        Map<Integer, Integer> maxFacetValuesByFilterIdx = new HashMap<>();
        for (PivotTableRequest.RequestedFilterFacet requestedFilterFacet : request.requestedFilterFacets) {
            maxFacetValuesByFilterIdx.put(requestedFilterFacet.filterIdx, requestedFilterFacet.maxFacetValues);
        }

        for (FilterFacet filterFacet : response.filterFacets) {
            int maxFacetValues = maxFacetValuesByFilterIdx.getOrDefault(filterFacet.filterIdx, 0);
            if (maxFacetValues > 0 && filterFacet.values.size() > maxFacetValues) {
                // Clearing the subList removes the tail from the facet's own list in place.
                filterFacet.values.subList(maxFacetValues, filterFacet.values.size()).clear();
                filterFacet.isTruncated = true;
            }
        }
    }
}
