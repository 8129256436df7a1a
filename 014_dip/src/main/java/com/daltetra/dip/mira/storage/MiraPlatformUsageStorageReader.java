/*
 * Reads platform usage back out of the SQLite store and adds it up per time window, either raw for
 * one infra and agent pair or priced across a whole portfolio. Each query builds an inline VALUES
 * table of windows and joins it to the usage table on begin_time with half-open ranges, then
 * groups the matches. The portfolio path first loads the given prices into a TEMP table, then runs
 * a two-period cost query and an optional bucketed history query. All three steps must share one
 * open connection, because SQLite TEMP tables are visible only to the connection that created
 * them.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;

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
	 * The primary key on (infra_id, agent_id, unit) means two pricing rows with the same triple
	 * make the batch insert fail with a constraint error.
	 */
	private static final String CREATE_PLATFORM_PRICING = "CREATE TEMP TABLE IF NOT EXISTS " + TEMP_PLATFORM_PRICING
			+ " ("
			+ "infra_id TEXT NOT NULL, "
			+ "agent_id TEXT NOT NULL, "
			+ "infra_type TEXT NOT NULL, "
			+ "unit TEXT NOT NULL, "
			+ "unit_price REAL NOT NULL, "
			+ "PRIMARY KEY(infra_id, agent_id, unit)"
			+ ")";
	/**
	 * CREATE ... IF NOT EXISTS keeps an existing temp table with its rows, so this delete stops
	 * prices from an earlier call on a reused connection from mixing into the new set.
	 */
	private static final String DELETE_PLATFORM_PRICING = "DELETE FROM " + TEMP_PLATFORM_PRICING;
	private static final String INSERT_PLATFORM_PRICING = "INSERT INTO " + TEMP_PLATFORM_PRICING + " ("
			+ "infra_id, agent_id, infra_type, unit, unit_price"
			+ ") VALUES (?, ?, ?, ?, ?)";
	
	private final MiraSQLiteStore miraSQLiteStore;
	
	@Autowired
	public MiraPlatformUsageStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
		this.miraSQLiteStore = miraSQLiteStore;
	}
	
	/**
	 * Returns one row per (bucket, usage_type, unit), with quantities summed and distinct
	 * interactions counted. Buckets with no usage give no row, and rows come back in no fixed
	 * order. A usage row that falls inside two overlapping windows counts in both. Example: window
	 * b1 covering 00:00 to 01:00, with interaction A logging 2 and then 3 of the same type and
	 * unit, gives quantity 5 and interactions 1.
	 */
	public List<PlatformUsageSourceRow> listAgentRows(
		String infraId,
		String agentId,
		List<MiraModelUsageStorageReader.ModelUsageWindowRequest> windows
	) throws Exception {
		// An empty window list returns before a connection is opened, and it also avoids building
		// an empty VALUES clause.
		if (windows.isEmpty()) {
			return List.of();
		}
		// With 3 windows this yields "(?, ?, ?), (?, ?, ?), (?, ?, ?)", which is 9 parameters, so
		// infraId and agentId land at indexes 10 and 11.
		String valuesPlaceholders = IntStream.range(0, windows.size())
				.mapToObj(ignored -> "(?, ?, ?)")
				.collect(Collectors.joining(", "));
		// begin_time and the window bounds are compared as text, so the bounds must use the same
		// format as the stored begin_time for the ranges to be correct.
		String query = "WITH cost_windows(bucket_start, window_start, window_end) AS ("
				+ " VALUES " + valuesPlaceholders
				+ ")"
				+ " SELECT w.bucket_start, u.usage_type, u.unit, SUM(u.quantity) AS quantity, COUNT(DISTINCT u.interaction_id) AS interactions"
				+ " FROM cost_windows w"
				+ " INNER JOIN " + MiraPlatformUsageTable.NAME + " u"
				+ " ON u." + MiraPlatformUsageTable.BEGIN_TIME + " >= w.window_start"
				+ " AND u." + MiraPlatformUsageTable.BEGIN_TIME + " < w.window_end"
				+ " WHERE u." + MiraPlatformUsageTable.INFRA_ID + " = ?"
				+ " AND u." + MiraPlatformUsageTable.AGENT_ID + " = ?"
				+ " GROUP BY w.bucket_start, u.usage_type, u.unit";
		try (
			SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
			PreparedStatement statement = connection.prepareStatement(query)
		) {
			// One counter runs through all window parameters and then the two WHERE parameters, so
			// the binding order must match the placeholder order exactly.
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
					// valueOf throws IllegalArgumentException if the stored unit text is not a
					// constant name. The table writes units with name(), which keeps the two
					// consistent.
					rows.add(new PlatformUsageSourceRow(
						rs.getString(BUCKET_START),
						rs.getString(MiraPlatformUsageTable.USAGE_TYPE),
						MiraPlatformUsage.Unit.valueOf(rs.getString(MiraPlatformUsageTable.UNIT)),
						rs.getDouble(MiraPlatformUsageTable.QUANTITY),
						rs.getLong(INTERACTIONS)
					));
				}
				return rows;
			}
		}
	}
	
	/**
	 * The estimated cost is the sum of quantity times unit_price. The inner join on the temp table
	 * drops any usage whose (infra, agent, unit) has no price. An empty pricing collection returns
	 * empty results without touching the database.
	 */
	public PortfolioPlatformUsageRows listPortfolioRows(
		Collection<PlatformPricingRow> pricingRows,
		String currentStartInclusive,
		String currentEndExclusive,
		String previousStartInclusive,
		String previousEndExclusive,
		List<MiraModelUsageStorageReader.ModelUsageWindowRequest> historyWindows
	) throws Exception {
		if (pricingRows.isEmpty()) {
			return PortfolioPlatformUsageRows.empty();
		}
		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			try (Statement statement = connection.createStatement()) {
				// Create must run before delete and insert, because the temp table does not exist
				// on a fresh connection.
				statement.execute(CREATE_PLATFORM_PRICING);
				statement.execute(DELETE_PLATFORM_PRICING);
			}
			try (PreparedStatement statement = connection.prepareStatement(INSERT_PLATFORM_PRICING)) {
				for (PlatformPricingRow pricing : pricingRows) {
					statement.setString(1, pricing.infraId());
					statement.setString(2, pricing.agentId());
					statement.setString(3, pricing.infraType());
					statement.setString(4, pricing.unit().name());
					statement.setDouble(5, pricing.unitPrice());
					statement.addBatch();
				}
				statement.executeBatch();
			}
			// Two fixed periods keyed "current" and "previous" give one row per period,
			// infra_type, infra and agent. Example: a unit_price of 0.5 with current quantities 4
			// and 6 gives an estimated_cost of 5.0.
			String periodQuery = "WITH cost_periods(period_key, window_start, window_end) AS ("
					+ " VALUES (?, ?, ?), (?, ?, ?)"
					+ ")"
					+ " SELECT p.period_key, c.infra_type, u.infra_id, u.agent_id, SUM(u.quantity * c.unit_price) AS estimated_cost"
					+ " FROM cost_periods p"
					+ " INNER JOIN " + MiraPlatformUsageTable.NAME + " u"
					+ " ON u." + MiraPlatformUsageTable.BEGIN_TIME + " >= p.window_start"
					+ " AND u." + MiraPlatformUsageTable.BEGIN_TIME + " < p.window_end"
					+ " INNER JOIN " + TEMP_PLATFORM_PRICING + " c"
					+ " ON c.infra_id = u.infra_id"
					+ " AND c.agent_id = u.agent_id"
					+ " AND c.unit = u.unit"
					+ " GROUP BY p.period_key, c.infra_type, u.infra_id, u.agent_id";
			List<PortfolioPlatformPeriodRow> periodRows = new ArrayList<>();
			try (PreparedStatement statement = connection.prepareStatement(periodQuery)) {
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
			// With no history windows only the period rows are returned. The temp table keeps its
			// rows until the next call deletes them.
			if (historyWindows.isEmpty()) {
				return new PortfolioPlatformUsageRows(periodRows, List.of());
			}
			String valuesPlaceholders = IntStream.range(0, historyWindows.size())
					.mapToObj(ignored -> "(?, ?, ?)")
					.collect(Collectors.joining(", "));
			// Costs from every priced pair are summed into one total per bucket, ordered by
			// bucket_start as text. Buckets with no priced usage are left out.
			String historyQuery = "WITH cost_windows(bucket_start, window_start, window_end) AS ("
					+ " VALUES " + valuesPlaceholders
					+ ")"
					+ " SELECT w.bucket_start, SUM(u.quantity * c.unit_price) AS estimated_cost"
					+ " FROM cost_windows w"
					+ " INNER JOIN " + MiraPlatformUsageTable.NAME + " u"
					+ " ON u." + MiraPlatformUsageTable.BEGIN_TIME + " >= w.window_start"
					+ " AND u." + MiraPlatformUsageTable.BEGIN_TIME + " < w.window_end"
					+ " INNER JOIN " + TEMP_PLATFORM_PRICING + " c"
					+ " ON c.infra_id = u.infra_id"
					+ " AND c.agent_id = u.agent_id"
					+ " AND c.unit = u.unit"
					+ " GROUP BY w.bucket_start"
					+ " ORDER BY w.bucket_start";
			List<PortfolioPlatformHistoryRow> historyRows = new ArrayList<>();
			try (PreparedStatement statement = connection.prepareStatement(historyQuery)) {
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
	
	public record PlatformUsageSourceRow(
		@NonNull String bucketStart,
		@NonNull String usageType,
		MiraPlatformUsage.@NonNull Unit unit,
		double quantity,
		long interactions
	) {
	}
	
	public record PlatformPricingRow(
		@NonNull String infraId,
		@NonNull String agentId,
		@NonNull String infraType,
		MiraPlatformUsage.@NonNull Unit unit,
		double unitPrice
	) {
	}
	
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
		 * Used only for the empty-pricing shortcut, so callers always receive non-null lists.
		 */
		private static PortfolioPlatformUsageRows empty() {
			return new PortfolioPlatformUsageRows(List.of(), List.of());
		}
	}
}
