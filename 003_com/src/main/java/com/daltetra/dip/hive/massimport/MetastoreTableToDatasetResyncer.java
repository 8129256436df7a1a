/*
 * Compares an existing HDFS-backed dataset with what the Hive metastore currently reports for its
 * table, and rewrites the dataset to match. checkDatasetUpToDateState resolves the dataset's Hive
 * table and reads its schema from the project's Hadoop cluster. It runs the importability checker
 * with the given connection as the only candidate, then diffs schema, partitioning, connection and
 * path against the detected dataset. prepareResyncTable_NT runs the same detection outside any
 * transaction and returns the candidate. saveResyncTable then copies schema, partitioning, params
 * and format from that candidate onto the dataset and saves it. The first two methods report
 * failures as fatal messages on the returned candidate; the save step throws instead.
 */
package com.daltetra.dip.hive.massimport;

import static com.daltetra.dip.hive.massimport.HiveImportabilityChecker.ImportCodes.ERR_IMPORT_FAILED;
import static com.daltetra.dip.hive.massimport.HiveImportabilityChecker.ImportCodes.ERR_IMPORT_IMPORTABILITY_CHECK_FAILED;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.MetastoreInspectionService.MetastoreInspector;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTableImportCandidate;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.PossibleConnection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MetastoreTableToDatasetResyncer {

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ImpersonationResolverService impersonationResolver;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;

    /**
     * Checker used by prepareResyncTable_NT; checkDatasetUpToDateState builds its own local one.
     */
    private final HiveImportabilityChecker checker = new HiveImportabilityChecker();

    public MetastoreTableToDatasetResyncer() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Result of checkDatasetUpToDateState; each incompatibility field stays null, and the boolean
     * false, unless its specific difference was found.
     */
    public static class DatasetHiveTableUpToDateState {
        public HiveTableImportCandidate importability;
        public boolean connectionIsSubdirSynchronized;
        public List<String> schemaIncompatibilities;
        public String connectionIncompatibility;
        public String pathIncompatibility;
        public String partitioningIncompatibility;
    }

    /**
     * The dataset's own handler and the given connection drive detection, so the detected dataset
     * is what an import over this connection would produce today. Errors, including a failed cast
     * or lookup, are caught below and returned as a fatal message rather than thrown.
     */
    public DatasetHiveTableUpToDateState checkDatasetUpToDateState(AuthCtx authCtx, Dataset dataset, HDFSAbleConnection hdfsConnection) throws Exception {
        DatasetHiveTableUpToDateState ret = new DatasetHiveTableUpToDateState();
        // Try-with-resources closes the handler on every path; a non-HDFS handler fails the cast
        // and lands in the catch.
        try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            SQLTable tableRef = handler.getResolvedHiveTableRef(true);
            String clusterId = new ClusterSelector().getClusterForProject(dataset.getProjectKey(), Cluster.ClusterArchitecture.HADOOP);
            MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, dataset.getProjectKey());
            TableSchema tableSchema = inspector.getTableSchema(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), null, authCtx, dataset.getProjectKey());
            HiveImportabilityChecker checker = new HiveImportabilityChecker();
            PossibleConnection pc = PossibleConnection.hdfsAble(hdfsConnection);
            // Only the supplied connection is offered as a candidate, so any detected connection
            // name can be compared directly with the dataset's.
            ret.importability = checker.computeTableImportCandidate(dataset.getProjectKey(), clusterId, authCtx, tableRef.getSchemaNullIfBlank(),
                tableRef.getTable(), pc, tableSchema, new StringTransmogrifier(), Lists.newArrayList(hdfsConnection), new HashMap<>());
            // With no detected dataset only importability and its messages are filled; no diffs
            // are computed.
            if (ret.importability.newDataset != null) {
                ret.schemaIncompatibilities = SchemaComparator.findIncompatibilities(dataset, ret.importability.newDataset.getSchema(), false);
                // Partitioned dataset: any mismatch is reported by dimension count, with 0 when
                // Hive has none, e.g. a 2-dimension dataset over a 1-dimension table gives "1
                // partition dimensions instead of 2"; equal counts but different schemes still
                // produce the message.
                if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                    if (ret.importability.newDataset.partitioning == null
                            || !dataset.getPartitioningSchema().equals(ret.importability.newDataset.partitioning)) {
                        int importedDimensionCount = ret.importability.newDataset.partitioning == null ? 0 :
                                        ret.importability.newDataset.partitioning.getDimensionNames().size();
                        ret.partitioningIncompatibility = String.format("Different partitioning : Hive table has %d partition dimensions instead of %d",
                                importedDimensionCount,
                                dataset.getPartitioningSchema().getDimensionNames().size());
                    }
                } else {
                    // Unpartitioned dataset: flagged only when the Hive table has at least one
                    // partition dimension.
                    if (ret.importability.newDataset.partitioning != null && ret.importability.newDataset.partitioning.getDimensionNames().size() > 0) {
                        ret.partitioningIncompatibility = String.format("Different partitioning : Hive table has %d partition dimensions",
                                ret.importability.newDataset.partitioning.getDimensionNames().size());
                    }
                }

                String datasetConnectionName = dataset.getParamsAs(HDFSDatasetHandler.Config.class).connection;
                String importedConnectionName = ret.importability.newDataset.getParamsAs(HDFSDatasetHandler.Config.class).connection;
                String datasetPath = dataset.getParamsAs(HDFSDatasetHandler.Config.class).path;
                String importedPath = ret.importability.newDataset.getParamsAs(HDFSDatasetHandler.Config.class).path;

                // A connection mismatch takes precedence; paths are compared only when both use
                // the same connection, so at most one of the two fields is set.
                if (!datasetConnectionName.equals(importedConnectionName)) {
                    ret.connectionIncompatibility = String.format("Connections differ : detected connection for Hive table is %s instead of %s", importedConnectionName, datasetConnectionName);
                } else if (!datasetPath.equals(importedPath)) {
                    ret.pathIncompatibility = String.format("Paths to data differ : detected path for Hive table is %s instead of %s", importedPath, datasetPath);
                }

                // Set only for a plain HDFSConnection when impersonation is enabled; otherwise it
                // keeps its default of false.
                if (hdfsConnection instanceof HDFSConnection && impersonationResolver.isEnabled()) {
                    HDFSConnection importedHdfsConnection = (HDFSConnection) hdfsConnection;
                    ret.connectionIsSubdirSynchronized = importedHdfsConnection != null && importedHdfsConnection.params.aclSynchronizationMode == HDFSConnection.ACLSynchronizationMode.SUBDIRECTORY;
                }
            }

            return ret;
        } catch (Throwable e) {
            logger.error("Failure while checking hive importability of " + dataset.getFullName(), e);
            ret.importability = new HiveTableImportCandidate();
            ret.importability.messages.addMessage(InfoMessage.fatal(
               ERR_IMPORT_IMPORTABILITY_CHECK_FAILED, ExceptionUtils.getMessageWithCauses(e)));
            return ret;
        }
    }

    /**
     * Must run with no transaction attached, which the first line asserts. Returns the checker's
     * candidate, or an empty one carrying a fatal ERR_IMPORT_FAILED message when anything throws.
     */
    public HiveTableImportCandidate prepareResyncTable_NT(AuthCtx authCtx, Dataset dataset) {
        TransactionContext.assertNoAttachedTransaction();
        HiveTableImportCandidate ret = new HiveTableImportCandidate();
        String projectKey = dataset.getProjectKey();

        try {
            // The connection is looked up before the HDFS check, so a failing lookup surfaces as a
            // fatal message from the catch.
            DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, dataset.getParams().getConnection());

            if (!DatasetInspector.canHDFS(dataset)) {
                ret.messages.withFatalV(ERR_IMPORT_FAILED, "Not an HDFS dataset: %s", dataset.getName());
                return ret;
            }

            SQLTable tableRef;
            // The handler is closed as soon as the table reference is resolved; only the reference
            // is needed afterwards.
            try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                tableRef = handler.getResolvedHiveTableRef(true);
            }

            // A connection that is not HDFS-able fails this cast and is reported through the
            // catch.
            HDFSAbleConnection hdfsConnection = (HDFSAbleConnection) connection;
            
            logger.info("Importing " + tableRef.getSchemaNullIfBlank() + "." + tableRef.getTable() + " into " + projectKey);

            String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
            MetastoreInspector inspector = metastoreInspectionService.newInspector(authCtx, projectKey);

            TableSchema tableSchema = inspector.getTableSchema(clusterId, tableRef.getSchemaNullIfBlank(), tableRef.getTable(), null, authCtx, projectKey);

            PossibleConnection pc = PossibleConnection.hdfsAble(hdfsConnection);

            // Overwrites ret, so the returned messages are the checker's own when detection
            // succeeds.
            ret = checker.computeTableImportCandidate(projectKey, clusterId, authCtx, tableRef.getSchemaNullIfBlank(), 
                tableRef.getTable(), pc, tableSchema, new StringTransmogrifier(), Lists.newArrayList(hdfsConnection), 
                new HashMap<>());
        } catch (Throwable t) {
            logger.error("Resync failed", t);
            ret.messages.withFatal(ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
        }

        return ret;
    }

    /**
     * Meant to receive the candidate from prepareResyncTable_NT. Mutates the given dataset in
     * place, then replaces ret.newDataset with its serialized form before saving.
     */
    public void saveResyncTable(AuthCtx authCtx, Dataset dataset, HiveTableImportCandidate ret) throws Exception {
        String datasetName = dataset.getName();
        String projectKey = dataset.getProjectKey();

        // Refuses to save a candidate carrying any fatal message, logging the whole candidate as
        // JSON in the exception text.
        if (ret.messages.anyFatal()) {
            throw new Exception("Impossible to update dataset: " + JSON.log(ret));
        }

        // Take schema, partitioning, params and format from the detected dataset
        dataset.setSchema(ret.newDataset.getSchema());
        // With no detected partitioning an empty scheme is set, clearing whatever partitioning the
        // dataset had.
        if (ret.newDataset.partitioning != null) {
            dataset.setPartitioningScheme(ret.newDataset.partitioning);
        } else {
            dataset.setPartitioningScheme(new PartitioningScheme());            
        }
        dataset.setParams(ret.newDataset.getParams());
        dataset.setFormatType(ret.newDataset.formatType);
        dataset.setFormatParams(ret.newDataset.getFormatParams());
        // The caller's candidate now holds exactly what is saved, not the detected dataset.
        ret.newDataset = dataset.serialize();

        logger.info("Saving dataset " + datasetName);
        datasetSaveService.save(projectKey, datasetName, ret.newDataset,  authCtx);
    }

    private static Logger logger = Logger.getLogger("dku.hive.import");
}
