package com.daltetra.dip.plugin;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.DSSTypeSQLMapping;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Core hooks a plugin SQL dialect must implement. Optional abilities are the nested interfaces,
 * which a dialect implements in addition only when it supports them.
 */
public interface CustomSQLDialect {

    interface DefaultLenghtAbleDialect {
        /**
         * Returns nothing, so any default lengths must be written into the given schema's columns.
         */
        void setDefaultLengthForSchemaColumn(Schema schema);
    }

    /**
     * Optional ability to emit index creation SQL for a column of a table.
     */
    interface IndexAbleDialect {
        /** Returns a SQL query for creating an index */
        String getCreateIndexStatement(String indexName, SQLUtils.SQLTable table, String columnName);
    }

    /**
     * Optional ability to create, name and clean up temporary tables. Callers use the boolean
     * methods to choose whether to truncate before dropping and whether to index.
     */
    interface TemporaryTableAbleDialect {
        /**
         * Creates a temporary (transient) table
         *
         * @param table           table definition
         * @param temporaryTableName  temporary table name
         * @return query for creating temporary table
         */
        String createTemporaryTable(SQLUtils.SQLTable table, String temporaryTableName);

        /**
         * When creating a temporary table from a SELECT statement.
         *
         * @param table           table definition
         * @param selectQuery     the full select statement handling the data to insert in the temporary table
         * @return query and optionally a query for inserting data in a table
         *
         * If the dialect is able to create directly a temporary tables given a query,
         * the first element is just the query to execute on the database.
         *
         * If the dialect only supports querying, results of queries, then the first query is a query that creates a sub query.
         * The second query uses the result of the first query to create the temporary table.
         */
        String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectQuery);

        /**
         * If we need support (not heavy constraints) on temporary table name, we should remove all not
         * alphanumeric characters in this the temporary name.
         *
         * @param dropTemporaryTableRandom custom prefix or random string
         * @return indicate of a valid temporary table name
         **/
        String getSafeRandomTemporaryTableName(String dropTemporaryTableRandom);

        /**
         * Indicate if a given dialect need to truncate the table explicitly before droping it.
         *
         * @return if the dialect support truncate before drop.
         */
        boolean needsTruncateBeforeDropTemporaryTable();

