/*
 * Mutable holder for a query: its connection, SQL as one text or split statements, and settings
 * starting as a fresh object.
 */
package com.daltetra.dip.queries;

import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;

public class QueryParams {
    public String connection;
    public String sql;
    public String[] sqlStatements;
    public SQLNotebookQuery.QuerySettings querySettings = new SQLNotebookQuery.QuerySettings();
}
