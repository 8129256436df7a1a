/*
 * Keeps Hive metastore tables in step with datasets stored on HDFS-style filesystems, by building
 * HiveQL scripts and running them over a HiveServer2 connection. Each synchronization entry point
 * takes a per-table lock and checks that synchronization is requested. For plain HDFS handlers it
 * also sets ACLs and may create the managed folder. It then refuses to replace a table that exists
 * and is not EXTERNAL, builds CREATE DATABASE/USE, table and partition statements, executes them,
 * and invalidates Impala metadata when Impala is available. Partition synchronization first
 * compares the live Hive columns with the dataset schema, and falls back to a whole-table resync
 * when they differ. Scripts run only when the metastore kind resolved at construction is
 * HIVE_VIA_HS2; for any other kind, execution does nothing.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSableDatasetHandler;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.datasets.sql.SQLExceptionsParser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.impala.ImpalaUpdater;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveServer2HiveMetastoreSynchronizer extends HiveMetastoreSynchronizer {
    static final DKULogger logger = DKULogger.getLogger("dku.hive.synchro");

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @Autowired
    private ImpersonationResolverService impersonationService;

    /**
     * Resolved once in the constructor and never changed. executeScript uses it to decide whether
     * a script runs at all, and appendDatasetData passes it to the row-format generator.
     */
    private final MetastoreInspectionService.MetastoreKind metastoreKind;
    /**
     * Identity used for every handler build, ACL change, cluster selection and metastore
     * inspection made by this instance.
     */
    private final AuthCtx authCtx;

    /**
     * Autowiring must run before metastoreInspectionService is read on the last line, because that
     * field is injected by Spring and not assigned here. Swapping the two steps would dereference
     * a null service.
     */
    public HiveServer2HiveMetastoreSynchronizer(AuthCtx authCtx) throws IOException, DKUSecurityException {
        SpringUtils.getInstance().autowire(this);

        this.authCtx = authCtx;
        this.metastoreKind = metastoreInspectionService.getMetastoreKind(authCtx, null);
    }

    /**
     * Public entry point for whole-table synchronization. It adds no extra partition script; only
     * the partition path supplies one.
     */
    @Override
    public InfoMessage.InfoMessages synchronizeOneDataset(Dataset ds, boolean simulate, boolean forceDrop,
            SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        return synchronizeOneDataset(ds, simulate, forceDrop, null, reason, warningsContext, lenient);
    }

    /**
     * partitionCreationScript, when not null, is appended after the generated table and partition
     * statements, so it runs against the freshly recreated table. synchronizeOneDatasetPartition
     * uses it when it falls back to a full resync.
     */
    private InfoMessage.InfoMessages synchronizeOneDataset(Dataset ds, boolean simulate, boolean forceDrop, String partitionCreationScript,
            SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {

        // Locks on the dataset's full name so synchronizations of the same table do not interleave
        // their DROP/CREATE statements. synchronizeOneDatasetPartition calls this method while
        // already holding the same lock, and that does not block because Java monitors are
        // reentrant for the owning thread.
        final Object tableLock = getTableLock(ds.getFullName());
        synchronized (tableLock) {
            InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();

            // The cast fails with ClassCastException for datasets whose handler is not HDFSable.
            // Try-with-resources closes the handler on every exit, including the early return
            // below.
            try (HDFSableDatasetHandler handler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {

                // When synchronization is not requested, the method returns a warning message
                // instead of failing. The partition variant returns silently in the same case.
                MetastoreSynchronizationUtils.SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(this.authCtx, ds);
                if (!requestedStatus.requested) {
                    logger.info("Synchronization not requested("+requestedStatus.reason+"), doing nothing");
                    infoMessages.withWarning(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED,requestedStatus.reason + ", doing nothing");
                    return infoMessages;
                }

                // Only plain HDFS handlers get ACL changes and folder creation. Other HDFSable
                // handlers go straight to the representability and safety checks.
                if (handler instanceof HDFSDatasetHandler) {
                    final HDFSDatasetHandler hdfsHandler = (HDFSDatasetHandler) handler;
                    final HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(hdfsHandler);
                    // ACLs are set before the managed folder may be created below.
                    permHandler.setGatewayACLCreate(authCtx);
                    permHandler.setDataUsabilityAndDeletabilityACL(authCtx);

                    // Without impersonation, a pre-write sync for HS2 or Impala creates the folder
                    // only when the matching cluster setting is on and the handler does not
                    // override it. Any other reason, including a null reason, always creates it.
                    // With impersonation, only the HS2 pre-write reason can create it, governed by
                    // the MUS setting; every other reason creates nothing.
                    if (!impersonationService.isEnabled()) {
                        if(reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET) {
                            HiveSettings hs = new ClusterSelector().selectForProject(authCtx, ds.getProjectKey()).getHiveSettings();
                              if(hs.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes && !hdfsHandler.overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes()) {
                                logger.info("About to run a recipe that writes by HiveServer2: creating managed dataset folder before sync target: " + ds.getFullName());
                                hdfsHandler.createManaged();
                            }
                        } else if (reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET) {
                              ImpalaSettings is = new ClusterSelector().selectForProject(authCtx, ds.getProjectKey()).getImpalaSettings();
                              if(is.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes && !hdfsHandler.overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes()) {
                                logger.info("About to run a recipe that writes by Impala: creating managed dataset folder before sync target: " + ds.getFullName());
                                hdfsHandler.createManaged();
                            }
                        } else {
                            hdfsHandler.createManaged();
                        }
                    } else {
                        if(reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET) {
                            HiveSettings hs =  new ClusterSelector().selectForProject(authCtx, ds.getProjectKey()).getHiveSettings();
                            if(hs.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes) {
                                logger.info("About to run a recipe that writes by HiveServer2: creating managed dataset folder before sync target: " + ds.getFullName());
                                hdfsHandler.createManaged();
                            }
                        }
                    }
                }

                // Fails before any Hive statement is built when a partitioned dataset's scheme
                // cannot be mapped to folders.
                checkCanBeRepresented(ds);
                // forceDrop skips the metastore inspection entirely. Otherwise the write is
                // allowed when the database or the table is absent, or when the existing table is
                // EXTERNAL.
                boolean writeIsSafe = forceDrop || isTableWriteSafe(ds);
                if (!writeIsSafe) {
                    throw ErrorContext.iae("The Hive table corresponding to dataset \"" + ds.getName() + "\" already exists and is not EXTERNAL. Metastore synchronization aborted for safety.");
                }

                // With onlyCheckExists false and addPartitions true, the script becomes: CREATE
                // DATABASE/USE, DROP TABLE, CREATE EXTERNAL TABLE, then a DROP-then-ADD pair for
                // every partition found on storage.
                StringBuilder outHiveScript = new StringBuilder();
                appendDatasetData(ds, outHiveScript, false, true);
                if (partitionCreationScript != null) {
                    outHiveScript.append(partitionCreationScript);
                }

                // In simulate mode the script is still built, which validates the inputs, but
                // nothing runs, Impala is left alone, and the empty message list is returned.
                if (!simulate) {
                    try {
                        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, ds.getProjectKey()).getHiveSettings();
                        // The jar init script runs first on the same statement object. ADD JAR
                        // lines in it are skipped by executeScriptInner.
                        executeScript(ds,
                                HiveScriptPreprocessor.getHiveJarScript(false, hiveSettings),
                                outHiveScript.toString(),
                                HiveScriptPreprocessor.getFSExtraConfForHiveserver2(handler.getFSExtraConf()));
                    } catch (Exception e) {
                        logger.warn("Execute script caught exception", e);
                        // HiveException is matched by class name, so that class does not have to
                        // be on the compile classpath. When the schema checker finds problems, the
                        // failure is rethrown as a coded incompatible-schema error that keeps the
                        // original as its cause; otherwise the original exception propagates
                        // unchanged.
                        if (e instanceof SQLException || e.getClass().getName().equals("org.apache.hadoop.hive.ql.metadata.HiveException")) {
                            String potentialSchemaProblems = HiveSchemaHandler.detectPotentialSchemaIssues(ds.getSchema());
                            if (StringUtils.isNotBlank(potentialSchemaProblems)) {
                                throw new CodedException(DatasetCodes.ERR_DATASET_HIVE_INCOMPATIBLE_SCHEMA, potentialSchemaProblems, e);
                            }
                        }
                        throw e;
                    }

                    logger.info("Hive metastore successfully synchronized");

                    // Impala is invalidated only after the Hive script succeeded. An exception
                    // above skips it.
                    synchronizeImpalaForDataset(ds, warningsContext, lenient);
                }
            }

            return infoMessages;
        }
    }

    /**
     * Does nothing when isTableWriteSafe is false, i.e. when the table exists and is managed. It
     * then returns silently if the database or table is absent. The external check just before the
     * drop throws an IOException instead of returning.
     */
    @Override
    public void dropExternalTable(Dataset ds) throws Exception {
        if (!isTableWriteSafe(ds)) {
            return;
        }

        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);

        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, ds.getProjectKey());

        String clusterId = new ClusterSelector().getClusterForProject(ds.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);
        if (!inspector.isHiveDatabase(clusterId, tableRef.getSchemaNullIfBlank(), authCtx, ds.getProjectKey())) {
            return;
        } else if (!inspector.isHiveTable(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, ds.getProjectKey())) {
            return;
        }

        if (!inspector.isExternalTable(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, ds.getProjectKey())) {
            throw new IOException("Safety guard: cannot delete Hive table "+tableRef.getSchemaNullIfBlank()+"."+tableRef.getTable()+" because it is not EXTERNAL." );
        }

        try (HDFSableDatasetHandler hdfsDatasetHandler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
            // Runs with no init script. Database and table names are backtick-quoted so that names
            // Hive would otherwise reject as identifiers can be used.
            executeScript(ds,
                    "",
                    " USE `" + tableRef.getSchemaNullIfBlank() + "`; " + " DROP TABLE `" + tableRef.getTable() + "`;",
                    HiveScriptPreprocessor.getFSExtraConfForHiveserver2(hdfsDatasetHandler.getFSExtraConf()));
        }
    }

    /**
     * Unlike dropExternalTable, this drops without checking whether the table is EXTERNAL. IF
     * EXISTS makes a missing table a no-op for Hive.
     */
    @Override
    public void dropTableIfExists(Dataset ds) throws Exception {
        logger.infoV("Dropping partition if exists dataset=%s", ds.getFullName());
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        String script = "USE `" + tableRef.getSchemaNullIfBlank() + "`;";

        script += "DROP TABLE IF EXISTS `" + tableRef.getTable() + "`;";

        try (HDFSableDatasetHandler hdfsDatasetHandler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
            executeScript(ds,
                    "",
                    script,
                    HiveScriptPreprocessor.getFSExtraConfForHiveserver2(hdfsDatasetHandler.getFSExtraConf()));
        }
    }

    /**
     * Failures from building the handler or running the script are logged and swallowed. A failure
     * while resolving the table reference, which happens before the try block, still propagates.
     */
    @Override
    public void dropPartitionIfExistsNoFail(Dataset ds, Partition partition) throws Exception {
        logger.infoV("Dropping partition if exists dataset=%s partition=%s", ds.getFullName(), partition);
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        String script = "USE `" + tableRef.getSchemaNullIfBlank() + "`;";

        // The partition spec comes from HiveMetadataTools, and IF EXISTS makes dropping an unknown
        // partition a no-op.
        script += "ALTER TABLE `" + tableRef.getTable() + "` DROP IF EXISTS PARTITION " +
            HiveMetadataTools.getPartitionSpec(partition) +
            ";\n";

        try (HDFSableDatasetHandler hdfsDatasetHandler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
            executeScript(ds,
                    "",
                    script,
                    HiveScriptPreprocessor.getFSExtraConfForHiveserver2(hdfsDatasetHandler.getFSExtraConf()));
        } catch (Exception e) {
            logger.warn("Failed to drop partition " + partition + " of " + ds.getFullName() + ", table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Shares its lock, ACL and folder logic with the whole-table method, but with partition-level
     * ACLs and no forceDrop option. When the live Hive columns match the dataset, it keeps the
     * table and adds only the requested partitions. Otherwise it delegates to a full-table resync.
     */
    @Override
    public void synchronizeOneDatasetPartition(Dataset dataset, Partition partition, boolean simulate,
            SynchronizeOneDatasetPartitionReason reason, WarningsContext warningsContext, boolean lenient) throws Exception {
        final Object tableLock = getTableLock(dataset.getFullName());
        synchronized (tableLock) {
            try (HDFSableDatasetHandler handler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,dataset)) {

                MetastoreSynchronizationUtils.SynchronizationRequestedStatus requestedStatus = MetastoreSynchronizationUtils.synchronizationRequested(this.authCtx, dataset);
                if (!requestedStatus.requested) {
                    logger.info("Synchronization not requested("+requestedStatus.reason+"), doing nothing");
                    return;
                }

                if (handler instanceof HDFSDatasetHandler) {
                    final HDFSDatasetHandler hdfsHandler = (HDFSDatasetHandler) handler;
                    final HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(hdfsHandler);
                    permHandler.setGatewayACLCreate(authCtx);
                    // The partition-aware ACL overload is used here, unlike the whole-table path.
                    permHandler.setDataUsabilityAndDeletabilityACL(authCtx, partition);

                    if (!impersonationService.isEnabled()) {
                        if(reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET) {
                            HiveSettings hs = new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getHiveSettings();
                              if(hs.preCreateManagedDatasetFolderBeforeMetastoreSyncForHS2Recipes && !hdfsHandler.overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes()) {
                                logger.info("About to run a recipe that writes by HiveServer2: creating managed dataset folder before sync target: " + dataset.getFullName());
                                hdfsHandler.createManaged();
                            }
                        } else if (reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_IMPALA_TARGET) {
                              ImpalaSettings is = new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getImpalaSettings();
                              if(is.preCreateManagedDatasetFolderBeforeMetastoreSyncForDirectWriteRecipes && !hdfsHandler.overridePreCreateManagedDatasetFolderBeforeMetastoreSyncForRecipes()) {
                                logger.info("About to run a recipe that writes by Impala: creating managed dataset folder before sync target: " + dataset.getFullName());
                                hdfsHandler.createManaged();
                            }
                        } else {
                            hdfsHandler.createManaged();
                        }
                    } else {
                        if(reason == SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET) {
                            HiveSettings hs =  new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getHiveSettings();
                            if(hs.preCreateManagedDatasetFolderBeforeMetastoreSyncForMUSHS2Recipes) {
                                logger.info("About to run a recipe that writes by HiveServer2: creating managed dataset folder before sync target: " + dataset.getFullName());
                                hdfsHandler.createManaged();
                            }
                        }
                    }
                }

                checkCanBeRepresented(dataset);
                // There is no forceDrop here, so an existing managed table always aborts partition
                // synchronization.
                Boolean writeIsSafe = isTableWriteSafe(dataset);
                if (!writeIsSafe) {
                    throw ErrorContext.iae("The Hive table corresponding to dataset \"" + dataset.getName() + "\" already exists and is not EXTERNAL. Metastore synchronization aborted for safety.");
                }

                // This inspects the metastore columns and types. The result picks between the
                // cheap single-partition path and a full DROP/CREATE.
                HiveSchemaCompatibility schemaCompatibility = isExistingSchemaCompatible(dataset);

                if(schemaCompatibility.schemaCompatible)
                    logger.info("Hive schema is up to date: (re)synchronizing a single partition");
                // An unknown result is promoted to compatible, so when compatibility cannot be
                // checked the table is kept and only partitions are touched.
                if (schemaCompatibility.unknown) {
                    schemaCompatibility.schemaCompatible = true;
                    logger.info("We assume that the current Hive schema is up to date (we won't force drop/create table), because we can't verify (HProxy is not available)");
                }

                if(schemaCompatibility.schemaCompatible) {
                    logger.info("Since Hive table schema/partitioning/location cannot be checked, we assume that everything is up to date");

                    StringBuilder outHiveScript = new StringBuilder();
                    // With onlyCheckExists true and addPartitions false, the script is only CREATE
                    // DATABASE/USE plus CREATE EXTERNAL TABLE IF NOT EXISTS. An existing table and
                    // its partitions are left in place.
                    appendDatasetData(dataset, outHiveScript, true, false);
                    // A null partition, or an unpartitioned dataset, adds nothing, so only the
                    // create-if-missing script runs.
                    if (partition == null || dataset.getPartitioningSchema() == null || ! dataset.getPartitioningSchema().isPartitioned()) {
                    } else if (isExistingPartitionSchemaCompatible(dataset, partition)) {
                        logger.info("The partition location is up-to-date, not resynchronizing it");
                    } else if (partition.isAll()) {
                        List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, dataset);
                        assert partitions != null;
                        for (Partition p : partitions) {
                            outHiveScript.append(datasetPartitionData(dataset, p, true));
                        }
                    } else {
                        outHiveScript.append(datasetPartitionData(dataset, partition, true));
                    }

                    if (!simulate) {
                        try {
                            HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, dataset.getProjectKey()).getHiveSettings();
                            executeScript(dataset,
                                    HiveScriptPreprocessor.getHiveJarScript(false, hiveSettings),
                                    outHiveScript.toString(),
                                    HiveScriptPreprocessor.getFSExtraConfForHiveserver2(handler.getFSExtraConf()));
                        } catch (Exception e) {
                            if (e instanceof SQLException || e.getClass().getName().equals("org.apache.hadoop.hive.ql.metadata.HiveException")) {
                                String potentialSchemaProblems = HiveSchemaHandler.detectPotentialSchemaIssues(dataset.getSchema());
                                if (StringUtils.isNotBlank(potentialSchemaProblems)) {
                                    throw new CodedException(DatasetCodes.ERR_DATASET_HIVE_INCOMPATIBLE_SCHEMA, potentialSchemaProblems, e);
                                }
                            }
                            throw e;
                        }

                        logger.info("Hive metastore successfully synchronized");

                        synchronizeImpalaForDataset(dataset, warningsContext, lenient);
                    }
                } else {
                    logger.info("Hive schema is not up to date: (re)synchronize the whole table");
                    // The full resync recreates the table and, through appendDatasetData with
                    // addPartitions true, re-adds every partition listed on storage. The script
                    // built here is appended after those statements.
                    String partitionCreationScript = null;
                    if (partition != null && partition.getScheme() != null && partition.getScheme().isPartitioned()) {
                        if (partition.isAll()) {
                            List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, dataset);
                            assert partitions != null;
                            for (Partition p : partitions) {
                                partitionCreationScript = datasetPartitionData(dataset, p, true);
                            }
                        } else {
                            partitionCreationScript = datasetPartitionData(dataset, partition, true);
                        }
                    }
                    // Re-enters the private overload while still holding the table lock. forceDrop
                    // is false, so the managed-table safety check runs again there.
                    synchronizeOneDataset(dataset, simulate, false, partitionCreationScript, reason, warningsContext, lenient);
                }
            }

        }
    }

    /**
     * Returns true when the target database is missing or the table is missing, so creation is
     * safe. Otherwise it returns whether the existing table is EXTERNAL. For example, an existing
     * managed table gives false, and callers then abort or skip.
     */
    private boolean isTableWriteSafe(Dataset ds) throws Exception {
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, ds.getProjectKey());
        String clusterId = new ClusterSelector().getClusterForProject(ds.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);
        String schema = tableRef.getSchemaNullIfBlank();
        if (!inspector.isHiveDatabase(clusterId, schema, authCtx, ds.getProjectKey())) {
            return true;
        } else if (!inspector.isHiveTable(clusterId, schema, tableRef.getTable(), authCtx, ds.getProjectKey())) {
            return true;
        } else return inspector.isExternalTable(clusterId, schema, tableRef.getTable(), authCtx, ds.getProjectKey());
    }

    /**
     * Does nothing when Impala is not available for the project. Otherwise it asks Impala to
     * invalidate the synchronized table, passing lenient and the warnings context through.
     */
    private void synchronizeImpalaForDataset(final Dataset ds, WarningsContext warningsContext, boolean lenient) throws Exception {
        if(ImpalaConfigurator.impalaAvailable(authCtx, ds.getProjectKey())) {
            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
            ImpalaUpdater updater = new ImpalaUpdater();
            updater.invalidateTable(ds.getProjectKey(), tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, warningsContext, lenient);
        }
    }

    /**
     * Computes the expected location as the handler's fully qualified root joined with the
     * partition's relative folder. It then asks the metastore for the table schema restricted to
     * that single partition and compares the stored path with it.
     */
    private boolean isExistingPartitionSchemaCompatible(Dataset ds, Partition partition) throws Exception {
        logger.debug("checking if existing partition schema compatible, p=" + (partition == null ? null : partition.id()));
        try (HDFSableDatasetHandler handler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,ds)) {
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            String location = HDFSPathUtils.concat(handler.getFullyQualifiedRootPath(), FilePartitioner.computePartitionRelPathAsFolder(partition, ds.getPartitioningSchema()));
            MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, ds.getProjectKey());
            String clusterId = new ClusterSelector().getClusterForProject(ds.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);
            TableSchema tableSchema = inspector.getTableSchema(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), Lists.newArrayList(partition), authCtx, ds.getProjectKey());
            return HiveMetadataTools.isSamePartitionPath(tableSchema, partition, location);
        }
    }

    /**
     * All flags default to false. An early return from isExistingSchemaCompatible therefore
     * reports "not compatible", and also "no table" when the database or table is missing.
     */
    public static class HiveSchemaCompatibility {
        public boolean unknown;
        public boolean tableExists;
        public boolean schemaCompatible;
    }

    /**
     * Walks the live Hive columns. Partition columns must match a partitioning dimension by
     * case-insensitive name. Regular columns must match a dataset column by name and by expected
     * or original type. Any mismatch returns at once with schemaCompatible false, and the counts
     * are checked at the end.
     */
    public HiveSchemaCompatibility isExistingSchemaCompatible(Dataset dataset) throws Exception {
        HiveSchemaCompatibility ret = new HiveSchemaCompatibility();

        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, dataset.getProjectKey());
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);

        String clusterId = new ClusterSelector().getClusterForProject(dataset.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);
        if (!inspector.isHiveDatabase(clusterId, tableRef.getSchemaNullIfBlank(), authCtx, dataset.getProjectKey())) {
            return ret;
        }

        if (!inspector.isHiveTable(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, dataset.getProjectKey())) {
            return ret;
        } else {
            ret.tableExists = true;
        }

        List<ColumnSchema> hiveSchema = inspector.listColumns(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), authCtx, dataset.getProjectKey());
        int nbHiveColumn = 0;
        int nbHivePartition = 0;
        // For datasets this check flags, the dataset schema is expected to list the partition
        // columns too. Those columns then go through type matching as well as dimension matching.
        boolean expectPartitionColumnsInDatasetSchema = DatasetInspector.isHive(dataset);
        for (ColumnSchema cs : hiveSchema) {
            // Any Hive partition column with no equally named dimension makes the table
            // incompatible. A dataset with dimension "day" facing Hive partition "month" returns
            // here.
            if (cs.partition) {
                boolean match = false;
                nbHivePartition++;
                for (String dim : dataset.getPartitioningSchema().getDimensionNames()) {
                    if (StringUtils.equalsIgnoreCase(dim, cs.name)) {
                        match = true;
                    }
                }
                if (!match) {
                    logger.info("The Hive partition " + cs.name + " of type " + cs.type + " doesn't match dataset partitioning scheme");
                    return ret;
                }
            }
            // For other datasets, partition columns are counted only as partitions and are not
            // looked up in the dataset schema.
            if (cs.partition && ! expectPartitionColumnsInDatasetSchema) {
                continue;
            }
            // A Hive column absent from the dataset schema increments nothing here. The count
            // checks below catch it.
            for (SchemaColumn column : dataset.getSchema().getColumns()) {
                String currentHiveType = cs.type;
                String expectedHiveType = HiveSchemaHandler.hiveTypeFromSchemaTypeAsHiveWouldReturnIt(column);
                if (StringUtils.equalsIgnoreCase(column.getName(), cs.name)) {
                    // A column matches if its Hive type is the expected one, or the column's original type
                    if (StringUtils.equalsIgnoreCase(currentHiveType, expectedHiveType)) {
                        nbHiveColumn++;
                    } else if (column.originalType != null && column.originalType.equals(currentHiveType)) {
                        nbHiveColumn++;
                    } else {
                        logger.info("The column " + cs.name + " of type " + cs.type + " doesn't match dataset schema which is " + expectedHiveType);
                        return ret;
                    }
                }
            }
        }

        // For datasets whose schema does not list partition columns, this catches extra Hive
        // columns. Example: Hive has a, b, c plus partition day, and the dataset has a, b with
        // dimension day, so 2 + 1 = 3, not 4, and the result is incompatible.
        if (!expectPartitionColumnsInDatasetSchema && nbHiveColumn + nbHivePartition != hiveSchema.size()) {
            logger.info("The schema of dataset " + dataset.getName() + " doesn't have " + hiveSchema.size() + " (partitioning) columns but " + (nbHiveColumn+nbHivePartition));
            return ret;
        }

        // Every dataset column must have been matched exactly once. Hive columns a, b against
        // dataset columns a, b, c give 2 instead of 3, which is incompatible.
        int expectedNbColumn = dataset.getSchema().getColumns().size();
        if (nbHiveColumn != expectedNbColumn) {
            logger.info("The Hive table " + dataset.getName() + " doesn't have " + expectedNbColumn + " columns but " + nbHiveColumn);
            return ret;
        }

        // Hive must declare exactly as many partition columns as the dataset scheme has
        // dimensions, so an unpartitioned Hive table facing a one-dimension dataset fails here.
        int expectedNbPartitionDim = dataset.getPartitioningSchema().getDimensionNames().size();
        if (nbHivePartition != expectedNbPartitionDim) {
            logger.info("The Hive table " + dataset.getName() + " doesn't have " + expectedNbPartitionDim + " partition dimensions but " + nbHivePartition);
            return ret;
        }

        ret.schemaCompatible = true;
        return ret;
    }

    /**
     * For any metastore kind other than HIVE_VIA_HS2, this silently executes nothing, even outside
     * simulate mode.
     */
    private void executeScript(Dataset ds, String init, String script, List<SimpleKeyValue> extraConf) throws Exception {
        switch (metastoreKind) {
        case HIVE_VIA_HS2:
            executeScriptUsingHS2(ds, init, script, extraConf);
            break;
        default:
            break;
        }
    }

    /**
     * Takes a metastore connection on the "default" database with the filesystem extra
     * configuration. The connection is closed by try-with-resources before the outer catch runs.
     */
    private void executeScriptUsingHS2(Dataset ds, String init, String script, List<SimpleKeyValue> extraConf) throws Exception {

        MetastoreInspectionService.MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, ds.getProjectKey());
        logger.debug("Synchronization script : \n" + script);

        String clusterId = new ClusterSelector().getClusterForProject(ds.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);

        try {
            try (HiveServer2ConnectionPoolService.HiveServer2Connection conn = ((MetastoreInspectionService.HiveServer2MetastoreInspector) inspector).takeForMetastore(clusterId, authCtx, "default", extraConf, ds.getProjectKey())) {
                executeScriptInner(conn, init, script);
            }
        } catch (Exception e) {
            // HiveSQLException is matched by canonical name, and the cast relies on it being an
            // SQLException. When the Hive dialect parser yields a code, the failure is rethrown as
            // a coded SQL exception; otherwise the original is rethrown.
            if (e.getClass().getCanonicalName().equals("org.apache.hive.service.cli.HiveSQLException")) {
                SQLExceptionsParser.SQLExceptionDetails sd = SQLExceptionsParser.parse(new HiveSQLDialect(), null, (SQLException) e, false);
                if (sd.code != null) {
                    throw new CodedSQLException(sd.code, "Failed to synchronize Hive table", e);
                }
                throw e;
            } else {
                throw e;
            }
        }
    }

    /**
     * Runs the init script, then the main script, on one Statement, in order. Each script is split
     * into individual statements by a Splitter built from the Hive dialect. A statement that fails
     * stops everything after it, except a failing CREATE DATABASE.
     */
    private void executeScriptInner(SQLConnectionProvider.SQLConnectionWrapper conn, String init, String script) throws SQLException {
        SQLDialect dialect = new HiveSQLDialect();

        // Whole-statement, case-insensitive match. ADD JAR lines are logged and skipped rather
        // than sent to HiveServer2.
        Pattern addJarPattern = Pattern.compile("^\\s*add\\s+jar\\s+.*$", Pattern.CASE_INSENSITIVE);

        Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
        try (Statement stmt = conn.createStatement()) {
            for (String query : splitter.split(init)) {
                logger.info("Running "+query);
                // A failing CREATE DATABASE is retried as USE of the same database. If the
                // fallback cannot parse the name, or the USE itself fails, the SQLException
                // propagates.
                if (query.trim().toUpperCase().startsWith("CREATE DATABASE")) {
                    try {
                        stmt.execute(query);
                    } catch (SQLException e) {
                        logger.warn("Could not create database with : "+query+" . Trying to simply use database.");
                        query = fallbackToUseDb(query);
                        stmt.execute(query);
                    }
                } else if (addJarPattern.matcher(query).matches()) {
                    logger.info("Detected an ADD JAR ... query. Ignoring : "+query);
                } else {
                    stmt.execute(query);
                }
            }


            // Same handling as the init loop, now applied to the generated synchronization script.
            for (String query : splitter.split(script)) {
                logger.info("Running "+query);
                if (query.trim().toUpperCase().startsWith("CREATE DATABASE")) {
                    try {
                        stmt.execute(query);
                    } catch (SQLException e) {
                        logger.warn("Could not create database with : "+query+" . Trying to simply use database.");
                        query = fallbackToUseDb(query);
                        stmt.execute(query);
                    }
                } else if (addJarPattern.matcher(query).matches()) {
                    logger.info("Detected an ADD JAR ... query. Ignoring : "+query);
                } else {
                    stmt.execute(query);
                }
            }
        }
    }

    /**
     * Example: "CREATE DATABASE IF NOT EXISTS `sales`" becomes "use `sales`". matches() must cover
     * the whole string, and the IF NOT EXISTS group is required, so a plain CREATE DATABASE or one
     * with leading whitespace throws SQLException.
     */
    private String fallbackToUseDb(String query) throws SQLException {
        Pattern databasePattern = Pattern.compile("create\\s+database\\s+(if\\s+not\\s+exists\\s+)([^;]+)", Pattern.CASE_INSENSITIVE);
        Matcher databaseMatcher = databasePattern.matcher(query);
        if (databaseMatcher.matches()) {
            query = "use "+databaseMatcher.group(2);
        } else {
            throw new SQLException("Unexpected create database statement, cannot extract database name");
        }
        return query;
    }

    /**
     * Unpartitioned datasets always pass. For partitioned ones, the scheme must map each partition
     * to a folder, since Hive partitions are declared with a folder LOCATION.
     */
    private void checkCanBeRepresented(Dataset dataset) {
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        if (scheme.isPartitioned()) {
            boolean rep = FilePartitioner.isSchemeRepresentableAsFolder(scheme);
            if (!rep) {
                throw ErrorContext.iaef("Dataset %s cannot be represented in Hive: partition does not map to a folder", dataset.getFullName());
            }
        }
    }

    /**
     * Example for drop true: "ALTER TABLE t DROP IF EXISTS PARTITION <spec>;\nALTER TABLE t ADD IF
     * NOT EXISTS PARTITION <spec> LOCATION '<root>/<partition folder>';\n". The table name is
     * unqualified, so these statements rely on an earlier USE in the same script. The handler is
     * opened only to read the root path.
     */
    private String datasetPartitionData(Dataset dataset, Partition p, boolean drop) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
        String addPartitions = "";


        try (HDFSableDatasetHandler handler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,dataset)) {

            if (drop) {
                addPartitions += "ALTER TABLE " + tableRef.getTable() + " DROP IF EXISTS PARTITION "
                        + HiveMetadataTools.getPartitionSpec(p)
                        + ";\n";
            }
            addPartitions += "ALTER TABLE " + tableRef.getTable() + " ADD IF NOT EXISTS";

            addPartitions += " PARTITION " + HiveMetadataTools.getPartitionSpec(p);
            addPartitions += " LOCATION '" + HDFSPathUtils.concat(handler.getFullyQualifiedRootPath(),
                    FilePartitioner.computePartitionRelPathAsFolder(p, dataset.getPartitioningSchema()))
                    + "'";
            addPartitions += ";\n";
        }

        return addPartitions;
    }

    /**
     * onlyCheckExists true gives CREATE EXTERNAL TABLE IF NOT EXISTS with no DROP. False drops and
     * recreates the table. addPartitions adds one ADD statement per partition listed on storage;
     * the DROP before each ADD is included only when onlyCheckExists is false.
     */
    private void appendDatasetData(Dataset dataset, StringBuilder outHiveScript, boolean onlyCheckExists, boolean addPartitions) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        PartitioningScheme scheme = dataset.getPartitioningSchema();
        try (HDFSableDatasetHandler handler = (HDFSableDatasetHandler) DatasetHandlerFactory.build(authCtx,dataset)) {
            SQLUtils.SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            // The CREATE DATABASE/USE prefix comes first so the unqualified table names that
            // follow resolve to the dataset's database.
            outHiveScript.append(queryChangeDatabase(tableRef.getSchemaNullIfBlank()));
            String ifExistsChunk = "";
            String createTable = ((onlyCheckExists) ? "" : "DROP TABLE "+ifExistsChunk+tableRef.getTable()+";\n");
            // Columns come from the dataset schema, followed by PARTITIONED BY when partitioned,
            // the row format, the dataset root as LOCATION, and the table properties, in that
            // order.
            createTable += "CREATE EXTERNAL TABLE "+((onlyCheckExists) ? " IF NOT EXISTS " : "")+tableRef.getTable()+"(" + HiveSchemaHandler.tableDefFromSchema(dataset.getSchema()) + ")";
            if (scheme.isPartitioned()) {
                createTable += " PARTITIONED BY (" + HiveSchemaHandler.getPartitionedByString(scheme) + ")";
            }
            createTable += HiveSchemaHandler.getRowFormat(dataset, dataset.getName(), metastoreKind).asScript;

            createTable += " LOCATION '" + handler.getFullyQualifiedRootPath() +"'";

            createTable += HiveSchemaHandler.getTableProperties(authCtx, dataset);
            createTable += ";\n";

            outHiveScript.append(createTable);

            if (scheme.isPartitioned() && addPartitions) {
                try {
                    // Partitions are discovered on storage, not in the metastore. A missing root
                    // path leaves the table with no partitions instead of failing.
                    List<FilePartition> partitions = FilePartitioner.listPartitions(authCtx, dataset);
                    assert partitions != null;
                    for (Partition p : partitions) {
                        outHiveScript.append(datasetPartitionData(dataset, p, !onlyCheckExists));
                    }
                } catch (DataStoreIOException e) {
                    // Treat non-existent root object as no partitions
                    if (e.getCode() != FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                        throw e;
                    }
                    logger.info("Dataset root path does not exist, not adding partitions");
                }
            }
        }

    }

    /**
     * A null or empty database name maps to "default". For example, null yields "CREATE DATABASE
     * IF NOT EXISTS `default`;\n USE `default`;\n ".
     */
    private static String queryChangeDatabase(String dbname) {
        if (dbname == null || dbname.isEmpty())
            dbname = "default";
        return "CREATE DATABASE IF NOT EXISTS `" + dbname + "`;\n USE `" + dbname + "`;\n ";
    }

}
