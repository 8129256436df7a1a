/*
 * Builds the SQL that lists the values available for one facet column. The query reads the input
 * table under the alias "main", applies the given row filters, and then adds select, group and
 * order clauses that depend on the facet's column and filter type. It ends with the partition
 * filtering clause. Grouped value lists come with a row count per value, while range facets get
 * only a min and a max. The dialect is taken from the input table and drives alias use, blank
 * handling and grouping style.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.BaseType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.TypedExpr;
import com.daltetra.dip.pivot.backend.sql.utils.PartitionUtils;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.DateFilterPart;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.DateFilterType;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.ExplicitCondition;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterSortingOptions;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterSortingType;
import com.daltetra.dip.pivot.frontend.model.ChartFilter.FilterType;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder.SelectRefBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import static com.daltetra.dip.sql.queries.ExpressionUtils.ef;

public class FacetToSQL {

    private final InputTable input;
    private final List<RowFilter> filters;
    private final RowFilter facet;
    /**
     * Copied from input.dialect so that every query built here targets the same SQL dialect as its
     * table.
     */
    private final SQLDialect dialect;
    private final ColumnMapper colMapping;

    public FacetToSQL(InputTable input, List<RowFilter> filters, RowFilter facet, ColumnMapper colMapping) {
        this.input = input;
        this.filters = filters;
        this.facet = facet;
        this.dialect = input.dialect;
        this.colMapping = colMapping;
    }

    /**
     * Builds the query retrieving the facet values under the current filters.
     * For numerical columns it selects the min and max of the values.
     * For date columns it selects either the min and max or the values binned by date part.
     */
    public String buildQuery() {
        return createQuery(filters).toSQL(dialect);
    }

    /**
     * Lists the facet values found only in rows that the current filters reject. It returns null
     * when the built query reports no filters.
     */
    public String buildNonRelevantValuesQuery() {
        SelectQueryBuilder query = createQuery(Collections.emptyList());

        // keep only the rows excluded by the current filters
        FilterToSQL filterToSQL = new FilterToSQL(dialect, colMapping);
        // Builds an OR of the negated filters, so a row is kept if it fails at least one filter.
        // With filters A and B the clause is NOT A OR NOT B. Filters that yield no expression are
        // skipped.
        ExpressionBuilder excluded = null;
        for(RowFilter rf: this.filters){
            ExpressionBuilder expr = filterToSQL.filterExpr(rf);
            if (expr!=null)
                excluded = excluded == null ? expr.not() : excluded.or(expr.not());
        }
        if (excluded != null)
            query.where(excluded);
        if(!query.hasFilters()) return null;

        return query.toSQL(dialect);
    }

    /**
     * Shared by both public builders. The filters list decides which rows count; the facet field
     * decides what gets selected. The partition clause is added last, after all other clauses.
     */
    public SelectQueryBuilder createQuery(List<RowFilter> filters) {
        SelectQueryBuilder query = new SelectQueryBuilder();
        FilterToSQL filterToSQL = new FilterToSQL(dialect, colMapping);
        query.from(input.table, "main");

        // apply the given filters
        for(RowFilter fc: filters) {
            filterToSQL.filterQuery(query, fc);
        }
        // For an explicit filter, each of its conditions adds its own column to the select. No
        // sorting is passed, so each handler uses its default order.
        if (facet.filterType != FilterType.EXPLICIT) {
            switch (facet.columnType) {
                case ALPHANUM:
                    // Alphanumeric values are read as non-null strings and sorted by descending
                    // count unless the facet names a sort order.
                    handleAlphanumColumn(facet.column, ColumnMapper.ExprType.NON_NULL_STRING, query, facet.facetSorting);
                    break;
                case DATE:
                    handleDateColumn(facet.column, facet.dateFilterType, facet.dateFilterPart, query, facet.facetSorting);
                    break;
                case NUMERICAL:
                    handleNumericalColumn(facet.column, facet.filterType, query, facet.facetSorting);
                    break;
                default:
                    throw new UnsupportedOperation("Unsupported column type: " + facet.columnType);
            }
        } else {
            handleExplicitFilter(facet, query);
        }
        PartitionUtils.appendPartitionFilteringClause(input, query);
        return query;
    }

    /**
     * A condition's column type picks the handler. Numerical conditions are forced to
     * NUMERICAL_FACET, so they always yield a min and max rather than grouped values.
     */
    private void handleExplicitFilter(RowFilter explicitFilter, SelectQueryBuilder query) {
        for (ExplicitCondition explicitCondition: explicitFilter.explicitConditions) {
            switch (explicitCondition.columnType) {
                case ALPHANUM:
                    handleAlphanumColumn(explicitCondition.column, ColumnMapper.ExprType.NON_NULL_STRING, query, null);
                    break;
                case DATE:
                    handleDateColumn(explicitCondition.column, explicitCondition.dateFilterType, explicitCondition.dateFilterPart, query, null);
                    break;
                case NUMERICAL:
                    handleNumericalColumn(explicitCondition.column, FilterType.NUMERICAL_FACET, query, null);
                    break;
                default:
                    throw new UnsupportedOperation("Unsupported column type: " + explicitCondition.columnType);
            }
        }
    }

    private void handleAlphanumColumn(String column, ExprType exprType, SelectQueryBuilder query, final FilterSortingOptions facetSorting) {
        TypedExpr columnAsString = colMapping.getAs(column, exprType);
        ExpressionBuilder selectExpression = ef.expr(columnAsString.expr);
        addSelectAndOrder(query, selectExpression, exprType, Objects.requireNonNullElse(facetSorting, FilterSortingOptions.COUNT_DESC));
    }

    private void handleNumericalColumn(String column, FilterType filterType, SelectQueryBuilder query, final FilterSortingOptions facetSorting) {
        // A numerical column shown as an alphanumeric facet is grouped value by value with counts,
        // as NUMBER. Any other filter type selects only the aggregate min and max, with no
        // grouping or ordering.
        if (FilterType.ALPHANUM_FACET.equals(filterType)) {
            handleAlphanumColumn(column, ExprType.NUMBER, query, facetSorting);
        } else {
            TypedExpr columnAsNumber = colMapping.getAs(column, ExprType.NUMBER);
            query.select(ef.expr(columnAsNumber.expr).min());
            query.select(ef.expr(columnAsNumber.expr).max());
        }
    }

    private void handleDateColumn(String column, DateFilterType dateFilterType, DateFilterPart dateFilterPart, SelectQueryBuilder query, FilterSortingOptions facetSorting) {
        final TypedExpr columnAsDate = this.colMapping.getAs(column, ColumnMapper.ExprType.DATE);
        // Range filters need only the bounds, expressed as seconds since epoch so that each
        // dialect returns a plain number.
        if (dateFilterType == DateFilterType.RANGE) {
            // return the seconds since epoch for the min and max
            query.select(ef.expr(dialect.datePartExpression(columnAsDate.expr, DatePart.SECOND_FROM_EPOCH)).min());
            query.select(ef.expr(dialect.datePartExpression(columnAsDate.expr, DatePart.SECOND_FROM_EPOCH)).max());
        } else {
            // Other date filter types group on a binned date part, which defaults to ascending
            // natural order.
            BinningToSQL binningToSQL = new BinningToSQL(dialect, colMapping);
            // the binned date part is cast to a non-null number
            final ColumnMapper.TypedExpr expr = binningToSQL.binningExpression(columnAsDate, dateFilterType, dateFilterPart);
            final ExpressionBuilder castExpr = ExpressionUtils.ef.expr(colMapping.getAs(expr, ExprType.NON_NULL_NUMBER).expr);
            addSelectAndOrder(query, castExpr, ExprType.NON_NULL_NUMBER, Objects.requireNonNullElse(facetSorting, FilterSortingOptions.NATURAL_ORDER_ASC));
        }
    }

    private void addSelectAndOrder(SelectQueryBuilder query, final ExpressionBuilder expr, ExprType exprType, final FilterSortingOptions facetSorting) {
        // The random alias is used only if the dialect can refer to a select alias inside an ORDER
        // BY CASE.
        String selectAlias = QueryUtils.safeRandomIdentifier("select_");
        SelectRefBuilder select = dialect.hasAccessToAliasInOrderByCaseStatement() ? query.select(expr, selectAlias) : query.select(expr);
        // The row count for each group is always selected, so count sorting has something to order
        // by.
        SelectRefBuilder countRef = query.select(ef.count("*"));
        OrderType orderType = facetSorting.isAscending() ? OrderType.ASC : OrderType.DESC;

        // Natural order sorts by the value itself. For strings, a CASE key is put before it so the
        // no-value marker always comes last. In ascending order the marker scores 1 and other
        // values 0. In descending order the marker scores 0 and other values 1. Either way, the
        // marker sorts after the rest.
        if (facetSorting.getType() == FilterSortingType.NATURAL_ORDER) {
            if (exprType.type == BaseType.STRING) {
                // put ___dku_no_value___ (and blank values on Spark) last, whatever the order direction

                if (dialect instanceof SparkSQLDialect) {
                    // On Spark, blank strings are placed last along with the marker.
                    query.order(
                            ef.caseWhen(expr.eq("___dku_no_value___").or(expr.isBlank()),
                                    ef.cst( orderType == OrderType.DESC ? 0 : 1),
                                    ef.cst( orderType == OrderType.DESC ? 1 : 0)),
                            orderType);
                }
                else if (dialect.hasAccessToAliasInOrderByCaseStatement()) {
                    // Repeats the CASE on the select alias instead of the full expression, since
                    // this dialect allows it.
                    query.order(
                            ef.caseWhen(ef.expr(selectAlias).eq("___dku_no_value___"),
                                    ef.cst( orderType == OrderType.DESC ? 0 : 1),
                                    ef.cst( orderType == OrderType.DESC ? 1 : 0)),
                            orderType);
                }
                else {
                    // Falls back to repeating the whole select expression inside the CASE.
                    query.order(
                            ef.caseWhen(expr.eq("___dku_no_value___"),
                                    ef.cst( orderType == OrderType.DESC ? 0 : 1),
                                    ef.cst( orderType == OrderType.DESC ? 1 : 0)),
                            orderType);
                }
            }
            query.order(select, orderType, OrderType.DESC);
        }
        // Count sorting orders by the group count first and then by the value, so groups with
        // equal counts still come out in a fixed order.
        if (facetSorting.getType() == FilterSortingType.COUNT) {
            query.order(countRef, orderType);
            query.order(select, orderType);
        }

        // Groups by the select reference when the dialect supports grouping by column index, and
        // otherwise by the expression itself.
        if (dialect.supportGroupByIndex()) {
            query.group(select);
        } else {
            query.group(expr);
        }

    }
}
