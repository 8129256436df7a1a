/*
 * Compares and normalizes lists of pivot row filters. intersectAndSort reduces a list to one
 * merged copy per filter key: ranges are intersected, selected values are intersected and excluded
 * values are united, and filters that keep every row are dropped. isEquivalent and isIncludedIn
 * compare these reduced lists position by position through isSameFilter. Aggregation filters are
 * kept apart under a string key; an AggregationFilterAxisContext built from the request axes turns
 * axis indexes in that key into axis signatures. expandRelativeDateFilters changes request filters
 * in place, turning relative date facets into fixed ranges measured from the current UTC time.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDef.Type;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.CustomOptions;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.DateFilterType;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.ExplicitCondition;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterSortingOptions;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterType;
import com.daltetra.dip.shaker.DateRelativeFilterHelper;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FilterUtils {
    /**
     * Holds the semantic signature of each request axis, in the order the axes were given, so that
     * aggregation filter keys can name axes by content instead of by position.
     */
    public record AggregationFilterAxisContext(List<String> axisSignatures) {
        public AggregationFilterAxisContext {
            // List.copyOf makes an unmodifiable copy and throws on a null list or a null element,
            // so the context cannot change after it is built.
            axisSignatures = List.copyOf(axisSignatures);
        }

        public int axisCount() {
            return axisSignatures.size();
        }

        /**
         * An out-of-range index returns a placeholder instead of throwing, so key building can go
         * on; for example, index 5 with three axes gives "INVALID_AXIS_5".
         */
        public String axisSignature(int axisIndex) {
            if (axisIndex < 0 || axisIndex >= axisSignatures.size()) {
                return "INVALID_AXIS_" + axisIndex;
            }
            return axisSignatures.get(axisIndex);
        }
    }

    /**
     * A null array gives a null context, and the key builders then fall back to raw axis indexes.
     */
    public static AggregationFilterAxisContext buildAggregationFilterAxisContext(AxisDef[] requestAxes) {
        if (requestAxes == null) {
            return null;
        }
        List<String> axisSignatures = new ArrayList<>(requestAxes.length);
        for (AxisDef axis : requestAxes) {
            // Null axes are skipped, so each signature after a null axis sits one index lower than
            // that axis's position in the request.
            if (axis != null) {
                axisSignatures.add(buildAxisSemanticSignature(axis));
            }
        }
        return new AggregationFilterAxisContext(axisSignatures);
    }

    /**
     * small is included in big when merging both lists gives the same result as big alone. Merging
     * keeps the larger min, the smaller max, the common selected values and all excluded values,
     * so any tighter condition in small changes the result. For example, big has min 0 and max 10
     * and small has min 2: the merged min is 2, not 0, so the result is false.
     */
    public static boolean isIncludedIn(List<RowFilter> small, List<RowFilter> big) {
        // aggregation filter is not supported for now by this method
        small = small.stream().filter(rf -> !rf.isAggregationFilter()).toList();
        big = big.stream().filter(rf -> !rf.isAggregationFilter()).toList();
        // try merging the two lists and see if it doesn't change big once deduplicated
        // merging logic is implemented in intersectAndSort
        List<RowFilter> intersection = new ArrayList<RowFilter>();
        intersection.addAll(small);
        intersection.addAll(big);

        return isEquivalent(intersectAndSort(intersection), intersectAndSort(big));
    }

    /**
     * Compares everything about two filters except their values: column, type, date mode and part,
     * numerical filter type, selected-versus-excluded mode, allValuesInSample, includeEmptyValues
     * and effective sorting. isSameFilter calls this before it compares values.
     */
    public static boolean isSameFacet(RowFilter rf1, RowFilter rf2) {
        if (!StringUtils.equals(rf1.column, rf2.column)) return false;

        if (rf1.columnType != rf2.columnType) return false;
        // The types are already known to be equal here, so checking only rf2's type is enough.
        if (rf2.columnType == Type.DATE) {
            if (rf1.dateFilterType != rf2.dateFilterType) return false;
            if (rf1.dateFilterType == DateFilterType.PART && rf1.dateFilterPart != rf2.dateFilterPart) return false;
        }
        // compare filterType for numerical filters
        if (rf2.columnType == Type.NUMERICAL) {
            if (rf1.filterType != rf2.filterType) return false;
        }

        // A selected-values filter and an excluded-values filter on the same column are different
        // facets, even if their lists match.
        if (isASelectedValuesFilter(rf1) != isASelectedValuesFilter(rf2)) return false;

        if (rf1.allValuesInSample != rf2.allValuesInSample) return false;
        if (!Objects.equals(rf1.includeEmptyValues, rf2.includeEmptyValues)) return false;

        // Effective sorting is compared, so a null sorting matches the default it falls back to.
        // For example, a date facet with null sorting equals one set to NATURAL_ORDER_ASC.
        return getDefaultSorting(rf1) == getDefaultSorting(rf2);
    }

    /**
     * When facetSorting is null, date facets sort by natural order ascending and all other filters
     * sort by count descending.
     */
    public static FilterSortingOptions getDefaultSorting(RowFilter filter) {
        if (filter.filterType == FilterType.DATE_FACET) {
            return Objects.requireNonNullElse(filter.facetSorting, FilterSortingOptions.NATURAL_ORDER_ASC);
        } else {
            return Objects.requireNonNullElse(filter.facetSorting, FilterSortingOptions.COUNT_DESC);
        }
    }

    /**
     * Aggregation filters match only other aggregation filters with an equal ordering key. Each
     * side builds its key with its own axis context, so the same axis at different indexes in the
     * two requests still matches.
     */
    public static boolean isSameFilter(RowFilter rf1, RowFilter rf2, AggregationFilterAxisContext axisContext1, AggregationFilterAxisContext axisContext2) {
        if (rf1.isAggregationFilter() || rf2.isAggregationFilter()) {
            return rf1.isAggregationFilter() && rf2.isAggregationFilter()
                && Objects.equals(buildAggregationFilterOrderingKey(rf1, axisContext1), buildAggregationFilterOrderingKey(rf2, axisContext2));
        }

        if (!isSameFacet(rf1, rf2)) return false;

        // explicitConditions are eventually just split and put in intersectAndSort for comparison, we dont need to do anything here
        if (isRangeBased(rf1)) {
            if (!DoubleUtils.equals(rf1.maxValue, rf2.maxValue)) return false;
            if (!DoubleUtils.equals(rf1.minValue, rf2.minValue)) return false;
            return true;
        } else if (rf1.excludeOtherValues) {
            // Two null lists count as equal; a null list and a non-null list do not.
            if (rf1.selectedValues == null || rf2.selectedValues == null) return rf1.selectedValues == null && rf2.selectedValues == null;

            // selected values are compared regardless of their order
            if (!new HashSet<>(rf1.selectedValues).equals(new HashSet<>(rf2.selectedValues))) {
                return false;
            }
            // same selected values but different custom options are different filters
            return Objects.equals(rf1.customOptions, rf2.customOptions);
        } else {
            // Explicit filters only have their columns compared here.
            if (rf1.filterType == FilterType.EXPLICIT){
                // if it is in fact an explicit condition we can use intersectAndSort
                return rf1.column.equals(rf2.column);
            }
            // Excluded values follow the same rules: null lists match only each other, order is
            // ignored, and custom options must also match.
            if (rf1.excludedValues == null || rf2.excludedValues == null) return rf1.excludedValues == null && rf2.excludedValues == null;
            if (!new HashSet<>(rf1.excludedValues).equals(new HashSet<>(rf2.excludedValues))) return false;
            return Objects.equals(rf1.customOptions, rf2.customOptions);
        }
    }

    /**
     * By default aggregation filters are dropped from both sides before comparing.
     */
    public static boolean isEquivalent(List<RowFilter> rfs1, List<RowFilter> rfs2) {
        return isEquivalent(rfs1, rfs2, /* ignoreAggregationFilters */ true);
    }

    public static boolean isEquivalent(List<RowFilter> rfs1, List<RowFilter> rfs2, boolean ignoreAggregationFilters) {
        return isEquivalent(rfs1, rfs2, ignoreAggregationFilters, null, null);
    }

    /**
     * Both lists are first reduced by intersectAndSort, so input order, duplicates, inactive
     * filters and filters that keep every row have no effect. Comparing by index works because
     * each reduced list is ordered by key, with aggregation filters after the others.
     */
    public static boolean isEquivalent(List<RowFilter> rfs1, List<RowFilter> rfs2, boolean ignoreAggregationFilters, AggregationFilterAxisContext axisContext1, AggregationFilterAxisContext axisContext2) {
        rfs1 = intersectAndSort(ignoreAggregationFilters ? rfs1.stream().filter(rf -> !rf.isAggregationFilter()).toList() : rfs1, axisContext1);
        rfs2 = intersectAndSort(ignoreAggregationFilters ? rfs2.stream().filter(rf -> !rf.isAggregationFilter()).toList() : rfs2, axisContext2);

        // A different count after merging means some key is present on one side only.
        if (rfs1.size() != rfs2.size()) return false;

        for (int i = 0; i < rfs1.size(); i++) {
            RowFilter rf1 = rfs1.get(i);
            RowFilter rf2 = rfs2.get(i);

            if (!isSameFilter(rf1, rf2, axisContext1, axisContext2)) return false;
        }

        return true;
    }

    /**
     * A filter is range-based when it is on a numerical column and is not an alphanumeric facet,
     * or when it is on a date column in RANGE mode. Explicit filters are never range-based.
     */
    private static boolean isRangeBased(RowFilter rf) {
        if (rf.filterType == FilterType.EXPLICIT) return false;

        return (rf.columnType == Type.NUMERICAL && rf.filterType != FilterType.ALPHANUM_FACET && rf.filterType != FilterType.ALPHANUM)
                || (rf.columnType == Type.DATE && rf.dateFilterType == DateFilterType.RANGE);
    }

    /**
     * A filter that keeps every row is skipped by intersectAndSort, so it does not change any
     * comparison.
     */
    public static boolean isTakingAllValues(RowFilter rf) {
        // an aggregation filter takes all values only when it is a no-op
        if (rf.isAggregationFilter()) {
            return isNoOpAggregationFilter(rf);
        }
        
        if (isRangeBased(rf)) { // rangeFilter
            // A range with no bounds still filters rows out if it drops empty values, so it only
            // keeps every row when getIncludeEmptyValuesOrDefault is true.
            return rf.minValue == null && rf.maxValue == null && rf.getIncludeEmptyValuesOrDefault();
        } else if (rf.filterType == FilterType.EXPLICIT) {
            return rf.explicitConditions == null || rf.explicitConditions.isEmpty();
        } else if (!isASelectedValuesFilter(rf) && (rf.excludedValues == null || rf.excludedValues.isEmpty())) {
            return true;
        } else if (rf.filterType == FilterType.ALPHANUM) {
            return (!isASelectedValuesFilter(rf) && rf.excludedValues != null && rf.excludedValues.isEmpty())
                    || (isASelectedValuesFilter(rf) && rf.selectedValues != null && rf.selectedValues.isEmpty());
        }
        return false;
    }

    /**
     * Rewrites relative date filters both in the main filter list and in each side request's
     * filters. Null side request lists and null filter lists are skipped.
     */
    public static void expandRelativeDateFilters(PivotTableRequest request) {
        if (request.filters != null) {
            expandRelativeDateFilters(request.filters);
        }
        if (request.sideRequests != null) {
            request.sideRequests.values().forEach(srl -> {
                if (srl != null) {
                    srl.forEach(sr -> {
                        if (sr.filters != null) {
                            expandRelativeDateFilters(sr.filters);
                        }
                    });
                }
            });
        }
    }

    public static List<RowFilter> intersectAndSort(List<RowFilter> rfs) {
        return intersectAndSort(rfs, null);
    }

    /**
     * Each active filter that removes some rows goes into a TreeMap under a string key. The first
     * filter seen for a key is deep-copied, and later filters with the same key are merged into
     * that copy, so the caller's filters are never changed. The result lists the other filters in
     * key order, then the aggregation filters in key order.
     */
    public static List<RowFilter> intersectAndSort(List<RowFilter> rfs, AggregationFilterAxisContext axisContext) {
        Map<String, RowFilter> map = new TreeMap<>();
        Map<String, RowFilter> aggregationMap = new TreeMap<>();

        for (RowFilter rf : rfs) {
            if(!rf.active || isTakingAllValues(rf)) {
                continue;
            }

            if (rf.isAggregationFilter()) {
                String aggregationKey = buildAggregationFilterOrderingKey(rf, axisContext);
                // For aggregation filters the first one seen for a key is kept, and later
                // duplicates are dropped without merging.
                if (!aggregationMap.containsKey(aggregationKey)) {
                    aggregationMap.put(aggregationKey, JSON.deepCopy(rf));
                }
                continue;
            }

            String key;

            if(rf.filterType == FilterType.EXPLICIT){
                // The explicit key joins every condition key in list order, so the same conditions
                // in a different order give a different key.
                key = rf.filterType.name() + "##";
                key += rf.explicitConditions.stream().map(FilterUtils::buildExplicitConditionKey).collect(Collectors.joining("##"));
            } else{
                if (rf.columnType == Type.DATE) {
                    key = rf.columnType.name() + "#" + rf.dateFilterType.name() + (rf.dateFilterType == DateFilterType.PART ? "#" + rf.dateFilterPart.name() : "") + "#" + rf.column;
                } else {
                    // Range filters get nothing added after this prefix, so all ranges on the same
                    // column share a key and are intersected; for example, NUMERICAL##price.
                    key = rf.columnType.name() + "##" + rf.column;
                }
                if(!isRangeBased(rf)){
                    // ALPHANUM keys also include the value list and the custom options, so two
                    // ALPHANUM filters only share a key when they are already identical. That is
                    // why they are not merged below.
                    if (rf.filterType == FilterType.ALPHANUM) {
                        ChartFilter.CustomOptions customOptions = Objects.requireNonNullElseGet(rf.customOptions, CustomOptions::new);
                        key += "##isSelectedMode=" + isASelectedValuesFilter(rf) + "##";
                        // The selected list is used if it is present, otherwise the excluded list.
                        // Values are joined in their given order, so the same values in another
                        // order give a different key.
                        key += String.join("##", Optional.ofNullable(rf.selectedValues != null ? rf.selectedValues : rf.excludedValues).orElse(Collections.emptyList()));
                        key += "##" + customOptions.matchingMode.toString();
                        key += "##" + customOptions.normalizationMode.toString();
                    } else {
                        key += "##isSelectedMode=" + isASelectedValuesFilter(rf);
                    }
                }
            }

            RowFilter existingFilter = map.get(key);

            if(existingFilter == null){
                existingFilter = JSON.deepCopy(rf);
                map.put(key, existingFilter);
            }

            if(rf.filterType == FilterType.EXPLICIT || rf.filterType == FilterType.ALPHANUM){
                //we do nothing, two alphanum and two explicit with the same conditions will be considered equivalent
            }else if(isRangeBased(rf)){
                // A null bound means no limit, so the other filter's bound is taken. When both are
                // set, the tighter one wins; for example, [0, 10] and [5, 20] merge to [5, 10].
                // For the first filter of a key, the copy merges with itself and nothing changes.
                if (rf.minValue != null) {
                    if(existingFilter.minValue != null) {
                        existingFilter.minValue = Math.max(rf.minValue, existingFilter.minValue);
                    }else{
                        existingFilter.minValue = rf.minValue;
                    }
                }
                if (rf.maxValue != null) {
                    if(existingFilter.maxValue != null) {
                        existingFilter.maxValue = Math.min(rf.maxValue, existingFilter.maxValue);
                    }else{
                        existingFilter.maxValue = rf.maxValue;
                    }
                }
            }else {
                // Selected values are intersected and excluded values are united; for example,
                // selected {a, b} and {b, c} give {b}, and excluded {a} and {c} give {a, c}. The
                // TreeSet also sorts and removes duplicates.
                SortedSet<String> values = new TreeSet<>();

                if(isASelectedValuesFilter(rf)){
                    // Both lists are non-null here. The key includes the selected mode, and
                    // selected mode needs a non-null list.
                    values.addAll(existingFilter.selectedValues);
                    values.retainAll(rf.selectedValues);
                    existingFilter.selectedValues = new ArrayList<>(values);
                } else {
                    //Excluded values
                    values.addAll(rf.excludedValues);
                    values.addAll(existingFilter.excludedValues);
                    existingFilter.excludedValues = new ArrayList<>(values);
                }
            }
        }

        // Aggregation filters always come after the other filters, as isEquivalent expects.
        List<RowFilter> result = new ArrayList<>(map.values());
        result.addAll(aggregationMap.values());
        return result;
    }

    /**
     * A filter with excludeOtherValues set but a null selected list is treated as an
     * excluded-values filter.
     */
    public static boolean isASelectedValuesFilter(RowFilter rowFilter) {
        return rowFilter.excludeOtherValues && rowFilter.selectedValues != null;
    }

    public static long getAlphanumFacetsSafetyThreshold(){
        // The integer parameter defaults to 10000 when it is not set, and is widened to long.
        return DKUApp.getParams().getIntParam("dku.charts.alphanumFacetsSafetyThreshold", 10000);
    }

    /**
     * Joins column and type, then each optional part that is present (date mode, date part, single
     * value, min, max), with "#" between them. Parts that are absent are left out.
     */
    private static String buildExplicitConditionKey(ExplicitCondition explicitCondition) {
        StringBuilder explicitConditionStringBuilder = new StringBuilder();
        explicitConditionStringBuilder.append(explicitCondition.column).append("#").append(explicitCondition.columnType.name());

        if(explicitCondition.dateFilterType != null){
            explicitConditionStringBuilder.append("#").append(explicitCondition.dateFilterType.name());
        }
        if(explicitCondition.dateFilterPart != null){
            explicitConditionStringBuilder.append("#").append(explicitCondition.dateFilterPart.name());
        }
        if(explicitCondition.singleValue != null){
            explicitConditionStringBuilder.append("#").append(explicitCondition.singleValue);
        }
        if(explicitCondition.minValue != null){
            explicitConditionStringBuilder.append("#").append(explicitCondition.minValue);
        }
        if(explicitCondition.maxValue != null){
            explicitConditionStringBuilder.append("#").append(explicitCondition.maxValue);
        }

        return explicitConditionStringBuilder.toString();
    }

    private static void expandRelativeDateFilters(List<RowFilter> filters) {
        // One timestamp is taken for the whole list, so every filter in it is measured from the
        // same moment.
        DateTime now = new DateTime().withZone(DateTimeZone.UTC);
        for (RowFilter filter : filters) {
            if (filter.filterType == FilterType.DATE_FACET && filter.dateFilterType == DateFilterType.RELATIVE) {
                // The filter becomes a RANGE even when its option is missing or not in effect; in
                // that case its existing bounds stay as they are.
                filter.dateFilterType = DateFilterType.RANGE;
                if (filter.dateFilterOption != null && filter.dateFilterOption.isEffective()) {
                    ReadableInterval bounds = DateRelativeFilterHelper.computeInterval(filter.dateFilterPart, filter.dateFilterOption, now);
                    // The interval's start and end in epoch milliseconds are stored as doubles,
                    // the form range bounds take.
                    filter.minValue = (double) bounds.getStartMillis();
                    filter.maxValue = (double) bounds.getEndMillis();
                }
            }
        }
    }

    /**
     * Returns the list that matches the filter's mode. It may be null.
     */
    public static List<String> getValues(RowFilter filter) {
        return filter.excludeOtherValues ? filter.selectedValues : filter.excludedValues;
    }

    /**
     * True only if every filter can be treated as alphanumeric and its current list is empty. An
     * empty input list gives true.
     */
    public static boolean hasOnlyAlphanumAndEmptyFilters(List<RowFilter> filters) {
        boolean hasOnlyEmptyFilters = true;
        for (RowFilter filter : filters) {
            hasOnlyEmptyFilters &= canFilterAsAlphanum(filter) && getValues(filter).isEmpty();
        }
        return hasOnlyEmptyFilters;
    }

    /**
     * False when both value lists are null. ALPHANUM filters also need a non-empty list. Any other
     * filter qualifies when it is on an alphanumeric column or on a date column in PART mode.
     */
    public static boolean canFilterAsAlphanum(RowFilter rf) {
        if (rf.excludedValues == null && rf.selectedValues == null) {
            return false;
        } else if (rf.filterType == FilterType.ALPHANUM) {
            return (rf.excludedValues != null && !rf.excludedValues.isEmpty()) || (rf.selectedValues != null && !rf.selectedValues.isEmpty());
        } else {
            return
                    rf.columnType == Type.ALPHANUM || (rf.columnType == Type.DATE && rf.dateFilterType == DateFilterType.PART);
        }
    }

    /**
     * An aggregation filter does nothing when it has no options or no mode, or when it is in
     * constraint mode with no constraints. A filter in any other mode is counted as active.
     */
    private static boolean isNoOpAggregationFilter(RowFilter filter) {
        if (filter == null || !filter.isAggregationFilter()) {
            return false;
        }
        if (filter.aggregationFilterOptions == null || filter.aggregationFilterOptions.mode == null) {
            return true;
        }
        if (filter.aggregationFilterOptions.mode == ChartFilter.AggregationFilterMode.CONSTRAINT) {
            return filter.aggregationFilterOptions.constraints == null || filter.aggregationFilterOptions.constraints.isEmpty();
        }
        return false;
    }

    /**
     * The key has the form column##function##mode##discriminator, with missing parts as empty
     * strings. In constraint mode the discriminator holds the axes, the number of constraints and
     * each constraint. In top/least mode it holds the type, the limit, the ranking axis and the
     * partition axes.
     */
    private static String buildAggregationFilterOrderingKey(RowFilter filter, AggregationFilterAxisContext axisContext) {
        ChartFilter.AggregationFilterOptions options = filter.aggregationFilterOptions;
        String aggregationColumn = options != null && options.aggregation != null && options.aggregation.column != null ? options.aggregation.column : "";
        String aggregationFunction = options != null && options.aggregation != null && options.aggregation.function != null ? options.aggregation.function.name() : "";
        String mode = options != null && options.mode != null ? options.mode.name() : "";
        String modeDiscriminator = "";

        if (options != null && options.mode == ChartFilter.AggregationFilterMode.CONSTRAINT) {
            if (options.axesDef != null && options.axesDef.constraintAxisIndexes != null) {
                modeDiscriminator += "##" + normalizeConstraintAxes(options.axesDef.constraintAxisIndexes, axisContext);
            }

            // The number of constraints is added before the constraints themselves.
            modeDiscriminator += "##" + (options.constraints == null ? 0 : options.constraints.size());

            if (options.constraints != null) {
                modeDiscriminator += options.constraints.stream()
                        .map(c -> {
                            String ret = c.operator.name();
                            // Only the values an operator uses go into the key, so a leftover
                            // value1 on a DEFINED constraint does not make two keys differ; for
                            // example, DEFINED gives "DEFINED" and BETWEEN 1 and 5 gives
                            // "BETWEEN##1##5".
                            if (requiresValue1(c.operator)) {
                                ret += "##" + (c.value1 == null ? "" : c.value1);
                                if (requiresValue2(c.operator)) {
                                    ret += "##" + (c.value2 == null ? "" : c.value2);
                                }
                            }
                            return ret;
                        })
                        .collect(Collectors.joining("##"));
            }
        } else if (options != null && options.mode == ChartFilter.AggregationFilterMode.TOP_LEAST && options.topLeast != null && options.topLeast.type != null) {
            // With a context the ranking index becomes that axis's signature; without one the raw
            // index is used, or "null" when there is none.
            String rankingAxis = axisContext != null && options.axesDef != null && options.axesDef.rankingAxisIdx != null
                    ? axisContext.axisSignature(options.axesDef.rankingAxisIdx)
                    : String.valueOf(options.axesDef == null ? null : options.axesDef.rankingAxisIdx);
            modeDiscriminator = options.topLeast.type.name() + "##" + options.topLeast.limit + "##" + rankingAxis;

            if (options.axesDef != null && options.axesDef.partitionAxisIndexes != null) {
                modeDiscriminator += "##" + normalizeTopLeastPartitionAxes(
                        options.axesDef.partitionAxisIndexes,
                        axisContext,
                        options.axesDef.rankingAxisIdx
                );
            }
        }

        return aggregationColumn + "##" + aggregationFunction + "##" + mode + "##" + modeDiscriminator;
    }

    /**
     * The signature is the axis type and column, plus the binning settings for numerical axes or
     * the date mode for date axes. Two axes on the same column with different bin sizes therefore
     * get different signatures.
     */
    private static String buildAxisSemanticSignature(AxisDef axis) {
        StringBuilder signature = new StringBuilder();
        signature.append(axis.type).append("##").append(axis.column);

        if (axis.type == AxisDef.Type.NUMERICAL) {
            if (axis.numParams == null || axis.numParams.mode == null) {
                signature.append("##NO_NUM_PARAMS");
            } else {
                signature.append("##").append(axis.numParams.mode);
                switch (axis.numParams.mode) {
                    case FIXED_NB -> signature
                            .append("##").append(axis.numParams.nbBins)
                            .append("##").append(axis.numParams.niceBounds);
                    case FIXED_SIZE -> signature.append("##").append(axis.numParams.binSize);
                    case CUSTOM -> signature.append("##").append(axis.numParams.customBinValues);
                    default -> {
                        // the mode alone is enough for the other modes
                    }
                }
            }
        } else if (axis.type == AxisDef.Type.DATE) {
            signature.append("##").append(axis.dateParams == null || axis.dateParams.mode == null ? "NO_DATE_PARAMS" : axis.dateParams.mode);
        }

        return signature.toString();
    }

    /**
     * Without a context the raw index list is printed as is. With one, a null or empty list means
     * every axis, and the signatures are sorted, so the index lists [2, 0] and [0, 2] give the
     * same text. Indexes outside the context's range are ignored.
     */
    private static String normalizeConstraintAxes(List<Integer> constraintAxisIndexes, AggregationFilterAxisContext axisContext) {
        if (axisContext == null) {
            return String.valueOf(constraintAxisIndexes);
        }

        List<String> axisSignatures = new ArrayList<>();
        for (int axis = 0; axis < axisContext.axisCount(); axis++) {
            if (constraintAxisIndexes == null || constraintAxisIndexes.isEmpty() || constraintAxisIndexes.contains(axis)) {
                axisSignatures.add(axisContext.axisSignature(axis));
            }
        }
        java.util.Collections.sort(axisSignatures);
        return axisSignatures.toString();
    }

    /**
     * Works like normalizeConstraintAxes, except that the ranking axis is never counted as a
     * partition axis, even when the list includes it.
     */
    private static String normalizeTopLeastPartitionAxes(List<Integer> partitionAxisIndexes, AggregationFilterAxisContext axisContext, Integer rankingAxisIdx) {
        if (axisContext == null) {
            return String.valueOf(partitionAxisIndexes);
        }

        List<String> axisSignatures = new ArrayList<>();
        for (int axis = 0; axis < axisContext.axisCount(); axis++) {
            // keep the partition axes (all axes when none are listed), except the ranking axis
            if (!Objects.equals(axis, rankingAxisIdx) && (partitionAxisIndexes == null || partitionAxisIndexes.isEmpty() || partitionAxisIndexes.contains(axis))) {
                axisSignatures.add(axisContext.axisSignature(axis));
            }
        }
        java.util.Collections.sort(axisSignatures);
        return axisSignatures.toString();
    }

    /**
     * DEFINED and NOT_DEFINED take no value; BETWEEN and NOT_BETWEEN take two; every other
     * operator takes one.
     */
    private static boolean requiresValue1(ChartFilter.AggregationConstraintOperator operator) {
        return operator != ChartFilter.AggregationConstraintOperator.DEFINED && operator != ChartFilter.AggregationConstraintOperator.NOT_DEFINED;
    }

    private static boolean requiresValue2(ChartFilter.AggregationConstraintOperator operator) {
        return requiresValue1(operator)
                && (operator == ChartFilter.AggregationConstraintOperator.BETWEEN
                || operator == ChartFilter.AggregationConstraintOperator.NOT_BETWEEN);
    }
}
