package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates a SQL query containing only a single SELECT (with eventual ORDER BY and LIMIT) on a single table (eventually
 * aliased), with some WHERE clauses (ANDed together).
 * <p/>
 * Can select either all columns ({@code SELECT *...}) or a subset of fields in order (a list of {@link String}).
 * <p/>
 * When a parameterized max is specified,
 * {@link #toSQL(com.daltetra.dip.sql.SQLDialect)} will return a parameterized query, whose arguments are in specific
 * order and meaning, see {@link #toSQL(com.daltetra.dip.sql.SQLDialect)} for details.
 *
 * @see #toSQL(com.daltetra.dip.sql.SQLDialect)
 */
public class SimpleSelectQueryBuilder {
    /**
     * Type of limit, having several levels of parameterization.
     */
    public enum LimitType {
        /**
         * FIRST and LAST append LIMIT 1, WITH_PARAMETERIZED_MAX appends LIMIT ? OFFSET ?, and NONE
         * appends nothing.
         */
        FIRST, LAST, WITH_PARAMETERIZED_MAX, NONE
    }

    private static final ExpressionBuilderFactory EBF = new ExpressionBuilderFactory();

    private boolean distinct;
    private final List<String> columns = new ArrayList<String>();
    private final boolean selectAll;
    private SQLTable table;
    private String as;
    
    private String orderingColumn;
    private OrderType forcedOrderType;
    private LimitType limitType;

    private List<ExpressionBuilder> wheres = new ArrayList<ExpressionBuilder>();

    private SimpleSelectQueryBuilder(boolean selectAll) {
        this.selectAll = selectAll;
        limitType = LimitType.NONE;
    }

    public static SimpleSelectQueryBuilder select() {
        return new SimpleSelectQueryBuilder(false);
    }

    public static SimpleSelectQueryBuilder selectAll() {
        return new SimpleSelectQueryBuilder(true);
    }

    public static SimpleSelectQueryBuilder select(String column) {
        return select().column(column);
    }

    public SimpleSelectQueryBuilder column(String column) {
        columns.add(column);
        return this;
    }

    public SimpleSelectQueryBuilder distinct() {
        this.distinct = true;
        return this;
    }

    public SimpleSelectQueryBuilder columns(SchemaColumn[]... schemaColumnList) {
        for (SchemaColumn[] schemaColumns : schemaColumnList) {
            for (SchemaColumn schemaColumn : schemaColumns) {
                columns.add(schemaColumn.getName());
            }
        }
        return this;
    }

    public SimpleSelectQueryBuilder from(SQLTable table, String as) {
        this.table = table;
        this.as = as;
        return this;
    }
    /**
     * The alias defaults to the bare table name.
     */
    public SimpleSelectQueryBuilder from(SQLTable table) {
        this.table = table;
        this.as = table.getTable();
        return this;
    }

    /**
     * Each name becomes a parameterized comparison on that column using NULL_UNSAFE_EQ. Because
     * the limit text is appended after the generated SQL, these parameters come before the LIMIT
     * and OFFSET ones.
     */
    public SimpleSelectQueryBuilder wheres(String... wheres) {
        for (String where : wheres) {
            this.wheres.add(EBF.parameterizedColumnOperation(where, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        }
        return this;
    }

    public SimpleSelectQueryBuilder where(ExpressionBuilder where) {
        this.wheres.add(where);
        return this;
    }

    public SimpleSelectQueryBuilder orderedBy(String column) {
        this.orderingColumn = column;
        return this;
    }

    public SimpleSelectQueryBuilder ascending() {
        this.forcedOrderType = OrderType.ASC;
        return this;
    }

    public SimpleSelectQueryBuilder descending() {
        this.forcedOrderType = OrderType.DESC;
        return this;
    }

    public SimpleSelectQueryBuilder first() {
        this.limitType = LimitType.FIRST;
        return this;
    }
    public SimpleSelectQueryBuilder last() {
        this.limitType = LimitType.LAST;
        return this;
    }

    public SimpleSelectQueryBuilder withParameterizedMax() {
        this.limitType = LimitType.WITH_PARAMETERIZED_MAX;
        return this;
    }

    /**
     * Returns the {@link String} representing the SQL equivalent of the select query.
     * <p/>
     * Query parameters, when specified (see {@link #withParameterizedMax()}), are presented in this specific order and meaning:
     * <ol>
     * <li>1st: maximum number of records to fetch ({@code LIMIT}) </li>
     * <li>2nd: starting offset (in rows, {@code OFFSET}, zero-indexed)</li>
     * </ol>
     * @return SQL {@link String} representing select
     *
     * @param dialect SQL dialect to use
     */
    public String toSQL(SQLDialect dialect) {
        Preconditions.checkNotNull(table, "A table name must be specified.");
        if (selectAll) {
            Preconditions.checkState(columns.isEmpty(), "No column must be specified in 'select all' mode.");
        }
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        if(distinct) {
            sqb.selectDistinct();
        }

        sqb.from(table, as);

        if (selectAll) {
            // Select-all is passed to the underlying builder as a column named "*".
            sqb.select("*");
        } else {
            for (String column : columns) {
                sqb.select(column);
            }
        }
        appendWhereExpression(sqb);
        return appendOrderAndLimit(sqb, dialect);
    }

    /**
     * All conditions are ANDed in insertion order. An empty list leaves the combined builder null,
     * which SelectQueryBuilder.where skips, so no WHERE clause is produced.
     */
    private void appendWhereExpression(SelectQueryBuilder sqb) {
        if (wheres == null) {
            return;
        }
        ExpressionBuilder whereExpressionBuilder = null;
        for (ExpressionBuilder expressionBuilder : wheres) {
            if (whereExpressionBuilder == null) {
                whereExpressionBuilder = expressionBuilder;
            } else {
                whereExpressionBuilder = whereExpressionBuilder.and(expressionBuilder);
            }
        }
        sqb.where(whereExpressionBuilder);
    }

    /**
     * A limit needs an ordering column; otherwise any limit type other than NONE fails. The limit
     * text is appended verbatim after the dialect-generated SQL rather than rendered by the
     * dialect.
     */
    private String appendOrderAndLimit(SelectQueryBuilder sqb, SQLDialect dialect) {
        if (orderingColumn == null) {
            Preconditions.checkState(LimitType.NONE.equals(this.limitType), "Cannot define a limit if no ordering column is specified.");
            return sqb.toSQL(dialect);
        }

        final OrderType orderType;
        final String limitValue;
        switch (limitType) {
            case FIRST:
                checkNoForcedOrder();
                orderType = OrderType.ASC;
                limitValue = " LIMIT 1";
                break;
            case LAST:
                checkNoForcedOrder();
                orderType = OrderType.DESC;
                limitValue = " LIMIT 1";
                break;
            case WITH_PARAMETERIZED_MAX:
                // With no forced order the type stays null and the ORDER BY carries no direction.
                orderType = forcedOrderType;
                limitValue = " LIMIT ? OFFSET ?";
                break;
            default: // case NONE:
                orderType = forcedOrderType;
                limitValue = "";
        }
        return sqb.order(orderingColumn, orderType).toSQL(dialect) + limitValue;
    }

    /**
     * FIRST and LAST set the direction themselves (ASC and DESC), so a forced order type would
     * conflict with it.
     */
    private void checkNoForcedOrder() {
        Preconditions.checkState(
                forcedOrderType == null,
                String.format("Order type must not be forced when selecting %s", limitType.name())
        );
    }
}
