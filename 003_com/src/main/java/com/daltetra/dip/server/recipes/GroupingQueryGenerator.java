/*
 * Builds one layered SELECT for a grouping recipe and returns it as a query builder or as SQL
 * text. Each layer wraps the one before it. First comes an optional subquery that applies the
 * pre-filter, DISTINCT or a source-partition filter. Computed columns are added next, then an
 * optional window layer for FIRST/LAST, then the GROUP BY layer with the aggregates. Last come an
 * optional wrapper for mode values that cannot be a native aggregate, then the post-filter, output
 * name overrides and insert casts. The constructors fix the source, either a table or a named
 * query. Partitioning is used only if setPartitioning is called before generateQuery.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLAggregateAbility;
import com.daltetra.dip.sql.SQLAggregateType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Generate complex query for grouping rows.
 * This class is a low-level implementation (it needs Dataset or SQLDialect already instantiated, interaction
 * with database, such as fetching column types must be done by caller).
 */
public class GroupingQueryGenerator {
    /**
     * Factory for every column, constant and CASE expression built in the query layers.
     */
    protected final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
    protected final GroupingRecipePayloadParams params;
    protected final SQLUtils.SQLTable sqlTable;
    protected final SelectQueryBuilder sqlTableQuery;
    protected final String sqlTableQueryName;
    protected final Dataset sourceDataset;
    protected final DatasetHandler.DatasetParams sourceParams;
    /**
     * Built from the same params and source params as this generator; it is used only when some
     * mode value cannot be computed with the dialect's native MODE aggregate.
     */
    private final GroupingModeQueryBuilder modeQueryBuilder;
    protected final Dataset outputDataset;
    /**
     * The three partitioning fields stay null until setPartitioning is called; while
     * sourcePartitions is null no partition subquery is built, and while targetPartitionScheme is
     * null no partition-id columns are added.
     */
    protected PartitioningScheme sourcePartitionScheme;
    protected List<Partition> sourcePartitions;
    protected PartitioningScheme targetPartitionScheme;

    /**
     * Table-backed source: the query fields are set to null, so doSelectFrom reads from sqlTable;
     * only this form can get a source-partition WHERE clause, which needs sqlTable.isTrueTable().
     */
    public GroupingQueryGenerator(GroupingRecipePayloadParams params, Dataset sourceDataset, DatasetHandler.DatasetParams sourceParams, SQLUtils.SQLTable sqlTable, Dataset outputDataset) {
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sourceDataset);
        Preconditions.checkNotNull(sourceDataset.getSchema(), "Input dataset has no schema");
        this.sourceDataset = sourceDataset;
        this.outputDataset = outputDataset;
        this.sourceParams = sourceParams;
        this.modeQueryBuilder = new GroupingModeQueryBuilder(params, sourceParams);

