package com.daltetra.dip.sql.queries;

/**
 * Renders a query expression in the language of a data store (SQL, or a MongoDB query).
 */
public interface QueryWriter {
    String toSQL(QueryAst.Expr expr);
}
