/*
 * Holds a query prepared for substitution in one of two forms. preprocess_NT splits the query with
 * the dialect's splitter, keeping line offsets, and also stores a copy with comments stripped.
 * preprocess stores the text as given and leaves dialect and the split null.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.Pair;

import org.jspecify.annotations.Nullable;

public class PreprocessedQueryForSubstitution {
    public String query;
    public @Nullable SQLDialect dialect;
    public @Nullable Pair<String[], Integer[]> splitWithLineOffsets;

    /**
     * Fails unless no transaction is attached. The split is taken from the original input, so its
     * line offsets refer to the text with comments, while query holds the stripped text.
     */
    public static PreprocessedQueryForSubstitution preprocess_NT(String inputQuery, SQLDialect dialect) {
        TransactionContext.assertNoAttachedTransaction();
        PreprocessedQueryForSubstitution preprocessedQuery = new PreprocessedQueryForSubstitution();
        preprocessedQuery.splitWithLineOffsets = dialect.getSplitter().splitWithLineOffsets(inputQuery, true);
        preprocessedQuery.query = dialect.getSplitter().stripComments(inputQuery);
        preprocessedQuery.dialect = dialect;

        return preprocessedQuery;
    }

    /**
     * Nothing is split or stripped here, so callers must cope with a null dialect and a null
     * splitWithLineOffsets.
     */
    public static PreprocessedQueryForSubstitution preprocess(String inputQuery) {
        PreprocessedQueryForSubstitution preprocessedQuery = new PreprocessedQueryForSubstitution();
        preprocessedQuery.query = inputQuery;

        return preprocessedQuery;
    }
}
