/*
 * Recognizes a few BigQuery DDL statement shapes with regular expressions instead of parsing SQL.
 * Fragment constants are concatenated into full patterns, and each public pattern is built by
 * compileSQLRegex, so every literal space means one or more whitespace characters and leading
 * whitespace is allowed. Callers first match a coarse statement pattern, then a detailed one whose
 * named groups (temp, targetName, partitioningField, selectExpr, columnList) are read, and
 * parseTargetName then splits the captured target into dataset and table.
 */
package com.daltetra.dip.connections.bigquery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helper class
 * 
 * We do not do a full SQL parsing but rely on pattern matching
 */
public class BigQuerySQLHelper {
    /**
     * Each part may carry its own backticks; a whole-name quote such as `ds.tbl` also matches,
     * because the opening backtick falls to the first optional tick and the closing one to the
     * last.
     */
    private static final String CAPTURING_TABLE_NAME = "`?(?<datasetId>[a-zA-Z0-9_]+)`?\\.`?(?<tableName>[a-zA-Z0-9_]+)`?";
    private static final String TARGET_NAME = "(?<targetName>(([a-zA-Z0-9_]+|`[a-zA-Z0-9_]+`)\\.([a-zA-Z0-9_]+|`[a-zA-Z0-9_]+`))|(`[a-zA-Z0-9_]+\\.[a-zA-Z0-9_]+`))";
    private static final String CREATE_TABLE = "CREATE (?<temp>TEMPORARY )?TABLE ";
    private static final String DROP_TABLE = "DROP TABLE";



    private static final String COLUMN_NAME = "[a-zA-Z][a-zA-Z0-9_]*";
    /**
     * Types allow only letters and digits, so a type written as STRING(10) or ARRAY<INT64> does
     * not match any column pattern.
     */
    private static final String COLUMN_TYPE = "[a-zA-Z][a-zA-Z0-9]*";
    private static final String PARTITION_BY = "(PARTITION BY (?<partitioningField>" + COLUMN_NAME + "|DATE\\(" + COLUMN_NAME + "\\s*\\)" + "))?";
    /**
     * Same as PARTITION_BY but with a trailing space, so that after compileSQLRegex the clause
     * must be followed by whitespace before AS.
     */
    private static final String PARTITION_BY_ENDING_SPACE = "(PARTITION BY (?<partitioningField>" + COLUMN_NAME + "|DATE\\(" + COLUMN_NAME + "\\s*\\)" + ") )?";
    private static final String CAPTURING_COLUMN_NAME = "(`?(?<columnName>" + COLUMN_NAME + ")`?)";
    private static final String CAPTURING_COLUMN_TYPE = "(?<columnType>" + COLUMN_TYPE + ")";
    private static final String COLUMN = "(" + COLUMN_NAME + "|`" + COLUMN_NAME + "`) " + COLUMN_TYPE;
    private static final String COLUMNS = "(?<columnList>" + COLUMN + "(\\s*,\\s*" + COLUMN + ")*)";

    private static final Pattern TARGET_NAME_REGEX = Pattern.compile(CAPTURING_TABLE_NAME, Pattern.CASE_INSENSITIVE);





    public static final Pattern CREATE_TABLE_STATEMENT = compileSQLRegex(BigQuerySQLHelper.CREATE_TABLE + ".*");
    public static final Pattern DROP_TABLE_STATEMENT = compileSQLRegex(BigQuerySQLHelper.DROP_TABLE + ".*");


    public static final Pattern CREATE_TABLE_AS_SELECT_REGEX = compileSQLRegex(BigQuerySQLHelper.CREATE_TABLE + "" + BigQuerySQLHelper.TARGET_NAME + " " + BigQuerySQLHelper.PARTITION_BY_ENDING_SPACE + "AS (?<selectExpr>.+)");
    public static final Pattern CREATE_TABLE_WITH_SCHEMA_REGEX = compileSQLRegex(BigQuerySQLHelper.CREATE_TABLE + "" + BigQuerySQLHelper.TARGET_NAME + "\\s*\\(\\s*" + BigQuerySQLHelper.COLUMNS + "\\s*\\)\\s*" + BigQuerySQLHelper.PARTITION_BY);
    public static final Pattern DROP_TABLE_REGEX = compileSQLRegex(BigQuerySQLHelper.DROP_TABLE + "\\s+" + BigQuerySQLHelper.TARGET_NAME);
    public static final Pattern COLUMN_REGEX = compileSQLRegex(BigQuerySQLHelper.CAPTURING_COLUMN_NAME + " " + BigQuerySQLHelper.CAPTURING_COLUMN_TYPE + "\\s*");


    /**
     * Example: "`my_ds`.orders" gives datasetId my_ds and tableId orders; the whole fragment must
     * match with no surrounding whitespace, or IllegalStateException is thrown.
     */
    public static TargetName parseTargetName(String sqlFragment) {
        Matcher targetName = TARGET_NAME_REGEX.matcher(sqlFragment);
        if (!targetName.matches()) {
            throw new IllegalStateException("Unable to parse table name in SQL statement fragment: " + sqlFragment);
        }
        String tableName = targetName.group("tableName");
        String datasetId = targetName.group("datasetId");
        return new TargetName(datasetId, tableName);
    }


    public static class TargetName {
        public final String datasetId;
        public final String tableId;
        public TargetName(String datasetId, String tableId) {
            this.datasetId = datasetId;
            this.tableId = tableId;
        }
    }

    /**
     * Example: "DROP TABLE" becomes \s*DROP\s+TABLE; DOTALL lets .* and .+ span line breaks in
     * multi-line statements.
     */
    public static Pattern compileSQLRegex(String regex) {
        return Pattern.compile("\\s*" + regex.replaceAll(" ", "\\\\s+"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }



}
