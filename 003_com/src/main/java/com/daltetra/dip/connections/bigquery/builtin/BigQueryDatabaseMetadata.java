/*
 * Answers JDBC DatabaseMetaData calls for BigQuery by filling in-memory SimpleResult tables and
 * wrapping them in SimpleResultSet. Catalogs map to projects and schemas map to datasets.
 * Projects, datasets and tables are listed through a new BigQueryInformationSchema over the shared
 * connection on each call. Columns come from a parameterized INFORMATION_SCHEMA.COLUMNS query run
 * once per matching dataset, in parallel when several datasets match. Driver and product versions
 * are fixed constants.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.sql.bigquery.QueryResult;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.services.bigquery.model.ProjectList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.DatasetId;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValueList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.StandardSQLTypeName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class BigQueryDatabaseMetadata extends AbstractDatabaseMetaData {
    private static final String TABLE_CATALOG = "TABLE_CATALOG";
    private static final String TABLE_CAT = "TABLE_CAT";
    private static final String TABLE_SCHEM = "TABLE_SCHEM";
    private static final String TABLE_NAME = "TABLE_NAME";
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String TABLE_TYPE = "TABLE_TYPE";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String TYPE_NAME = "TYPE_NAME";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";
    private static final String ORDINAL_POSITION = "ORDINAL_POSITION";
    private static final String REMARKS = "REMARKS";
    private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    private static final String IS_NULLABLE = "IS_NULLABLE";
    private static final String NULLABLE = "NULLABLE";

    /**
     * Page size handed to executeQuery for each per-dataset column query.
     */
    private static final long METADATA_PAGE_SIZE = 10_000L;

    /**
     * Connection whose BigQuery client runs the column queries; getConnection returns this same
     * object.
     */
    private final BigQueryJdbcConnection connection;

    public BigQueryDatabaseMetadata(BigQueryJdbcConnection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public String getDriverName() {
        return "BigQuery built-in client";
    }

    @Override
    public String getDriverVersion() {
        return "1.0.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public String getDatabaseProductName() {
        return "Google BigQuery";
    }

    @Override
    public String getDatabaseProductVersion() {
        return "2.0";
    }

    @Override
    public int getDatabaseMajorVersion() {
        return 2;
    }

    @Override
    public int getDatabaseMinorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMajorVersion() {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 2;
    }

    @Override
    public ResultSet getTables(String catalogPattern,
                               String schemaPattern,
                               String tableNamePattern,
                               String[] types) throws SQLException {
        List<BigQueryInformationSchema.TableInfo> tables = new BigQueryInformationSchema(connection).listTablesInfo(catalogPattern,
                                                                                          schemaPattern,
                                                                                          tableNamePattern);
        // Columns follow the JDBC getTables layout. Only the first five are filled: catalog from
        // the project, schema from the dataset, the table name, its type and its description.
        SimpleResult.Schema schema = new SimpleResult.Schema()
                .withColumn(TABLE_CAT)
                .withColumn(TABLE_SCHEM)
                .withColumn(TABLE_NAME)
                .withColumn(TABLE_TYPE)
                .withColumn(REMARKS)
                .withColumn("TYPE_CAT")
                .withColumn("TYPE_SCHEM")
                .withColumn("TYPE_NAME")
                .withColumn("SELF_REFERENCING_COL_NAME")
                .withColumn("REF_GENERATION");
        SimpleResult outputData = new SimpleResult(schema);
        for (BigQueryInformationSchema.TableInfo table : tables) {
            outputData.newRow()
                    .withValue(TABLE_CAT, table.tableId.getProject())
                    .withValue(TABLE_SCHEM, table.tableId.getDataset())
                    .withValue(TABLE_NAME, table.tableId.getTable())
                    .withValue(TABLE_TYPE, table.tableType)
                    .withValue(REMARKS, table.description);
        }
        return new SimpleResultSet(outputData);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        SimpleResult.Schema schema = new SimpleResult.Schema()
                .withColumn("TABLE_SCHEM")
                .withColumn("TABLE_CATALOG");
        SimpleResult outputData = new SimpleResult(schema);
        // Passes null for both the catalog and the schema pattern. Values are set by column name,
        // so their order here need not match the schema's TABLE_SCHEM-then-TABLE_CATALOG order.
        List<DatasetId> datasetIds = new BigQueryInformationSchema(connection).listDatasetsIds(null, null);
        for (DatasetId datasetId : datasetIds) {
            outputData.newRow()
                    .withValue("TABLE_CATALOG", datasetId.getProject())
                    .withValue("TABLE_SCHEM", datasetId.getDataset());
        }
        return new SimpleResultSet(outputData);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        SimpleResult.Schema schema = new SimpleResult.Schema().withColumn(TABLE_CAT);
        SimpleResult outputData = new SimpleResult(schema);
        logger.debug("Listing all BigQuery projects");
        // One row per project, holding only its id.
        for (ProjectList.Projects project : new BigQueryInformationSchema(connection).listProjects()) {
            outputData.newRow()
                    .withValue(TABLE_CAT, project.getId());
        }
        return new SimpleResultSet(outputData);
    }

    @Override
    public ResultSet getColumns(@Nullable String catalog,
                                @Nullable String schemaPattern,
                                @Nullable String tableNamePattern,
                                @Nullable String columnNamePattern) throws SQLException {
        // Columns follow the JDBC getColumns layout. Those declared with Types.INTEGER or
        // Types.SMALLINT carry numeric values; the rest use the default column type.
        SimpleResult.Schema schema = new SimpleResult.Schema()
                .withColumn(TABLE_CAT)
                .withColumn(TABLE_SCHEM)
                .withColumn(TABLE_NAME)
                .withColumn(COLUMN_NAME)
                .withColumn(DATA_TYPE, Types.INTEGER)
                .withColumn(TYPE_NAME)
                .withColumn(COLUMN_SIZE, Types.INTEGER)
                .withColumn("BUFFER_LENGTH")
                .withColumn(DECIMAL_DIGITS, Types.INTEGER)
                .withColumn("NUM_PREC_RADIX", Types.INTEGER)
                .withColumn(NULLABLE, Types.INTEGER)
                .withColumn(REMARKS)
                .withColumn("COLUMN_DEF")
                .withColumn("SQL_DATA_TYPE", Types.INTEGER)
                .withColumn("SQL_DATETIME_SUB", Types.INTEGER)
                .withColumn("CHAR_OCTET_LENGTH", Types.INTEGER)
                .withColumn(ORDINAL_POSITION, Types.INTEGER)
                .withColumn(IS_NULLABLE)
                .withColumn("SCOPE_CATALOG")
                .withColumn("SCOPE_SCHEMA")
                .withColumn("SCOPE_TABLE")
                .withColumn("SOURCE_DATA_TYPE", Types.SMALLINT)
                .withColumn("IS_AUTOINCREMENT")
                .withColumn("IS_GENERATEDCOLUMN");

        // The matching datasets decide how many queries run. The query text names no dataset, so
        // each run is given its DatasetId instead.
        List<DatasetId> datasetIds = new BigQueryInformationSchema(connection).listDatasetsIds(catalog, schemaPattern);

        String query = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE, ORDINAL_POSITION, IS_NULLABLE" +
                " FROM INFORMATION_SCHEMA.COLUMNS" +
                " WHERE TABLE_NAME LIKE ?" +
                " AND COLUMN_NAME LIKE ?";
        // A null or blank pattern becomes "%", so LIKE matches every table or column; for example,
        // a null tableNamePattern binds "%". Patterns are bound as STRING parameters, not spliced
        // into the SQL.
        List<QueryParameter> parameters = Arrays.asList(new QueryParameter(StringUtils.isBlank(tableNamePattern) ? "%" : tableNamePattern, StandardSQLTypeName.STRING),
                new QueryParameter(StringUtils.isBlank(columnNamePattern) ? "%" : columnNamePattern, StandardSQLTypeName.STRING));

        SimpleResult outputData;
        // With no datasets, an empty result is returned and no query runs. With one dataset, the
        // query runs on the calling thread and its exceptions reach the caller. With more, one
        // task per dataset runs on a pool.
        if (datasetIds.isEmpty()) {
            outputData = new SimpleResult(schema);
        } else if (datasetIds.size() == 1) {
            outputData = getColumns(datasetIds.get(0), query, parameters, schema);
        } else {
            ExecutorService executorService = BigQueryInformationSchema.newExecutorService("BigQueryGetColumns-%d");
            // Worker tasks append concurrently, so the list is synchronized.
            List<SimpleResult> threadSafeSimpleResults = Collections.synchronizedList(new ArrayList<>());
            logger.debug("Listing all columns matching the table name pattern " + tableNamePattern + " and the column name pattern " + columnNamePattern);
            for (DatasetId datasetId : datasetIds) {
                executorService.submit(() -> {
                    try {
                        threadSafeSimpleResults.add(getColumns(datasetId, query, parameters, schema));
                    } catch (BigQueryException | SQLException e) {
                        // A failing dataset is logged and left out, so columns of the other
                        // datasets are still returned.
                        logger.warn("Unable to list columns of dataset " + BigQueryInformationSchema.toPrettyString(datasetId), e);
                    }
                });
            }
            // Merging happens after this call, so the merged rows come from whichever tasks have
            // added their results by then.
            BigQueryInformationSchema.shutdownExecutor(executorService);

            outputData = new SimpleResult(schema);
            // Streaming a synchronizedList must be done while holding its lock. Row order across
            // datasets follows the order in which tasks finished.
            synchronized (threadSafeSimpleResults) {
                outputData.rows.addAll(threadSafeSimpleResults.stream()
                        .flatMap(results -> results.rows.stream())
                        .collect(Collectors.toList()));
            }
        }
        return new SimpleResultSet(outputData);
    }

    private SimpleResult getColumns(DatasetId datasetId,
                                    String query,
                                    List<QueryParameter> parameters,
                                    SimpleResult.Schema schema) throws SQLFeatureNotSupportedException {
        // Runs the shared query and parameters in the context of one dataset, fetching up to
        // METADATA_PAGE_SIZE rows per page.
        QueryResult queryResult = connection.getBigQueryClient().executeQuery(datasetId,
                                                                              query,
                                                                              parameters,
                                                                              false,
                                                                              METADATA_PAGE_SIZE);
        SimpleResult outputData = new SimpleResult(schema);
        // iterateAll walks every page of the result, not just the first.
        for (FieldValueList row : queryResult.tableResult.iterateAll()) {
            String dataType = getColumnValue(row, DATA_TYPE);
            // The assert only runs with assertions enabled. Otherwise a null DATA_TYPE reaches
            // fromType and its switch throws NullPointerException.
            assert dataType != null;
            // An unrecognized type throws SQLFeatureNotSupportedException and ends the whole
            // dataset. In the parallel path that dataset is logged and dropped; with a single
            // dataset the exception propagates.
            BigQueryDataType bqDataType = BigQueryDataType.fromType(dataType);
            String isNullable = getColumnValue(row, IS_NULLABLE);
            outputData.newRow()
                    .withValue(TABLE_CAT, getColumnValue(row, TABLE_CATALOG))
                    .withValue(TABLE_SCHEM, getColumnValue(row, "TABLE_SCHEMA"))
                    .withValue(TABLE_NAME, getColumnValue(row, TABLE_NAME))
                    .withValue(COLUMN_NAME, getColumnValue(row, COLUMN_NAME))
                    .withValue(DATA_TYPE, bqDataType.sqlType)
                    .withValue(TYPE_NAME, dataType)
                    .withValue(COLUMN_SIZE, bqDataType.precision)
                    .withValue(DECIMAL_DIGITS, bqDataType.decimalDigits)
                    .withValue(REMARKS, null)
                    .withValue(ORDINAL_POSITION, getColumnValue(row, ORDINAL_POSITION))
                    .withValue(NULLABLE, computeNullable(isNullable))
                    .withValue(IS_NULLABLE, isNullable);
        }
        return outputData;
    }

    private static String getColumnValue(FieldValueList row, String columnName) {
        FieldValue fieldValue = row.get(columnName);
        // An SQL NULL field becomes a Java null instead of a string.
        return fieldValue.isNull() ? null : fieldValue.getStringValue();
    }

    /**
     * Maps the text to the JDBC constants: "YES" gives columnNullable (1), "NO" gives
     * columnNoNulls (0), and anything else, including null, gives columnNullableUnknown (2). The
     * comparison ignores case.
     */
    private static int computeNullable(String isNullable) {
        if ("YES".equalsIgnoreCase(isNullable)) {
            return 1;
        } else if ("NO".equalsIgnoreCase(isNullable)) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // TABLE_SCHEM is returned with the project as TABLE_CATALOG.
        SimpleResult.Schema schema = new SimpleResult.Schema().withColumn("TABLE_SCHEM").withColumn("TABLE_CATALOG");
        SimpleResult outputData = new SimpleResult(schema);
        // Unlike the no-argument getSchemas, this overload forwards the caller's catalog and
        // schema pattern to the dataset listing.
        List<DatasetId> datasetIds = new BigQueryInformationSchema(connection)
                .listDatasetsIds(catalog, schemaPattern);
        for (DatasetId datasetId : datasetIds) {
            outputData.newRow()
                    .withValue("TABLE_SCHEM", datasetId.getDataset())
                    .withValue("TABLE_CATALOG", datasetId.getProject());
        }
        return new SimpleResultSet(outputData);
    }

    /**
     * Being static, the logger is initialized when the class loads, before any instance method
     * logs, even though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.jdbc");
}
