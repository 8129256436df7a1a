/*
 * Decides whether a pivot request's aggregation filters can become SQL HAVING predicates, and
 * appends those predicates. Both public appendHavingClauses overloads feed one private loop. That
 * loop renders each filter's aggregation once through AggregateToSQL and turns each constraint
 * into a comparison on that expression. The loop reads each filter's options without null checks,
 * so the request should pass canUseHavingClause first.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterRequestHelper;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;
import java.util.function.Consumer;

/**
 * Builds SQL {@code HAVING} clauses from {@link ChartFilter.AggregationFilterOptions} constraints
 * when the tensor request qualifies (no side requests, no "Others" bucketing, single bin axis on the filter's constraint axis).
 */
public final class AggregationFilterHavingHelper {

    private AggregationFilterHavingHelper() {}

    /**
     * Every aggregation filter must be in CONSTRAINT mode with at most one constraint axis, which
     * must be axis 0. An empty axis list is accepted, a null constraint list is skipped, and any
     * null clause or null operator rejects the request.
     */
    public static boolean canUseHavingClause(PivotTableTensorRequest request) {
        if (request.axes == null || request.axes.length != 1) {
            return false;
        }
        // Others bucketing disqualifies the request only when a maximum value count is also
        // defined.
        if (request.axes[0].sortPrune.generateOthersCategory && request.axes[0].sortPrune.isMaxValuesDefined()) {
            return false;
        }
        // Requests with side requests do not use the HAVING path.
        if (!request.sideRequests.isEmpty()) {
            return false;
        }
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        // A request with no aggregation filters returns false, so callers take the non-HAVING path
        // instead of adding nothing.
        if (aggregationFilters.isEmpty()) {
            return false;
        }
        for (RowFilter aggregationFilter : aggregationFilters) {
            ChartFilter.AggregationFilterOptions opts = aggregationFilter.aggregationFilterOptions;
            if (opts == null
                || opts.mode != ChartFilter.AggregationFilterMode.CONSTRAINT
                || opts.axesDef == null
                || opts.axesDef.constraintAxisIndexes == null
                || opts.axesDef.constraintAxisIndexes.size() > 1) {
                return false;
            }
            if (!opts.axesDef.constraintAxisIndexes.isEmpty()
                && opts.axesDef.constraintAxisIndexes.get(0) != 0) {
                return false;
            }
            if (opts.constraints == null) {
                continue;
            }
            for (ChartFilter.AggregationConstraintExpression clause : opts.constraints) {
                if (clause == null || clause.operator == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void appendHavingClauses(
        SelectQueryBuilder query,
        List<RowFilter> aggregationFilters,
        AggregateToSQL aggregateToSQL,
        SQLDialect dialect) {
        // For the builder in this package, each predicate is first rendered to SQL text with the
        // given dialect.
        appendHavingClauses(aggregationFilters, aggregateToSQL,
            clause -> query.having(clause.toSQL(dialect)));
    }

    /**
     * Variant that appends the pre-built {@link ExpressionBuilder} directly into a
     * {@link com.daltetra.dip.sql.queries.SelectQueryBuilder},
     * without the {@code clause.toSQL(dialect)} conversion used by the raw-SQL variant above.
     */
    public static void appendHavingClauses(
        com.daltetra.dip.sql.queries.SelectQueryBuilder query,
        List<RowFilter> aggregationFilters,
        AggregateToSQL aggregateToSQL) {
        appendHavingClauses(aggregationFilters, aggregateToSQL, query::having);
    }

    private static void appendHavingClauses(
        List<RowFilter> aggregationFilters,
        AggregateToSQL aggregateToSQL,
        Consumer<ExpressionBuilder> clauseConsumer) {
        // A null filter list is a no-op; a null constraint list on one filter skips only that
        // filter.
        if (aggregationFilters == null) {
            return;
        }
        for (RowFilter aggregationFilter : aggregationFilters) {
            ChartFilter.AggregationFilterOptions opts = aggregationFilter.aggregationFilterOptions;
            if (opts.constraints == null) {
                continue;
            }
            // Each constraint of a filter becomes a separate having call on the same aggregate
            // expression.
            String aggrExpr = aggregateToSQL.aggregateExpr(opts.aggregation);
            for (ChartFilter.AggregationConstraintExpression clause : opts.constraints) {
                clauseConsumer.accept(buildConstraintExpression(aggrExpr, clause));
            }
        }
    }

    private static ExpressionBuilder buildConstraintExpression(String aggrExpr, ChartFilter.AggregationConstraintExpression clause) {
        // The aggregate arrives as SQL text and is wrapped as a raw expression, so the comparisons
        // apply to it verbatim.
        ExpressionBuilder expr = ExpressionUtils.ef.expr(aggrExpr);
        switch (clause.operator) {
        case GREATER_THAN:
            return expr.gt(clause.value1);
        case GREATER_OR_EQUAL_THAN:
            return expr.gte(clause.value1);
        case LOWER_THAN:
            return expr.lt(clause.value1);
        case LOWER_OR_EQUAL_THAN:
            return expr.lte(clause.value1);
        case EQUALS:
            // EQUALS uses nullUnsafeEq, while NOT_EQUALS uses plain ne.
            return expr.nullUnsafeEq(clause.value1);
        case NOT_EQUALS:
            return expr.ne(clause.value1);
        case DEFINED:
            return expr.isnotnull();
        case NOT_DEFINED:
            return expr.isnull();
        case BETWEEN: {
            // The bounds are ordered whatever the input order. Example: value1 10 and value2 3
            // give expr >= 3 AND expr <= 10. NOT_BETWEEN gives expr < 3 OR expr > 10, so both
            // bounds are excluded. Both values must be non-null.
            double low = Math.min(clause.value1.doubleValue(), clause.value2.doubleValue());
            double high = Math.max(clause.value1.doubleValue(), clause.value2.doubleValue());
            return expr.gte(low).and(expr.lte(high));
        }
        case NOT_BETWEEN: {
            double low = Math.min(clause.value1.doubleValue(), clause.value2.doubleValue());
            double high = Math.max(clause.value1.doubleValue(), clause.value2.doubleValue());
            return expr.lt(low).or(expr.gt(high));
        }
        default:
            // Any operator not listed fails with the error built by ErrorContext.iaef instead of
            // producing a predicate.
            throw ErrorContext.iaef("Unsupported HAVING aggregation filter operator: %s", clause.operator);
        }
    }
}
