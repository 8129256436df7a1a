/*
 * Builds the Hive script for recipes that run against the shared, global metastore, where tables
 * are used in place rather than redeclared. Sources only add their filesystem configuration keys
 * to collectedExtraConf. Each target adds a USE header, then makes sure the metastore table
 * matches the dataset schema: managed datasets are synchronized, and other datasets are checked
 * and rejected if the table is missing or out of sync. Partitioned targets also get a
 * partition-creation command pointing at the partition folder under the dataset root.
 * getCreationScript joins the collected commands. prepare and postProcess do nothing.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class HiveGlobalMetastoreTablesHandler extends HiveMetastoreTablesHandler {

    /**
     * Script statements in the order the preProcess calls produced them, joined by
     * getCreationScript.
     */
    private final List<String> commands = Lists.newArrayList();
    /**
     * Chooses the synchronization reason passed for managed targets:
     * PRESYNCHRONIZE_WRITE_BY_HS2_TARGET when true, OTHER otherwise.
     */
    private final boolean forWriteByHS2;
    
    public HiveGlobalMetastoreTablesHandler(AuthCtx authCtx, MetastoreInspectionService.MetastoreInspector hiveServer2SchemaHandler, boolean forWriteByHive) {
        super(authCtx, hiveServer2SchemaHandler);
        this.forWriteByHS2 = forWriteByHive;
    }
    
    @Override
    public void setHDFSPathPrefix(String p) {
        // The prefix is only logged and never stored, so table and partition locations come from
        // each dataset's own root path.
        logger.info("Ignoring table and partition location prefix because script is using the global metastore");
    }

    @Override
    public void preProcessSource(FlowDataset fds, Dataset datasetToLoad, String tableName,
            List<Partition> sp) throws IOException {
        if (DatasetInspector.canHDFS(datasetToLoad)) {
            // record any extra configuration keys
            try(HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, datasetToLoad)) {
                // The handler's extra filesystem configuration is converted through
                // getFSExtraConfForHiveserver2 before being collected; the try block closes the
                // handler afterwards.
                collectedExtraConf.addAll(HiveScriptPreprocessor.getFSExtraConfForHiveserver2(handler.getFSExtraConf()));
            }
        }
    }

    /**
     * On visiting the output ensure that the Hive Table of the dataset is synchronized with the DSS schema
     */
    @Override
    public void preProcessTarget(FlowDataset fds, Dataset datasetToWrite, String tableName, Partition targetPart) throws Exception {
        // The USE header is added before the empty-schema check, so even a zero-column target puts
        // its database header into the script.
        commands.add(getUseDatabaseHeader(datasetToWrite, false, null));
        
        // A target with no columns skips synchronization, the checks and partition creation.
        if (datasetToWrite.getSchema().getColumns().size() == 0)
            return;
        
        if (DatasetInspector.canHDFS(datasetToWrite)) {
            try(HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, datasetToWrite)) {
                // record any extra configuration keys
                collectedExtraConf.addAll(HiveScriptPreprocessor.getFSExtraConfForHiveserver2(handler.getFSExtraConf()));
                
                HiveServer2HiveMetastoreSynchronizer synchronizer = new HiveServer2HiveMetastoreSynchronizer(authCtx);
                // Managed datasets are synchronized with forceUpdate set to true and no partition,
                // so the table definition is pushed whatever its current state.
                if (datasetToWrite.isManaged()) {
                    // force synchronizing
                    synchronizer.synchronizeOneDatasetPartition(datasetToWrite, null, false, forWriteByHS2 ? HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.PRESYNCHRONIZE_WRITE_BY_HS2_TARGET : HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
                } else {

                    // check that the table exists and matches the schema
                    HiveServer2HiveMetastoreSynchronizer.HiveSchemaCompatibility compatibility = synchronizer.isExistingSchemaCompatible(datasetToWrite);
                    // A null result leaves the target unchecked and the write goes ahead;
                    // otherwise a missing table or an incompatible schema stops processing with a
                    // coded error.
                    if (compatibility != null) {
                        if (!compatibility.tableExists) {
                            throw new CodedException(HiveCodes.ERR_HIVE_UNKNOWN_TABLE, "The Hive table of "  + datasetToWrite.getFullName() + " doesn't exist");
                        } else if (!compatibility.schemaCompatible) {
                            throw new CodedException(HiveCodes.ERR_HIVE_TABLE_NOT_SYNCHRONIZED, "The Hive table of "  + datasetToWrite.getFullName() + " is not synchronized with the DSS schema");
                        }
                    }
                }
                logger.info("Not modifying the metastore for non-managed datasets");

                // create the partition
                if (datasetToWrite.getPartitioningSchema().isPartitioned()) {
                    // For example, with a root path R and a partition whose relative folder is F,
                    // the new partition is declared at R joined with F.
                    String tableLocation = handler.getFullyQualifiedRootPath();
                    String finalLocation = HDFSPathUtils.concat(tableLocation, FilePartitioner.computePartitionRelPathAsFolder(targetPart, datasetToWrite.getPartitioningSchema()));
                    String createPartition = getCreatePartition(datasetToWrite, tableName, targetPart, finalLocation);
                    commands.add(createPartition);
                }
            }
        } else {
            // Any target that cannot be reached through HDFS is rejected with the inconsistent
            // input/output code.
            throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Only a HDFS dataset can be used as output");
        }
    }

    @Override
    public String getCreationScript() {
        // With no targets or sources processed, the script is the empty string.
        return Joiner.on("\n").join(commands);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void postProcess() {

    }

    @Override
    public boolean shouldPrefixWithDbInInsert() {
        // Returning true tells callers that INSERT statements should name the table with its
        // database, since no USE override is applied here.
        return true;
    }
    
    private static Logger logger = Logger.getLogger("dku.flow.hive.globalm");
}
