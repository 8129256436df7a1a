/*
 * Rewrites a user's SQL query so that its result goes into an output table. It splices in an
 * INSERT INTO instruction, or a CREATE VIEW instruction when virtualized, both built by the
 * connection's dialect. The insertion point is chosen in this order: an explicit
 * dku_main_statement marker found through the dialect-aware splitter; else, when WITH or UNION
 * appears outside comments and strings, the whole query is wrapped as a subquery; else the
 * instruction goes just before the first SELECT.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLQueryToInsertTransformer {

    private SQLQueryToInsertTransformer() {

    }

    /**
     * Delegates with isVirtualized false, so this overload always produces an insert, never a
     * view.
     */
    public static String transform(SQLConnectionProvider.SQLConnectionData connData,
                                   String sqlQuery,
                                   String outputCatalog,
                                   String outputSchema,
                                   String outputTable,
                                   Dataset outputDataset,
                                   boolean mayContainWithOrUnion) {
        return transform(connData, sqlQuery, outputCatalog, outputSchema, outputTable, outputDataset, mayContainWithOrUnion, false);
    }

    public static String transform(SQLConnectionProvider.SQLConnectionData connData,
                                   String sqlQuery,
                                   String outputCatalog,
                                   String outputSchema,
                                   String outputTable,
                                   Dataset outputDataset,
                                   boolean mayContainWithOrUnion,
                                   boolean isVirtualized) {
        SQLDialect sqlDialect = connData.getDialect();
        Splitter splitter = new Splitter(sqlDialect.getSemicolonExclusionPortionFinders());

        logger.infoV(INFO_MESSAGE_TEMPLATE, isVirtualized ? CREATE_VIEW : INSERT_INTO, outputTable, sqlQuery);

        // A value of -1 means no marker was found; when a marker is found it stays in the query
        // and the instruction is placed in front of it.
        int explicitPos = -1;
        // The plain lowercase containment check only gates the costlier regex search done through
        // the splitter.
        if (sqlQuery.toLowerCase(Locale.ENGLISH).contains("dku_main_statement")) {
            // The user may mark where the statement goes with dku_main_statement
            Pattern explicitInsert = Pattern.compile("\\bdku_main_statement\\b", Pattern.CASE_INSENSITIVE);
            explicitPos = splitter.findFirstMatch(sqlQuery, explicitInsert, 0, true, false, false);
        }

        String instruction = getStatementToAdd(sqlDialect, outputCatalog, outputSchema, outputTable, outputDataset.getSchema(), isVirtualized);

        // For example, 'WITH t AS (...) dku_main_statement SELECT * FROM t' becomes the text
        // before the marker, then the instruction between newlines, then 'dku_main_statement
        // SELECT * FROM t'.
        if (explicitPos >= 0 && explicitPos < sqlQuery.length()) {
            logger.info("Found explicit insertion point at " + explicitPos);
            String insert = " \n" + instruction + " \n";
            sqlQuery = sqlQuery.substring(0, explicitPos) + insert + sqlQuery.substring(explicitPos);
        } else {
            Pattern select = Pattern.compile("\\b(select)\\b", Pattern.CASE_INSENSITIVE);
            Matcher wrappingTriggersMatcher = null;
            if (mayContainWithOrUnion) {
                // Keywords are searched in this stripped copy so that a 'union' inside a comment
                // or string literal does not force wrapping; the edits below still apply to the
                // original text.
                String rawKeywordsQuery = splitter.stripCommentsAndStrings(sqlQuery);
                if (!select.matcher(rawKeywordsQuery).find()) {
                    throw ErrorContext.iae("The SQL query doesn't contain any SELECT statement");
                }
                Pattern wrappingTriggers = Pattern.compile("\\b(with|union)\\b", Pattern.CASE_INSENSITIVE);
                wrappingTriggersMatcher = wrappingTriggers.matcher(rawKeywordsQuery);
            }

            // The matcher is null only when mayContainWithOrUnion is false, and the &&
            // short-circuit keeps it from being dereferenced then.
            if (mayContainWithOrUnion && wrappingTriggersMatcher.find()) {
                logger.info("Found a " + wrappingTriggersMatcher.group(1) + ", using a wrapped query");
                // Trimming first lets a semicolon followed by trailing whitespace be found and
                // dropped, since it would be invalid inside the parentheses.
                sqlQuery = sqlQuery.trim();
                if (sqlQuery.endsWith(";")) {
                    assert sqlQuery.length() > 1;
                    sqlQuery = sqlQuery.substring(0, sqlQuery.length() - 1);
                }
                // Wrap the query: <instruction> SELECT * FROM (original SQL query) "wrappedSelectQuery"
                sqlQuery = " " + instruction + " \nSELECT * FROM (" + sqlQuery + "\n) " + sqlDialect.quoteIdentifier("wrappedSelectQuery");
            } else {
                // The splitter supplies the start position of the first matching select; indexOf
                // on the uppercased copy, starting from there, finds the keyword itself. A
                // negative start is treated by indexOf as 0.
                int idx = sqlQuery.toUpperCase().indexOf("SELECT", splitter.findFirstMatch(sqlQuery, select, 0, false, false, true));
                String insert = " \n" + instruction + " \n";
                sqlQuery = sqlQuery.substring(0, idx) + insert + sqlQuery.substring(idx);
            }
        }

        return sqlQuery;
    }

    /**
     * The dataset schema is passed only to the insert instruction; the view instruction needs just
     * the table location.
     */
    private static String getStatementToAdd(SQLDialect sqlDialect, String outputCatalog, String outputSchema, String outputTable, Schema schema, boolean createView) {
        if (createView) {
            return sqlDialect.getCreateViewInstruction(outputCatalog, outputSchema, outputTable);
        }
        return sqlDialect.getInsertIntoInstruction(outputCatalog, outputSchema, outputTable, schema);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.sql.addinsert");

    /**
     * Filled at the start of transform with the statement kind, the output table and the query as
     * received.
     */
    private static final String INFO_MESSAGE_TEMPLATE = "Putting query in %s '%s': %s";
    private static final String CREATE_VIEW = "CREATE VIEW";
    private static final String INSERT_INTO = "INSERT INTO";

}
