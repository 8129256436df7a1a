/*
 * Base for builders whose SQL is a subclass-supplied start followed by a WHERE clause of
 * conditions joined by AND. Conditions accumulate through the chaining methods and are rendered
 * for a dialect only when toSql is called; nothing is cleared, so repeated calls give the same
 * text.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQueryBuilderWithWheres {

    /**
     * One factory shared by all instances, used to make the equality conditions.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    protected final SQLUtils.SQLTable table;
    private List<ExpressionBuilder> wheres = new ArrayList<>();

    AbstractQueryBuilderWithWheres(SQLUtils.SQLTable table) {
        this.table = table;
    }

    /**
     * Each name becomes a parameterized null-unsafe equality on that column; calling with no names
     * adds nothing.
     */
    public AbstractQueryBuilderWithWheres withParameterizedEqualWheres(String... wheres) {
        for (String where : wheres) {
            this.wheres.add(EBF.parameterizedColumnOperation(where, QueryUtils.OperatorType.NULL_UNSAFE_EQ));
        }
        return this;
    }

    public AbstractQueryBuilderWithWheres where(ExpressionBuilder where) {
        this.wheres.add(where);
        return this;
    }

    /**
     * For conditions a and b the result is start + " WHERE " + a + " AND " + b; AND goes only
     * before the second and later conditions.
     */
    public String toSql(SQLDialect dialect) {
        validateQuery();
        StringBuilder result = new StringBuilder();
        result.append(queryStart(dialect));
        result.append(" WHERE ");
        for (int i = 0; i < wheres.size(); i++) {
            if (i > 0) {
                result.append(" AND ");
            }
            ExpressionBuilder where = wheres.get(i);
            result.append(where.toSQL(dialect));
        }
        return result.toString();
    }

    protected abstract String queryStart(SQLDialect dialect);

    /**
     * Without this check an empty list would leave the SQL ending in a bare WHERE.
     */
    protected void validateQuery() {
        Preconditions.checkState(!wheres.isEmpty(), "No columns specified for the where.");
    }

}
