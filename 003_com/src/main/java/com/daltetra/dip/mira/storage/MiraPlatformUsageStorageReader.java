/*
 * Reads aggregated platform usage from SQLite, either for one agent or priced across a set of
 * agents. Each public method opens its own connection from the injected store and closes it before
 * returning. Time windows are passed in as rows of a VALUES common table expression, and a usage
 * row joins a window when its begin_time falls in that window's half-open range. For portfolio
 * costs, the prices supplied by the caller are first loaded into a temporary table on the same
 * connection. Two queries then use that table: one gives per-agent totals for a current and a
 * previous period, and the other gives a summed cost per history bucket.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraPlatformUsageStorageReader {

    /**
     * SQLite temporary tables belong to the connection that created them, so only queries run on
     * that same connection can see this table.
     */
    private static final String TEMP_PLATFORM_PRICING = "TEMP_PLATFORM_PRICING";
    private static final String BUCKET_START = "bucket_start";
    private static final String WINDOW_START = "window_start";
    private static final String WINDOW_END = "window_end";
    private static final String PERIOD_KEY = "period_key";
    private static final String INFRA_TYPE = "infra_type";
    private static final String UNIT_PRICE = "unit_price";
    private static final String ESTIMATED_COST = "estimated_cost";
    private static final String INTERACTIONS = "interactions";
    /**
     * IF NOT EXISTS lets a connection that already holds the table reuse it. The primary key
     * allows one price per infra, agent and unit, so two pricing rows with the same triple make
     * the insert batch fail.
     */
    private static final String CREATE_PLATFORM_PRICING = "CREATE TEMP TABLE IF NOT EXISTS " + TEMP_PLATFORM_PRICING
        + " (infra_id TEXT NOT NULL, agent_id TEXT NOT NULL, infra_type TEXT NOT NULL, unit TEXT NOT NULL, unit_price REAL NOT NULL, PRIMARY KEY(infra_id, agent_id, unit))";
    private static final String DELETE_PLATFORM_PRICING = "DELETE FROM " + TEMP_PLATFORM_PRICING;
    private static final String INSERT_PLATFORM_PRICING = "INSERT INTO " + TEMP_PLATFORM_PRICING
        + " (infra_id, agent_id, infra_type, unit, unit_price) VALUES (?, ?, ?, ?, ?)";

    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraPlatformUsageStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    /**
     * Returns one row per bucket, usage type and unit for the agent. A window with no matching
     * usage produces no row, because the join is an inner join.
     */
    public List<PlatformUsageSourceRow> listAgentRows(
            String infraId,
            String agentId,
            List<MiraModelUsageStorageReader.ModelUsageWindowRequest> windows
    ) throws Exception {
        // With no windows, VALUES would have no rows and the SQL would not parse, so the method
        // returns early.
        if (windows.isEmpty()) {
            return List.of();
        }
        // Each window gets one placeholder triple. For example, three windows give nine window
        // parameters, and infraId and agentId follow, for eleven in all.
        String valuesPlaceholders = IntStream.range(0, windows.size())
            .mapToObj(ignored -> "(?, ?, ?)")
            .collect(Collectors.joining(", "));
        // If windows overlap, a usage row falls in each of them and is summed into every matching
        // bucket. Interactions counts distinct light_log_identity_key values, so several usage
        // rows sharing one key count once.
        String query = "WITH cost_windows(" + BUCKET_START + ", " + WINDOW_START + ", " + WINDOW_END + ") AS ( VALUES "
            + valuesPlaceholders + ") SELECT w." + BUCKET_START + ", u.usage_type, u.unit, "
            + "SUM(u.quantity) AS quantity, COUNT(DISTINCT u.light_log_identity_key"
            + ") AS " + INTERACTIONS + " FROM cost_windows w "
            + "INNER JOIN PLATFORM_USAGE u "
            + "ON u.begin_time >= w." + WINDOW_START + " "
            + "AND u.begin_time < w." + WINDOW_END + " "
            + "WHERE u.infra_id = ? AND u.agent_id = ? "
            + "GROUP BY w." + BUCKET_START + ", u.usage_type, u.unit";
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Binding must follow the SQL text: all window triples come first, then the two WHERE
            // filters.
            int i = 0;
            for (MiraModelUsageStorageReader.ModelUsageWindowRequest window : windows) {
                statement.setString(++i, window.bucketStart());
                statement.setString(++i, window.windowStartInclusive());
                statement.setString(++i, window.windowEndExclusive());
            }
            statement.setString(++i, infraId);
            statement.setString(++i, agentId);
            try (ResultSet rs = statement.executeQuery()) {
                List<PlatformUsageSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    // valueOf throws IllegalArgumentException if the stored unit text is not an
                    // exact Unit constant name.
                    rows.add(new PlatformUsageSourceRow(
                        rs.getString(BUCKET_START),
                        rs.getString("usage_type"),
                        MiraPlatformUsage.Unit.valueOf(rs.getString("unit")),
                        rs.getDouble("quantity"),
                        rs.getLong(INTERACTIONS)
                    ));
                }
                return rows;
            }
        }
    }

    public PortfolioPlatformUsageRows listPortfolioRows(
            Collection<PlatformPricingRow> pricingRows,
            String currentStartInclusive,
            String currentEndExclusive,
            String previousStartInclusive,
            String previousEndExclusive,
            List<MiraModelUsageStorageReader.ModelUsageWindowRequest> historyWindows
    ) throws Exception {
        // With no prices, every cost query's inner join would match nothing, so empty results are
        // returned without opening a connection.
        if (pricingRows.isEmpty()) {
            return PortfolioPlatformUsageRows.empty();
        }
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            try (Statement statement = connection.createStatement()) {
                // The table is cleared right after creation, so prices left by an earlier call on
                // the same connection do not mix into this one.
                statement.execute(CREATE_PLATFORM_PRICING);
                statement.execute(DELETE_PLATFORM_PRICING);
            }
            try (PreparedStatement statement = connection.prepareStatement(INSERT_PLATFORM_PRICING)) {
                for (PlatformPricingRow pricing : pricingRows) {
                    statement.setString(1, pricing.infraId());
                    statement.setString(2, pricing.agentId());
                    statement.setString(3, pricing.infraType());
                    // Units are stored by enum name, the same form listAgentRows reads back from
                    // PLATFORM_USAGE.unit, so the join on unit can match.
                    statement.setString(4, pricing.unit().name());
                    statement.setDouble(5, pricing.unitPrice());
                    statement.addBatch();
                }
                // The batch must run before the cost queries below, because they read this
                // temporary table.
                statement.executeBatch();
            }

            // Cost is quantity times unit price, summed per period, infra type, infra and agent.
            // The join drops any usage whose infra, agent and unit have no price. For example, 40
            // units at 0.5 plus 10 units at 2 in the current period give a cost of 40.
            String periodQuery = "WITH cost_periods(" + PERIOD_KEY + ", " + WINDOW_START + ", " + WINDOW_END + ") AS ( VALUES (?, ?, ?), (?, ?, ?)) "
                + "SELECT p." + PERIOD_KEY + ", c." + INFRA_TYPE + ", u.infra_id"
                + ", u.agent_id"
                + ", SUM(u.quantity * c." + UNIT_PRICE + ") AS " + ESTIMATED_COST + " "
                + "FROM cost_periods p "
                + "INNER JOIN PLATFORM_USAGE u "
                + "ON u.begin_time >= p." + WINDOW_START + " "
                + "AND u.begin_time < p." + WINDOW_END + " "
                + "INNER JOIN " + TEMP_PLATFORM_PRICING + " c "
                + "ON c.infra_id = u.infra_id "
                + "AND c.agent_id = u.agent_id "
                + "AND c.unit = u.unit "
                + "GROUP BY p." + PERIOD_KEY + ", c." + INFRA_TYPE + ", u.infra_id"
                + ", u.agent_id";
            List<PortfolioPlatformPeriodRow> periodRows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(periodQuery)) {
                // The labels current and previous come back in the period column, so callers can
                // tell the two periods apart. Six parameters are bound in VALUES order.
                statement.setString(1, "current");
                statement.setString(2, currentStartInclusive);
                statement.setString(3, currentEndExclusive);
                statement.setString(4, "previous");
                statement.setString(5, previousStartInclusive);
                statement.setString(6, previousEndExclusive);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        periodRows.add(new PortfolioPlatformPeriodRow(
                            rs.getString(PERIOD_KEY),
                            rs.getString(INFRA_TYPE),
                            rs.getString("infra_id"),
                            rs.getString("agent_id"),
                            rs.getDouble(ESTIMATED_COST)
                        ));
                    }
                }
            }

            // Without history windows, the period rows are still returned with an empty history
            // list, which also avoids an empty VALUES clause.
            if (historyWindows.isEmpty()) {
                return new PortfolioPlatformUsageRows(periodRows, List.of());
            }
            String valuesPlaceholders = IntStream.range(0, historyWindows.size())
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));
            // Unlike the period query, this one sums cost across all priced agents into one total
            // per bucket, ordered by bucket_start. A bucket with no priced usage is absent from
            // the result.
            String historyQuery = "WITH cost_windows(" + BUCKET_START + ", " + WINDOW_START + ", " + WINDOW_END + ") AS ( VALUES "
                + valuesPlaceholders + ") SELECT w." + BUCKET_START
                + ", SUM(u.quantity * c." + UNIT_PRICE + ") AS " + ESTIMATED_COST + " "
                + "FROM cost_windows w "
                + "INNER JOIN PLATFORM_USAGE u "
                + "ON u.begin_time >= w." + WINDOW_START + " "
                + "AND u.begin_time < w." + WINDOW_END + " "
                + "INNER JOIN " + TEMP_PLATFORM_PRICING + " c "
                + "ON c.infra_id = u.infra_id "
                + "AND c.agent_id = u.agent_id "
                + "AND c.unit = u.unit "
                + "GROUP BY w." + BUCKET_START + " ORDER BY w." + BUCKET_START;
            List<PortfolioPlatformHistoryRow> historyRows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(historyQuery)) {
                // Only the window triples are bound, because this query has no infra or agent
                // filter.
                int i = 0;
                for (MiraModelUsageStorageReader.ModelUsageWindowRequest window : historyWindows) {
                    statement.setString(++i, window.bucketStart());
                    statement.setString(++i, window.windowStartInclusive());
                    statement.setString(++i, window.windowEndExclusive());
                }
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        historyRows.add(new PortfolioPlatformHistoryRow(
                            rs.getString(BUCKET_START),
                            rs.getDouble(ESTIMATED_COST)
                        ));
                    }
                }
            }
            return new PortfolioPlatformUsageRows(periodRows, historyRows);
        }
    }

    /**
     * One aggregated row from listAgentRows, holding the summed quantity and the distinct
     * interaction count for a bucket, usage type and unit.
     */
    public record PlatformUsageSourceRow(
            @NonNull String bucketStart,
            @NonNull String usageType,
            MiraPlatformUsage.@NonNull Unit unit,
            double quantity,
            long interactions
    ) {
    }

    /**
     * The price per unit for one infra and agent; infraType is carried into the period results.
     */
    public record PlatformPricingRow(
            @NonNull String infraId,
            @NonNull String agentId,
            @NonNull String infraType,
            MiraPlatformUsage.@NonNull Unit unit,
            double unitPrice
    ) {
    }

    /**
     * period holds the label bound into the query, either current or previous.
     */
    public record PortfolioPlatformPeriodRow(
            @NonNull String period,
            @NonNull String infraType,
            @NonNull String infraId,
            @NonNull String agentId,
            double estimatedCost
    ) {
    }

    public record PortfolioPlatformHistoryRow(
            @NonNull String bucketStart,
            double estimatedCost
    ) {
    }

    public record PortfolioPlatformUsageRows(
            @NonNull List<PortfolioPlatformPeriodRow> periodRows,
            @NonNull List<PortfolioPlatformHistoryRow> historyRows
    ) {
        /**
         * This is private, but the enclosing class can still call it for the case with no pricing
         * rows.
         */
        private static PortfolioPlatformUsageRows empty() {
            return new PortfolioPlatformUsageRows(List.of(), List.of());
        }
    }
}
