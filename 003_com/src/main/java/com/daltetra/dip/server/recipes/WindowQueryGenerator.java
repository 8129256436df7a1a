/*
 * Builds the SELECT query of a window recipe, either as a query builder or rendered as SQL text
 * for a given dialect. The constructor stores the recipe parameters, the source dataset, its table
 * and the output dataset, and setPartitioning optionally adds partition schemes; both must run
 * before generateQuery. generateQuery builds an inner query from the table (or a distinct
 * subquery) with partition and pre-filters, and may wrap it in a computed-columns subquery. It
 * then selects pass-through columns and, for each window from makeWindow, the aggregations,
 * offsets and rankings, plus any leftover target partition columns. Finally it may add a wrapper
 * that joins concatenation arrays, then applies post-filter, name overrides and insert casts.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class WindowQueryGenerator {
	static DKULogger logger = DKULogger.getLogger("dku.recipes.window");

	/**
	 * Factory used for every column, comment and function expression the generator builds.
	 */
	protected ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

	protected WindowRecipePayloadParams params;
	protected Dataset source;
	protected SQLUtils.SQLTable sqlTable;

	/**
	 * Both schemes and the partition list stay null until setPartitioning is called; with a null
	 * source scheme no partition filter is added, and with a null target scheme no partition id
	 * columns are emitted.
	 */
	protected PartitioningScheme sourcePartitionScheme;
	protected List<Partition> sourcePartitions;
	protected PartitioningScheme targetPartitionScheme;

	protected Dataset outputDataset;

	/**
	 * Only params and source are rejected when null; sqlTable and outputDataset are stored as
	 * given and dereferenced later during query generation.
	 */
	public WindowQueryGenerator(WindowRecipePayloadParams params, Dataset source, SQLUtils.SQLTable sqlTable, Dataset outputDataset) {
		Preconditions.checkNotNull(params);
		Preconditions.checkNotNull(source);
		this.outputDataset = outputDataset;
		this.params = params;
		this.source = source;
		this.sqlTable = sqlTable;
	}

	/**
	 * Must be called before generateQuery to have any effect, since generateQuery reads these
	 * fields directly.
	 */
	public void setPartitioning(PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme) {
		this.sourcePartitionScheme = sourcePartitionScheme;
		this.sourcePartitions = sourcePartitions;
		this.targetPartitionScheme = targetPartitionScheme;
		logger.info("Set partitioning: \nSource partition col: "+sourcePartitionScheme+"\nTarget partition col: "+targetPartitionScheme);
		logger.info("sourcePartitions: "+ JSON.prettyLog(sourcePartitions));
	}

	public String generateSQL(SQLDialect dialect, boolean forceOutputColumnNameOverride) {
		// Renders the builder with the same dialect that shaped it, so dialect-specific choices
		// made during generation match the SQL text.
		return generateQuery(dialect, forceOutputColumnNameOverride).toSQL(dialect);
	}

	public SelectQueryBuilder generateQuery(SQLDialect dialect, boolean forceOutputColumnNameOverride) {
		if (params == null) {
			throw ErrorContext.iae("No parameters given to window query generator");
		}
		Schema inputSchema = source.getSchema();

		SelectQueryBuilder innerQuery = new SelectQueryBuilder();

		// Suffixer keeping generated column names within the dialect's identifier length
		final Integer safeSqlLength = dialect == null ? null : dialect.getIdentifiersMaxLength();
		final SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(safeSqlLength, source.getSchema());

		FilterDesc preFilter = params.preFilter;
		// Partition filtering applies only when a source scheme was set and the table is a real
		// table.
		boolean hasPartitionFilter = sourcePartitionScheme != null && sqlTable.isTrueTable();
		boolean hasDistinctPreFilter = preFilter != null && preFilter.distinct;
		// An alias is needed when the dialect requires qualified source columns, or when the
		// source is a distinct subquery, which must be named in FROM.
		boolean needSourceAlias = dialect.requireSourceColumnQualification() || hasDistinctPreFilter;
		// A random identifier with a fixed prefix keeps the alias from clashing with real column
		// names.
		String sourceAlias = needSourceAlias ? QueryUtils.safeRandomIdentifier("dku__src_") : null;
		// Filter first
		if (hasDistinctPreFilter) {
			// Use the raw input schema
			SelectQueryBuilder subQuery = new SelectQueryBuilder();
			// The subquery reads the table unaliased; SELECT DISTINCT over it removes duplicate
			// whole rows before any filter runs.
			subQuery.from(sqlTable, null);
			// Reference all columns explicitly in Hive
			if (dialect instanceof HiveSQLDialect && !(dialect instanceof PrestoSQLDialect)) {
				for (SchemaColumn sc : inputSchema.columns) {
					subQuery.select(sc.getName());
				}
			}
			subQuery.selectDistinct();
			innerQuery.from(subQuery, sourceAlias);
			// The filter is deep-copied so that clearing distinct does not change params; the
			// distinct step is already done by the subquery and must not be applied a second time
			// by preFilter.
			preFilter = JSON.deepCopy(preFilter);
			preFilter.distinct = false;
		} else {
			innerQuery.from(sqlTable, sourceAlias);
		}
		if (hasPartitionFilter) {
			ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, source, sourcePartitions, dialect);
			if (sourceAlias != null) {
				// Partition filter columns are qualified with the same alias as the FROM source so
				// they resolve in dialects that require qualification.
				ExpressionUtils.aliasColumns(partitionFilterExpression, sourceAlias);
			}
			innerQuery.where(partitionFilterExpression);
		}
		// Pre-filter conditions are attached to the inner query and qualified with sourceAlias
		// when it is set.
		QueryGenerationUtils.preFilter(innerQuery, preFilter, dialect, source, false, sourceAlias);

		SelectQueryBuilder query = new SelectQueryBuilder();
		// With computed columns the filtered query is replaced by one that adds them, and the
		// window selects go into an outer query reading it as dku__subquery so they can refer to
		// computed names; otherwise the window selects are added to the filtered query itself.
		if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
			innerQuery = QueryGenerationUtils.computedColumns(innerQuery, params.computedColumns, dialect, source.getSchema());
			query.from(innerQuery, "dku__subquery");
		} else {
			query = innerQuery;
		}

		// Holds target partition dimensions not yet emitted; pass-through columns remove their
		// name so the later loop does not select them twice.
		Set<String> partitionColumnNames = targetPartitionScheme != null ? new HashSet<>(targetPartitionScheme.getDimensionNames()) : Sets.newHashSet();
		List<WindowRecipePayloadParams.WindowValue> resolvedWindowValues = params.getResolvedWindowValues(inputSchema);
		for (WindowRecipePayloadParams.WindowValue value : resolvedWindowValues) {
			if (value.column != null && value.value) {
				// Direct pass-through of this column
				ExpressionBuilder column = ExpressionUtils.getAdjustedColumn(ef.col(value.column),
						value.column, source, dialect);
				// A pass-through column that is also a target partition dimension is replaced by
				// the destination partition id expression, typed from the output schema or STRING
				// when absent.
				if (partitionColumnNames.contains(value.column)) {
					SchemaColumn sc = outputDataset.getSchema().getColumnOrDefault(value.column, Type.STRING);
					query.select(ef.dstPartitionId(sc, targetPartitionScheme.getDimension(value.column)), value.column);
					partitionColumnNames.remove(value.column);
				} else {
					query.select(column, value.column);
				}
			}
		}

		// On PostgreSQL lead, lag and ranking functions use the configured window; every other
		// dialect uses the variant produced by SelectQueryBuilder.unboundedWindow.
		final boolean unboudedWindowsRequired = !(dialect instanceof PostgreSQLDialect);

		int concatCount = 0;
		for (WindowRecipePayloadParams.WindowValue input : resolvedWindowValues) {
			concatCount += input.concat ? 1 : 0;
		}
		// Hive dialects other than Trino, and Spark, concatenate in two steps: the window collects
		// values into an array and an outer query turns it into a string; this runs only when some
		// value requests concat.
		boolean needsTwoStepConcat = (concatCount > 0) && ((dialect instanceof HiveSQLDialect && !(dialect instanceof TrinoSQLDialect)) || (dialect instanceof SparkSQLDialect));
		// Maps each concat output alias to its window value, so the second step can find the
		// separator by alias.
		Map<String, WindowRecipePayloadParams.WindowValue> secondStepConcatenations = Maps.newHashMap();

		if (params.windows != null) {
			for (int w = 0; w < params.windows.size(); w++) {
				WindowRecipePayloadParams.WindowDesc windowDesc = params.windows.get(w);

				// A blank prefix adds nothing; prefix "w1" gives "w1_", so column price with min
				// becomes w1_price_min.
				String prefix = StringUtils.isNotBlank(windowDesc.prefix) ? windowDesc.prefix + "_" : "";
				// The current main alias is passed so MySQL window columns can be qualified with
				// it.
				QueryAst.Window window = makeWindow(windowDesc, source, dialect, query.getCurrentMainAlias());
				QueryAst.Window unboundedWindow = null;
				if (unboudedWindowsRequired) {
					unboundedWindow = SelectQueryBuilder.unboundedWindow(window);
				}

				// Emits a SQL comment naming the window, or "Window 2" style numbering when there
				// are several windows, non-trivial aggregations and no name.
				if (StringUtils.isNotBlank(windowDesc.name)) {
					query.select(ef.cmt(windowDesc.name));
				} else if (params.windows.size() > 1 && params.hasNonTrivialAggregation()) {
					query.select(ef.cmt("Window " + (w + 1)));
				}

				for (WindowRecipePayloadParams.WindowValue input : resolvedWindowValues) {
					if (StringUtils.isNotBlank(input.column)) {
						// Generic aggregations
						ExpressionBuilder column = ExpressionUtils.getAdjustedColumn(
								ef.col(input.column), input.column, source, dialect);
						String prefixedCol = prefix + input.column;
						// The schema column may come from the input schema or from computed
						// columns, and its type drives the min, max, sum and diff expressions
						// below.
						SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(input.column,
								inputSchema, params.computedColumns);

						if (input.min) {
							ExpressionBuilder min = ExpressionUtils.min(column, schemaCol.getType(), window);
							// The suffixer builds the output name within the dialect identifier
							// length, using the input schema it was given.
							query.select(min, safeSuffixer.addSuffix(prefixedCol, "_min"));
						}

						if (input.max) {
							ExpressionBuilder max = ExpressionUtils.max(column, schemaCol.getType(), window);
							query.select(max, safeSuffixer.addSuffix(prefixedCol, "_max"));
						}

						if (input.count) {
							query.select(column.count().over(window), safeSuffixer.addSuffix(prefixedCol, "_count"));
						}

						if (input.countDistinct) {
							query.select(column.countDistinct().over(window), safeSuffixer.addSuffix(prefixedCol, "_distinct"));
						}
						if (input.avg) {
							// Average and standard deviation are computed on a floating-point form
							// of the column rather than the raw column.
							query.select(ExpressionUtils.getColAsFloatingPoint(input.column, schemaCol).avg().over(window), safeSuffixer.addSuffix(prefixedCol, "_avg"));
						}
						if (input.stddev) {
							query.select(ExpressionUtils.getColAsFloatingPoint(input.column, schemaCol).stdDevSamp().over(window), safeSuffixer.addSuffix(prefixedCol, "_stddev"));
						}
						if (input.sum) {
							// Sum uses a numeric form of the column, with an extra cast when the
							// dialect needs one for this type.
							ExpressionBuilder expr = ExpressionUtils.getColAsNumeric(input.column, schemaCol);
							expr = expr.castForAggregateIfNeeded(dialect, schemaCol.getType());
							query.select(expr.sum().over(window), safeSuffixer.addSuffix(prefixedCol, "_sum"));
						}

						if (input.concat) {
							String concatName = safeSuffixer.addSuffix(prefixedCol, "_concat");
							ExpressionBuilder agg;
							// Distinct concatenation collects a string set, plain concatenation a
							// string list; either is turned into text in the second step.
							if (needsTwoStepConcat) {
								if (input.concatDistinct) {
									agg = column.collectStringSet();
								} else {
									agg = column.collectStringList();
								}
							} else {
								agg = column.aggConcat(input.concatSeparator, input.concatDistinct);
							}
							// The alias is recorded even for single-step concatenation, but the
							// map is read only when needsTwoStepConcat is true.
							secondStepConcatenations.put(concatName, input);
							query.select(agg.over(window), concatName);
						}

						if (input.first) {
							query.select(column.firstValue(input.firstLastNotNull).over(window), safeSuffixer.addSuffix(prefixedCol, "_first"));
						}
						if (input.last) {
							query.select(column.lastValue(input.firstLastNotNull).over(window), safeSuffixer.addSuffix(prefixedCol, "_last"));
						}

						if (input.lead) {
							for (int leadValue : input.getLeadValues()) {
								ExpressionBuilder lead = column.lead(leadValue).over(unboudedWindowsRequired ? unboundedWindow : window);
								// A single offset of 1 gives the bare suffix _lead; otherwise each
								// offset is appended, so offsets [1, 3] give _lead1 and _lead3,
								// and [2] alone gives _lead2.
								String as = safeSuffixer.addSuffix(prefixedCol, "_lead" + (leadValue == 1 && input.getLeadValues().length <= 1 ? "" : String.valueOf(leadValue)));
								query.select(lead, as);
							}
						}

						if (input.leadDiff) {
							for (int leadValue : input.getLeadValues()) {
								ExpressionBuilder lead = column.lead(leadValue).over(unboudedWindowsRequired ? unboundedWindow : window);
								// The unit defaults to DAY and is passed as text to the difference
								// between the current value and the lead value.
								WindowRecipePayloadParams.DateDiffUnit unit = input.dateDiffUnit != null ? input.dateDiffUnit : WindowRecipePayloadParams.DateDiffUnit.DAY;
								ExpressionBuilder diff = ExpressionUtils.diff(column, lead, schemaCol.getType(), unit.toString());
								String as = safeSuffixer.addSuffix(prefixedCol, "_lead_diff" + (leadValue == 1 && input.getLeadValues().length <= 1 ? "" : String.valueOf(leadValue)));
								query.select(diff, as);
							}
						}

						if (input.lag) {
							for (int lagValue : input.getLagValues()) {
								// Lag naming follows the lead rule: a lone offset of 1 gives _lag,
								// otherwise the offset number is appended.
								ExpressionBuilder lag = column.lag(lagValue).over(unboudedWindowsRequired ? unboundedWindow : window);
								String as = safeSuffixer.addSuffix(prefixedCol, "_lag" + (lagValue == 1 && input.getLagValues().length <= 1 ? "" : String.valueOf(lagValue)));
								query.select(lag, as);
							}
						}

						if (input.lagDiff) {
							for (int lagValue : input.getLagValues()) {
								ExpressionBuilder lag = column.lag(lagValue).over(unboudedWindowsRequired ? unboundedWindow : window);
								// Lag differences mirror lead differences, with the same DAY
								// default and naming rule.
								WindowRecipePayloadParams.DateDiffUnit unit = input.dateDiffUnit != null ? input.dateDiffUnit : WindowRecipePayloadParams.DateDiffUnit.DAY;
								ExpressionBuilder diff = ExpressionUtils.diff(column, lag, schemaCol.getType(), unit.toString());
								String as = safeSuffixer.addSuffix(prefixedCol, "_lag_diff" + (lagValue == 1 && input.getLagValues().length <= 1 ? "" : String.valueOf(lagValue)));
								query.select(diff, as);
							}
						}
					}
					else {
						assert dialect != null;
						// Values without a column are custom expressions; the output name is
						// checked by the dialect, and the expression is built with the window
						// supplied for its $window token.
						dialect.failIfInvalidColumnIdentifier(input.customName);
						query.select(ef.expr(input.customExpr, "$window",
								window), prefix + input.customName);
					}

				}

				if (params.rank) {
					// Ranking aliases are the prefix plus a fixed name, such as w1_rank, and do
					// not pass through the suffixer.
					query.select(ef.rank().over(unboudedWindowsRequired ? unboundedWindow : window), prefix + "rank");

				}
				if (params.denseRank) {
					query.select(ef.denseRank().over(unboudedWindowsRequired ? unboundedWindow : window), prefix + "denserank");
				}
				if (params.rowNumber) {
					query.select(ef.rowNumber().over(unboudedWindowsRequired ? unboundedWindow : window), prefix + "rownumber");
				}
				if (params.cumeDist) {
					query.select(ef.cumeDist().over(unboudedWindowsRequired ? unboundedWindow : window), prefix + "cumedist");
				}
				if (params.ntile) {
					for (int ntileValue : params.getNtileValues()) {
						// One ntile column per requested bucket count, so counts 4 and 10 give
						// ntile4 and ntile10.
						query.select(ef.ntile(ntileValue).over(unboudedWindowsRequired ? unboundedWindow : window), prefix + "ntile" + ntileValue);
					}
				}
			}
		}

		// Copy all partitions column that have not yet been added
		if (targetPartitionScheme != null) {
			// Remaining target dimensions are added in the scheme's dimension order, after all
			// window columns.
			for (String col : targetPartitionScheme.getDimensionNames()) {
				if (partitionColumnNames.contains(col)) {
					SchemaColumn sc = outputDataset.getSchema().getColumnOrDefault(col, Type.STRING);
					query.select(ef.dstPartitionId(sc, targetPartitionScheme.getDimension(col)), col);
				}
			}
		}

		if (needsTwoStepConcat) {
			SelectQueryBuilder queryWithConcat = new SelectQueryBuilder();
			// The wrapper re-selects each alias of the window query in order, joining
			// concatenation arrays with their separator and copying other columns unchanged.
			for (String selected: query.getSelectedItemsAliases()) {
				if (secondStepConcatenations.containsKey(selected)) {
					queryWithConcat.select(ef.col(selected).arrayToString(secondStepConcatenations.get(selected).concatSeparator), selected);
				}
				else {
					queryWithConcat.select(ef.col(selected), selected);
				}
			}
			queryWithConcat.from(query, "__twostep_concat");
			query = queryWithConcat;
		}

		// Post-filter, name overrides and insert casts are applied in this order to the final
		// query, after any concat wrapper.
		query = QueryGenerationUtils.postFilter(query, params.postFilter, dialect, false);
		query = QueryGenerationUtils.applyOverrides(query, params.outputColumnNameOverrides, dialect, forceOutputColumnNameOverride);
		query = QueryGenerationUtils.applyInsertIntoCasts(query, dialect, outputDataset);
		return query;
	}

	/**
	 * Helper method to generate relevant SQL window functions from a window
	 * description.
	 * 
	 * @param windowDesc           the window description containing partitioning,
	 *                             ordering and frame-related information
	 * @param dataset              the current dataset
	 * @param dialect              the SQL dialect
	 * @param mainAlias            the alias used to qualify columns on MySQL
	 * @return                     the computed window SQL window description
	 */
	QueryAst.Window makeWindow(WindowRecipePayloadParams.WindowDesc windowDesc, Dataset dataset, SQLDialect dialect, String mainAlias) {
		List<ExpressionBuilder> partitioningColumns = new ArrayList<>();
		List<QueryAst.OrderType> orders = new ArrayList<>();
		List<ExpressionBuilder> orderColumns = new ArrayList<>();

		// Partition columns are used only when partitioning is enabled; on MySQL with a main alias
		// they are qualified with it.
		if (windowDesc.enablePartitioning && windowDesc.partitioningColumns != null) {
			for (String colName : windowDesc.partitioningColumns) {
				if ((dialect instanceof MySQLDialect) && StringUtils.isNotBlank(mainAlias)) {
					partitioningColumns.add(ef.col(mainAlias, colName));
				} else {
					partitioningColumns.add(ef.col(colName));
				}
			}
		}
		// orders and orderColumns are filled in step, so index i of one matches index i of the
		// other.
		if (windowDesc.enableOrdering && windowDesc.orders != null) {
			for (WindowRecipePayloadParams.Order order : windowDesc.orders) {
				orders.add(order.desc ? QueryAst.OrderType.DESC : QueryAst.OrderType.ASC);
				if ((dialect instanceof MySQLDialect) && StringUtils.isNotBlank(mainAlias)) {
					orderColumns.add(ef.col(mainAlias, order.column));
				} else {
					orderColumns.add(ef.col(order.column));
				}
			}
		}
		String limitStart = null;
		QueryAst.WindowFrameDirection limitStartDirection = null;
		String limitEnd = null;
		QueryAst.WindowFrameDirection limitEndDirection = null;
		WindowRecipePayloadParams.DateDiffUnit dateDiffUnit = null;
		QueryAst.WindowFrameMode frameMode = null;
		if (windowDesc.enableLimits) {
			if (windowDesc.windowLimitMode == WindowRecipePayloadParams.WindowLimitMode.RANGE) {
				limitStartDirection = QueryAst.WindowFrameDirection.PRECEDING;
				limitEndDirection = QueryAst.WindowFrameDirection.FOLLOWING;
				frameMode = QueryAst.WindowFrameMode.RANGE;
				// RANGE frames need at least one order column, because the bound type is taken
				// from the first order column.
				if (!(windowDesc.enableOrdering && windowDesc.orders != null && windowDesc.orders.size() > 0)) {
					throw new IllegalArgumentException("Order required for value range window frame");
				}
				SchemaColumn schemaColumn = ExpressionUtils.getSchemaColumn(windowDesc.orders.get(0).column,
						dataset.getSchema(), params.computedColumns);
				Type orderColType = schemaColumn.getType();
				if (orderColType.isInteger() || orderColType.isTemporal()) {
					if (windowDesc.limitPreceding) {
						// The bound is rounded; -2.6 becomes -3, written as 3 with direction
						// FOLLOWING, and 0 becomes CURRENT ROW.
						long i = Math.round(windowDesc.windowLowerBound);
						// A negative bound is written as its absolute value with the
						// opposite direction
						limitStart = i == 0 ? "CURRENT ROW" : "" + Math.abs(i);
						limitStartDirection = i < 0 ? QueryAst.WindowFrameDirection.FOLLOWING : QueryAst.WindowFrameDirection.PRECEDING;
					}
					if (windowDesc.limitFollowing) {
						long i = Math.round(windowDesc.windowUpperBound);
						// The upper bound flips the other way: a negative value such as -1 becomes
						// 1 PRECEDING.
						limitEnd = i == 0 ? "CURRENT ROW" : "" + Math.abs(i);
						limitEndDirection = i < 0 ? QueryAst.WindowFrameDirection.PRECEDING : QueryAst.WindowFrameDirection.FOLLOWING;
					}
				} else if (orderColType.isFloatingPoint()) {
					// Supports only integer / floating point / temporal types in Range
					// Mode
					if (windowDesc.limitPreceding) {
						double d = windowDesc.windowLowerBound;
						// A whole value is written without decimals, so 2.0 gives 2 while 1.5
						// stays 1.5, and -0.5 gives 0.5 FOLLOWING.
						if (Math.round(d) == d) {
							limitStart = d == 0 ? "CURRENT ROW" : "" + Math.abs((long) d);
						} else {
							limitStart = d == 0 ? "CURRENT ROW" : "" + Math.abs(d);
						}
						limitStartDirection = d < 0 ? QueryAst.WindowFrameDirection.FOLLOWING : QueryAst.WindowFrameDirection.PRECEDING;
					}
					if (windowDesc.limitFollowing) {
						double d = windowDesc.windowUpperBound;
						if (Math.round(d) == d) {
							limitEnd = d == 0 ? "CURRENT ROW" : "" + Math.abs((long) d);
						} else {
							limitEnd = d == 0 ? "CURRENT ROW" : "" + Math.abs(d);
						}
						limitEndDirection = d < 0 ? QueryAst.WindowFrameDirection.PRECEDING : QueryAst.WindowFrameDirection.FOLLOWING;
					}
				} else {
					throw new NotImplementedException("Window frame not implemented for type " + orderColType.toString());
				}
				// Temporal order columns carry a range unit for the frame, DAY unless the window
				// sets one.
				if (orderColType.isTemporal()) {
					dateDiffUnit = windowDesc.windowDateRangeUnit != null ? windowDesc.windowDateRangeUnit : WindowRecipePayloadParams.DateDiffUnit.DAY;
				}
			} else if (windowDesc.windowLimitMode == WindowRecipePayloadParams.WindowLimitMode.ROWS) {
				frameMode = QueryAst.WindowFrameMode.ROWS;
				// In ROWS mode a side is null when not limited; direction comes from the sign even
				// then, so precedingRows -2 gives 2 FOLLOWING.
				limitStart = windowDesc.limitPreceding ? "" + Math.abs(windowDesc.precedingRows) : null;
				limitStartDirection = windowDesc.precedingRows < 0 ? QueryAst.WindowFrameDirection.FOLLOWING : QueryAst.WindowFrameDirection.PRECEDING;
				limitEnd = windowDesc.limitFollowing ? "" + Math.abs(windowDesc.followingRows) : null;
				limitEndDirection = windowDesc.followingRows < 0 ? QueryAst.WindowFrameDirection.PRECEDING : QueryAst.WindowFrameDirection.FOLLOWING;
			}
		}

		// If we are in Redshift AND we have an ordering on columns AND the frame mode
		// is not defined
		// THEN we need it to be "ROWS"
		if (dialect instanceof RedshiftSQLDialect && windowDesc.enableOrdering && windowDesc.orders != null && windowDesc.orders.size() > 0 && (frameMode == null)) {
			frameMode = QueryAst.WindowFrameMode.ROWS;
		}
		QueryAst.Window window = SelectQueryBuilder.window(partitioningColumns, orderColumns, orders);
		// When limits are disabled, or the mode is neither RANGE nor ROWS, the frame arguments
		// stay null apart from the Redshift ROWS default.
		window.withFrame(frameMode, limitStart, limitStartDirection, limitEnd, limitEndDirection, dateDiffUnit);
		return window;
	}
}
