/*
 * Builds the Hive script for an isolated, local metastore in which every table used by the recipe
 * is dropped and declared again. Each source gets DROP and CREATE statements pointing at its HDFS
 * root, plus one partition declaration for each requested partition; Hive table or query sources
 * get a placeholder table instead. Each target is declared at a temporary path derived from its
 * final location, and the pair is recorded in hdfsPathSubsts. The expected order is: the
 * preProcess calls, then prepare to clear stale temporary entries, then running the script, then
 * postProcess to move the written data to its final locations.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HDFSPathUtils;
import com.daltetra.dip.hadoop.HDFSSafeDataHandler;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HiveLocalMetastoreTablesHandler extends HiveMetastoreTablesHandler {

    /**
     * Temporary-to-final path pairs, one for each HDFS target with columns, used by prepare and
     * postProcess.
     */
    private final List<HdfsPathSubstitution> hdfsPathSubsts = Lists.newArrayList();
    private final List<String> commands = Lists.newArrayList();
    
    /**
     * Stored without a trailing slash; the empty default leaves target paths unchanged when
     * prepended.
     */
    private String hdfsPathPrefix="";
    /**
     * The non-first-use header of the last target processed, appended at the end of the script. It
     * stays empty when no target with columns was processed.
     */
    private String useDatabaseCommand="";
    /**
     * When set, this name is passed to every USE header instead of letting the dataset choose its
     * database.
     */
    private String overrideDbName;
    
    public HiveLocalMetastoreTablesHandler(String projectKey, AuthCtx authCtx, boolean canDatabaseOverride, MetastoreInspectionService.MetastoreInspector hiveServer2SchemaHandler) throws IOException, DKUSecurityException {
        super(authCtx, hiveServer2SchemaHandler);
        HiveSettings hiveSettings = (new ClusterSelector()).selectForProject(authCtx, projectKey).getHiveSettings();
        // "daltetra" replaces the database only when the caller allows an override and the
        // cluster's Hive settings enable it. Otherwise it is null.
        overrideDbName = canDatabaseOverride && hiveSettings.overrideDatabaseInLocalMetastore ? "daltetra" : null;
    }
    
    @Override
    public void setHDFSPathPrefix(String prefix) {
        // For example, a prefix ending in "/warehouse/" is stored ending in "/warehouse", so it
        // joins cleanly with absolute target paths.
        if(prefix.endsWith("/")) prefix = StringUtils.chop(prefix);
        hdfsPathPrefix = prefix;
    }
    
    @Override
    public void preProcessSource(FlowDataset fds, Dataset datasetToLoad, String tableName, List<Partition> sourcePart) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // Each source adds its own USE header, so the DROP and CREATE that follow apply in the
        // right database.
        commands.add(getUseDatabaseHeader(datasetToLoad, true, overrideDbName));
        
        // Always drop the current table before declaring it again
        commands.add("DROP TABLE " + tableName + ";");
        
        if (DatasetInspector.canHDFS(datasetToLoad)) {
            // Declared outside the try block so that partition locations can still be computed
            // after the handler is closed.
            final String tableLocation;
            // Create the table again
            try(HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, datasetToLoad)) {
                tableLocation = handler.getFullyQualifiedRootPath();
                commands.add(getCreateTableHeader(datasetToLoad, tableName, tableLocation));
                // Unlike the global-metastore handler, the raw extra configuration is collected
                // without conversion.
                collectedExtraConf.addAll(handler.getFSExtraConf());
            }
            if (datasetToLoad.getPartitioningSchema().isPartitioned()) {
                for (Partition pt : sourcePart) {
                    // Each partition location is the dataset root joined with that partition's
                    // relative folder; an empty partition list adds no partition statements.
                    String partitionLocation = HDFSPathUtils.concat(tableLocation, FilePartitioner.computePartitionRelPathAsFolder(pt, datasetToLoad.getPartitioningSchema()));
                    commands.add(getCreatePartition(datasetToLoad, tableName, pt, partitionLocation));
                }
            }
        } else if (DatasetInspector.isHiveTable(datasetToLoad) || DatasetInspector.isHiveQuery(datasetToLoad)) {
            // Hive table and Hive query sources have no HDFS root, so a placeholder table
            // definition is declared instead.
            commands.add(getCreateFakeTableHeader(datasetToLoad, tableName));
        } else {
            throw new CodedIOException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Only a HDFS dataset can be used as input when the engine is 'Hive CLI (Isolated metastore)'");
        }
    }

    @Override
    public void preProcessTarget(FlowDataset inputDataset, Dataset datasetToWrite, String tableName, Partition targetPart) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        // A zero-column target adds no statements and no path pair, so prepare and postProcess
        // ignore it.
        if (datasetToWrite.getSchema().getColumns().size() == 0)
            return;
        
        if (DatasetInspector.canHDFS(datasetToWrite)) {
            
            // Create the table
            try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, datasetToWrite)) {
                collectedExtraConf.addAll(handler.getFSExtraConf());
                
                // Compute the final location
                final String finalLocation = HDFSPathUtils.concat(handler.getEffectiveDatasetRootWithinAuthority(), FilePartitioner.computePartitionRelPathAsFolder(targetPart, datasetToWrite.getPartitioningSchema()));
                String tmpLocation = HDFSSafeDataHandler.getTmpPath(finalLocation);
                
                String theTmpLocation;
                String theFinalLocation;
                
                // Resolve relatively to the Hive default warehouse HDFS location.
                if (hdfsPathPrefix != null) {
                    theTmpLocation = hdfsPathPrefix + tmpLocation;
                    theFinalLocation = hdfsPathPrefix + finalLocation;
                } else {
                    theTmpLocation = tmpLocation;
                    theFinalLocation = finalLocation;
                }
                // The filesystem is resolved from the connection's scheme and authority, so
                // prepare and postProcess act on the same cluster the table points to.
                hdfsPathSubsts.add(new HdfsPathSubstitution(HadoopLoader.getFS(handler.getConnectionRootSchemeAndAuthority(), handler.getFSExtraConf()), theTmpLocation, theFinalLocation));
                
                commands.add(getUseDatabaseHeader(datasetToWrite, true, overrideDbName));
                // The variant with the first flag false is kept for the end of the script rather
                // than added now; a later target overwrites it.
                useDatabaseCommand = getUseDatabaseHeader(datasetToWrite, false, overrideDbName);
                
                // The table and any partition are declared at the fully qualified temporary path,
                // so Hive writes there and postProcess later moves the data.
                String fqTmpLocation = handler.getFullyQualifiedHDFSPath(theTmpLocation);
                String createTable = getCreateTableHeader(datasetToWrite, tableName, fqTmpLocation);
                
                // Always drop the output dataset table before declaring it again
                commands.add("DROP TABLE `" + tableName + "`;");
                commands.add(createTable);
                
                if (datasetToWrite.getPartitioningSchema().isPartitioned()) {
                    String createPartition = getCreatePartition(datasetToWrite, tableName, targetPart, fqTmpLocation);
                    commands.add(createPartition);
                }
            }
        } else {
            throw new CodedIOException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Only a HDFS dataset can be used as output");
        }
        
    }
    
    @Override
    public String getCreationScript() {
        // The saved USE command always follows a newline, so with no targets the script ends with
        // a trailing newline.
        return Joiner.on("\n").join(commands) + "\n" + useDatabaseCommand;
    }
    
    @Override
    public void prepare() throws IOException {
        logger.info("Removing stale temporary entries");
        // Runs before the script so that leftovers from an earlier run at the temporary paths do
        // not mix with the new output.
        HDFSSafeDataHandler.removeTargetTmpEntries(hdfsPathSubsts);
    }
    
    @Override
    public void postProcess() throws IOException {
        logger.info("Hive script execution complete, moving data to final location");
        // Runs after the script to move each temporary location to its recorded final location.
        HDFSSafeDataHandler.moveToFinalLocations(hdfsPathSubsts);
    }
    
    @Override
    public boolean shouldPrefixWithDbInInsert() {
        // False because the database is set by the USE headers in the script.
        return false;
    }
    
    private static Logger logger = Logger.getLogger("dku.flow.hive.localm");
}
