/*
 * Mirrors a dataset's schema, storage format and partitions into the AWS Glue Data Catalog as an
 * external Hive-style table. A full sync deletes the Glue table, ensures the database exists,
 * recreates the table from the dataset schema and row format, then registers each listed partition
 * folder. The single-partition path first compares the existing Glue columns against the dataset
 * and falls back to the full sync when they differ. The request builders each open their own
 * dataset handler. One storage-descriptor helper serves both table and partition creation, so both
 * describe columns and formats the same way, and one GlueClient created in the constructor serves
 * every call until close().
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.GlueClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.AlreadyExistsException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.BatchCreatePartitionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.Column;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.CreateDatabaseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.CreateTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.DeletePartitionRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.DeleteTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.EntityNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetTableResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.PartitionInput;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.SerDeInfo;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.SkewedInfo;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.StorageDescriptor;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.TableInput;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AWSGlueHiveMetastoreSynchronizer extends HiveMetastoreSynchronizer {
    private static final DKULogger logger = DKULogger.getLogger("dku.hive.synchro");

    /**
     * Credentials context used to build the Glue client, to open dataset handlers and to list
     * partitions on every sync.
     */
    private final AuthCtx authCtx;
    /**
     * Single client reused for all requests; owned by this instance and closed in close() after
     * the parent's resources.
     */
    private final GlueClient client;
    
    public AWSGlueHiveMetastoreSynchronizer(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        this.authCtx = authCtx;
        this.client = GlueMetastoreUtils.getClient(authCtx);
        
    }

    @Override
    public InfoMessages synchronizeOneDataset(Dataset ds, boolean simulate, boolean forceDrop, SynchronizeOneDatasetPartitionReason reason,
                                              WarningsContext warningsContext, boolean lenient) throws Exception {
        // The partition entry point asks getTableLock for the same key. When it hands back one
        // object per name, a full sync and a partition sync of one dataset run under the same
        // monitor instead of interleaving Glue deletes and creates.
        Object tableLock = getTableLock(ds.getFullName());
        synchronized (tableLock) {
            return synchronizeOneDataset_locked(ds, simulate, forceDrop, reason, warningsContext, lenient);
        }
    }    
    
    /**
     * Expects to run under the lock taken by synchronizeOneDataset and returns the messages
     * produced by the full sync.
     */
    public InfoMessages synchronizeOneDataset_locked(Dataset ds, boolean simulate, boolean forceDrop, SynchronizeOneDatasetPartitionReason reason,
                                                     WarningsContext warningsContext, boolean lenient) throws Exception  {
        // Always do a full sync
        return fullSynchronizeDataset(ds);
    }

    /**
     * Rebuilds the Glue table from scratch rather than diffing it. The order is delete table,
     * create database, create table, add partitions: partitions can only be added to an existing
     * table, and the delete clears any stale columns or partitions. Warnings are returned only for
     * the not-requested and missing-root-path cases; other failures propagate.
     */
    private InfoMessages fullSynchronizeDataset(Dataset ds) throws Exception {

        InfoMessages messages = new InfoMessages();

        logger.infoV("Full-synchronizing dataset %s to Glue", ds.getFullName());

        
        // The cast means a dataset whose handler is not a MetastoreAwareDatasetHandler fails here
        // with ClassCastException; the handler stays open for the partition conversions below.
        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {

            MetastoreSynchronizationUtils.SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(authCtx, ds);
            // When synchronization is not requested, Glue is left untouched and the reason is
            // returned as a warning rather than thrown.
            if (!requestedStatus.requested) {
                logger.info("Synchronization not requested(" + requestedStatus.reason + "), doing nothing");
                messages.withWarning(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, requestedStatus.reason + ", doing nothing");
                return messages;
            }

            // Validated before the delete, so a dataset whose partitioning cannot map to folders
            // leaves the existing Glue table intact.
            checkCanBeRepresented(ds);

            DeleteTableRequest dtr = getDeleteTableRequest(ds);
            // A missing table is expected on first sync and is only logged; any other Glue error
            // aborts before anything is created.
            try {
                logger.infoV("Deleting Glue table %s.%s", dtr.databaseName(), dtr.name());
                client.deleteTable(dtr);
            } catch (EntityNotFoundException e) {
                logger.warn("Could not delete table, it did not exist: " + ExceptionUtils.getMessageWithCauses(e));
            }

            CreateDatabaseRequest cdr = getCreateDatabaseRequest(ds);
            // The database is created on demand; after the first sync it normally exists already,
            // and that case is tolerated.
            try {
                logger.infoV("Creating Glue database %s", cdr.databaseInput().name());
                client.createDatabase(cdr);
            } catch (AlreadyExistsException e) {
                logger.warn("Could not create database, it already exists: " + ExceptionUtils.getMessageWithCauses(e));
            }

            CreateTableRequest ctr = getCreateTableRequest(ds);
            // Not wrapped in a catch, so an AlreadyExistsException or any other error here
            // propagates after the old table has already been deleted.
            client.createTable(ctr);

            if (ds.getPartitioningSchema().isPartitioned()) {
                try {
                    // The listing is fetched once and split into chunks, so each
                    // batchCreatePartition call carries at most 100 entries.
                    List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, ds);
                    assert partitions != null;

                    // Create partitions in batches of 100
                    List<List<Partition>> batches = Lists.newArrayList();
                    List<Partition> currentBatch = Lists.newArrayList();
                    // Example: 250 partitions give batches of 100, 100 and 50. Exactly 200 give
                    // two full batches, and the empty remainder is not added. Zero partitions give
                    // no batches and no Glue call.
                    for (Partition p : partitions) {
                        currentBatch.add(p);
                        if (currentBatch.size() == 100) {
                            batches.add(currentBatch);
                            currentBatch = Lists.newArrayList();
                        }
                    }
                    if (!currentBatch.isEmpty()) {
                        batches.add(currentBatch);
                    }
                    for (List<Partition> batch : batches) {
                        // Database and table names are taken from the create request just sent, so
                        // the partitions attach to exactly that table.
                        BatchCreatePartitionRequest.Builder bcprb = BatchCreatePartitionRequest.builder()
                                .databaseName(ctr.databaseName())
                                .tableName(ctr.tableInput().name());
                        List<PartitionInput> partitionInputList = new ArrayList<>();
                        for (Partition p : batch) {
                            // Each conversion builds a full storage descriptor with its own
                            // location, so the work per partition grows with the column count.
                            partitionInputList.add(gluePartitionForPartition(handler, p));
                        }
                        bcprb.partitionInputList(partitionInputList);
                        client.batchCreatePartition(bcprb.build());
                    }
                } catch (DataStoreIOException e) {
                    if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                        logger.info("Dataset root path does not exist, not adding partitions");
                        messages.withWarning(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, "Dataset root path does not exist, not adding partitions");
                    } else {
                        throw e;
                    }
                }
            }

        }
        return messages;
    }

    /**
     * Turns one dataset partition into a Glue PartitionInput. Its values follow the order of the
     * partitioning dimension names, the same order getTableDef uses for the table's partition
     * keys, so value i lines up with key i. Example: with dimensions [country, day], the list
     * holds the country id first and the day id second, whatever order the partition's own map
     * keeps.
     */
    private PartitionInput gluePartitionForPartition(MetastoreAwareDatasetHandler handler, Partition p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        PartitionInput.Builder gluePartitionBuilder = PartitionInput.builder();
        List<String> values = Lists.newArrayList();
        for (String dim : handler.getDataset().getPartitioningSchema().getDimensionNames()) {
            values.add(p.getDimensionValues().get(dim).id());
        }
        gluePartitionBuilder.values(values);

        // Columns and formats come from the same helper as the table. The location is the dataset
        // root joined with the partition's relative folder, and the handler must also be an
        // HDFSableDatasetHandler or the cast throws ClassCastException.
        StorageDescriptor.Builder storageDescriptor = getStorageDescriptorWithoutLocation(handler);
        HDFSableDatasetHandler hdfsAbleHandler = (HDFSableDatasetHandler) handler;
        storageDescriptor.location(HDFSPathUtils.concat(hdfsAbleHandler.getFullyQualifiedRootPath(),
                FilePartitioner.computePartitionRelPathAsFolder(p, handler.getDataset().getPartitioningSchema())));
        gluePartitionBuilder.storageDescriptor(storageDescriptor.build());
        return gluePartitionBuilder.build();
    }

    @Override
    public void dropExternalTable(Dataset ds) throws Exception {
        // Unlike dropTableIfExists, a missing table reaches the caller as EntityNotFoundException.
        client.deleteTable(getDeleteTableRequest(ds));
    }

    @Override
    public void dropTableIfExists(Dataset ds) throws Exception {
        try {
            // Reuses dropExternalTable and swallows only the not-found case; other Glue errors
            // still propagate.
            dropExternalTable(ds);
        } catch (EntityNotFoundException e) {
            logger.warn("Table did not exist: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    @Override
    public void dropPartitionIfExistsNoFail(Dataset ds, Partition partition) throws Exception {
        logger.infoV("Dropping partition if exists dataset=%s partition=%s", ds.getFullName(), partition);
        // Resolves the table name through HiveSchemaHandler from the dataset alone, so no dataset
        // handler is opened for a partition drop.
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        DeletePartitionRequest.Builder dprBuilder = DeletePartitionRequest.builder();
        dprBuilder.databaseName(tableRef.getSchemaNullIfBlank());
        dprBuilder.tableName(tableRef.getTable());
        List<String> vals = new ArrayList<>();
        // Values must follow the dimension order of the table's partition keys, as in
        // gluePartitionForPartition, for Glue to identify the intended partition.
        for (String dim : ds.getPartitioningSchema().getDimensionNames()) {
            vals.add(partition.getDimensionValues().get(dim).id());
        }
        dprBuilder.partitionValues(vals);
        // A partition that is already gone is only logged; other Glue errors still propagate.
        try {
            client.deletePartition(dprBuilder.build());
        } catch (EntityNotFoundException e) {
            logger.warn("Partition did not exist: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    @Override
    public void synchronizeOneDatasetPartition(Dataset dataset, Partition partition, boolean simulate, SynchronizeOneDatasetPartitionReason reason,
                                               WarningsContext warningsContext, boolean lenient) throws Exception  {
        // Same per-name lock as synchronizeOneDataset. The full-sync fallback inside runs while
        // this lock is held, which works because Java monitors are reentrant.
        Object tableLock = getTableLock(dataset.getFullName());
        synchronized (tableLock) {
            synchronizeOneDatasetPartition_locked(dataset, partition, simulate, reason, warningsContext, lenient);
        }
    }

    @Override
    public void close() throws Exception {
        // The parent is closed first, then the Glue client this class owns.
        super.close();
        client.close();
    }

    /**
     * Adds partitions without rebuilding the table while the Glue columns still match the dataset,
     * and rebuilds everything through fullSynchronizeDataset otherwise. Unlike the full sync, a
     * not-requested sync returns silently with no message.
     */
    private void synchronizeOneDatasetPartition_locked(Dataset dataset, Partition partition, boolean simulate, SynchronizeOneDatasetPartitionReason reason,
                                                       WarningsContext warningsContext, boolean lenient) throws Exception {
        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            if (!MetastoreSynchronizationUtils.synchronizationRequested(authCtx, dataset).requested) {
                return;
            }
            checkCanBeRepresented(dataset);

            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);

            // A missing table counts as incompatible, because tableExists alone leaves
            // schemaCompatible false, so a first sync goes through the full path and creates the
            // table.
            HiveSchemaCompatibility schemaCompatibility = isExistingSchemaCompatible(dataset, tableRef);
            if (schemaCompatibility.schemaCompatible) {
                logger.info("Hive schema is up to date: (re)synchronizing a single partition");
                if (dataset.getPartitioningSchema().isPartitioned()) {
                    BatchCreatePartitionRequest.Builder bcprBuilder = BatchCreatePartitionRequest.builder();
                    bcprBuilder.databaseName(tableRef.getSchemaNullIfBlank());
                    bcprBuilder.tableName(tableRef.getTable());
                    // The "all" partition expands to every listed partition, sent in one request
                    // without the 100-entry batching used by the full sync; a specific partition
                    // is sent alone.
                    if (partition.isAll()) {
                        List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, dataset);
                        assert partitions != null;

                        List<PartitionInput> partitionInputList = new ArrayList<>();
                        for (Partition p : partitions) {
                            partitionInputList.add(gluePartitionForPartition(handler, p));
                        }
                        bcprBuilder.partitionInputList(partitionInputList);
                    } else {
                        bcprBuilder.partitionInputList(Collections.singletonList(gluePartitionForPartition(handler, partition)));
                    }
                    client.batchCreatePartition(bcprBuilder.build());
                } else {
                    logger.info("Dataset not partitioned, nothing to do");
                }
            } else {
                logger.info("Hive schema is not up to date: (re)synchronize the whole table");
                // Runs while still holding the table lock and while this method's own handler is
                // open.
                fullSynchronizeDataset(dataset);
            }
        }
    }

    /**
     * Outcome of comparing the Glue table with the dataset. Fields start false and are set only as
     * each check passes, so schemaCompatible true implies tableExists true.
     */
    public static class HiveSchemaCompatibility {
        public boolean unknown;
        public boolean tableExists;
        public boolean schemaCompatible;
    }

    /**
     * Checks, in order, that the table exists, that the column counts match and that each column
     * matches by position, stopping at the first mismatch. Only storage-descriptor columns are
     * compared, so partition keys, formats and location are not checked. Example: Glue column "ID"
     * of type "int" matches dataset column "id" mapped to "int", but a mapped type "bigint" fails
     * because types compare exactly.
     */
    private HiveSchemaCompatibility isExistingSchemaCompatible(Dataset dataset, SQLUtils.SQLTable tableRef) throws Exception {
        HiveSchemaCompatibility ret = new HiveSchemaCompatibility();

        GetTableRequest.Builder gtr = GetTableRequest.builder();
        gtr.databaseName(tableRef.getSchemaNullIfBlank());
        gtr.name(tableRef.getTable());

        GetTableResponse result;

        try {
            result = client.getTable(gtr.build());
        } catch (EntityNotFoundException e) {
            logger.warn("Table does not exist: " + ExceptionUtils.getMessageWithCauses(e));
            // Returned with both flags still false.
            return ret;
        }

        ret.tableExists = true;

        if (result.table().storageDescriptor().columns().size() != dataset.getSchema().getColumns().size()) {
            logger.info("Nb columns mismatch");
            return ret;
        }


        for (int i = 0; i < result.table().storageDescriptor().columns().size(); i++) {
            Column glueColumn = result.table().storageDescriptor().columns().get(i);
            SchemaColumn datasetColumn = dataset.getSchema().getColumns().get(i);
            // Names compare case-insensitively, but position matters: the same columns in a
            // different order fail.
            if (!StringUtils.equalsIgnoreCase(glueColumn.name(), datasetColumn.getName())) {
                logger.info("column name mismatch");
                return ret;
            }
            // The expected type comes from the same mapping used when writing columns, so a table
            // created by this class compares equal until the dataset schema changes.
            String expectedHiveType = HiveSchemaHandler.hiveTypeFromSchemaType(datasetColumn);
            if (!expectedHiveType.equals(glueColumn.type())) {
                logger.info("column type mismatch");
                return ret;
            }

        }

        ret.schemaCompatible = true;
        return ret;
    }

    private void checkCanBeRepresented(Dataset dataset) {
        // Non-partitioned datasets always pass. Partitioned ones must map each partition to a
        // folder, since partitions are registered here by folder location.
        if (dataset.getPartitioningSchema().isPartitioned()) {
            boolean rep = FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema());
            if (!rep) {
                throw ErrorContext.iaef("Dataset %s cannot be represented in Hive: partition does not map to a folder", dataset.getFullName());
            }
        }
    }

    /**
     * The delete, database and table builders all resolve the table reference the same way, so the
     * three requests target the same database and table names; each opens and closes its own
     * handler.
     */
    private CreateDatabaseRequest getCreateDatabaseRequest(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            return CreateDatabaseRequest.builder().databaseInput(b -> b.name(tableRef.getSchemaNullIfBlank())).build();
        }
    }

    private DeleteTableRequest getDeleteTableRequest(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            return DeleteTableRequest.builder()
                    .databaseName(tableRef.getSchemaNullIfBlank())
                    .name(tableRef.getTable())
                    .build();
        }
    }

    private CreateTableRequest getCreateTableRequest(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            // getTableDef opens a second handler while this one is still open.
            return CreateTableRequest.builder()
                    .databaseName(tableRef.getSchemaNullIfBlank())
                    .tableInput(getTableDef(dataset))
                    .build();
        }
    }

    /**
     * Builds the external table definition. The name comes from the resolved reference, the
     * location is the dataset root and the table properties come from HiveSchemaHandler. There is
     * one partition key per partitioning dimension, in schema order.
     */
    private TableInput getTableDef(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {

        try (MetastoreAwareDatasetHandler handler = (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            HDFSableDatasetHandler hdfsAbleHandler = (HDFSableDatasetHandler) handler;
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            // Build table and its schema
            TableInput.Builder table = TableInput.builder();

            table.name(tableRef.getTable());
            // Marked external, so the catalog entry points at files that already exist under the
            // dataset root.
            table.tableType("EXTERNAL_TABLE");
            table.owner("nobody");


            StorageDescriptor.Builder sd = getStorageDescriptorWithoutLocation(handler);

            sd.location(hdfsAbleHandler.getFullyQualifiedRootPath());
            table.storageDescriptor(sd.build());

            table.parameters(HiveSchemaHandler.getTablePropertiesMap(authCtx, dataset, false));

            // Every dimension is declared as a string key regardless of its dataset type;
            // non-partitioned tables get an explicit empty key list rather than none.
            if (dataset.getPartitioningSchema().isPartitioned()) {
                List<Column> columns = Lists.newArrayList();
                for (String dim : dataset.getPartitioningSchema().getDimensionNames()) {
                    Column.Builder glueColumnBuilder = Column.builder();
                    glueColumnBuilder.type("string");
                    glueColumnBuilder.name(dim);
                    columns.add(glueColumnBuilder.build());
                }
                table.partitionKeys(columns);
            } else {
                table.partitionKeys(new ArrayList<>());
            }

            return table.build();
        }
    }


    /**
     * Builds the columns and format shared by table and partition descriptors, leaving the
     * location for the caller to set to either the dataset root or a partition folder. Columns
     * keep dataset schema order, which the positional comparison in isExistingSchemaCompatible
     * relies on.
     */
    private StorageDescriptor.Builder getStorageDescriptorWithoutLocation(MetastoreAwareDatasetHandler handler) {
        Dataset dataset = handler.getDataset();
        StorageDescriptor.Builder sdBuilder = StorageDescriptor.builder();

        List<Column> columns = new ArrayList<>();
        for (SchemaColumn dssColumn: dataset.getSchema().getColumns()) {
            Column.Builder columnBuilder = Column.builder();
            columnBuilder.type(HiveSchemaHandler.hiveTypeFromSchemaType(dssColumn))
                    .name(dssColumn.getName())
                    .comment(dssColumn.comment);
            columns.add(columnBuilder.build());
        }
        sdBuilder.columns(columns);

        // The row format is resolved for the AWS Glue metastore kind and supplies the compression
        // flag, input and output formats, storage parameters and serde settings.
        HiveSchemaHandler.HiveRowFormatInfo dssSd = HiveSchemaHandler.getRowFormat(dataset, dataset.getName(), MetastoreInspectionService.MetastoreKind.AWS_GLUE);
        logger.info("Setting storage descriptor:" + JSON.log(dssSd));
        sdBuilder.compressed(dssSd.compressed);
        sdBuilder.inputFormat(dssSd.inputFormat);
        sdBuilder.outputFormat(dssSd.outputFormat);
        sdBuilder.parameters(dssSd.storageParams);
        SerDeInfo serDeInfo = SerDeInfo.builder()
                .serializationLibrary(dssSd.serializationLib)
                .parameters(dssSd.serdeParams).build();
        sdBuilder.serdeInfo(serDeInfo);

        // An empty SkewedInfo is set explicitly instead of leaving the field unset.
        sdBuilder.skewedInfo(SkewedInfo.builder().build());
        return sdBuilder;
    }
}