        this.params = params;
        this.sqlTable = sqlTable;
        this.sqlTableQuery = null;
        this.sqlTableQueryName = null;
    }

    /**
     * Named-query source: sqlTable is null, so doSelectFrom uses the query whenever
     * sqlTableQueryName is not blank, and the source-partition WHERE clause is never added.
     */
    public GroupingQueryGenerator(GroupingRecipePayloadParams params, Dataset sourceDataset, DatasetHandler.DatasetParams sourceParams, SelectQueryBuilder sqlTableQuery, String sqlTableQueryName, 
                                                 Dataset outputDataset) {
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sourceDataset);
        Preconditions.checkNotNull(sourceDataset.getSchema(), "Input dataset has no schema");
        this.sourceDataset = sourceDataset;
        this.outputDataset = outputDataset;
        this.sourceParams = sourceParams;
        this.modeQueryBuilder = new GroupingModeQueryBuilder(params, sourceParams);

        this.params = params;
        this.sqlTable = null;
        this.sqlTableQuery = sqlTableQuery;
        this.sqlTableQueryName = sqlTableQueryName;
    }
    
    /**
     * Only stores the values, which generateQuery reads on each call; a non-null sourcePartitions
     * alone forces the filtered subquery layer even when no pre-filter is enabled.
     */
    public void setPartitioning(PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme) {
        this.sourcePartitionScheme = sourcePartitionScheme;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;
    }

    /**
     * The identifier length limit comes from the dialect, or is null when there is no dialect;
     * schemaless suffixing is off, so suffixed names are checked against the source schema.
     */
    public String generateSQL(SQLDialect dialect, boolean forceOutputColumnNameOverride) {
        return generateQuery(dialect, dialect == null ? null: dialect.getIdentifiersMaxLength(), forceOutputColumnNameOverride).toSQL(dialect);
    }

    public SelectQueryBuilder generateQuery(SQLDialect dialect, Integer identifierMaxLength, boolean forceOutputColumnNameOverride) {
        return generateQuery(dialect, identifierMaxLength, forceOutputColumnNameOverride, false);
    }

    /**
     * The layers are built in the order pre-filter, computed columns, first/last window, grouping,
     * mode wrap, post-filter, overrides, casts; each layer selects FROM the previous one, so later
     * layers can only reference aliases the earlier layers expose.
     */
    public SelectQueryBuilder generateQuery(SQLDialect dialect, Integer identifierMaxLength, boolean forceOutputColumnNameOverride, boolean schemalessSuffixing) {
        Schema intputSchema = sourceDataset.getSchema();

        // The constructor also checks this, but the schema is read again here at call time and
        // used for every layer below.
        if (intputSchema == null) {
            throw ErrorContext.iae("Input dataset has no schema");
        }

        List<GroupingRecipePayloadParams.GroupingKey> resolvedGroupingKeys = params.getResolvedGroupingKeys(intputSchema);
        // Collects the values whose mode is deferred; they are applied after grouping by wrapping
        // the grouped query.
        List<GroupingRecipePayloadParams.GroupingValue> nonNativeModes = new ArrayList<>();

        // Plain key columns, used as the PARTITION BY list of the FIRST/LAST windows.
        List<ExpressionBuilder> keyColumns = new ArrayList<>();

        for (GroupingRecipePayloadParams.GroupingKey gk : resolvedGroupingKeys) {
            keyColumns.add(ef.col(gk.column));
        }

        boolean hasFirstLast = params.values.stream().anyMatch(value -> value.first || value.last);

        // On H2 a pre-filter or post-filter that fails to translate is ignored, because this flag
        // is passed to both filter steps.
        boolean ignoreFilterTranslationError = dialect instanceof H2SQLDialect;
        boolean isSourceDatasetManaged = sourceDataset.isManaged();

        // The same suffixer names both the window-layer helper columns and the grouping-layer
        // aggregates. The grouping layer rebuilds each "_dku_fst"/"_dku_lst" name by calling
        // addSuffix again with the same arguments, so both calls must give the same result.
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = schemalessSuffixing ? 
                                                    new SchemaUtils.SchemalessSafeColumnIdentifierSuffixer(identifierMaxLength) : 
                                                    new SchemaUtils.SafeColumnIdentifierSuffixer(identifierMaxLength, sourceDataset.getSchema());
        SelectQueryBuilder currentQuery = null;
        // && binds tighter than ||. A null preFilter with non-null sourcePartitions still enters
        // this branch, and an enabled preFilter with null partitions enters it too.
        if (params.preFilter != null && (params.preFilter.enabled || params.preFilter.distinct) || sourcePartitions != null) {
            SelectQueryBuilder subQuery = new SelectQueryBuilder();
            doSelectFrom(subQuery);
            // Every source column is listed explicitly, so the computed-column and later layers
            // can reference them by name.
            for (SchemaColumn sc: sourceDataset.getSchema().columns) {
                subQuery.select(sc.getName());
            }
            FilterDesc preFilter = params.preFilter;
            if (preFilter != null && preFilter.distinct) {
                subQuery.selectDistinct();
                // Distinct is done by the select itself, so it is turned off on a copy of the filter
                preFilter = JSON.deepCopy(preFilter);
                preFilter.distinct = false;
            }
            // preFilter may be null here when only partitions triggered this branch; it is passed
            // on as is.
            QueryGenerationUtils.preFilter(subQuery, preFilter, dialect, sourceDataset, ignoreFilterTranslationError);
            // The partition WHERE clause is only built for a true table source; with a named query
            // or a non-table source the partitions only force this subquery.
            if (sourcePartitions != null && sqlTable != null && sqlTable.isTrueTable()) {
                ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, sourceDataset.getSchema(), 
                                                                                                       sourceParams, sourcePartitions, isSourceDatasetManaged, dialect);
                subQuery.where(partitionFilterExpression);
            }
            currentQuery = subQuery; // Current Query is the filtered table
        }
        // With no filtering subquery, computed columns go directly on the raw source, preferring
        // the named query when its name is set.
        if (currentQuery == null) {
        	
        	if (StringUtils.isNotBlank(sqlTableQueryName)) {
        		 currentQuery = QueryGenerationUtils.computedColumns(sqlTableQuery, params.computedColumns, dialect, intputSchema);
        	} else {
        		 currentQuery = QueryGenerationUtils.computedColumns(sqlTable, params.computedColumns, dialect, intputSchema);
        	}
           
        } else {
            // Current Query is a filtered table from previous step, we add the computed columns on top of it
            currentQuery = QueryGenerationUtils.computedColumns(currentQuery, params.computedColumns, dialect, intputSchema);
        }

        // The window layer computes FIRST/LAST per row, because window functions cannot be mixed
        // with the GROUP BY aggregates of the next layer.
        if (hasFirstLast) {
            SelectQueryBuilder firstLastQuery = new SelectQueryBuilder();
            firstLastQuery.from(currentQuery, "dku__beforefirstlast");

            // Source columns and computed columns are passed through by name so the grouping layer
            // can still reference all of them.
            for (SchemaColumn sc: sourceDataset.getSchema().columns) {
                firstLastQuery.select(sc.getName());
            }
            if (params.computedColumns != null) {
                for (ComputedColumn cc: params.computedColumns) {
                    firstLastQuery.select(cc.name);
                }
            }

            // Custom-expression values have no column and skip this layer.
            for (GroupingRecipePayloadParams.GroupingValue input: params.values) {
                if (input.column == null) {
                    continue; // Only supported for column aggregation
                }
                ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(input.column), input.column, sourceDataset.getSchema(), sourceParams, isSourceDatasetManaged, dialect);
                if (input.first) {
                    if (StringUtils.isBlank(input.orderColumn)) {
                        throw new IllegalArgumentException("orderColumn parameter is required for FIRST aggregation");
                    }
                    // A fresh copy per value, so one value's condition key never joins another
                    // value's window partition.
                    List<ExpressionBuilder> partitionColumns = Lists.newArrayList(keyColumns);

                    if (input.condition != null) {
                        // The condition result is added to the window partition keys, so matching rows are windowed apart
                        ExpressionBuilder conditionExpr =  (ExpressionBuilder)new GrelToQueryTranslator(new GrelToQueryMapping(dialect), sourceDataset.getSchema())
                        		                            .translateToQuery(input.condition, true).result;
                        // Rows where the condition holds get key "0" and the rest get "1", so
                        // FIRST/LAST is taken separately within each of the two sets.
                        partitionColumns.add(ef.caseWhen(conditionExpr, ef.cst("0"), ef.cst("1")));
                    } 
                    // Ordered ascending by orderColumn; first_value gives the lowest-ordered value
                    // and last_value the highest-ordered one, because the frame spans the whole
                    // partition.
                    QueryAst.Window w = makeWindow(partitionColumns, ef.col(input.orderColumn), QueryAst.OrderType.ASC);
                    // Every row in one window partition carries the same value in this helper
                    // column; the grouping layer later collapses it with MIN.
                    firstLastQuery.select(col.firstValue(input.firstLastNotNull).over(w), safeSuffixer.addSuffix(input.column, "_dku_fst"));
                }
                if (input.last) {
                    if (StringUtils.isBlank(input.orderColumn)) {
                        throw new IllegalArgumentException("orderColumn parameter is required for LAST aggregation");
                    }
                    List<ExpressionBuilder> partitionColumns = Lists.newArrayList(keyColumns);

                    if (input.condition != null) {
                        // The condition result is added to the window partition keys, so matching rows are windowed apart
                        ExpressionBuilder conditionExpr =  (ExpressionBuilder)new GrelToQueryTranslator(new GrelToQueryMapping(dialect), intputSchema)
                        		                            .translateToQuery(input.condition, true).result;
                        partitionColumns.add(ef.caseWhen(conditionExpr, ef.cst("0"), ef.cst("1")));
                    } 
                    QueryAst.Window w = makeWindow(partitionColumns, ef.col(input.orderColumn), QueryAst.OrderType.ASC);
                    // The helper column for LAST is collapsed with MAX in the grouping layer.
                    firstLastQuery.select(col.lastValue(input.firstLastNotNull).over(w), safeSuffixer.addSuffix(input.column, "_dku_lst"));
                }
            }
            currentQuery = firstLastQuery;
        }

        // The grouping layer reads the previous layer as the subquery dku__beforegrouping.
        SelectQueryBuilder query = new SelectQueryBuilder();
        query.from(currentQuery, "dku__beforegrouping");

        // Stays null unless a global count is requested; it is passed to the mode wrapper so that
        // layer knows the alias.
        String globalCountAlias = null;

        for (GroupingRecipePayloadParams.GroupingKey input: resolvedGroupingKeys) {
            // The column is looked up among the computed columns as well as the input schema, so a
            // grouping key can be a computed column.
            SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(input.column, intputSchema, params.computedColumns);
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(input.column), schemaCol, sourceParams, isSourceDatasetManaged, dialect);
            // The key is selected under its own name; the GROUP BY below uses the same adjusted
            // expression, so the selected value and the group agree.
            query.select(col, input.column);
        }

        for (GroupingRecipePayloadParams.GroupingValue input: params.values) {
            if (input.column != null) {
                // A column value with no aggregate flag set adds nothing to the output.
                if (!input.hasAnyAggr()) {
                    continue;
                }

                SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(input.column, intputSchema, params.computedColumns);
                ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(input.column), schemaCol, sourceParams, isSourceDatasetManaged, dialect);
                if (input.min) {
                    ExpressionBuilder min = ExpressionUtils.min(col, schemaCol.getType(), null);
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_min");
                    query.select(min, aggColumn);
                }
                if (input.max) {
                    ExpressionBuilder max = ExpressionUtils.max(col, schemaCol.getType(), null);
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_max");
                    query.select(max, aggColumn);
                }
                if (input.count) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_count");
                    query.select(col.count(), aggColumn);
                }
                if (input.countDistinct) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_distinct");
                    query.select(col.countDistinct(), aggColumn);
                }
                if (input.avg) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_avg");
                    // Average, median and standard deviation are taken on the column converted to
                    // floating point.
                    query.select(ExpressionUtils.getColAsFloatingPoint(input.column, schemaCol).avg(), aggColumn);
                }
                if (input.median) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_median");
                    query.select(ExpressionUtils.getColAsFloatingPoint(input.column, schemaCol).median(), aggColumn);
                }
                // sum and sum2 share a single "_sum" output column; sum2 adds no separate column
                // in this layer.
                if (input.sum || input.sum2) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_sum");
                    ExpressionBuilder expr = ExpressionUtils.getColAsNumeric(input.column, schemaCol);
                    // The dialect may cast the numeric column before SUM depending on the schema
                    // type.
                    expr = expr.castForAggregateIfNeeded(dialect, schemaCol.getType());
                    query.select(expr.sum(), aggColumn);
                }
                if (input.concat) {
                    query.select(col.aggConcat(input.concatSeparator, input.concatDistinct), safeSuffixer.addSuffix(input.column, "_concat"));
                }
                if (input.stddev) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_stddev");
                    query.select(ExpressionUtils.getColAsFloatingPoint(input.column, schemaCol).stdDevSamp(), aggColumn);
                }
                if (input.mode) {
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_mode");
                    // When native MODE is allowed it is selected here; otherwise the value is
                    // handled after grouping by the mode wrapper.
                    if (canUseNativeMode(input, schemaCol, dialect)) {
                        ExpressionBuilder expr = col;
                        query.select(expr.mode(), aggColumn);
                    } else {
                        // We will apply MODE after aggregation
                        nonNativeModes.add(input);
                    }
                }
                if (input.first) {
                    // The helper name is rebuilt with the same suffixer call used in the window
                    // layer. MIN then reduces the repeated per-row window value to one value per
                    // group.
                    ExpressionBuilder first = ef.col(safeSuffixer.addSuffix(input.column, "_dku_fst"));
                    first = ExpressionUtils.min(first, schemaCol.getType(), null);
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_first");
                    query.select(first, aggColumn);
                }
                if (input.last) {
                    ExpressionBuilder last = ef.col(safeSuffixer.addSuffix(input.column, "_dku_lst"));
                    last = ExpressionUtils.max(last, schemaCol.getType(), null);
                    String aggColumn = safeSuffixer.addSuffix(input.column, "_last");
                    query.select(last, aggColumn);
                }
            } else {
                // The alias must pass the dialect's identifier check, while customExpr is inserted
                // as a raw expression.
                dialect.failIfInvalidColumnIdentifier(input.customName);
                query.select(ef.expr(input.customExpr), input.customName);
            }
        }

        // The transmogrifier is seeded with every alias already selected, so the COUNT(*) alias
        // derived from "count" cannot clash with an existing output column.
        if (params.globalCount) {
            StringTransmogrifier st = new StringTransmogrifier();
            for (String s: query.getSelectedItemsAliases()) {
                st.addAlreadyTransmogrified(s);
            }
            globalCountAlias = st.transmogrify("count");
            query.select(ef.col("*").count(), globalCountAlias);
        }
        // Each target partition dimension becomes an output column holding the destination
        // partition id. Its type comes from the output schema, defaulting to STRING when the
        // column or the output dataset is missing.
        if (targetPartitionScheme != null) {
        	Set<String> groupingKeysColumns = resolvedGroupingKeys.stream().map(k -> k.column).collect(Collectors.toSet());
            for (String col : targetPartitionScheme.getDimensionNames()) {
            	SchemaColumn sc = outputDataset == null ? // no output dataset -> string column
            			new SchemaColumn(col,Type.STRING) : 
            				outputDataset.getSchema().getColumnOrDefault(col, Type.STRING); 
                ExpressionBuilder expr = ef.dstPartitionId(sc, targetPartitionScheme.getDimension(col));
                // A dimension that is also a grouping key replaces that key's select, so the alias
                // appears only once.
                if (groupingKeysColumns.contains(col)) {
                    // Overwrite col
                	query.replaceSelect(col, expr, col);
				} else {
					query.select(expr, col);
				}
                
            }
        }
        if (sourcePartitionScheme != null) {
        }
        // Groups on the same adjusted expressions the key selects used, so each selected key
        // matches its GROUP BY entry.
        for (GroupingRecipePayloadParams.GroupingKey key : resolvedGroupingKeys) {
            SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(key.column, intputSchema, params.computedColumns);
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(key.column), schemaCol, sourceParams, isSourceDatasetManaged, dialect);
            query.group(col);           
        }
        // Let's wrap what we have with mode aggregations
        if (!nonNativeModes.isEmpty()) {
            GroupingModeQueryBuilder.ModeQueryContext modeContext = new GroupingModeQueryBuilder.ModeQueryContext(
                    resolvedGroupingKeys, safeSuffixer, globalCountAlias, targetPartitionScheme, dialect, intputSchema, isSourceDatasetManaged);
            // The wrapper gets both the grouped query and the pre-grouping layer, because mode has
            // to be computed from the ungrouped rows and then joined to the groups.
            query = modeQueryBuilder.wrapWithModeAggregations(query, currentQuery, modeContext, nonNativeModes);
        }

        // The post-filter runs after the mode wrap, so it can reference aggregate and mode
        // aliases; overrides and insert casts come after it and change only output names and
        // types.
        query = QueryGenerationUtils.postFilter(query, params.postFilter, dialect, ignoreFilterTranslationError);
        query = QueryGenerationUtils.applyOverrides(query, params.outputColumnNameOverrides, dialect, forceOutputColumnNameOverride);
        query = QueryGenerationUtils.applyInsertIntoCasts(query, dialect, outputDataset);

        return query;
    }

    /**
     * Native MODE needs a single-valued mode that ignores nulls, a dialect that supports the MODE
     * operator, and a MODE aggregate ability for this column's type. If any of these fails, for
     * example a column type missing from the dialect's MODE abilities, the value is deferred to
     * the wrapper.
     */
    private boolean canUseNativeMode(GroupingRecipePayloadParams.GroupingValue input, SchemaColumn schemaCol, SQLDialect dialect) {
        if (!input.mode ||
            input.modeMultiple ||
            input.modeIncludeNulls) {
            return false;
        }
        if (!dialect.supportsOperator(QueryUtils.OperatorType.MODE)) {
            return false;
        }
        SQLAggregateAbility modeAbility = dialect.getAggregationAbilities().get(SQLAggregateType.MODE);
        return modeAbility != null && modeAbility.supportsType(schemaCol.getType());
    }

    /**
     * A non-blank query name selects the named query as source; otherwise the table is used with
     * no alias.
     */
    private void doSelectFrom(SelectQueryBuilder query) {
    	if (StringUtils.isNotBlank(sqlTableQueryName)) {
    		query.from(sqlTableQuery, sqlTableQueryName);
    	} else {
            query.from(sqlTable, null);
    	}
    }

    /**
     * The frame covers the whole partition, so last_value sees every row and not only the rows up
     * to the current one, as it would under the default frame.
     */
    private QueryAst.Window makeWindow(List<ExpressionBuilder> keyColumns, ExpressionBuilder orderExpr, QueryAst.OrderType orderType) {
        QueryAst.Window window = SelectQueryBuilder.window(keyColumns, Lists.newArrayList(orderExpr), Lists.newArrayList(orderType));
        // ROWS frame from PRECEDING to FOLLOWING with no offsets
        window.withFrame(QueryAst.WindowFrameMode.ROWS, null, QueryAst.WindowFrameDirection.PRECEDING, null, 
        				 QueryAst.WindowFrameDirection.FOLLOWING, null);
        return window;
    }
    static DKULogger logger = DKULogger.getLogger("dku.recipes.group");
}
