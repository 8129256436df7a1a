/*
 * Collects SQL statements in insertion order and runs them one by one through a caller-supplied
 * JDBC Statement.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class SQLQueries {

    List<String> queries = new ArrayList<>();

    void add(String query) {
        queries.add(query);
    }

    void execute(Statement statement) throws SQLException {
        // Called before any query runs. An SQLException from one query stops the remaining
        // queries.
        TransactionContext.warnAttachedTransaction();
        for (String query : queries) {
            statement.execute(query);
        }
    }

    String getSingleQuery() {
        // Fails unless exactly one query was added.
        Preconditions.checkState(queries.size() == 1, "Cannot return a single query as there are %s queries defined", queries.size());
        return queries.get(0);
    }

    static DKULogger logger = DKULogger.getLogger("dku.sql.executor");
}
