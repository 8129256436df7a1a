/*
 * Reads cost figures from a SQLite store, both for single agents (average and 95th-percentile cost
 * per interaction, per-window cost distribution, which time ranges hold priced usage) and for a
 * portfolio of agents (per-period overview, paged agent and model tables, cost history buckets).
 * Each public method opens a connection, fills temporary tables on it (selected agents, model
 * pricing, and for the overview the agent logs in the time span), then runs SQL built from shared
 * fragments that join LIGHT_LOGS and MODEL_USAGE to those tables. A usage row's cost is its
 * reported cost if present, otherwise tokens times unit prices divided by unit tokens, scaled by
 * currency per DBU when priced in DBU. Fills must run on the same connection before the queries
 * that read them, and placeholder positions are counted by hand, so SQL text and binding code
 * change together.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraModelUsageTable.currentAttributionCondition;
import static com.daltetra.dip.mira.storage.MiraModelUsageTable.regularInputTokensExpression;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.formatUtcForComparison;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.getNullableDouble;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.getNullableLong;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.parseUtcForComparison;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregation;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregationResult;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricBucket;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricWindow;
import com.daltetra.dip.mira.storage.MiraModelUsageStorageReader.ModelUsageWindowRequest;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.collect.Range;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds only the store and opens a new connection per call. Temporary tables are created if absent
 * and emptied before each fill, so a connection that already carries them from an earlier call
 * still starts with only this call's rows.
 */
@Service
public class MiraPortfolioCostStorageReader {

	/**
	 * Temporary table of the selected agents with their infra type, display name and DBU rate,
	 * keyed by infra id and agent id; the page queries and the filtered-log copy join on it.
	 */
	private static final String TEMP_PORTFOLIO_COST_AGENT_FILTER = "TEMP_PORTFOLIO_COST_AGENT_FILTER";
	/**
	 * Temporary pricing table; pricingJoin matches it against LOWER(TRIM(...)) of the usage
	 * provider and model ids, so provider and identifier keys only match when stored lower-cased
	 * and trimmed.
	 */
	private static final String TEMP_PORTFOLIO_MODEL_PRICING = "TEMP_PORTFOLIO_MODEL_PRICING";
	/**
	 * Temporary copy of the selected agents' logs for the overview span, indexed on begin_time,
	 * read by the overview and history queries.
	 */
	private static final String TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS = "TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS";
	/**
	 * Bound into COALESCE(u.provider_id, ?) so usage rows with no provider, and logs with no model
	 * usage at all, still form a row under this provider id.
	 */
	private static final String UNATTRIBUTED_PROVIDER_ID = "UNATTRIBUTED";

	/**
	 * The storage keys are bound as period_key values by fillPeriods and also appear as the
	 * literals 'current' and 'previous' inside queryAgentPage's SQL, so renaming one side breaks
	 * the agent page.
	 */
	public enum PortfolioCostPeriod {
		CURRENT("current"),
		PREVIOUS("previous");

		private final String storageKey;

		PortfolioCostPeriod(String storageKey) {
			this.storageKey = storageKey;
		}

		/**
		 * Any key other than "current", null included, maps to PREVIOUS, since the equals call is
		 * made on the constant's own key.
		 */
		private static PortfolioCostPeriod fromStorageKey(String storageKey) {
			return CURRENT.storageKey.equals(storageKey) ? CURRENT : PREVIOUS;
		}
	}

	/**
	 * agentOrderBy turns each value into an SQL sort expression; COST and PERCENTAGE sort
	 * identically by estimated cost.
	 */
	public enum PortfolioAgentSort {
		AGENT,
		PROVIDER,
		CALLS,
		COST_PER_CALL,
		COST,
		PERCENTAGE,
		DELTA
	}

	/**
	 * modelOrderBy turns each value into an SQL sort expression; COST and PERCENTAGE sort
	 * identically by estimated cost.
	 */
	public enum PortfolioModelSort {
		MODEL,
		CALLS,
		TOKENS,
		COST,
		PERCENTAGE
	}

	/**
	 * One row of the agent filter table: infraName is stored as infra_id, a blank agentName is
	 * replaced by agentId on insert, and a repeated infraName and agentId pair replaces the
	 * earlier row.
	 */
	public record PortfolioCostAgentFilterRow(
			@NonNull
			String infraName,
			@NonNull
			String agentId,
			@NonNull
			String infraType,
			@NonNull
			String agentName,
			double currencyPerDbu) {}

	/**
	 * One pricing entry: input and output costs must both be set for the entry to price usage,
	 * missing cache costs count as zero, unitTokens is the divisor of the token sum, and a
	 * pricingUnit of "DBU" multiplies the result by the agent's currency per DBU. A repeated
	 * infra, provider and identifier key replaces the earlier row.
	 */
	public record PortfolioPricingRow(
			@NonNull
			String providerKey,
			@NonNull
			String identifierKey,
			@NonNull
			String canonicalModelId,
			@NonNull
			String pricingUnit,
			long unitTokens,
			@Nullable
			Double inputCost,
			@Nullable
			Double outputCost,
			@Nullable
			Double cacheReadInputCost,
			@Nullable
			Double cacheWriteInputCost,
			@Nullable
			String infraId) {}

	/**
	 * Groups the three result sets of readOverviewRows, all read on one connection from the same
	 * filtered-log copy.
	 */
	public record PortfolioCostOverviewStorageRows(
			@NonNull
			List<PortfolioOverviewSourceRow> usageRows,
			@NonNull
			List<PortfolioPlatformAgentCountRow> platformAgentCountRows,
			@NonNull
			List<PortfolioCostHistorySourceRow> historyRows) {

		/**
		 * Returned when no agents are selected, before any connection is opened.
		 */
		private static PortfolioCostOverviewStorageRows empty() {
			return new PortfolioCostOverviewStorageRows(List.of(), List.of(), List.of());
		}
	}

	/**
	 * One row per period and infra type that has at least one filtered log; estimatedCost is null
	 * when no group in it had a reported cost or a usable price, since SQL SUM over only NULLs is
	 * NULL.
	 */
	public record PortfolioOverviewSourceRow(
			@NonNull
			PortfolioCostPeriod period,
			@NonNull
			String infraType,
			@Nullable
			Double estimatedCost,
			boolean hasUnpricedModel) {}

	/**
	 * agentCount is the number of distinct infra and agent pairs with at least one filtered log in
	 * the period, whether or not they had model usage.
	 */
	public record PortfolioPlatformAgentCountRow(
			@NonNull
			PortfolioCostPeriod period,
			@NonNull
			String infraType,
			int agentCount) {}

	/**
	 * bucketStart is echoed from the request window; buckets whose window holds no filtered logs
	 * produce no row.
	 */
	public record PortfolioCostHistorySourceRow(
			@NonNull
			String bucketStart,
			@Nullable
			Double estimatedCost) {}

	/**
	 * Token and cost totals cover only the current period; previousEstimatedCost is null when the
	 * agent had no priced usage in the previous period.
	 */
	public record PortfolioAgentCostStorageRow(
			@NonNull
			String infraName,
			@NonNull
			String agentId,
			@NonNull
			String agentName,
			@NonNull
			String infraType,
			long interactions,
			@Nullable
			Long inputTokens,
			@Nullable
			Long outputTokens,
			@Nullable
			Long cacheReadInputTokens,
			@Nullable
			Long cacheWriteInputTokens,
			@Nullable
			Double estimatedCost,
			@Nullable
			Double previousEstimatedCost) {}

	/**
	 * totalCount is the number of agents before paging; it reads 0 when the requested page holds
	 * no rows.
	 */
	public record PortfolioAgentCostPageRow(
			int totalCount,
			@NonNull
			List<PortfolioAgentCostStorageRow> rows) {}

