/*
 * Builds a per-agent topic trend report from a dataset of daily topic counts, bucketed into weeks,
 * months, quarters or years. `load` filters the dataset's rows to the agent, parses each day and
 * count, and sums counts per period and topic in a map ordered by period start. It anchors a
 * window of the latest periods on the newest day found and derives period totals. It then turns
 * the window into one column per period and one series per topic, with percentage shares and the
 * share change against the previous period. Any configuration or data problem ends early with a
 * translated `emptyReason` instead of an exception.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.dynamic.SmallDatasetEasyLoadHelper;
import com.daltetra.dip.i18n.TranslationService;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraTopicModelingService {
    @Autowired
    private TranslationService translations;

    /**
     * Row cap passed to the dataset loader, so the aggregation only sees at most this many rows.
     */
    private static final int MAX_AGGREGATED_ROWS = 200_000;
    private static final WeekFields ISO_WEEK_FIELDS = WeekFields.ISO;

    /**
     * The label is the English fallback for the translated periodicity name, and
     * `displayedPeriods` is how many columns the window shows, ending with the current period.
     */
    @PartOfPublicAPI
    public enum TopicPeriodicity {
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

    /**
     * On an early return only `enabled`, `periodicity`, `periodicityLabel` and `emptyReason` are
     * set, and `periods` and `topics` stay empty lists.
     */
    @PartOfPublicAPI
    @UIModel
    public static class TopicModelingResponse {
        public boolean enabled;
        public String periodicity;
        public String periodicityLabel;
        public String latestDay;
        public String currentPeriod;
        public String currentPeriodStart;
        public String currentPeriodEnd;
        public long currentPeriodTotal;
        public String emptyReason;
        public List<TopicPeriodColumn> periods = new ArrayList<>();
        public List<TopicSeries> topics = new ArrayList<>();
    }

    @PartOfPublicAPI
    @UIModel
    public static class TopicPeriodColumn {
        public String key;
        public String label;
        public String startDate;
        public String endDate;
        public long totalCount;
    }

    /**
     * `counts` and `sharePct` hold one entry per column in `periods`, in the same oldest-to-newest
     * order. `changePctPoints` stays null when the window has no previous period.
     */
    @PartOfPublicAPI
    @UIModel
    public static class TopicSeries {
        public String topic;
        public long currentCount;
        public double currentSharePct;
        public Double changePctPoints;
        public List<Long> counts = new ArrayList<>();
        public List<Double> sharePct = new ArrayList<>();
    }

    /**
     * Checks run in order: the agent must have topic modeling enabled, a dataset id, a resolvable
     * full dataset name and the day, topic and count columns. The first failure sets a translated
     * `emptyReason` and returns.
     */
    public TopicModelingResponse load(AuthCtx authCtx, KnownAgent agent, TopicPeriodicity periodicity, String language) throws Exception {
        TopicModelingResponse response = new TopicModelingResponse();
        response.enabled = agent.enableTopicModeling;
        response.periodicity = periodicity.name();
        response.periodicityLabel = translate(language, "PERIOD." + periodicity.name(), periodicity.label);
        response.latestDay = null;

        if (!agent.enableTopicModeling) {
            response.emptyReason = translate(language, "DISABLED", "Topic modeling is disabled for this agent.");
            return response;
        }
        if (StringUtils.isBlank(agent.modeledTopicsAggregatedDatasetId)) {
            response.emptyReason = translate(language, "NO_DATASET", "No aggregated topic modeling dataset is configured for this agent.");
            return response;
        }

        AnyLoc datasetLoc;
        try {
            // An IllegalArgumentException from resolving the id is reported as a dataset-name
            // problem rather than propagated.
            datasetLoc = AnyLoc.resolveSmart(null, agent.modeledTopicsAggregatedDatasetId);
        } catch (IllegalArgumentException e) {
            response.emptyReason = translate(language, "DATASET_FULL_NAME", "The aggregated topic modeling dataset must use a full dataset name.");
            return response;
        }

        MemTable mt = SmallDatasetEasyLoadHelper.load_AutoTXN(authCtx, datasetLoc, MAX_AGGREGATED_ROWS);
        MemColumn infraNameColumn = mt.getColumn("infra_name");
        MemColumn agentIdColumn = mt.getColumn("agent_id");
        MemColumn dayColumn = mt.getColumn("day");
        MemColumn topicColumn = mt.getColumn("primary_topic");
        MemColumn countColumn = mt.getColumn("count");
        // The `infra_name` and `agent_id` columns are optional. When either is absent, rows are
        // not filtered by that field, so all rows may count toward this agent.
        if (dayColumn == null || topicColumn == null || countColumn == null) {
            response.emptyReason = translate(language, "MISSING_COLUMNS", "The aggregated topic modeling dataset is missing required columns.");
            return response;
        }

        // A TreeMap orders and matches keys through `PeriodBucket.compareTo`, which compares start
        // dates only. Buckets built from different days of the same period therefore share one
        // entry.
        Map<PeriodBucket, Map<String, Long>> countsByPeriodAndTopic = new TreeMap<>();
        LocalDate latestDay = null;
        for (MemRow row : mt.rows) {
            if (row == null || row.isDeleted()) {
                continue;
            }
            if (infraNameColumn != null && !Objects.equals(agent.infrastructureName, row.get(infraNameColumn))) {
                continue;
            }
            if (agentIdColumn != null && !Objects.equals(agent.id, row.get(agentIdColumn))) {
                continue;
            }

            String dayValue = row.get(dayColumn);
            if (StringUtils.isBlank(dayValue)) {
                continue;
            }
            LocalDate day;
            // Days must be ISO dates such as 2024-08-15; rows with other formats are skipped
            // silently.
            try {
                day = LocalDate.parse(dayValue);
            } catch (Exception e) {
                continue;
            }

            // Rows whose count is zero, negative or unparseable are dropped, so they neither add
            // topics nor move `latestDay`.
            long count = parseCount(row.get(countColumn));
            if (count <= 0) {
                continue;
            }

            // Blank topics are merged under one translated "Unknown topic" name, and other topics
            // are trimmed, so " Billing" and "Billing" sum together.
            String topic = normalizeTopic(row.get(topicColumn), language);
            PeriodBucket bucket = PeriodBucket.from(day, periodicity);
            countsByPeriodAndTopic
                .computeIfAbsent(bucket, ignored -> new LinkedHashMap<>())
                .merge(topic, count, Long::sum);

            if (latestDay == null || day.isAfter(latestDay)) {
                latestDay = day;
            }
        }

        // Reached when no row passed the filters, including an empty dataset.
        if (latestDay == null) {
            response.emptyReason = translate(language, "NO_DATA", "No topic modeling data is available for this agent.");
            return response;
        }

        response.latestDay = latestDay.toString();
        // The window ends at the period holding the newest data day, not the period holding today.
        PeriodBucket currentBucket = PeriodBucket.from(latestDay, periodicity);
        List<PeriodBucket> buckets = buildDisplayedBuckets(currentBucket, periodicity);
        Map<PeriodBucket, Long> periodTotals = new LinkedHashMap<>();
        for (PeriodBucket bucket : buckets) {
            // A period with no rows gets a total of 0 rather than being left out.
            long total = countsByPeriodAndTopic.getOrDefault(bucket, Map.of()).values().stream()
                .mapToLong(Long::longValue)
                .sum();
            periodTotals.put(bucket, total);
        }

        response.currentPeriod = currentBucket.label;
        response.currentPeriodStart = currentBucket.startDate.toString();
        response.currentPeriodEnd = currentBucket.endDate.toString();
        response.currentPeriodTotal = periodTotals.getOrDefault(currentBucket, 0L);
        response.periods = buckets.stream().map(bucket -> {
            TopicPeriodColumn column = new TopicPeriodColumn();
            column.key = bucket.key;
            column.label = bucket.label;
            column.startDate = bucket.startDate.toString();
            column.endDate = bucket.endDate.toString();
            column.totalCount = periodTotals.getOrDefault(bucket, 0L);
            return column;
        }).collect(Collectors.toList());

        // Topics are ordered by their count in the current period (highest first), then alphabetically
        List<String> topics = buckets.stream()
            .flatMap(bucket -> countsByPeriodAndTopic.getOrDefault(bucket, Map.of()).keySet().stream())
            .distinct()
            .sorted(Comparator
                .comparingLong((String topic) -> countsByPeriodAndTopic.getOrDefault(currentBucket, Map.of()).getOrDefault(topic, 0L))
                .reversed()
                .thenComparing(Comparator.naturalOrder()))
            .collect(Collectors.toList());

        // The second-to-last bucket is the period just before the current one. Every periodicity
        // shows at least four periods, so it exists for all of them.
        PeriodBucket previousBucket = buckets.size() >= 2 ? buckets.get(buckets.size() - 2) : null;
        // Topics come only from the displayed periods, so a topic seen only in older periods gets
        // no series.
        for (String topic : topics) {
            TopicSeries series = new TopicSeries();
            series.topic = topic;
            series.counts = new ArrayList<>();
            series.sharePct = new ArrayList<>();

            for (PeriodBucket bucket : buckets) {
                long count = countsByPeriodAndTopic.getOrDefault(bucket, Map.of()).getOrDefault(topic, 0L);
                long total = periodTotals.getOrDefault(bucket, 0L);
                series.counts.add(count);
                // A share is the topic's count over the period total, for example 30 of 120 gives
                // 25.0. An empty period gives 0 instead of dividing by zero.
                series.sharePct.add(total == 0 ? 0d : (100d * count / total));
            }

            series.currentCount = countsByPeriodAndTopic.getOrDefault(currentBucket, Map.of()).getOrDefault(topic, 0L);
            series.currentSharePct = response.currentPeriodTotal == 0 ? 0d : (100d * series.currentCount / response.currentPeriodTotal);
            if (previousBucket != null) {
                long previousCount = countsByPeriodAndTopic.getOrDefault(previousBucket, Map.of()).getOrDefault(topic, 0L);
                long previousTotal = periodTotals.getOrDefault(previousBucket, 0L);
                double previousSharePct = previousTotal == 0 ? 0d : (100d * previousCount / previousTotal);
                // The change is in percentage points, for example a 25.0% current share against
                // 20.0% previously gives 5.0.
                series.changePctPoints = series.currentSharePct - previousSharePct;
            }
            response.topics.add(series);
        }

        return response;
    }

    private List<PeriodBucket> buildDisplayedBuckets(PeriodBucket currentBucket, TopicPeriodicity periodicity) {
        List<PeriodBucket> buckets = new ArrayList<>();
        // Offsets run from `displayedPeriods - 1` down to 0, so the list is oldest first and the
        // current bucket is last. For WEEK that is offsets 7 to 0, eight weeks.
        for (int offset = periodicity.displayedPeriods - 1; offset >= 0; offset--) {
            buckets.add(currentBucket.minus(offset, periodicity));
        }
        return buckets;
    }

    /**
     * Whole numbers parse directly, and decimals are rounded, so "12.6" gives 13. Blank or
     * non-numeric text gives 0, which the caller skips.
     */
    private long parseCount(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return 0;
        }
        try {
            return Long.parseLong(rawValue);
        } catch (NumberFormatException e) {
            try {
                return Math.round(Double.parseDouble(rawValue));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
    }

    private String normalizeTopic(String topic, String language) {
        if (StringUtils.isBlank(topic)) {
            return translate(language, "UNKNOWN_TOPIC", "Unknown topic");
        }
        return topic.trim();
    }

    /**
     * Every key is prefixed with `MIRA.TOPIC_MODELING.`, and the English text serves as the
     * default.
     */
    private String translate(String language, String key, String englishDefault) {
        return translations.translateNoContext(language, "MIRA.TOPIC_MODELING." + key, englishDefault);
    }

    /**
     * Holds one calendar period: a stable key, a display label and inclusive start and end dates.
     * Ordering and map matching use only the start date.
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

        /**
         * For WEEK the key uses the ISO week-based year. For example, 2021-01-01, a Friday, yields
         * "2020-W53", starting 2020-12-28 and ending 2021-01-03.
         */
        private static PeriodBucket from(LocalDate day, TopicPeriodicity periodicity) {
            switch (periodicity) {
                case WEEK: {
                    // Monday is the ISO first day of the week, so the start is the Monday on or
                    // before the day and the end is six days later.
                    LocalDate startDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    int isoWeek = day.get(ISO_WEEK_FIELDS.weekOfWeekBasedYear());
                    int isoYear = day.get(ISO_WEEK_FIELDS.weekBasedYear());
                    return new PeriodBucket(
                        isoYear + "-W" + String.format(Locale.ROOT, "%02d", isoWeek),
                        isoYear + "-W" + String.format(Locale.ROOT, "%02d", isoWeek),
                        startDate,
                        startDate.plusDays(6)
                    );
                }
                // The key is the yyyy-MM prefix of the first day, such as "2024-08", and the label
                // uses short US month names, such as "Aug 2024".
                case MONTH: {
                    LocalDate startDay = day.withDayOfMonth(1);
                    return new PeriodBucket(
                        startDay.toString().substring(0, 7),
                        monthLabel(startDay.getMonth()) + " " + startDay.getYear(),
                        startDay,
                        startDay.plusMonths(1).minusDays(1)
                    );
                }
                case QUARTER: {
                    // Months 1 to 3 map to Q1, 4 to 6 to Q2, and so on. For example, August gives
                    // (8 - 1) / 3 + 1 = 3, a start of July 1 and an end of September 30.
                    int quarter = ((day.getMonthValue() - 1) / 3) + 1;
                    LocalDate startDay = LocalDate.of(day.getYear(), ((quarter - 1) * 3) + 1, 1);
                    return new PeriodBucket(
                        day.getYear() + "-Q" + quarter,
                        "Q" + quarter + " " + day.getYear(),
                        startDay,
                        startDay.plusMonths(3).minusDays(1)
                    );
                }
                case YEAR: {
                    LocalDate startDay = LocalDate.of(day.getYear(), 1, 1);
                    return new PeriodBucket(
                        String.valueOf(day.getYear()),
                        String.valueOf(day.getYear()),
                        startDay,
                        startDay.plusYears(1).minusDays(1)
                    );
                }
                default:
                    throw new IllegalArgumentException("Unsupported periodicity: " + periodicity);
            }
        }

        /**
         * It shifts from the period's start date and rebuilds the bucket with `from`, so keys and
         * labels are recomputed, for example across a year boundary.
         */
        private PeriodBucket minus(int amount, TopicPeriodicity periodicity) {
            if (amount <= 0) {
                return this;
            }
            LocalDate shiftedDate;
            switch (periodicity) {
                case WEEK:
                    shiftedDate = startDate.minusWeeks(amount);
                    break;
                case MONTH:
                    shiftedDate = startDate.minusMonths(amount);
                    break;
                case QUARTER:
                    // A quarter is three months, so two quarters back from 2024-07-01 is
                    // 2024-01-01.
                    shiftedDate = startDate.minusMonths(3L * amount);
                    break;
                case YEAR:
                    shiftedDate = startDate.minusYears(amount);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported periodicity: " + periodicity);
            }
            return from(shiftedDate, periodicity);
        }

        /**
         * It does not consider key or label. Two buckets with the same start date compare equal
         * even if built with different periodicities.
         */
        @Override
        public int compareTo(PeriodBucket other) {
            return startDate.compareTo(other.startDate);
        }

        /**
         * The locale is fixed, so month labels are English abbreviations whatever language the
         * response was requested in.
         */
        private static String monthLabel(Month month) {
            return month.getDisplayName(TextStyle.SHORT, Locale.US);
        }
    }
}
