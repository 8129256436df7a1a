/*
 * Writes rows to a SQL table by first writing them as files into a temporary managed dataset on a
 * cloud storage connection, then having a connector load those files into the table. The
 * constructors check the target, turn the target partition into one string value per dimension,
 * and either build that temporary dataset or take one that is passed in. getWriter returns a
 * writer that runs both phases. completePreparedAutoFastPathWrite runs only the load and cleanup
 * for files already in the temporary dataset. Both paths pick their connector through
 * buildAutoFastPathConnector, from the target type paired with the temporary dataset type.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractCloudStorageConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.sync.AutoFastPathConnector;
import com.daltetra.dip.dataflow.exec.sync.AzureBlobToDatabricks;
import com.daltetra.dip.dataflow.exec.sync.AzureBlobToSynapse;
import com.daltetra.dip.dataflow.exec.sync.AzureToTrino;
import com.daltetra.dip.dataflow.exec.sync.DatabricksVolumeToDatabricks;
import com.daltetra.dip.dataflow.exec.sync.GCSToBigQuery;
import com.daltetra.dip.dataflow.exec.sync.GcsToSnowflake;
import com.daltetra.dip.dataflow.exec.sync.GcsToTrino;
import com.daltetra.dip.dataflow.exec.sync.S3ToDatabricks;
import com.daltetra.dip.dataflow.exec.sync.S3ToRedshift;
import com.daltetra.dip.dataflow.exec.sync.S3ToSnowflake;
import com.daltetra.dip.dataflow.exec.sync.S3ToTrino;
import com.daltetra.dip.dataflow.exec.sync.WASBToSnowflake;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

/**
 * Output that first writes to a cloud FS to then copy to a SQL dataset
 *
 */
public class SQLViaCloudAutoFastPathOutput implements Output, CanShareSQLConnection {

    /**
     * The writer class uses the same logger name, so both phases log under one category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.output.sql.autofastpath");

    private final AbstractSQLTableDatasetHandler handler;
    private final Dataset finalDataset;
    private final AuthCtx authCtx;
    private final Dataset virtualDataset;
    private final Partition targetPartition;
    /**
     * Filled once at construction. Each partitioning dimension of the final dataset maps to its
     * value rendered for the type of its column, or to null when the target partition gives no
     * value for that dimension.
     */
    private final Map<String, String> /* partitioning dim -> dim val string repr */ targetPartitionValues = Maps.newHashMap();
    private final WarningsContext warnContext;
    /**
     * Set only through shareSQLConnection. While it is null, every call to getWriter builds a new
     * share from the handler's connection data.
     */
    private SQLConnectionShare connectionShare;

    /**
     * Generates a random 16-character id and builds the temporary dataset under the given path
     * before delegating to the other constructor.
     */
    public SQLViaCloudAutoFastPathOutput(AuthCtx authCtx, AbstractSQLTableDatasetHandler handler, Dataset finalDataset, Partition targetPartition, WarningsContext warnContext,
                                         AbstractCloudStorageConnection intermediateConnection,
                                         String pathInIntermediateConnection, boolean preferParquet) throws IOException, DKUSecurityException {
        this(authCtx, handler, finalDataset, targetPartition, warnContext, createVirtualDataset(finalDataset, authCtx, intermediateConnection, pathInIntermediateConnection, preferParquet));
    }

    public SQLViaCloudAutoFastPathOutput(AuthCtx authCtx, AbstractSQLTableDatasetHandler handler, Dataset finalDataset, Partition targetPartition, WarningsContext warnContext, Dataset virtualDataset) {
        this.authCtx = authCtx;
        this.handler = handler;

        // Checked before the field is assigned, so an invalid target fails construction before any
        // state is stored.
        checkFinalDatasetIsValid(finalDataset);
        this.finalDataset = finalDataset;

        this.targetPartition = targetPartition;
        this.warnContext = warnContext;
        // Must run after finalDataset and targetPartition are set, because it reads both.
        fillTargetPartitionValues();
        this.virtualDataset = virtualDataset;
    }

