/*
 * Collects filter statistics for a usage report, both overall and grouped first by a unit key and
 * then by a location key. appendFilter analyses each enabled filter with FilterAnalyzer. It feeds
 * the summary to the global aggregator and to the aggregator for its unit and location, creating
 * missing levels on demand. add folds another builder into this one, and toFilterSummaryReport
 * builds fresh stats from all the aggregators.
 */
package com.daltetra.dip.activity.filterutils;

import com.daltetra.dip.activity.UsageSummaryModel;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;

public class FilterReportBuilder {
    private static final DKULogger logger = DKULogger.getLogger("dku.usage");

    private FilterAggregator allAggregator = new FilterAggregator();
    /**
     * Maps unit key to location key to aggregator; appendByLocation creates both levels on first
     * use.
     */
    private Map<String, Map<String, FilterAggregator>> aggregatorsByLocation = new HashMap<>();

    private static Map<String, FilterAggregator> mergeAggregatorMaps(Map<String, FilterAggregator> map1, Map<String, FilterAggregator> map2) {
        // For a location present in both maps, the second aggregator is added into the first.
        // Locations found only in map2 are put into map1 as the same objects.
        map2.forEach((k2, v2) -> map1.merge(k2, v2, (agg1, agg2) -> {
            agg1.add(agg2);
            return agg1;
        })); //merge all groups in the other map and sum them
        return map1;
    }

    public void add(FilterReportBuilder other) {
        allAggregator.add(other.allAggregator);
        // A unit missing here takes over the other builder's inner map object, so the two builders
        // then share those maps and aggregators.
        other.aggregatorsByLocation.forEach((k, v) -> aggregatorsByLocation.merge(k, v, FilterReportBuilder::mergeAggregatorMaps)); //merge all groups in the other map and sum them
    }

    private void appendByLocation(String unitKey, String location, FilterAnalyzer.FilterSummary filterSummary) {
        Map<String, FilterAggregator> aggregatorMap = aggregatorsByLocation.computeIfAbsent(unitKey, key -> new HashMap<>());
        FilterAggregator aggregator = aggregatorMap.computeIfAbsent(location, key -> new FilterAggregator());
        aggregator.appendFilter(filterSummary);
    }

    void appendFilterSummary(String unitKey, String locationKey, FilterAnalyzer.FilterSummary filterSummary) {
        // A null key is logged and the filter is dropped from both the global and the per-location
        // figures, which keeps the two consistent.
        if (unitKey == null) {
            logger.warn("Problem in filter report building code unitKey cannot be null");
            return;
        }
        if (locationKey == null) {
            logger.warn("Problem in filter report building code locationKey cannot be null");
            return;
        }
        // A null summary, from a filter without UI data or mode, is ignored silently.
        if (filterSummary != null) {
            allAggregator.appendFilter(filterSummary);
            appendByLocation(unitKey, locationKey, filterSummary);
        }
    }

    public void appendFilter(String unitKey, String locationKey, FilterDesc filter) {
        // Disabled filters are skipped before analysis, so they appear in no count.
        if (filter != null && filter.enabled) {
            FilterAnalyzer.FilterSummary fs = FilterAnalyzer.analyzeFilter(filter);
            appendFilterSummary(unitKey, locationKey, fs);
        }
    }

    private Map<String, UsageSummaryModel.FilterStats> createStatsMapForUnit(final Map<String, FilterAggregator> aggregatorMap) {
        final Map<String, UsageSummaryModel.FilterStats> statsMap = new HashMap<>();
        for (Map.Entry<String, FilterAggregator> entry : aggregatorMap.entrySet()) {
            UsageSummaryModel.FilterStats filterStats = entry.getValue().buildStats();
            statsMap.put(entry.getKey(), filterStats);
        }
        return statsMap;
    }

    private void populateByLocationReport(UsageSummaryModel.FiltersSummaryReport report) {
        // Each call builds new stats objects from the current aggregators.
        for (Map.Entry<String, Map<String, FilterAggregator>> entry : aggregatorsByLocation.entrySet()) {
            report.byLocation.put(entry.getKey(), createStatsMapForUnit(entry.getValue()));
        }
    }

    public UsageSummaryModel.FiltersSummaryReport toFilterSummaryReport() {
        UsageSummaryModel.FiltersSummaryReport report = new UsageSummaryModel.FiltersSummaryReport();
        report.all = allAggregator.buildStats();
        populateByLocationReport(report);
        return  report;
    }
}
