/*
 * Restricts a query to rows whose binned axis values appear in a table of kept tuples by INNER
 * JOINing that table under one fixed alias. buildJoinCondition recomputes each axis's bin
 * expression with BinningToSQL and the supplied stats, then equates it with the kept-table column
 * named for that axis position. The conditions are ANDed and rendered to SQL text. The two
 * applyJoin overloads feed that text to two different query builder types, and both do nothing
 * when the context is null.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies an aggregation-filter "kept tuples" temp table to the query using an {@code INNER JOIN}
 * on the bin-axis expressions.
 */
public final class AggregationFilterMaskJoinHelper {

    /** Alias used for the aggregation-filter "kept tuples" table in aggregation-filter {@code INNER JOIN}s. */
    private static final String KEPT_ALIAS = "kept_agg_filter";

    private AggregationFilterMaskJoinHelper() {}

    /**
     * Axis i is joined to column agg_filter_axis_i, so the axes list must keep the order used for
     * the kept table's columns; stats drive the binning of those axes.
     */
    public record AggregationFilterMaskJoinContext(SQLUtils.SQLTable keptTuplesTable,
                                                   List<AxisDef> axes,
                                                   BasicStatsBuilder.BasicStats stats,
                                                   List<RowFilter> inheritedFilters) {
    }

    /**
     * Kept-table columns are named by axis position, e.g. axis 2 is agg_filter_axis_2.
     */
    public static String keptAxisColumn(int axis) {
        return "agg_filter_axis_" + axis;
    }

    /** Build the binning join condition; if {@code sourceAlias} is null, source columns are emitted unqualified. */
    public static String buildJoinCondition(SQLDialect dialect,
                                            ColumnMapper colMapping,
                                            AxisDef[] axes,
                                            BasicStatsBuilder.BasicStats stats,
                                            String sourceAlias,
                                            String keptAlias) {
        BinningToSQL binningToSQL = new BinningToSQL(dialect, colMapping);
        List<ExpressionBuilder> clauses = new ArrayList<>(axes.length);
        for (int axis = 0; axis < axes.length; ++axis) {
            AxisDef axisDef = axes[axis];
            ColumnMapper.TypedExpr columnExpr;
            // Without a source alias the mapper's own expression is used. With one, the column
            // becomes the quoted alias, a dot and the quoted column name, keeping it distinct from
            // kept-table columns.
            if (sourceAlias == null) {
                columnExpr = colMapping.get(axisDef.column);
            } else {
                String qualifiedColumn = dialect.quoteIdentifier(sourceAlias) + "." + dialect.quoteIdentifier(axisDef.column);
                columnExpr = colMapping.get(axisDef.column, qualifiedColumn);
            }
            // The join can only match when this yields the same bin values as those stored in the
            // kept table, so the stats must be the ones used to fill that table.
            ColumnMapper.TypedExpr binExpr = binningToSQL.binningExpression(columnExpr, axisDef, stats);
            String keptRef = keptAlias == null
                ? dialect.quoteIdentifier(keptAxisColumn(axis))
                : dialect.quoteIdentifier(keptAlias) + "." + dialect.quoteIdentifier(keptAxisColumn(axis));
            ExpressionBuilder right = ExpressionUtils.ef.expr(keptRef);
            ExpressionBuilder left = ExpressionUtils.ef.expr(binExpr.expr);
            // For nullable bins, make NULL = NULL match; for non-null bins, keep plain `=`.
            if (binExpr.type.canBeNull) {
                clauses.add(left.eq(right));
            } else {
                clauses.add(left.nullUnsafeEq(right));
            }
        }
        // All per-axis equalities are ANDed into one condition and returned as dialect SQL text
        // for both applyJoin overloads.
        return ExpressionUtils.ef.and(clauses.toArray(new ExpressionBuilder[0])).toSQL(dialect);
    }

    /**
     * For the builder in the shared sql.queries package, the table object and alias are passed
     * directly and the condition text is wrapped as a raw expression.
     */
    public static void applyJoin(com.daltetra.dip.sql.queries.SelectQueryBuilder query,
                                 AggregationFilterMaskJoinContext context,
                                 SQLDialect dialect,
                                 ColumnMapper colMapping,
                                 String sourceAlias) {
        if (context == null) {
            return;
        }
        String joinCond = buildJoinCondition(dialect, colMapping, context.axes().toArray(AxisDef[]::new),
            context.stats(), sourceAlias, KEPT_ALIAS);
        query.join(context.keptTuplesTable(), QueryAst.JoinType.INNER, KEPT_ALIAS)
            .on(ExpressionUtils.ef.expr(joinCond));
    }

    /**
     * For the builder in this package, the table is passed as its quoted full name string together
     * with the condition text.
     */
    public static void applyJoin(SelectQueryBuilder query,
                                 AggregationFilterMaskJoinContext context,
                                 SQLDialect dialect,
                                 ColumnMapper colMapping,
                                 String sourceAlias) {
        if (context == null) {
            return;
        }
        String joinCond = buildJoinCondition(dialect, colMapping, context.axes().toArray(AxisDef[]::new),
            context.stats(), sourceAlias, KEPT_ALIAS);
        if (dialect instanceof OracleSQLDialect) {
            // Oracle: the alias is appended directly after the table name, without a separate alias argument.
            query.join(
                dialect.getQuotedTableFullName(context.keptTuplesTable()) + " " + dialect.quoteIdentifier(KEPT_ALIAS),
                null,
                joinCond,
                SelectQueryBuilder.JoinExpr.JoinType.INNER);
        } else {
            query.join(
                dialect.getQuotedTableFullName(context.keptTuplesTable()),
                KEPT_ALIAS,
                joinCond,
                SelectQueryBuilder.JoinExpr.JoinType.INNER);
        }
    }

}
