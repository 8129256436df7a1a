/*
 * Builds the facet shown for a date filter, from blocks whose timestamps are stored as doubles.
 * observe tracks the global minimum and maximum over all finite values. For range filters it also
 * tracks the range of kept rows, and for part-based filters it counts rows per date bin,
 * registering bins seen only in excluded rows with a count of 0. compute turns whichever of these
 * the filter type needs into a FilterFacet. The static getBinId and getLabel define the bin ids,
 * which DateAxisFilter reuses so facet ids and filter selections agree.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.queries.BinningToSQL;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKUtils;

import gnu.trove.iterator.TLongLongIterator;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

public class DateAxisFaceter implements AxisFaceter {
    private final RowFilter filter;
    /**
     * Range of kept values only; used for range filters.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    /**
     * Range over every finite value, kept or not.
     */
    private double globalMin = Double.POSITIVE_INFINITY;
    private double globalMax = Double.NEGATIVE_INFINITY;
    private final ChartFilter.DateFilterPart part = ChartFilter.DateFilterPart.YEAR;
    private final ChartFilter.DateRelativeOption option;
    /**
     * The no-entry value is -1, so get returns -1 for an absent bin, which lets a registered bin
     * with count 0 be told apart from an unseen one.
     */
    private final TLongLongMap map = new TLongLongHashMap(10, 0.5f, Long.MIN_VALUE, -1L);
    /**
     * Non-finite values in kept rows only.
     */
    private long nanValues = 0;
    /**
     * Non-finite values in all rows, kept or not.
     */
    private long rawNanValues = 0;
    private final Calendar cal = DKUtils.getUTCCalendar();

    /**
     * Create a FilterFacet for a row filter.
     * @param filter the filter for which we want the facet.
     */
    public DateAxisFaceter(RowFilter filter) {
        this.filter = filter;
        this.option = new ChartFilter.DateRelativeOption();
    }

    /**
     * Observe the data needed by the FilterFacet.
     * @param block the block of data to observe.
     * @param filters the current status for the filters.
     */
    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        // filters is indexed directly, so a non-null array covering every record is required.
        for(int i = 0; i < block.nbRecords(); ++i) {
            double value = block.doubles[i];
            if(!Double.isNaN(value) && !Double.isInfinite(value)) {
                // The cast to long drops any fractional part before the bounds are updated.
                globalMin = Math.min((long)value, globalMin);
                globalMax = Math.max((long)value, globalMax);
                binify((long)value, filters[i]);
            } else {
                rawNanValues++;
                if(filters[i]) {
                    nanValues++;
                }
            }
        }
    }

    private void binify(long ts, boolean toKeep) {
        if (filter.dateFilterType == ChartFilter.DateFilterType.RANGE && toKeep) {
            min = Math.min(ts, min);
            max = Math.max(ts, max);
        } else if (filter.dateFilterType != ChartFilter.DateFilterType.RELATIVE) {
            cal.setTimeInMillis(ts);
            int binId = getBinId(filter.dateFilterPart, ts, cal);
            // Registers the bin at 0 so it still appears as a non-relevant value when its rows are
            // filtered out.
            if(map.get(binId) == -1L) {
                map.put(binId, 0L);
            }
            if(toKeep) {
                map.increment(binId);
            }
        }
    }

    /**
     * Returns the final FilterFacet.
     * @param shouldKeepRelevantValuesOnly tells if removable values should be removed from the results
     * @return final FilterFacet
     */
    @Override
    public FilterFacet compute(boolean shouldKeepRelevantValuesOnly) {
        FilterFacet ff = new FilterFacet();

        ff.globalMinValue = globalMin;
        ff.globalMaxValue = globalMax;

        // No kept value in range: falls back to the global range. With no finite value at all,
        // both stay infinite.
        if(min == Double.POSITIVE_INFINITY) {
            // With no kept value the kept range falls back to the global one.
            min = globalMin;
            max = globalMax;
        }


        if(filter.dateFilterType == ChartFilter.DateFilterType.RANGE) {
            ff.minValue = min;
            ff.maxValue = max;
            // Explicit bounds from the filter replace the observed range only when an option and
            // both bounds are set.
            if(filter.dateFilterOption!=null && filter.minValue!=null && filter.maxValue!=null) {
                ff.minValue = filter.minValue.doubleValue();
                ff.maxValue = filter.maxValue.doubleValue();
            }
        } else if (filter.dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
            ff.part = part;
            // The part is always YEAR, and the option is a default instance built in the
            // constructor.
            ff.option = option;
        } else {
            IDateBinner dateBinner = BinningToSQL.toBinningMode(filter.dateFilterType, filter.dateFilterPart).getDateBinner();
            TLongLongIterator iterator = map.iterator();

            // Advances the iterator exactly map.size() times, visiting each bin once.
            for (int i = map.size(); i-- > 0; ) {
                iterator.advance();
                // Skips bins registered only through excluded rows when only relevant values are
                // wanted.
                if (iterator.value() <= 0 && shouldKeepRelevantValuesOnly) {
                    continue;
                }
                // The id is the numeric bin id as text, and DateAxisFilter.buildValues parses it
                // back with Long.parseLong.
                ff.values.add(new FilterFacet.Val("" + iterator.key(), dateBinner.getLabel(iterator.key()), iterator.value()));
            }

            // The empty-value entry appears if any kept row had no value, or, when all values are
            // wanted, if any row did. In the second case its count may be 0.
            if (nanValues > 0 || (!shouldKeepRelevantValuesOnly && rawNanValues > 0)) {
                ff.values.add(new FilterFacet.Val("___dku_no_value___", "No value", nanValues));
            }

            ff.values.sort(PivotUtils.buildDateComparator(Objects.requireNonNullElse(filter.facetSorting, ChartFilter.FilterSortingOptions.NATURAL_ORDER_ASC), dateBinner));
        }
        return ff;
    }

    // Utility for binnings.

    public static String getLabel(ChartFilter.DateFilterPart dateFilterPart, long binId) {  // FIXME: use fastcolumn date binner
        switch (safePart(dateFilterPart)) {
            case YEAR:
            case HOUR_OF_DAY:
                return "" + binId;
            case WEEK_OF_YEAR:
            case MONTH_OF_YEAR:
            case QUARTER_OF_YEAR:
            case DAY_OF_MONTH:
                // These parts use zero-based bin ids, so the label shifts them to one-based.
                return "" + (binId + 1);
            case DAY_OF_WEEK:
                // Bin ids start at Monday, matching getBinId: Calendar's Monday (2) gives (2 + 5)
                // % 7 = 0.
                return new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}[(int)binId];
            case INDIVIDUAL:
                final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                // INDIVIDUAL bin ids are seconds, so they are converted back to milliseconds
                // before formatting.
                return df.format(binId*1000);
        }
        throw new Error("Unreachable");
    }

    /**
     * Mutates the given calendar, so each caller passes its own instance.
     */
    public static int getBinId(ChartFilter.DateFilterPart dateFilterPart, long timestamp, Calendar cal) {
        cal.setTimeInMillis(timestamp);
        switch (safePart(dateFilterPart)) {
            case YEAR:
                return cal.get(Calendar.YEAR);
            case WEEK_OF_YEAR:
                return cal.get(Calendar.WEEK_OF_YEAR) - 1;
            case MONTH_OF_YEAR:
                return cal.get(Calendar.MONTH);
            case QUARTER_OF_YEAR:
                return cal.get(Calendar.MONTH) / 3;
            case DAY_OF_MONTH:
                return cal.get(Calendar.DAY_OF_MONTH) - 1;
            case DAY_OF_WEEK:
                // Shifts Calendar's Sunday-first numbering to Monday-first: Sunday (1) gives 6 and
                // Saturday (7) gives 5.
                return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            case HOUR_OF_DAY:
                return cal.get(Calendar.HOUR_OF_DAY);
            case INDIVIDUAL:
                // Truncates to midnight in the calendar's zone and returns seconds, which fit in
                // an int, whereas milliseconds would not.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return (int)(cal.getTimeInMillis()/1000L);
        }
        throw new Error("unreachable");
    }

    private static ChartFilter.DateFilterPart safePart(ChartFilter.DateFilterPart dateFilterPart) {
        // A missing part is treated as YEAR in both binning and labelling.
        return dateFilterPart == null ? ChartFilter.DateFilterPart.YEAR : dateFilterPart;
    }
}
