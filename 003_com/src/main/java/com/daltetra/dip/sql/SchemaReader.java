/*
 * Derives schemas for SQL tables and queries and checks them against expected schemas. Table and
 * query lookups try dialect direct retrieval first, then prepared-statement metadata, then (for
 * HIVESERVER2) a temporary view, and finally a row-limited query; every metadata path ends in
 * metadataToSchema or resultSetToSchema, which call getSchemaColumn to map each column's type and
 * name. getQuerySchemaWithInfo splits a multi-statement script around its last SELECT, runs the
 * non-DML statements before it, and runs the ones after it in a finally block. The two
 * compatibility checks gather every per-column mismatch into one message and throw once.
 * jdbcTypeName fills a shared code-to-name map on first use, under the class lock.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.exceptions.SchemaMismatchException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.hproxy.model.hive.TableSchema;

import java.lang.reflect.Field;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import static org.apache.commons.lang.StringUtils.isBlank;

/**
 * Utility class to manage schemas
 */
public class SchemaReader {

    /**
     * Cache from JDBC type code to constant name. It stays null until the first jdbcTypeName call,
     * and it is only read or filled inside that static synchronized method, so the class monitor
     * guards it.
     */
    private static Map<Integer, String> jdbcTypeNames;

    /**
     * Returns the java.sql.Types constant name for a code, e.g. 12 gives "VARCHAR". A code with no
     * entry is rendered as "JDBC[code]", so 9999 gives "JDBC[9999]". The result is used only for
     * readable mismatch messages.
     */
    public static synchronized String jdbcTypeName(int code) {
        if (jdbcTypeNames == null) {
            jdbcTypeNames = new HashMap<>();
            // Reflection reads every public field of java.sql.Types. field.get(null) works because
            // those constants are static. Any field that cannot be read is skipped silently.
            for (Field field : Types.class.getFields()) {
                try {
                    jdbcTypeNames.put((Integer) field.get(null), field.getName());
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // ignore
                }
            }
            // Hand-named codes that are not constants of java.sql.Types. They are put after the
            // reflection loop, so these names win for these codes.
            jdbcTypeNames.put(100, "BINARY_FLOAT");
            jdbcTypeNames.put(101, "BINARY_DOUBLE");
            jdbcTypeNames.put(-101, "TIMESTAMPTZ");
            jdbcTypeNames.put(-102, "TIMESTAMPLTZ");
        }
        String name = jdbcTypeNames.get(code);
        return name != null ? name : "JDBC[" + code + "]";
    }

