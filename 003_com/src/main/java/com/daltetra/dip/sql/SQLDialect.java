package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.MatchingType;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaReader.TablePartitionInfo;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryAst.Window;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.sql.regex.RegexDatabaseSupport;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Per-database SQL behaviour: quoting, type mapping, DDL, sampling, limits, operators and
 * capability flags. Many defaults report a feature as absent, and each is paired with a method
 * that throws or returns null when that feature is used.
 */
public interface SQLDialect {

    interface InsertIntoCaster {
        ExpressionBuilder castIfNeeded(ExpressionBuilder eb, SchemaColumn column);
    }

    interface UpsertWriter {
        String generate(UpsertSpec spec);
        boolean usesIndex();
        boolean canUpsertConcurrently();
    }

    interface UpdateSelectWriter {
        String generate(UpsertSpec spec);
    }

    interface UniqueConstraintWriter {
        String generateCreate(UpsertSpec spec);
        String generateDrop(UpsertSpec spec);
    }

    interface MaterializedTemporaryTableWriter {
        String generateCreateTemp(UpsertSpec spec);
        String generateTruncateReal(UpsertSpec spec, PartitioningScheme scheme);
        String generateCopy(UpsertSpec spec);
        String generateDropTemp(UpsertSpec spec);
    }

    /**
     * Mutable holder filled by the caller and passed to the writers above. columns and keys start
     * as empty lists. scheme and every other field start null until they are set.
     */
    class UpsertSpec {
        public String sourceSelect;
        public String targetSelect;
        public SQLTable target, temp;
        public List<String> columns = new ArrayList<String>();
        public List<String> keys = new ArrayList<String>();
        public PartitioningScheme scheme = null;
        public SQLTable index;
        public Dataset targetDataset;
        public ExpressionBuilder sourcePartitionFilter;
        public ExpressionBuilder targetPartitionFilter;
    }

    UpsertWriter getUpsertWriter();
    UpdateSelectWriter getUpdateSelectWriter();
    UniqueConstraintWriter getUniqueConstraintWriter();
    MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter();
    /**
     * Defaults to allowing an insert and a select to run concurrently. Dialects that cannot do
     * this return false.
     */
    default boolean canInsertAndSelectConcurrently() {
        return true;
    }

    void setDefaultLengthForSchemaColumn(AbstractSQLConnection conn, Dataset dataset, Schema schema, List<SchemaColumn> keyColumns, InfoMessage.InfoMessages mh);

    default void setDefaultLengthForSchemaColumnInternalDB(Schema schema, List<SchemaColumn> keyColumns, InfoMessage.InfoMessages mh) {
        // Passes null for both the connection and the dataset, so implementations of the
        // four-argument method must accept null there.
        setDefaultLengthForSchemaColumn(null, null, schema, keyColumns, mh);
    }

    void fixupExistingStringColumnsMaxLengths(AbstractSQLConnection conn, Dataset dataset, Schema schema);

    default void fixupExistingStringColumnsMaxLengthsInternalDB(Schema schema) {
        // Same contract as above: the connection and the dataset are both passed as null.
        fixupExistingStringColumnsMaxLengths(null, null, schema);
    }

    void executePostConnectTasks(SQLConnectionData connectionSettings, SQLConnectionWrapper conn) throws SQLException;

    DSSTypeSQLMapping getSQLType(SchemaColumn column, Dataset dataset);

    /**
     * Returns the fully quoted table name. This method should be used
     * to retrieve the table name without further quoting.
     * @param table the sql table (catalog, schema, table)
     * @return the quoted full name
     */
    String getQuotedTableFullName(SQLTable table);
    
    /**
     * For dialects that does not take quotes into account for MetaData queries, unquote the input,
     * so the caller can pass the unquoted string to the appropriate JDBC Metadata API call
     */
    default String escapeSchemaOrTableNameForJDBCMetadataQuerying(String schemaOrTable) {
        // Returns the name unchanged by default, for dialects whose metadata queries take the name
        // as is.
        return schemaOrTable;
    }
    
