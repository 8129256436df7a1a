/*
 * Collects static helpers for SQL connections: listing catalogs, schemas, tables and columns
 * through JDBC DatabaseMetaData, running statements, tuning statement fetch sizes, and generating
 * view, temporary-table and upsert SQL. Listing entry points either take an open
 * SQLConnectionWrapper or open one through SQLConnectionProvider, which they close when done.
 * Before querying, they apply forced lists from the connection's properties, then branch on
 * SQLConnectionType to adjust catalogs, letter case and retries. Execution helpers log a display
 * text that can differ from the executed SQL, report compute usage, collect driver warnings into
 * InfoMessages and mask credentials clauses in driver errors. The nested writers turn an
 * UpsertSpec into MERGE, UPDATE-with-join or create/truncate/copy/drop statements shaped by
 * per-dialect flags.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection.AbstractSQLParams;
import com.daltetra.dip.connections.AbstractSQLConnection.AbstractSQLParamsWithStdFields;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.MySQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.TreasureDataConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ShortTaskExecutor;
import com.daltetra.dip.server.services.ShortTaskExecutor.CloseableLater;
import com.daltetra.dip.sql.SQLDialect.GetTableTypesReason;
import com.daltetra.dip.sql.SQLDialect.MaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLDialect.UpdateSelectWriter;
import com.daltetra.dip.sql.SQLDialect.UpsertSpec;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.util.ReflectionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.api.client.util.BackOff;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SQLUtils {

    /**
     * Immutable catalog/schema pair returned by schema listings. The getters turn blank values
     * into null, but equals and hashCode compare the stored fields, so a pair holding a blank
     * catalog and one holding a null catalog are different keys even though both report a null
     * catalog.
     */
    public static class SQLSchema {
        private final String catalog;
        private final String schema;

        public SQLSchema(String catalog, String schema) {
            this.catalog = catalog;
            this.schema = schema;
        }

        /** null if blank */
        public String getCatalog() {
            return StringUtils.isBlank(catalog) ? null : catalog;
        }

        /** null if blank */
        public String getSchema() {
            return StringUtils.isBlank(schema) ? null : schema;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SQLSchema sqlSchema = (SQLSchema) o;
            return Objects.equals(catalog, sqlSchema.catalog) && Objects.equals(schema, sqlSchema.schema);
        }

        @Override
        public int hashCode() {
            return Objects.hash(catalog, schema);
        }

        @Override
        public String toString() {
            // Renders <Schema:cat.sch>, or <Schema:sch> when the catalog is null; a blank but
            // non-null catalog is still printed with its dot, and a null schema prints as the text
            // null.
            StringBuilder sb = new StringBuilder("<Schema:");
            if (catalog != null) {
                sb.append(catalog).append(".");
            }
            sb.append(schema).append(">");
            return sb.toString();
        }
    }

    /**
     * Identifies a table by catalog, schema and name, with optional remarks and an isTrueTable
     * flag that the listing code sets to true. It also serves, with a null table name, as a
     * catalog/schema carrier, as resolveAndExpandSQLCatalogAndSchema returns it.
     */
    public static class SQLTable {
        private final String table;
        private final String catalog;
        private final String schema;
        private final String remarks;
        private final boolean isTrueTable;
        /**
         * Mutable TABLE_TYPE value that listing code assigns after construction. Every constructor
         * leaves it null.
         */
        public String type;

        /**
         * Copies identity, remarks and flag but not type, so a copy starts with a null type.
         */
        public SQLTable(SQLTable other) {
            this.catalog = other.catalog;
            this.schema = other.schema;
            this.table = other.table;
            this.remarks = other.remarks;
            this.isTrueTable = other.isTrueTable;
        }

        /**
         * Bare name with no catalog, schema or remarks, and isTrueTable false; such a table only
         * equals another bare table of the same name.
         */
        public SQLTable(String table) {
            this(null, null, table, null, false);
        }

        public SQLTable(String catalog, String schema, String table, String remarks, boolean isTrueTable) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.remarks = remarks;
            this.isTrueTable = isTrueTable;
        }

        public SQLTable(String catalog, String schema, String table, boolean isTrueTable) {
            this(catalog, schema, table, null, isTrueTable);
        }

        public SQLTable(String catalog, String schema, String table, String remarks) {
            this(catalog, schema, table, remarks, false);
        }

        public SQLTable(String catalog, String schema, String table) {
            this(catalog, schema, table, null, false);
        }

        /** null if blank */
        public String getCatalog() {
            return StringUtils.isBlank(catalog) ? null : catalog;
        }

        /** null if blank */
        public String getSchemaNullIfBlank() {
            return StringUtils.isBlank(schema) ? null : schema;
        }

        /** This is the table name */
        public String getTable() {
            return table;
        }

        public boolean isTrueTable() {
            return isTrueTable;
        }

        public String getRemarks() {
            return remarks;
        }

        /**
         * Equality uses catalog, schema and table name only, ignoring remarks, isTrueTable and
         * type. This lets the comments map from getDatabricksCommentsOnTables be probed with a
         * freshly built SQLTable that has no remarks.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            SQLTable other = (SQLTable) obj;
            return Objects.equals(catalog, other.catalog)
                    && Objects.equals(schema, other.schema)
                    && Objects.equals(table, other.table);
        }

        @Override
        public int hashCode() {
            // Hashes only table and schema. This stays consistent with equals because equal tables
            // always share both values; tables differing only by catalog simply share a bucket.
            return Objects.hash(table, schema);
        }

        @Override
        public String toString() {
            // Produces <Table:cat.sch.tbl>, <Table:cat..tbl> when a catalog is set but the schema
            // is null, <Table:sch.tbl> without catalog, or <Table:tbl> when both are null.
            StringBuilder sb = new StringBuilder("<Table:");
            if (catalog != null) {
                sb.append(catalog)
                        .append(".")
                        .append(schema == null ? "" : schema)
                        .append(".");
            } else if (schema != null) {
                sb.append(schema).append(".");
            }
            sb.append(table);
            sb.append(">");
            return sb.toString();
        }
    }

    /**
     * Pairs the table exactly as the caller passed it with the columns listed for it.
     */
    public record SQLTableFields(SQLTable table, List<SQLField> fields) { }

    /**
     * Column description for the UI model: raw column name, the driver's TYPE_NAME, the name
     * quoted by the dialect, and the mapped type name. dssType stays null when the mapping in
     * tryAddDSSType failed.
     */
    @UIModel
    public static class SQLField {
        public String name;
        public String type;
        public String quotedName;
        public String dssType;
    }

    /**
     * Column labels defined by JDBC for the result sets of DatabaseMetaData.getTables, getSchemas,
     * getCatalogs and getColumns; TABLE_CATALOG is the label used by getSchemas, TABLE_CAT the one
     * used by the others.
     */
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_SCHEM = "TABLE_SCHEM";
    public static final String TABLE_CAT = "TABLE_CAT";
    public static final String TABLE_CATALOG = "TABLE_CATALOG";
    public static final String TABLE_TYPE = "TABLE_TYPE";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String TYPE_NAME = "TYPE_NAME";
    public static final String REMARKS = "REMARKS";

    private static final String DSS_VIEW_PREFIX = "DSSVIEW_";
    /**
     * The suffix length also reserves room in the length budget of
     * generatePrefixedSqlNameWithRandomSuffix, so names stay within the dialect's identifier
     * limit.
     */
    private static final int RANDOM_VIEW_SUFFIX_LENGTH = 5;
    private static final String TEMP_TABLE_PREFIX = "tmp_";
    private static final String SQL_CREDENTIALS_KEYWORD = "CREDENTIALS";
    /**
     * Matches the word CREDENTIALS in any letter case, followed by optional whitespace and an
     * opening parenthesis, so both credentials ( and CREDENTIALS( match. The leading word boundary
     * keeps it from matching inside a longer word ending in credentials.
     */
    private static final Pattern SQL_CREDENTIALS_OPENING = Pattern.compile(
            "\\b" + SQL_CREDENTIALS_KEYWORD + "\\s*\\(",
            Pattern.CASE_INSENSITIVE);
    /**
     * Becomes the whole exception message when a credentials clause is found but its parentheses
     * cannot be balanced, so none of the driver text is kept.
     */
    private static final String SENSITIVE_SQL_ERROR_MESSAGE = "JDBC driver failed while executing the statement; driver error details were omitted because they may contain sensitive SQL";

    private static final String FABRIC_WAREHOUSE_TRANSACT_RETRY_TIMEOUT_SEC_KEY = "dku.sql.utils.fabric.transactRetryTimeoutSec";
    private static final int FABRIC_WAREHOUSE_TRANSACT_DEFAULT_RETRY_TIMEOUT_SEC = 60;
    /**
     * Read once when the class is initialised, so later changes to the parameter are not seen
     * here. It bounds the total retry time of listTablesForSQLServer, 60 seconds by default.
     */
    private static final int FABRIC_WAREHOUSE_TRANSACT_RETRY_TIMEOUT_SEC = DKUApp.getParams().getIntParam(FABRIC_WAREHOUSE_TRANSACT_RETRY_TIMEOUT_SEC_KEY, FABRIC_WAREHOUSE_TRANSACT_DEFAULT_RETRY_TIMEOUT_SEC);

    /**
     * Best-effort rollback and close. A null wrapper is ignored, and any exception is logged as a
     * warning and swallowed, so the method can run in cleanup code without hiding an earlier
     * error.
     */
    public static void unsafeRollbackAndClose(SQLConnectionWrapper conn) {
        if (conn != null)
            try {
                conn.rollbackAndClose();
            } catch (Exception e) {
                logger.warn("Could not safely close SQL connection " + conn, e);
            }
    }

    /**
     * Replaces each ${name} placeholder with the id of the partition's value for dimension name.
     * For example, WHERE country = '${country}' with country=FR becomes WHERE country = 'FR'. An
     * unknown dimension throws instead of leaving the placeholder, and values are inserted as-is
     * with no quoting added.
     */
    public static String getQueryForPartition(String query, final Partition partition) {
        StrSubstitutor str = new StrSubstitutor(new StrLookup() {
            @Override
            public String lookup(String s) {
                DimensionValue value = partition.getDimensionValues().get(s);
                if (value == null) {
                    throw ErrorContext.iaef("Dataset not partitioned by dimension : %s", s);
                }
                return value.id();
            }
        });
        return str.replace(query);
    }

    /**
     * Returns a catalog/schema pair wrapped in an SQLTable whose table name is null. The inputs
     * come back unchanged, and unexpanded, unless the connection sets
     * useConnectionLevelCatalogAndSchemaForJDBCMetadataTableCheck and at least one of them is
     * blank. In that case blanks are filled from connection defaults and ${...} variables are
     * expanded in the project context, or in the global one when projectKey is null. Example:
     * SNOWFLAKE with catalog DB, a blank schema and no default schema yields (DB, PUBLIC).
     */
    public static SQLTable resolveAndExpandSQLCatalogAndSchema(SQLConnectionData connData, String projectKey, String catalog, String schema) {
        if (!connData.getConnection().getParams().useConnectionLevelCatalogAndSchemaForJDBCMetadataTableCheck || !(StringUtils.isBlank(catalog) || StringUtils.isBlank(schema))) {
            return new SQLTable(catalog, schema, null);
        }
        // If either schema or catalog are blank, fall back to default before requesting table metadata
        catalog = resolveCatalogFromConnectionDefault(connData, catalog);
        schema = resolveSchemaFromConnectionDefault(connData, schema);
        // When the defaults still leave both values blank there is nothing to expand, so the
        // variables service is not looked up.
        if (StringUtils.isBlank(catalog) && StringUtils.isBlank(schema)) {
            return new SQLTable(catalog, schema, null);
        }
        // Expand variables
        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = projectKey != null ? vs.getForProject(projectKey) : vs.getForGlobal();
        catalog = vc.expand(catalog);
        schema = vc.expand(schema);
        return new SQLTable(catalog, schema, null);
    }

    /**
     * Lists tables matching the given catalog, schema and name, and requires exactly one result:
     * zero matches throw, and so do several. For SNOWFLAKE connections with case-insensitive
     * identifiers, the several-match message points at that setting.
     */
    public static SQLTable getTableMetadata(SQLConnectionData connData, SQLConnectionWrapper conn, String catalog, String schema, String table) throws Exception {
        String catalogForListing = catalog;
        String schemaForListing = schema;
        String tableForListing = table;
        if (connData.getDialect() instanceof RedshiftSQLDialect) {
            // Redshift identifiers are searched in lower case
            catalogForListing = RedshiftSQLDialect.toLowerCase(catalogForListing);
            schemaForListing = RedshiftSQLDialect.toLowerCase(schemaForListing);
            tableForListing = RedshiftSQLDialect.toLowerCase(tableForListing);
        }
        // Only the copies used for listing are lower-cased; the original arguments are not used
        // again in this method.
        List<SQLTable> tables = listTables(connData, conn, catalogForListing, schemaForListing, tableForListing, connData.getDialect());
        if (tables.size() > 1) {
            if (SQLUtils.isSnowflakeWithCaseInsensitiveIdentifiers(connData)) {
                throw new Exception("Multiples tables were found when trying to get table. The value of 'Case insensitive identifiers' may be incorrect.");
            }
            throw new Exception("Multiples tables were found when trying to get table");
        }
        if (tables.isEmpty()) {
            throw new Exception("No table found for the information provided");
        }
        return tables.get(0);
    }

    /**
     * Lists every table of the catalog/schema by passing a null table-name filter.
     */
    public static List<SQLTable> listTables(@Nullable SQLConnectionData connData, SQLConnectionWrapper conn, @Nullable String catalog, @Nullable String schema, SQLDialect dialect) throws SQLException, IOException, InterruptedException {
        return listTables(connData, conn, catalog, schema, null, dialect);
    }

    /**
     * Main table listing on an open connection. It enforces the connection properties that require
     * a catalog or schema to be chosen first, fills a null catalog, and asks the dialect which
     * table types to include. SQLSERVER, SYNAPSE and FABRICWAREHOUSE then go to
     * listTablesForSQLServer; all other types go to the private listing, with an uppercase first
     * attempt for case-insensitive SNOWFLAKE. connData may be null: the property checks then read
     * an empty Params and no type-specific branch applies.
     */
    public static List<SQLTable> listTables(@Nullable SQLConnectionData connData, SQLConnectionWrapper conn, @Nullable String catalog, @Nullable String schema, @Nullable String tableName, SQLDialect dialect) throws SQLException, IOException, InterruptedException {
        if (connectionRequiresCatalogSelectionBeforeListingTables(connData) && StringUtils.isBlank(catalog)) {
            throw new IllegalArgumentException("Selecting a database/catalog is mandatory before listing tables");
        }
        if (connectionRequiresSchemaSelectionBeforeListingTables(connData) && StringUtils.isBlank(schema)) {
            throw new IllegalArgumentException("Selecting a schema is mandatory before listing tables");
        }
        SQLConnectionType connectionType = connData != null ? connData.getType() : null;

        // MySQL does not support catalogs but uses a "database" connection field: fetching that field
        if (catalog == null) {
            if (connectionType == SQLConnectionType.MYSQL) {
                catalog = ((MySQLConnection)connData.getConnection()).params.db;
            } else {
                catalog = getFilteringCatalogToListSchemas(connData);
            }
        }
        String[] tableTypes = dialect.getTableTypes(connData, GetTableTypesReason.LIST_FOR_EXPLORER).toArray(new String[0]);

        if (connectionType == SQLConnectionType.SQLSERVER
                || connectionType == SQLConnectionType.SYNAPSE
                || connectionType == SQLConnectionType.FABRICWAREHOUSE) {
            return listTablesForSQLServer(connData,
                                          conn,
                                          catalog,
                                          schema,
                                          tableName,
                                          tableTypes);
        } else {
            // A catalog-aware listing reads TABLE_CAT for each row; otherwise every row gets a
            // null catalog. A JDBC connection can switch this on through supportsBrowsingCatalogs
            // even when the dialect is not catalog-aware, but it cannot switch it off.
            boolean listingIsCatalogAware = dialect.isCatalogAware();
            if (connectionType == SQLConnectionType.JDBC) {
                JdbcConnection connection = (JdbcConnection) connData.getConnection();
                listingIsCatalogAware |= connection.params.supportsBrowsingCatalogs;
            }
            if (isSnowflakeWithCaseInsensitiveIdentifiers(connData)) {
                // Snowflake is case-insensitive here so we first try with uppercase identifiers
                // and fall back to the original ones if no match is found with uppercase identifiers
                List<SQLTable> tables = listTables(connData, conn, upperCaseidentifier(catalog), upperCaseidentifier(schema), upperCaseidentifier(tableName), tableTypes, listingIsCatalogAware);
                // A non-empty uppercase result is returned as is. An empty one costs a second
                // metadata call with the original identifiers.
                if (!tables.isEmpty()) {
                    return tables;
                } else {
                    logger.info("No Snowflake table found with uppercased identifiers, retrying with the original identifiers");
                }
            }
            return listTables(connData, conn, catalog, schema, tableName, tableTypes, listingIsCatalogAware);
        }
    }

    /**
     * True only for a non-null SNOWFLAKE connection whose params set caseInsensitiveIdentifiers.
     * The null check is what lets the listing entry points accept a null connData.
     */
    private static boolean isSnowflakeWithCaseInsensitiveIdentifiers(@Nullable SQLConnectionData connData) {
        return connData != null
                && connData.getType() == SQLConnectionType.SNOWFLAKE
                && ((SnowflakeConnection)connData.getConnection()).params.caseInsensitiveIdentifiers;
    }

    /**
     * Null stays null, so an unset filter remains unrestricted in getTables.
     */
    private static @Nullable String upperCaseidentifier(@Nullable String identifier) {
        return identifier == null ? null : identifier.toUpperCase(Locale.ROOT); // ROOT locale to avoid locale-dependent case mapping (e.g. Turkish dotted i)
    }

    /**
     * Azure detection costs one query per call through isSQLAzure. When that query fails, the
     * on-premises path is taken.
     */
    private static List<SQLTable> listTablesForSQLServer(SQLConnectionData connData,
                                                         SQLConnectionWrapper conn,
                                                         @Nullable String catalog,
                                                         @Nullable String schema,
                                                         @Nullable String tableName,
                                                         String[] tableTypes)
            throws SQLException, InterruptedException, IOException {
        /*
            On Azure, list with a single call (catalog-aware only for Fabric) and retry with backoff
            on snapshot isolation failures.
            On premises, list catalog by catalog.
        */
        List<SQLTable> tables = new ArrayList<>();
        if (isSQLAzure(conn)) {
            // The retry policy starts at 1000 ms, multiplies each wait by 2.0 up to 15000 ms, and
            // stops once its elapsed-time budget, the configured timeout in milliseconds, is
            // spent.
            BackOff backOff =
                BackOffStrategy.expBackOff(1000, 15000, 2.0,
                                           FABRIC_WAREHOUSE_TRANSACT_RETRY_TIMEOUT_SEC * 1000).build();
            boolean done = false;

            while (!done) {
                try {
                    tables = listTables(connData,
                                        conn,
                                        catalog,
                                        schema,
                                        tableName,
                                        tableTypes,
                                        connData.getType() == SQLConnectionType.FABRICWAREHOUSE);
                    done = true;
                } catch (SQLException e) {
                    long millis = backOff.nextBackOffMillis();
                    // Only snapshot-isolation failures are retried. Any other SQLException is
                    // rethrown unchanged, and so is a snapshot failure once the backoff returns a
                    // non-positive value because the budget is spent.
                    if (!e.getMessage().contains("Snapshot isolation transaction failed") || millis <= 0) {
                        throw e;
                    }
                    logger.info("Failed attempt to list tables because of a transaction isolation issue.");
                    // An interrupt during the wait propagates as InterruptedException and ends the
                    // retry loop.
                    Thread.sleep(millis);
                }
            }
        } else {
            tables = listTablesForSQLServerOnPrem(connData,
                                                  conn,
                                                  catalog,
                                                  schema,
                                                  tableName,
                                                  tableTypes);
        }
        return tables;
    }

    private static List<SQLTable> listTablesForSQLServerOnPrem(SQLConnectionData connData,
                                                               SQLConnectionWrapper conn,
                                                               String catalog,
                                                               String schema,
                                                               String tableName,
                                                               String[] tableTypes) throws SQLException {
        // Lists one catalog at a time and tags each row with the catalog it was listed under, not
        // with TABLE_CAT. A failure inside one catalog is logged and that catalog is skipped, so
        // the result can be partial. Only an SQLException outside the per-catalog block, such as
        // from getCatalogNames, reaches the outer catch, which falls back to one listing that is
        // not catalog-aware.
        List<SQLTable> result = new ArrayList<>();
        try {
            String schemaPattern = conn.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(schema);
            String tableNamePattern = conn.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(tableName);
            // A given catalog restricts the loop to that single name; a null catalog iterates
            // every catalog the server reports.
            for (String catalogName : catalog == null ? getCatalogNames(conn.getMetaData()) : Collections.singleton(catalog)) {
                SlowFailHang.run("DatabaseMetaData.getTables");
                try (ResultSet rs = conn.getMetaData().getTables(catalogName, schemaPattern, tableNamePattern, tableTypes)) {
                    while (rs.next()) {
                        SQLTable table = new SQLTable(catalogName, rs.getString(TABLE_SCHEM), rs.getString(TABLE_NAME), true);
                        table.type = getStringSafe(rs, TABLE_TYPE);
                        result.add(table);
                    }
                } catch (Exception e) {
                    // Let's not crash on inability to get some schema metadata
                    logger.warn("Unable to inspect catalog '" + catalogName + "', skipping.", e);
                }
            }
        } catch (SQLException e) {
            // Catalogs cannot be iterated: fall back to a single non catalog-aware listing
            logger.warn("Unable to iterate on all catalog. " +
                    "Fall-back to using a single call to getTables() with 'null' catalog.", e);
            result = listTables(connData, conn, catalog, schema, tableName, tableTypes, false);
        }
        return result;
    }

    /**
     * SQLTable -> Comment
     */
    public static Map<SQLTable, String> getDatabricksCommentsOnTables(SQLConnectionWrapper conn,
                                                                      String catalog,
                                                                      String schema,
                                                                      @Nullable String tableName) throws SQLException {
        // Reads table comments from system.information_schema.tables in a single query, narrowing
        // by catalog, schema and name with LIKE. A null, blank or lone % argument adds no clause,
        // so (main, %, null) filters on table_catalog only. Values are embedded with
        // Statement.enquoteLiteral, whose standard behaviour wraps them in single quotes and
        // doubles embedded quotes.
        Map<SQLTable, String> commentsByTable = new HashMap<>();
        Statement statement = conn.createStatement();
        StringBuilder informationSchemaSQL =
                new StringBuilder("SELECT table_catalog, table_schema, table_name, comment FROM system.information_schema.tables");

        boolean hasCatalog = catalog != null && !catalog.isBlank() && !catalog.equals("%");
        List<String> clauses = new ArrayList<>();
        if (hasCatalog) {
            clauses.add("table_catalog LIKE " + statement.enquoteLiteral(catalog));
        }

        boolean hasSchema = schema != null && !schema.isBlank() && !schema.equals("%");
        if (hasSchema) {
            clauses.add("table_schema LIKE " + statement.enquoteLiteral(schema));
        }

        boolean hasTableNamePattern = tableName != null && !tableName.isBlank() && !tableName.equals("%");
        if (hasTableNamePattern) {
            clauses.add("table_name LIKE " + statement.enquoteLiteral(tableName));
        }
        if (!clauses.isEmpty()) {
            informationSchemaSQL.append(" WHERE ").append(String.join(" AND ", clauses));
        }
        // The statement is created before the try and listed here as a resource, so it is closed
        // together with the result set on every exit from the block.
        try (statement; ResultSet rs = statement.executeQuery(informationSchemaSQL.toString())) {
            while (rs.next()) {
                SQLTable table = new SQLTable(rs.getString("table_catalog"),
                                              rs.getString("table_schema"),
                                              rs.getString("table_name"),
                                              rs.getString("comment"));
                commentsByTable.put(table, table.remarks);
            }
        }

        return commentsByTable;
    }

    /**
     * Reads the driver-specific remarks-reporting flag by reflection on the unwrapped connection.
     * It returns null for non-ORACLE connections or when the reflective call fails, and listTables
     * treats null as a signal to leave the flag alone.
     */
    public static Boolean getRemarksReportingForOracle(SQLConnectionWrapper conn) {
        if (conn.getConnectionData().getType() != SQLConnectionType.ORACLE) {
            return null;
        }
        try {
            Connection connectionUnsafe = conn.getConnectionUnsafe(true);
            return ReflectionUtils.invokeMethod(boolean.class, connectionUnsafe, "getRemarksReporting");
        } catch (ReflectiveOperationException e) {
            logger.debug("An error occurred while trying to get the remarks reporting for oracle connection" + e);
            return null;
        }
    }

    /**
     * Counterpart setter. It does nothing for other connection types and only logs at debug level
     * when reflection fails, so the flag may silently stay unchanged.
     */
    public static void setRemarksReportingForOracle(SQLConnectionWrapper conn, boolean remarksReporting) {
        if (conn.getConnectionData().getType() != SQLConnectionType.ORACLE) {
            return;
        }
        try {
            Connection connectionUnsafe = conn.getConnectionUnsafe(true);
            ReflectionUtils.invokeMethod(connectionUnsafe, "setRemarksReporting", remarksReporting);
        } catch (ReflectiveOperationException e) {
            logger.debug("An error occurred while trying to change remarks reporting for oracle connection" + e);
        }
    }

    private static List<SQLTable> listTables(@Nullable SQLConnectionData connData,
                                             SQLConnectionWrapper conn,
                                             @Nullable String origCatalog,
                                             @Nullable String origSchema,
                                             @Nullable String origTable,
                                             String[] tableTypes,
                                             boolean catalogAware)
        throws SQLException {
        // Runs one DatabaseMetaData.getTables call and builds SQLTable entries marked as true
        // tables. Remarks come from the REMARKS column, except on DATABRICKS with comment fetching
        // enabled, where they come from the information_schema map; a table missing from that map
        // gets null remarks. The dialect may replace each entry before type is set from
        // TABLE_TYPE.
        List<SQLTable> result = new ArrayList<>();

        logger.infoV("About to list tables conn=%s origCatalog=%s origSchema=%s origTable=%s tableTypes=%s",
                     conn.getDebugId(), origCatalog, origSchema, origTable, JSON.log(tableTypes));

        String schemaPattern = conn.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(origSchema);
        String tableNamePattern = conn.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(origTable);
        String catalog = origCatalog; // We keep it as is
        logger.infoV("Starting to list tables conn=%s catalog=%s schemaPattern=%s tablePattern=%s tableTypes=%s",
                     conn.getDebugId(), catalog, schemaPattern, tableNamePattern, JSON.log(tableTypes));
        // Comment retrieval can be disabled through a connection property
        boolean commentsFetchEnabled = getDKUPropertiesAsParams(connData).getBoolParam("dku.connection.sql.commentsFetchEnabled", true);
        Map<SQLTable, String> commentsByTable = new HashMap<>();
        if (commentsFetchEnabled && conn.getConnectionData().getType() == SQLConnectionType.DATABRICKS) {
            // A failing comment query does not stop the listing; it continues with an empty map,
            // which leaves DATABRICKS remarks null.
            try {
                commentsByTable = getDatabricksCommentsOnTables(conn, catalog, schemaPattern, tableNamePattern);
            } catch (SQLException e) {
                // Log the error and continue with comments unset for the tables
                logger.warn("Could not fetch table comments", e);
            }
        }
        // On ORACLE, remarks reporting is switched on for this listing only when it was off. The
        // finally block switches it back off, so the connection returns to its previous state even
        // if getTables throws.
        Boolean oracleRemarksReportingEnabled = getRemarksReportingForOracle(conn);
        if (commentsFetchEnabled && oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
            setRemarksReportingForOracle(conn, true);
        }

        SlowFailHang.run("DatabaseMetaData.getTables");
        // The catalog goes in unescaped while schema and table go in as escaped patterns, because
        // JDBC getTables treats only the latter two as search patterns.
        try (ResultSet rs = conn.getMetaData().getTables(catalog, schemaPattern, tableNamePattern, tableTypes)) {
            logger.debug("Got table listing ResultSet");
            while (rs.next()) {
                String tableCatalog = catalogAware ? getStringSafe(rs, TABLE_CAT) : null;
                String tableSchema = rs.getString(TABLE_SCHEM);
                String tableName = rs.getString(TABLE_NAME);
                String description = rs.getString(REMARKS);
                if (commentsFetchEnabled && conn.getConnectionData().getType() == SQLConnectionType.DATABRICKS) {
                    // The lookup key uses tableCatalog, which is null when the listing is not
                    // catalog-aware.
                    description = commentsByTable.get(new SQLTable(tableCatalog, tableSchema, tableName));
                }
                SQLTable sqlTable = new SQLTable(tableCatalog, tableSchema, tableName, description, true);
                // The dialect's returned object replaces sqlTable, so type is assigned afterwards
                // to land on the object that is added.
                sqlTable = conn.getConnectionData().getDialect().postProcessTableFoundThroughJDBCMetadataSearch(sqlTable);
                sqlTable.type = getStringSafe(rs, TABLE_TYPE);
                result.add(sqlTable);
            }
            logger.debugV("Done enumerating listing, found %d tables", result.size());
        } finally {
            if (commentsFetchEnabled && oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
                setRemarksReportingForOracle(conn, false);
            }
        }

        return result;
    }

    /**
     * Returns the single catalog that schema and table listings are limited to, which only
     * TREASUREDATA connections have. For a predefined region this is the fixed catalog td-presto;
     * for a CUSTOM or unset region it is the db parameter. A blank value becomes null, meaning no
     * filter.
     */
    public static String getFilteringCatalogToListSchemas(SQLConnectionData connData) {
        if (connData != null && connData.getType() == SQLConnectionType.TREASUREDATA) {
            TreasureDataConnection.Params params = (TreasureDataConnection.Params) connData.getConnection().getParams();
            String catalog = (params.region != null && params.region != TreasureDataConnection.TreasureDataRegion.CUSTOM) ? "td-presto" : params.db;
            return StringUtils.isNotBlank(catalog) ? catalog : null;
        }
        return null;
    }

    /**
     * JSON shape of one entry of the forcedCatalogsAndSchemasList property, for example
     * {"catalog": "c1", "schemas": ["s1", "s2"]}. schemas starts as an empty list, so an entry
     * without schemas contributes a catalog but no schema.
     */
    static class ForcedCatalogAndSchema {
        public String catalog;
        public List<String> schemas = new ArrayList<>();
    }

    /**
     * Concrete list type so that JSON.parse can bind the whole array of entries.
     */
    static class ForcedCatalogsAndSchemasList extends ArrayList<ForcedCatalogAndSchema> { }

    private static @Nullable List<String> getForcedCatalogsList(SQLConnectionData connData) {
        // The hierarchical property takes precedence over forcedCatalogsList. From
        // [{"catalog":"c1","schemas":["s1"]},{"catalog":"c1","schemas":["s2"]},{"catalog":"c2"}]
        // it returns [c1, c2]: catalog names in first-seen order without duplicates, including
        // catalogs with no schemas. Malformed JSON fails with IllegalArgumentException quoting the
        // property text, and null means neither property is set.
        Params p = getDKUPropertiesAsParams(connData);

        String forcedHierarchicalList = p.getParam("dku.connection.sql.forcedCatalogsAndSchemasList");
        if (StringUtils.isNotBlank(forcedHierarchicalList)) {
            try {
                logger.info("Using forced catalog and schema list.");
                ForcedCatalogsAndSchemasList fcl = JSON.parse(forcedHierarchicalList, ForcedCatalogsAndSchemasList.class);
                return fcl.stream().map(fc -> fc.catalog).distinct().collect(Collectors.toList());
            } catch (Exception e) {
                throw new IllegalArgumentException("Forced catalogs and schemas list is not valid JSON (" + forcedHierarchicalList + ")", e);
            }
        }

        String forcedCatalogsList = p.getParam("dku.connection.sql.forcedCatalogsList");
        if (StringUtils.isNotBlank(forcedCatalogsList)) {
            try {
                logger.info("Using forced catalog list.");
                return JSON.parse(forcedCatalogsList, JSON.StringList.class);
            } catch (Exception e) {
                throw new IllegalArgumentException("Forced catalogs list is not valid JSON (" + forcedCatalogsList + ")", e);
            }
        }
        return null;
    }

    private static @Nullable List<SQLSchema> getForcedCatalogsAndSchemasList(SQLConnectionData connData) {
        // Flattens the hierarchical property into one SQLSchema per catalog/schema pair, keeping
        // duplicates. The example entries above give (c1, s1) and (c1, s2), while c2 contributes
        // nothing. Returns null when the property is blank.
        Params p = getDKUPropertiesAsParams(connData);

        String forcedHierarchicalList = p.getParam("dku.connection.sql.forcedCatalogsAndSchemasList");
        if (StringUtils.isNotBlank(forcedHierarchicalList)) {
            try {
                logger.info("Using forced catalog and schema list.");
                ForcedCatalogsAndSchemasList fcl = JSON.parse(forcedHierarchicalList, ForcedCatalogsAndSchemasList.class);
                return fcl.stream().flatMap(fc -> fc.schemas.stream().map(s -> new SQLSchema(fc.catalog, s)))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                throw new IllegalArgumentException("Forced catalogs and schemas list is not valid JSON (" + forcedHierarchicalList + ")", e);
            }
        }

        return null;
    }

    private static @Nullable List<String> getForcedSchemasList(SQLConnectionData connData) {
        // Flat schema names from forcedSchemasList, returned as parsed without deduplication; null
        // when the property is unset.
        Params p = getDKUPropertiesAsParams(connData);

        String forcedSchemasList = p.getParam("dku.connection.sql.forcedSchemasList");
        if (StringUtils.isNotBlank(forcedSchemasList)) {
            try {
                logger.info("Using forced schema list.");
                return JSON.parse(forcedSchemasList, JSON.StringList.class);
            } catch (Exception e) {
                throw new IllegalArgumentException("Forced schemas list is not valid JSON (" + forcedSchemasList + ")", e);
            }
        }
        return null;
    }

    private static boolean connectionRequiresCatalogSelectionBeforeListingTables(@Nullable SQLConnectionData connData) {
        // Both flags default to false; with a null connData they read an empty Params and so stay
        // false.
        return getDKUPropertiesAsParams(connData).getBoolParam("dku.connection.sql.requiresCatalogSelectionBeforeListingTables", false);
    }

    private static boolean connectionRequiresSchemaSelectionBeforeListingTables(@Nullable SQLConnectionData connData) {
        return getDKUPropertiesAsParams(connData).getBoolParam("dku.connection.sql.requiresSchemaSelectionBeforeListingTables", false);
    }

    public static @NonNull List<String> listCatalogs(SQLConnectionData connData, AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException, InterruptedException {
        // A configured forced catalog list is returned without opening any connection. Otherwise a
        // connection is opened for the auth context and project, its catalogs are read, and it is
        // closed.
        logger.debug("Listing catalogs on " + connData.getConnection().name);

        //  Option to bypass DB metadata when impersonated user is too restricted to get meaningful information
        List<String> forcedCatalogsList = getForcedCatalogsList(connData);
        if (forcedCatalogsList != null) {
            return forcedCatalogsList;
        }

        try (SQLConnectionWrapper sqlConn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            return getCatalogNames(sqlConn.getMetaData());
        }
    }

    public static List<String> listSchemasCatalogUnaware(SQLConnectionData connData, AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException, InterruptedException {
        // Uses only the flat forcedSchemasList as a shortcut; the hierarchical property is not
        // consulted here, unlike listSchemasForCatalog.
        logger.debug("Listing schemas on " + connData.getConnection().name);

        //  Option to bypass DB metadata when impersonated user is too restricted to get meaningful information
        List<String> forcedSchemasList = getForcedSchemasList(connData);
        if (forcedSchemasList != null) {
            return forcedSchemasList;
        }
        try (SQLConnectionWrapper sqlConn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            return listSchemasCatalogUnaware(sqlConn);
        }
    }

    public static List<String> listSchemasCatalogUnaware(SQLConnectionWrapper sqlConn) throws SQLException {
        List<String> schemas = new ArrayList<>();
        // Lists all schemas in one getSchemas call. For a connection with a filtering catalog, it
        // keeps only rows whose TABLE_CATALOG equals that catalog. getStringSafe returns null when
        // the column is missing, and null matches only when no filter applies.
        try (ResultSet rs = sqlConn.getMetaData().getSchemas()) {
            String filteringCatalog = getFilteringCatalogToListSchemas(sqlConn.getConnectionData());
            while (rs.next()) {
                if (filteringCatalog == null || filteringCatalog.equals(getStringSafe(rs, TABLE_CATALOG))) {
                    schemas.add(rs.getString(TABLE_SCHEM));
                }
            }
        }
        return schemas;
    }

    public static List<String> listSchemasForCatalog(SQLConnectionData connData, AuthCtx authCtx, String projectKey, final @Nullable String catalog) throws SQLException, DKUSecurityException, InterruptedException {
        //  Option to bypass DB metadata when impersonated user is too restricted to get meaningful information
        if (catalog == null) {
            List<SQLSchema> forcedSchemasFromHierarchical = getForcedCatalogsAndSchemasList(connData);
            if (forcedSchemasFromHierarchical != null) {
                return forcedSchemasFromHierarchical.stream()
                        .map(SQLSchema::getSchema)
                        .distinct()
                        .collect(Collectors.toList());
            }
            List<String> forcedSchemas = getForcedSchemasList(connData);
            if (forcedSchemas != null) {
                return forcedSchemas;
            }
        } else {
            List<SQLSchema> forcedSchemasFromHierarchical = getForcedCatalogsAndSchemasList(connData);
            if (forcedSchemasFromHierarchical != null) {
                return forcedSchemasFromHierarchical.stream()
                        .filter(s -> catalog.equals(s.catalog))
                        .map(SQLSchema::getSchema)
                        .collect(Collectors.toList());
            }
        }

        try (SQLConnectionWrapper sqlConn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            SQLConnectionType connectionType = connData.getType();
            if (catalog != null
                    || (connectionType != SQLConnectionType.SQLSERVER
                        && connectionType != SQLConnectionType.SYNAPSE
                        && connectionType != SQLConnectionType.FABRICWAREHOUSE)) {
                return listSchemasForCatalogInternal(sqlConn, catalog);
            } else {
                try {
                    List<SQLSchema> sqlSchemaList = listSchemasWithCatalogsForSQLServer(sqlConn);
                    return sqlSchemaList.stream().map(SQLSchema::getSchema).collect(Collectors.toList());
                } catch (SQLException e) {
                    logger.warn("Unable to iterate on all catalog. Fall-back to using a single call to listSchemasWithCatalogs().", e);
                    return listSchemasForCatalogInternal(sqlConn, catalog);
                }
            }
        }
    }

    private static List<String> listSchemasForCatalogInternal(SQLConnectionWrapper sqlConn, String catalog) throws SQLException {
        // A null catalog is replaced by the filtering catalog, itself null except on TREASUREDATA;
        // getSchemas with a null catalog then does not narrow by catalog.
        List<String> schemas = new ArrayList<>();
        if (catalog == null) {
            catalog = getFilteringCatalogToListSchemas(sqlConn.getConnectionData());
        }
        try (ResultSet rs = sqlConn.getMetaData().getSchemas(catalog, null)) {
            while (rs.next()) {
                schemas.add(rs.getString(TABLE_SCHEM));
            }
        }
        return schemas;
    }

    public static List<SQLSchema> listSchemasWithCatalogs(SQLConnectionData connData, AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException, InterruptedException {
        //  Option to bypass DB metadata when impersonated user is too restricted to get meaningful information
        List<SQLSchema> forcedResponse = getForcedCatalogsAndSchemasList(connData);
        if (forcedResponse != null) {
            return forcedResponse;
        }
        List<String> forcedCatalogs = getForcedCatalogsList(connData);
        if (forcedCatalogs != null) {
            List<SQLSchema> schemasResponse = new ArrayList<>();
            try (SQLConnectionWrapper sqlConn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
                for (String catalog: forcedCatalogs) {
                    List<String> schemas = listSchemasForCatalogInternal(sqlConn, catalog);
                    schemas.stream().forEach(s -> schemasResponse.add(new SQLSchema(catalog, s)));
                }
            }
            return schemasResponse;
        }

        try (SQLConnectionWrapper sqlConn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            if (connData.getType() != SQLConnectionType.SQLSERVER
                    && connData.getType() != SQLConnectionType.SYNAPSE
                    && connData.getType() != SQLConnectionType.FABRICWAREHOUSE) {
                return listSchemasWithCatalogsInternal(sqlConn);
            } else {
                try {
                    return listSchemasWithCatalogsForSQLServer(sqlConn);
                } catch (SQLException e) {
                    logger.warn("Unable to iterate on all catalog. Fall-back to using a single call to listSchemasWithCatalogs().", e);
                    return listSchemasWithCatalogsInternal(sqlConn);
                }
            }
        }
    }

    @VisibleForTesting
    protected static List<SQLSchema> listSchemasWithCatalogsInternal(SQLConnectionWrapper sqlConn) throws SQLException {
        // Single getSchemas call that pairs each schema with TABLE_CATALOG when the driver
        // supplies it, or null otherwise, and filters on the filtering catalog like
        // listSchemasCatalogUnaware.
        List<SQLSchema> schemas = new ArrayList<>();
        try (ResultSet rs = sqlConn.getMetaData().getSchemas()) {
            String filteringCatalog = getFilteringCatalogToListSchemas(sqlConn.getConnectionData());
            while (rs.next()) {
                String catalog = getStringSafe(rs, TABLE_CATALOG);
                String schema = rs.getString(TABLE_SCHEM);
                if (filteringCatalog == null || filteringCatalog.equals(catalog)) {
                    schemas.add(new SQLSchema(catalog, schema));
                }
            }
        }

        return schemas;
    }

    // On Azure (except Fabric), all schemas are listed in a single call without catalog;
    // otherwise, schemas are listed catalog by catalog.
    private static List<SQLSchema> listSchemasWithCatalogsForSQLServer(SQLConnectionWrapper sqlConn) throws SQLException {
        // On Azure every schema gets a null catalog; on premises and on FABRICWAREHOUSE each
        // schema carries the catalog it was listed from. Unlike table listing, an error in one
        // catalog is not skipped here but propagates, which lets callers fall back to a single
        // call.
        List<SQLSchema> schemas = new ArrayList<>();
        DatabaseMetaData metaData = sqlConn.getMetaData();
        if (sqlConn.getConnectionData().getType() != SQLConnectionType.FABRICWAREHOUSE && isSQLAzure(sqlConn)) {
            try (ResultSet rs = metaData.getSchemas()) {
                while (rs.next()) {
                    String schema = rs.getString(TABLE_SCHEM);
                    schemas.add(new SQLSchema(null, schema));
                }
            }
        } else {
            for (String catalogName : getCatalogNames(metaData)) {
                try (ResultSet rs = metaData.getSchemas(catalogName, null)) {
                    while (rs.next()) {
                        String schema = rs.getString(TABLE_SCHEM);
                        schemas.add(new SQLSchema(catalogName, schema));
                    }
                }
            }
        }

        return schemas;
    }

    private static boolean isSQLAzure(SQLConnectionWrapper sqlConn) throws SQLException {
        // Queries SERVERPROPERTY('Edition') and looks for azure in the answer, ignoring case. A
        // missing row, a null edition, or any SQLException (which is logged) all count as not
        // Azure.
        try (PreparedStatement preparedStatement = sqlConn.prepareStatement("SELECT SERVERPROPERTY('Edition')")) {
            if (preparedStatement.execute()) {
                try (ResultSet resultSet = preparedStatement.getResultSet()) {
                    if (resultSet.next()) {
                        String edition = resultSet.getString(1);
                        return edition != null && edition.toLowerCase().contains("azure");
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Unable to retrieve SQL Server edition", e);
        }

        return false;
    }

    public static List<SQLTable> listTables(SQLConnectionData sqlData, AuthCtx authCtx, String projectKey, @Nullable String catalog, @Nullable String schema) throws SQLException, IOException, DKUSecurityException, InterruptedException {
        // Opens a connection for the auth context and project, lists with the connection data's
        // own dialect, and closes the connection when done.
        try (SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(sqlData, authCtx, projectKey)) {
            return listTables(sqlData, jdbcConn, catalog, schema, sqlData.getDialect());
        }
    }

    /**
     * Answers whether a table exists by listing the catalog metadata.
     * The schema / table have to match exactly the ones found in the metadata, any space-trimming / marker-dealing has to be taken care of.
     */
    public static boolean checkTableExistenceWithMetadata(SQLConnectionData connData, SQLConnectionWrapper conn, SQLDialect dialect, String catalog, String schema, String table) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        // Blank catalog and schema become null, which getTables treats as no restriction; a table
        // of that name in any schema then counts as existing.
        schema = StringUtils.defaultIfBlank(schema, null);
        catalog = StringUtils.defaultIfBlank(catalog, null);

        List<String> tableTypes = dialect.getTableTypes(connData, GetTableTypesReason.TABLE_EXISTS);

        String schemaPattern = dialect.escapeSchemaOrTableNameForJDBCMetadataQuerying(schema);
        String tablePattern = dialect.escapeSchemaOrTableNameForJDBCMetadataQuerying(table);

        // The dialect may rewrite the already escaped schema pattern. The catalog is never escaped
        // because getTables does not treat it as a pattern.
        schemaPattern = dialect.postProcessSchemaPatternForJDBCMetadataSearch(schemaPattern);
        logger.debugV("Checking if table exists by querying meta: catalog=%s schemaPattern=%s tablePattern=%s types=%s",
                      catalog, schemaPattern, tablePattern, JSON.log(tableTypes));
        SlowFailHang.run("DatabaseMetaData.getTables");
        if (isSnowflakeWithCaseInsensitiveIdentifiers(connData)) {
            // Snowflake is case-insensitive when identifiers are unquoted
            // so we first check with uppercase identifiers
            try (ResultSet rs = meta.getTables(upperCaseidentifier(catalog),
                                               upperCaseidentifier(schemaPattern),
                                               upperCaseidentifier(tablePattern),
                                               tableTypes.toArray(new String[]{}))) {
                // One matching row is enough. The found names are only logged, and a failure while
                // reading them still counts as found.
                if (rs.next()) {
                    try {
                        logger.infoV("Table %s.%s.%s exists (found as %s.%s.%s)",
                                     catalog, schema, table,
                                     rs.getString(TABLE_CAT),
                                     rs.getString(TABLE_SCHEM),
                                     rs.getString(TABLE_NAME));
                    } catch (Exception e) {
                        logger.infoV("Table %s.%s.%s exists (failed to print found details: %s)",
                                     catalog, schema, table,
                                     ExceptionUtils.getMessageWithCauses(e));
                    }
                    return true;
                } else {
                    logger.infoV("Table %s.%s.%s does not exist with uppercased identifiers", catalog, schema, table);
                }
            }
        }

        // Lookup with the identifiers as given; on case-insensitive SNOWFLAKE it runs only after
        // the uppercase lookup found nothing.
        try (ResultSet rs = meta.getTables(catalog, schemaPattern, tablePattern, tableTypes.toArray(new String[]{}))) {
            if (rs.next()) {
                try {
                    logger.infoV("Table %s.%s.%s exists (found as %s.%s.%s)",
                                 catalog, schema, table,
                                 rs.getString(TABLE_CAT),
                                 rs.getString(TABLE_SCHEM),
                                 rs.getString(TABLE_NAME));
                } catch (Exception e) {
                    logger.infoV("Table %s.%s.%s exists (failed to print found details: %s)",
                                 catalog, schema, table,
                                 ExceptionUtils.getMessageWithCauses(e));
                }
                return true;
            } else {
                logger.infoV("Table %s.%s.%s does not exist", catalog, schema, table);
                return false;
            }
        }
    }

    private static List<SQLField> listFields(SQLConnectionData sqlData, SQLConnectionWrapper conn, SQLTable sqlTable) throws SQLException {
        // Lists the columns of one table through getColumns with escaped patterns and % to match
        // every column. On ORACLE a blank schema is replaced by the metadata user name before the
        // lookup. The catalog comes through the null-if-blank getter, while the schema field is
        // read raw.
        String schema = sqlTable.schema;
        SQLDialect dialect = sqlData.getDialect();
        List<SQLField> ret = new ArrayList<>();
        DatabaseMetaData meta = conn.getMetaData();
        if (StringUtils.isBlank(schema) && sqlData.getType() == SQLConnectionType.ORACLE) {
            schema = meta.getUserName();
            logger.info("tableExists: schema not specified, using default " + schema);
        }
        String tablePattern = sqlData.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(sqlTable.table);
        String schemaPattern = sqlData.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(schema);
        try (ResultSet rs  = meta.getColumns(sqlTable.getCatalog(), schemaPattern, tablePattern, "%")){
            while (rs.next()) {
                SQLField f = new SQLField();
                f.name = rs.getString(COLUMN_NAME);
                f.type = rs.getString(TYPE_NAME);
                f.quotedName = dialect.quoteIdentifier(f.name);
                tryAddDSSType(f, rs, dialect);
                ret.add(f);
            }
        }
        return ret;
    }

    private static void tryAddDSSType(SQLField field, ResultSet rs, SQLDialect dialect) {
        // Maps one getColumns row using the standard JDBC positions: 5 DATA_TYPE, 6 TYPE_NAME, 7
        // COLUMN_SIZE and 9 DECIMAL_DIGITS. ARRAY maps directly; other types go through the
        // dialect with temporal values read as-is. Scale is read as text so that a null
        // DECIMAL_DIGITS becomes 0: a numeric column of size 10 with null scale maps with
        // precision 10 and scale 0. An SQLException only logs and leaves dssType null.
        try {
            // Column indexes are the ones of DatabaseMetaData.getColumns()
            int sqlType = rs.getInt(5);
            if (sqlType == Types.ARRAY) {
                field.dssType = Type.ARRAY.getName();
            } else {
                String sqlTypeName = rs.getString(6);
                int sqlPrecision = rs.getInt(7);
                String sqlScaleStr = rs.getString(9);
                int sqlScale = StringUtils.isBlank(sqlScaleStr) ? 0 : Integer.parseInt(sqlScaleStr);

                SchemaColumn schemaCol = dialect.fromSQLType(field.name, sqlType, sqlTypeName, sqlPrecision, sqlScale, ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS);
                field.dssType = schemaCol.getType().getName();
            }
        } catch(SQLException e) {
            logger.warn("Failed to retrieve dss type for field " + field.name, e);
        }
    }

    public static List<SQLTableFields> listFields(SQLConnectionData sqlData, List<SQLTable> tables, AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException, InterruptedException {
        // Uses one connection for every table, wrapped by ShortTaskExecutor.closeLater. Each
        // table's blank catalog and schema are filled from connection defaults before listing, but
        // the result records the table as passed in, so entries match the caller's request. A
        // table with no columns found gets an empty field list.
        List<SQLTableFields> ret = new ArrayList<>();
        try (CloseableLater<SQLConnectionWrapper> jdbcConn = ShortTaskExecutor.closeLater(SQLConnectionProvider.newConnection(sqlData, authCtx, projectKey))) {
            for (SQLTable table: tables) {
                SQLTable resolvedTable = resolveTableFromConnectionDefaults(sqlData, table);
                ret.add(new SQLTableFields(table, listFields(sqlData, jdbcConn.get(), resolvedTable)));
            }
            return ret;
        }
    }

    /**
     * The overloads fill in defaults: the display text equals the executed SQL, compute usage is
     * reported only when asked, and warnings go to a fresh InfoMessages that the caller never
     * sees.
     */
    public static void safeExec(SQLConnectionWrapper conn, String sql) throws SQLException {
        safeExec(conn, sql, sql, false, new InfoMessages());
    }

    public static void safeExec(SQLConnectionWrapper conn, String sql,
                                boolean reportCRU) throws SQLException {
        safeExec(conn, sql, sql, reportCRU, new InfoMessages());
    }

    public static void safeExec(SQLConnectionWrapper conn, String sql,
                                String displaySql, boolean reportCRU) throws SQLException {
        safeExec(conn, sql, displaySql, reportCRU, new InfoMessages());
    }

    public static void safeExec(SQLConnectionWrapper conn, String sql,
                                InfoMessages messages) throws SQLException {
        safeExec(conn, sql, sql, false, messages);
    }

    public static void safeExec(SQLConnectionWrapper conn, String sql,
                                boolean reportCRU, InfoMessages messages) throws SQLException {
        safeExec(conn, sql, sql, reportCRU, messages);
    }

    /**
     * @param reportCRU whether to report the compute resource usage of the query
     */
    public static void safeExec(SQLConnectionWrapper conn, String sql,
                                String displaySql, boolean reportCRU,
                                InfoMessages messages) throws SQLException {
        // A blank displaySql falls back to sql, so the display text is what reaches the log and
        // the compute-usage record while sql is what runs. Warnings not filtered by the dialect
        // are added to messages with WARN_SQL_QUERY. Resources close in reverse order, so the
        // usage tracker closes before the statement, also when execution throws.
        String loggableSql = StringUtils.defaultIfBlank(displaySql, sql);
        logger.info("Executing statement: " + loggableSql);
        SQLDialect dialect = conn.getDialect();
        try (Statement statement = conn.createStatement();
             ComputeResourceUsage cru = SQLComputeResourceUsage.startSQLQuery(conn, loggableSql, reportCRU)) {
            statement.execute(sql);
            for (String warning : getWarningMessages(dialect, statement)) {
                messages.withWarning(RecipeCodes.WARN_SQL_QUERY, warning);
            }
            logger.info("Statement done");
        }
    }

    /**
     * Executes the SQL on the given statement.
     * @param reportCRU whether to report the compute resource usage of the query
     */
    public static void execute(SQLConnectionWrapper conn, Statement statement, String sql, boolean reportCRU) throws SQLException{
        execute(conn, statement, sql, sql, reportCRU, false);
    }

    public static void execute(SQLConnectionWrapper conn, Statement statement, String sql,
                               String sqlToDisplay, boolean reportCRU, boolean doLog) throws SQLException{
        // Runs sql on the caller's statement, which stays open afterwards; logging is opt-in and
        // shows the display text. When the display text differs from sql and the driver error
        // mentions a CREDENTIALS( clause, the exception is rebuilt with the clause masked. The
        // rebuilt exception keeps SQLState, error code and the original stack frames, but does not
        // attach the original as a cause. Every other error is rethrown unchanged.
        String loggableSql = StringUtils.defaultIfBlank(sqlToDisplay, sql);
        if (doLog) {
            logger.info("Executing statement:");
            logger.info(loggableSql);
        }
        try (ComputeResourceUsage cru = SQLComputeResourceUsage.startSQLQuery(conn, loggableSql, reportCRU)) {
            statement.execute(sql);
        } catch (SQLException e) {
            if (!sql.equals(loggableSql) && hasDatabricksLikeCredentialsClause(e.getMessage())) {
                logger.warn("Redacting credentials from a JDBC exception");
                String redactedMessage = redactDatabricksLikeCredentialsClause(e.getMessage());
                if (redactedMessage == null) {
                    // Do not leak the exception message if the credentials clause
                    // could not be redacted
                    redactedMessage = SENSITIVE_SQL_ERROR_MESSAGE;
                }
                // SQLState and the vendor error code are kept, so callers that branch on them
                // behave as they would with the driver's exception.
                SQLException redactedException = new SQLException(redactedMessage, e.getSQLState(),
                        e.getErrorCode());
                // Reuse the stack trace of the original exception;
                // the frames of the caller of this method will not be part of this stack trace.
                redactedException.setStackTrace(e.getStackTrace());
                throw redactedException;
            }
            throw e;
        }
    }

    private static boolean hasDatabricksLikeCredentialsClause(@Nullable String message) {
        if (message == null) {
            return false;
        }
        return SQL_CREDENTIALS_OPENING.matcher(message).find();
    }

    static @Nullable String redactDatabricksLikeCredentialsClause(@Nullable String message) {
        // Masks the first CREDENTIALS(...) clause by scanning from its opening parenthesis and
        // counting depth until the depth returns to zero, so nested parentheses stay inside the
        // mask. Example: near credentials (a (b)) AS t reaches depth 1, 2, 1 and then 0 at the
        // last parenthesis, becoming near CREDENTIALS ( *** ) AS t. The keyword is rewritten in
        // upper case whatever its original case. Null input, no match or unbalanced parentheses
        // return null.
        if (message == null) {
            return null;
        }
        Matcher matcher = SQL_CREDENTIALS_OPENING.matcher(message);
        if (!matcher.find()) {
            return null;
        }
        int credentialsStart = matcher.start();
        int openingParenthesis = matcher.end() - 1;
        int parenthesisDepth = 0;
        for (int i = openingParenthesis; i < message.length(); i++) {
            char character = message.charAt(i);
            if (character == '(') {
                parenthesisDepth++;
            } else if (character == ')') {
                parenthesisDepth--;
                if (parenthesisDepth == 0) {
                    // Hide everything between the parentheses
                    return message.substring(0, credentialsStart) + SQL_CREDENTIALS_KEYWORD + " ( *** )"
                            + message.substring(i + 1);
                }
            }
        }
        // Get here if parentheses are malformed
        return null;
    }

    /**
     * The overloads default reportCRU to false and send warnings to a fresh InfoMessages that is
     * not returned.
     */
    public static void safeSplitAndExec(SQLDialect dialect, SQLConnectionWrapper conn, String sql) throws SQLException {
        safeSplitAndExec(dialect, conn, sql, false, new InfoMessages());
    }

    public static void safeSplitAndExec(SQLDialect dialect, SQLConnectionWrapper conn, String sql,
                                        boolean reportCRU) throws SQLException {
        safeSplitAndExec(dialect, conn, sql, reportCRU, new InfoMessages());
    }

    public static void safeSplitAndExec(SQLDialect dialect, SQLConnectionWrapper conn, String sql,
                                        InfoMessages messages) throws SQLException {
        safeSplitAndExec(dialect, conn, sql, false, messages);
    }

    public static void safeSplitAndExec(SQLDialect dialect, SQLConnectionWrapper conn, String sql,
                                        boolean reportCRU, InfoMessages messages) throws SQLException {
        // Splits the script with the dialect's splitter and runs the pieces in order on one
        // Statement; the first failure propagates, so later pieces never run. Each piece gets its
        // own usage record, labelled with the whole script text. Warnings are read after every
        // piece, and because JDBC clears a statement's warnings when it runs again, each read sees
        // only that piece's warnings.
        logger.info("Executing statements: " + sql);
        Splitter splitter = dialect.getSplitter();
        String[] statementSqls = splitter.split(sql);
        try (Statement statement = conn.createStatement()) {
            for (String statementSql: statementSqls) {
                logger.info("Executing statement: " + statementSql);
                try (ComputeResourceUsage cru = SQLComputeResourceUsage.startSQLQuery(conn, sql, reportCRU)) {
                    statement.execute(statementSql);
                }
                for (String warning : getWarningMessages(dialect, statement)) {
                    messages.withWarning(RecipeCodes.WARN_SQL_QUERY, warning);
                }
                logger.info("Statement done");
            }
        }
    }

    private static List<String> getWarningMessages(SQLDialect dialect, Statement statement) {
        // Walks the SQLWarning chain. Warnings the dialect filters are logged at info with their
        // vendor code and dropped; the rest are logged as warnings and returned as their toString
        // text. If reading the first warning fails, the failure is logged and an empty list is
        // returned.
        List<String> warnings = new ArrayList<>();
        try {
            SQLWarning nextWarning = statement.getWarnings();
            while (nextWarning != null) {
                String message = nextWarning.toString();
                if (dialect.filterWarning(nextWarning)) {
                    logger.info(String.format("Filtered SQL warning message with code %d: %s", nextWarning.getErrorCode(), message));
                } else {
                    logger.warn(message);
                    warnings.add(message);
                }
                nextWarning = nextWarning.getNextWarning();
            }
        } catch (SQLException e) {
            logger.warn("Failed to fetch SQL query warnings ", e);
        }
        return  warnings;
    }

    public static Statement getProperlyStreamableStatement(SQLConnectionData connData, SQLConnectionWrapper conn) throws SQLException {
        // Builds a statement suited to large reads. MYSQL gets a forward-only, read-only
        // statement, which together with the Integer.MIN_VALUE fetch size from retrieveFetchSize
        // puts that driver in row-streaming mode. Other types get a default statement with the
        // size from retrieveFetchSize.
        Statement s;
        if (connData.getType() == SQLConnectionType.MYSQL) {
            s = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        } else {
            s = conn.createStatement();
        }
        setFetchSize(s, retrieveFetchSize(connData));

        return s;
    }

    public static int retrieveFetchSize(SQLConnectionData connData) {
        // VERTICA is fixed at 99 and MYSQL at Integer.MIN_VALUE regardless of settings. Other
        // types use the connection's fetchSize field when the params expose standard fields and
        // the value parses as an integer, so 500 gives 500. A blank value, or one that does not
        // parse such as 5k (logged as a warning), leaves the default of 2000.
        if (connData.getType() == SQLConnectionType.VERTICA) {
            //  Keep the fetch size under 100 for Vertica
            return 99;
        } else if (connData.getType() == SQLConnectionType.MYSQL) {
            // Returning result set in streaming mode for MySQL
            return Integer.MIN_VALUE;
        } else {
            int fetchSize = 2000;
            AbstractSQLParams connParams = connData.getConnection().getParams();
            if (connParams instanceof AbstractSQLParamsWithStdFields connParamsWithStdFields
                    && StringUtils.isNotBlank(connParamsWithStdFields.fetchSize)) {
                try {
                    fetchSize = Integer.parseInt(connParamsWithStdFields.fetchSize);
                } catch (NumberFormatException e) {
                    logger.warn("Could not use '" + connParamsWithStdFields.fetchSize + "' as fetchSize");
                }
            }
            return fetchSize;
        }
    }

    public static PreparedStatement getProperlyStreamablePreparedStatement(SQLConnectionData connData, SQLConnectionWrapper conn, String sql) throws SQLException {
        // Prepared-statement counterpart that produces the same sizes as retrieveFetchSize. Its
        // VERTICA and MYSQL branches repeat those constants, and MYSQL again gets a forward-only,
        // read-only statement for streaming.
        PreparedStatement s;
        if (connData.getType() == SQLConnectionType.VERTICA) {
            //  Keep the fetch size under 100 for Vertica
            s = conn.prepareStatement(sql);
            setFetchSize(s, 99);
        } else if (connData.getType() == SQLConnectionType.MYSQL) {
            // Returning result set in streaming mode for MySQL
            s = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            setFetchSize(s, Integer.MIN_VALUE);
        } else {
            s = conn.prepareStatement(sql);
            setFetchSize(s, retrieveFetchSize(connData));
        }
        return s;
    }

    public static void setMaxRows(Statement s, int maxRows) throws SQLException {
        // maxRows must be positive, though this is checked only when assertions are enabled. A
        // driver without setMaxRows is tolerated and leaves the result unbounded. The fetch size
        // is then lowered to maxRows when larger, so 2000 with maxRows 100 becomes 100. The MYSQL
        // streaming value Integer.MIN_VALUE is below any positive maxRows and is kept.
        assert maxRows > 0;
        try {
            s.setMaxRows(maxRows);
        } catch (SQLFeatureNotSupportedException e) {
            logger.warn("The JDBC driver does not support the 'setMaxRows' feature. The number of rows returned by the driver will be unbounded.", e);
        }
        if (s.getFetchSize() > maxRows) {
            // Keep the fetch size no bigger than maxRows
            setFetchSize(s, maxRows);
        }
    }

    private static void setFetchSize(Statement s, int rows) throws SQLException {
        // A driver rejecting setFetchSize with SQLFeatureNotSupportedException keeps its own
        // default; any other SQLException propagates.
        try {
            s.setFetchSize(rows);
        } catch (SQLFeatureNotSupportedException e) {
            logger.warn("The JDBC driver does not support the 'setFetchSize' feature.", e);
        }
    }

    public static void executePreWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset) throws SQLException {
        // Resolves the dataset's SQL config for its project and runs the custom pre-write
        // statements as a split script with compute usage reported. Warnings go to an InfoMessages
        // that is discarded, and a blank setting runs nothing.
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        if (!StringUtils.isBlank(config.customPreWriteStatements)) {
            safeSplitAndExec(connData.getDialect(), conn, config.customPreWriteStatements, true, new InfoMessages());
        }
    }

    public static void executePostWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset) throws SQLException {
        // Post-write counterpart, with the same resolution, reporting and blank-skipping rules.
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        if (!StringUtils.isBlank(config.customPostWriteStatements)) {
            safeSplitAndExec(connData.getDialect(), conn, config.customPostWriteStatements, true, new InfoMessages());
        }
    }

    public static int findLastSelectStatement(String[] statements, Splitter splitter) {
        // Scans from the last statement backwards. After the splitter strips comments and string
        // literals, it returns the index of the first statement containing the word select and
        // none of insert, create, delete or update, or -1 when none qualifies. Example: [CREATE
        // TABLE t AS SELECT 1, SELECT * FROM t, DROP TABLE x] returns 1, because index 2 has no
        // select and index 0 contains create.
        Pattern selectPattern = Pattern.compile("\\bselect\\b", Pattern.CASE_INSENSITIVE);
        for (int i = statements.length - 1; i >= 0; i--) {
            String statement = splitter.stripCommentsAndStrings(statements[i]).trim();
            Matcher selectMatcher = selectPattern.matcher(statement);
            if (selectMatcher.find()) {
                if (!isNotSelectStatement(statement)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isNotSelectStatement(String statement) {
        // Whole-word, case-insensitive search anywhere in the text. SELECT * FROM t WHERE x IN
        // (SELECT 1) is therefore a select, while WITH s AS (SELECT 1) INSERT INTO t SELECT * FROM
        // s is not. A column such as update_ts does not match, because the underscore is a word
        // character and so leaves no boundary.
        Pattern notSelectPattern = Pattern.compile("\\b(insert|create|delete|update)\\b", Pattern.CASE_INSENSITIVE);
        Matcher notSelectMatcher = notSelectPattern.matcher(statement);
        return notSelectMatcher.find();
    }

    public static String getFirstWord(String sql) {
        // Returns the first run of letters, digits or underscores, skipping leading spaces and
        // punctuation: (SELECT 1) gives SELECT, and text with no such run gives an empty string.
        // Comments are not skipped, so a leading line comment -- note yields note.
        Pattern selectPattern = Pattern.compile("\\b\\w+\\b", Pattern.CASE_INSENSITIVE);
        Matcher selectMatcher = selectPattern.matcher(sql);
        if (selectMatcher.find()) {
            return sql.substring(selectMatcher.start(), selectMatcher.end());
        } else {
            return "";
        }
    }

    public static boolean isDMLStatement(String sql) {
        // Decides by the first word only, ignoring case: SELECT, INSERT, UPDATE, DELETE and MERGE
        // count, while a statement opening with WITH or with a comment does not.
        String firstWord = getFirstWord(sql);
        return "select".equalsIgnoreCase(firstWord)
                || "insert".equalsIgnoreCase(firstWord)
                || "update".equalsIgnoreCase(firstWord)
                || "delete".equalsIgnoreCase(firstWord)
                || "merge".equalsIgnoreCase(firstWord);
    }

    public static void unsafeSetAutoCommit(Connection conn, boolean autoCommit) {
        // Changes auto-commit only when the driver reports transaction support; otherwise nothing
        // happens. Any SQLException, including one from getMetaData, is logged and swallowed, so
        // callers cannot tell whether the change took effect.
        try {
            if (conn.getMetaData().supportsTransactions()) {
                conn.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            logger.warn("Failed to change autoCommit on connection", e);
        }
    }

    /**
     * Default catalog and schema are needed to list tables without mentioning explicitly the FQDN.
     * In some connections, the default catalog is already set in the connection: it should be applied.
     */
    private static SQLTable resolveTableFromConnectionDefaults(SQLConnectionData sqlData, SQLTable table) {
        // Returns a new SQLTable and leaves the caller's object untouched; the new one has a null
        // type.
        return new SQLTable(
                resolveCatalogFromConnectionDefault(sqlData, table.catalog),
                resolveSchemaFromConnectionDefault(sqlData, table.schema),
                table.table,
                table.remarks,
                table.isTrueTable);
    }

    public static String resolveCatalogFromConnectionDefault(SQLConnectionData sqlData, String catalog) {
        // A blank catalog is replaced by the connection default: db for MYSQL, SNOWFLAKE and
        // SQLSERVER, projectId for BIGQUERY, and defaultCatalog for DATABRICKS. The MYSQL value is
        // returned even when blank, while the other types turn a blank default into null. Other
        // types and any non-blank catalog get the argument back unchanged.
        if (StringUtils.isBlank(catalog)) {
            if (SQLConnectionType.MYSQL.equals(sqlData.getType())) {
                return ((MySQLConnection.Params)sqlData.getConnection().getParams()).db;
            } else if (SQLConnectionType.SNOWFLAKE.equals(sqlData.getType())) {
                String defaultCatalog = ((SnowflakeConnection.Params)sqlData.getConnection().getParams()).db;
                return StringUtils.isNotBlank(defaultCatalog) ? defaultCatalog : null;
            } else if (SQLConnectionType.BIGQUERY.equals(sqlData.getType())) {
                String defaultCatalog = ((BigQueryConnection.Params)sqlData.getConnection().getParams()).projectId;
                return StringUtils.isNotBlank(defaultCatalog) ? defaultCatalog : null;
            } else if (SQLConnectionType.SQLSERVER.equals(sqlData.getType())) {
                String defaultCatalog = ((SQLServerConnection.Params)sqlData.getConnection().getParams()).db;
                return StringUtils.isNotBlank(defaultCatalog) ? defaultCatalog : null;
            } else if (SQLConnectionType.DATABRICKS.equals(sqlData.getType())) {
                String defaultCatalog = ((DatabricksConnection.Params)sqlData.getConnection().getParams()).defaultCatalog;
                return StringUtils.isNotBlank(defaultCatalog) ? defaultCatalog : null;
            }
        }
        return catalog;
    }

    public static String resolveSchemaFromConnectionDefault(SQLConnectionData sqlData, String schema) {
        // A blank schema becomes SNOWFLAKE's defaultSchema, or PUBLIC when that is blank too; the
        // DefaultDataset custom JDBC property for BIGQUERY; or DATABRICKS's defaultSchema. For the
        // last two a blank default gives null, and other types keep the argument.
        if (StringUtils.isBlank(schema)) {
            if (SQLConnectionType.SNOWFLAKE.equals(sqlData.getType())) {
                String defaultSchema = ((SnowflakeConnection.Params)sqlData.getConnection().getParams()).defaultSchema;
                return StringUtils.isNotBlank(defaultSchema) ? defaultSchema : "PUBLIC";
            } else if (SQLConnectionType.BIGQUERY.equals(sqlData.getType())) {
                String defaultDataset = getJDBCPropertyValue(sqlData.getConnection().getParams().properties, "DefaultDataset");
                return StringUtils.isNotBlank(defaultDataset) ? defaultDataset : null;
            } else if (SQLConnectionType.DATABRICKS.equals(sqlData.getType())) {
                String defaultSchema = ((DatabricksConnection.Params)sqlData.getConnection().getParams()).defaultSchema;
                return StringUtils.isNotBlank(defaultSchema) ? defaultSchema : null;
            }
        }
        return schema;
    }

    private static String getJDBCPropertyValue(List<CustomDatabaseProperty> properties, String key) {
        // Returns the value of the first property whose name equals key exactly, with case
        // counted, or null when key is null or not present.
        if (key != null) {
            for (CustomDatabaseProperty property : properties) {
                if (key.equals(property.name)) {
                    return property.value;
                }
            }
        }
        return null;
    }

    private static Params getDKUPropertiesAsParams(@Nullable SQLConnectionData connData) {
        // A null connData yields an empty Params, so every property lookup falls back to its
        // default value.
        return connData == null ? new Params() : connData.getConnection().getDkuPropertiesAsParams();
    }

    /**
     * Same rule as the Connection overload, applied through the wrapper.
     */
    public static void unsafeSetAutoCommit(SQLConnectionWrapper conn, boolean autoCommit) {
        try {
            if (conn.getMetaData().supportsTransactions()) {
                conn.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            logger.warn("Failed to change autoCommit on connection", e);
        }
    }

    private static String getStringSafe(ResultSet rs, String columnName) {
        // Reads an optional column: any SQLException, such as a driver lacking the column, gives
        // null instead of failing the whole listing.
        try {
            return rs.getString(columnName);
        } catch (SQLException e) {
            return null;
        }
    }

    private static boolean isSystemSchema(@Nullable SQLConnectionType connectionType, @Nullable String catalog, @Nullable String schema) {
        // INFORMATION_SCHEMA, in any letter case, is a system schema for every type. POSTGRESQL
        // adds schemas starting with pg_. The SQL Server family adds the tempdb, msdb and model
        // catalogs and the sys and db_ role schemas, all compared case-sensitively.
        // DATABRICKSLAKEBASE adds schemas starting with __db. A null or other type gets only the
        // INFORMATION_SCHEMA rule.
        if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
            return true;
        }
        if (connectionType != null) {
            switch (connectionType) {
                case POSTGRESQL:
                    return schema != null && schema.startsWith("pg_");
                case SQLSERVER:
                case SYNAPSE:
                case FABRICWAREHOUSE:
                    if (Arrays.asList("tempdb", "msdb", "model").contains(catalog)) {
                        return true;
                    }
                    if (Arrays.asList(
                            "sys",
                            "db_accessadmin",
                            "db_backupoperator",
                            "db_datareader",
                            "db_datawriter",
                            "db_ddladmin",
                            "db_denydatareader",
                            "db_denydatawriter",
                            "db_owner",
                            "db_securityadmin"
                    ).contains(schema)) {
                        return true;
                    }
                    // SQL Server family schemas matching neither list fall through to the final
                    // false.
                    break;
                case DATABRICKSLAKEBASE:
                    return schema != null && schema.startsWith("__db");
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean isSystemTable(@Nullable SQLConnectionType connectionType, String catalog, String schema, String table, String tableType) {
        // A table counts as a system table when its schema does, or by per-type table rules: the
        // pg_ prefix on POSTGRESQL, a fixed list of names on the SQL Server family, the SYSTEM
        // TABLE type on MYSQL, or the __db prefix on DATABRICKSLAKEBASE. Example on POSTGRESQL:
        // (db, public, pg_stat, TABLE) is true by name, and (db, pg_catalog, orders, TABLE) is
        // true through its schema.
        if (isSystemSchema(connectionType, catalog, schema)) {
            return true;
        }
        if (connectionType != null) {
            switch (connectionType) {
                case POSTGRESQL:
                    return table != null && table.startsWith("pg_");
                case SQLSERVER:
                case SYNAPSE:
                case FABRICWAREHOUSE:
                    return Arrays.asList("spt_fallback_db",
                            "spt_fallback_dev",
                            "spt_fallback_usg",
                            "spt_values",
                            "spt_monitor",
                            "MSreplication_options",
                            "sysdac_instances",
                            "sysdac_instances_internal",
                            "sysdac_history_internal"
                    ).contains(table);
                case MYSQL:
                    return "SYSTEM TABLE".equalsIgnoreCase(tableType);
                case DATABRICKSLAKEBASE:
                    return table != null && table.startsWith("__db");
                default:
                    break;
            }
        }
        return false;
    }

    private static List<String> getCatalogNames(DatabaseMetaData metaData) throws SQLException {
        // Collects TABLE_CAT from every getCatalogs row in driver order. Errors propagate, so
        // callers can choose their own fallback.
        List<String> catalogNames = new ArrayList<>();
        try (ResultSet catalogs = metaData.getCatalogs()) {
            while (catalogs.next()) {
                catalogNames.add(catalogs.getString(TABLE_CAT));
            }
        }
        return catalogNames;
    }

    public static String generateSqlViewName(String tableName, SQLDialect dialect) {
        // Uses the non-partitioned partition, so no partition id is appended to the name.
        return generateSqlViewName(tableName, Partition.newNP(), dialect);
    }

    public static String generateSqlViewName(String tableName, Partition partition, SQLDialect dialect) {
        return generatePrefixedSqlNameWithRandomSuffix(DSS_VIEW_PREFIX, tableName, partition, dialect);
    }

    public static String generateSqlTempTableName(String tableName, Partition partition, SQLDialect dialect) {
        // Same naming scheme with the tmp_ prefix.
        return generatePrefixedSqlNameWithRandomSuffix(TEMP_TABLE_PREFIX, tableName, partition, dialect);
    }

    private static String generatePrefixedSqlNameWithRandomSuffix(String prefix, String tableName, Partition partition, SQLDialect dialect) {
        // Builds the prefix plus the table name, adds an underscore and the partition id passed
        // through SchemaUtils.removeNonWordCharacters when partitioned, then truncates to leave
        // room for an underscore and 5 random characters. A non-positive dialect limit becomes
        // 128. Example with a limit of 30: DSSVIEW_orders_history_archive is 30 characters long,
        // is cut to the first 24 characters, DSSVIEW_orders_history_a, and then gets an underscore
        // and five random characters, for exactly 30.
        int maximumLength = dialect.getIdentifiersMaxLength();
        if (maximumLength <= 0) maximumLength = 128;

        // -6 = _ separator + 5 random chars
        int maxLengthWithoutSuffix = maximumLength - (1 + RANDOM_VIEW_SUFFIX_LENGTH);

        String joinedName = prefix + tableName;
        if (partition != null && !partition.isNP())  {
            joinedName = joinedName + "_" + SchemaUtils.removeNonWordCharacters(partition.id());
        }
        if (joinedName.length() > maxLengthWithoutSuffix) {
            joinedName = joinedName.substring(0, maxLengthWithoutSuffix);
        }
        // The suffix is appended after truncation so it is never cut off, and the total stays at
        // or below the limit.
        return  joinedName + "_" + SecretKeyGenerator.generate(RANDOM_VIEW_SUFFIX_LENGTH);
    }

    private SQLUtils() {}

    private static DKULogger logger = DKULogger.getLogger("dku.dataset.sql");

    // Upserts

    /**
     * Writer for supporting the "MERGE INTO" SQL construct.
     * Implementation is parameterized by several (dialect-dependent) flags.
     */
    public static class MergeIntoUpsertWriter implements SQLDialect.UpsertWriter {

        private final SQLDialect dialect;
        private final boolean matchedFirst; // whether to put the "when matched" part before the "when not matched"
        /**
         * When true, key columns and partition dimension columns are left out of the SET list.
         */
        private final boolean skipUpdatingKeys; // whether to update the key columns when matched
        private final boolean bracketJoinConditions; // whether to bracket the conditions of the join
        /**
         * When true, the target gets no alias and columns are qualified with its full quoted name
         * instead of dst.
         */
        private final boolean noTargetAlias; // whether the target table is subject to re-aliasing
        private final boolean onlyUpdate; // whether only the "when matched" part is present

        public MergeIntoUpsertWriter(SQLDialect dialect, boolean matchedFirst, boolean skipUpdatingKeys, boolean bracketJoinConditions, boolean noTargetAlias) {
            this(dialect, matchedFirst, skipUpdatingKeys, bracketJoinConditions, noTargetAlias, false);
        }

        /**
         * The package-private form adds onlyUpdate, which MergeIntoBasedUpdateSelectWriter sets so
         * that only the WHEN MATCHED branch is emitted.
         */
        MergeIntoUpsertWriter(SQLDialect dialect, boolean matchedFirst, boolean skipUpdatingKeys, boolean bracketJoinConditions, boolean noTargetAlias, boolean onlyUpdate) {
            this.dialect = dialect;
            this.matchedFirst = matchedFirst;
            this.skipUpdatingKeys = skipUpdatingKeys;
            this.bracketJoinConditions = bracketJoinConditions;
            this.noTargetAlias = noTargetAlias;
            this.onlyUpdate = onlyUpdate;
        }

        @Override
        public boolean canUpsertConcurrently() {
            return true;
        }

        @Override
        public String generate(UpsertSpec spec) {
            // Builds MERGE INTO target [dst] USING the source select text as given, aliased src,
            // ON the key equalities, followed by the branches in the order matchedFirst chooses.
            // Example with keys [id], columns [id, v], no partitioning, skipUpdatingKeys and
            // default aliases: ON dst.id = src.id, WHEN MATCHED THEN UPDATE SET v = src.v, WHEN
            // NOT MATCHED THEN INSERT (id, v) VALUES (src.id, src.v), with names quoted by the
            // dialect.
            String targetAlias = noTargetAlias ? dialect.getQuotedTableFullName(spec.target) : dialect.quoteIdentifier("dst");
            String sourceAlias = dialect.quoteIdentifier("src");

            // Join source & target conditions
            List<String> upsertKeys = spec.keys.stream().collect(Collectors.toList());
            if (spec.scheme != null && spec.scheme.isPartitioned()) {
                upsertKeys.addAll(spec.scheme.getDimensionNames());
            }
            List<String> joinsSql = upsertKeys.stream()
                    .map(c -> String.format("%s.%s = %s.%s", targetAlias, dialect.quoteIdentifier(c), sourceAlias, dialect.quoteIdentifier(c)))
                    .collect(Collectors.toList());

            // Issue INSERT with source columns
            List<String> targetFields = spec.columns.stream()
                    .map(c -> dialect.quoteIdentifier(c))
                    .collect(Collectors.toList());
            List<String> sourceFields = spec.columns.stream()
                    .map(c -> String.format("%s.%s", sourceAlias, dialect.quoteIdentifier(c)))
                    .collect(Collectors.toList());

            // Issue UPDATE with all columns set
            List<String> setCommands = new ArrayList<>();
            for (String c: spec.columns) {
                // contains checks the extended key list, so with skipUpdatingKeys the partition
                // dimensions are not updated either.
                if (skipUpdatingKeys && upsertKeys.contains(c)) {
                    continue; // Optionally skip updating columns
                }
                setCommands.add(String.format("%s = %s.%s", dialect.quoteIdentifier(c), sourceAlias, dialect.quoteIdentifier(c)));
            }
            String whenMatched;
            // When every column is skipped, the WHEN MATCHED branch is empty. The
            // insert-and-update forms then contain an empty line, while onlyUpdate rejects this
            // case below.
            if (setCommands.isEmpty()) {
                whenMatched = "";
            } else {
                whenMatched = String.format("WHEN MATCHED THEN UPDATE SET %s", setCommands.stream().collect(Collectors.joining(", ")));
            }
            String whenNotMatched = String.format("WHEN NOT MATCHED THEN INSERT (%s) VALUES (%s)",
                    targetFields.stream().collect(Collectors.joining(", ")),
                    sourceFields.stream().collect(Collectors.joining(", ")));

            // The optional brackets wrap the whole AND-joined list of conditions, not each
            // condition.
            String mergeStart = String.format("MERGE INTO %s %s\n  USING %s %s\n  ON %s%s%s",
                                              dialect.getQuotedTableFullName(spec.target),
                                              noTargetAlias ? "" : targetAlias,
                                              spec.sourceSelect,
                                              sourceAlias,
                                              bracketJoinConditions ? "( " : "",
                                              joinsSql.stream().collect(Collectors.joining(" AND ")),
                                              bracketJoinConditions ? " )" : "");
            if (onlyUpdate) {
                if (whenMatched.isBlank()) {
                    // all columns are key columns and key columns are not updated
                    throw new IllegalArgumentException("Invalid settings: no column will be modified upon update");
                }
                return mergeStart + "\n" + whenMatched;
            }
            else if (matchedFirst) {
                return mergeStart + "\n" + whenMatched + "\n" + whenNotMatched;
            } else {
                return mergeStart + "\n" + whenNotMatched + "\n" + whenMatched;
            }
        }

        @Override
        public boolean usesIndex() {
            return false;
        }
    }

    /**
     * Generic implementation of writer for supporting the "UPDATE .. SELECT" SQL construct (requires a key to be set).
     * The target table is aliased either by "dst" or by the table name.
     */
    public static abstract class AbstractUpdateSelectWriter implements UpdateSelectWriter {

        protected final SQLDialect dialect;
        /**
         * When true, each SET target is qualified with the target alias, giving dst.v = src.v
         * instead of v = src.v.
         */
        private final boolean aliasSetColumns;
        /**
         * When true, the table's own name, quoted, replaces dst as the alias used to qualify
         * target columns.
         */
        protected final boolean useTableNameAsTargetAlias;

        public AbstractUpdateSelectWriter(SQLDialect dialect, boolean aliasSetColumns, boolean useTableNameAsTargetAlias) {
            this.dialect = dialect;
            this.aliasSetColumns = aliasSetColumns;
            this.useTableNameAsTargetAlias = useTableNameAsTargetAlias;
        }

        @Override
        public String generate(UpsertSpec spec) {
            // Produces the parts shared by the UPDATE variants: a SET assignment for every column,
            // keys included, key equality joins, and optional partition filters tied to src and
            // the target alias. buildStatement then arranges these parts for the dialect. Example
            // with keys [id] and columns [id, v]: the assignments id = src.id and v = src.v are
            // joined by a line break and comma, and the join is dst.id = src.id.
            String sourceAlias = dialect.quoteIdentifier("src");
            String unquotedTargetAlias = useTableNameAsTargetAlias ? spec.target.getTable() : "dst";
            String targetAlias = dialect.quoteIdentifier(unquotedTargetAlias);

            // Issue UPDATE with all columns set
            List<String> setCommands = new ArrayList<>();
            String optionalSetAlias = aliasSetColumns ? String.format("%s.", targetAlias) : "";
            for (String c: spec.columns) {
                setCommands.add(String.format("%s%s = %s.%s", optionalSetAlias, dialect.quoteIdentifier(c), sourceAlias, dialect.quoteIdentifier(c)));
            }

            // Join source & target conditions
            List<String> joinExprs = new ArrayList<>();
            for (String k: spec.keys) {
                joinExprs.add(String.format("%s.%s = %s.%s", targetAlias, dialect.quoteIdentifier(k), sourceAlias, dialect.quoteIdentifier(k)));
            }

            // Optionally set partition filters
            List<String> partitionFilters = new ArrayList<>();
            if (spec.sourcePartitionFilter != null) {
                // Each filter is aliased and wrapped in parentheses, so an OR inside a filter
                // stays grouped when it is AND-ed with the join condition.
                ExpressionUtils.aliasColumns(spec.sourcePartitionFilter, "src");
                partitionFilters.add("(" + spec.sourcePartitionFilter.toSQL(dialect) + ")");
            }
            if (spec.targetPartitionFilter != null) {
                ExpressionUtils.aliasColumns(spec.targetPartitionFilter, unquotedTargetAlias);
                partitionFilters.add("(" + spec.targetPartitionFilter.toSQL(dialect) + ")");
            }

            String joinFilter = joinExprs.stream().collect(Collectors.joining(" AND "));
            return buildStatement(
                    dialect.getQuotedTableFullName(spec.target),
                    targetAlias,
                    setCommands.stream().collect(Collectors.joining("\n  , ")),
                    spec.sourceSelect,
                    sourceAlias,
                    joinFilter,
                    partitionFilters);
        }

        /**
         * The target alias is the expression that will be used to qualify columns coming from the target table.<br/>
         * The source alias is the expression that will be used to qualify columns coming from the source table.
         */
        protected abstract String buildStatement(String targetFullName, String targetAlias, String setCommands, String sourceSelect, String sourceAlias, String joinFilter, List<String> partitionFilters);
    }

    /** Supports the (1-valued) "FROM" clause in an "UPDATE...SET..." statement. */
    public static class UpdateFromUpdateSelectWriter extends AbstractUpdateSelectWriter {

        private final boolean fromFirst;

        /**
         * Constructor allows to specify certain aspects of the generated statement syntax.
         * @param fromFirst whether to output FROM clause before SET clause
         */
        public UpdateFromUpdateSelectWriter(SQLDialect dialect, boolean fromFirst, boolean useTableNameAsTargetAlias) {
            super(dialect, false, useTableNameAsTargetAlias);
            this.fromFirst = fromFirst;
        }

        @Override
        protected String buildStatement(String targetFullName, String targetAlias, String setCommands, String sourceSelect, String sourceAlias, String joinFilter, List<String> partitionFilters) {
            //  The target and source conditions are defined as a single predicate in the where clause
            List<String> allFilters = new ArrayList<>();
            // Output: UPDATE target [alias], a SET line, FROM source src, and WHERE with the joins
            // AND-ed with the partition filters; FROM and SET swap places when fromFirst is true.
            // Example with the default alias, keys [id] and columns [v]: UPDATE t dst / SET v =
            // src.v / FROM (select) src / WHERE dst.id = src.id. With the table name as alias,
            // nothing follows the target name and the join qualifies columns with the quoted table
            // name.
            allFilters.add(joinFilter);
            allFilters.addAll(partitionFilters);
            String fullJoinFilter = allFilters.stream().collect(Collectors.joining(" AND "));

            String fromPart = String.format("FROM %s %s", sourceSelect, sourceAlias);
            String setPart = String.format("SET %s", setCommands);

            return String.format(
                    "UPDATE %s %s\n%s\n%s\nWHERE %s",
                    targetFullName,
                    useTableNameAsTargetAlias ? "" : targetAlias,
                    fromFirst ? fromPart : setPart,
                    fromFirst ? setPart : fromPart,
                    fullJoinFilter);
        }
    }

    /** Supports the (1.5-valued) "JOIN" clause in an "UPDATE...SET..." statement. */
    public static class UpdateJoinUpdateSelectWriter extends AbstractUpdateSelectWriter {

        public UpdateJoinUpdateSelectWriter(SQLDialect dialect, boolean aliasSetColumns) {
            super(dialect, aliasSetColumns, false);
        }

        @Override
        protected String buildStatement(String targetFullName, String targetAlias, String setCommands, String sourceSelect, String sourceAlias, String joinFilter, List<String> partitionFilters) {
            // Output: UPDATE target dst INNER JOIN source src ON the joins, then SET the
            // assignments, followed by a WHERE line only when partition filters exist. The alias
            // is always dst because the constructor fixes useTableNameAsTargetAlias to false.
            String partitionFilter;
            if (partitionFilters.isEmpty()) {
                partitionFilter = "";
            } else {
                partitionFilter = String.format("\nWHERE %s", partitionFilters.stream().collect(Collectors.joining(" AND ")));
            }
            return String.format("UPDATE %s %s\n  INNER JOIN %s %s ON %s\n  SET %s %s",
                                 targetFullName, targetAlias, sourceSelect, sourceAlias,
                                 joinFilter, setCommands, partitionFilter);
        }
    }

    /** Supports the (2-valued) "FROM" and "JOIN" clauses in an "UPDATE...SET..." statement. */
    public static class UpdateFromJoinUpdateSelectWriter extends AbstractUpdateSelectWriter {

        public UpdateFromJoinUpdateSelectWriter(SQLDialect dialect) {
            super(dialect, false, false);
        }

        @Override
        protected String buildStatement(String targetFullName, String targetAlias, String setCommands, String sourceSelect, String sourceAlias, String joinFilter, List<String> partitionFilters) {
            // Output: UPDATE target, SET the assignments, FROM target dst INNER JOIN source src ON
            // the joins, then an optional WHERE with the partition filters. The target appears
            // twice: once as the table to update and once, aliased dst, in the FROM list where the
            // joins refer to it. SET columns are never aliased because aliasSetColumns is fixed to
            // false.
            String partitionFilter;
            if (partitionFilters.isEmpty()) {
                partitionFilter = "";
            } else {
                partitionFilter = String.format("\nWHERE %s", partitionFilters.stream().collect(Collectors.joining(" AND ")));
            }
            return String.format("UPDATE %s\nSET %s\nFROM %s %s\nINNER JOIN %s %s\nON %s\n%s",
                    targetFullName, setCommands,
                    targetFullName, targetAlias,
                    sourceSelect, sourceAlias,
                    joinFilter, partitionFilter);
        }
    }

    /** Supports update-only through the "MERGE INTO" construct. */
    public static class MergeIntoBasedUpdateSelectWriter implements UpdateSelectWriter {

        protected final SQLDialect dialect;
        private final boolean matchedFirst;
        private final boolean skipUpdatingKeys;
        private final boolean bracketJoinConditions;
        private final boolean noTargetAlias;

        public MergeIntoBasedUpdateSelectWriter(SQLDialect dialect, boolean matchedFirst, boolean skipUpdatingKeys, boolean bracketJoinConditions, boolean noTargetAlias) {
            this.dialect = dialect;
            this.matchedFirst = matchedFirst;
            this.skipUpdatingKeys = skipUpdatingKeys;
            this.bracketJoinConditions = bracketJoinConditions;
            this.noTargetAlias = noTargetAlias;
        }

        @Override
        public String generate(UpsertSpec spec) {
            // Delegates to MergeIntoUpsertWriter with onlyUpdate set, producing MERGE with a WHEN
            // MATCHED THEN UPDATE branch only. Generation throws IllegalArgumentException when no
            // column would be updated, for example with skipUpdatingKeys and columns equal to the
            // keys.
            return new MergeIntoUpsertWriter(dialect, matchedFirst, skipUpdatingKeys, bracketJoinConditions, noTargetAlias, true).generate(spec);
        }
    }

    // Temporary tables

    /**
     * Generic implementation of writer for supporting upserts when the materialized temporary table is a regular table:
     * the temporary table is created, copied into the target table and dropped.
     */
    public static abstract class RegularTableMaterializedTemporaryTableWriter implements MaterializedTemporaryTableWriter {

        private final GenericSQLDialect dialect;
        private final boolean hasDropIfExists;

        public RegularTableMaterializedTemporaryTableWriter(GenericSQLDialect dialect, boolean hasDropIfExists) {
            this.dialect = dialect;
            this.hasDropIfExists = hasDropIfExists;
        }

        @Override
        public String generateCreateTemp(UpsertSpec spec) {
            // Passes the quoted temp and target names and the column definitions the dialect
            // builds from the target dataset; each subclass uses only the arguments its syntax
            // needs.
            return generateCTASTemp(
                    dialect.getQuotedTableFullName(spec.temp),
                    dialect.getQuotedTableFullName(spec.target),
                    dialect.getCreateTableFieldsSQL(null, spec.targetDataset));
        }

        protected abstract String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef);

        @Override
        public String generateTruncateReal(UpsertSpec spec, PartitioningScheme partitioningScheme) {
            // Empties the target before the copy. On a partitioned scheme only the rows of the
            // current partition are deleted, using one equality per dimension against the
            // destination partition id; otherwise the whole table is truncated. A dimension
            // missing from the target schema is typed as STRING when its value is built. Example
            // with dimensions country and kind: DELETE FROM t WHERE country = <id> AND kind =
            // <id>, with each id rendered by the dialect.
            if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
                List<ExpressionBuilder> dimensionClauses = new ArrayList<>();
                ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
                for (String dim: partitioningScheme.getDimensionNames()) {
                    SchemaColumn sc = spec.targetDataset.getSchema().getColumnOrDefault(dim, Type.STRING);
                    dimensionClauses.add(
                            ebf.col(dim).eq(ebf.dstPartitionId(sc, partitioningScheme.getDimension(dim)))
                    );
                }

                return String.format(
                        "DELETE FROM %s WHERE %s",
                        dialect.getQuotedTableFullName(spec.target),
                        dimensionClauses.stream()
                                .map(c -> c.toSQL(dialect))
                                .collect(Collectors.joining(" AND ")));
            } else {
                return getTruncateTableCommand(dialect.getQuotedTableFullName(spec.target));
            }
        }

        /**
         * Protected so that subclasses can emit a different truncate syntax.
         */
        protected String getTruncateTableCommand(String table) {
            return String.format("TRUNCATE TABLE %s", table);
        }

        @Override
        public String generateCopy(UpsertSpec spec) {
            // Copies by position with SELECT *, so it relies on the temp table having the target's
            // columns in the target's order.
            return String.format("INSERT INTO %s SELECT * FROM %s",
                                 dialect.getQuotedTableFullName(spec.target),
                                 dialect.getQuotedTableFullName(spec.temp));

        }

        @Override
        public String generateDropTemp(UpsertSpec spec) {
            // When hasDropIfExists is false, the generated text is a plain DROP TABLE without the
            // IF EXISTS clause.
            return String.format("DROP TABLE %s %s", hasDropIfExists ? "IF EXISTS" : "", dialect.getQuotedTableFullName(spec.temp));
        }
    }

    /** Supports the "LIKE" clause in "CREATE TABLE". It is expected to clone the schema of target table. */
    public static class RegularTableLikeMaterializedTemporaryTableWriter extends RegularTableMaterializedTemporaryTableWriter {

        private final boolean bracketLike;

        public RegularTableLikeMaterializedTemporaryTableWriter(GenericSQLDialect dialect, boolean hasDropIfExists, boolean bracketLike) {
            super(dialect, hasDropIfExists);
            this.bracketLike = bracketLike;
        }

        @Override
        protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
            // Emits CREATE TABLE temp LIKE target, with the LIKE part in parentheses when
            // bracketLike is true; fieldsDef is not used.
            return String.format("CREATE TABLE %s %s LIKE %s %s", tempFullName, bracketLike ? "(" : "", targetFullName, bracketLike ? ")" : "");
        }
    }

    /** Do "CREATE TABLE (fields...)" instead of "CREATE TABLE LIKE" or instead of "CREATE TABLE AS SELECT".
     * (to be used for dialect where creating a table like the target table is complicated) */
    public static class RegularTableFromSchemaMaterializedTemporaryTableWriter extends RegularTableMaterializedTemporaryTableWriter {

        public RegularTableFromSchemaMaterializedTemporaryTableWriter(GenericSQLDialect dialect) {
            // Always drops the temp table without IF EXISTS.
            super(dialect, false);
        }

        @Override
        protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
            // Emits CREATE TABLE temp followed by the dialect's column-definition text; the target
            // name is not used.
            return String.format("CREATE TABLE %s %s", tempFullName, fieldsDef);
        }
    }
}
