package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraHomeDashboardOperationalMetricsStorageReader {
    private static final String BUCKET_START_ALIAS = "bucket_start";
    private static final String CALLS_ALIAS = "calls";
    private static final String TOKENS_ALIAS = "tokens";
    private static final String VALUE_ALIAS = "value";
    private static final String TEMP_HOME_DASHBOARD_AGENT_FILTER = "TEMP_HOME_DASHBOARD_AGENT_FILTER";
    private static final String AGENT_SORT_NAME = "agent_sort_name";
    private static final int AGENT_FILTER_INSERT_BATCH_SIZE = 1000;
    private static final String CREATE_TEMP_HOME_DASHBOARD_AGENT_FILTER =
            "CREATE TEMP TABLE IF NOT EXISTS " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " (" +
                    "infra_id TEXT NOT NULL, " +
                    "agent_id TEXT NOT NULL, " +
                    AGENT_SORT_NAME + " TEXT NOT NULL, " +
                    "PRIMARY KEY(infra_id, agent_id))";

    private static final String DELETE_TEMP_HOME_DASHBOARD_AGENT_FILTER = "DELETE FROM " + TEMP_HOME_DASHBOARD_AGENT_FILTER;
    private static final String INSERT_TEMP_HOME_DASHBOARD_AGENT_FILTER =
            "INSERT OR REPLACE INTO " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " (" +
                    "infra_id, " +
                    "agent_id, " +
                    AGENT_SORT_NAME +
                    ") VALUES (?, ?, ?)";

    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraHomeDashboardOperationalMetricsStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    public @NonNull HomeDashboardMetricSourceRows getHomeDashboardMetricRows(
            @NonNull Collection<HomeDashboardAgentFilterRow> agents,
            @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> dailyWindows,
            @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> previousDailyWindows,
            @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> topWindows,
            @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> previousTopWindows,
            @NonNull String metricTimezone,
            @NonNull String weekStartDay,
            int topLimit) throws Exception {
        if (agents.isEmpty()) {
            return HomeDashboardMetricSourceRows.empty();
        }
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            fillAgentFilter(connection, agents);
            List<HomeDashboardDailyMetricSourceRow> dailyRows = listDailyRows(connection, dailyWindows, metricTimezone, weekStartDay);
            List<HomeDashboardDailyMetricSourceRow> previousDailyRows = listDailyRows(connection, previousDailyWindows, metricTimezone, weekStartDay);
            List<HomeDashboardTopAgentMetricSourceRow> topAgentsByCalls = topLimit <= 0
                    ? List.of()
                    : listTopAgentRows(connection, topWindows, metricTimezone, weekStartDay, CALLS_ALIAS, topLimit);
            List<HomeDashboardTopAgentMetricSourceRow> topAgentsByTokens = topLimit <= 0
                    ? List.of()
                    : listTopAgentRows(connection, topWindows, metricTimezone, weekStartDay, TOKENS_ALIAS, topLimit);
            return new HomeDashboardMetricSourceRows(
                    dailyRows,
                    previousDailyRows,
                    withPreviousValues(connection, topAgentsByCalls, previousTopWindows, metricTimezone, weekStartDay, CALLS_ALIAS),
                    withPreviousValues(connection, topAgentsByTokens, previousTopWindows, metricTimezone, weekStartDay, TOKENS_ALIAS));
        }
    }

    public @NonNull Map<String, Long> getOperationalQueryTotals(
            @NonNull Collection<HomeDashboardAgentFilterRow> agents,
            @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows,
            @NonNull String metricTimezone,
            @NonNull String weekStartDay) throws Exception {
        if (agents.isEmpty() || windows.isEmpty()) {
            return Map.of();
        }
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            fillAgentFilter(connection, agents);
            String query = operationalQueryTotalsCte(windows.size())
                    + " SELECT "
                    + "infra_id, "
                    + "agent_id, "
                    + "SUM(preferred_queries_count) AS " + VALUE_ALIAS
                    + " FROM preferred_rows"
                    + " GROUP BY infra_id, agent_id";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                fillMetricRowsCteParameters(statement, windows, metricTimezone, weekStartDay);
                try (ResultSet rs = statement.executeQuery()) {
                    Map<String, Long> totalsByAgentKey = new HashMap<>();
                    while (rs.next()) {
                        Long total = MiraSQLiteQueryUtils.getNullableLong(rs, VALUE_ALIAS);
                        if (total != null) {
                            totalsByAgentKey.put(getAgentKey(rs.getString("infra_id"), rs.getString("agent_id")), total);
                        }
                    }
                    return totalsByAgentKey;
                }
            }
        }
    }

    private void fillAgentFilter(SQLConnectionProvider.SQLConnectionWrapper connection,
                                 Collection<HomeDashboardAgentFilterRow> agents) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(CREATE_TEMP_HOME_DASHBOARD_AGENT_FILTER);
            statement.execute(DELETE_TEMP_HOME_DASHBOARD_AGENT_FILTER);
        }

        try (PreparedStatement insert = connection.prepareStatement(INSERT_TEMP_HOME_DASHBOARD_AGENT_FILTER)) {
            int pendingRows = 0;
            for (HomeDashboardAgentFilterRow agent : agents) {
                insert.setString(1, agent.infraName());
                insert.setString(2, agent.agentId());
                insert.setString(3, StringUtils.defaultIfBlank(agent.sortName(), agent.agentId()));
                insert.addBatch();
                pendingRows++;
                if (pendingRows >= AGENT_FILTER_INSERT_BATCH_SIZE) {
                    insert.executeBatch();
                    pendingRows = 0;
                }
            }
            if (pendingRows > 0) {
                insert.executeBatch();
            }
        }
    }

    private @NonNull List<HomeDashboardDailyMetricSourceRow> listDailyRows(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows,
            String metricTimezone,
            String weekStartDay) throws SQLException {
        if (windows.isEmpty()) {
            return List.of();
        }
        String query = metricRowsCte(windows.size())
                + " SELECT "
                + BUCKET_START_ALIAS + ", "
                + "SUM(" + CALLS_ALIAS + ") AS " + CALLS_ALIAS + ", "
                + "SUM(" + TOKENS_ALIAS + ") AS " + TOKENS_ALIAS
                + " FROM metric_rows"
                + " GROUP BY " + BUCKET_START_ALIAS
                + " HAVING SUM(" + CALLS_ALIAS + ") IS NOT NULL"
                + " OR SUM(" + TOKENS_ALIAS + ") IS NOT NULL"
                + " ORDER BY " + BUCKET_START_ALIAS + " ASC";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            fillMetricRowsCteParameters(statement, windows, metricTimezone, weekStartDay);
            try (ResultSet rs = statement.executeQuery()) {
                List<HomeDashboardDailyMetricSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new HomeDashboardDailyMetricSourceRow(
                            rs.getString(BUCKET_START_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, CALLS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, TOKENS_ALIAS)));
                }
                return rows;
            }
        }
    }

    private @NonNull List<HomeDashboardTopAgentMetricSourceRow> listTopAgentRows(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows,
            String metricTimezone,
            String weekStartDay,
            String metricColumn,
            int limit) throws SQLException {
        if (windows.isEmpty()) {
            return List.of();
        }
        String metricValueExpression = "SUM(m." + metricColumn + ")";
        String query = metricRowsCte(windows.size())
                + " SELECT "
                + "m.infra_id, "
                + "m.agent_id, "
                + metricValueExpression + " AS " + VALUE_ALIAS
                + " FROM metric_rows m"
                + " INNER JOIN " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " f"
                + " ON f.infra_id = m.infra_id"
                + " AND f.agent_id = m.agent_id"
                + " GROUP BY m.infra_id, m.agent_id, f." + AGENT_SORT_NAME
                + " HAVING " + metricValueExpression + " > 0"
                + " ORDER BY " + metricValueExpression + " DESC, f." + AGENT_SORT_NAME + " ASC, m.infra_id ASC, m.agent_id ASC"
                + " LIMIT ?";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            int i = fillMetricRowsCteParameters(statement, windows, metricTimezone, weekStartDay);
            statement.setInt(++i, limit);
            try (ResultSet rs = statement.executeQuery()) {
                List<HomeDashboardTopAgentMetricSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new HomeDashboardTopAgentMetricSourceRow(
                            rs.getString("infra_id"),
                            rs.getString("agent_id"),
                            rs.getLong(VALUE_ALIAS),
                            null));
                }
                return rows;
            }
        }
    }

    private @NonNull List<HomeDashboardTopAgentMetricSourceRow> withPreviousValues(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            List<HomeDashboardTopAgentMetricSourceRow> currentRows,
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> previousWindows,
            String metricTimezone,
            String weekStartDay,
            String metricColumn) throws SQLException {
        if (currentRows.isEmpty() || previousWindows.isEmpty()) {
            return currentRows;
        }

        Map<String, Long> valuesByAgentKey = listAgentMetricValues(
                connection,
                currentRows,
                previousWindows,
                metricTimezone,
                weekStartDay,
                metricColumn);
        return currentRows.stream()
                .map(row -> new HomeDashboardTopAgentMetricSourceRow(
                        row.infraName(),
                        row.agentId(),
                        row.value(),
                        valuesByAgentKey.get(getAgentKey(row.infraName(), row.agentId()))))
                .toList();
    }

    private @NonNull Map<String, Long> listAgentMetricValues(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            List<HomeDashboardTopAgentMetricSourceRow> agents,
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows,
            String metricTimezone,
            String weekStartDay,
            String metricColumn) throws SQLException {
        String agentPredicate = agents.stream()
                .map(ignored -> "(m.infra_id = ? AND m.agent_id = ?)")
                .collect(Collectors.joining(" OR "));
        String metricValueExpression = "SUM(m." + metricColumn + ")";
        String query = metricRowsCte(windows.size())
                + " SELECT "
                + "m.infra_id, "
                + "m.agent_id, "
                + metricValueExpression + " AS " + VALUE_ALIAS
                + " FROM metric_rows m"
                + " WHERE " + agentPredicate
                + " GROUP BY m.infra_id, m.agent_id";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            int i = fillMetricRowsCteParameters(statement, windows, metricTimezone, weekStartDay);
            for (HomeDashboardTopAgentMetricSourceRow agent : agents) {
                statement.setString(++i, agent.infraName());
                statement.setString(++i, agent.agentId());
            }
            try (ResultSet rs = statement.executeQuery()) {
                Map<String, Long> valuesByAgentKey = new HashMap<>();
                while (rs.next()) {
                    Long value = MiraSQLiteQueryUtils.getNullableLong(rs, VALUE_ALIAS);
                    if (value != null) {
                        valuesByAgentKey.put(getAgentKey(rs.getString("infra_id"), rs.getString("agent_id")), value);
                    }
                }
                return valuesByAgentKey;
            }
        }
    }

    private static String getAgentKey(String infraName, String agentId) {
        return infraName + "\u0000" + agentId;
    }

    private static int fillMetricRowsCteParameters(
            PreparedStatement statement,
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows,
            String metricTimezone,
            String weekStartDay) throws SQLException {
        int i = 0;
        for (MiraLightLogsStorageReader.OperationalMetricWindowRequest window : windows) {
            statement.setString(++i, window.bucketStart());
            statement.setString(++i, window.windowStartInclusive());
            statement.setString(++i, window.windowEndExclusive());
        }
        statement.setString(++i, OperationalMetricsTimeBucket.ONE_DAY.getDatasetValue());
        statement.setString(++i, metricTimezone);
        statement.setString(++i, weekStartDay);
        return i;
    }

    private static String metricRowsCte(int windowsCount) {
        String valuesPlaceholders = IntStream.range(0, windowsCount)
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));
        return "WITH metric_windows(" + BUCKET_START_ALIAS + ", window_start, window_end) AS "
                + "( VALUES " + valuesPlaceholders + "), "
                + "interaction_rows AS ("
                + " SELECT"
                + " l.infra_id AS infra_id,"
                + " l.agent_id AS agent_id,"
                + " w." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ","
                + " COUNT(*) AS " + CALLS_ALIAS + ","
                + " SUM(" + effectiveTotalTokensExpression("l") + ") AS " + TOKENS_ALIAS
                + " FROM metric_windows w"
                + " INNER JOIN LIGHT_LOGS l"
                + " ON l.begin_time >= w.window_start"
                + " AND l.begin_time < w.window_end"
                + " AND unixepoch(l.begin_time) IS NOT NULL"
                + " INNER JOIN " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " f"
                + " ON f.infra_id = l.infra_id"
                + " AND f.agent_id = l.agent_id"
                + " GROUP BY l.infra_id, l.agent_id, " + BUCKET_START_ALIAS
                + "), "
                + "platform_rows AS ("
                + " SELECT"
                + " p.infra_id AS infra_id,"
                + " p.agent_id AS agent_id,"
                + " p." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ","
                + " p.platform_queries_count AS " + CALLS_ALIAS
                + " FROM PLATFORM_OPERATIONAL_METRICS p"
                + " INNER JOIN " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " f"
                + " ON f.infra_id = p.infra_id"
                + " AND f.agent_id = p.agent_id"
                + " WHERE p.time_bucket = ?"
                + " AND p.metric_timezone = ?"
                + " AND p.week_start_day = ?"
                + " AND p." + BUCKET_START_ALIAS + " IN (SELECT " + BUCKET_START_ALIAS + " FROM metric_windows)"
                + " AND p.platform_queries_count IS NOT NULL"
                + "), "
                + "metric_rows AS ("
                + " SELECT infra_id, agent_id, " + BUCKET_START_ALIAS + ", " + CALLS_ALIAS + ", " + TOKENS_ALIAS + " FROM interaction_rows"
                + " UNION ALL"
                + " SELECT p.infra_id, p.agent_id, p." + BUCKET_START_ALIAS + ", p." + CALLS_ALIAS + ", NULL AS " + TOKENS_ALIAS
                + " FROM platform_rows p"
                + " LEFT JOIN interaction_rows i"
                + " ON i.infra_id = p.infra_id"
                + " AND i.agent_id = p.agent_id"
                + " AND i." + BUCKET_START_ALIAS + " = p." + BUCKET_START_ALIAS
                + " WHERE i.infra_id IS NULL"
                + ")";
    }

    private static String operationalQueryTotalsCte(int windowsCount) {
        String valuesPlaceholders = IntStream.range(0, windowsCount)
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));
        return "WITH metric_windows(" + BUCKET_START_ALIAS + ", window_start, window_end) AS "
                + "( VALUES " + valuesPlaceholders + "), "
                + "interaction_rows AS ("
                + " SELECT"
                + " l.infra_id AS infra_id,"
                + " l.agent_id AS agent_id,"
                + " w." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ","
                + " COUNT(*) AS " + "interaction_queries_count"
                + " FROM metric_windows w"
                + " INNER JOIN LIGHT_LOGS l"
                + " ON l.begin_time >= w.window_start"
                + " AND l.begin_time < w.window_end"
                + " AND unixepoch(l.begin_time) IS NOT NULL"
                + " INNER JOIN " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " f"
                + " ON f.infra_id = l.infra_id"
                + " AND f.agent_id = l.agent_id"
                + " GROUP BY l.infra_id, l.agent_id, w." + BUCKET_START_ALIAS
                + "), "
                + "platform_rows AS ("
                + " SELECT"
                + " p.infra_id AS infra_id,"
                + " p.agent_id AS agent_id,"
                + " p." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ","
                + " p.platform_queries_count AS " + "platform_queries_count"
                + " FROM PLATFORM_OPERATIONAL_METRICS p"
                + " INNER JOIN " + TEMP_HOME_DASHBOARD_AGENT_FILTER + " f"
                + " ON f.infra_id = p.infra_id"
                + " AND f.agent_id = p.agent_id"
                + " WHERE p.time_bucket = ?"
                + " AND p.metric_timezone = ?"
                + " AND p.week_start_day = ?"
                + " AND p." + BUCKET_START_ALIAS + " IN (SELECT " + BUCKET_START_ALIAS + " FROM metric_windows)"
                + " AND p.platform_queries_count IS NOT NULL"
                + "), "
                + "preferred_rows AS ("
                + " SELECT "
                + "i.infra_id, "
                + "i.agent_id, "
                + "COALESCE(p." + "platform_queries_count" + ", i." + "interaction_queries_count" + ") AS preferred_queries_count"
                + " FROM interaction_rows i"
                + " LEFT JOIN platform_rows p"
                + " ON p.infra_id = i.infra_id"
                + " AND p.agent_id = i.agent_id"
                + " AND p." + BUCKET_START_ALIAS + " = i." + BUCKET_START_ALIAS
                + " UNION ALL"
                + " SELECT "
                + "p.infra_id, "
                + "p.agent_id, "
                + "p." + "platform_queries_count"
                + " FROM platform_rows p"
                + " LEFT JOIN interaction_rows i"
                + " ON i.infra_id = p.infra_id"
                + " AND i.agent_id = p.agent_id"
                + " AND i." + BUCKET_START_ALIAS + " = p." + BUCKET_START_ALIAS
                + " WHERE i.infra_id IS NULL"
                + ")";
    }

    private static String effectiveTotalTokensExpression(String tableAlias) {
        return "COALESCE(" + tableAlias + ".total_tokens"
                + ", CASE WHEN " + tableAlias + ".input_tokens IS NULL AND " + tableAlias + ".output_tokens IS NULL"
                + " THEN NULL ELSE COALESCE(" + tableAlias + ".input_tokens, 0) + COALESCE(" + tableAlias + ".output_tokens, 0)"
                + " END)";
    }

    public record HomeDashboardMetricSourceRows(
            @NonNull List<HomeDashboardDailyMetricSourceRow> dailyRows,
            @NonNull List<HomeDashboardDailyMetricSourceRow> previousDailyRows,
            @NonNull List<HomeDashboardTopAgentMetricSourceRow> topAgentsByCalls,
            @NonNull List<HomeDashboardTopAgentMetricSourceRow> topAgentsByTokens) {
        private static HomeDashboardMetricSourceRows empty() {
            return new HomeDashboardMetricSourceRows(List.of(), List.of(), List.of(), List.of());
        }
    }

    public record HomeDashboardDailyMetricSourceRow(
            @NonNull String bucketStart,
            @Nullable Long calls,
            @Nullable Long tokens) {
    }

    public record HomeDashboardAgentFilterRow(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String sortName) {
    }

    public record HomeDashboardTopAgentMetricSourceRow(
            @NonNull String infraName,
            @NonNull String agentId,
            long value,
            @Nullable Long previousValue) {
    }
}