    /** Checks that the dataset schema matches the actual schema of the table */
    public static void isManagedSchemaCompatible(
        Schema datasetSchema,
        Dataset dataset,
        SQLConnectionWrapper conn,
        String catalog,
        String schema,
        String table,
        SQLConnectionData data
    ) throws Exception {

        // Builds a full-table SELECT from the dialect-quoted name. It is only used to obtain
        // column metadata, never to read data.
        SQLDialect dialect = data.getDialect();
        String query    = "SELECT * FROM "+dialect.getQuotedTableFullName(catalog, schema, table);
        SlowFailHang.run("SchemaReader.isManagedSchemaCompatible");
        // When the dialect can describe a prepared statement's result set, no rows are fetched.
        // The dialect may rewrite the query before it is prepared.
        if (dialect.supportsResultSetMetadataOnPreparedStatement(query)) {
            try(PreparedStatement ps = conn.prepareStatement(dialect.alterQueryForResultSetMetadataOnPreparedStatement(query))) {
                SchemaReader.isManagedSchemaCompatible(datasetSchema, dataset, dialect.getResultSetMetadataOnPreparedStatement(ps), dialect, "dataset", "table");
            }
        } else {
            // Otherwise the query really executes. It is capped at 10 rows twice, by setMaxRows
            // and by the dialect's limit clause, so that reading its ResultSetMetaData stays
            // cheap.
            try (Statement s = SQLUtils.getProperlyStreamableStatement(data, conn)) {
                SQLUtils.setMaxRows(s, 10);
                logger.info("Executing query to check schema compatibility : "+query);
                // Registers a hook that cancels the running statement if the surrounding future is
                // aborted. Try-with-resources closes the hook once the check ends.
                try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() -> {
                    try {
                        s.cancel();
                    } catch (SQLException e) {
                        logger.info("Could not cancel query", e);
                    }
                })) {
                    s.execute(dialect.getLimitedQuery(query, 10L));
                    try (ResultSet rs = s.getResultSet()) {
                        // Delegates to the metadata overload, labelling the two sides "dataset"
                        // and "table" in error messages.
                        isManagedSchemaCompatible(datasetSchema, dataset, rs.getMetaData(), dialect, "dataset", "table");
                    }
                }
            }
        }

    }

    /**
     * Compares the column count first and stops there on a difference. For example, 3 dataset
     * columns against 4 table columns throws "Invalid number of columns, 3 in dataset, 4 in
     * table". Otherwise it checks each position for a case-insensitive name match and a dialect
     * type compatibility, collects every mismatch, and throws one SchemaMismatchException.
     */
    public static void isManagedSchemaCompatible(
        Schema datasetSchema, Dataset dataset, ResultSetMetaData rsmd, SQLDialect dialect,
        String inName, String outName
    ) throws SQLException, SchemaMismatchException {
        if (datasetSchema.getColumns().size() != rsmd.getColumnCount()) {
            throw new SchemaMismatchException(String.format("Invalid number of columns, %d in %s, %d in %s",
                    datasetSchema.getColumns().size(), inName, rsmd.getColumnCount(), outName));
        }
        StringBuilder errorMessage = new StringBuilder();
        for (int i = 0; i < datasetSchema.getColumns().size(); i++) {
            SchemaColumn schemaCol = datasetSchema.getColumns().get(i);
            String schemaColName = schemaCol.getName();
            // JDBC metadata columns are 1-based, so position i of the schema list is metadata
            // column i+1.
            String rsColName = SchemaUtils.getColumnNameToUse(dialect, rsmd, i+1);
            if (!schemaColName.equalsIgnoreCase(rsColName)) {
                errorMessage.append(String.format("Name mismatch for column %d : '%s' in %s, '%s' in %s%n",
                                                  i+1, schemaColName, inName, rsColName, outName));
            }
            // The dialect maps the expected column, in the dataset's context, to its SQL type
            // mapping. That mapping then decides whether the JDBC code the table reports is
            // acceptable.
            DSSTypeSQLMapping schemaColSQL = dialect.getSQLType(schemaCol, dataset);
            if (!schemaColSQL.isCompatible(rsmd.getColumnType(i+1))) {
                // The message shows the expected main SQL type by name. For the actual column it
                // shows the name, the raw code and the driver's type name, so unknown codes remain
                // traceable.
                errorMessage.append(String.format("Type mismatch for column %d (%s) : '%s' in %s, '%s'(%d:%s) in %s%n",
                                                  i+1, rsColName, jdbcTypeName(schemaColSQL.mainSQLType), inName,
                                                  jdbcTypeName(rsmd.getColumnType(i+1)), rsmd.getColumnType(i+1), rsmd.getColumnTypeName(i+1), outName));
            }
        }
        // Throws only if at least one mismatch line was appended.
        if (!errorMessage.isEmpty()) {
            throw new SchemaMismatchException(errorMessage.toString());
        }
    }

    /** Builds a schema from the result set of DatabaseMetaData.getColumns */
   public static Schema resultSetToSchema(
      ResultSet rs,
      SQLConnectionData connData,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode,
      Schema targetSchema
   ) throws SQLException {
      // Each row of DatabaseMetaData.getColumns becomes one column, in row order, and an empty
      // result gives an empty schema. The positions follow the JDBC column layout: 4 name, 5 data
      // type, 6 type name, 7 size, 9 decimal digits, 12 remarks.
      Schema schema = new Schema();
      SQLDialect dialect = connData.getDialect();
      StringTransmogrifier transmogrifier = new StringTransmogrifier();
      while (rs.next()) {
         int sqlType         = rs.getInt(5);    // SQL type
         String sqlTypeName  = rs.getString(6); // SQL type name
         int sqlPrecision    = rs.getInt(7);    // Precision
         String sqlScaleStr  = rs.getString(9); // Scale
         String colName      = rs.getString(4); // Column name
         String comment      = rs.getString(12); // Comment
         // A null or blank scale becomes 0. A non-numeric scale string would throw
         // NumberFormatException.
         int sqlScale        = StringUtils.isBlank(sqlScaleStr) ? 0 : Integer.parseInt(sqlScaleStr);

         if( connData.getType().equals(SQLConnectionType.BIGQUERY) && "null".equals(comment)) {
            // bigquery sqlConnection.getMetaData().getColumns() putting "null" in REMARKS instead of null
            comment = null;
         }
         // The dialect cleans the name before the mapping. getSchemaColumn may clean it again
         // depending on targetSchema.
         colName = dialect.cleanupColumnName(colName);
         // Passing -1 as sqlSize means the display-size rule in getSchemaColumn never applies on
         // this path, because that rule requires sqlSize > 0.
         SchemaColumn col = getSchemaColumn(transmogrifier, dialect, colName, null, sqlType, sqlTypeName, sqlPrecision, sqlScale, -1, datetimenotzReadMode, dateonlyReadMode, targetSchema);
         col.comment = comment;
         col.originalType = sqlTypeName;
         schema.getColumns().add(col);
      }
      return schema;
   }

   /**
    * Overload without a target schema, so every column name goes through the dialect's cleanup.
    */
   public static Schema metadataToSchema(SQLDialect dialect, ResultSetMetaData rsmd, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) throws SQLException {
      return metadataToSchema(dialect, rsmd, datetimenotzReadMode, dateonlyReadMode, null);
   }

   /** Converts the metadata of a resultset to the corresponding Daltetra schema */
   public static Schema metadataToSchema(SQLDialect dialect, ResultSetMetaData rsmd, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode, Schema targetSchema) throws SQLException {
      // Builds one column per result-set column, in order. Unlike the getColumns path, it has
      // display size and label available.
      Schema ret = new Schema();
      StringTransmogrifier transmogrifier = new StringTransmogrifier();
      for (int i = 0; i < rsmd.getColumnCount(); i++) {
         int sqlType         = rsmd.getColumnType(i+1);
         int sqlPrecision    = rsmd.getPrecision(i+1);
         int sqlScale        = rsmd.getScale(i+1);
         int sqlSize         = rsmd.getColumnDisplaySize(i+1);
         String sqlTypeName  = rsmd.getColumnTypeName(i+1);

         // SchemaUtils chooses the name for the dialect. The label is passed on but is only used
         // for debug logging.
         String nameToUse = SchemaUtils.getColumnNameToUse(dialect, rsmd, i+1);
         String label = rsmd.getColumnLabel(i+1);
         SchemaColumn rawColumn = getSchemaColumn(transmogrifier, dialect, nameToUse, label, sqlType, sqlTypeName, sqlPrecision, sqlScale, sqlSize, datetimenotzReadMode, dateonlyReadMode, targetSchema);
         ret.getColumns().add(rawColumn);
      }
      return ret;
   }

   /**
    * Maps one column's JDBC description to a SchemaColumn in four stages. It matches the name
    * against targetSchema, lets the dialect pick the type, may take a max length from the display
    * size, and finally cleans and transmogrifies the name.
    */
   public static SchemaColumn getSchemaColumn(StringTransmogrifier transmogrifier, SQLDialect dialect, final String name, String label, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, int sqlSize,
                                              ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode, Schema targetSchema) throws SQLException {
      String name2 = name;
      // If targetSchema lacks the exact name, the first target column whose upper- or lower-cased
      // name equals it is used. For example, "ID" finds target "Id", and "id" finds "Id", but "Id"
      // does not find "id".
      if (targetSchema != null && !targetSchema.hasColumn(name)) {
         final String lookingFor = name;
         SchemaColumn sc = targetSchema.getColumns().stream().filter(col -> col.getName().toUpperCase().equals(lookingFor) || col.getName().toLowerCase().equals(lookingFor)).findFirst().orElse(null);
         if (sc != null) {
            name2 = sc.getName();
         }
      }

      if (dialect instanceof DenodoSQLDialect && sqlType == Types.DATE) {
         // Force the DATE type name for Denodo DATE columns
         sqlTypeName = "DATE";
      }

      // The dialect chooses the column type from the code, type name, precision, scale and the two
      // temporal read modes. The resolved name is used here; the cleaned name is set later.
      SchemaColumn rawColumn = dialect.fromSQLType(name2, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
      Type dkuType = rawColumn.getType();
      logger.debug("metadataToSchema: name="+name2+" label="+label+" sqlType="+sqlTypeName+" ["+sqlType+"("+sqlPrecision+","+sqlScale+")] sqlSize="+sqlSize+
            " dkuType="+dkuType+" (len:"+rawColumn.maxLength+")");
      // Applies only to a STRING with no known length (negative), a positive display size and
      // precision 0. For example, display size 255 can become maxLength 255.
      if(rawColumn.getType() == Type.STRING && rawColumn.getMaxLength() < 0 && sqlSize > 0 && sqlPrecision == 0) {
         // Works on a copy so rawColumn is untouched while the dialect is asked how it would map a
         // string one character longer than its longest varchar. The display size is kept when
         // there is no such mapping or when that mapping lists the column's own JDBC code.
         SchemaColumn rawColumnWithAcceptableLength = new SchemaColumn(rawColumn);
         rawColumnWithAcceptableLength.withMaxLength(dialect.getMaxPossibleVarcharLen() + 1);
         DSSTypeSQLMapping sqlTypeMapping = dialect.getSQLType(rawColumnWithAcceptableLength, null);
         // Use sqlSize only if the original type isn't of type text/blob/clob
         if (sqlTypeMapping == null || sqlTypeMapping.compatibleSQLTypes.contains(sqlType)) {
            rawColumn.maxLength = sqlSize;
         }
      }

      // Without a target, the dialect cleans the name. If the target already holds the name, it is
      // kept as is. Otherwise the schema-level cleanup is tried first and kept only if the target
      // has that result; failing that, the dialect cleanup is used.
      String cleaned = name2;
      if (targetSchema == null) {
         cleaned = dialect.cleanupColumnName(name2);
      } else if (!targetSchema.hasColumn(name2)) {
         cleaned = cleanupColumnNameForSchema(name2);
         if (!targetSchema.hasColumn(cleaned)) {
            cleaned = dialect.cleanupColumnName(name2);
         }
      }
      // One transmogrifier instance is created for each schema build and passed in for every
      // column, so all columns of one schema go through the same instance.
      cleaned = transmogrifier.transmogrify(cleaned);

      rawColumn.setName(cleaned);

      // Records the type name as passed to the dialect, including the DATE override applied above
      // for DenodoSQLDialect.
      rawColumn.originalType = sqlTypeName;
      return rawColumn;
   }

   /**
    * Flags columns whose date values carry no zone. Every DATE column counts. A TIMESTAMP column
    * counts for every column of the ORACLE type, only when the type name is "timestamp" for
    * POSTGRESQL, ALLOYDB or DATABRICKSLAKEBASE, and only when it is "datetime" for MYSQL. Other
    * connection types flag only DATE.
    */
   public static SchemaInfo metadataToSchemaInfo(SQLConnectionType type, ResultSetMetaData rsmd) throws SQLException {
      SchemaInfo ret = new SchemaInfo();
      for (int i = 0; i < rsmd.getColumnCount(); i++) {
         boolean isColWithUnknownTz = false;
         int sqlType         = rsmd.getColumnType(i+1);
         String sqlTypeName  = rsmd.getColumnTypeName(i+1);
         if (sqlType == Types.DATE) {
            isColWithUnknownTz = true;
         } else if (sqlType == Types.TIMESTAMP) {
            if (type == SQLConnectionType.POSTGRESQL || type == SQLConnectionType.ALLOYDB || type == SQLConnectionType.DATABRICKSLAKEBASE) {

               // Postgres TIMESTAMP means TIMESTAMP WITHOUT TIME ZONE
               if ("timestamp".equalsIgnoreCase(sqlTypeName)) {
                  isColWithUnknownTz = true;
               }
            } else if (type == SQLConnectionType.ORACLE) {
               isColWithUnknownTz = true;
            } else if (type == SQLConnectionType.MYSQL) {
               if ("datetime".equalsIgnoreCase(sqlTypeName)) {
                  isColWithUnknownTz = true;
               }
            }
         }
         // OR-accumulates, so a single flagged column sets the result. No columns leaves it false.
         ret.hasColsWithUnknownTz |= isColWithUnknownTz;
      }
      return ret;
   }

   public static Schema getQuerySchema(
      AuthCtx authCtx,
      SQLConnectionData data,
      SQLConnectionWrapper conn,
      String rquery,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode,
      Schema targetSchema) throws Exception {
      // A null statement list makes the worker split rquery itself.
      return getQuerySchemaWithInfo(authCtx, data, conn, rquery, null, datetimenotzReadMode, dateonlyReadMode, targetSchema).schema;
   }

   public static Schema getQuerySchema(
      AuthCtx authCtx,
      SQLConnectionData data,
      SQLConnectionWrapper conn,
      String rquery,
      String[] statementSqls,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode,
      Schema targetSchema) throws Exception {
      // Uses the caller's pre-split statements unless the array is null or empty.
      return getQuerySchemaWithInfo(authCtx, data, conn, rquery, statementSqls, datetimenotzReadMode, dateonlyReadMode, targetSchema).schema;
   }

   /**
    * Timezone facts about a query result. It is null when direct retrieval produced the schema,
    * and empty (flag false) on the view-based path.
    */
   public static class SchemaInfo {
      /** Does the schema contain columns with unknown timezone in daltetra date type */
      public boolean hasColsWithUnknownTz;
   }

   /**
    * Partitioning, filled only on table paths whose dialect supports partition info retrieval.
    */
   public static class TablePartitionInfo {
      /** Table partitioning */
      public Dimension dimension;
   }
   
   /**
    * Result holder. Which fields are set depends on the retrieval path, so callers must allow null
    * schemaInfo and tablePartitionInfo.
    */
   public static class SchemaWithInfo {
      public Schema schema;
      public SchemaInfo schemaInfo;
      public TablePartitionInfo tablePartitionInfo;
   }

   public static SchemaWithInfo getQuerySchemaWithInfo(AuthCtx authCtx,
         SQLConnectionData data,
         SQLConnectionWrapper conn,
         String rquery,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode,
         Schema targetSchema) throws Exception {
      // Lets the worker split rquery into statements.
      return getQuerySchemaWithInfo(authCtx, data, conn, rquery, null, datetimenotzReadMode, dateonlyReadMode, targetSchema);
   }

   public static SchemaWithInfo tryGetTableSchemaWithInfoAndComments(
         AuthCtx authCtx,
         SQLConnectionData connData,
         SQLConnectionWrapper conn,
         String catalog,
         String schema,
         String table,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode,
         Schema targetSchema,
         SQLUtils.SQLTable tableFound
   ) throws Exception {
      // The path through JDBC getColumns carries column comments; getTableSchemaWithInfo falls
      // back to a SELECT * query that yields no comments.
      SQLDialect dialect = connData.getDialect();
      // A dialect that needs a schema or catalog, paired with a blank one, cannot search metadata
      // reliably. In that case the schema and catalog of the table found earlier are used when the
      // caller has one.
      if ((dialect.isSchemaAware() && isBlank(schema)) || (dialect.isCatalogAware() && isBlank(catalog))) {
         if (tableFound != null) {
            schema = tableFound.getSchemaNullIfBlank();
            catalog = tableFound.getCatalog();
            logger.info("No schema or catalog provided, using table found, querying schema with schema="+schema+" catalog="+catalog);
            // Proceeds with the found table's schema and catalog on the comment-aware path.
            return getTableSchemaWithInfoAndComments(authCtx, conn, conn.getMetaData(), catalog, schema, table, datetimenotzReadMode, dateonlyReadMode, targetSchema);
         }
         // Without a found table, fall back to getTableSchemaWithInfo
         return getTableSchemaWithInfo(authCtx, connData, conn, catalog, schema, table, datetimenotzReadMode, dateonlyReadMode, targetSchema);
      } else {
         // All needed qualifiers are present, so the metadata search runs directly.
         return getTableSchemaWithInfoAndComments(authCtx, conn, conn.getMetaData(), catalog, schema, table, datetimenotzReadMode, dateonlyReadMode, targetSchema);
      }
   }

   /** Retrieve schema, with column comments, either directly through the dialect or through JDBC's DatabaseMetaData */
   public static SchemaWithInfo getTableSchemaWithInfoAndComments(
      AuthCtx authCtx,
      SQLConnectionWrapper conn,
      DatabaseMetaData metadata,
      String catalog,
      String schema,
      String table,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode,
      Schema targetSchema
   ) throws Exception {
      // Direct retrieval goes through the dialect; otherwise the columns come from
      // DatabaseMetaData.getColumns, which is where REMARKS comments come from.
      SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
      SQLConnectionData connData = conn.getConnectionData();
      AbstractSQLConnection connection = connData.getConnection();
      // Partition info is fetched only on this direct path and only when the dialect supports it.
      if (connData.getDialect().supportsDirectSchemaRetrieval()) {
         SchemaOptions options = new SchemaOptions()
               .withDatetimenotzReadMode(datetimenotzReadMode)
               .withDateonlyReadMode(dateonlyReadMode);
         schemaWithInfo.schema = connData.getDialect().directRetrieveSchema(
               authCtx, connection, catalog, schema, table, options);
         if (connData.getDialect().supportsTablePartitionInfoRetrieval()) {
            schemaWithInfo.tablePartitionInfo = connData.getDialect().retrieveTablePartitionInfo(authCtx, connection, catalog, schema, table);   
         }
      } else {
         // getColumns treats schema and table as search patterns, so the dialect escapes them. The
         // column pattern "%" below matches every column.
         String tableSearchPattern = connData.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(table);
         String schemaSearchPattern = connData.getDialect().escapeSchemaOrTableNameForJDBCMetadataQuerying(schema);
         schemaSearchPattern = connData.getDialect().postProcessSchemaPatternForJDBCMetadataSearch(schemaSearchPattern);
         logger.info("Querying meta columns with catalog=" + catalog + " schemaPattern=" + schemaSearchPattern + " tablePattern=" + tableSearchPattern);
         // Only an explicit false triggers enabling remarks reporting. A null value leaves the
         // connection setting untouched.
         Boolean oracleRemarksReportingEnabled = SQLUtils.getRemarksReportingForOracle(conn);
         if (oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
            // Enabling Oracle FlagRemarksReporting if not already set
            SQLUtils.setRemarksReportingForOracle(conn, true);
         }
         
         // For RedshiftSQLDialect, the catalog and both patterns are lowercased before the search.
         if (connData.getDialect() instanceof RedshiftSQLDialect) {
            tableSearchPattern = RedshiftSQLDialect.toLowerCase(tableSearchPattern);
            schemaSearchPattern = RedshiftSQLDialect.toLowerCase(schemaSearchPattern);
            catalog = RedshiftSQLDialect.toLowerCase(catalog);
         }
         // The finally block restores the remarks flag even if getColumns or schema building
         // throws.
         try (ResultSet set = metadata.getColumns(catalog, schemaSearchPattern, tableSearchPattern, "%")) {
             schemaWithInfo.schema = resultSetToSchema(set, connData, datetimenotzReadMode, dateonlyReadMode, targetSchema);
         } finally {
            // Reset flag at its initial state to avoid any side effects
            if (oracleRemarksReportingEnabled != null && !oracleRemarksReportingEnabled) {
               SQLUtils.setRemarksReportingForOracle(conn, false);
            }
         }
      }
      return schemaWithInfo;
   }

   /** Retrieve the schema of the given query */
   public static SchemaWithInfo getQuerySchemaWithInfo(
         AuthCtx authCtx,
         SQLConnectionData data,
         SQLConnectionWrapper conn,
         String rquery,
         String[] statementSqls,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode,
         Schema targetSchema) throws Exception {
      // Splits the script and finds its last SELECT. Non-DML statements before it run first so the
      // SELECT is described in the session state they create. The schema is then obtained from the
      // first path that succeeds, and the statements after the SELECT always run afterwards.
      try {
         // The splitter uses the dialect's finders for portions where semicolons must not split
         // statements.
         Splitter splitter = new Splitter(data.getDialect().getSemicolonExclusionPortionFinders());

         // Could be an actual SQL query with SELECT at the end
         if (statementSqls == null || statementSqls.length == 0) {
            // Splits only when no statements were supplied. Direct retrieval below still receives
            // the whole rquery.
            statementSqls = splitter.split(rquery);
         }
         // For ["SET a=1", "SELECT x FROM t", "RESET a"], the index is 1: statement 0 runs before
         // and statement 2 after. With no SELECT found, the last statement is treated as the
         // query.
         int selectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
         if (selectStatementIndex < 0) {
            logger.info("SELECT statement not found, assuming it's the last one");
            selectStatementIndex = statementSqls.length - 1;
         }
         // Each pre-statement has its comments stripped; DML statements are skipped rather than
         // executed.
         for (int i = 0; i < selectStatementIndex; i++) {
            String statementSql = statementSqls[i];
            statementSql = splitter.stripComments(statementSql).trim();
            if (!SQLUtils.isDMLStatement(statementSql)) {
               try (Statement stmt = SQLUtils.getProperlyStreamableStatement(conn.getConnectionData(), conn)) {
                  logger.info("Executing pre-query statement : " + statementSql);
                  stmt.execute(statementSql);
               }
            }
         }

         // Statements after the SELECT are run whether or not the schema retrieval succeeds
         int postQueriesIndex = selectStatementIndex + 1;
         // Each branch returns, but the finally block still runs the post-statements first.
         SchemaWithInfo ret = null;
         try {
            // A null schema from direct retrieval is not final and falls through to the other
            // methods.
            if (data.getDialect().supportsDirectSchemaRetrieval()) {
                  Schema schema = data.getDialect()
                        .directRetrieveSchema(
                              authCtx,
                              data.getConnection(),
                              rquery,
                              new SchemaOptions()
                              .withDatetimenotzReadMode(datetimenotzReadMode)
                              .withDateonlyReadMode(dateonlyReadMode));
                  if (schema != null) {
                     SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
                     schemaWithInfo.schema = schema;
                     ret = schemaWithInfo;
                     return ret;
                  }
            }
   
            // The support check looks at the whole rquery, while the prepared statement uses only
            // the SELECT statement.
            if (data.getDialect().supportsResultSetMetadataOnPreparedStatement(rquery)) {
               ret = getQuerySchemaWithInfoWithPreparedStatement(data, conn, rquery, datetimenotzReadMode, dateonlyReadMode, statementSqls, selectStatementIndex, targetSchema);
               return ret;
            }

            // For HIVESERVER2, the view-based method is tried; a null return means it failed, and
            // the limited query method is used instead.
            if (data.getType() == SQLConnectionType.HIVESERVER2) {
               SchemaWithInfo schemaWithInfoFromHive = getQuerySchemaWithInfoFromDescribeFormatted(data, conn, statementSqls, selectStatementIndex, datetimenotzReadMode, dateonlyReadMode);
               if (schemaWithInfoFromHive != null) {
                  ret = schemaWithInfoFromHive;
                  return ret;
               }
            }
   
            // Last resort: actually run the SELECT capped at 10 rows.
            ret = getQuerySchemaWithInfoWithStatement(data, conn, datetimenotzReadMode, dateonlyReadMode, statementSqls, selectStatementIndex, targetSchema);
            return ret;
         } finally {
            // Runs after every return and every exception above. By Java rules, an exception
            // thrown here replaces one from the try block. Post-statements use a plain
            // createStatement, unlike the pre-statements.
            for (int i = postQueriesIndex; i < statementSqls.length; i++) {
               String statementSql = statementSqls[i];
               statementSql = splitter.stripComments(statementSql).trim();
               if (!SQLUtils.isDMLStatement(statementSql)) {
                  try (Statement stmt = conn.createStatement()) {
                     logger.info("Executing post-query statement : " + statementSql);
                     stmt.execute(statementSql);
                  }
               }
            }
         }
      } catch (SQLException e) {
         // Only SQLExceptions are rebuilt with their nested messages; other exceptions propagate
         // unchanged.
         throw ExceptionUtils.newSQLExceptionWithNestedMessages(e);
      }
   }

   private static SchemaWithInfo getQuerySchemaWithInfoWithStatement(SQLConnectionData data,
         SQLConnectionWrapper conn,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode,
         String[] statementSqls,
         int selectStatementIndex,
         Schema targetSchema) throws Exception {
      // Declared outside the try so the finally block can cancel and close it even when creation
      // or execution fails partway.
      Statement s = null;
      try {
         // Limits only the SELECT statement to 10 rows, and setMaxRows caps it again on the JDBC
         // side.
         String lquery = data.getDialect().getLimitedQuery(statementSqls[selectStatementIndex], 10L);
         s = SQLUtils.getProperlyStreamableStatement(data, conn);
         SQLUtils.setMaxRows(s, 10);
         // The lambda needs an effectively final reference, and s is reassigned above.
         Statement finalS = s;
         try(FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() -> {
            try {
               finalS.cancel();
            } catch (SQLException e1) {
               logger.info("Could not interrupt query", e1);
            }
         })) {
            logger.info("Executing detect statement : " + lquery);
            s.execute(lquery);
            SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
            try (ResultSet rs = s.getResultSet()) {
               // The schema and the timezone flags both come from the same result-set metadata.
               schemaWithInfo.schema = metadataToSchema(data.getDialect(), rs.getMetaData(), datetimenotzReadMode, dateonlyReadMode, targetSchema);
               schemaWithInfo.schemaInfo = metadataToSchemaInfo(data.getType(), rs.getMetaData());
            }
            return schemaWithInfo;
         }
      } finally {
         // Cancel and close have separate try blocks so a failing cancel still lets close run.
         // Failures are only logged.
         try {
            if (s != null) {
               s.cancel();
            }
         } catch (Exception e) {
            logger.warn("Could not cancel test SQL statement", e);
         }
         try {
            if (s != null) {
               s.close();
            }
         } catch (Exception e) {
            logger.warn("Could not close test SQL statement", e);
         }
      }
   }

   private static SchemaWithInfo getQuerySchemaWithInfoWithPreparedStatement(SQLConnectionData data,
         SQLConnectionWrapper conn,
         String rquery,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode,
         String[] statementSqls,
         int selectStatementIndex,
         Schema targetSchema) throws Exception {
      logger.info("Using optimized method for getQuerySchema on query --"+rquery+"--");
      logger.info("SELECT statement is n."+selectStatementIndex+": --"+statementSqls[selectStatementIndex]+"--");
      // Only the SELECT statement is rewritten and prepared; nothing is executed to read its
      // metadata.
      String sqlForMetadata = data.getDialect().alterQueryForResultSetMetadataOnPreparedStatement(statementSqls[selectStatementIndex]);
      try (PreparedStatement ps = conn.prepareStatement(sqlForMetadata)) {
         ResultSetMetaData rsmd = data.getDialect().getResultSetMetadataOnPreparedStatement(ps);
         // A dialect that returns no metadata makes this an SQLException, which the caller
         // rethrows with nested messages.
         if (rsmd == null) {
            throw new SQLException("Query does not return results");
         }
         SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
         schemaWithInfo.schema = metadataToSchema(data.getDialect(), rsmd, datetimenotzReadMode, dateonlyReadMode, targetSchema);
         schemaWithInfo.schemaInfo = metadataToSchemaInfo(data.getType(), rsmd);
         return schemaWithInfo;
      }
   }

   /**
    * Creates a view over the SELECT, reads the view's table schema through HiveSchemaHandler and
    * converts it to a dataset schema. Any failure, including a connection that is not a
    * HiveConnection, returns null so the caller can fall back.
    */
   private static SchemaWithInfo getQuerySchemaWithInfoFromDescribeFormatted(SQLConnectionData data,
         SQLConnectionWrapper conn,
         String[] statementSqls,
         int selectStatementIndex,
         ReadTemporalMode datetimenotzReadMode,
         ReadTemporalMode dateonlyReadMode) {
      SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
      // A random 8-character suffix keeps concurrent inferences from sharing a view name.
      String viewName = "schema_" + SecretKeyGenerator.generate(8);
      try {
         logger.info("Create a view to infer schema : " + viewName);
         HiveConnection hiveConnection = (HiveConnection) data.getConnection();
         try (Statement s = conn.createStatement()) {
            s.execute("CREATE VIEW " + viewName + " AS " + statementSqls[selectStatementIndex]);
            String databaseName = hiveConnection.getDatabaseName();
            TableSchema tableSchema = HiveSchemaHandler.getTableSchema(databaseName, viewName, null, conn,
                  data.getDialect());
            SerializedDataset ds = HiveImportabilityChecker.tableSchemaToHiveserver2Dataset(tableSchema, databaseName,
                  viewName, datetimenotzReadMode, dateonlyReadMode);
            schemaWithInfo.schema = ds.getSchema();
            // An empty SchemaInfo, so hasColsWithUnknownTz stays false on this path.
            schemaWithInfo.schemaInfo = new SchemaInfo();
            return schemaWithInfo;
         }
      } catch (Exception e) {
         logger.warn(
               "Failed to get the query schema by creating a view, falling back to limited query method",
               e);
         return null;
      } finally {
         // The drop runs on success and on failure alike. IF EXISTS keeps it harmless when CREATE
         // VIEW never succeeded, and its own failure is only logged.
         try (Statement s = conn.createStatement()) {
            s.execute("DROP VIEW IF EXISTS " + viewName);
         } catch (Exception e) {
            logger.warn("Failed to cleanup view created for inferring schema", e);
         }
      }
   }

   /** Retrieve the schema of the given table */
   public static Schema getTableSchema(
      AuthCtx authCtx,
      SQLConnectionData data,
      SQLConnectionWrapper conn,
      String catalog,
      String schema,
      String table,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode
   ) throws Exception {
      // No target schema, so names get the dialect's cleanup.
      return getTableSchemaWithInfo(authCtx, data, conn, catalog, schema, table, datetimenotzReadMode, dateonlyReadMode, null).schema;
   }

   /** Retrieve the schema of the given table */
   public static SchemaWithInfo getTableSchemaWithInfo(
      AuthCtx authCtx,
      SQLConnectionData data,
      SQLConnectionWrapper conn,
      String catalog,
      String schema,
      String table,
      ReadTemporalMode datetimenotzReadMode,
      ReadTemporalMode dateonlyReadMode,
      Schema targetSchema
   ) throws Exception {
      // Direct retrieval when the dialect supports it; otherwise the table is described through a
      // SELECT * query.
      try {
         if (data.getDialect().supportsDirectSchemaRetrieval()) {
            SchemaWithInfo schemaWithInfo = new SchemaWithInfo();
            schemaWithInfo.schema = data.getDialect()
                  .directRetrieveSchema(
                        authCtx,
                        data.getConnection(),
                        catalog,
                        schema,
                        table,
                        new SchemaOptions()
                        .withDatetimenotzReadMode(datetimenotzReadMode)
                        .withDateonlyReadMode(dateonlyReadMode));
                  
            if (data.getDialect().supportsTablePartitionInfoRetrieval()) {
               schemaWithInfo.tablePartitionInfo = data.getDialect().retrieveTablePartitionInfo(authCtx, data.getConnection(), catalog, schema, table);
            }
            return schemaWithInfo;
         } else {
            return getQuerySchemaWithInfo(
                  authCtx,
                  data,
                  conn,
                  "SELECT * FROM " + data.getDialect().getQuotedTableFullName(catalog, schema, table),
                  datetimenotzReadMode,
                  dateonlyReadMode,
                  targetSchema);
         }
      } catch (Exception e) {
         // When no schema was given and some cause says, for example, "relation foo does not
         // exist", the error is rethrown with a hint about a non-default schema, keeping the
         // original as cause.
         if (isBlank(schema) && ExceptionUtils.hasCauseWithMessageRe(e, "(table|object|relation).*(not found|(does not|doesn't) exist)")) {
            throw new SQLException("Table may be existing in a non-default schema", e);
         } else {
            throw e;
         }
      }
   }

   /** Checks that two schemas have the same column names and types, and optionally the same string sizes;
     * throws otherwise
     */
   public static void isSchemaCompatible(Schema in, Schema out, String inName, String outName, boolean ignoreCase, boolean stringSizeChangeAsIncompatibility) {
      // A null input counts as zero columns, so only an empty output passes. The output itself
      // must be non-null.
      if (in == null) {
         if (!out.getColumns().isEmpty()) {
            throw ErrorContext.iaef("Invalid number of columns, 0 in %s, %d in %s",
                                    inName, out.getColumns().size(), outName);
         }
         return;
      }
      // A count mismatch throws at once; otherwise columns are compared position by position.
      if (out.getColumns().size() != in.getColumns().size()) {
         throw ErrorContext.iaef("Invalid number of columns, %d in %s, %d in %s",
                                 in.getColumns().size(), inName, out.getColumns().size(), outName);
      }
      StringBuilder errorMessage = new StringBuilder();
      for (int i = 0; i < out.getColumns().size(); i++) {
         SchemaColumn inCol = in.getColumns().get(i);
         SchemaColumn outCol = out.getColumns().get(i);
         String inColName = inCol.getName();
         String outColName = outCol.getName();
         // Names compare exactly unless ignoreCase is set.
         if (ignoreCase ? !inColName.equalsIgnoreCase(outColName) : !inColName.equals(outColName)) {
            errorMessage.append(String.format("Name mismatch for column %d : '%s' in %s, '%s' in %s%n",
                                              i+1, inColName, inName, outColName, outName));
         }
         Type inType = inCol.getType();
         Type outType = outCol.getType();
         if (inType != outType) {
            errorMessage.append(String.format("Type mismatch for column %d (%s) : '%s' in %s, '%s' in %s%n",
                                              i+1, inColName, inType, inName, outType, outName));
         }
         // Length applies only to STRING inputs when requested. For example, maxLength 100 against
         // 200 reports "'100' in ..., '200' in ...".
         if (inType == Type.STRING && stringSizeChangeAsIncompatibility && inCol.maxLength != outCol.maxLength) {
            errorMessage.append(String.format("String size mismatch for column %d (%s) : '%d' in %s, '%d' in %s%n",
                                              i+1, inColName, inCol.maxLength, inName, outCol.maxLength, outName));
         }
      }
      // Throws a single IllegalArgument-style error listing every mismatch.
      if (!errorMessage.isEmpty()) {
         throw ErrorContext.iae(errorMessage.toString());
      }
   }

   /**
    * Delegates to SchemaUtils. getSchemaColumn uses it to try names against a target schema.
    */
   public static String cleanupColumnNameForSchema(String columnName) {
      return SchemaUtils.cleanupColumnName(columnName);
   }

   /**
    * Shared by every static method here, with all messages under "dip.input.sql".
    */
   private static Logger logger = Logger.getLogger("dip.input.sql");

   /**
    * Private constructor; the class is used only through its static members.
    */
   private SchemaReader() {
   }




}
