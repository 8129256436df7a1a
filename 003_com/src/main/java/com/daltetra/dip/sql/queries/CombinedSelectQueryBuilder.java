/*
 * Combines select queries with one set operator, UNION, UNION ALL or INTERSECT, and renders the
 * whole through QuerySQLWriter for a dialect.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;

import java.util.List;

public class CombinedSelectQueryBuilder {

    QueryAst.CombinedTableLikes combinedTables = new QueryAst.CombinedTableLikes();

    /**
     * A deduplicate value of true picks UNION and false picks UNION_ALL; the builder starts with
     * no queries.
     */
    public static CombinedSelectQueryBuilder newUnion(boolean deduplicate) {
        QueryAst.QuerySetOperator operator = deduplicate ? QueryAst.QuerySetOperator.UNION : QueryAst.QuerySetOperator.UNION_ALL;
        return new CombinedSelectQueryBuilder(operator, null);
    }

    public static CombinedSelectQueryBuilder newIntersect() {
        return new CombinedSelectQueryBuilder(QueryAst.QuerySetOperator.INTERSECT, null);
    }

    /**
     * A null list is allowed and leaves the operands empty; otherwise each builder's query is
     * taken in list order.
     */
    CombinedSelectQueryBuilder(QueryAst.QuerySetOperator operator, List<SelectQueryBuilder> qbs) {
        combinedTables.operator = operator;
        if (qbs != null) {
            for (SelectQueryBuilder qb : qbs) {
                combinedTables.tables.add(qb.query);
            }
        }
    }

    /**
     * Adds the builder's query object itself, not a copy, after any already added.
     */
    public void add(SelectQueryBuilder qb) {
        combinedTables.tables.add(qb.query);
    }

    /**
     * A new writer is made on each call for the given dialect.
     */
    public String toSQL(SQLDialect dialect) {
        QuerySQLWriter writer = new QuerySQLWriter(dialect);
        return writer.toSQL(combinedTables);
    }

}