	/**
	 * modelId holds the pricing table's canonical model id for usage priced from that table and
	 * the raw model id otherwise; resolvedModelId is set only when some usage in the group was
	 * priced from the table.
	 */
	public record PortfolioModelCostStorageRow(
			@NonNull
			String providerId,
			@Nullable
			String modelId,
			@Nullable
			String resolvedModelId,
			long interactions,
			@Nullable
			Long inputTokens,
			@Nullable
			Long outputTokens,
			@Nullable
			Long cacheReadInputTokens,
			@Nullable
			Long cacheWriteInputTokens,
			@Nullable
			Double estimatedCost,
			boolean hasUnpricedUsage) {}

	/**
	 * totalCount is the number of model groups before paging; it reads 0 when the requested page
	 * holds no rows.
	 */
	public record PortfolioModelCostPageRow(
			int totalCount,
			@NonNull
			List<PortfolioModelCostStorageRow> rows) {}

	private final MiraSQLiteStore miraSQLiteStore;

	@Autowired
	public MiraPortfolioCostStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
		this.miraSQLiteStore = miraSQLiteStore;
	}

	/**
	 * Sums every model and platform charge of each interaction in the window, then averages the
	 * finite totals; the result carries the sample count and the latest charge timestamp among
	 * counted samples. For interactions costing 0.2 and 0.4 the result is 0.3 from 2 samples; with
	 * no finite sample it is null.
	 */
	public @Nullable MiraMetricAggregationResult computeAgentCostAverage(String infraName,
			String agentId,
			Collection<PortfolioPricingRow> pricingRows,
			Map<MiraPlatformUsage.Unit, Double> platformUnitPrices,
			double currencyPerDbu,
			Instant startInclusive,
			Instant endExclusive) throws Exception {
		// Interactions whose charges are all NULL, such as model usage with neither reported cost
		// nor usable price, sum to NULL and are dropped here.
		var query = costSourcesQuery(platformUnitPrices) + """
				, interaction_costs AS (
				  SELECT infra_id, agent_id, interaction_id, SUM(cost) AS value, MAX(source_timestamp) AS source_timestamp
				  FROM charges
				  GROUP BY infra_id, agent_id, interaction_id
				)
				SELECT value, source_timestamp FROM interaction_costs WHERE value IS NOT NULL
				""";
		var average = new DoubleSummaryStatistics();
		Instant latestSourceTimestamp = null;
		// Checked before a connection is opened so a cancelled task does no database work.
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			// Makes SQLite keep temporary tables and indices in a file rather than in memory.
			SQLUtils.safeExec(connection, "PRAGMA temp_store = FILE");
			// The cost query's pricing join reads this table, so it must be filled on this same
			// connection first.
			fillModelPricing(connection, pricingRows);
			try (var statement = connection.prepareStatement(query)) {
				// Binds the five inputs row followed by one unit and price pair per platform unit,
				// matching the placeholders costSourcesQuery produced for the same map.
				bindCostSourceParameters(statement,
						infraName,
						agentId,
						currencyPerDbu,
						platformUnitPrices,
						startInclusive,
						endExclusive);
				try (var rows = statement.executeQuery()) {
					while (rows.next()) {
						// Checked per row so a long scan can be cancelled part way.
						if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
						double value = rows.getDouble("value");
						// Infinite or NaN totals are skipped, and their timestamps are then not
						// considered for the latest timestamp either.
						if (!Double.isFinite(value)) continue;
						average.accept(value);
					Instant timestamp = parseUtcForComparison(rows.getString("source_timestamp"));
					if (latestSourceTimestamp == null || timestamp.isAfter(latestSourceTimestamp)) {
						latestSourceTimestamp = timestamp;
					}
					}
				}
			}
		}
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		return average.getCount() == 0 ? null : new MiraMetricAggregationResult(average.getAverage(), average.getCount(), latestSourceTimestamp);
	}

	/**
	 * Returns the cost per interaction at the 95th percentile over the window, computed in SQL by
	 * ranking interaction totals from highest to lowest.
	 */
	public @Nullable MiraMetricAggregationResult computeAgentCostP95(String infraName,
			String agentId,
			Collection<PortfolioPricingRow> pricingRows,
			Map<MiraPlatformUsage.Unit, Double> platformUnitPrices,
			double currencyPerDbu,
			Instant startInclusive,
			Instant endExclusive) throws Exception {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		// Rank sample_count / 20 + 1 uses integer division: with 45 samples it picks rank 3, the
		// third-highest cost; with 1 to 19 samples it picks the highest. The BETWEEN bounds keep
		// only finite values, excluding NULL and infinities.
		var query = costSourcesQuery(platformUnitPrices) + """
				, interaction_costs AS (
				  SELECT
				    infra_id,
				    agent_id,
				    interaction_id,
				    SUM(cost) AS value,
				    MAX(source_timestamp) AS source_timestamp
				  FROM charges
				  GROUP BY infra_id, agent_id, interaction_id
				),
				ranked AS (
				  SELECT
				    value,
				    ROW_NUMBER() OVER (ORDER BY value DESC) AS rank,
				    COUNT(*) OVER () AS sample_count,
				    MAX(source_timestamp) OVER () AS latest_source_timestamp
				  FROM interaction_costs
				  WHERE value BETWEEN -1.7976931348623157e308 AND 1.7976931348623157e308
				)
				SELECT value, sample_count, latest_source_timestamp
				FROM ranked
				WHERE rank = sample_count / 20 + 1
				""";
		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			SQLUtils.safeExec(connection, "PRAGMA temp_store = FILE");
			fillModelPricing(connection, pricingRows);
			try (var statement = connection.prepareStatement(query)) {
				bindCostSourceParameters(statement,
						infraName,
						agentId,
						currencyPerDbu,
						platformUnitPrices,
						startInclusive,
						endExclusive);
				return MiraSQLiteQueryUtils.readP95(statement);
			}
		}
	}

	/**
	 * Builds one sample set per metric window and lets the aggregation derived from metricId
	 * reduce each window's samples to a bucket value.
	 */
	public List<MiraMetricBucket> listCostDistribution(String infraName,
			String agentId,
			Collection<PortfolioPricingRow> pricingRows,
			Map<MiraPlatformUsage.Unit, Double> platformUnitPrices,
			double currencyPerDbu,
			String metricId,
			List<MiraMetricWindow> windows) throws Exception {
		// An empty window list returns at once, which also keeps the first and last window lookups
		// below from failing.
		if (windows.isEmpty()) return List.of();
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		// The per-conversation metric samples the summed cost of each conversation within a
		// bucket; every other metric samples each interaction's own total.
		boolean conversations = MiraMetricAggregation.baseName(metricId).equals("consumption.cost.per_conversation");
		// Conversation samples rejoin LIGHT_LOGS to get the conversation id and drop blank ids; a
		// conversation whose interactions fall into two buckets yields one sample in each.
		var samples = conversations
				? """
						SELECT w.bucket_start, SUM(c.value) AS value, MAX(c.source_timestamp) AS source_timestamp FROM windows w
						JOIN interaction_costs c ON c.source_timestamp >= w.bucket_start AND c.source_timestamp < w.bucket_end
						JOIN LIGHT_LOGS l ON l.infra_id = c.infra_id AND l.agent_id = c.agent_id AND l.interaction_id = c.interaction_id
						WHERE NULLIF(TRIM(l.conversation_id), '') IS NOT NULL
						GROUP BY w.bucket_start, TRIM(l.conversation_id)
						"""
				: """
						SELECT w.bucket_start, c.value, c.source_timestamp FROM windows w
						JOIN interaction_costs c ON c.source_timestamp >= w.bucket_start AND c.source_timestamp < w.bucket_end
						""";
		// Chains the cost sources, the windows CTE, per-interaction totals, the chosen samples and
		// the aggregation, so parameters run in that order: cost inputs and unit prices, then the
		// windows.
		var query = costSourcesQuery(platformUnitPrices) + ", " + MiraMetricsSQLUtils.windows(windows) + """
				, interaction_costs AS (
				  SELECT infra_id, agent_id, interaction_id, SUM(cost) AS value, MAX(source_timestamp) AS source_timestamp
				  FROM charges
				  GROUP BY infra_id, agent_id, interaction_id
				), samples AS (
				""" + samples + ")" + MiraMetricsSQLUtils.aggregate(MiraMetricAggregation.fromMetricId(metricId), false);
		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			SQLUtils.safeExec(connection, "PRAGMA temp_store = FILE");
			fillModelPricing(connection, pricingRows);
			try (var statement = connection.prepareStatement(query)) {
				// The cost sources cover the span from the first window's start to the last
				// window's end, which assumes the windows are given in ascending order.
				bindCostSourceParameters(statement,
						infraName,
						agentId,
						currencyPerDbu,
						platformUnitPrices,
						windows.get(0).startInclusive(),
						windows.get(windows.size() - 1).endExclusive());
				// Passes how many placeholders the cost sources already use: 5 plus two per
				// platform unit, e.g. 11 with three unit prices.
				MiraMetricsSQLUtils.bindWindows(statement, 5 + platformUnitPrices.size() * 2, windows);
				return MiraMetricsSQLUtils.read(statement);
			}
		}
	}

	/**
	 * Reports which of the given ranges contain at least one finite charge for the agent, reusing
	 * one prepared statement and rebinding it per range. Each range must have both endpoints; the
	 * lower one is used as inclusive and the upper one as exclusive regardless of the range's
	 * bound types. The returned set keeps input order and holds equal ranges once.
	 */
	public Set<Range<Instant>> listAgentRangesWithPricedUsage(String infraName,
			String agentId,
			Collection<PortfolioPricingRow> pricingRows,
			Map<MiraPlatformUsage.Unit, Double> platformUnitPrices,
			double currencyPerDbu,
			Collection<Range<Instant>> ranges) throws Exception {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
		var available = new LinkedHashSet<Range<Instant>>();
		// LIMIT 1 stops at the first finite charge, since only existence matters.
		var query = costSourcesQuery(platformUnitPrices) + """
				 SELECT 1 FROM charges WHERE cost BETWEEN -1.7976931348623157e308 AND 1.7976931348623157e308 LIMIT 1
				""";
		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			fillModelPricing(connection, pricingRows);
			try (var statement = connection.prepareStatement(query)) {
				for (Range<Instant> range : ranges) {
					if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
					bindCostSourceParameters(statement, infraName, agentId, currencyPerDbu, platformUnitPrices, range.lowerEndpoint(), range.upperEndpoint());
					try (ResultSet rs = statement.executeQuery()) {
						if (rs.next()) available.add(range);
					}
				}
			}
		}
		return available;
	}

	/**
	 * Builds the shared CTE chain ending in charges, whose rows carry infra, agent, interaction,
	 * timestamp and cost. Model charges need a log in the window with a parseable begin_time and
	 * attributed MODEL_USAGE; unmatched pricing leaves their cost NULL. Platform charges multiply
	 * PLATFORM_USAGE quantity by the unit's price from the map. Both legs list the same columns in
	 * the same order because UNION ALL matches columns by position.
	 */
	private static String costSourcesQuery(Map<MiraPlatformUsage.Unit, Double> platformUnitPrices) {
		// One WHEN/THEN pair per platform unit; only the number of keys matters here, the values
		// are bound later.
		String priceCases = platformUnitPrices.keySet().stream().map(ignored -> "WHEN ? THEN ?").collect(Collectors.joining(" "));
		// With two units this yields CASE u.unit WHEN ? THEN ? WHEN ? THEN ? ELSE 0.0 END; units
		// missing from the map, or an empty map, cost 0.0.
		String platformPrice = platformUnitPrices.isEmpty() ? "0.0" : "CASE u.unit " + priceCases + " ELSE 0.0 END";
		return """
				WITH inputs(infra_id, agent_id, start_inclusive, end_exclusive, currency_per_dbu) AS (
				  VALUES (?, ?, ?, ?, ?)
				), model_charges AS (
				  SELECT l.infra_id, l.agent_id, l.interaction_id, l.begin_time AS source_timestamp, """
				+ usagePriceExpression("u", "p", "f") + """
				\sAS cost FROM inputs f INNER JOIN LIGHT_LOGS l ON l.infra_id = f.infra_id AND l.agent_id = f.agent_id
				  AND l.begin_time >= f.start_inclusive
				  AND l.begin_time < f.end_exclusive
				  AND unixepoch(l.begin_time) IS NOT NULL
				  INNER JOIN MODEL_USAGE u ON u.infra_id = l.infra_id AND u.agent_id = l.agent_id AND u.interaction_id = l.interaction_id
				  AND\s""" + currentAttributionCondition("u", "l") + pricingJoin("u", "p", "f.infra_id") + """
				), platform_charges AS (
				  SELECT u.infra_id, u.agent_id, u.interaction_id, u.begin_time AS source_timestamp, u.quantity * (""" + platformPrice + """
				) AS cost FROM inputs f INNER JOIN PLATFORM_USAGE u ON u.infra_id = f.infra_id AND u.agent_id = f.agent_id
				  AND u.begin_time >= f.start_inclusive
				  AND u.begin_time < f.end_exclusive
				), charges AS (
				  SELECT * FROM model_charges UNION ALL SELECT * FROM platform_charges
				)""";
	}

	/**
	 * Fills the placeholders of costSourcesQuery: positions 1 to 5 for the inputs row, then a unit
	 * name and price per entry. Pairs may come in any order because each WHEN is bound with its
	 * own THEN; only the entry count must match the query built from the same map.
	 */
	private static void bindCostSourceParameters(PreparedStatement statement,
			String infraName,
			String agentId,
			double currencyPerDbu,
			Map<MiraPlatformUsage.Unit, Double> platformUnitPrices,
			Instant startInclusive,
			Instant endExclusive) throws SQLException {
		statement.setString(1, infraName);
		statement.setString(2, agentId);
		// Bounds are bound as formatted text and compared to begin_time as strings, so both must
		// use the same UTC format for the comparison to follow time order.
		statement.setString(3, formatUtcForComparison(startInclusive));
		statement.setString(4, formatUtcForComparison(endExclusive));
		statement.setDouble(5, currencyPerDbu);
		int i = 5;
		for (var price : platformUnitPrices.entrySet()) {
			// The enum constant's name is what u.unit is compared against.
			statement.setString(++i, price.getKey().name());
			statement.setDouble(++i, price.getValue());
		}
	}

	/**
	 * With no agents returns empty rows without touching the database. Otherwise the three queries
	 * share one connection and its temporary tables.
	 */
	public @NonNull PortfolioCostOverviewStorageRows readOverviewRows(@NonNull Collection<PortfolioCostAgentFilterRow> agents,
			@NonNull Collection<PortfolioPricingRow> pricingRows,
			@NonNull String currentStartInclusive,
			@NonNull String currentEndExclusive,
			@NonNull String previousStartInclusive,
			@NonNull String previousEndExclusive,
			@NonNull List<ModelUsageWindowRequest> historyWindows) throws Exception {
		if (agents.isEmpty()) {
			return PortfolioCostOverviewStorageRows.empty();
		}

		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			// Must precede fillFilteredLightLogs, whose insert joins the agent filter table.
			fillAgentFilter(connection, agents);
			fillModelPricing(connection, pricingRows);
			// Copies logs from the previous period's start to the current period's end, which
			// assumes the previous period comes first; logs outside that span are absent from
			// every overview and history query.
			fillFilteredLightLogs(connection, previousStartInclusive, currentEndExclusive);
			return new PortfolioCostOverviewStorageRows(
					listOverviewUsageRows(connection, currentStartInclusive, currentEndExclusive, previousStartInclusive, previousEndExclusive),
					listPlatformAgentCountRows(connection, currentStartInclusive, currentEndExclusive, previousStartInclusive, previousEndExclusive),
					listHistoryRows(connection, historyWindows));
		}
	}

	/**
	 * Prices usage per period and infra type and flags whether any named model lacked a price.
	 */
	private List<PortfolioOverviewSourceRow> listOverviewUsageRows(SQLConnectionWrapper connection,
			String currentStartInclusive,
			String currentEndExclusive,
			String previousStartInclusive,
			String previousEndExclusive) throws SQLException {
		// Usage is summed per period, infra, DBU rate, provider and model before pricing, so each
		// group is priced once at its own infra's rate. Rows with and without a reported cost form
		// separate groups, so token-only usage is priced alongside reported costs. The LEFT JOIN
		// keeps logs without model usage as groups with a NULL model and the UNATTRIBUTED
		// provider. Such groups never raise has_unpriced_usage, which needs a non-blank model id.
		var query = """
				WITH cost_periods(period_key, window_start, window_end) AS (
				  VALUES (?, ?, ?), (?, ?, ?)
				),
				aggregated_model_usage AS (
				  SELECT
				    p.period_key,
				    l.infra_type,
				    l.currency_per_dbu,
				    l.infra_id,
				    COALESCE(u.provider_id, ?) AS provider_id,
				    u.model_id,
				    SUM(u.input_tokens) AS input_tokens,
				    SUM(""" + regularInputTokensExpression("u") + ") AS regular_input_tokens," + """
				    SUM(u.output_tokens) AS output_tokens,
				    SUM(u.cache_read_input_tokens) AS cache_read_input_tokens,
				    SUM(u.cache_write_input_tokens) AS cache_write_input_tokens,
				    SUM(u.reported_cost) AS reported_cost
				  FROM cost_periods p
				  INNER JOIN\s""" + TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS + """
				\sl
				    ON l.begin_time >= p.window_start
				   AND l.begin_time < p.window_end
				  LEFT JOIN MODEL_USAGE u
				    ON u.infra_id = l.infra_id
				   AND u.agent_id = l.agent_id
				   AND u.interaction_id = l.interaction_id
				   AND\s""" + currentAttributionCondition("u", "l") + """
				  GROUP BY p.period_key, l.infra_id, l.infra_type, l.currency_per_dbu, u.provider_id, u.model_id, u.reported_cost IS NULL
				),
				priced_models AS (
				  SELECT
				    u.period_key,
				    u.infra_type,
				    u.model_id,
				    """ + aggregatedPriceExpression("u", "p") + " AS estimated_cost," + """
				    """ + aggregatedUnpricedExpression("u", "p") + """
				 AS unpriced_model
				  FROM aggregated_model_usage u
				""" + pricingJoin("u", "p", "u.infra_id") + """
				)
				SELECT
				  period_key,
				  infra_type,
				  SUM(estimated_cost) AS estimated_cost,
				  MAX(CASE WHEN unpriced_model = 1 AND model_id IS NOT NULL AND TRIM(model_id) <> '' THEN 1 ELSE 0 END) AS has_unpriced_usage
				FROM priced_models
				GROUP BY period_key, infra_type
				""";
		try (var statement = connection.prepareStatement(query)) {
			// Six period placeholders come first, then the provider placeholder as the seventh.
			int i = fillPeriods(statement, currentStartInclusive, currentEndExclusive, previousStartInclusive, previousEndExclusive);
			statement.setString(++i, UNATTRIBUTED_PROVIDER_ID);
			try (ResultSet rs = statement.executeQuery()) {
				var rows = new ArrayList<PortfolioOverviewSourceRow>();
				while (rs.next()) {
					rows.add(new PortfolioOverviewSourceRow(
							PortfolioCostPeriod.fromStorageKey(rs.getString("period_key")),
							rs.getString("infra_type"),
							getNullableDouble(rs, "estimated_cost"),
							rs.getInt("has_unpriced_usage") != 0));
				}
				return rows;
			}
		}
	}

	/**
	 * Counts, per period and infra type, how many distinct agents had at least one filtered log;
	 * the column named interactions holds that agent count.
	 */
	private List<PortfolioPlatformAgentCountRow> listPlatformAgentCountRows(SQLConnectionWrapper connection,
			String currentStartInclusive,
			String currentEndExclusive,
			String previousStartInclusive,
			String previousEndExclusive) throws SQLException {
		// Joining infra_id and agent_id with char(0) keeps pairs such as ("a", "bc") and ("ab",
		// "c") distinct.
		var query = """
				WITH cost_periods(period_key, window_start, window_end) AS (
				  VALUES (?, ?, ?), (?, ?, ?)
				)
				SELECT p.period_key, l.infra_type, COUNT(DISTINCT l.infra_id || char(0) || l.agent_id) AS interactions
				FROM cost_periods p
				INNER JOIN\s""" + TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS + """
				 l
				  ON l.begin_time >= p.window_start
				 AND l.begin_time < p.window_end
				GROUP BY p.period_key, l.infra_type
				""";
		try (var statement = connection.prepareStatement(query)) {
			fillPeriods(statement, currentStartInclusive, currentEndExclusive, previousStartInclusive, previousEndExclusive);
			try (ResultSet rs = statement.executeQuery()) {
				var rows = new ArrayList<PortfolioPlatformAgentCountRow>();
				while (rs.next()) {
					rows.add(new PortfolioPlatformAgentCountRow(
							PortfolioCostPeriod.fromStorageKey(rs.getString("period_key")),
							rs.getString("infra_type"),
							rs.getInt("interactions")));
				}
				return rows;
			}
		}
	}

	/**
	 * Returns one page of agents with current-period totals and previous-period cost; with no
	 * agents returns an empty page without a connection. Only the agent filter and pricing are
	 * filled, since the query reads LIGHT_LOGS directly.
	 */
	public @NonNull PortfolioAgentCostPageRow readAgentPage(@NonNull Collection<PortfolioCostAgentFilterRow> agents,
			@NonNull Collection<PortfolioPricingRow> pricingRows,
			@NonNull String currentStartInclusive,
			@NonNull String currentEndExclusive,
			@NonNull String previousStartInclusive,
			@NonNull String previousEndExclusive,
			int page,
			int pageSize,
			@NonNull PortfolioAgentSort sort,
			boolean descending) throws Exception {
		if (agents.isEmpty()) {
			return new PortfolioAgentCostPageRow(0, List.of());
		}

		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			fillAgentFilter(connection, agents);
			fillModelPricing(connection, pricingRows);
			return queryAgentPage(connection,
					currentStartInclusive,
					currentEndExclusive,
					previousStartInclusive,
					previousEndExclusive,
					page,
					pageSize,
					sort,
					descending);
		}
	}

	/**
	 * Returns one page of model groups for the current window only; with no agents returns an
	 * empty page without a connection.
	 */
	public @NonNull PortfolioModelCostPageRow readModelPage(@NonNull Collection<PortfolioCostAgentFilterRow> agents,
			@NonNull Collection<PortfolioPricingRow> pricingRows,
			@NonNull String currentStartInclusive,
			@NonNull String currentEndExclusive,
			int page,
			int pageSize,
			@NonNull PortfolioModelSort sort,
			boolean descending) throws Exception {
		if (agents.isEmpty()) {
			return new PortfolioModelCostPageRow(0, List.of());
		}

		try (SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
			fillAgentFilter(connection, agents);
			fillModelPricing(connection, pricingRows);
			return queryModelPage(connection, currentStartInclusive, currentEndExclusive, page, pageSize, sort, descending);
		}
	}

	/**
	 * Each log row in either period is joined to its attributed usage (a log without usage still
	 * counts as an interaction), summed per agent and period, then pivoted so token and cost
	 * columns hold current values and a separate column holds the previous cost. Agents with no
	 * current interactions are dropped by HAVING, so agents active only in the previous period
	 * never appear.
	 */
	private PortfolioAgentCostPageRow queryAgentPage(SQLConnectionWrapper connection,
			String currentStartInclusive,
			String currentEndExclusive,
			String previousStartInclusive,
			String previousEndExclusive,
			int page,
			int pageSize,
			PortfolioAgentSort sort,
			boolean descending) throws SQLException {
		// The conversion alias f is the agent filter table, so DBU pricing uses each agent's own
		// currency per DBU.
		String priceExpression = usagePriceExpression("u", "mp", "f");
		// COUNT(*) OVER() is evaluated before LIMIT and OFFSET, so every returned row carries the
		// unpaged total.
		var query = """
				WITH cost_periods(period_key, window_start, window_end) AS (
				  VALUES (?, ?, ?), (?, ?, ?)
				),
				usage_rows AS (
				  SELECT
				    p.period_key,
				    l.infra_id,
				    l.agent_id,
				    f.infra_type,
				    f.agent_name,
				    l.interaction_id,
				    u.input_tokens,
				    u.output_tokens,
				    u.cache_read_input_tokens,
				    u.cache_write_input_tokens,
				""" + "    " + priceExpression + """
				 AS estimated_cost
				  FROM cost_periods p
				""" + filteredModelUsageJoins() + pricingJoin("u", "mp", "l.infra_id") + """
				),
				agent_periods AS (
				  SELECT
				    period_key,
				    infra_id,
				    agent_id,
				    infra_type,
				    agent_name,
				    COUNT(DISTINCT interaction_id) AS interactions,
				    SUM(input_tokens) AS input_tokens,
				    SUM(output_tokens) AS output_tokens,
				    SUM(cache_read_input_tokens) AS cache_read_input_tokens,
				    SUM(cache_write_input_tokens) AS cache_write_input_tokens,
				    SUM(estimated_cost) AS estimated_cost
				  FROM usage_rows
				  GROUP BY period_key, infra_id, agent_id, infra_type, agent_name
				),
				agents AS (
				  SELECT
				    infra_id,
				    agent_id,
				    infra_type,
				    agent_name,
				    SUM(CASE WHEN period_key = 'current' THEN interactions ELSE 0 END) AS interactions,
				""" + "    " + currentPeriodSum("input_tokens") + ", "
									+ currentPeriodSum("output_tokens") + ", "
									+ currentPeriodSum("cache_read_input_tokens") + ", "
									+ currentPeriodSum("cache_write_input_tokens") + ", "
									+ currentPeriodSum("estimated_cost") + """
				,
				    SUM(CASE WHEN period_key = 'previous' THEN estimated_cost END) AS previous_estimated_cost
				  FROM agent_periods
				  GROUP BY infra_id, agent_id, infra_type, agent_name
				  HAVING SUM(CASE WHEN period_key = 'current' THEN interactions ELSE 0 END) > 0
				)
				SELECT *, COUNT(*) OVER() AS result_count
				FROM agents
				ORDER BY """ + agentOrderBy(sort, descending) + """
				\sLIMIT ? OFFSET ?""";
		try (var statement = connection.prepareStatement(query)) {
			// After the six period placeholders come LIMIT and OFFSET.
			int i = fillPeriods(statement, currentStartInclusive, currentEndExclusive, previousStartInclusive, previousEndExclusive);
			statement.setInt(++i, pageSize);
			// The page is zero-based: page 2 with size 25 skips 50 rows. Multiplying as long keeps
			// large page numbers from overflowing int.
			statement.setLong(++i, (long) page * pageSize);
			try (ResultSet rs = statement.executeQuery()) {
				var rows = new ArrayList<PortfolioAgentCostStorageRow>();
				int totalCount = 0;
				while (rs.next()) {
					// Every row carries the same total; on an empty page it stays 0.
					totalCount = rs.getInt("result_count");
					rows.add(new PortfolioAgentCostStorageRow(
							rs.getString("infra_id"),
							rs.getString("agent_id"),
							rs.getString("agent_name"),
							rs.getString("infra_type"),
							rs.getLong("interactions"),
							getNullableLong(rs, "input_tokens"),
							getNullableLong(rs, "output_tokens"),
							getNullableLong(rs, "cache_read_input_tokens"),
							getNullableLong(rs, "cache_write_input_tokens"),
							getNullableDouble(rs, "estimated_cost"),
							getNullableDouble(rs, "previous_estimated_cost")));
				}
				return new PortfolioAgentCostPageRow(totalCount, rows);
			}
		}
	}

	/**
	 * Groups current-window usage by raw provider id and effective model. Usage without reported
	 * cost that the pricing table can price takes the canonical model id, so several raw ids
	 * sharing one canonical id merge into one group, while reported-cost usage keeps its raw id.
	 * Logs without usage or with a blank model id are removed by the WHERE clause.
	 */
	private PortfolioModelCostPageRow queryModelPage(SQLConnectionWrapper connection,
			String currentStartInclusive,
			String currentEndExclusive,
			int page,
			int pageSize,
			PortfolioModelSort sort,
			boolean descending) throws SQLException {
		// MAX over the resolved expression gives the canonical id when any row in the group was
		// priced from the table, and NULL otherwise.
		String canPriceExpression = canPriceExpression("u", "p");
		String effectiveModelExpression = "CASE WHEN u.reported_cost IS NULL AND " + canPriceExpression + " THEN p.canonical_model_id ELSE u.model_id END";
					String resolvedModelExpression = "CASE WHEN u.reported_cost IS NULL AND "
						+ canPriceExpression
						+ " THEN p.canonical_model_id END";
				// Placeholders in text order are the provider fallback in SELECT, the window
				// bounds in WHERE, then LIMIT and OFFSET.
				var query = """
					WITH models AS (
					  SELECT
					    COALESCE(u.provider_id, ?) AS provider_id,
					    """ + effectiveModelExpression + " AS model_id," + """
					    MAX(""" + resolvedModelExpression + """
					) AS resolved_model_id,
					    COUNT(DISTINCT l.infra_id || char(0) || l.agent_id || char(0) || l.interaction_id) AS interactions,
					    SUM(u.input_tokens) AS input_tokens,
					    SUM(""" + regularInputTokensExpression("u") + ") AS regular_input_tokens," + """
					    SUM(u.output_tokens) AS output_tokens,
					    SUM(u.cache_read_input_tokens) AS cache_read_input_tokens,
					    SUM(u.cache_write_input_tokens) AS cache_write_input_tokens,
					    SUM(""" + usagePriceExpression("u", "p", "f") + """
					) AS estimated_cost,
					    MAX(""" + aggregatedUnpricedExpression("u", "p") + """
					) AS has_unpriced_usage
					  FROM LIGHT_LOGS l
					  INNER JOIN\s""" + TEMP_PORTFOLIO_COST_AGENT_FILTER + """
					\sf ON f.infra_id = l.infra_id AND f.agent_id = l.agent_id
					  LEFT JOIN MODEL_USAGE u ON u.infra_id = l.infra_id AND u.agent_id = l.agent_id AND u.interaction_id = l.interaction_id
					  AND\s""" + currentAttributionCondition("u", "l") + pricingJoin("u", "p", "l.infra_id") + """
					  WHERE l.begin_time >= ?
					    AND l.begin_time < ?
					    AND unixepoch(l.begin_time) IS NOT NULL
					    AND NULLIF(TRIM(u.model_id), '') IS NOT NULL
					  GROUP BY u.provider_id, """ + effectiveModelExpression + """
					)
					SELECT *, COUNT(*) OVER() AS result_count
					FROM models
					ORDER BY """ + modelOrderBy(sort, descending) + """
					\sLIMIT ? OFFSET ?""";
		try (var statement = connection.prepareStatement(query)) {
			int i = 0;
			// Binding order must follow the placeholders' order in the SQL text, not the order of
			// the clauses' meaning.
			statement.setString(++i, UNATTRIBUTED_PROVIDER_ID);
			statement.setString(++i, currentStartInclusive);
			statement.setString(++i, currentEndExclusive);
			statement.setInt(++i, pageSize);
			// Zero-based page times page size, computed as long so it cannot overflow int.
			statement.setLong(++i, (long) page * pageSize);
			try (ResultSet rs = statement.executeQuery()) {
				var rows = new ArrayList<PortfolioModelCostStorageRow>();
				int totalCount = 0;
				while (rs.next()) {
					totalCount = rs.getInt("result_count");
					rows.add(new PortfolioModelCostStorageRow(
							rs.getString("provider_id"),
							rs.getString("model_id"),
							rs.getString("resolved_model_id"),
							rs.getLong("interactions"),
							getNullableLong(rs, "input_tokens"),
							getNullableLong(rs, "output_tokens"),
							getNullableLong(rs, "cache_read_input_tokens"),
							getNullableLong(rs, "cache_write_input_tokens"),
							getNullableDouble(rs, "estimated_cost"),
							rs.getInt("has_unpriced_usage") != 0));
				}
				return new PortfolioModelCostPageRow(totalCount, rows);
			}
		}
	}

	/**
	 * Prices filtered logs per requested window and sums them into one row per bucket start,
	 * ascending. Windows must lie inside the span copied by fillFilteredLightLogs, and windows
	 * sharing a bucket start add into one row. Overlapping windows each count the same log.
	 */
	private List<PortfolioCostHistorySourceRow> listHistoryRows(SQLConnectionWrapper connection,
			List<ModelUsageWindowRequest> windows) throws SQLException {
		if (windows.isEmpty()) {
			return List.of();
		}

		// One (bucket, start, end) triple per window; four windows give twelve placeholders, and
		// the provider fallback then takes position 13.
		String valuesPlaceholders = IntStream.range(0, windows.size())
				.mapToObj(ignored -> "(?, ?, ?)")
				.collect(Collectors.joining(", "));
		var query = "WITH cost_windows(bucket_start, window_start, window_end) AS (\n"
				+ "  VALUES " + valuesPlaceholders + "\n"
				+ "),\n"
				+ "aggregated_model_usage AS (\n"
				+ "  SELECT\n"
				+ "    w.bucket_start,\n"
				+ "    l.currency_per_dbu,\n"
				+ "    l.infra_id,\n"
				+ "    COALESCE(u.provider_id, ?) AS provider_id,\n"
				+ "    u.model_id,\n"
				+ "    SUM(u.input_tokens) AS input_tokens,\n"
				+ "    SUM(" + regularInputTokensExpression("u") + ") AS regular_input_tokens,\n"
				+ "    SUM(u.output_tokens) AS output_tokens,\n"
				+ "    SUM(u.cache_read_input_tokens) AS cache_read_input_tokens,\n"
				+ "    SUM(u.cache_write_input_tokens) AS cache_write_input_tokens,\n"
				+ "    SUM(u.reported_cost) AS reported_cost\n"
				+ "  FROM cost_windows w\n"
				+ "  INNER JOIN " + TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS + " l ON l.begin_time >= w.window_start AND l.begin_time < w.window_end\n"
				+ "  LEFT JOIN MODEL_USAGE u\n"
				+ "    ON u.infra_id = l.infra_id\n"
				+ "   AND u.agent_id = l.agent_id\n"
				+ "   AND u.interaction_id = l.interaction_id\n"
				+ "   AND " + currentAttributionCondition("u", "l") + "\n"
				+ "  GROUP BY w.bucket_start, l.infra_id, l.currency_per_dbu, u.provider_id, u.model_id, u.reported_cost IS NULL\n"
				+ "),\n"
				+ "priced_models AS (\n"
				+ "  SELECT u.bucket_start, " + aggregatedPriceExpression("u", "p") + " AS estimated_cost\n"
				+ "  FROM aggregated_model_usage u\n"
				+ pricingJoin("u", "p", "u.infra_id")
				+ ")\n"
				+ "SELECT bucket_start, SUM(estimated_cost) AS estimated_cost\n"
				+ "FROM priced_models\n"
				+ "GROUP BY bucket_start\n"
				+ "ORDER BY bucket_start ASC";
		try (var statement = connection.prepareStatement(query)) {
			int i = 0;
			for (var window : windows) {
				statement.setString(++i, window.bucketStart());
				statement.setString(++i, window.windowStartInclusive());
				statement.setString(++i, window.windowEndExclusive());
			}
			statement.setString(++i, UNATTRIBUTED_PROVIDER_ID);
			try (ResultSet rs = statement.executeQuery()) {
				var rows = new ArrayList<PortfolioCostHistorySourceRow>();
				while (rs.next()) {
					rows.add(new PortfolioCostHistorySourceRow(
							rs.getString("bucket_start"),
							getNullableDouble(rs, "estimated_cost")));
				}
				return rows;
			}
		}
	}

	/**
	 * Binds the two rows of the cost_periods VALUES list and returns 6, the last position used, so
	 * callers continue numbering with ++i.
	 */
	private static int fillPeriods(PreparedStatement statement,
			String currentStartInclusive,
			String currentEndExclusive,
			String previousStartInclusive,
			String previousEndExclusive) throws SQLException {
		int i = 0;
		statement.setString(++i, PortfolioCostPeriod.CURRENT.storageKey);
		statement.setString(++i, currentStartInclusive);
		statement.setString(++i, currentEndExclusive);
		statement.setString(++i, PortfolioCostPeriod.PREVIOUS.storageKey);
		statement.setString(++i, previousStartInclusive);
		statement.setString(++i, previousEndExclusive);
		return i;
	}

	/**
	 * Expects a period alias p with window_start and window_end in scope, and starts with a space
	 * so it can follow the FROM clause directly. Logs whose begin_time is not a parseable time are
	 * dropped.
	 */
	private static String filteredLightLogJoins() {
		return """
				 INNER JOIN LIGHT_LOGS l
				  ON l.begin_time >= p.window_start
				 AND l.begin_time < p.window_end
				 AND unixepoch(l.begin_time) IS NOT NULL
				 INNER JOIN\s""" + TEMP_PORTFOLIO_COST_AGENT_FILTER + """
				\sf
				  ON f.infra_id = l.infra_id
				 AND f.agent_id = l.agent_id""";
	}

	/**
	 * A LEFT JOIN so logs without attributed model usage still produce a row and are counted as
	 * interactions.
	 */
	private static String filteredModelUsageJoins() {
		return filteredLightLogJoins() + " LEFT JOIN MODEL_USAGE u ON u.infra_id = l.infra_id AND u.agent_id = l.agent_id AND u.interaction_id = l.interaction_id AND " + currentAttributionCondition("u", "l");
	}

	/**
	 * A LEFT JOIN so usage without a matching price keeps its row with NULL pricing columns, which
	 * canPriceExpression then treats as unpriceable. Only the usage side is normalised.
	 */
	private static String pricingJoin(String usageAlias,
			String pricingAlias,
			String infraExpression) {
		return " LEFT JOIN " + TEMP_PORTFOLIO_MODEL_PRICING + " " + pricingAlias + "\n"
				+ "    ON " + pricingAlias + ".infra_id = " + infraExpression + "\n"
				+ "   AND " + pricingAlias + ".provider_key = LOWER(TRIM(" + usageAlias + ".provider_id))\n"
				+ "   AND " + pricingAlias + ".identifier_key = LOWER(TRIM(" + usageAlias + ".model_id))\n";
	}

	/**
	 * Priceable only when a pricing row matched and both input and output costs are present.
	 */
	private static String canPriceExpression(String usageAlias,
			String pricingAlias) {
		return pricingAlias + ".identifier_key IS NOT NULL\n"
				+ "      AND " + pricingAlias + ".input_cost IS NOT NULL\n"
				+ "      AND " + pricingAlias + ".output_cost IS NOT NULL";
	}

	/**
	 * Prices pre-summed columns, so the caller's rows must already hold regular_input_tokens and
	 * currency_per_dbu. Reported cost wins; otherwise, with 1,000,000 regular input tokens at 3,
	 * 200,000 cache-read tokens at 0.3, 500,000 output tokens at 15 and unit_tokens 1,000,000, the
	 * cost is 10,560,000 / 1,000,000 = 10.56, or 7.392 in DBU pricing at 0.7 per DBU. Missing
	 * cache or output counts add nothing, regular input is not defaulted, and unpriceable rows
	 * yield NULL.
	 */
	private static String aggregatedPriceExpression(String usageAlias,
			String pricingAlias) {
		String prefix = usageAlias + ".";
		return "        CASE\n"
				+ "          WHEN " + prefix + "reported_cost IS NOT NULL THEN " + prefix + "reported_cost\n"
				+ "          WHEN " + canPriceExpression(usageAlias, pricingAlias) + " THEN\n"
				+ "            (" + prefix + "regular_input_tokens * " + pricingAlias + ".input_cost\n"
				+ "             + COALESCE(" + prefix + "cache_read_input_tokens, 0) * COALESCE(" + pricingAlias + ".cache_read_input_cost, 0)\n"
				+ "             + COALESCE(" + prefix + "cache_write_input_tokens, 0) * COALESCE(" + pricingAlias + ".cache_write_input_cost, 0)\n"
				+ "             + COALESCE(" + prefix + "output_tokens, 0) * " + pricingAlias + ".output_cost) / " + pricingAlias + ".unit_tokens\n"
				+ "            * CASE WHEN " + pricingAlias + ".pricing_unit = 'DBU' THEN " + prefix + "currency_per_dbu ELSE 1 END\n"
				+ "        END";
	}

	/**
	 * Same formula applied to one raw usage row: regular input comes from
	 * regularInputTokensExpression and the DBU rate from the conversion alias, the inputs row in
	 * costSourcesQuery or the agent filter row in the page queries.
	 */
	private static String usagePriceExpression(String usageAlias,
			String pricingAlias,
			String conversionAlias) {
		String prefix = usageAlias + ".";
		return "        CASE\n"
				+ "          WHEN " + prefix + "reported_cost IS NOT NULL THEN " + prefix + "reported_cost\n"
				+ "          WHEN " + canPriceExpression(usageAlias, pricingAlias) + " THEN\n"
				+ "            (" + regularInputTokensExpression(usageAlias) + " * " + pricingAlias + ".input_cost\n"
				+ "             + COALESCE(" + prefix + "cache_read_input_tokens, 0) * COALESCE(" + pricingAlias + ".cache_read_input_cost, 0)\n"
				+ "             + COALESCE(" + prefix + "cache_write_input_tokens, 0) * COALESCE(" + pricingAlias + ".cache_write_input_cost, 0)\n"
				+ "             + COALESCE(" + prefix + "output_tokens, 0) * " + pricingAlias + ".output_cost) / " + pricingAlias + ".unit_tokens\n"
				+ "            * CASE WHEN " + pricingAlias + ".pricing_unit = 'DBU' THEN " + conversionAlias + ".currency_per_dbu ELSE 1 END\n"
				+ "        END";
	}

	/**
	 * Yields 1 only for usage with neither a reported cost nor a usable price; callers take MAX to
	 * flag any such usage in a group.
	 */
	private static String aggregatedUnpricedExpression(String usageAlias,
			String pricingAlias) {
		return "        CASE WHEN " + usageAlias + ".reported_cost IS NOT NULL OR "
				+ canPriceExpression(usageAlias, pricingAlias)
				+ " THEN 0 ELSE 1 END";
	}

	/**
	 * With no ELSE, previous-period rows add NULL, so the column stays NULL when the agent had no
	 * current values instead of becoming 0.
	 */
	private static String currentPeriodSum(String column) {
		return "SUM(CASE WHEN period_key = 'current' THEN " + column + " END) AS " + column;
	}

	/**
	 * Tie-breaking by name, infra id and agent id gives a fixed order so pages don't overlap or
	 * skip agents. COST_PER_CALL is NULL when there are no interactions, and DELTA is the percent
	 * change, e.g. 12 against 10 gives 20.0, NULL when either cost is missing or the previous one
	 * is 0.
	 */
	private static String agentOrderBy(PortfolioAgentSort sort,
			boolean descending) {
		String expression = switch (sort) {
		case AGENT -> "agent_name COLLATE NOCASE";
		case PROVIDER -> "infra_type COLLATE NOCASE";
		case CALLS -> "interactions";
		case COST_PER_CALL -> "estimated_cost / NULLIF(interactions, 0)";
		case COST, PERCENTAGE -> "estimated_cost";
		case DELTA -> "CASE WHEN estimated_cost IS NOT NULL AND previous_estimated_cost IS NOT NULL AND previous_estimated_cost <> 0 THEN 100.0 * (estimated_cost - previous_estimated_cost) / previous_estimated_cost END";
		};
		return nullableOrderBy(expression, descending) + ", agent_name COLLATE NOCASE ASC, infra_id ASC, agent_id ASC";
	}

	/**
	 * TOKENS adds input and output counts treating one missing side as 0, e.g. 100 input with no
	 * output gives 100, and is NULL only when both are missing. Ties break on model and provider
	 * for a fixed order across pages.
	 */
	private static String modelOrderBy(PortfolioModelSort sort,
			boolean descending) {
		String totalTokens = "CASE WHEN input_tokens IS NULL AND output_tokens IS NULL THEN NULL ELSE COALESCE(input_tokens, 0) + COALESCE(output_tokens, 0) END";
		String expression = switch (sort) {
		case MODEL -> "COALESCE(model_id, 'Model not reported') COLLATE NOCASE";
		case CALLS -> "interactions";
		case TOKENS -> totalTokens;
		case COST, PERCENTAGE -> "estimated_cost";
		};
		return nullableOrderBy(expression, descending) + ", COALESCE(model_id, 'Model not reported') COLLATE NOCASE ASC, provider_id ASC";
	}

	/**
	 * Orders by whether the value is NULL first, so NULLs come last in both directions; e.g.
	 * "(interactions) IS NULL ASC, interactions DESC".
	 */
	private static String nullableOrderBy(String expression,
			boolean descending) {
		return "(" + expression + ") IS NULL ASC, " + expression + (descending ? " DESC" : " ASC");
	}

	/**
	 * Rows are sent in batches of this size: 2,500 agents go as 1,000, 1,000 and 500.
	 */
	private static final int AGENT_FILTER_INSERT_BATCH_SIZE = 1000;

	/**
	 * The primary key makes INSERT OR REPLACE keep only the last row for a repeated infra and
	 * agent pair.
	 */
	private static final String CREATE_AGENT_FILTER = """
			CREATE TEMP TABLE IF NOT EXISTS %s (
			  infra_id TEXT NOT NULL,
			  agent_id TEXT NOT NULL,
			  infra_type TEXT NOT NULL,
			  agent_name TEXT NOT NULL,
			  currency_per_dbu REAL NOT NULL,
			  PRIMARY KEY(infra_id, agent_id)
			)""".formatted(TEMP_PORTFOLIO_COST_AGENT_FILTER);

	private static final String DELETE_AGENT_FILTER = "DELETE FROM " + TEMP_PORTFOLIO_COST_AGENT_FILTER;

	private static final String INSERT_AGENT_FILTER = """
			INSERT OR REPLACE INTO %s (infra_id, agent_id, infra_type, agent_name, currency_per_dbu)
			VALUES (?, ?, ?, ?, ?)""".formatted(TEMP_PORTFOLIO_COST_AGENT_FILTER);

	/**
	 * Input and output costs are nullable so an entry can be stored yet count as unpriceable; the
	 * key makes a repeated entry replace the earlier one.
	 */
	private static final String CREATE_MODEL_PRICING = """
			CREATE TEMP TABLE IF NOT EXISTS %s (
			  infra_id TEXT NOT NULL,
			  provider_key TEXT NOT NULL,
			  identifier_key TEXT NOT NULL,
			  canonical_model_id TEXT NOT NULL,
			  pricing_unit TEXT NOT NULL,
			  unit_tokens INTEGER NOT NULL,
			  input_cost REAL,
			  output_cost REAL,
			  cache_read_input_cost REAL,
			  cache_write_input_cost REAL,
			  PRIMARY KEY(infra_id, provider_key, identifier_key)
			)""".formatted(TEMP_PORTFOLIO_MODEL_PRICING);

	private static final String DELETE_MODEL_PRICING = "DELETE FROM " + TEMP_PORTFOLIO_MODEL_PRICING;

	private static final String INSERT_MODEL_PRICING = """
			INSERT OR REPLACE INTO %s (infra_id, provider_key, identifier_key, canonical_model_id, pricing_unit, unit_tokens,
			                          input_cost, output_cost, cache_read_input_cost, cache_write_input_cost)
			VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".formatted(TEMP_PORTFOLIO_MODEL_PRICING);

	/**
	 * Has no primary key, so the DELETE before each fill is what keeps rows from being copied
	 * twice.
	 */
	private static final String CREATE_FILTERED_LIGHT_LOGS = """
			CREATE TEMP TABLE IF NOT EXISTS %s (
			  infra_id TEXT NOT NULL,
			  agent_id TEXT NOT NULL,
			  interaction_id TEXT NOT NULL,
			  begin_time TEXT NOT NULL,
			  use_reported_cost_fallback INTEGER NOT NULL,
			  infra_type TEXT NOT NULL,
			  currency_per_dbu REAL NOT NULL
			)""".formatted(TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS);

	private static final String DELETE_FILTERED_LIGHT_LOGS = "DELETE FROM " + TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS;

	/**
	 * Named after its table; supports the range joins on begin_time in the overview and history
	 * queries.
	 */
	private static final String CREATE_FILTERED_LIGHT_LOGS_TIME_INDEX = """
			CREATE INDEX IF NOT EXISTS %s_BEGIN_TIME_IDX ON %s (begin_time)""".formatted(TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS,
					TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS);

	/**
	 * Inserts by position, so the SELECT list must stay in the created table's column order; the
	 * agent filter supplies infra type and DBU rate, and unparseable begin times are left out.
	 */
	private static final String INSERT_FILTERED_LIGHT_LOGS = """
			INSERT INTO %s
			SELECT l.infra_id, l.agent_id, l.interaction_id, l.begin_time, l.use_reported_cost_fallback, f.infra_type, f.currency_per_dbu
			FROM LIGHT_LOGS l
			INNER JOIN %s f ON f.infra_id = l.infra_id AND f.agent_id = l.agent_id
			WHERE l.begin_time >= ? AND l.begin_time < ? AND unixepoch(l.begin_time) IS NOT NULL""".formatted(
					TEMP_PORTFOLIO_FILTERED_LIGHT_LOGS, TEMP_PORTFOLIO_COST_AGENT_FILTER);

	/**
	 * Creates the table if needed, empties it, then inserts the agents in batches on the given
	 * connection.
	 */
	private void fillAgentFilter(SQLConnectionWrapper connection, Collection<PortfolioCostAgentFilterRow> agents) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(CREATE_AGENT_FILTER);
			statement.execute(DELETE_AGENT_FILTER);
		}
		try (PreparedStatement insert = connection.prepareStatement(INSERT_AGENT_FILTER)) {
			int pendingRows = 0;
			for (var agent : agents) {
				insert.setString(1, agent.infraName());
				insert.setString(2, agent.agentId());
				insert.setString(3, agent.infraType());
				// A blank name falls back to the agent id, keeping agent_name non-null for display
				// and name sorting.
				insert.setString(4, StringUtils.defaultIfBlank(agent.agentName(), agent.agentId()));
				insert.setDouble(5, agent.currencyPerDbu());
				insert.addBatch();
				pendingRows++;
				if (pendingRows >= AGENT_FILTER_INSERT_BATCH_SIZE) {
					insert.executeBatch();
					pendingRows = 0;
				}
			}
			// Sends the remainder smaller than a full batch.
			if (pendingRows > 0) {
				insert.executeBatch();
			}
		}
	}

	/**
	 * Creates the table if needed, empties it, then inserts every pricing entry in a single batch.
	 * With no entries the table stays empty, so only usage with a reported cost gets a cost.
	 */
	private void fillModelPricing(SQLConnectionWrapper connection, Collection<PortfolioPricingRow> pricingRows) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(CREATE_MODEL_PRICING);
			statement.execute(DELETE_MODEL_PRICING);
		}
		try (PreparedStatement insert = connection.prepareStatement(INSERT_MODEL_PRICING)) {
			for (var pricing : pricingRows) {
				insert.setString(1, pricing.infraId());
				insert.setString(2, pricing.providerKey());
				insert.setString(3, pricing.identifierKey());
				insert.setString(4, pricing.canonicalModelId());
				insert.setString(5, pricing.pricingUnit());
				insert.setLong(6, pricing.unitTokens());
				MiraSQLiteQueryUtils.setNullableDouble(insert, 7, pricing.inputCost());
				MiraSQLiteQueryUtils.setNullableDouble(insert, 8, pricing.outputCost());
				MiraSQLiteQueryUtils.setNullableDouble(insert, 9, pricing.cacheReadInputCost());
				MiraSQLiteQueryUtils.setNullableDouble(insert, 10, pricing.cacheWriteInputCost());
				insert.addBatch();
			}
			insert.executeBatch();
		}
	}

	/**
	 * Copies the LIGHT_LOGS rows of the selected agents that fall between the
	 * given bounds into a temporary table, together with their infra type and
	 * DBU conversion rate, for the overview and history queries.
	 */
	private static void fillFilteredLightLogs(SQLConnectionWrapper connection,
			String startInclusive,
			String endExclusive) throws SQLException {
		// The index is created with the table and survives the DELETE, so repeat fills on one
		// connection reuse it.
		try (Statement statement = connection.createStatement()) {
			statement.execute(CREATE_FILTERED_LIGHT_LOGS);
			statement.execute(CREATE_FILTERED_LIGHT_LOGS_TIME_INDEX);
			statement.execute(DELETE_FILTERED_LIGHT_LOGS);
		}
		// The insert joins the agent filter table, which must already be filled on this
		// connection.
		try (PreparedStatement insert = connection.prepareStatement(INSERT_FILTERED_LIGHT_LOGS)) {
			insert.setString(1, startInclusive);
			insert.setString(2, endExclusive);
			insert.executeUpdate();
		}
	}
}
