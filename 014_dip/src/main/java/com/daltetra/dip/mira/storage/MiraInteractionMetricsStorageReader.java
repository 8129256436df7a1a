/*
 * Builds and runs one SQLite query that turns light-log rows into metric buckets for one infra and
 * agent over a list of time windows. listRows picks a samples CTE from the metric's base name and
 * places it after a windows CTE and a logs CTE, which pairs each log with every window holding its
 * begin time. It then appends the aggregation chosen from the full metric id. The private helpers
 * only return SQL text, and each samples CTE they build has the columns bucket_start, value and
 * source_timestamp.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.sql.SQLUtils;

import java.sql.PreparedStatement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraInteractionMetricsStorageReader {
    @Autowired private MiraSQLiteStore miraSQLiteStore;

    public List<MiraMetricsDatamodel.MiraMetricBucket> listRows(String infraName, String agentId, String metricId,
                                           List<MiraMetricsDatamodel.MiraMetricWindow> windows) throws Exception {
        // With no windows there can be no buckets, so no connection is opened and no query runs.
        if (windows.isEmpty()) {
            return List.of();
        }
        // isInterrupted leaves the flag set, so a cancelled caller is stopped before any SQL is
        // built or run and can still see the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Only the base name picks the samples query, while the full metricId still selects the
        // aggregation below, so ids that share a base name reuse one samples CTE.
        String metric = MiraMetricsDatamodel.MiraMetricAggregation.baseName(metricId);
        String samples = switch (metric) {
            case "activity.interactions_per_conversation" -> conversationSamples("COUNT(*)", "logs");
            case "performance.conversation_total_latency_ms" -> conversationSamples("SUM(duration_ms)", "logs");
            case "consumption.tokens.input_per_interaction" -> interactionSamples("input_tokens");
            case "consumption.tokens.output_per_interaction" -> interactionSamples("output_tokens");
            // A reported total_tokens wins; otherwise the missing side counts as 0, e.g. input 100
            // and output null give 100, and only both null gives a null sample.
            case "consumption.tokens.total_per_interaction" -> interactionSamples("COALESCE(total_tokens, CASE WHEN input_tokens IS NULL AND output_tokens IS NULL THEN NULL ELSE COALESCE(input_tokens, 0) + COALESCE(output_tokens, 0) END)");
            case "consumption.tokens.input_cache_read" -> cacheSamples("cache_read_input_tokens");
            case "consumption.tokens.input_cache_write" -> cacheSamples("cache_write_input_tokens");
            // Both ids produce one sample per log, and only "behavior.tool_calls" passes true to
            // the aggregation.
            case "behavior.tool_calls", "behavior.tool_calls_per_interaction" -> toolSamples(false);
            case "behavior.tool_calls_per_conversation" -> toolSamples(true);
            default -> throw new IllegalArgumentException("Unknown interaction-derived metric: " + metricId);
        };
        // A log joins each window whose half-open range [bucket_start, bucket_end) contains its
        // begin_time, and logs whose begin_time SQLite cannot turn into an epoch are dropped.
        String sql = "WITH " + MiraMetricsSQLUtils.windows(windows) + ", logs AS ("
                + "SELECT w.bucket_start, l.* FROM windows w JOIN LIGHT_LOGS l ON l.infra_id = ? AND l.agent_id = ? "
                + "AND l.begin_time >= w.bucket_start AND l.begin_time < w.bucket_end "
                + "AND unixepoch(l.begin_time) IS NOT NULL), " + samples
                + MiraMetricsSQLUtils.aggregate(MiraMetricsDatamodel.MiraMetricAggregation.fromMetricId(metricId),
                metric.equals("behavior.tool_calls"));
        try (SQLConnectionProvider.SQLConnectionWrapper conn = miraSQLiteStore.openConnection()) {
            SQLUtils.safeExec(conn, "PRAGMA temp_store = FILE");
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // The window placeholders come before the two in the logs CTE, so they are bound
                // first, and the returned index is taken as the last one used.
                int idx = MiraMetricsSQLUtils.bindWindows(ps, 0, windows);
                ps.setString(++idx, infraName);
                ps.setString(++idx, agentId);
                return MiraMetricsSQLUtils.read(ps);
            }
        }
    }

    private static String interactionSamples(String value) {
        return "samples AS (SELECT bucket_start, " + value + " AS value, begin_time AS source_timestamp FROM logs)";
    }

    /**
     * One sample is made per bucket and per trimmed conversation id, so " c1" and "c1" merge, and
     * logs with a null or blank id are left out. The sample's timestamp is the latest begin time
     * in that group.
     */
    private static String conversationSamples(String value, String source) {
        return "samples AS (SELECT bucket_start, " + value + " AS value, MAX(begin_time) AS source_timestamp "
                + "FROM " + source + " WHERE NULLIF(TRIM(conversation_id), '') IS NOT NULL "
                + "GROUP BY bucket_start, TRIM(conversation_id))";
    }

    /**
     * The inner join means interactions with no matching MODEL_USAGE row give no sample, while
     * several usage rows for one interaction are summed into one value.
     */
    private static String cacheSamples(String column) {
        return "samples AS (SELECT l.bucket_start, SUM(u." + column + ") AS value, l.begin_time AS source_timestamp "
                + "FROM logs l JOIN MODEL_USAGE u ON u.infra_id = l.infra_id AND u.agent_id = l.agent_id "
                + "AND u.interaction_id = l.interaction_id AND " + MiraModelUsageTable.currentAttributionCondition(
                "u", "l") + " "
                + "GROUP BY l.bucket_start, l.infra_id, l.agent_id, l.interaction_id)";
    }

    /**
     * The correlated COUNT yields 0 for logs with no TOOL_CALLS rows, so every log still gives a
     * sample. The per-conversation form sums these counts through conversationSamples.
     */
    private static String toolSamples(boolean perConversation) {
        String source = "tool_counts AS (SELECT l.*, (SELECT COUNT(*) FROM TOOL_CALLS tc WHERE tc.infra_id = l.infra_id "
                + "AND tc.agent_id = l.agent_id AND tc.interaction_id = l.interaction_id) AS tool_count FROM logs l), ";
        return source + (perConversation
                ? conversationSamples("SUM(tool_count)", "tool_counts")
                : "samples AS (SELECT bucket_start, tool_count AS value, begin_time AS source_timestamp FROM tool_counts)");
    }
}
