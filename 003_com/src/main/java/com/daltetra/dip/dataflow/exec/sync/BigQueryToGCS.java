package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.GCSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryException;
import com.daltetra.dip.sql.bigquery.BigQuerySchemaHandler;
import com.daltetra.dip.sql.bigquery.CreateTemporaryTableInfo;
import com.daltetra.dip.sql.bigquery.ExtractAvroToCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.ExtractCsvToCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.ExtractJsonToCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.ExtractParquetToCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.ExtractToCloudStorageOptions;
import com.daltetra.dip.sql.bigquery.TableResource;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BigQueryToGCS extends SISORecipeExecutor {
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final int PARTITION_TEMPORARY_TABLE_TTL_HOURS = 48;

    private static final String GCS_FILENAME = "out-*"; // wildcard so the export can be split into several files

    static final String CSV_COMPRESS_GZIP_VALUE = "gz";

    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status, SerializedRecipe.RecipeOutput recipeOutput) {
        CompatibilityCheck compatibilityCheck = isCompatible(inputDS, outputDS, recipeOutput);
        if (compatibilityCheck.isOk()) {
            status.isSelectable = true;
        } else {
            status.markAsNonSelectable(compatibilityCheck.errorMessage, RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    @Override
    public void run() throws Exception {
        AbstractSQLDatasetHandler.AbstractSQLConfig inputConfig = inputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(inputDS.getProjectKey());
        BigQueryClient.TableRef inputTable = new BigQueryClient.TableRef(inputConfig.catalog, inputConfig.schema, inputConfig.table);
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, inputDS);
             GCSDatasetHandler gcsdh = (GCSDatasetHandler) new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, outputDS)) {
            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            BigQuerySQLDialect dialect = (BigQuerySQLDialect) connData.getDialect();
            String destinationUri = buildDestinationUri(gcsdh);
            SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();
            try {
                if (FastpathUtils.hasInputPartitions(inputPartitions)) {
                    extractPartitionedData(authCtx, connData, conn, inputTable, destinationUri, dialect);
                } else {
                    extractNonPartitionedData(connData, conn, inputTable, destinationUri, dialect);
                }
                conn.close();
            } catch (Exception e) {
                logger.error("BigQuery extract failed", e);
                SQLUtils.unsafeRollbackAndClose(conn);
                throw e;
            }
        }
    }

    private void extractNonPartitionedData(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, BigQueryClient.TableRef inputTable, String destinationUri, BigQuerySQLDialect dialect) throws Exception {
        BigQueryClient restClient = ((SQLConnectionProvider.BigQuerySQLConnectionData) connData).getRestClient(authCtx);
        boolean outputIsCsv = "csv".equals(outputDS.getFormatType());
        if (needsAdjustment(inputDS, outputIsCsv, dialect)) {
            createAndExtractTemporaryData(restClient, conn, inputTable, destinationUri, false, dialect);
        } else {
            performExtractionJob(conn, dialect, restClient, inputTable, destinationUri);
        }
    }

    private void extractPartitionedData(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, BigQueryClient.TableRef inputTable, String destinationUri, BigQuerySQLDialect dialect) throws Exception {
        BigQueryClient restClient = ((SQLConnectionProvider.BigQuerySQLConnectionData) connData).getRestClient(authCtx);
        createAndExtractTemporaryData(restClient, conn, inputTable, destinationUri, true, dialect);
    }

    private void createAndExtractTemporaryData(BigQueryClient restClient, SQLConnectionProvider.SQLConnectionWrapper conn, BigQueryClient.TableRef inputTable, String destinationUri, boolean isPartitionTable, BigQuerySQLDialect dialect) throws Exception {
        Schema temporaryTableSchema = FastpathUtils.getTemporaryTableSchemaForCloudSync(inputDS, outputDS);

        String temporaryTableId = createTemporaryTable(restClient, inputTable.getDatasetRef(), temporaryTableSchema);
        BigQueryClient.TableRef temporaryTable = new BigQueryClient.TableRef(inputTable.getDatasetRef(), temporaryTableId);

        try {
            fillTemporaryTable(conn, dialect, inputTable, temporaryTable, temporaryTableSchema, isPartitionTable);
            performExtractionJob(conn, dialect, restClient, temporaryTable, destinationUri);
        } finally {
            tryDeletingTemporaryTable(restClient, temporaryTable);
        }
    }

    private String createTemporaryTable(BigQueryClient restClient, BigQueryClient.DatasetRef outputDataset, Schema temporaryTableSchema) throws IOException {
        logger.info("creating temporary BigQuery table for partition content preparation");
        CreateTemporaryTableInfo temporaryTableInfo = new CreateTemporaryTableInfo();
        boolean outputIsCsv = "csv".equals(outputDS.getFormatType());
        boolean temporalAsString = outputIsCsv || outputDS.getDkuPropertiesAsParams().getBoolParam("bigquery.unload.temporalAsString", false);
        temporaryTableInfo.schema = BigQuerySchemaHandler.createBigQuerySchema(temporaryTableSchema, temporalAsString, outputIsCsv);
        temporaryTableInfo.expirationTime = DateTime.now().plusHours(PARTITION_TEMPORARY_TABLE_TTL_HOURS).getMillis();
        TableResource temporaryTable = restClient.createTemporaryTable(outputDataset, temporaryTableInfo);
        return temporaryTable.tableReference.tableId;
    }

    private void fillTemporaryTable(SQLConnectionProvider.SQLConnectionWrapper conn, BigQuerySQLDialect dialect, BigQueryClient.TableRef inputTable, BigQueryClient.TableRef temporaryTable, Schema temporaryTableSchema, boolean isPartitionTable) throws SQLException {
        logger.info("filling temporary BigQuery table from INSERT SELECT");
        String sql = createInsertSelectSqlRequest(dialect, inputTable, temporaryTable, temporaryTableSchema, isPartitionTable);
        SQLUtils.safeExec(conn, sql, true);
    }

    private String createInsertSelectSqlRequest(BigQuerySQLDialect dialect, BigQueryClient.TableRef inputTable, BigQueryClient.TableRef outputTable, Schema temporaryTableSchema, boolean isPartitionTable) {
        StringBuilder request = new StringBuilder();

        request.append("INSERT ").append(dialect.getQuotedTableFullName(outputTable));
        request.append(" (").append(Joiner.on(",").join(getColumnNames(temporaryTableSchema, dialect))).append(")").append("\n");
        request.append("SELECT ").append(Joiner.on(",").join(getAdjustedColumns(outputDS, inputDS, temporaryTableSchema, dialect))).append("\n");
        request.append("FROM ").append(dialect.getQuotedTableFullName(inputTable));
        if (isPartitionTable) {
            request.append("\n");
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(inputDS.getPartitioningSchema(), inputDS, inputPartitions, dialect);
            request.append("WHERE ").append(partitionFilterExpression.toSQL(dialect));
        }

        return request.toString();
    }

    @VisibleForTesting
    boolean needsAdjustment(Dataset dataset, boolean outputIsCsv, BigQuerySQLDialect dialect) {
        return dataset.getSchema().columns.stream().anyMatch(schemaColumn ->
                schemaColumn.getType().isTemporal()
                        || (outputIsCsv && (schemaColumn.getType() == Type.OBJECT || schemaColumn.getType() == Type.ARRAY))
                        || dialect.needCast(schemaColumn, dataset.isManaged())
        );
    }

    private void performExtractionJob(SQLConnectionProvider.SQLConnectionWrapper conn, BigQuerySQLDialect dialect, BigQueryClient restClient, BigQueryClient.TableRef table, String destinationUri) throws BigQueryException, InterruptedException, SQLException {
        ExtractToCloudStorageOptions options = buildExtractOptions(outputDS);
        TableResource tableResource = restClient.getTable(table);
        if ("TABLE".equals(tableResource.type)) {
            // the table must not be a view to be exported with Job
            try {
                logger.info(String.format("Extracting BigQuery %s %s into GCS bucket using a Job", tableResource.type, table));
                restClient.extractToCloudStorageSync(Collections.singletonList(destinationUri), table, options);
            } catch (BigQueryException e) {
                logger.info("Failed to extract BigQuery table using Job, trying using GoogleSQL", e);
                try {
                    String sql = createExtractToCloudStorageSQL(dialect, destinationUri, table, options);
                    SQLUtils.safeExec(conn, sql, true);
                } catch (SQLException e2) {
                    logger.warn("Failed to extract BigQuery table using GoogleSQL", e2);
                    throw e;
                }
            }
        } else {
            logger.info(String.format("Extracting BigQuery %s %s into GCS bucket using GoogleSQL", tableResource.type, table));
            String sql = createExtractToCloudStorageSQL(dialect, destinationUri, table, options);
            SQLUtils.safeExec(conn, sql, true);
        }
    }

    private String createExtractToCloudStorageSQL(BigQuerySQLDialect dialect, String destinationUri, BigQueryClient.TableRef table, ExtractToCloudStorageOptions options) {
        Map<String, String> optionsMap = new LinkedHashMap<>();
        optionsMap.put("uri", dialect.quoteString(destinationUri));
        String format = options.getDestinationFormatSQL();
        optionsMap.put("format", dialect.quoteString(format));
        if (options.compression != null && !"NONE".equals(options.compression)) {
            optionsMap.put("compression", dialect.quoteString(options.compression));
        }
        if ("CSV".equals(format)) {
            if (options.printHeader != null) {
                optionsMap.put("header", options.printHeader ? "true" : "false");
            }
            if (options instanceof ExtractCsvToCloudStorageOptions) {
                ExtractCsvToCloudStorageOptions csvOptions = (ExtractCsvToCloudStorageOptions) options;
                if (csvOptions.fieldDelimiter != '\u0000') {
                    String delimiter = csvOptions.fieldDelimiter == '\t' ? "'\\t'" : dialect.quoteString(String.valueOf(csvOptions.fieldDelimiter));
                    optionsMap.put("field_delimiter", delimiter);
                }
            }
        }
        optionsMap.put("overwrite", "true");
        String sqlOptions = Joiner.on(", ").join(optionsMap.entrySet().stream().map(e -> (e.getKey() + "=" + e.getValue())).collect(Collectors.toList()));
        String sql = String.format("EXPORT DATA OPTIONS(%s) AS SELECT * FROM %s", sqlOptions, dialect.getQuotedTableFullName(table));
        logger.debug("Performing following SQL to extract data: " + sql);
        return sql;
    }

    private void tryDeletingTemporaryTable(BigQueryClient restClient, BigQueryClient.TableRef temporaryTable) {
        try {
            logger.info("deleting temporary BigQuery table");
            restClient.deleteTableIfExist(temporaryTable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn(String.format("Unable to delete temporary BigQuery table %s", temporaryTable), e);
        } catch (BigQueryException e) {
            logger.warn(String.format("Unable to delete temporary BigQuery table %s", temporaryTable), e);
        }
    }

    @VisibleForTesting
    ExtractToCloudStorageOptions buildExtractOptions(Dataset dataset) {
        switch (dataset.getFormatType()) {
            case "csv":
                CSVFormatConfig csvFormatConfig = dataset.getFormatParamsAs(CSVFormatConfig.class);
                ExtractCsvToCloudStorageOptions csvOptions = new ExtractCsvToCloudStorageOptions();
                csvOptions.fieldDelimiter = csvFormatConfig.getSeparatorChar();
                if (CSV_COMPRESS_GZIP_VALUE.equals(csvFormatConfig.compress)) {
                    csvOptions.compression = csvOptions.createCompression("GZIP");
                } else {
                    csvOptions.compression = csvOptions.createCompression(csvFormatConfig.compress);
                }
                csvOptions.printHeader = csvFormatConfig.parseHeaderRow;
                return csvOptions;
            case "avro":
                AvroFormatConfig avroFormatConfig = dataset.getFormatParamsAs(AvroFormatConfig.class);
                ExtractAvroToCloudStorageOptions avroOptions = new ExtractAvroToCloudStorageOptions();
                if (avroFormatConfig.avroCompressionMethod == null) {
                    avroOptions.compression = avroOptions.createCompression("NONE");
                } else {
                    switch (avroFormatConfig.avroCompressionMethod) {
                        case NONE:
                            avroOptions.compression = avroOptions.createCompression("NONE");
                            break;
                        case DEFLATE_1:
                        case DEFLATE_5:
                        case DEFLATE_9:
                            avroOptions.compression = avroOptions.createCompression("DEFLATE");
                            break;
                        case SNAPPY:
                            avroOptions.compression = avroOptions.createCompression("SNAPPY");
                            break;
                    }
                }
                return avroOptions;
            case "json":
                ExtractJsonToCloudStorageOptions jsonOptions = new ExtractJsonToCloudStorageOptions();
                jsonOptions.compression = jsonOptions.createCompression("NONE");
                return jsonOptions;
            case "parquet":
                ParquetFormatConfig parquetFormatConfig = dataset.getFormatParamsAs(ParquetFormatConfig.class);
                ExtractParquetToCloudStorageOptions parquetOptions = new ExtractParquetToCloudStorageOptions();
                if (parquetFormatConfig.parquetCompressionMethod == null) {
                    parquetOptions.compression = parquetOptions.createCompression("NONE");
                } else {
                    switch (parquetFormatConfig.parquetCompressionMethod) {
                        case UNCOMPRESSED:
                            parquetOptions.compression = parquetOptions.createCompression("NONE");
                            break;
                        case GZIP:
                            parquetOptions.compression = parquetOptions.createCompression("GZIP");
                            break;
                        case SNAPPY:
                            parquetOptions.compression = parquetOptions.createCompression("SNAPPY");
                            break;
                        case ZSTD:
                            parquetOptions.compression = parquetOptions.createCompression("ZSTD");
                            break;
                        default:
                            throw new UnsupportedOperationException("Cannot export to lzo compressed parquet");
                    }
                }
                return parquetOptions;
            default:
                throw new IllegalStateException("Unhandled dataset format type: " + dataset.getFormatType());
        }
    }

    private String buildDestinationUri(GCSDatasetHandler gcsdh) throws IOException, DKUSecurityException, CodedException {
        String destinationUri = createFilePath(gcsdh) + createFileNameWithExtension();
        logger.debug("Generating destinationUris: " + destinationUri);
        return destinationUri;
    }

    private String createFilePath(GCSDatasetHandler gcsDatasetHandler) throws IOException, DKUSecurityException, CodedException {
        StringBuilder filePath = new StringBuilder();
        filePath.append(gcsDatasetHandler.getProviderRootPath());
        PartitioningScheme scheme = outputPartition.getScheme();
        if (scheme != null && scheme.isPartitioned()) {
            filePath.append(FilePartitioner.computePartitionRelPathAsFolder(outputPartition, scheme));
        }
        if (!filePath.toString().endsWith("/")) {
            filePath.append("/");
        }
        return filePath.toString();
    }

    private String createFileNameWithExtension() {
        return GCS_FILENAME + createFileExtension(outputDS);
    }

    @VisibleForTesting
    String createFileExtension(Dataset dataset) {
        StringBuilder fileExtension = new StringBuilder();
        fileExtension.append(".");
        fileExtension.append(dataset.getFormatType());

        switch (dataset.getFormatType()) {
            case "csv":
                CSVFormatConfig csvFormatConfig = dataset.getFormatParamsAs(CSVFormatConfig.class);
                if (CSV_COMPRESS_GZIP_VALUE.equals(csvFormatConfig.compress)) {
                    fileExtension.append(".gz");
                }
                break;
            case "avro":
                AvroFormatConfig avroFormatConfig = dataset.getFormatParamsAs(AvroFormatConfig.class);
                if (avroFormatConfig.avroCompressionMethod != null) {
                    switch (avroFormatConfig.avroCompressionMethod) {
                        case NONE:
                            break;
                        case DEFLATE_1:
                        case DEFLATE_5:
                        case DEFLATE_9:
                            fileExtension.append(".deflate");
                            break;
                        case SNAPPY:
                            fileExtension.append(".snappy");
                            break;
                        default:
                            throw new IllegalStateException("Unhandled compression format type: " + avroFormatConfig.avroCompressionMethod);
                    }
                }
                break;
            case "json":
                break;
            case "parquet":
                ParquetFormatConfig parquetFormatConfig = dataset.getFormatParamsAs(ParquetFormatConfig.class);
                if (parquetFormatConfig.parquetCompressionMethod != null) {
                    switch (parquetFormatConfig.parquetCompressionMethod) {
                        case UNCOMPRESSED:
                            break;
                        case GZIP:
                            fileExtension.append(".gz");
                            break;
                        case SNAPPY:
                            fileExtension.append(".snappy");
                            break;
                        case ZSTD:
                            fileExtension.append(".zst");
                            break;
                        default:
                            throw new IllegalStateException("Unhandled compression format type: " + parquetFormatConfig.parquetCompressionMethod);
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unhandled dataset format type: " + dataset.getFormatType());
        }

        return fileExtension.toString();
    }

    private static List<String> getColumnNames(Schema temporaryTableSchema, BigQuerySQLDialect dialect) {
        return temporaryTableSchema.getColumns().stream().map(c -> dialect.quoteIdentifier(c.getName())).collect(Collectors.toList());
    }

    private static List<String> getAdjustedColumns(Dataset outputDS, Dataset inputDS, Schema temporaryTableSchema, BigQuerySQLDialect dialect) {
        ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
        return temporaryTableSchema.getColumns().stream().map(input -> {
            switch (input.getType()) {
                case DATE:
                case DATEONLY:
                case DATETIMENOTZ:
                    boolean outputIsCsv = "csv".equals(outputDS.getFormatType());
                    boolean temporalAsString = outputIsCsv || outputDS.getDkuPropertiesAsParams().getBoolParam("bigquery.unload.temporalAsString", false);
                    return getReplacedDate(inputDS, input, ebf, temporalAsString).toSQL(dialect);
                case OBJECT:
                case ARRAY:
                    switch (outputDS.getFormatType()) {
                        case "csv":
                            // complex values are written as JSON strings, nulls as empty strings
                            String inputCol = dialect.quoteIdentifier(input.getName());
                            return "(IF(" + inputCol + " IS NULL, \"\", TO_JSON_STRING(" + inputCol + ")))";
                        case "avro":
                        case "json":
                            return ExpressionUtils.getAdjustedColumn(ebf.col(input.getName()), input, inputDS, dialect).toSQL(dialect);
                        case "parquet":
                            return ebf.col(input.getName()).toSQL(dialect);
                        case "default":
                            return ExpressionUtils.getAdjustedColumn(ebf.col(input.getName()), input, inputDS, dialect).toSQL(dialect);
                        default:
                            throw new IllegalStateException("Unhandled dataset format type: " + outputDS.getFormatType());
                    }
                default:
                    return ExpressionUtils.getAdjustedColumn(ebf.col(input.getName()), input, inputDS, dialect).toSQL(dialect);
            }
        }).collect(Collectors.toList());
    }

    private static ExpressionBuilder getReplacedDate(Dataset inputDS, SchemaColumn outputColumn, ExpressionBuilder.ExpressionBuilderFactory ebf, boolean temporalAsString) {
        String columnName = outputColumn.getName();
        SchemaColumn inputColumn = inputDS.getSchema().getColumn(columnName);
        ExpressionBuilder col = ebf.col(columnName);
        if (!inputDS.isManaged() && inputColumn != null && StringUtils.isNotBlank(inputColumn.originalSQLType)) {
            String assumedTz = inputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getAssumedJavaTzForUnknownTz();
            if ("date".equalsIgnoreCase(inputColumn.originalSQLType)) {
                if (inputColumn.getType() == Type.DATE) {
                    // date is converted from the assumed timezone
                    if (temporalAsString) {
                        return col.convertFromTz(assumedTz).format(Type.DATE, ISO8601_FORMAT);
                    } else {
                        return col.convertFromTz(assumedTz);
                    }
                } else {
                    if (!temporalAsString && inputColumn.getType() != Type.STRING) {
                        return col;
                    }
                    // consider as a String
                    return col.format(inputColumn.getType(), "yyyy-MM-dd");
                }
            } else if ("datetime".equalsIgnoreCase(inputColumn.originalSQLType)) {
                if (inputColumn.getType() == Type.DATE) {
                    if (temporalAsString) {
                        return col.convertFromTz(assumedTz).format(Type.DATE, ISO8601_FORMAT);
                    } else {
                        return col.convertFromTz(assumedTz);
                    }
                } else {
                    if (!temporalAsString && inputColumn.getType() != Type.STRING) {
                        return col;
                    }
                    return col.format(inputColumn.getType(), "yyyy-MM-dd HH:mm:ss");
                }
            } else {
                if (temporalAsString) {
                    return col.format(inputColumn.getType(), ISO8601_FORMAT);
                } else {
                    return col;
                }
            }
        } else {
            if (temporalAsString) {
                return col.format(inputColumn.getType(), ISO8601_FORMAT);
            } else {
                return col;
            }
        }
    }

    private static CompatibilityCheck isCompatible(Dataset inputDS, Dataset outputDS, SerializedRecipe.RecipeOutput recipeOutput) {
        if (recipeOutput.appendMode) {
            return CompatibilityCheck.unsupported("Not compatible with append mode");
        }

        DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        if (inputMeta != BuiltinSQLDatasets.BIGQUERY_META) {
            return CompatibilityCheck.unsupported("Input dataset is not in Google BigQuery");
        }
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(outputDS, "GCS")) {
            return CompatibilityCheck.unsupported("Output dataset is not in Google Cloud Storage");
        }

        if (DatasetUtils.isInQueryMode(inputDS)) {
            return CompatibilityCheck.unsupported("BigQuery datasets in 'query' mode are not supported");
        }

        switch (outputDS.getFormatType()) {
            case "csv":
                CSVFormatConfig csvFormatConfig = outputDS.getFormatParamsAs(CSVFormatConfig.class);
                return isCsvSupported(csvFormatConfig);
            case "avro":
                return CompatibilityCheck.ok();
            case "parquet":
                return CompatibilityCheck.ok();
            default:
                return CompatibilityCheck.unsupported("Input format not supported: " + outputDS.getFormatType());
        }
    }

    private static CompatibilityCheck isCsvSupported(CSVFormatConfig config) {
        char separatorChar = config.getSeparatorChar();
        if (separatorChar == 0 || separatorChar > 127) {
            return CompatibilityCheck.unsupported("Input separator not supported: '" + config.getSeparatorStr() + "'");
        }
        String compress = config.compress;
        if (compress == null) {
            return CompatibilityCheck.unsupported("Compress parameter cannot be null");
        }
        return CompatibilityCheck.ok();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.bigquerytogcs");

}
