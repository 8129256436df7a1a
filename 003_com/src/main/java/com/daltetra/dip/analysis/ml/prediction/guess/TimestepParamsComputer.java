/*
 * Infers the step size and calendar alignment of a time series forecasting task from the rows of a
 * table. Timestamps are parsed from the time column of at most the first MAX_RECORDS rows and
 * grouped per series key, each group sorted ascending without duplicates. The median gap between
 * consecutive timestamps, pooled across all series, picks a time unit and count.
 * updateTimestepParams writes these into the task's TimestepParams, creating it if absent, then
 * calls updateTimeAlignments, which rescans the rows and overwrites alignment fields with the most
 * frequent calendar day, month or weekday.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.TimestepParams.Timeunit;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SortedSetMultimap;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TimestepParamsComputer {

    /**
     * Caps the rows read by each collection pass; rows past this index are ignored.
     */
    private static final int MAX_RECORDS = 10000;
    /**
     * Key shared by every row when the task has no identifier columns, so all timestamps form one
     * series.
     */
    private static final String SINGLE_TIMESERIES_IDENTIFIER = "SINGLE_TIMESERIES";
    /**
     * Shared parser for time column values, used only through parseDateTime.
     */
    private static AnyTemporal anyTemporalMeaning = new AnyTemporal();

    private TimestepParamsComputer() {
    }

    /**
     * Builds the series key from each identifier column name and this row's value, tab-separated,
     * one line per column, in task order. For example, columns store and sku with values 4 and A
     * give "store\t4\nsku\tA\n". Rows with equal values in all identifier columns share a series.
     */
    private static String buildTimeseriesIdentifier(TimeseriesForecastingMLTask task, MemRow row, MemTable table) {
        if (task.timeseriesIdentifiers.isEmpty()) {
            return SINGLE_TIMESERIES_IDENTIFIER;
        }
        StringBuilder timeseriesIdentifierBuilder = new StringBuilder();
        for (String timeseriesIdentifierColumn : task.timeseriesIdentifiers) {
            timeseriesIdentifierBuilder.append(timeseriesIdentifierColumn + "\t");
            timeseriesIdentifierBuilder.append(row.get(table.column(timeseriesIdentifierColumn)) + "\n");
        }
        return timeseriesIdentifierBuilder.toString();
    }

    /**
     * Timestamps are later passed to new Date, so they are treated as epoch milliseconds; null
     * lets callers skip the row.
     */
    private static Long parseDateTime(String v) {
        long ts = anyTemporalMeaning.longValue(v);
        // Long.MAX_VALUE means unparseable
        if (ts == Long.MAX_VALUE) {
            return null;
        }
        return ts;
    }

    /**
     * Tree-set values keep each series ascending and drop repeated timestamps, so consecutive
     * differences are always positive. A series key appears only if at least one of its rows has a
     * parseable time.
     */
    private static Map<String, Collection<Long>> collectTimestampsPerTimeseries(TimeseriesForecastingMLTask task, MemTable table) {
        SortedSetMultimap<String, Long> timestampsPerTimeseries = MultimapBuilder.hashKeys().treeSetValues().build();
        int nRows = Math.min(MAX_RECORDS, table.nrows());
        for (int i = 0; i < nRows; i++) {
            MemRow row = table.rows.get(i);
            String timeseriesIdentifier = buildTimeseriesIdentifier(task, row, table);
            Long rowTimestamp = parseDateTime(row.get(table.column(task.timeVariable)));
            if (rowTimestamp == null) {
                continue;  // Skip unparseable timestamps
            }
            timestampsPerTimeseries.put(timeseriesIdentifier, rowTimestamp);
        }
        return timestampsPerTimeseries.asMap();
    }

    /**
     * Sets timeunit and numberOfTimeunits from the lower median gap, with provisional alignments
     * taken from a shared first timestamp. A numberOfTimeunits of 0 marks failure; in that case
     * timeunit is left unchanged and alignments are not updated.
     */
    public static void updateTimestepParams(TimeseriesForecastingMLTask task, MemTable table) {
        if	(task.timestepParams == null)	{
            task.timestepParams = new TimestepParams();
        }

        Map<String, Collection<Long>> timestampsPerTimeseries = collectTimestampsPerTimeseries(task, table);
        if (timestampsPerTimeseries.isEmpty()) {
            task.timestepParams.numberOfTimeunits = 0L; // error, no timestamp remaining
            return;
        }

        List<Long> allTimeDiffs = new ArrayList<>();
        HashSet<Long> firstTimestamps = new HashSet<>();
        // Each collection is sorted ascending, so its first element is the series' earliest
        // timestamp.
        for (Collection<Long> datetimes : timestampsPerTimeseries.values()) {
            // A series with one timestamp adds no gap and no first timestamp.
            if (datetimes.size() <= 1) {
                continue;  // Cannot compute diff between timestamps
            }
            Iterator<Long> it = datetimes.iterator();
            Long previous = it.next();
            Long firstTimestamp = previous;
            while (it.hasNext()) {
                Long next = it.next();
                allTimeDiffs.add(next - previous);
                if (next < firstTimestamp) {
                    firstTimestamp = next;
                }
                previous = next;
            }
            firstTimestamps.add(firstTimestamp);
        }

        // Reached when every series has a single timestamp.
        if (allTimeDiffs.isEmpty()) {
            task.timestepParams.numberOfTimeunits = 0L; // error, no time difference available
            return;
        }

        Collections.sort(allTimeDiffs);
        // Takes the lower median for even sizes: gaps [1000, 3600000, 3600000, 86400000] give
        // index 1, so 3600000 ms, which becomes HOUR with count 1.
        long medianTimestepInMillis = allTimeDiffs.get((allTimeDiffs.size() - 1) / 2);
        Duration medianTimestepDuration = Duration.ofMillis(medianTimestepInMillis);

        // Each timeunit is matched with a small tolerance around its nominal duration.
        // If all timeseries share the same first timestamp, its month and day of month are used as alignments.
        int endMonthIndex = 0;  // stays 0 unless all timeseries share the same first timestamp
        int dayOfMonthIndex = 31;  // stays 31 unless all timeseries share the same first timestamp (arbitrary choice)
        // Month and day are read in the default time zone; Calendar months are 0-based, so +1
        // yields 1 to 12.
        if (firstTimestamps.size() == 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(firstTimestamps.iterator().next()));
            endMonthIndex = calendar.get(Calendar.MONTH) + 1;
            dayOfMonthIndex = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Thresholds rise in order. A narrow band around each nominal unit maps to count 1: second
        // ±10 ms, minute ±1 s, hour ±1 min, day from 23h50 to 24h10, week ±1 h. Between bands, the
        // median is truncated to the smaller unit.
        if(medianTimestepDuration.compareTo(Duration.of(990, ChronoUnit.MILLIS)) < 0){
            task.timestepParams.timeunit = Timeunit.MILLISECOND;
            // Gaps are at least 1 ms, so a median of 250 ms gives MILLISECOND 250.
            task.timestepParams.numberOfTimeunits = medianTimestepInMillis;
        }else if(medianTimestepDuration.compareTo(Duration.of(1010, ChronoUnit.MILLIS)) < 0){
            task.timestepParams.timeunit = Timeunit.SECOND;
            task.timestepParams.numberOfTimeunits = 1L;
        }else if(medianTimestepDuration.compareTo(Duration.of(59, ChronoUnit.SECONDS)) < 0){
            task.timestepParams.timeunit = Timeunit.SECOND;
            // getSeconds truncates, so 30.5 s gives 30.
            task.timestepParams.numberOfTimeunits = medianTimestepDuration.getSeconds();
        }else if(medianTimestepDuration.compareTo(Duration.of(61, ChronoUnit.SECONDS)) < 0){
            task.timestepParams.timeunit = Timeunit.MINUTE;
            task.timestepParams.numberOfTimeunits = 1L;
        }else if(medianTimestepDuration.compareTo(Duration.of(59, ChronoUnit.MINUTES)) < 0){
            task.timestepParams.timeunit = Timeunit.MINUTE;
            // For example, 900 s is past 61 s but under 59 min, giving MINUTE 15.
            task.timestepParams.numberOfTimeunits = medianTimestepDuration.toMinutes();
        }else if(medianTimestepDuration.compareTo(Duration.of(61, ChronoUnit.MINUTES)) < 0){
            task.timestepParams.timeunit = Timeunit.HOUR;
            task.timestepParams.numberOfTimeunits = 1L;
        }else if(medianTimestepDuration.compareTo(Duration.of(23*60+50, ChronoUnit.MINUTES)) < 0){
            task.timestepParams.timeunit = Timeunit.HOUR;
            // 2h30 gives HOUR 2 because toHours truncates.
            task.timestepParams.numberOfTimeunits = medianTimestepDuration.toHours();
        }else if(medianTimestepDuration.compareTo(Duration.of(23*60+50+20, ChronoUnit.MINUTES)) < 0){
            task.timestepParams.timeunit = Timeunit.DAY;
            task.timestepParams.numberOfTimeunits = 1L;
        }else if(medianTimestepDuration.compareTo(Duration.of(7*24-1, ChronoUnit.HOURS)) < 0){
            task.timestepParams.timeunit = Timeunit.DAY;
            // Covers 24h10 up to 167 h; 72 h gives 3 days, and 36 h truncates to 1.
            task.timestepParams.numberOfTimeunits = medianTimestepDuration.toDays();
        }else if(medianTimestepDuration.compareTo(Duration.of(7*24+1, ChronoUnit.HOURS)) < 0){
            task.timestepParams.timeunit = Timeunit.WEEK;
            task.timestepParams.numberOfTimeunits = 1L;
        }else if(medianTimestepDuration.compareTo(Duration.of(710, ChronoUnit.HOURS)) < 0){
            task.timestepParams.timeunit = Timeunit.WEEK;
            // Days divided by 7 and truncated: 336 h is 14 days, so 2 weeks, and 20 days gives 2
            // as well.
            task.timestepParams.numberOfTimeunits = (long) (medianTimestepDuration.toDays() / 7.0);
        }else if(medianTimestepDuration.compareTo(Duration.of(730, ChronoUnit.HOURS)) < 0){  // monthly if 710 <= NumberOfHours < 730
            task.timestepParams.timeunit = Timeunit.MONTH;
            task.timestepParams.numberOfTimeunits = 1L;
            task.timestepParams.monthlyAlignment = dayOfMonthIndex;
        }else if (medianTimestepDuration.compareTo(Duration.of(365, ChronoUnit.DAYS)) < 0) {  // monthly if 730 hours <= duration < 365 days
            task.timestepParams.timeunit = Timeunit.MONTH;
            // Days divided by 30 and truncated: 730 h is 30 days, giving 1, 61 days gives 2 and 92
            // days gives 3.
            task.timestepParams.numberOfTimeunits = (long) (medianTimestepDuration.toDays() / 30.0);
            task.timestepParams.monthlyAlignment = dayOfMonthIndex;
            // For example, 92 days gives 3 months, which becomes QUARTER 1.
            if (task.timestepParams.numberOfTimeunits % 3 == 0) {  // quarterly if the number of months is a multiple of three
                task.timestepParams.timeunit = Timeunit.QUARTER;
                task.timestepParams.numberOfTimeunits = task.timestepParams.numberOfTimeunits / 3;
                // Maps the first timestamp's month to its position within a quarter: January,
                // April, July and October give 1. An endMonthIndex of 0, meaning no shared first
                // timestamp, falls to 3.
                if (endMonthIndex % 3 == 1) {
                    task.timestepParams.unitAlignment = 1;
                } else if (endMonthIndex % 3 == 2){
                    task.timestepParams.unitAlignment = 2;
                } else {
                    task.timestepParams.unitAlignment = 3;
                }
            }
        } else { // yearly
            task.timestepParams.timeunit = Timeunit.YEAR;
            // 400 days gives 1 year and 730 days gives 2.
            task.timestepParams.numberOfTimeunits = (long) (medianTimestepDuration.toDays() / 365.0);
            task.timestepParams.monthlyAlignment = dayOfMonthIndex;

            // 0 means the series did not share a first timestamp, so December is used.
            task.timestepParams.unitAlignment = (endMonthIndex == 0) ? 12 : endMonthIndex;
        }
        // Overwrites the provisional alignments for WEEK, MONTH, QUARTER and YEAR when at least
        // one series has two or more timestamps.
        updateTimeAlignments(task, table);
    }

    /**
     * Reads the rows again and counts day of month, month and day of week over every timestamp of
     * each multi-timestamp series, then sets the alignment fields that fit the current timeunit.
     * It does nothing when TimestepParams is absent or no counts exist.
     */
    public static void updateTimeAlignments(TimeseriesForecastingMLTask task, MemTable table) {
        if (task.timestepParams == null) {
            return;
        }
        Map<String, Collection<Long>> timestampsPerTimeseries = collectTimestampsPerTimeseries(task, table);
        if (timestampsPerTimeseries.isEmpty()) {
            return;
        }

        Map<Integer, Integer> dayOfMonthFrequency = new HashMap<>();
        Map<Integer, Integer> monthFrequency = new HashMap<>();
        Map<Integer, Integer> dayOfWeekFrequency = new HashMap<>();
        for (Collection<Long> datetimes : timestampsPerTimeseries.values()) {
            if (datetimes.size() <= 1) {
                continue;  // Skip timeseries with a single timestamp
            }

            for (Long timestamp : datetimes) {
                // Uses the default time zone; DAY_OF_WEEK runs from 1 for Sunday to 7 for
                // Saturday.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(timestamp));
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH) + 1;
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                dayOfMonthFrequency.put(dayOfMonth, dayOfMonthFrequency.getOrDefault(dayOfMonth, 0) + 1);
                monthFrequency.put(month, monthFrequency.getOrDefault(month, 0) + 1);
                dayOfWeekFrequency.put(dayOfWeek, dayOfWeekFrequency.getOrDefault(dayOfWeek, 0) + 1);
            }
        }

        // The three maps are filled together, so they are empty only when no series has two
        // timestamps.
        if (dayOfMonthFrequency.isEmpty() || monthFrequency.isEmpty() || dayOfWeekFrequency.isEmpty()) {
            return;
        }

        // On equal counts, the winning key depends on HashMap iteration order.
        int mostFrequentDayOfMonth = Collections.max(dayOfMonthFrequency.entrySet(), Entry.comparingByValue()).getKey();
        int mostFrequentMonth = Collections.max(monthFrequency.entrySet(), Entry.comparingByValue()).getKey();
        int mostFrequentDayOfWeek = Collections.max(dayOfWeekFrequency.entrySet(), Entry.comparingByValue()).getKey();

        switch (task.timestepParams.timeunit) {
        case WEEK:
            task.timestepParams.endOfWeekDay = mostFrequentDayOfWeek;
            break;
        case MONTH:
            task.timestepParams.monthlyAlignment = mostFrequentDayOfMonth;
            break;
        case QUARTER:
            task.timestepParams.monthlyAlignment = mostFrequentDayOfMonth;
            // Uses the same position within a quarter as above: month 11 gives 2, and months 3, 6,
            // 9 and 12 give 0, mapped to 3.
            task.timestepParams.unitAlignment = mostFrequentMonth % 3;
            if (task.timestepParams.unitAlignment == 0) {
                task.timestepParams.unitAlignment = 3;
            }
            break;
        case YEAR:
            task.timestepParams.monthlyAlignment = mostFrequentDayOfMonth;
            task.timestepParams.unitAlignment = mostFrequentMonth;
            break;
        // Other units keep whatever alignment fields they already have.
        default:
            break;
        }
    }
}
