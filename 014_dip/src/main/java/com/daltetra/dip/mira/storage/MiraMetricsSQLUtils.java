/*
 * Builds SQL pieces for bucketed metric queries and reads their results. windows emits a CTE with
 * one placeholder pair per window, and bindWindows fills those pairs in the same order. aggregate
 * emits the rest of the query, which reads a samples CTE that the caller defines between the two
 * with bucket_start, value and source_timestamp columns. read turns each result row into a bucket,
 * so every window gives one bucket, in bucket_start order.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregation;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregationResult;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricBucket;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricWindow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.parseUtcForComparison;
import static java.util.Collections.nCopies;

public class MiraMetricsSQLUtils {
    /**
     * Two windows give "windows(bucket_start, bucket_end) AS (VALUES (?, ?), (?, ?))".
     */
    static String windows(List<MiraMetricWindow> windows) {
        return "windows(bucket_start, bucket_end) AS (VALUES " + String.join(", ", nCopies(windows.size(), "(?, ?)")) + ")";
    }

    /**
     * parameterIndex is the last index already used and the return value is the last index bound.
     * Starting from 0 with two windows binds 1 to 4 and returns 4, so the caller can continue from
     * there.
     */
    static int bindWindows(PreparedStatement statement, int parameterIndex, List<MiraMetricWindow> windows) throws SQLException {
        for (MiraMetricWindow window : windows) {
            statement.setString(++parameterIndex, formatUtcForComparison(window.startInclusive()));
            statement.setString(++parameterIndex, formatUtcForComparison(window.endExclusive()));
        }
        return parameterIndex;
    }

    static String aggregate(MiraMetricAggregation aggregation, boolean emptyBucketsAreZero) {
        var value = switch (aggregation.kind()) {
            case SUM -> "SUM(value)"; case AVG -> "AVG(value)";
            // Nearest-rank percentile: with integer operands, adding 99 before dividing by 100
            // rounds up. For 10 samples at the 95th percentile, (950 + 99) / 100 = 10, so the 10th
            // smallest value is picked.
            case PERCENTILE -> "MAX(CASE WHEN rank = (sample_count * " + aggregation.percentile() + " + 99) / 100 THEN value END)";
        };
        // Ranking and counting are added only for percentiles, numbered within each bucket in
        // ascending value order.
        var percentileWindows = aggregation.kind() == MiraMetricAggregation.Kind.PERCENTILE
                ? ", ROW_NUMBER() OVER (PARTITION BY bucket_start ORDER BY value) AS rank, COUNT(*) OVER (PARTITION BY bucket_start) AS sample_count" : "";
        // The BETWEEN range keeps only finite numbers, so NULL values and infinities never reach
        // an aggregate.
        return ", ranked AS (SELECT bucket_start, value, source_timestamp" + percentileWindows + " FROM samples WHERE value BETWEEN -1.7976931348623157e308 AND 1.7976931348623157e308)"
                + ", aggregates AS (SELECT bucket_start, " + value + " AS value, COUNT(*) AS sample_count, MAX(source_timestamp) AS source_timestamp FROM ranked GROUP BY bucket_start)"
                + " SELECT w.bucket_start, w.bucket_end, " + (emptyBucketsAreZero ? "COALESCE(a.value, 0)" : "a.value") + " AS value, COALESCE(a.sample_count, 0) AS sample_count, a.source_timestamp"
                + " FROM windows w LEFT JOIN aggregates a ON a.bucket_start = w.bucket_start ORDER BY w.bucket_start";
    }

    static List<MiraMetricBucket> read(PreparedStatement statement) throws SQLException, InterruptedException {
        var buckets = new ArrayList<MiraMetricBucket>();
        try (var rows = statement.executeQuery()) {
            while (rows.next()) {
                // Interruption is checked on each row, so a long result can be stopped partway; no
                // partial list is returned in that case.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                var value = rows.getDouble("value");
                // A NULL or non-finite value gives a bucket with no aggregation result, but the
                // bucket is still added.
                var aggregation = rows.wasNull() || !Double.isFinite(value) ? null : new MiraMetricAggregationResult(
                        value, rows.getLong("sample_count"), parseUtcForComparison(rows.getString("source_timestamp")));
                buckets.add(new MiraMetricBucket(new MiraMetricWindow(parseUtcForComparison(rows.getString("bucket_start")),
                        parseUtcForComparison(rows.getString("bucket_end"))), aggregation));
            }
        }
        return buckets;
    }
}
