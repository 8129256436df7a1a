/*
 * Accumulates statistics over analysed filters. It keeps counts per filter mode and, for condition
 * filters, a depth histogram plus depth and condition-count totals and maxima. appendFilter folds
 * one FilterSummary in, and add merges another aggregator into this one. buildStats turns the
 * counters into the report model and derives averages from the totals, so it reflects every append
 * and add made before it.
 */
package com.daltetra.dip.activity.filterutils;

import com.daltetra.dip.activity.UsageSummaryBuilderUtils;
import com.daltetra.dip.activity.UsageSummaryModel;
import com.daltetra.dip.utils.DKULogger;

import java.util.SortedMap;
import java.util.TreeMap;

public class FilterAggregator {
    private static final DKULogger logger = DKULogger.getLogger("dku.usage");

    /**
     * Counts every appended filter whatever its mode, so it equals the sum of the five per-mode
     * counters.
     */
    private int nbFilters = 0;
    private int nbConditionFilters = 0;
    private int nbSQLFilters = 0;
    private int nbFormulaFilters = 0;
    private int nbElasticFilters = 0;
    //currently we only have these four kinds of filters
    private int nbUnknownFilters = 0;

    /**
     * Histogram from depth to the number of condition filters at that depth, kept sorted by depth.
     */
    private SortedMap<Integer, Integer> countByFilterDepth = new TreeMap<>();
    /**
     * The totals are doubles, so the averages in buildStats divide without integer truncation.
     */
    private double depthTotal = 0;
    private int maxDepth = 0;

    private double nbConditionsTotal = 0;
    private int maxNbConditions = 0;

    public void add(FilterAggregator other) {
        nbFilters += other.nbFilters;
        nbConditionFilters += other.nbConditionFilters;
        nbSQLFilters += other.nbSQLFilters;
        nbFormulaFilters += other.nbFormulaFilters;
        nbElasticFilters += other.nbElasticFilters;
        nbUnknownFilters += other.nbUnknownFilters;
        // Counts for the same depth are added, so {1:2} merged with {1:1, 2:4} gives {1:3, 2:4}.
        // The maxima are combined with max rather than summed.
        other.countByFilterDepth.forEach((k, v) -> countByFilterDepth.merge(k, v, (v1, v2) -> v1 + v2)); //zip maps
        depthTotal += other.depthTotal;
        maxDepth = Math.max(maxDepth, other.maxDepth);
        nbConditionsTotal += other.nbConditionsTotal;
        maxNbConditions = Math.max(maxNbConditions, other.maxNbConditions);

    }

    public void appendFilter(FilterAnalyzer.FilterSummary fs) {
        nbFilters += 1;
        if ("SQL".equals(fs.mode)) {
            nbSQLFilters += 1;
        } else if ("CUSTOM".equals(fs.mode)) {
            nbFormulaFilters += 1;
        } else if ("ES_QUERY_STRING".equals(fs.mode)) {
            nbElasticFilters += 1;
        } else if ("&&".equals(fs.mode) || "||".equals(fs.mode)) {
            nbConditionFilters += 1;
            UsageSummaryBuilderUtils.iinc(countByFilterDepth, fs.depth);
            depthTotal += fs.depth;
            if (maxDepth < fs.depth) {
                maxDepth = fs.depth;
            }
            nbConditionsTotal += fs.numberOfConditions;
            if (maxNbConditions < fs.numberOfConditions) {
                maxNbConditions = fs.numberOfConditions;
            }
        } else {
            // An unrecognised mode is logged as a warning and still counted, in nbUnknownFilters.
            logger.warn(String.format("A filter with an unexpected mode (new to reporting logic) was encountered when gathering filters for the reports. Mode: %s", fs.mode));
            nbUnknownFilters += 1;
        }
    }

    public UsageSummaryModel.FilterStats buildStats() {
        UsageSummaryModel.FilterStats filterStats = new UsageSummaryModel.FilterStats();
        filterStats.nbFilters = nbFilters;

        // Each section is created only when its count is positive, which also prevents dividing by
        // zero. For example, two condition filters with depths 1 and 3 and with 2 and 4 conditions
        // give avgDepth 2.0 and avgNbConditions 3.0.
        if (nbConditionFilters > 0) {
            UsageSummaryModel.ConditionFilterStatUnit conditionFilterStats = new UsageSummaryModel.ConditionFilterStatUnit();
            conditionFilterStats.nbFilters = nbConditionFilters;
            conditionFilterStats.maxDepth = maxDepth;
            conditionFilterStats.maxNbConditions = maxNbConditions;
            // The histogram map itself is handed to the stats object, so appends made to this
            // aggregator after buildStats show up in a report already built.
            conditionFilterStats.countByFilterDepth = countByFilterDepth;
            conditionFilterStats.avgDepth = depthTotal / nbConditionFilters;
            conditionFilterStats.avgNbConditions = nbConditionsTotal / nbConditionFilters;
            filterStats.condition = conditionFilterStats;
        }
        if (nbFormulaFilters > 0) {
            filterStats.formula = new UsageSummaryModel.FilterStatUnit();
            filterStats.formula.nbFilters = nbFormulaFilters;
        }
        if (nbSQLFilters > 0) {
            filterStats.sql = new UsageSummaryModel.FilterStatUnit();
            filterStats.sql.nbFilters = nbSQLFilters;
        }
        if (nbElasticFilters > 0) {
            filterStats.elasticSearchQueryString = new UsageSummaryModel.FilterStatUnit();
            filterStats.elasticSearchQueryString.nbFilters = nbElasticFilters;
        }
        if (nbUnknownFilters > 0) {
            filterStats.unknownType = new UsageSummaryModel.FilterStatUnit();
            filterStats.unknownType.nbFilters = nbUnknownFilters;
        }
        return filterStats;
    }
}
