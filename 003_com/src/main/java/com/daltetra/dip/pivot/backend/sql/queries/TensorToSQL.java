/*
 * Builds the SQL query that computes a pivot-table tensor: one grouped row per combination of axis
 * bins, with one column per deduplicated aggregation. build picks between two shapes. One is a
 * single grouped query over the input table. The other, used when any unaggregated aggregation
 * keeps the first or last value, chains ordered, binned and ranked CTEs and then groups over the
 * ranked rows. In both, each axis is either binned inline from its column or joined to its
 * materialized temp table, as requireJoin decides, and createAllBinIfRequired can multiply rows so
 * that subtotals fall out of the same GROUP BY.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import static com.daltetra.dip.pivot.backend.sql.queries.AxisMaterializerToSQL.mayRequireJoin;
import static com.daltetra.dip.sql.queries.ExpressionUtils.ef;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.Aggregation.UnaggregatedComputeMode;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams.BinningMode;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder.BasicStats;
import com.daltetra.dip.pivot.backend.sql.builders.InMemoryResultSet;
import com.daltetra.dip.pivot.backend.sql.queries.AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext;
import com.daltetra.dip.pivot.backend.sql.queries.AxisMaterializerToSQL.MaterializedAxesContext;
import com.daltetra.dip.pivot.backend.sql.queries.AxisMaterializerToSQL.MaterializedAxis;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.TypedExpr;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder.SelectRef;
import com.daltetra.dip.pivot.backend.sql.queries.SimpleAxisToSQL.SelectMapping;
import com.daltetra.dip.pivot.backend.sql.utils.PartitionUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.CombinedSelectQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst.InlineEquiJoinExpr;
import com.daltetra.dip.sql.queries.QueryAst.JoinType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TensorToSQL {
    /**
     * Alias of the input table in the single-query path and of the ranked CTE in the first/last
     * path; the mask join and qualified axis columns rely on it.
     */
    private static final String MAIN_TABLE_ALIAS = "main";
    /**
     * Supplies the source table, dialect, project key and partition information used while
     * building.
     */
    private InputTable input;
    private PivotTableTensorRequest req;
    /**
     * Passed to every binning expression so numeric and date bins can be computed from the column
     * statistics.
     */
    private BasicStats stats;
    private ColumnMapper colMapping;
    private SQLDialect dialect;
    /**
     * Null means no mask join; the four-argument constructor always leaves it null.
     */
    private AggregationFilterMaskJoinContext maskJoinContext;
    private List<RowFilter> inlineHavingAggregationFilters; // When non-empty, aggregation filters are applied through a HAVING clause instead of the mask join
    
    /**
     * Pairs the built query with the select indexes needed to read its result: axisRefs in axis
     * order and aggrRefs as returned by aggregation deduplication.
     */
    public static class MatrixQueryContext {
        public SelectMapping mapping;
        public SelectQueryBuilder query;
    }

    public TensorToSQL(InputTable input, PivotTableTensorRequest req, BasicStats stats, ColumnMapper colMapping) {
        // Passes null for both aggregation-filter mechanisms, so neither the mask join nor inline
        // HAVING is applied.
        this(input, req, stats, colMapping, null, null);
    }
    
    public TensorToSQL(InputTable input, PivotTableTensorRequest req, BasicStats stats, ColumnMapper colMapping, 
            AggregationFilterMaskJoinContext maskJoinContext, List<RowFilter> inlineHavingAggregationFilters) {
        this.input = input;
        this.req = req;
        this.stats = stats;
        this.dialect = input.dialect;
        this.colMapping = colMapping;
        this.maskJoinContext = maskJoinContext;
        this.inlineHavingAggregationFilters = inlineHavingAggregationFilters;
    }

    /**
     * Decides whether an axis must take its values by joining its materialized temp table instead
     * of being binned inline; rs holds the axis values already computed, and its count is compared
     * with the pruning limit.
     */
    public static boolean requireJoin(AxisDef axisDef, InMemoryResultSet rs) {
        if (!mayRequireJoin(false, axisDef, false)) {
            return false;
        }
        
        if (axisDef.type == AxisDef.Type.ALPHANUM) {
            // No join when nothing was pruned: with maxValues 20 and 12 values, the inline
            // expression already covers every value; with 20 values, pruning may have dropped
            // some, so the join restricts rows.
            if (rs.count < axisDef.sortPrune.maxValues || !axisDef.sortPrune.isMaxValuesDefined()) {
                return false;
            }
        } else if (axisDef.type == AxisDef.Type.NUMERICAL) {
            if(axisDef.numParams.mode == BinningMode.NONE 
                    && (rs.count < axisDef.sortPrune.maxValues || !axisDef.sortPrune.isMaxValuesDefined())) {
                return false;
            }
            // Fixed-size and fixed-count bins are computed inline, so they never need the temp
            // table.
            if(axisDef.numParams.mode == BinningMode.FIXED_SIZE || axisDef.numParams.mode == BinningMode.FIXED_NB) {
                return false;
            }
        } else if (axisDef.type == AxisDef.Type.DATE){
            // Date axes leave the choice entirely to their binner.
            return axisDef.dateParams.mode.getDateBinner().requireJoinForSqlEngine();
        }
        // Reached for pruned alphanumerical axes, numerical axes in other binning modes, and any
        // other axis type.
        return true;
    }

    /**
     * axes.axes and imrss are read by the same index, so both lists must be in the same axis
     * order.
     */
    public MatrixQueryContext build(MaterializedAxesContext axes, List<InMemoryResultSet> imrss) {
        // A single KEEP_FIRST or KEEP_LAST unaggregated aggregation sends the whole request to the
        // CTE-based path.
        boolean hasFirstLast = req.aggregations.stream().anyMatch(agg -> 
            agg.isUnaggregated && (agg.uaComputeMode == UnaggregatedComputeMode.KEEP_FIRST
                    || agg.uaComputeMode == UnaggregatedComputeMode.KEEP_LAST));
        if (hasFirstLast) {
            return buildWithFirstLast(axes, imrss);
        } else {
            // A non-empty inline HAVING list takes precedence over the mask join.
            boolean useInlineHaving = inlineHavingAggregationFilters != null && !inlineHavingAggregationFilters.isEmpty();
            
            MatrixQueryContext ctx = new MatrixQueryContext();
            ctx.query = new SelectQueryBuilder();
            ctx.query.from(input.table, MAIN_TABLE_ALIAS);
            ctx.mapping = new SimpleAxisToSQL.SelectMapping();
    
            FilterToSQL filter = new FilterToSQL(dialect, colMapping);
            // Request filters become WHERE conditions on the main table before any join is added.
            filter.filterQuery(ctx.query, req.filters);
            if (maskJoinContext != null && !useInlineHaving) {
                AggregationFilterMaskJoinHelper.applyJoin(ctx.query, maskJoinContext, dialect, colMapping, MAIN_TABLE_ALIAS);
            }
            AggregateToSQL aggregator = new AggregateToSQL(colMapping, dialect, input.projectKey);
            // Aggregations are selected before the axes, so in this path their select indexes come
            // first; the callback returns the index of each deduplicated select so the mapping can
            // locate it.
            ctx.mapping.aggrRefs = aggregator.deduplicateAndAddToQuery(req.aggregations, (aggregation,  alias)-> {
                SelectRef selectRef = new SelectRef();
                selectRef.index = ctx.query.select(ef.expr(aggregator.aggregateExpr(aggregation)), alias).getIndex();
                return selectRef;
            });
    
            for (int i = 0; i < axes.axes.size(); i++ ) {
                MaterializedAxis axis = axes.axes.get(i);
                InMemoryResultSet imrs = imrss.get(i);
                boolean join = requireJoin(axis.axis.def, imrs);
                BinningToSQL binToSQL = new BinningToSQL(dialect, colMapping);
                // Aliases follow the axis position, for example axis_0 and axis_1.
                String axisAs = String.format("axis_%s", i);
                ExpressionBuilder ref; // select field
                String rawAxisExpr = null; // base expression
                String computedAxisExpr = null; // computed from binning 
                if (join) {
                    // The selected value is the temp table's first axis column; its type is passed
                    // as UNKNOWN so the subtotal wrapper infers it from the axis type.
                    ref = createAllBinIfRequired(ctx.query, dialect.getQuotedTableFullName(axis.tempTableTable) + "." + dialect.quoteIdentifier(axis.axis.mapping.axisRefs.get(0).name), ExprType.UNKNOWN, axis, axisAs);
                } else {
                    TypedExpr sqlExpr = colMapping.get(axis.axis.def.column);
                    // The unbinned expression is kept for the null filter below, which needs both
                    // raw and binned forms.
                    rawAxisExpr = sqlExpr.expr;
                    sqlExpr = binToSQL.binningExpression(sqlExpr, axis.axis.def, stats);
                    computedAxisExpr = sqlExpr.expr;
                    ref = createAllBinIfRequired(ctx.query, computedAxisExpr, sqlExpr.type, axis, axisAs);
                }
                SelectRef selectRef = new SelectRef();
                selectRef.index = ctx.query.select(ref, axisAs).getIndex();
                ctx.mapping.axisRefs.add(selectRef);
                // Groups by the same expression that is selected, including any subtotal CASE
                // wrapper.
                ctx.query.group(ref);
                if (join) {
                    // The join binds the main table's column binned again with the same binning,
                    // so it matches the values stored in the temp table.
                    String binnedColumnFullName = dialect.quoteIdentifier(MAIN_TABLE_ALIAS) + "." + dialect.quoteIdentifier(axis.axis.def.column);
                    TypedExpr qualifiedColExpr = colMapping.get(axis.axis.def.column, binnedColumnFullName);
                    String joinCond = binToSQL.binningExpression(qualifiedColExpr, axis.axis.def, stats).expr + "=" + 
                            dialect.getQuotedTableFullName(axis.tempTableTable) + "." + dialect.quoteIdentifier(axis.axis.mapping.axisRefs.get(0).name);
                    ctx.query
                        .join(axis.tempTableTable, axis.axis.def.sortPrune.generateOthersCategory ? JoinType.LEFT : JoinType.INNER)
                        .on(ef.expr(new InlineEquiJoinExpr(joinCond)));
                } else {
                    // Null filtering applies only to inline axes; joined axes are restricted by
                    // the join itself.
                    if (SimpleAxisToSQL.shouldFilterAxisNullValues(axes.axes.get(i).axis.def)) {
                        ctx.query.where(ef.expr(SimpleAxisToSQL.nullSafeAxisExpr(rawAxisExpr, computedAxisExpr)).isnotnull());
                    }
                }
            }
            
            // HAVING clauses are appended after grouping and use the same aggregator, so they can
            // refer to its aggregate expressions.
            AggregationFilterHavingHelper.appendHavingClauses(ctx.query, inlineHavingAggregationFilters, aggregator);
            
            // Partition filtering
            PartitionUtils.appendPartitionFilteringClause(input, ctx.query);
            
            // Only this path appends partition filtering to the returned query.
            return ctx;
        }
    }
    
    // The 'first' and 'last' aggregators are computed by adding a row number on the group-by
    private MatrixQueryContext buildWithFirstLast(MaterializedAxesContext axes, List<InMemoryResultSet> imrss) {
        MatrixQueryContext ctx = new MatrixQueryContext();
        ctx.query = new SelectQueryBuilder();
        ctx.mapping = new SimpleAxisToSQL.SelectMapping();
        
        // Aliases of the three CTEs chained below; each is registered with with() in this order.
        String orderedTableAlias = "ordered_table";
        String binnedTableAlias = "binned_table";
        String rankedTableAlias = "ranked_table";

        // CTE holding the ordered rows of the input table
        FirstLastQueryBuilder queryBuilder = new FirstLastQueryBuilder(input, req, null, colMapping, dialect, MAIN_TABLE_ALIAS, orderedTableAlias, binnedTableAlias);
        SelectQueryBuilder orderedTableCte = queryBuilder.getOrderedTableCTE();
        ctx.query.with(orderedTableCte, orderedTableAlias);

        // Axis selects, axis joins and null filters go into the binned CTE rather than the final
        // query.
        SelectQueryBuilder binnedTableCte = queryBuilder.getBinnedCTE();
        List<String> axisAliases = new ArrayList<>();
        for (int i = 0; i < axes.axes.size(); i++ ) {
            MaterializedAxis axis = axes.axes.get(i);
            InMemoryResultSet imrs = imrss.get(i);
            boolean join = requireJoin(axis.axis.def, imrs);
            BinningToSQL binToSQL = new BinningToSQL(dialect, colMapping);
            String axisAs = String.format("axis_%s", i);
            ExpressionBuilder ref; // select field
            if (join) {
                ref = createAllBinIfRequired(binnedTableCte, dialect.getQuotedTableFullName(axis.tempTableTable) + "." + dialect.quoteIdentifier(axis.axis.mapping.axisRefs.get(0).name),  ExprType.UNKNOWN, axis, axisAs);
                // Unlike the single-query path, the column is qualified with the ordered-table
                // alias.
                String binnedColumnFullName = dialect.quoteIdentifier(orderedTableAlias) + "." + dialect.quoteIdentifier(axis.axis.def.column);
                TypedExpr qualifiedColExpr = colMapping.get(axis.axis.def.column, binnedColumnFullName);
                String joinCond = binToSQL.binningExpression(qualifiedColExpr, axis.axis.def, stats).expr + "=" + 
                        dialect.getQuotedTableFullName(axis.tempTableTable) + "." + dialect.quoteIdentifier(axis.axis.mapping.axisRefs.get(0).name);
                binnedTableCte
                    .join(axis.tempTableTable, axis.axis.def.sortPrune.generateOthersCategory ? JoinType.LEFT : JoinType.INNER)
                    .on(ef.expr(new InlineEquiJoinExpr(joinCond)));
            } else {
                TypedExpr sqlExpr = colMapping.get(axis.axis.def.column);
                String rawAxisExpr = sqlExpr.expr;
                sqlExpr = binToSQL.binningExpression(sqlExpr, axis.axis.def, stats);
                ref = createAllBinIfRequired(binnedTableCte, sqlExpr.expr, sqlExpr.type, axis, axisAs);
                if (SimpleAxisToSQL.shouldFilterAxisNullValues(axes.axes.get(i).axis.def)) {
                    binnedTableCte.where(ef.expr(SimpleAxisToSQL.nullSafeAxisExpr(rawAxisExpr, sqlExpr.expr)).isnotnull());
                }
            }
            // Only the alias is carried forward; the final query selects and groups by column
            // name.
            binnedTableCte.select(ref, axisAs);
            axisAliases.add(axisAs);
        }
        ctx.query.with(binnedTableCte, binnedTableAlias);
        
        // Generate table that will contain, for each axis and `first/last` params, 
        // the row number of the min/max of `orderColumn` grouped-by `axes`
        SelectQueryBuilder expandedCte = queryBuilder.getRankedGroupsCTE(axisAliases, req.aggregations);
        ctx.query.with(expandedCte, rankedTableAlias);

        // Main table
        ctx.query.from(rankedTableAlias, MAIN_TABLE_ALIAS);
        
        Map<Aggregation, String> aggToRn = queryBuilder.aggToRn;
        
        boolean useInlineHaving = inlineHavingAggregationFilters != null && !inlineHavingAggregationFilters.isEmpty();
        if (maskJoinContext != null && !useInlineHaving) {
            AggregationFilterMaskJoinHelper.applyJoin(ctx.query, maskJoinContext, dialect, colMapping, MAIN_TABLE_ALIAS);
        }
        
        // Here axes are selected before aggregations, so index order differs from build; the
        // mapping records the actual indexes.
        for(String axisAs : axisAliases) {
            SelectRef selectRef = new SelectRef();
            selectRef.index = ctx.query.select(ef.col(axisAs), axisAs).getIndex();
            ctx.mapping.axisRefs.add(selectRef);
            ctx.query.group(axisAs);
        }
        
        AggregateToSQL aggregator = new AggregateToSQL(colMapping, dialect, input.projectKey);
        ctx.mapping.aggrRefs = aggregator.deduplicateAndAddToQuery(req.aggregations, (aggregation,  alias) -> {
            SelectRef selectRef = new SelectRef();
            ExpressionBuilder expr;
            if(aggregation.isUnaggregated && (aggregation.uaComputeMode == UnaggregatedComputeMode.KEEP_FIRST || aggregation.uaComputeMode == UnaggregatedComputeMode.KEEP_LAST)) {
                String rnAlias = aggToRn.get(aggregation);
                // Takes the value from the row ranked 1 in its group: the CASE is null for every
                // other row, and MAX picks the single non-null value, cast to double.
                expr = ef.caseWhen(ef
                        .col(rnAlias)
                        .eq(ef.cst(1)), ef.expr(colMapping.getAs(aggregation.column, ExprType.NUMBER).expr)
                    )
                    .max()
                    .castToDouble();
            } else {
                expr = ef.expr(aggregator.aggregateExpr(aggregation));
            }
            selectRef.index = ctx.query.select(expr, alias).getIndex();
            return selectRef;
        });
        
        AggregationFilterHavingHelper.appendHavingClauses(ctx.query, inlineHavingAggregationFilters, aggregator);
        
        return ctx;
    }
    
    

    /**
     * Returns the axis expression unchanged unless subtotals are requested; otherwise it cross
     * joins a two-row CTE so each input row appears once as its real value and once as a total
     * row, giving groups for every value/total combination. With two axes, each row is counted
     * four times.
     */
    private ExpressionBuilder createAllBinIfRequired(SelectQueryBuilder query, String expr, ExprType exprType, MaterializedAxis axis, String axisInternalName) {
        if (!this.req.computeSubTotals) {
            return ef.expr(expr);
        }
        String type_axis = "type_" + axisInternalName;
        SelectQueryBuilder subQuery = new SelectQueryBuilder();
        CombinedSelectQueryBuilder combinedSelectQueryBuilder = CombinedSelectQueryBuilder.newUnion(false);
        SelectQueryBuilder selectQueryBuilderValue = new SelectQueryBuilder();
        SelectQueryBuilder selectQueryBuilderAll = new SelectQueryBuilder();
        // Only the first union branch names its column, and a SQL union takes its column names
        // from its first branch.
        selectQueryBuilderValue.select(ef.cst("__value__"), "type");
        selectQueryBuilderAll.select(ef.cst("___dku_total_value___"));
        combinedSelectQueryBuilder.add(selectQueryBuilderValue);
        combinedSelectQueryBuilder.add(selectQueryBuilderAll);
        subQuery.from(combinedSelectQueryBuilder, type_axis);
        // The two-row subquery is registered as a CTE on the given query, then cross joined under
        // the same name.
        query.join(query.with(subQuery, type_axis), JoinType.CROSS);
        if(axis.axis.def.type == AxisDef.Type.ALPHANUM) {
            // Alphanumerical totals are labelled with a marker string cast to a 512-character
            // string so both CASE branches share a string type.
            return ef.caseWhen(ef.col(type_axis, "type").eq(ef.cst("__value__")),
                ef.expr(expr),
                ef.cst("___dku_total_value___").castToString(512));
        } else if(axis.axis.def.type == AxisDef.Type.DATE || axis.axis.def.type == AxisDef.Type.NUMERICAL) {
            if(exprType == null || exprType == ExprType.UNKNOWN) {
                // A joined axis arrives as UNKNOWN, so the type comes from the axis: NUMBER for
                // numerical, DATE for date.
                exprType = axis.axis.def.type == AxisDef.Type.NUMERICAL ? ExprType.NUMBER : ExprType.DATE;
            }
            return ef.caseWhen(ef.col(type_axis, "type").eq(ef.cst("__value__")),
                ef.expr(expr),
                ef.nullValue(exprType == ExprType.DATE || exprType == ExprType.NON_NULL_DATE ? Type.DATE : Type.DOUBLE, -1));
        }
        // Axis types other than alphanumerical, numerical and date are rejected only when
        // subtotals are requested.
        throw new NotImplementedException("The Axis type is not handled by the SQL Engine");
    }

}
