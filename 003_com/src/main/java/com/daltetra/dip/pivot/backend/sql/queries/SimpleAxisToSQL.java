/*
 * Builds the SQL select query for one pivot-table axis: rows are grouped by the axis value, the
 * request's aggregates can be selected beside it, and the result carries the column refs and
 * ordering a caller needs to read the output. The constructor fixes the input table, request,
 * axis, stats and column mapper, and the setters adjust flags that buildAxis reads. buildAxis
 * takes one of two routes. Axes sorted by a keep-first or keep-last unaggregated measure go
 * through a chain of CTEs. All other axes go through the common route, which applies filters, mask
 * joins, the axis select, group and sort from withAxis, inline HAVING and partition filtering.
 * When an axis was already materialized into a temp table and requireJoin holds, the query joins
 * that table and selects its values instead of recomputing the axis.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune.SortType;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder.BasicStats;
import com.daltetra.dip.pivot.backend.sql.builders.InMemoryResultSet;
import com.daltetra.dip.pivot.backend.sql.queries.AxisMaterializerToSQL.MaterializedAxis;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.TypedExpr;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder.JoinExpr;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder.SelectRef;
import com.daltetra.dip.pivot.backend.sql.queries.SimpleAxisToSQL.AxisQueryContext.AxisOrdering;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import static com.daltetra.dip.pivot.backend.sql.utils.PartitionUtils.appendPartitionFilteringClause;
import static com.daltetra.dip.sql.queries.ExpressionUtils.ef;

public class SimpleAxisToSQL {
	public static class SelectMapping {
		/**
		 * Filled in selection order by deduplicateAndAddToQuery; withAxis indexes into this list
		 * through computeCorrectIndexForRef, so that order must not change.
		 */
		public List<SelectRef> aggrRefs = new ArrayList<>();
		/**
		 * Each build route adds one ref here. It stays empty when the request type skips the axis.
		 */
		public List<SelectRef> axisRefs = new ArrayList<>();
	}

	/**
	 * Result of one build: the query, the refs to its aggregate and axis columns, and the sort
	 * keys a caller must reproduce.
	 */
	public static class AxisQueryContext {
		/// The axis definition
		public AxisDef def;

		/// The generated SQL query for the axis
		public SelectQueryBuilder query;

		/// The order of the query, as a list of column names in {@link #query}
		public List<AxisOrdering> order = new ArrayList<>();

		/**
		 * One sort key of the axis query. needCaseWhen marks a key that also has the empty-value
		 * CASE in front of it.
		 */
		public static class AxisOrdering {
			public String columnName;
			public boolean asc;

			/// When true, the ordering is preceded by a CASE-WHEN putting empty values first
			public boolean needCaseWhen;
		}

		/// The generated SQL mapping for the aggregates and computed axis
		public SelectMapping mapping = new SelectMapping();

		/// True if the axis query uses aggregate
		public boolean computedWithAggregates;
	}

	private final InputTable input;
	private final PivotTableRequest req;
	private final AxisDef axis;

	/**
	 * When false, only the sort aggregate (if any) is selected, under a random alias, and aggrRefs
	 * stays empty.
	 */
	private boolean storeAggregates = true;
	/**
	 * When false, the axis select gets no alias, so axisRef.name may be blank; the ORDER BY CASE
	 * code then falls back to the raw expression.
	 */
	private boolean generateAliasForAxis = true;

	private final BasicStatsBuilder.BasicStats stats;
	private final ColumnMapper colMapping;
	private final SQLDialect dialect;
	/**
	 * When true, the binned axis expression is wrapped in a varchar conversion of length 512, in
	 * both build routes.
	 */
	private boolean forceVarcharCast = false;
	/**
	 * Null when built through the five-argument constructor.
	 */
	private final AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext;
	/**
	 * A non-empty list makes buildAxis use HAVING clauses instead of the mask join. Null or empty
	 * keeps the mask join.
	 */
	private final List<RowFilter> inlineHavingAggregationFilters;

	/**
	 * Used only by the ORIGINAL sort path to build its CTE; the other paths use the static ef
	 * factory.
	 */
	private static final ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();

	/**
	 * No mask join context and no inline HAVING filters.
	 */
	public SimpleAxisToSQL(InputTable input, PivotTableRequest req, AxisDef axis, BasicStats stats, ColumnMapper colMapping) {
		this(input, req, axis, stats, colMapping, null, null);
	}

	public SimpleAxisToSQL(InputTable input, PivotTableRequest req, AxisDef axis, BasicStats stats, ColumnMapper colMapping,
						   AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext) {
		this(input, req, axis, stats, colMapping, maskJoinContext, null);
	}

	public SimpleAxisToSQL(InputTable input, PivotTableRequest req, AxisDef axis, BasicStats stats, ColumnMapper colMapping,
						   AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext maskJoinContext,
						   List<RowFilter> inlineHavingAggregationFilters) {
		this.input = input;
		this.stats = stats;
		this.axis = axis;
		this.dialect = input.dialect;
		this.req = req;
		this.colMapping = colMapping;
		this.maskJoinContext = maskJoinContext;
		this.inlineHavingAggregationFilters = inlineHavingAggregationFilters;
	}

	/**
	 * Sets storeAggregates; it has effect only if called before buildAxis.
	 */
	public void setComputeAggregate(boolean storeAggregates) {
		this.storeAggregates = storeAggregates;
	}

	public void setGenerateAliasForAxis(boolean generateAliasForAxis) {
		this.generateAliasForAxis = generateAliasForAxis;
	}

	public void setForceVarcharCast(boolean forceVarcharCast) {
		this.forceVarcharCast = forceVarcharCast;
	}

	/**
	 * False when either argument is null or the materialized axis is flagged as never needing a
	 * join; otherwise TensorToSQL decides from the axis definition and the result set.
	 */
	public static boolean requireJoin(MaterializedAxis matAxis, InMemoryResultSet rs) {
		if (matAxis == null || rs == null) return false;
		if (!matAxis.mayRequireJoin) return false;
		return TensorToSQL.requireJoin(matAxis.axis.def, rs);
	}


	/// Returns a null safe expression from the raw identifer/expression and a computed expression
	public static String nullSafeAxisExpr(String rawExpr, String computedExpr) {
		// Example: raw `region` and computed CAST(`region` AS VARCHAR) give CASE WHEN `region` IS
		// NULL THEN NULL ELSE CAST(`region` AS VARCHAR) END, so a computation that turns null into
		// a value still yields null.
		return "CASE WHEN "+rawExpr+" IS NULL THEN NULL ELSE "+computedExpr+" END";
	}

	/**
	 * materializedAxis and imrs may be null, which disables the join. Aggregates are selected
	 * before the axis, so aggrRefs indices match the request's aggregation order.
	 */
	public AxisQueryContext buildAxis(MaterializedAxis materializedAxis, InMemoryResultSet imrs, BasicStats globalStats) {
		// Special case for first/last sorts: the query behaves significantly differently, so we run a completely separate CTE version
		boolean isFirstLastSort = false;
		PivotTableAggregatedRequest aggregatedReq = getAggregatedRequest();
		if (axis != null && axis.sortPrune.sortType == AxisSortPrune.SortType.AGGREGATION) {
			// An out-of-range sort id, or a request without aggregations, falls back to the common
			// route.
			if (aggregatedReq != null && aggregatedReq.aggregations != null && axis.sortPrune.aggregationSortId >= 0 && axis.sortPrune.aggregationSortId < aggregatedReq.aggregations.size()) {
				Aggregation sortAgg = aggregatedReq.aggregations.get(axis.sortPrune.aggregationSortId);
				isFirstLastSort = sortAgg.isUnaggregated && (sortAgg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST || sortAgg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_LAST);
			}
		}
		if (isFirstLastSort) return buildAxisWithFirstLast(globalStats);

		AxisQueryContext sqlAxis = new AxisQueryContext();
		// Records whether the query carries every request aggregate, so callers know whether
		// mapping.aggrRefs is filled.
		sqlAxis.computedWithAggregates = storeAggregates;
		sqlAxis.def = this.axis;
		sqlAxis.query = new SelectQueryBuilder(this.dialect);

		// Decides between HAVING clauses and the mask join below; both are never applied together
		// on this route.
		boolean useInlineHaving = inlineHavingAggregationFilters != null && !inlineHavingAggregationFilters.isEmpty();

		AggregateToSQL aggregator = new AggregateToSQL(colMapping, dialect, input.projectKey);
		FilterToSQL filter = new FilterToSQL(input.dialect, colMapping, globalStats);

		if (storeAggregates && req instanceof PivotTableAggregatedRequest) {
			// Deduplication means two identical aggregations may share one ref; the callback
			// returns the ref stored in the list.
			sqlAxis.mapping.aggrRefs = aggregator.deduplicateAndAddToQuery(((PivotTableAggregatedRequest)req).aggregations, (agg, name) -> sqlAxis.query.select(aggregator.aggregateExpr(agg), name));
		}
		sqlAxis.query.fromTable(input.table);
		// Request filters go on the base table before any join, so they restrict the rows seen by
		// every aggregate.
		filter.filterQuery(sqlAxis.query, req.filters);

		// Add aggregation filter mask joins before axis processing.
		// Only apply join when not using inline HAVING to avoid duplicate filters.
		if (maskJoinContext != null && !useInlineHaving) {
			AggregationFilterMaskJoinHelper.applyJoin(sqlAxis.query, maskJoinContext, dialect, colMapping, null);
		}

		// For NO_PIVOT_AGGREGATED the query only holds aggregates over the filtered table, with no
		// axis column, grouping or ordering.
		if (req.type != PivotTableRequest.RequestType.NO_PIVOT_AGGREGATED) {
			withAxis(materializedAxis, imrs, sqlAxis, aggregator);
		}

		// Add inline HAVING clauses if we have aggregation filters
		AggregationFilterHavingHelper.appendHavingClauses(sqlAxis.query, inlineHavingAggregationFilters, aggregator, dialect);

		// Partition filtering comes last, after any FROM change made by the ORIGINAL sort path.
		appendPartitionFilteringClause(input, sqlAxis.query);
		return sqlAxis;
	}

	/**
	 * Chains three CTEs (ordered, binned, ranked) and groups the ranked rows by axis value. Each
	 * keep-first/keep-last aggregate takes the value from the row ranked 1 in its group.
	 */
	private AxisQueryContext buildAxisWithFirstLast(BasicStats globalStats) {
		AxisQueryContext sqlAxis = new AxisQueryContext();
		sqlAxis.computedWithAggregates = storeAggregates;
		sqlAxis.def = this.axis;
		sqlAxis.query = new SelectQueryBuilder(this.dialect);

		PivotTableAggregatedRequest aggregatedReq = getAggregatedRequest();
		// buildAxis only reaches this method with an aggregated request; this guards direct
		// misuse.
		if(aggregatedReq == null) {
			throw new IllegalStateException("First/Last axis sorting requires an aggregated pivot request");
		}

		String mainTableAlias = "main";
		String orderedTableAlias = "ordered_table";
		String binnedTableAlias = "binned_table";
		String rankedTableAlias = "ranked_table";

		// The builder is given the same aliases so its CTEs can refer to one another by these
		// names.
		FirstLastQueryBuilder queryBuilder = new FirstLastQueryBuilder(input, aggregatedReq, globalStats, colMapping, dialect, mainTableAlias, orderedTableAlias, binnedTableAlias);

		// CTE for sorted data
		com.daltetra.dip.sql.queries.SelectQueryBuilder orderedTableCte = queryBuilder.getOrderedTableCTE();
		// CTEs are added in dependency order: ordered, then binned, then ranked.
		sqlAxis.query.with(new Pair<String, String>(orderedTableAlias, orderedTableCte.toSQL(dialect)));

		// CTE for binned axis column values
		com.daltetra.dip.sql.queries.SelectQueryBuilder binnedTableCte = queryBuilder.getBinnedCTE();

		String axisColAlias = "axis_col";
		String sortColAlias = "sort_col";

		BinningToSQL binToSQL = new BinningToSQL(dialect, colMapping);
		TypedExpr sqlExpr = colMapping.get(axis.column);
		// Same binning as the common route, so axis values match between both routes.
		sqlExpr = binToSQL.binningExpression(sqlExpr, axis, stats);

		if (forceVarcharCast) {
			sqlExpr.expr = dialect.convertToVarchar(sqlExpr.expr, 512);
		}

		binnedTableCte.select(ef.expr(sqlExpr.expr), axisColAlias);

		// No bounds check is needed here: buildAxis enters this route only after checking the sort
		// id is within the aggregation list.
		Aggregation sortAgg = aggregatedReq.aggregations.get(axis.sortPrune.aggregationSortId);

		// The sort measure is read as a number so that MAX and the double cast below apply.
		TypedExpr sortExpr = colMapping.getAs(sortAgg.column, ExprType.NUMBER);
		binnedTableCte.select(ef.expr(sortExpr.expr), sortColAlias);

		sqlAxis.query.with(new Pair<String, String>(binnedTableAlias, binnedTableCte.toSQL(dialect)));

		// CTE for ranked group per binned value
		com.daltetra.dip.sql.queries.SelectQueryBuilder rankedGroupsCte = queryBuilder.getRankedGroupsCTE(Collections.singletonList(axisColAlias), aggregatedReq.aggregations);
		// Ranked rows become the FROM of the outer query; every later column reference resolves
		// against ranked_table.
		sqlAxis.query.with(new Pair<String, String>(rankedTableAlias, rankedGroupsCte.toSQL(dialect)));
		sqlAxis.query.fromTable(rankedTableAlias);

		AggregateToSQL aggregator = new AggregateToSQL(colMapping, dialect, input.projectKey);

		AggregationFilterMaskJoinHelper.applyJoin(sqlAxis.query, maskJoinContext, dialect, colMapping, rankedTableAlias);

		if(storeAggregates) {
			sqlAxis.mapping.aggrRefs = aggregator.deduplicateAndAddToQuery(aggregatedReq.aggregations, (agg, name) -> {
				if (agg.isUnaggregated && (agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST || agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_LAST)) {
					String rnAlias = queryBuilder.aggToRn.get(agg);
					// Rows not ranked 1 yield null in the CASE, so MAX returns the single rank-1
					// value. Example: ranks 1,2,3 with values 7,4,9 give MAX(7,null,null) = 7.0.
					String expr = ef.caseWhen(ef.col(rnAlias).eq(ef.cst(1)), ef.expr(colMapping.getAs(agg.column, ExprType.NUMBER).expr)).max().castToDouble().toSQL(dialect);
					return sqlAxis.query.select(expr, name);
				} else {
					return sqlAxis.query.select(aggregator.aggregateExpr(agg), name);
				}
			});
		}

		// The axis value is the binned axis_col of ranked_table, grouped so each bin gives one
		// output row.
		SelectRef axisRef = sqlAxis.query.select(ef.col(axisColAlias).toSQL(dialect), (generateAliasForAxis ? QueryUtils.safeRandomIdentifier("dku_axis_") : null));
		sqlAxis.mapping.axisRefs.add(axisRef);
		sqlAxis.query.group(axisRef);

		// Same rank-1 trick as the aggregates, applied to the sort column, so groups are ordered
		// by their first or last measure value.
		SelectRef sortRef = sqlAxis.query.select(
				ef.caseWhen(ef.col(queryBuilder.aggToRn.get(sortAgg)).eq(ef.cst(1)), ef.col(sortColAlias)).max().castToDouble().toSQL(dialect),
				sortColAlias
		);
		sqlAxis.query.orderBy(sortRef, axis.sortPrune.sortAscending);

		AxisOrdering ordering = new AxisOrdering();
		ordering.columnName = sortRef.name;
		ordering.asc = axis.sortPrune.sortAscending;
		// Only one sort key is recorded on this route, with no empty-value CASE.
		sqlAxis.order.add(ordering);

		if(axis.sortPrune.isMaxValuesDefined()) {
			// Keeps only the top maxValues groups after ordering by the first/last value.
			sqlAxis.query.withStrictTop().limit(axis.sortPrune.maxValues);
		}
		if (shouldFilterAxisNullValues(axis)) {
			// The null filter targets the binned alias in ranked_table, which already holds the
			// computed value.
			sqlAxis.query.where(ef.col(axisColAlias).isnotnull().toSQL(dialect));
		}

		AggregationFilterHavingHelper.appendHavingClauses(sqlAxis.query, inlineHavingAggregationFilters, aggregator, dialect);

		return sqlAxis;
	}

	/**
	 * Adds the axis select and grouping, then the ORDER BY for the sort type, then either the join
	 * to the materialized axis or the value limit and null filter.
	 */
	private void withAxis(MaterializedAxis materializedAxis, InMemoryResultSet imrs, AxisQueryContext sqlAxis, AggregateToSQL aggregator) {
		boolean join = requireJoin(materializedAxis, imrs);
		BinningToSQL binToSQL = new BinningToSQL(dialect, colMapping);

		// A random alias keeps several axis columns from colliding; null leaves the column
		// unaliased.
		String axisIdentifier = generateAliasForAxis ? QueryUtils.safeRandomIdentifier("dku_axis_") : null;

		// NULL HANDLING:
		//
		// rawAxisExpr -> stores raw SQL expression/column name of the axis (e.g. `orders`.`order_number`)
		// computedAxisExpr -> stores the axis expression that also does computation on the axis values (e.g. CAST(`orders`.`region` as VARCHAR)
		//
		// The null filter is then built as:
		// CASE WHEN rawAxisExpr IS NULL THEN NULL ELSE computedAxisExpr END ...


		String rawAxisExpr = null;
		String computedAxisExpr = null;


		// Note that binToSQL.binningExpression may transform computedAxisExpr further (e.g. binning,
		// year/quarter/month conversions, having custom bins)

		SelectRef axisRef;
		if (join) {
			// Join route: the axis value is read from the materialized temp table column.
			// rawAxisExpr and computedAxisExpr stay null, and only the non-join branch at the end
			// uses them.
			axisRef = sqlAxis.query.select(dialect.getQuotedTableFullName(materializedAxis.tempTableTable) + "." + dialect.quoteIdentifier(materializedAxis.axis.mapping.axisRefs.get(0).name));
		} else {

			TypedExpr sqlExpr = colMapping.get(axis.column);
			rawAxisExpr = sqlExpr.expr;

			sqlExpr = binToSQL.binningExpression(sqlExpr, axis, stats);
			computedAxisExpr = sqlExpr.expr; // Save non-null-safe axis  expression for null filter

			if (forceVarcharCast) {
				sqlExpr.expr = dialect.convertToVarchar(sqlExpr.expr, 512);

				computedAxisExpr = sqlExpr.expr; // We need to save the varchar cast as unsafe axis expr for null filtering
			}

			axisRef = sqlAxis.query.select(computedAxisExpr, axisIdentifier);
		}
		sqlAxis.mapping.axisRefs.add(axisRef);
		// Grouping by the axis ref gives one row per axis value; the aggregates compute per value.
		sqlAxis.query.group(axisRef);

		// Qualifies the axis column in the join's left side; Spark uses the bare quoted table
		// name, other dialects the full name.
		String tableName = getInputTableName();

		PivotTableAggregatedRequest aggregatedReq = getAggregatedRequest();

		// Without an aggregated request an AGGREGATION sort adds no ordering at all.
		if(axis.sortPrune.sortType == SortType.AGGREGATION && aggregatedReq != null) {
			if(storeAggregates) {
				if(axis.sortPrune.aggregationSortId >= 0 && axis.sortPrune.aggregationSortId < aggregatedReq.aggregations.size()) {
					// With aggregates stored, the sort reuses the aggregate already selected
					// instead of computing it twice.
					SelectRef ref = sqlAxis.mapping.aggrRefs.get(computeCorrectIndexForRef(aggregatedReq.aggregations, axis.sortPrune.aggregationSortId));
					sqlAxis.query.orderBy(ref, axis.sortPrune.sortAscending);

					AxisOrdering ordering = new AxisOrdering();
					ordering.columnName = ref.name;
					ordering.asc = axis.sortPrune.sortAscending;
					sqlAxis.order.add(ordering);
				}
			} else {
				if(axis.sortPrune.aggregationSortId >= 0 && axis.sortPrune.aggregationSortId < aggregatedReq.aggregations.size()) {
					Aggregation aggr = aggregatedReq.aggregations.get(axis.sortPrune.aggregationSortId);
					// Without stored aggregates, the sort aggregate is selected only to serve as
					// the ORDER BY key.
					String alias = QueryUtils.safeRandomIdentifier("dku_aggr2_");
					SelectRef aggrRef = sqlAxis.query.select(aggregator.aggregateExpr(aggr), alias);
					sqlAxis.query.orderBy(aggrRef, axis.sortPrune.sortAscending);

					AxisOrdering ordering = new AxisOrdering();
					ordering.columnName = aggrRef.name;
					ordering.asc = axis.sortPrune.sortAscending;
					sqlAxis.order.add(ordering);
				}
			}
		} else if(axis.sortPrune.sortType == SortType.NATURAL) {
			// A non-null dedicated expression (from the binning settings) replaces the plain axis
			// ordering, and no AxisOrdering is recorded then.
			String dedicatedSortExpr = binToSQL.sortingExpression(dialect.quoteIdentifier(axis.column), axis);
			if(dedicatedSortExpr == null) {
				AxisOrdering ordering = new AxisOrdering();
				// The empty values need to be put first in ascending mode
				if (axis.type == AxisDef.Type.ALPHANUM && !(dialect instanceof OracleSQLDialect)) {
					// Uses the alias when the dialect resolves aliases inside an ORDER BY CASE and
					// one exists; otherwise it repeats the select expression.
					String groupExpression = dialect.hasAccessToAliasInOrderByCaseStatement() && StringUtils.isNotBlank(axisRef.name) ? dialect.quoteIdentifier(axisRef.name) : axisRef.expr;
					// Example: values '___dku_no_value___', 'a', 'b' sort as CASE 0, 1, 1 first,
					// so the no-value placeholder comes before 'a' and 'b' in ascending order.
					sqlAxis.query.orderBy(
							ef.caseWhen(
									ef.expr(groupExpression).eq("___dku_no_value___"),
									ef.cst(0),
									ef.cst(1)
							).toSQL(dialect),
							true
					);
					ordering.needCaseWhen = true;
				}

				// Natural sort is always ascending here; sortAscending is not read on this path.
				sqlAxis.query.orderBy(axisRef, true);
				ordering.columnName = axisRef.name;
				ordering.asc = true;
				sqlAxis.order.add(ordering);
			} else {
				sqlAxis.query.orderBy(dedicatedSortExpr, true);
			}
		} else if (axis.sortPrune.sortType == SortType.CUSTOM) {
			// For custom sorts, we will match the values one by one with a case statement
			if (axis.sortPrune.customSortingValues != null && !axis.sortPrune.customSortingValues.isEmpty()) {
				// Example: values ["b","a"] build CASE WHEN g='b' THEN 0 WHEN g='a' THEN 1 ELSE 2
				// END, so listed values sort in list order and all others after them.
				List<Object> caseArgs = new ArrayList<>();
				String groupExpression = dialect.hasAccessToAliasInOrderByCaseStatement() && StringUtils.isNotBlank(axisRef.name) ? dialect.quoteIdentifier(axisRef.name) : axisRef.expr;
				for (int i = 0; i < axis.sortPrune.customSortingValues.size(); i++) {
					String val = axis.sortPrune.customSortingValues.get(i);
					if("___dku_no_value___".equals(val)) {
						// The no-value placeholder also has to match null or empty group values
						caseArgs.add(
								ef.expr(groupExpression).eq("___dku_no_value___")
									.or(ef.expr(groupExpression).isNullOrEmptyString())
						);
					} else {
						caseArgs.add(ef.expr(groupExpression).eq(ef.cst(val)));
					}

					// Each value's position is its sort rank, added right after its condition to
					// form a WHEN/THEN pair.
					caseArgs.add(ef.cst(i));
				}
				// The trailing odd argument is the ELSE rank, one past the last listed value.
				caseArgs.add(ef.cst(axis.sortPrune.customSortingValues.size()));

				sqlAxis.query.orderBy(
						ef.caseWhen(caseArgs.toArray()).toSQL(dialect),
						true // ascending
				);
			}
		} else if(axis.sortPrune.sortType == SortType.ORIGINAL) {
			// Orders axis values by their first appearance in the table: each row gets a unique id
			// in a CTE, and each group is ordered by the smallest id among its rows.
			String cteName = "original_table_without_order";
			String dkuRowOrderAlias = "dku_row_order";
			String dkuOrderAlias = "dku_order";

			// Build the subquery to connect to table with dku_row_order
			com.daltetra.dip.sql.queries.SelectQueryBuilder withClause = new com.daltetra.dip.sql.queries.SelectQueryBuilder();
			withClause.select(ebf.col(cteName, "*"));
			withClause.select(ebf.uniqueId(), dkuRowOrderAlias);
			withClause.from(input.table, cteName);

			// Add it as a CTE and use it for the query
			tableName = "ordered_table_original_order";
			sqlAxis.query.with(new Pair<String, String>(tableName, withClause.toSQL(dialect)));

			// MIN over the row ids gives the earliest row of each axis group.
			sqlAxis.query.select(ebf.col(dkuRowOrderAlias).min().toSQL(dialect), dkuOrderAlias);
			sqlAxis.query.orderBy(dialect.quoteIdentifier(dkuOrderAlias), true);
			// The query now reads from the CTE, so the axis column is resolved against the
			// numbered rows.
			sqlAxis.query.fromTable(tableName);
			// The join's left side qualifies the column with this name, so it must be quoted like
			// a table name.
			if(join) tableName = dialect.quoteIdentifier(tableName);
		}

		if (join) {
			// Our axis is materialized -> we need to join and return that instead of the real axis

			ColumnMapper.TypedExpr qualifiedAndBinnedColExpr = colMapping.get(
					materializedAxis.axis.def.column,
					tableName + "." + dialect.quoteIdentifier(materializedAxis.axis.def.column)
			);
			// The left side rebins the input column with the materialized axis definition, so its
			// values compare equal to the temp table's stored axis values.
			String leftJoinExpr = binToSQL.binningExpression(qualifiedAndBinnedColExpr, materializedAxis.axis.def, stats).expr;

			String rightJoinExpr = dialect.getQuotedTableFullName(materializedAxis.tempTableTable) + "." + dialect.quoteIdentifier(materializedAxis.axis.mapping.axisRefs.get(0).name);

			// if "others" is checked, allow nulls in JOIN
			if (materializedAxis.axis.def.sortPrune.generateOthersCategory) {
				// LEFT join keeps rows whose value is absent from the materialized table; their
				// axis column comes back null and they form the others category.
				sqlAxis.query.joinOnEquality(
						dialect.getQuotedTableFullName(materializedAxis.tempTableTable),
						null,
						leftJoinExpr,
						rightJoinExpr,
						JoinExpr.JoinType.LEFT
				);
			} else {
				// INNER join drops rows whose value was pruned from the materialized axis.
				sqlAxis.query.joinOnEquality(
						dialect.getQuotedTableFullName(materializedAxis.tempTableTable),
						null,
						leftJoinExpr,
						rightJoinExpr,
						JoinExpr.JoinType.INNER
				);
			}
		} else {
			// Binned numerical and date axes get no limit here; only alphanumeric axes and
			// unbinned numerical axes are cut to maxValues.
			if((axis.type == AxisDef.Type.ALPHANUM || (axis.type == AxisDef.Type.NUMERICAL && axis.numParams.mode == NumericalAxisParams.BinningMode.NONE))
				&& axis.sortPrune.isMaxValuesDefined()) {
				sqlAxis.query.withStrictTop().limit(axis.sortPrune.maxValues);
			}
			if (shouldFilterAxisNullValues(axis)) {
				// We null safe the group here
				sqlAxis.query.where(ef.expr(nullSafeAxisExpr(rawAxisExpr, computedAxisExpr)).isnotnull().toSQL(dialect));
			}
		}
	}

	// Each non-CUSTOM aggregation occupies 2 refs, a CUSTOM one occupies 1
	private int computeCorrectIndexForRef(List<Aggregation> list, int idx) {
		// Example: aggregations [AVG, CUSTOM, SUM] with idx 2 count 2 + 1 = 3 refs before SUM,
		// then add 1, giving index 4, the second ref of SUM's pair.
		int indexCount = 0;
		for(int i=0; i < idx; i++) {
			indexCount += list.get(i).function != Aggregation.Function.CUSTOM ? 2 : 1;
		}
		return indexCount + 1;
	}

	private PivotTableAggregatedRequest getAggregatedRequest() {
		// Null for plain pivot requests; callers treat null as having no aggregations to sort on.
		return (req instanceof PivotTableAggregatedRequest) ? (PivotTableAggregatedRequest)req : null;
	}

	private String getInputTableName() {
		if(dialect instanceof SparkSQLDialect) {
            return dialect.quoteIdentifier(input.table.getTable());
        } else {
            return dialect.getQuotedTableFullName(input.table);
        }
	}

	/**
	 * Whether, at this point, axis values that are null should be filtered out.
	 *
	 * Alphanumeric axes should NOT be filtered: they can have data points associated to an alphanumeric axis.
	 *
	 * On the other hand, numerical and date axes should be filtered.
	 *
	 * @return true if an axis should be filtered for null values.
	 */
	public static boolean shouldFilterAxisNullValues(AxisDef def) {
		switch (def.type) {
			case ALPHANUM:
				return false;
			case DATE:
			case NUMERICAL:
				return true;
			default:
				// Any other axis type throws, so adding a type requires a case here.
				throw new RuntimeException("Unreachable");
		}
	}
}
