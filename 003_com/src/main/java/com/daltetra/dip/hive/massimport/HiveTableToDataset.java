/*
 * Turns Hive metastore tables into datasets of a target project in two phases. The prepare methods
 * read each table's schema through the metastore inspector and let HiveImportabilityChecker build
 * a candidate holding messages and a proposed dataset. The execute methods then save the
 * candidates whose messages carry no error. Resync follows the same split: prepareResyncTable_NT
 * recomputes a candidate from an existing HDFS dataset's resolved Hive table, and saveResyncTable
 * copies that candidate's schema, partitioning, params and format onto the dataset and saves it.
 */
package com.daltetra.dip.hive.massimport;

import com.daltetra.dip.cluster.Cluster.ClusterArchitecture;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTableImportCandidate;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.HiveTablesImportCandidates;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker.ImportCodes;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveTableToDataset {
	@Autowired private ConnectionsDAO connectionsDAO;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private ProjectsService projectsService;
	@Autowired private DatasetSaveService datasetSaveService;
	@Autowired private MetastoreInspectionService metastoreInspectionService;
	@Autowired private VariablesService variablesService;
    
	/**
	 * Built once per instance and reused by every prepare call.
	 */
	private final HiveImportabilityChecker checker;
	
	public HiveTableToDataset() {
		checker = new HiveImportabilityChecker();
		// The object is created with new rather than by the container, so the @Autowired fields
		// stay null until this call fills them.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Tables flagged with an error during preparation are skipped. Because executeImportTable
	 * catches every Throwable, one failed table does not stop the rest; its failure is recorded on
	 * its own candidate.
	 */
	public void executeImportTables(HiveTablesImportCandidates ret, AuthCtx authCtx, String database) {
		for (HiveTableImportCandidate table : ret.tables) {
			if (!table.messages.error) {
				executeImportTable(table, authCtx, database);
			}
		}
	}
	
	/**
	 * A candidate with no newDataset is left untouched. Failures are not rethrown but turned into
	 * a fatal message on the candidate.
	 */
	public void executeImportTable(HiveTableImportCandidate ret, AuthCtx authCtx, String database) {
		try {
			if (ret.newDataset != null) {
				logger.info("Saving dataset " + ret.newDataset.name);
				// For database "sales" the tag is "origin:hive_import:sales".
				ret.newDataset.tags.add("origin:hive_import:" + database);
				DatasetCreationContext dsCtx = DatasetCreationContext.buildDefault();
				datasetSaveService.create(ret.newDataset.projectKey, ret.newDataset, dsCtx, authCtx);
				ret.messages.withSuccess(ImportCodes.INFO_IMPORT_SUCCESS, "Table '" + ret.table + "' imported as dataset '" + ret.newDataset.name + "'");
			}
		} catch (Throwable t) {
			logger.error("Import failed", t);
			ret.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
		}
	}

	public HiveTablesImportCandidates prepareImportAllTables(String database, String targetProject, List<HDFSAbleConnection> connections, AuthCtx authCtx) throws Exception {
		final String clusterId = new ClusterSelector().getClusterForProject(targetProject, ClusterArchitecture.HADOOP);
		// The cluster is resolved here only to list the tables; prepareImportTable resolves it
		// again for each table.
		return prepareImportTables(database, checker.listTables(clusterId, authCtx, database, targetProject), targetProject, connections, authCtx);
	}

	public HiveTablesImportCandidates prepareImportTables(String database, List<String> tablesList, String targetProject, List<HDFSAbleConnection> connections, AuthCtx authCtx) throws Exception {
		// Checked before anything is listed, so an unknown project fails the whole call instead of
		// producing per-table errors.
		this.projectsService.failIfNoSuchProject(targetProject);
		// transmogrify dataset names in target project
		StringTransmogrifier st = new StringTransmogrifier();
		// Seeding with the names already in the project lets the checker pick names that avoid
		// them. The same instance is shared by all tables of this batch.
		for (SerializedDataset sd : datasetsDAO.listUnsafe(targetProject)) {
			st.addAlreadyTransmogrified(sd.name);
		}
		HiveTablesImportCandidates ret = new HiveTablesImportCandidates();
		for (String table : tablesList) {
			// Null import mode and null expected name leave both choices to the checker.
			ret.tables.add(prepareImportTable(database, table, null, targetProject, connections, authCtx, null, st));
		}
		return ret;
	}

	public HiveTableImportCandidate prepareImportTable(String database, String table, Boolean importAsHiveDataset, String targetProject, List<HDFSAbleConnection> connections, AuthCtx authCtx, String expectedDatasetName, StringTransmogrifier st) throws Exception {
		// Created before the try so that the catch has a candidate to attach the error to, even if
		// the checker was never reached.
		HiveTableImportCandidate ret = new HiveTableImportCandidate();
		try {
			logger.info("Importing " + database + "." + table + " into " + targetProject + " asHiveDataset=" + importAsHiveDataset);
			final String clusterId = new ClusterSelector().getClusterForProject(targetProject, ClusterArchitecture.HADOOP);
			
			TableSchema tableSchema = metastoreInspectionService.newInspector(authCtx, targetProject).getTableSchema(clusterId, database, table, null, authCtx, targetProject);
			// Replaces the placeholder candidate; exceptions thrown after this point are recorded
			// on the checker's result.
			ret = checker.computeTableImportCandidate(
					targetProject, clusterId, authCtx, 
					database, table, importAsHiveDataset, 
					tableSchema, st, connections, new HashMap<>());
			// newDataset is only touched when there is no error, which is the only case where this
			// code reads it as filled.
			if (!ret.messages.error) {
				ret.newDataset.projectKey = targetProject;
				// A blank or null expected name keeps the name proposed by the checker.
				if (StringUtils.isNotBlank(expectedDatasetName)) {
					ret.newDataset.name = expectedDatasetName;
				}
				ret.connectionName = ret.newDataset.getParams().getConnection();
			}
		} catch (Throwable t) {
			logger.error("Import failed", t);
			ret.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
		}
		return ret;
	}
	
	// Returned dataset does not contain common properties (connectionName, projectKey, name)
	public HiveTableImportCandidate prepareResyncTable_NT(AuthCtx authCtx, Dataset dataset) {
		// The _NT variant refuses to run inside an attached transaction.
		TransactionContext.assertNoAttachedTransaction();
		HiveTableImportCandidate ret = new HiveTableImportCandidate();
		String projectKey = dataset.getProjectKey();
		try {
			// The connection is looked up before the HDFS check, so a missing connection ends in
			// the catch as a fatal message rather than the "Not an HDFS dataset" one.
			DSSConnection connection = this.connectionsDAO.getMandatoryConnection(authCtx, dataset.getParams().getConnection());
			if (!DatasetInspector.canHDFS(dataset)) {
				ret.messages.withFatalV(ImportCodes.ERR_IMPORT_FAILED, "Not an HDFS dataset: %s", dataset.getName());
				return ret;
			}
			
			SQLUtils.SQLTable table;
			// try-with-resources closes the handler once the Hive table reference is resolved.
			try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
				table = handler.getResolvedHiveTableRef(true);
			}
			// If the connection is not HDFS-capable, the cast throws and the catch records it as a
			// fatal message.
			HDFSAbleConnection hdfsConnection = (HDFSAbleConnection) connection;
			logger.info("Importing " + table.getSchemaNullIfBlank() + "." + table.getTable() + " into " + projectKey);
			final String clusterId = new ClusterSelector().getClusterForProject(projectKey, ClusterArchitecture.HADOOP);
			TableSchema tableSchema = metastoreInspectionService.newInspector(authCtx, projectKey).getTableSchema(clusterId, table.getSchemaNullIfBlank(), table.getTable(), null, authCtx, projectKey);
			// Forces a non-Hive-dataset import and uses a fresh name transmogrifier, because the
			// dataset's own name is kept on save. Only the dataset's connection is offered.
			ret = checker.computeTableImportCandidate(
					projectKey, clusterId, authCtx, 
					table.getSchemaNullIfBlank(), table.getTable(), false, 
					tableSchema, new StringTransmogrifier(), Lists.newArrayList(hdfsConnection), new HashMap<>());
		} catch (Throwable t) {
			logger.error("Resync failed", t);
			ret.messages.withFatal(ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
		}
		return ret;
	}
	
	/**
	 * Expects the candidate returned by prepareResyncTable_NT for the same dataset; only its
	 * computed fields are copied, while name and project stay the dataset's own.
	 */
	public void saveResyncTable(AuthCtx authCtx, Dataset dataset, HiveTableImportCandidate ret) throws Exception {
		String datasetName = dataset.getName();
		String projectKey = dataset.getProjectKey();
		if (!ret.messages.error) {
			dataset.setSchema(ret.newDataset.getSchema());
			if (ret.newDataset.partitioning != null) {
				dataset.setPartitioningScheme(ret.newDataset.partitioning);
			} else {
				// Without this reset, a table that lost its partitioning would keep the old
				// scheme.
				dataset.setPartitioningScheme(new PartitioningScheme()); // reset dataset partitioning scheme
			}
			dataset.setParams(ret.newDataset.getParams());
			dataset.setFormatType(ret.newDataset.formatType);
			dataset.setFormatParams(ret.newDataset.getFormatParams());
			// Serialized after all setters, and stored back on the candidate so the caller sees
			// exactly what was saved.
			ret.newDataset = dataset.serialize();
			logger.info("Saving dataset " + datasetName);
			datasetSaveService.save(projectKey, datasetName, ret.newDataset, authCtx);
		} else {
			// An errored candidate aborts the save, and the whole candidate, messages included,
			// goes into the exception text as JSON.
			throw new Exception("Impossible to update dataset: " + JSON.json(ret));
		}
	}

	private static Logger logger = Logger.getLogger("dku.hive.import");
}