    /**
     * Apply all required changes (quoting, unquoting, switching case) to identifiers
     * if needed to recover a normalized {@link SQLTable}.
     * By default, does nothing, but some dialects may need some additional work.
     * @param input an SQLTable as found through MetaData search
     * @return a normalized {@link SQLTable}
     */
    default SQLTable postProcessTableFoundThroughJDBCMetadataSearch(SQLTable input) {
        return input;
    }

    /**
     * Apply all required changes (quoting, unquoting, switching case), if needed to match input, such that input can be passed
     * as a schema pattern argument to one of java.sql.DatabaseMetaData's methods
     * @param input the schema whose identifiers need to be normalized for the JDBC metadata query
     * @return a normalized string for use in jdbc metadata query
     */
    default String postProcessSchemaPatternForJDBCMetadataSearch(String input) {
        return input;
    }

    /**
     * Simple method (calls the next one with a null type).
     * Please note and prefer the method with type information !
     */
    default boolean tableExists(AuthCtx authCtx,
            SQLConnectionData connectionSettings,
            SQLConnectionWrapper conn,
            String catalog,
            String schema,
            String table) throws Exception {
        // Forwards a null type, which the method below documents as meaning no table type filter.
        return tableExists(authCtx, connectionSettings, conn, catalog, schema, table, null);
    }

    /**
     * To be used to determine whether a table exists in the database.
     * @param type the table type(s) to search for, or null
     * @return true if the table exists. False otherwise
     * @throws Exception if an error occurred when running the query
     */
    boolean tableExists(AuthCtx authCtx,
            SQLConnectionData connectionSettings,
            SQLConnectionWrapper conn,
            String catalog,
            String schema,
            String table,
            String type) throws Exception;

    void fill(PreparedStatement ps, Type dataType, int columnIndex, String value) throws SQLException;

    void fillWithEmpty(PreparedStatement ps, Dataset dataset, Type dataType, int columnIndex) throws SQLException;

    String getValueAsDSSString(ResultSet rs, int columnIndex, int sqlType, SchemaColumn schemaCol,
            boolean internal, boolean jsonAsArray, DateTimeZone tz) throws SQLException;

    
    /**
     * Attempt to provide a specific SQL string representation of the provided value with the given type.
     * @param type the Type of the value to represent in SQL
     * @param v the value as a cell string
     * @return a SQL representation of the string or null if the database does not support the provided type
     */
    String getValueAsSQLString(Type type, String v);
    
    /**
     * If your database requires a special treatment of type literals for use inside insert statements,
     * you can override this method. By default, the origin String is quoted (or NULL is returned for a null value).
     * @param type the type of the value to represent
     * @param valueAsSQLString the origin value already translated into a database specific representation
     * @return a db specific String representation where as much type information as possible is given
     */
    default String appendLiteralForInsertStatementFromValueAsSQLString(Type type, String valueAsSQLString) {
        // A null value is emitted as the bare keyword NULL rather than as a quoted string. This
        // covers getValueAsSQLString returning null for a type the database does not support. Any
        // non-null value goes through quoteString.
        if (valueAsSQLString == null) {
            return "NULL";
        }
        return quoteString(valueAsSQLString);
    }
    
    boolean lacksTimezoneInfo(String rsColumnClassName, int sqlType);

    public boolean needsDoubleNormalization();
    public boolean considerTypeTimestampAsDate();

    long dateToTimeStamp(String timestamp);


    String getPartitionFilterClause(Dataset dataset, Partition partition);

    /**
     * @param dataset The dataset if it exists / is managed, null otherwise
     */
    InsertIntoCaster getInsertIntoCaster(@Nullable Dataset dataset);
    
    /**
     * Generate the insert into query, with param markers (*sans* params)
     * @return the insert into query
     */
    String getInsertStatementSQL(String schemaName, String tableName, String table, List<SchemaColumn> columns) throws SQLException;