        /**
         * Indicate if a given dialect support indexing a temporary table
         *
         * @return if the dialect support indexing of a temporary table
         */
        boolean supportsIndexingOnTemporaryTables();
    }

    /**
     * Optional date functions. Only dateTrunc, datePartExpression and timeRange must be provided.
     */
    interface DateOperationAbleDialect {
        /**
         * Respresent the SQL query for truncating a date at a given position
         * @param inputDateExpression the SQL expression that represent input date
         * @param rounding truncate date precision (year, month, week, day, hour, minute, second, etc...)
         * @return an SQL expression
         *
         */
        String dateTrunc(String inputDateExpression, DateRounding rounding);

        /**
         * By default this always throws UnsupportedOperationException, so a dialect that does not
         * override it cannot truncate date-only values.
         */
        default String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
            throw new UnsupportedOperationException("Can't truncate date only values");
        }

        /**
         * By default this always throws UnsupportedOperationException, so datetimes without a time
         * zone cannot be truncated unless it is overridden.
         */
        default String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
            throw new UnsupportedOperationException("Can't truncate datetime no tz values");
        }

        /**
         * Represent the SQL query for partial extracting an integer date component
         * @param inputDateExpression The SQL expression that represent input date
         * @param datePart The date part to extract (year, month, week, day, hour, minute, second)
         * @return Extract the given part and format it as an integer
         */
        String datePartExpression(String inputDateExpression, DatePart datePart);
        /**
         * Represent the SQL query for deriving an interval - using 2 dates
         */
        String timeRange(String startDate, String endDate);
    }

    /**
     * Reports whether queries may use named window definitions with this dialect.
     */
    interface WindowAbleDialect {
        boolean supportsNamedWindows();
    }


    /**
     * Optional ability to pick the column type used in CREATE TABLE. The connection is typed as
     * Object, so implementations must cast it themselves.
     */
    interface TypeMappingAbleDialect {
        /**
         * Returns, for a given column, the DSS SQL type mapping that must be used to do a CREATE TABLE.
         * The return of this method must be an instance of a new object and not a shared one, as it can be modified later.
         * @param schemaColumn schema column representation
         * @param connection connection for which type mapping shall be returned
         * @return type mapping
         */
        DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Object connection);
    }

    /**
     * Optional existence check. Catalog, schema and table are passed separately so each dialect
     * can resolve them its own way.
     */
    interface TableExistsAbleDialect {
        boolean tableExists(SQLConnectionProvider.SQLConnectionWrapper c, String catalog, String schemaName, String tableName);
    }

    /**
     * Optional workaround for fetching result set metadata from a prepared statement before it
     * runs.
     */
    interface ResultSetMetadataOnPreparedStatementAbleDialect {
        /**
         * Alters the query so that the result set metadata can be fetched when using a prepared statement.
         * @param sql SQL query
         * @return altered query
         */
        String alterQueryForResultSetMetadataOnPreparedStatement(String sql);

        /**
         * Some dialects need to work around underlying database limitations to get the metadata
         * @param preparedStatement Prepared statement to get the metadata of
         * @return ResultSetMetadata the resulting set metadata
         */
        ResultSetMetaData getResultSetMetadataOnPreparedStatement(PreparedStatement preparedStatement);
    }

    /**
     * Fill the underlying PreparedStatement with the value at the required index
     * This method enables the main implementation of this class to register custom type
     *
     * @param stmt  PreparedStatement
     * @param dssType The DSS type of the field
     * @param index index (1 based) to fill
     * @param v value to fill
     * @return true if successfully filled, false otherwise
     */
    boolean fill(PreparedStatement stmt, Type dssType, int index, String v);

    /**
     * Set the PreparedStatement value at the required index to empty. Since each underlying database empty value depend on type, the empty value is engine specific
     *
     * @param stmt  PreparedStatement
     * @param genericNull The generic empty object
     * @param dssType The DSS type associated with the empty object
     * @param index index (1 based) to fill
     * @return true if successfully filled, false otherwise
     */
    boolean fillWithEmpty(PreparedStatement stmt, Object genericNull, Type dssType, int index);

    /**
     * @return A List of additional operators supported by this dialect
     */
    List<Object> getExtraOperators();

    /**
     * Method to transform a select query into one or more queries with respect to the behavior of
     * escape set of characters.
     *
     * Some Dialects have sets of isSemicolonExcluded within set of characters.
     * This method returns an array of classes corresponding to a semi colon isSemicolonExcluded can be found.
     * These classes must implement the interface QuotedPortionFinderFactory
     *
     * @return array of classes which implement the interface QuotedPortionFinderFactory in order to avoid escaped semi colon queries  splitting.
     */
    QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders();

    /**
     * Some Dialects need a transformation to be applied for boolean column expressions.
     * @return Column expression for booleans
     */
    String getColumnExpressionForBoolean(String expressionExpression);

    /**
     * Determines if a given expression has timezone information at the end
     */
    boolean lacksTimezoneInfo(String timestampString);

    /**
     * Check if the dialect handles getting values from a given ResultSet
     * @param columnIndex The column index in the ResultSet
     * @param dssType The DSS type of this column
     * @return True if the dialect can "getValueAsDSSString"
     */
    boolean handlesGetValue(int columnIndex, Type dssType);

    /**
     * Dialect's way of getting a value from the correct column (columnIndex) in the ResultSet
     * result set and returning its string representation.
     * @param result ResultSet to get the value from
     * @param columnIndex The column index in the ResultSet
     * @param jdbcType The JDBC Type of this column
     * @param dssType The DSS type of this column
     * @param alphanum dss type is alphanum
     * @param trimmedString dss type is trimmed string
     * @param databaseDateTimeZone database timezone
     * @return Value in string representation
     */
    String getValueAsDSSString(ResultSet result, int columnIndex, int jdbcType, Type dssType, boolean alphanum, boolean trimmedString, DateTimeZone databaseDateTimeZone);

    /**
     * This method is called upon connecting to a database.
     * @param connection The connection to the database
     * @param schemaConfigurable
     */
    void executePostConnectTasks(SQLConnectionProvider.SQLConnectionWrapper connection, Object schemaConfigurable);

    /**
     * Fails if the given column identifier is invalid for this dialect
     * @param identifier
     */
    void failIfInvalidColumnIdentifier(String identifier);

    /**
     * casts an expression to a datatype for a specific engine
     * @param columnName column name to cast
     * @param toType the type to cast to
     * @param typeSize, the specified size of the type to cast to
     * @return sql string
     */
    String cast(String columnName, Type toType, int typeSize);

}
