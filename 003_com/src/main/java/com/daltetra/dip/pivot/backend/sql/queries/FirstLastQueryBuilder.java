/*
 * Builds the CTEs that support keep-first and keep-last aggregations over unaggregated columns.
 * getOrderedTableCTE reads the filtered input and tags each row with a unique row_order id.
 * getBinnedCTE selects everything from the CTE named orderedTableAlias, and getRankedGroupsCTE
 * builds on the CTE named binnedTableAlias, adding row_number() windows per axis group ordered by
 * row_order. The constructor aliases must therefore name these CTEs in the final query. aggToRn is
 * filled only as a side effect of getRankedGroupsCTE, so it is empty until that call.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.PartitionUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstLastQueryBuilder {

    private final InputTable input;
    private final PivotTableAggregatedRequest req;
    private final BasicStatsBuilder.BasicStats globalStats;
    private final ColumnMapper colMapping;
    private final SQLDialect dialect;
    private final String mainTableAlias;
    private final String orderedTableAlias;
    private final String binnedTableAlias;
    private static final String ROW_ORDER_COL_ALIAS = "row_order";
    /**
     * Maps each keep-first or keep-last aggregation to the alias of the row-number column that
     * ranks its group. Aggregations sharing a column and mode share one alias.
     */
    public final Map<Aggregation, String> aggToRn;

    public FirstLastQueryBuilder(InputTable input, PivotTableAggregatedRequest req, BasicStatsBuilder.BasicStats globalStats, ColumnMapper colMapping, SQLDialect dialect,
                          String mainTableAlias, String orderedTableAlias, String binnedTableAlias) {
        this.input = input;
        this.req = req;
        this.globalStats = globalStats;
        this.colMapping = colMapping;
        this.dialect = dialect;
        this.mainTableAlias = mainTableAlias;
        this.orderedTableAlias = orderedTableAlias;
        this.binnedTableAlias = binnedTableAlias;
        this.aggToRn = new HashMap<>();
    }

    // row order should be a unique id given to each row at the beginning of the query
    // does not change
    public com.daltetra.dip.sql.queries.SelectQueryBuilder getOrderedTableCTE() {
        com.daltetra.dip.sql.queries.SelectQueryBuilder orderedTableCte = new com.daltetra.dip.sql.queries.SelectQueryBuilder();

        // FROM
        orderedTableCte.from(this.input.table, this.mainTableAlias);
        // WHERE
        FilterToSQL filter = new FilterToSQL(this.dialect, this.colMapping, this.globalStats);
        // Filters go in the WHERE of this first CTE, so rows are filtered before they are numbered
        // and ranked.
        filter.filterQuery(orderedTableCte, this.req.filters);
        // SELECT
        //      + table.*,
        //      + Unique ID as row_order,
        orderedTableCte.select(ExpressionUtils.ef.col(this.mainTableAlias, "*"));
        // The window ORDER BY in getRankedGroupsCTE refers to this column by the alias row_order.
        orderedTableCte.select(ExpressionUtils.ef.uniqueId(), ROW_ORDER_COL_ALIAS);

        // PARTITION CLAUSE
        PartitionUtils.appendPartitionFilteringClause(this.input, orderedTableCte);

        return orderedTableCte;
    }

    public com.daltetra.dip.sql.queries.SelectQueryBuilder getBinnedCTE() {
        // Binned results CTE comes from orderedTableCTE
        com.daltetra.dip.sql.queries.SelectQueryBuilder binnedCTE = new com.daltetra.dip.sql.queries.SelectQueryBuilder();
        // The CTE alias serves as both table name and alias, so the CTE is referenced by its name.
        binnedCTE.from(this.orderedTableAlias, this.orderedTableAlias);
        binnedCTE.select(ExpressionUtils.ef.col(this.orderedTableAlias, "*"));
        return binnedCTE;
    }

    /**
     * For each aggregation keeping the first or last value of an unaggregated column, adds a
     * row_number() column partitioned by the axis columns. Because nulls sort last and row_order
     * breaks ties, row number 1 in each group is the earliest (KEEP_FIRST) or latest (KEEP_LAST)
     * row with a non-null value. A null row gets number 1 only when the whole group is null.
     */
    public com.daltetra.dip.sql.queries.SelectQueryBuilder getRankedGroupsCTE(List<String> axisColNames, List<Aggregation> aggregations) {
        // Ranked groups CTE comes from binned CTE + row_number()
        com.daltetra.dip.sql.queries.SelectQueryBuilder rankedGroupsCte = new com.daltetra.dip.sql.queries.SelectQueryBuilder();
        rankedGroupsCte.from(this.binnedTableAlias, this.binnedTableAlias);
        rankedGroupsCte.select(ExpressionUtils.ef.col(this.binnedTableAlias, "*"));

        List<ExpressionBuilder> axisExprsList = new ArrayList<>();
        for (String axisCol : axisColNames) {
            axisExprsList.add(ExpressionUtils.ef.col(axisCol));
        }

        // avoid adding same window function for multiple aggregations
        Map<String, String> existingWindows = new HashMap<>();

        for (int i = 0; i < aggregations.size(); i++) {
            Aggregation agg = aggregations.get(i);
            if (agg.isUnaggregated &&
                    (agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST || agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_LAST)) {
                // The key combines column and mode, so KEEP_FIRST and KEEP_LAST on one column get
                // separate windows, while two KEEP_FIRST aggregations on it share one. Aliases use
                // the index of the first aggregation that creates them, such as rn_0 and rn_2.
                String key = agg.column + "_" + agg.uaComputeMode;
                if (existingWindows.containsKey(key)) {
                    this.aggToRn.put(agg, existingWindows.get(key));
                } else {
                    // create row_number() window function
                    String rnAlias = "rn_" + i;

                    // The column is read as a number only to test it for null in the ordering.
                    ColumnMapper.TypedExpr typedExpr = this.colMapping.getAs(agg.column, ColumnMapper.ExprType.NUMBER);
                    ExpressionBuilder colBuilder = ExpressionUtils.ef.expr(typedExpr.expr);

                    List<ExpressionBuilder> orderList = new ArrayList<>();
                    List<QueryAst.OrderType> orderTypes = new ArrayList<>();
                    // nulls last
                    orderList.add(ExpressionUtils.ef.caseWhen(colBuilder.isnull(), ExpressionUtils.ef.cst(1), ExpressionUtils.ef.cst(0)));
                    orderTypes.add(QueryAst.OrderType.ASC);
                    // row order
                    orderList.add(ExpressionUtils.ef.col(ROW_ORDER_COL_ALIAS));
                    // Ascending row order picks the first row and descending picks the last.
                    orderTypes.add((agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST ? QueryAst.OrderType.ASC : QueryAst.OrderType.DESC));

                    // SELECT
                    //      + prev columns (rem: contains row order)
                    //      + row_number() OVER (partition by axis columns order by nulls last, row order [DESC]) as rn_x

                    rankedGroupsCte.select(
                            ExpressionUtils.ef.rowNumber().over(com.daltetra.dip.sql.queries.SelectQueryBuilder.window(axisExprsList, orderList, orderTypes)), rnAlias);

                    // Recorded in both maps so that later aggregations with the same key reuse
                    // this alias.
                    this.aggToRn.put(agg, rnAlias);
                    existingWindows.put(key, rnAlias);
                }
            }
        }
        return rankedGroupsCte;
    }
}