    /**
     * Generate the create table statement for a dataset.
     * @param conn The connection
     * @param dataset The dataset to create
     * @param manager The output message receptacle
     * @param addCreateTable If false, will only add columns declarations (and array declarations if needed)
     * @return the create table statement
     */
    String getCreateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages manager, boolean addCreateTable);

    /**
     * Create the table statement for a dataset.
     * @param conn The connection
     * @param dataset The dataset to create
     * @param manager The output message receptacle
     * @param addCreateTable If false, will only add columns declarations (and array declarations if needed)
     * @return the create table statement
     */
    String generateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages manager, boolean addCreateTable);

    void dropTable(AuthCtx authCtx,
            SQLConnectionData connectionSettings,
            SQLConnectionWrapper conn,
            SQLTable table) throws Exception;

    /**
     * Will create a table based on the provided dataset settings if it doesn't exist yet.
     * @param temporary flag to indicate that a temporary table is created
     * @param messages output receptacle for present info/warning
     */
    void createTableIfNeeded(AuthCtx authCtx,
            SQLConnectionData connectionSettings,
            SQLConnectionWrapper conn,
            Dataset dataset,
            boolean temporary,
            InfoMessage.InfoMessages messages) throws Exception;

    default void dropIfNeededAndCreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connectionSettings, SQLConnectionWrapper conn,
                                   Dataset dataset, Partition partition, WriteMode mode, InfoMessage.InfoMessages messageHandler) throws Exception {
        // Same as calling the overload below with isTemporary set to false.
        dropIfNeededAndCreateTableOrPartition(authCtx, connectionSettings, conn, dataset, partition, mode, false, messageHandler);
    }

    /**
     * One stop shop for creating/replacing/dropping a dataset/partition.
     *
     * @param isTemporary flag to indicate that a temporary dataset will be created
     */
    void dropIfNeededAndCreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connectionSettings, SQLConnectionWrapper conn,
                                   Dataset dataset, Partition partition, WriteMode mode, boolean isTemporary, InfoMessage.InfoMessages messageHandler) throws Exception;

    void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connectionSettings, SQLConnectionWrapper conn,
                                                 Dataset dataset, Partition partition, boolean isTemporary, InfoMessage.InfoMessages messageHandler) throws Exception;

    /**
     * Prepares the target table or partition before writing, according to the write mode.
     */
    public void prepareTableForWriting(AuthCtx authCtx, SQLConnectionData connectionSettings, SQLConnectionWrapper conn, WriteMode writeMode, Dataset dataset, Partition partition, 
            boolean temporary, InfoMessage.InfoMessages messageHandler) throws Exception;

    String getLimitedQuery(String query, long limit);

    String getLimitedQuery(String query, long start, long limit);

    public boolean supportsInDatabaseCharts();

    public boolean supportsResultSetMetadataOnPreparedStatement(String query);

    public String alterQueryForResultSetMetadataOnPreparedStatement(String query);

    public ResultSetMetaData getResultSetMetadataOnPreparedStatement(PreparedStatement prepareStatement) throws Exception;

    String extractStatistics(ResultSet resultSetStats);

    boolean supportsDirectSchemaRetrieval();

    /**
     * Dialect-specific version of the requireDirectSchemaRetrieval method, allowing subclasses to
     * override it
     */
    boolean requireDirectSchemaRetrieval(ResultSetMetaData md) throws SQLException;

    Schema directRetrieveSchema(ResultSetMetaData md, SchemaOptions schemaOptions) throws IOException;

    Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String catalog, String schema, String table,
            SchemaOptions schemaOptions) throws IOException, DKUSecurityException, SQLException;

    Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String schemaTable,
            SchemaOptions schemaOptions) throws IOException, DKUSecurityException, SQLException;

    /**
     * Whether this dialect implements retrieveTablePartitionInfo
     */
    default boolean supportsTablePartitionInfoRetrieval() {
        return false;
    }

    /**
     * Retrieve table partitioning information.
     * Only valid if supportsTablePartitionInfoRetrieval returns true
     * @param authCtx Standard param
     * @param conn Standard param
     * @param catalog Optional param
     * @param schema Optional param
     * @param table Optional param
     * @return Table partition infos, or null if there is no partitioning
     */
    default TablePartitionInfo retrieveTablePartitionInfo(AuthCtx authCtx, AbstractSQLConnection conn,
            String catalog, String schema, String table) throws IOException, DKUSecurityException, SQLException {
        // Throws unless overridden, so it must only be called when
        // supportsTablePartitionInfoRetrieval returns true. A dialect that overrides one of the
        // two needs to override both.
        throw new UnsupportedOperationException("Table partition info retrieval is not available for this database");
    }

    // returns the jdbc driver specific quote character for identifiers
    String getIdentifierQuoteChar();

    // returns the jdbc driver specific quote character for string values
    String getStringQuoteChar();

    // returns the maximum length allowed for identifiers
    int getIdentifiersMaxLength();

    // returns the maximum length allowed for varchar column type
    int getMaxPossibleVarcharLen();

    // returns the default length for varchar column type
    int getDefaultVarcharLen();

    boolean supportsCommitAndRollback();

    public boolean supportsTransactionalDdl();

    String booleanRepr(Boolean b);

    String timeRange(String arg1, String arg2);

    String datePartExpression(String arg, DatePart datePart);
    String dateonlyPartExpression(String arg, DatePart datePart);
    String datetimenotzPartExpression(String arg, DatePart datePart);
    String dateTrunc(String arg, DateRounding dateRounding);
    String dateonlyTrunc(String arg, DateRounding dateRounding);
    String datetimenotzTrunc(String arg, DateRounding dateRounding);

    @Deprecated
    String convertToVarchar(String arg, int type);
    @Deprecated
    String convertStringToNumber(String arg);

    SQLCapability canFormatDate(String arg, boolean prepareSilently);

    SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart dtpart, boolean prepareSilently);

    /**
     * whether we can extract milliseconds component of date in {@link #datePartExpression}.
     * @return whether we can extract milliseconds
     */
    boolean canExtractMilliseconds();

    // may add quotes to string if needed
    String quoteIdentifier(String identifier);

    // adds single quotes around values.
    String quoteString(String value);

    // adds quotes to the string value if needed
    String quoteDate(String value);
    String quoteDateOnly(String value);
    String quoteDatetimeNoTz(String value);

    // do we need to escape backslashes with "backslash backslash" in order to write "backslash"
    boolean needsBackslashDoubling();
    
    // get the quoted capture group of the 'nb' capture group
    String captureGroup(int nb);

    // whether to activate additional checks on SQL input (ast format checking, table / schema / column name checking)
    default boolean needsAstTranslationChecking() {
        return false;
    }

    // returns full table name in dialect db.
    String getQuotedTableFullName(String catalog, String schema, String sqlTable);

    // returns full column name in dialect db.
    String getQuotedColumnFullName(String catalog, String schema, String sqlTable, String column);

    // returns the magic SQL command to insert a table into the database
    String getInsertIntoInstruction(String catalog, String schema, String sqlTable, Schema schemaColumnNames);

    // returns the magic SQL command to create a view from a query
    String getCreateViewInstruction(String catalog, String schema, String viewName);

    // returns the SQL command to drop a view
    String getDropViewInstruction(String catalog, String schema, String viewName);

    // returns a SQL query that finds the views left over by DSS jobs
    String getLeftoverPipelineViewsQuery(String managedSchema);

    // returns a unique table name
    String getSafeRandomTemporaryTableName(String prefix);

    default boolean supportsBatchUpdates(SQLConnectionData conn) {
        return true;
    }

    default boolean supportsInsertWithPreparedStatement (SQLConnectionData conn) {
        return true;
    }

    default SQLTable getSafeRandomTemporaryTableName(InputTable input, String catalog, String schema, String prefix, String suffix) {
        // The default ignores input, catalog and schema and returns a table with no catalog or
        // schema set. For example, with prefix "tmp_" and suffix "_s", the name is whatever
        // getSafeRandomTemporaryTableName("tmp_") returns, followed by "_s".
        return new SQLTable(null, null, getSafeRandomTemporaryTableName(prefix) + suffix);
    }

    String createTemporaryTable(SQLTable tableName, String dataset);

    String[] createTemporaryTableAs(SQLTable table, String query);

    String dropTemporaryTable(SQLTable tableName);

    boolean supportsIndexing();
    boolean supportsIndexingOnTemporaryTables();

    /**
     * @return the sql command to set the starting local time zone of the connection to UTC
     */
    String useUTCTimezone();

    /**
     * Checks whether this SQL dialect supports catalogs. Will try to hide catalog reference from UI if false.
     */
    public boolean isCatalogAware();

    /**
     * Checks whether this SQL dialect supports schemas. Will try to hide schema reference from UI if false.
     */
    public boolean isSchemaAware();

    /**
     * Can this SQL dialect use sql99 SQL ? (If false, will fall back to sql92)
     */
    public boolean canSQL99();

    public boolean canStddevAsAnalyticalFunctions();

    public boolean supportsNamedWindows();

    public boolean supportsGreatest();

    public boolean supportsNullsOrdering();

    Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities();


    public static enum RandomSampleClauseLocation {
        NOT_SUPPORTED, //         ==> no sampling done or strategy not supported
        FROM, //                  ==> [TABLESAMPLE {INSERT SAMPLE CLAUSE HERE}]
        WHERE, //                 ==> [... WHERE {INSERT SAMPLE CLAUSE HERE} [AND <previous conditions>]]
        ORDER_BY_AND_LIMIT //     ==> [... [ORDER BY {return INSERT SAMPLE CLAUSE HERE}] LIMIT <number>]
    }

    /**
     * Checks the sampling arguments before asking the dialect, so the two-argument overload only
     * ever receives a non-null method. A fixed-count method with maxRecords of 0 or less, or a
     * ratio method with a ratio outside 0 to 1, yields NOT_SUPPORTED. Ratios of exactly 0 and 1
     * pass the check. Any other method reaches the overload with no argument check at all, and
     * seed is passed on as given, possibly null.
     */
    default public RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod method, long maxRecords, double ratio, Long seed) {
        if (method == null) return RandomSampleClauseLocation.NOT_SUPPORTED;
        if (method == SamplingMethod.RANDOM_FIXED_NB_EXACT || method == SamplingMethod.RANDOM_FIXED_NB) {
            if (maxRecords <= 0) {
                return RandomSampleClauseLocation.NOT_SUPPORTED;
            }
        }
        if (method == SamplingMethod.RANDOM_FIXED_RATIO || method == SamplingMethod.RANDOM_FIXED_RATIO_EXACT) {
            if (ratio < 0 || ratio > 1) {
                return RandomSampleClauseLocation.NOT_SUPPORTED;
            }
        }
        return getRandomSampleClauseLocation(method, seed);
    }

    /**
     * Get the location of the clause.
     * @param method Method that will be used for sampling. Guaranteed to be non-null
     * @param seed Seed
     * @return the clause location supported by this database
     */
    default public RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod method, Long seed) {
        return RandomSampleClauseLocation.NOT_SUPPORTED;
    }
    
    /**
     * Return a string that corresponds to the sample statement, without including a leading or trailing whitespace.
     * The method getRandomSampleClauseLocation must not return NOT_SUPPORTED if this method is to be called.
     */
    public String getRandomSampleClause(SampleClause sample);

    /**
     * By default no column is reported as needing a cast. This matches cast below, which returns
     * the expression unchanged.
     */
    public default boolean needCast(SchemaColumn col, boolean isDatasetManaged) {
        return false;
    }

    /**
     * Return true if this SQL engine can overflow easily on aggregations of integer, even if they are BIGINTs.
     * If true, binning should use floats even for integer when computing filters, and pre filtering should use floats as well when computing quantiles
     */
    public default boolean integerAggregateCanOverflow() {
        return false;
    }

    /**
     * Return whether this SQL dialect can cast DSS Format to temporal types.
     */
    public default boolean canCastDSSFormatToTemporal() {
        return false;
    }

    /**
     * Returns the given expression as is; no conversion is applied by default.
     */
    public default ExpressionBuilder cast(SchemaColumn col, ExpressionBuilder columnIdentity) {
        return columnIdentity;
    }

    public default ExpressionBuilder getAdjustedColumnForTimeCondition(ExpressionBuilder columnIdentity, SchemaColumn schema, DatasetParams dparams, boolean isDatasetManaged) {
        return ExpressionUtils.getAdjustedColumn(columnIdentity, schema, dparams, isDatasetManaged, this);
    }

    public default String getStringForTimeDimensionValue(TimeDimensionValue v, SchemaColumn column, DatasetParams dparams, boolean isDatasetManaged) {
        // The default looks only at the column type. dparams and isDatasetManaged are ignored, and
        // column must not be null.
        return ExpressionUtils.getStringForDimensionValue(v, column.getType());
    }

    // Whether output column name overrides must always be generated.
    public default boolean mustForceOutputColumnNameOverrides() {
        return false;
    }

    public boolean needsToHaveTrailingSemicolonsRemoved();

    /**
     * Returns which case gets applied if you do not quote identifiers for table names in select statements. Must be known for case
     * sensitivity/insensitivity to work
     */
    public DefaultUnquotedCase getDefaultUnquotedCaseForTables();

    public RegexSupport regexSupport();

    public boolean supportsNonCapturingGroups();

    public boolean supportsLookAroundExpressions();

    public NaturalJoinSupport getNaturalJoinSupport();
    public boolean isNaturalJoinImplicitlyInner();

    public enum NaturalJoinSupport {
        NONE, ALL, INNER_ONLY;
    } 

    public static enum RegexSupport {
        NONE, BASIC, POSIX // POSIX meaning + and * supporte as repetition operator
    }
    
    public static enum LimitMethod {
        LIMIT, // limit at the end of the statement
        TOP,  // select top row limit query
        WRAP_QUERY, // wrap the query with select * from (query) top T limit limit
        SAMPLE,      // uses TABLESAMPLE
        FETCH_FIRST_ROWS_FIRST
    }

    public static enum DefaultUnquotedCase {
        LOWER, UPPER;
    }

    public default boolean supportsCaseInsensitivityRegExp() {
        return false;
    }

    public RegexDatabaseSupport.RegexSupportStatus supportsRegExpReplaceExpressions(String value, String newValue);

    public boolean isValidIdentifier(String name);

    public boolean hasCaseInsensitiveColumns();

    public boolean hasCaseInsensitiveComparisons();

    public boolean needsTruncateBeforeDropTemporaryTable();

    /*
     * Some engines have restrictions / reserved columns name, return a correct column name that can be used
     */
    public String cleanupColumnName(String s);

    public String applyOperator(OperatorType function, Expr ...args);

    public AbstractOperator getOperator(OperatorType opType);

    public default boolean supportsOperator(OperatorType opType) {
        // Derived from getOperator: an operator counts as supported exactly when getOperator
        // returns non-null for it. Overriding getOperator is therefore enough to keep the two in
        // step.
        return getOperator(opType) != null;
    }

    public default OperatorType getPreferredHashOperator() {
        return OperatorType.MD5;
    }

    public boolean supportsCTEs();

    public boolean requiresColumnNamesInCTEs();

    public boolean requiresStrictTypeComparison();

    default boolean shouldForceFormatForDateComparison() {
        return false;
    }

    default boolean shouldForceFormatForDateOnlyComparison() {
        return false;
    }

    public boolean supportsWindowUnboundedFrame();

    public boolean supportsWindowCurrentRowFrame();

    public boolean supportsWindowTimeRangeFrame();

    public boolean supportsWindowNormalRangeFrame();

    public void checkWindowForAnalyticFunction(OperatorType operator, Window window);

    public String getCreateIndexStatement(String indexName, SQLTable table, String columns);

    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders();

    public Splitter getSplitter();

    public void failIfInvalidColumnIdentifier(String identifierName);

    public String getColumnExpressionForBoolean(String columnIdentity);

    public String emptyFromClause();

    public String getDivisionClause(String left, String right);

    public String getLogClause(double base, String value);

    public LimitMethod getLimitMethod();

    public String limitQueryUsingWhere(long limit);

    public default boolean supportRetrieveTableRowCount() {
        return false;
    }

    /**
     * Returns the approximative row count of the table.
     *
     * @param connSettings SQL connection settings
     * @param conn SQL connection
     * @param table SQL table representation
     * @return the record count of the table
     */
    public default DatasetRecordCount retrieveTableRowCount(SQLConnectionData connSettings,
                                                                    SQLConnectionWrapper conn,
                                                                    SQLTable table) throws SQLException {
        // Returns null by default, matching supportRetrieveTableRowCount returning false. A null
        // result means no count is available.
        return null;
    }

    /**
     * Returns the last modified time of the table.
     *
     * @param authCtx The auth context.
     * @param connSettings SQL connection settings
     * @param conn SQL connection
     * @param table SQL table representation
     * @return a Timestamp containing the last modified time.
     */
    default public @NonNull Timestamp retrieveLastModifiedTime(AuthCtx authCtx,
                                                               SQLConnectionData connSettings,
                                                               SQLConnectionWrapper conn,
                                                               SQLTable table) throws LastModifiedTimeRetrievalException {
        // Throws by default instead of returning a value. Overrides must never return null, as the
        // annotation requires.
        throw new com.daltetra.dip.utils.NotImplementedException();
    }

    public SchemaColumn fromSQLType(String name, int sqlType, String sourceType, int precision, int scale,
            com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode dateMode,
            com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode timeMode);

    public boolean supportsFromTimezoneNtzOperator();

    public String getId();

    enum GetTableTypesReason {
        /**
         * Lets getTableTypes return a different set of table types depending on why tables are
         * being looked up.
         */
        TABLE_EXISTS,
        LIST_FOR_CATALOG,
        LIST_FOR_EXPLORER
    }

    /**
     * Returns list of tables types to include in a getTables call of
     * DatabaseMetaData
     *
     * @param connSettings
     *            SQLConnectionData
     * @param reason
     *            {@link GetTableTypesReason}
     * @return List of tables types to include or null if not used
     */
    List<String> getTableTypes(SQLConnectionData connSettings, GetTableTypesReason reason);

    String generateTableCommentStatementQuery(DatabaseObjectKey key, String trunc);

    String generateColumnCommentStatementQuery(DatabaseObjectKey key, SchemaColumn column);

    boolean supportsWriteSQLComment();

    String truncateDescription(String description, String ssDatasetId, boolean isTableComment);

    public boolean supportsCommentsInCreateTableStatement();

    void tryAddCommentToTable(SQLConnectionWrapper conn, DatabaseObjectKey key, String comment, InfoMessage.InfoMessages messages);

    /**
     * Tries to write comments to columns in a table.
     *
     * @param columns to write comments for
     */
    public void tryWriteColumnComments(AuthCtx authCtx, SQLConnectionWrapper conn, DatabaseObjectKey key,
                                       List<SchemaColumn> columns, String description, boolean isTemporary, InfoMessage.InfoMessages messages);

    /**
     * @return the maximum number of characters the dialect supports as description of a table.
     */
    int getMaxTableCommentLengthInChars();

    /**
     * @return the maximum number of characters the dialect supports as description of a column.
     */
    int getMaxColumnCommentLengthInChars();

    public default boolean hasAccessToAliasInOrderByCaseStatement() {
        return false;
    }

    public default boolean supportGroupByIndex() {
        return true;
    }

    /**
     * Don't throw an error on a wanted SQLWarning by returning true from this
     *
     * @param warning
     *            the SQL Warning
     * @return true if we should filter the warning and not throw an error
     */
    default boolean filterWarning(SQLWarning warning) {
        return false;
    }

    /**
     * Most SQL dialects let you reference a literal disregarding of other columns and still return
     * a row per row of the parent table, such as "SELECT true FROM x"
     * This option indicates that this dialect require the creation of a subquery to use a constant
     */
    default boolean needSubQueryForConstantInWhereClause() {
        return false;
    }

    default List<String> getTableTypesForConnectionDump(boolean includeSystemTables) {
        // Builds a new mutable list on each call, so the conditional add below works. Callers may
        // also change the returned list without affecting later calls.
        List<String> browsedTypes = Lists.newArrayList(
        "TABLE",
        "VIEW",
        "ALIAS",
        "SYNONYM",
        "EXTERNAL_TABLE",
        "VIRTUAL_VIEW"

      );
      // System tables are listed only on request and are appended after the six default types.
      if (includeSystemTables) {
          browsedTypes.add("SYSTEM TABLE");
      }
      return browsedTypes;
    }

    
    /**
     * Declared in an interface, this list is implicitly public, static and final, and is shared by
     * every dialect. List.of makes it immutable, so any attempt to add to it throws
     * UnsupportedOperationException.
     */
    List<String> textTypes = List.of(
          "VARCHAR",
          "STRING",
          "CHAR",
          "NCHAR",
          "NVARCHAR",
          "TEXT",
          "NTEXT",
          "TINYTEXT",
          "BPCHAR");

    /**
     * @param sqlType name: as it appears in the backing DB metadata as returned by DatabaseMetaData.getTypeName() and derivatives
     * @return true if the type is of a type that is guaranteed to be treated as text
     */
    default boolean isGuaranteedTextType(String sqlType) {
        if (sqlType == null) {
            return false;
        }
        // Matches by prefix after trimming and upper-casing, so parameterised or longer type names
        // count too. For example " varchar(255) " becomes "VARCHAR(255)" and matches "VARCHAR",
        // "NVARCHAR2" matches "NVARCHAR", and "CHARACTER VARYING" matches "CHAR". Any name that
        // merely starts with one of the listed words is accepted. A null name is rejected above,
        // before trim is called.
        return textTypes.stream().anyMatch(sqlType.trim().toUpperCase()::startsWith);
    }

    default boolean isDateOnlyColumn(SchemaColumn column) {
        // Prefers originalSQLType and falls back to originalType only when it is null, empty or
        // whitespace. Only the word "date" in any case counts, so "datetime" or "DATE(3)" give
        // false. If both fields are blank, the result is false. The column itself must not be
        // null.
        return "date".equalsIgnoreCase(StringUtils.defaultIfBlank(column.originalSQLType, column.originalType));
    }

    default String getOuterJoinSelectSettings(List<? extends Expr> joinConditions) {
        // Empty by default, so nothing extra is added to the query for outer joins.
        return "";
    }

    default boolean propagateComputedColumnInputSchemaTypes() {
        return false;
    }

    default boolean requireSourceColumnQualification() {
        return false;
    }

    default boolean useAntiKeywordForUnmatchedQueries() {
        return false;
    }

    default boolean requiresCommonNumericTypeAncestorForComparison() {
        return false;
    }

    default boolean useExplicitSupportedJoinMatchingTypes() {
        return false;
    }

    /**
     * EQ is accepted for every dialect. Every other matching type is reported as supported exactly
     * when canSQL99() returns true. A null matchingType makes the switch throw
     * NullPointerException.
     */
    default boolean supportsJoinMatchingType(MatchingType matchingType) {
        boolean supported;
        switch (matchingType) {
        case EQ: // equality as a MatchingType is always supported
            supported = true;
            break;
        default:
            supported = canSQL99();
        }
        return supported;
    }
}