    private static void checkFinalDatasetIsValid(Dataset finalDataset) {
        // The assert only runs when assertions are enabled. The two checks below always run and
        // reject a missing schema or a dataset in query mode with an IllegalArgumentException.
        assert DatasetInspector.isSQL(finalDataset);
        if (finalDataset.getSchema() == null) {
            throw ErrorContext.iaef("Cannot write to a SQLTable dataset with no schema: %s", finalDataset.getName());
        }
        if (!DatasetInspector.isSQLTable(finalDataset)) {
            throw ErrorContext.iaef("Cannot write to a SQL dataset in 'query' mode: %s", finalDataset.getName());
        }
    }
    private void fillTargetPartitionValues() {
        // Leaves the map empty when there is no target partition or it has no dimension values.
        if (targetPartition == null || targetPartition.getDimensionValues().size() == 0)
            return;

        Schema schema = finalDataset.getSchema();
        if (schema == null)  {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Empty dataset schema");
        }
        // The loop goes over the dataset's partitioning dimensions, not the partition's. For
        // example, with dimensions "day" and "country" and a partition that only sets "day",
        // "country" is stored with a null value.
        for (String dimensionName: finalDataset.getPartitioningSchema().getDimensionNames()) {
            DimensionValue dimensionValue = targetPartition.getDimensionValues().get(dimensionName);
            if (dimensionValue == null) {
                targetPartitionValues.put(dimensionName, null);
                continue;
            }

            // The column must exist because the value's string form depends on the column type. A
            // dimension with no matching column is treated as a configuration error.
            SchemaColumn partitionColumn = finalDataset.getSchema().getColumn(dimensionName);
            if (partitionColumn == null) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset '" + finalDataset.getName() + "' does not contain the partitioning column: " + dimensionName);
            } else {
                Type partitionColumnType = partitionColumn.getType();
                targetPartitionValues.put(dimensionName, ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumnType));
            }
        }
    }

    private static Dataset createVirtualDataset(Dataset finalDataset, AuthCtx authCtx, AbstractCloudStorageConnection intermediateConnection, String pathInIntermediateConnection, boolean preferParquet) throws IOException, DKUSecurityException {
        // The generated id still has to pass the alphanumeric check in the overload it calls.
        return createVirtualDataset(finalDataset, SecretKeyGenerator.generate(16), authCtx, intermediateConnection, pathInIntermediateConnection, preferParquet);
    }

    public static Dataset createVirtualDataset(Dataset finalDataset, String uniqueId,
                                               AuthCtx authCtx, AbstractCloudStorageConnection intermediateConnection,
                                               String pathInIntermediateConnection, boolean preferParquet) throws IOException, DKUSecurityException {
        // Removing every non-alphanumeric character must leave the length unchanged. For example,
        // "ab-1" becomes "ab1", three characters against four, so it is rejected. Null is also
        // rejected. The id goes into both the dataset name and the file path below.
        if (uniqueId == null || uniqueId.replaceAll("[^a-zA-Z0-9]","").length() != uniqueId.length())
            throw new IllegalArgumentException("Invalid value for uniqueId: "+uniqueId);
        Dataset virtualDataset = new Dataset();
        virtualDataset.setManaged(true);
        virtualDataset.getModel().name = "virtualautofastpath" + uniqueId;
        virtualDataset.getModel().projectKey = finalDataset.getProjectKey();
        // The full name is taken from the model only after the name and project key are set on it,
        // so the order of these lines matters.
        virtualDataset.setFullName(virtualDataset.getModel().getFullName());
        // The id is also kept in the dataset's custom metadata under "uniqueId".
        virtualDataset.getModel().customMeta.kv.addProperty("uniqueId", uniqueId);

        // Parquet is used when the caller asks for it or the target is Trino. Every other case
        // uses gzipped CSV, with a date format chosen per target.
        if (preferParquet) {
            ManagedDatasetsCreationService.setFormat(virtualDataset, ManagedDatasetsCreationService.FormatOptionId.PARQUET_HIVE);
        } else if (BuiltinSQLDatasets.TRINO_META.getType().equalsIgnoreCase(finalDataset.getType())) {
            ManagedDatasetsCreationService.setFormat(virtualDataset, ManagedDatasetsCreationService.FormatOptionId.PARQUET_HIVE);
        } else {
            ManagedDatasetsCreationService.setFormat(virtualDataset, ManagedDatasetsCreationService.FormatOptionId.CSV_EXCEL_GZIP);

            // Some targets get a stricter date serialization in the CSV files they load
            if (BuiltinSQLDatasets.BIGQUERY_META.getType().equals(finalDataset.getType())) {
                virtualDataset.getFormatParamsAs(CSVFormatConfig.class).dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.ISO_FORCED_UTC;
            }
            else if (BuiltinSQLDatasets.SNOWFLAKE_META.getType().equals(finalDataset.getType()) || BuiltinSQLDatasets.SYNAPSE_META.getType().equals(finalDataset.getType())) {
                virtualDataset.getFormatParamsAs(CSVFormatConfig.class).dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.ISO_STRICT;
            }
        }
        AbstractFSDatasetHandler.AbstractMetastoreAwareFSConfig config;
        // Maps the connection type to the temporary dataset's type and its matching config class,
        // for example "EC2" to "S3". buildAutoFastPathConnector switches on these dataset type
        // strings. Any other connection type fails here, before any files are written.
        switch (intermediateConnection.type) {
            case "EC2":
                virtualDataset.setType("S3");
                config = new BuiltinFSDatasets.S3DatasetConfig();
                break;
            case "Azure":
                virtualDataset.setType("Azure");
                config = new BuiltinFSDatasets.AzureBlobDatasetConfig();
                break;
            case "GCS":
                virtualDataset.setType("GCS");
                config = new BuiltinFSDatasets.GCSDatasetConfig();
                break;
            case "DatabricksVolume":
                virtualDataset.setType("DatabricksVolume");
                config = new BuiltinFSDatasets.DatabricksVolumeDatasetConfig();
                break;
            default:
                throw new IllegalArgumentException("Can't use connection type " + intermediateConnection.type + " for auto fastpath");
        }
        config.connection = intermediateConnection.name;
        // The temporary files go under the given path in a folder named "tmp." plus the id, so two
        // writes with different ids use different folders.
        config.path = PathUtils.concatLNT(pathInIntermediateConnection, "tmp." + uniqueId);
        virtualDataset.setParams(config);

        // Partitioning is copied only when the target is partitioned, so the temporary dataset can
        // be written for the same target partition.
        if (finalDataset.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(null, finalDataset, virtualDataset);
        }
        // The schema is always copied, with the caller's auth context.
        ManagedDatasetsHelper.copySchema(authCtx, finalDataset.getSchema(), virtualDataset);

        // With Parquet, DATETIMENOTZ columns are written with the date_milli original type
        if ("parquet".equals(virtualDataset.getFormatType())) {
            for (SchemaColumn sc: virtualDataset.getSchema().columns) {
                if (sc.getType() == Type.DATETIMENOTZ) {
                    sc.originalType = "date_milli";
                }
            }
        }

        return virtualDataset;
    }

    @Override
    public void shareSQLConnection(SQLConnectionShare connectionShare) throws DKUSecurityException {
        this.connectionShare = connectionShare;
    }

    /**
     * Chooses a connector from the target type first, then from the temporary dataset type.
     * Snowflake accepts S3, GCS or Azure. Databricks accepts S3, Azure or DatabricksVolume. Trino
     * accepts S3, Azure or GCS. Redshift accepts only S3, Synapse and FabricWarehouse only Azure,
     * and BigQuery only GCS. For example, a GCS temporary dataset with a Databricks target throws.
     * The connector is returned without being initialised; callers must call initForAutoFastPath
     * before run.
     */
    public static AutoFastPathConnector buildAutoFastPathConnector(Dataset finalDataset, Dataset virtualDataset) {
        AutoFastPathConnector autoFastPathConnector;
        switch (finalDataset.getType()) {
            case "Snowflake":
                logger.info("Starting Cloud->Snowflake with targetDataset: " + JSON.log(finalDataset));
                switch (virtualDataset.getType()) {
                    case "S3":
                        autoFastPathConnector = new S3ToSnowflake();
                        break;
                    case "GCS":
                        autoFastPathConnector = new GcsToSnowflake();
                        break;
                    case "Azure":
                        autoFastPathConnector = new WASBToSnowflake();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported auto-fast-path cloud: " + virtualDataset.getType());
                }
                break;
            case "Databricks":
                logger.info("Starting Cloud->Databricks with targetDataset: " + JSON.log(finalDataset));
                switch (virtualDataset.getType()) {
                    case "S3":
                        autoFastPathConnector = new S3ToDatabricks();
                        break;
                    case "Azure":
                        autoFastPathConnector = new AzureBlobToDatabricks();
                        break;
                    case "DatabricksVolume":
                        autoFastPathConnector = new DatabricksVolumeToDatabricks();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported auto-fast-path cloud: " + virtualDataset.getType());
                }
                break;
            case "Redshift":
                logger.info("Starting Cloud->Redshift with targetDataset: " + JSON.log(finalDataset));
                if (!"S3".equals(virtualDataset.getType())) throw new IllegalArgumentException("Wrong auto-fast-path setup: intermediate is of type: "+virtualDataset.getType());
                autoFastPathConnector = new S3ToRedshift();
                break;
            case "Synapse":
            // Both target types fall through to the same Azure-only connector.
            case "FabricWarehouse":
                logger.info("Starting Cloud->" + finalDataset.getType() + " with targetDataset: " + JSON.log(finalDataset));
                if (!"Azure".equals(virtualDataset.getType()))
                    throw new IllegalArgumentException("Wrong auto-fast-path setup: intermediate is of type: " + virtualDataset.getType());
                autoFastPathConnector = new AzureBlobToSynapse(null);
                break;
            case "BigQuery":
                logger.info("Starting Cloud->BigQuery with targetDataset: " + JSON.prettyLog(finalDataset));
                if (!"GCS".equals(virtualDataset.getType()))
                    throw new IllegalArgumentException("Wrong auto-fast-path setup: intermediate is of type: "+virtualDataset.getType());
                autoFastPathConnector = new GCSToBigQuery();
                break;
            case "Trino":
                logger.info("Starting Cloud->Trino with targetDataset: " + JSON.log(finalDataset));
                switch (virtualDataset.getType()) {
                    case "S3":
                        autoFastPathConnector = new S3ToTrino();
                        break;
                    case "Azure":
                        autoFastPathConnector = new AzureToTrino();
                        break;
                    case "GCS":
                        autoFastPathConnector = new GcsToTrino();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported auto-fast-path cloud: " + virtualDataset.getType());
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported auto-fast-path target: " + finalDataset.getType());
        }
        return autoFastPathConnector;
    }

    @Override
    public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException {
        // When no share was provided, a new one is built for each writer from the handler's
        // connection data.
        SQLConnectionShare connectionShareToUse = connectionShare != null ? connectionShare : new SQLConnectionShare(handler.getConnectionData());
        // The writer does the cloud write and then the load into the target, both inside its own
        // lifecycle.
        return new SQLViaCloudAutoFastPathOutputWriter(authCtx, finalDataset, virtualDataset, targetPartition, connectionShareToUse, warnContext, mode);
    }

    public Dataset getVirtualDataset() {
        return virtualDataset;
    }

    public void completePreparedAutoFastPathWrite(WriteMode writeMode) throws Exception {
        // This is the secondary phase where you sync from Cloud to Target
        try {
            AutoFastPathConnector autoFastPathConnector = buildAutoFastPathConnector(finalDataset, virtualDataset);
            autoFastPathConnector.initForAutoFastPath(authCtx, warnContext, virtualDataset, targetPartition, finalDataset, writeMode);
            autoFastPathConnector.run();
            logger.info("Synchronization to target done");
        } finally {
            try (DatasetHandler cloudHandler = DatasetHandlerFactory.build(authCtx, virtualDataset)) {
                logger.info("Trying to clear cloud temporary files");
                cloudHandler.clearAllDataAndStructure();
            }  catch (Exception e) {
                logger.warn("Clearing cloud temporary files failed", e);
            }
            logger.info("Auto-fast-path: complete");
        }
    }

}
