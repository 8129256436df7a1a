/*
 * Builds a per-agent topic trend report from an aggregated dataset of daily topic counts. load
 * reads the table, keeps the rows that belong to the agent, parses each row's day and count, and
 * sums counts into a TreeMap keyed by PeriodBucket (ordered by start date) and then by topic. The
 * bucket holding the latest counted day becomes the current period. A fixed number of earlier
 * buckets is generated backwards from it, and each topic gets a count and a percentage share per
 * displayed bucket, plus its change in share against the bucket just before the current one.
 * Configuration or data gaps end the call early, with emptyReason set and no topics.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.dynamic.SmallDatasetEasyLoadHelper;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MiraTopicModelingService {

    /**
     * Upper row limit handed to the dataset loader in load.
     */
    private static final int MAX_AGGREGATED_ROWS = 200_000;
    /**
     * ISO weeks start on Monday, and week 1 is the week holding the first Thursday, so near the
     * turn of the year the week-based year can differ from the calendar year.
     */
    private static final java.time.temporal.WeekFields ISO_WEEK_FIELDS = java.time.temporal.WeekFields.ISO;

    @PartOfPublicAPI
    public enum TopicPeriodicity {
        /**
         * The second argument is how many buckets are displayed, counting the current one: MONTH
         * shows the current month and the 11 before it.
         */
        WEEK("week", 8),
        MONTH("month", 12),
        QUARTER("quarter", 4),
        YEAR("year", 4);

        private final String label;
        private final int displayedPeriods;

        TopicPeriodicity(String label, int displayedPeriods) {
            this.label = label;
            this.displayedPeriods = displayedPeriods;
        }
    }

    @PartOfPublicAPI
    @UIModel
    public static class TopicModelingResponse {
        /**
         * Set from the agent flag before any early return, so it is filled even when the rest of
         * the response is empty.
         */
        public boolean enabled;
        public String periodicity;
        public String periodicityLabel;
        public String latestDay;
        public String currentPeriod;
        public String currentPeriodStart;
        public String currentPeriodEnd;
        /**
         * Sum of every topic's count in the current bucket; this is the divisor for
         * currentSharePct.
         */
        public long currentPeriodTotal;
        /**
         * Only set on an early return; when data is found it stays null.
         */
        public String emptyReason;
        /**
         * Ordered oldest to newest, ending with the current period; each TopicSeries's counts and
         * sharePct lists are parallel to this list.
         */
        public List<TopicPeriodColumn> periods = new ArrayList<>();
        public List<TopicSeries> topics = new ArrayList<>();
    }

    @PartOfPublicAPI
    @UIModel
    public static class TopicPeriodColumn {
        /**
         * The key is machine-oriented (yyyy-Www, yyyy-MM, yyyy-Qn or yyyy), while the label is for
         * display (for example a short month name followed by the year).
         */
        public String key;
        public String label;
        public String startDate;
        public String endDate;
        public long totalCount;
    }

    @PartOfPublicAPI
    @UIModel
    public static class TopicSeries {
        public String topic;
        public long currentCount;
        public double currentSharePct;
        /**
         * Boxed so it can stay null when fewer than two buckets are displayed; it is a difference
         * in percentage points, so a share of 30% now against 20% before gives 10.0.
         */
        public Double changePctPoints;
        public List<Long> counts = new ArrayList<>();
        public List<Double> sharePct = new ArrayList<>();
    }

    /**
     * agent and periodicity are dereferenced before any check, so both must be non-null; each
     * early return leaves periods and topics empty.
     */
    public TopicModelingResponse load(AuthCtx authCtx, KnownAgent agent, TopicPeriodicity periodicity) throws Exception {
        TopicModelingResponse res = new TopicModelingResponse();
        res.enabled = agent.enableTopicModeling;
        res.periodicity = periodicity.name();
        res.periodicityLabel = periodicity.label;

        if (!agent.enableTopicModeling) {
            res.emptyReason = "Topic modeling is disabled for this agent.";
            return res;
        }

        if (StringUtils.isBlank(agent.modeledTopicsAggregatedDatasetId)) {
            res.emptyReason = "No aggregated topic modeling dataset is configured for this agent.";
            return res;
        }

        AnyLoc loc;
        try {
            // No default project is passed, so an IllegalArgumentException here is reported as a
            // dataset name that is not fully qualified.
            loc = AnyLoc.resolveSmart(null, agent.modeledTopicsAggregatedDatasetId);
        } catch (IllegalArgumentException e) {
            res.emptyReason = "The aggregated topic modeling dataset must use a full dataset name.";
            return res;
        }

        MemTable mt = SmallDatasetEasyLoadHelper.load_AutoTXN(authCtx, loc, MAX_AGGREGATED_ROWS);
        // infra_name and agent_id are optional filters: when a column is absent, rows are not
        // filtered on it; day, primary_topic and count are required.
        MemColumn infraColumn = mt.getColumn("infra_name");
        MemColumn agentIdColumn = mt.getColumn("agent_id");
        MemColumn dayColumn = mt.getColumn("day");
        MemColumn primaryTopicColumn = mt.getColumn("primary_topic");
        MemColumn countColumn = mt.getColumn("count");

        if (dayColumn == null || primaryTopicColumn == null || countColumn == null) {
            res.emptyReason = "The aggregated topic modeling dataset is missing required columns.";
            return res;
        }

        Map<PeriodBucket, Map<String, Long>> countsByPeriodAndTopic = new TreeMap<>();
        LocalDate latestDay = null;

        for (MemRow row : mt.rows) {
            if (row == null || row.isDeleted()) {
                continue;
            }
            // Objects.equals lets a null agent value match only null cells rather than throw.
            if (infraColumn != null && !Objects.equals(agent.infrastructureName, row.get(infraColumn))) {
                continue;
            }
            if (agentIdColumn != null && !Objects.equals(agent.id, row.get(agentIdColumn))) {
                continue;
            }
            String dayRaw = row.get(dayColumn);
            if (StringUtils.isBlank(dayRaw)) {
                continue;
            }

            LocalDate day;
            try {
                // LocalDate.parse expects ISO yyyy-MM-dd, so values in any other form are skipped
                // without error.
                day = LocalDate.parse(dayRaw);
            } catch (Exception e) {
                continue;
            }

            // Blank, unparsable, zero and negative counts drop the row, so such rows never move
            // latestDay either.
            long count = parseCount(row.get(countColumn));
            if (count <= 0) {
                continue;
            }

            // Blank topics are grouped under one placeholder, and trimming merges values that
            // differ only in surrounding spaces.
            String topic = normalizeTopic(row.get(primaryTopicColumn));
            PeriodBucket bucket = PeriodBucket.from(day, periodicity);
            // merge sums all days falling into the same bucket: two rows of 3 and 4 for one topic
            // in the same week give 7.
            countsByPeriodAndTopic.computeIfAbsent(bucket, ignored -> new LinkedHashMap<>()).merge(topic, count, Long::sum);
            // The current period is anchored to the latest counted day in the data, not to today's
            // date.
            if (latestDay == null || day.isAfter(latestDay)) {
                latestDay = day;
            }
        }

        if (latestDay == null) {
            res.emptyReason = "No topic modeling data is available for this agent.";
            return res;
        }

        res.latestDay = latestDay.toString();

        // Earlier buckets are generated even when they hold no data; buckets older than the window
        // are ignored, and none can be newer since latestDay is the maximum.
        PeriodBucket currentBucket = PeriodBucket.from(latestDay, periodicity);
        List<PeriodBucket> periods = buildDisplayedBuckets(currentBucket, periodicity);
        Map<PeriodBucket, Long> totalsByPeriod = new LinkedHashMap<>();
        for (PeriodBucket period : periods) {
            // The Map.of() fallback makes a bucket with no data total 0.
            long total = countsByPeriodAndTopic.getOrDefault(period, Map.of()).values().stream().mapToLong(Long::longValue).sum();
            totalsByPeriod.put(period, total);
        }

        res.currentPeriod = currentBucket.label;
        res.currentPeriodStart = currentBucket.startDate.toString();
        res.currentPeriodEnd = currentBucket.endDate.toString();
        res.currentPeriodTotal = totalsByPeriod.getOrDefault(currentBucket, 0L);

        res.periods = periods.stream().map(period -> {
            TopicPeriodColumn column = new TopicPeriodColumn();
            column.key = period.key;
            column.label = period.label;
            column.startDate = period.startDate.toString();
            column.endDate = period.endDate.toString();
            column.totalCount = totalsByPeriod.getOrDefault(period, 0L);
            return column;
        }).collect(Collectors.toList());

        // Only topics present in a displayed bucket are kept; they are sorted by current-bucket
        // count descending, and ties, including topics absent from the current bucket, are broken
        // by case-sensitive string order.
        List<String> orderedTopics = periods.stream()
                .flatMap(period -> countsByPeriodAndTopic.getOrDefault(period, Map.of()).keySet().stream())
                .distinct()
                .sorted(Comparator.comparingLong((String topic) -> countsByPeriodAndTopic.getOrDefault(currentBucket, Map.of()).getOrDefault(topic, 0L)).reversed()
                        .thenComparing(Comparator.naturalOrder()))
                .collect(Collectors.toList());

        // periods ends with the current bucket, so the second-to-last element is the bucket just
        // before it.
        PeriodBucket previousBucket = periods.size() >= 2 ? periods.get(periods.size() - 2) : null;
        for (String topic : orderedTopics) {
            TopicSeries series = new TopicSeries();
            series.topic = topic;
            series.counts = new ArrayList<>();
            series.sharePct = new ArrayList<>();

            for (PeriodBucket period : periods) {
                long count = countsByPeriodAndTopic.getOrDefault(period, Map.of()).getOrDefault(topic, 0L);
                long total = totalsByPeriod.getOrDefault(period, 0L);
                series.counts.add(count);
                // Computing in double avoids integer division: 5 of 20 gives 25.0; an empty bucket
                // yields 0 instead of dividing by zero.
                series.sharePct.add(total == 0 ? 0d : 100d * count / total);
            }

            series.currentCount = countsByPeriodAndTopic.getOrDefault(currentBucket, Map.of()).getOrDefault(topic, 0L);
            series.currentSharePct = res.currentPeriodTotal == 0 ? 0d : 100d * series.currentCount / res.currentPeriodTotal;
            if (previousBucket != null) {
                long previousCount = countsByPeriodAndTopic.getOrDefault(previousBucket, Map.of()).getOrDefault(topic, 0L);
                long previousTotal = totalsByPeriod.getOrDefault(previousBucket, 0L);
                double previousSharePct = previousTotal == 0 ? 0d : 100d * previousCount / previousTotal;
                series.changePctPoints = series.currentSharePct - previousSharePct;
            }
            res.topics.add(series);
        }

        return res;
    }

    /**
     * Offsets run from displayedPeriods - 1 down to 0, so the list is oldest first; for QUARTER
     * the offsets are 3, 2, 1, 0, and the last element is currentBucket itself because minus(0)
     * returns this.
     */
    private List<PeriodBucket> buildDisplayedBuckets(PeriodBucket currentBucket, TopicPeriodicity periodicity) {
        List<PeriodBucket> buckets = new ArrayList<>();
        for (int offset = periodicity.displayedPeriods - 1; offset >= 0; offset--) {
            buckets.add(currentBucket.minus(offset, periodicity));
        }
        return buckets;
    }

    /**
     * Tries an integer first, then a decimal rounded with Math.round ("12.5" gives 13, "3.0" gives
     * 3); anything else gives 0, which load treats as a row to skip.
     */
    private long parseCount(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return 0L;
        }
        try {
            return Long.parseLong(rawValue);
        } catch (NumberFormatException ignored) {
            try {
                return Math.round(Double.parseDouble(rawValue));
            } catch (NumberFormatException ignoredAgain) {
                return 0L;
            }
        }
    }

    /**
     * Blank or null topics map to "Unknown topic"; all other topics are trimmed.
     */
    private String normalizeTopic(String topic) {
        if (StringUtils.isBlank(topic)) {
            return "Unknown topic";
        }
        return topic.trim();
    }

    /**
     * The TreeMap in load matches keys through compareTo, so separately built buckets for the same
     * period share one entry; the LinkedHashMap of totals uses default identity equality and is
     * read only with the instances stored from the periods list.
     */
    private static final class PeriodBucket implements Comparable<PeriodBucket> {
        private final String key;
        private final String label;
        private final LocalDate startDate;
        private final LocalDate endDate;

        private PeriodBucket(String key, String label, LocalDate startDate, LocalDate endDate) {
            this.key = key;
            this.label = label;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        private static PeriodBucket from(LocalDate day, TopicPeriodicity periodicity) {
            switch (periodicity) {
                case WEEK: {
                    // The week runs from the Monday on or before the day through the Sunday six
                    // days later; the key and label use the ISO week-based year, so a
                    // late-December day can be labeled week 01 of the next year.
                    LocalDate startDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    int week = day.get(ISO_WEEK_FIELDS.weekOfWeekBasedYear());
                    int weekYear = day.get(ISO_WEEK_FIELDS.weekBasedYear());
                    return new PeriodBucket(weekYear + "-W" + String.format(Locale.ROOT, "%02d", week), weekYear + "-W" + String.format(Locale.ROOT, "%02d", week), startDate, startDate.plusDays(6));
                }
                case MONTH: {
                    LocalDate startDate = day.withDayOfMonth(1);
                    // The first seven characters of the ISO start date give yyyy-MM; the end date
                    // is the first of next month minus one day, which covers 28- to 31-day months.
                    return new PeriodBucket(startDate.toString().substring(0, 7), monthLabel(startDate.getMonth()) + " " + startDate.getYear(), startDate, startDate.plusMonths(1).minusDays(1));
                }
                case QUARTER: {
                    // A day in month 5 gives (4 / 3) + 1 = 2, so the start month is (2 - 1) * 3 +
                    // 1 = 4 and the bucket runs through the end of month 6.
                    int quarter = ((day.getMonthValue() - 1) / 3) + 1;
                    LocalDate startDate = LocalDate.of(day.getYear(), ((quarter - 1) * 3) + 1, 1);
                    return new PeriodBucket(day.getYear() + "-Q" + quarter, "Q" + quarter + " " + day.getYear(), startDate, startDate.plusMonths(3).minusDays(1));
                }
                case YEAR: {
                    LocalDate startDate = LocalDate.of(day.getYear(), 1, 1);
                    return new PeriodBucket(String.valueOf(day.getYear()), String.valueOf(day.getYear()), startDate, startDate.plusYears(1).minusDays(1));
                }
                default:
                    throw new IllegalArgumentException("Unsupported periodicity: " + periodicity);
            }
        }

        /**
         * Stepping back from the bucket's start date rather than an arbitrary day keeps month and
         * week boundaries aligned; from() then rebuilds the key, label and dates.
         */
        private PeriodBucket minus(int amount, TopicPeriodicity periodicity) {
            if (amount <= 0) {
                return this;
            }
            LocalDate minusDate;
            switch (periodicity) {
                case WEEK:
                    minusDate = startDate.minusWeeks(amount);
                    break;
                case MONTH:
                    minusDate = startDate.minusMonths(amount);
                    break;
                case QUARTER:
                    // The long multiplier keeps amount * 3 from overflowing int.
                    minusDate = startDate.minusMonths(amount * 3L);
                    break;
                case YEAR:
                    minusDate = startDate.minusYears(amount);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported periodicity: " + periodicity);
            }
            return from(minusDate, periodicity);
        }

        @Override
        public int compareTo(PeriodBucket other) {
            return startDate.compareTo(other.startDate);
        }

        private static String monthLabel(Month month) {
            // A fixed US locale keeps month labels independent of the server's default locale.
            return month.getDisplayName(TextStyle.SHORT, Locale.US);
        }
    }
}
