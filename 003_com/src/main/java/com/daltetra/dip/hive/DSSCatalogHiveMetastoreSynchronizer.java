/*
 * Keeps the internal Hive catalog database in step with datasets. It builds a table definition
 * from the dataset (columns, root location, row format, STRING partition keys) and writes it
 * through the injected db, with one catalog partition per folder partition. Whole-dataset and
 * single-partition syncs both hold the lock object that getTableLock returns for the dataset's
 * full name. They then either replace the table and all its partitions or, when the stored columns
 * still match, update only the requested partition. Reading, overwriting or dropping a table owned
 * by another project first requires READ_CONF on that project, checked in a way that depends on
 * the process context.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogInternalDB;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogPartition;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogTable;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DSSCatalogHiveMetastoreSynchronizer extends HiveMetastoreSynchronizer {

    /**
     * Filled by the autowire call in the constructor, not by the constructor arguments, so it is
     * only usable after construction finishes.
     */
    @Autowired
    private DSSHiveCatalogInternalDB db;

    private static final DKULogger logger = DKULogger.getLogger("dku.hive.synchro");

    /**
     * Identity used for every handler build, partition listing and permission check made by this
     * instance.
     */
    private final AuthCtx authCtx;

    public DSSCatalogHiveMetastoreSynchronizer(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Must run before any method touches db, since injection is the only thing that sets that
        // field.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
    }

    @Override
    public InfoMessage.InfoMessages synchronizeOneDataset(Dataset ds, boolean simulate, boolean forceDrop, SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        // Callers that get the same lock object for this full name cannot interleave their catalog
        // writes with this one.
        Object tableLock = getTableLock(ds.getFullName());
        synchronized (tableLock) {
            return synchronizeOneDataset_locked(ds, simulate, forceDrop, reason, warningsContext, lenient);
        }
    }

    /**
     * Delegates to a full rebuild of the table and its partitions; of its arguments, only the
     * dataset feeds into that rebuild.
     */
    public InfoMessage.InfoMessages synchronizeOneDataset_locked(Dataset ds, boolean simulate, boolean forceDrop, SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        return fullSynchronizeDataset(ds);
    }

    /**
     * Steps run in a fixed order. If sync is not requested, it returns a warning and writes
     * nothing. Next it rejects non-folder partitioning and builds the table definition. It checks
     * access to any project that already owns the same db and table name. Last, it replaces the
     * table in one call. The handler is closed on every path, including exceptions.
     */
    private InfoMessage.InfoMessages fullSynchronizeDataset(Dataset ds) throws Exception {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try (MetastoreAwareDatasetHandler handler =
                     (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, ds)) {

            MetastoreSynchronizationUtils.SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(authCtx, ds);
            if (!requestedStatus.requested) {
                logger.info("Synchronization not requested, doing nothing (" + requestedStatus.reason + ")");
                messages.withWarning(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, requestedStatus.reason + ", doing nothing");
                return messages;
            }

            checkCanBeRepresented(ds);
            DSSHiveCatalogTable table = getTableDef(ds);
            // A blank owner means no table exists yet under this name, so the cross-project check
            // is skipped.
            String existingTableProjectKey = db.getProjectKeyOfTableOrNull(table.dbName, table.tableName);
            if (StringUtils.isNotBlank(existingTableProjectKey)) {
                logger.info("Table with same db.name exists in project " + existingTableProjectKey + ", checking accessibility");
                checkAccessToProjectKey_autoTxn(ds.getProjectKey(), existingTableProjectKey);
            }

            List<DSSHiveCatalogPartition> hivePartitions = null;
            // Unpartitioned datasets keep hivePartitions null; partitioned ones always pass a
            // list, possibly empty.
            if (ds.getPartitioningSchema().isPartitioned()) {
                hivePartitions = Lists.newArrayList();
                try {
                    List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, ds);
                    assert partitions != null;

                    for (Partition p : partitions) {
                        DSSHiveCatalogPartition hivePartition = catalogPartitionForPartition(handler, p);
                        hivePartitions.add(hivePartition);
                    }
                } catch (DataStoreIOException e) {
                    // With this code, the dataset's directory doesn't exist
                    // In that case, don't add the partitions at all
                    if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                        logger.info("Dataset root path does not exist, not adding partitions");
                        messages.withWarning(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, "Dataset root path does not exist, not adding partitions");
                    } else {
                        throw e;
                    }
                }
            }
            // Runs even after the missing-root warning, so an existing table's partitions are
            // replaced by none in that case.
            db.replaceTableWithPartitions(table, hivePartitions);
        }
        return messages;
    }

    /**
     * The cast to HDFSableDatasetHandler requires the handler to implement both interfaces;
     * otherwise a ClassCastException is thrown. The location is the handler's fully qualified root
     * joined with the partition's relative folder, and partitionId keeps the partition id so it
     * can be dropped by that id later.
     */
    private DSSHiveCatalogPartition catalogPartitionForPartition(MetastoreAwareDatasetHandler handler, Partition p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        DSSHiveCatalogPartition hivePartition = new DSSHiveCatalogPartition();
        hivePartition.partitionId = p.id();
        hivePartition.hivePartitionName = HiveMetadataTools.getUnescapedHivePartitionName(p);
        HDFSableDatasetHandler hdfsAbleHandler = (HDFSableDatasetHandler) handler;
        hivePartition.location = HDFSPathUtils.concat(hdfsAbleHandler.getFullyQualifiedRootPath(), FilePartitioner.computePartitionRelPathAsFolder(p, handler.getDataset().getPartitioningSchema()));
        return hivePartition;
    }

    /**
     * The owning project is checked before anything is removed. A null owner, such as when no row
     * exists, skips the check, and the drops then run anyway. The table is removed before its
     * partitions.
     */
    @Override
    public void dropExternalTable(Dataset ds) throws Exception {
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        checkAccessToProjectKey_autoTxn(ds.getProjectKey(), db.getProjectKeyOfTableOrNull(tableRef.getSchemaNullIfBlank(), tableRef.getTable()));

        db.dropTable(tableRef.getSchemaNullIfBlank(), tableRef.getTable());
        db.dropAllPartitions(tableRef.getSchemaNullIfBlank(), tableRef.getTable());
    }

    @Override
    public void dropTableIfExists(Dataset ds) throws Exception {
        // Same as dropping the external table
        this.dropExternalTable(ds);
    }

    @Override
    public void dropPartitionIfExistsNoFail(Dataset ds, Partition partition) throws Exception {
        logger.infoV("Dropping partition if exists dataset=%s partition=%s", ds.getFullName(), partition);
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        checkAccessToProjectKey_autoTxn(ds.getProjectKey(), db.getProjectKeyOfTableOrNull(tableRef.getSchemaNullIfBlank(), tableRef.getTable()));

        // Matches on the stored partition id rather than the Hive partition name built in
        // catalogPartitionForPartition.
        db.dropPartitionByDSSPartitionId(tableRef.getSchemaNullIfBlank(), tableRef.getTable(), partition.id());
    }

    @Override
    public void synchronizeOneDatasetPartition(Dataset dataset, Partition partition, boolean simulate, SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        Object tableLock = getTableLock(dataset.getFullName());
        synchronized (tableLock) {
            synchronizeOneDatasetPartition_locked(dataset, partition, simulate, reason, warningsContext, lenient);
        }
    }

    /**
     * Unlike the full sync, it returns silently when sync is not requested. If the table is
     * missing or its columns differ, it falls back to a full rebuild, which also creates a missing
     * table; the messages from that rebuild are not returned.
     */
    private void synchronizeOneDatasetPartition_locked(Dataset dataset, Partition partition, boolean simulate, SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        try (MetastoreAwareDatasetHandler handler =
                     (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {

            if (!MetastoreSynchronizationUtils.synchronizationRequested(authCtx, dataset).requested) {
                 return;
            }

            checkCanBeRepresented(dataset);

            HiveSchemaCompatibility schemaCompatibility = isExistingSchemaCompatible(dataset);

            if (schemaCompatibility.schemaCompatible) {
                logger.info("Hive schema is up to date: (re)synchronizing a single partition");

                DSSHiveCatalogTable table = getTableDef(dataset);
                // Null, absent or non-partitioned partitioning leaves the compatible table as it
                // is.
                if (partition == null || dataset.getPartitioningSchema() == null || !dataset.getPartitioningSchema().isPartitioned()) {
                    //Nothing to do
                    return;
                }

                if (partition.isAll()) {
                    // A missing root path is not caught here, so the DataStoreIOException reaches
                    // the caller instead of becoming a warning.
                    List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, dataset);
                    assert partitions != null;
                    List<DSSHiveCatalogPartition> hivePartitions = Lists.newArrayList();
                    for (Partition p : partitions) {
                        DSSHiveCatalogPartition hivePartition = catalogPartitionForPartition(handler, p);
                        hivePartitions.add(hivePartition);
                    }
                    db.replaceTableWithPartitions(table, hivePartitions);
                } else {
                    DSSHiveCatalogPartition hivePartition = null;
                    hivePartition = catalogPartitionForPartition(handler, partition);
                    // Only this one partition is written; the other stored partitions stay as they
                    // are.
                    db.updateTableWithPartition(table, hivePartition);
                }
            } else {
                logger.info("Hive schema is not up to date: (re)synchronize the whole table");
                fullSynchronizeDataset(dataset);
            }
        }
    }

    /**
     * Fields start false. tableExists is set once the table is found and the access check passes,
     * and schemaCompatible is set only if the columns also match.
     */
    public static class HiveSchemaCompatibility {
        public boolean unknown;
        public boolean tableExists;
        public boolean schemaCompatible;
    }

    /**
     * Columns are compared by position: names match ignoring case and types must be equal. For
     * example, stored (ID, Name) against dataset (id, name) with the same types is compatible.
     * Dataset (name, id) fails on the name at index 0, and an extra dataset column fails the count
     * check. A table owned by an inaccessible project throws rather than returning.
     */
    public HiveSchemaCompatibility isExistingSchemaCompatible(Dataset dataset) throws Exception {
        HiveSchemaCompatibility ret = new HiveSchemaCompatibility();
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
        DSSHiveCatalogTable table = null;
        try {
            table = db.getTable(tableRef.getSchemaNullIfBlank(), tableRef.getTable());
        } catch (NotFoundException e) {
            // A missing table returns all flags false.
            return ret;
        }
        checkAccessToProjectKey_autoTxn(dataset.getProjectKey(), table.projectKey);
        ret.tableExists = true;
        if (table.sd.columns.size() != dataset.getSchema().getColumns().size()) {
            logger.info("Nb columns mismatch");
            return ret;
        }
        for (int i = 0; i < table.sd.columns.size(); i++) {
            SchemaColumn dbColumn = table.sd.columns.get(i);
            SchemaColumn datasetColumn = dataset.getSchema().getColumns().get(i);
            if (!StringUtils.equalsIgnoreCase(dbColumn.getName(), datasetColumn.getName())) {
                logger.info("column name mismatch");
                return ret;
            }
            if (datasetColumn.getType() != dbColumn.getType()) {
                logger.info("column type mismatch");
                return ret;
            }
        }
        ret.schemaCompatible = true;
        return ret;
    }

    /**
     * Unpartitioned datasets always pass. A partitioned dataset fails unless its partitioning maps
     * to a folder, because each catalog partition needs its own directory location.
     */
    private void checkCanBeRepresented(Dataset dataset) {
        if (dataset.getPartitioningSchema().isPartitioned()) {
            boolean rep = FilePartitioner.isSchemeRepresentableAsFolder(dataset.getPartitioningSchema());
            if (!rep) {
                throw ErrorContext.iaef("Dataset %s cannot be represented in Hive: partition does not map to a folder", dataset.getFullName());
            }
        }
    }

    /**
     * Builds the definition in memory only; nothing is written to db here.
     */
    private DSSHiveCatalogTable getTableDef(Dataset dataset) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        try (MetastoreAwareDatasetHandler handler =
                     (MetastoreAwareDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            HDFSableDatasetHandler hdfsAbleHandler = (HDFSableDatasetHandler) handler;

            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            DSSHiveCatalogTable table = new DSSHiveCatalogTable();
            table.projectKey = dataset.getProjectKey();
            table.datasetName = dataset.getName();
            table.dbName = tableRef.getSchemaNullIfBlank();
            table.tableName = tableRef.getTable();
            DSSHiveCatalogTable.DSSHiveCatalogTableStorageDescriptor sd = new DSSHiveCatalogTable.DSSHiveCatalogTableStorageDescriptor();
            sd.columns = dataset.getSchema().getColumns();
            sd.location = hdfsAbleHandler.getFullyQualifiedRootPath();
            HiveSchemaHandler.HiveRowFormatInfo dssSd = HiveSchemaHandler.getRowFormat(dataset, dataset.getName(), MetastoreInspectionService.MetastoreKind.DSS);
            sd.inputFormat = dssSd.inputFormat;
            sd.outputFormat = dssSd.outputFormat;
            sd.serdeName = dssSd.serializationLib;
            // Later putAll calls overwrite earlier keys. Table properties win over serde params,
            // which win over storage params.
            sd.serdeParams.putAll(dssSd.storageParams);
            sd.serdeParams.putAll(dssSd.serdeParams);
            sd.serdeParams.putAll(HiveSchemaHandler.getTablePropertiesMap(authCtx, dataset, false));
            if (dataset.getPartitioningSchema().isPartitioned()) {
                table.partitionKeys = new ArrayList<>();
                // Adds one STRING key per partitioning dimension, in the order getDimensionNames
                // returns them, whatever the dimension's own type.
                for (String dim : dataset.getPartitioningSchema().getDimensionNames()) {
                    table.partitionKeys.add(new SchemaColumn(dim, Type.STRING));
                }
            }
            table.sd = sd;
            return table;
        }
    }

    /**
     * Every branch checks READ_CONF on the given project. In-process contexts ask the permission
     * service directly. APIMAIN and BACKEND reuse an attached transaction or open a read
     * transaction just for the check. DKU and JEK call the local backend through a
     * ticket-authenticated client. CAK and FEK call it through the privileged client and send the
     * serialized authCtx. CDE and unknown contexts fail.
     */
    private boolean hasAccessToProjectKey_autoTxn(String projectKey) throws DKUSecurityException, IOException {
        boolean hasProjectPrivilege;
        switch (ClusterSelector.getContext()) {
            case APIMAIN:
            case BACKEND: {
                IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
                if (TransactionContext.hasAttachedTransaction()) {
                    hasProjectPrivilege = permissionsService.hasProjectPrivilege(this.authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                } else {
                    TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                    try (Transaction t = transactionService.beginRead()) {
                        hasProjectPrivilege = permissionsService.hasProjectPrivilege(this.authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    }
                }
                break;
            }
            case CDE: {
                throw new UnsupportedOperationException("Cannot access the DSS-as-Hive metastore from containerized jobs");
            }
            case DKU:
            case JEK: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try {
                    try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                         TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                        PermissionsIntercomController.PermissionCheckResult result = apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-project-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                                "projectKey", projectKey, "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());

                        hasProjectPrivilege = result.ok;
                    }
                } catch (IOException | DKUSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
                break;
            }
            case CAK:
            case FEK: {
                // If DKU_BACKEND_PORT is unset or not a number, parseInt throws
                // NumberFormatException before any call is made.
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));

                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    PermissionsIntercomController.PermissionCheckResult result = apiClient.postFormToJSON("/dip/api/intercom/permissions/has-project-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                            "authCtx", JSON.json(this.authCtx),
                            "projectKey", projectKey,
                            "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString());

                    hasProjectPrivilege = result.ok;
                }
                break;
            }
            default:
                throw new Error("DSS Process type not set, cannot check cluster access");
        }
        return hasProjectPrivilege;
    }


    /**
     * Passes when the table has no owner or the owner is the dataset's own project. Otherwise the
     * caller needs READ_CONF on the owner. For example, a dataset in P1 writing a table owned by
     * P2 throws unless the caller can read P2's configuration.
     */
    private void checkAccessToProjectKey_autoTxn(String projectKey, String tableProjectKey) throws DKUSecurityException, IOException {
        if (tableProjectKey != null && !StringUtils.equals(tableProjectKey, projectKey)  && !hasAccessToProjectKey_autoTxn(tableProjectKey)) {
            throw new DKUSecurityException("Existing table is in project " + tableProjectKey + ", cannot access");
        }
    }
}
