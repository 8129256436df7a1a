/*
 * Builds the references that generated Spark recipe code uses to address input and output datasets
 * and streaming endpoints, and picks the Hive metastore database for SparkSQL queries. Input
 * references take their table name, database and temp-table flag from the dataset's Hive
 * association, and they add a default repartition count to the caller's shared read-params map.
 * Output references carry only names and the single target partition. When a dataset is
 * partitioned, the partitions come from the activity's subgraph. Before a write in overwrite mode,
 * clearActivityOutputsIfNeeded clears the target partition of each output whose handler does not
 * clear it as part of writing.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.FlowStreamingEndpointRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds some utility methods for Spark Recipes
 */
public class SparkRecipeUtils {

	/**
	 * Get which Hive metastore database should be used When executing SparkSQL
	 * queries For some queries, multiple databases can be used (but not mixed)
	 * We choose here the database of the first output dataset that has one
	 * (if any) otherwise we choose the database of the first input dataset that has one
	 *
	 * @param activity The activity performing the Spark SQL query
	 */
	public static String getHiveMetastoreDatabase(JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {

		// Outputs are searched before inputs, so the database being written to wins; within each
		// list the first dataset yielding a non-null database is returned.
		for (FlowDataset out : activity.getSubgraph().getTargetsDatasets()) {
			String db = getMetastoreDatabase(out, datasetsDAO);
			if (db != null) 
				return db;
		}

		for (FlowDataset in : activity.getSubgraph().getSourceDatasets()) {
			String db = getMetastoreDatabase(in, datasetsDAO);
			if (db != null) 
				return db;
		}
		// Null when no output or input syncs a Hive table, so callers must cope with having no
		// database.
		return null;
	}

	private static String getMetastoreDatabase(FlowDataset dataset, DatasetsDAO datasetsDAO) throws IOException {
		Dataset ds = Dataset.fromSerializedUnsafe(datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveFull(dataset.getFullName())));
		// Only HDFS or Hive-table datasets that also sync a Hive table yield a database; a blank
		// schema becomes null, so the loop moves on to the next dataset.
		if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(ds) && DatasetInspector.syncsHiveTable(ds))
			return HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds).getSchemaNullIfBlank();
		
		return null;
	}
	
	/**
	 * Get the DaltetraDataFrame reference for an input dataset (aka a Flow Dataset), to use in the Spark recipe generated snippet
	 */
	public static FlowDatasetRef getInputFlowDatasetRef(FlowDataset in, InputDatasetsReadParams readParams, boolean useGlobalMetastore, FlowRecipe recipe, JobActivity activity, DatasetsDAO datasetsDAO) throws IOException {
		Dataset ds = in.getMandatory(datasetsDAO);	
		// An unpartitioned dataset or a null activity gives an empty list, so no subgraph lookup
		// is needed in those cases.
		List<Partition> sourcePartitions = (ds.getPartitioningSchema().isPartitioned() && activity != null) ? activity.getSubgraph().getSourcePartitions(in) : new ArrayList<>();
		return getInputFlowDatasetRef(ds, readParams, useGlobalMetastore, recipe, sourcePartitions);
	}
	
	public static FlowDatasetRef getInputFlowDatasetRef(Dataset ds, InputDatasetsReadParams readParams, boolean useGlobalMetastore, FlowRecipe recipe, List<Partition> sourcePartitions) throws IOException {
		return getInputFlowDatasetRef(ds, readParams, useGlobalMetastore, recipe.getProjectKey(), sourcePartitions);
	}

	public static FlowDatasetRef getInputFlowDatasetRef(Dataset ds, InputDatasetsReadParams readParams, boolean useGlobalMetastore, String projectKey, List<Partition> sourcePartitions) throws IOException {
		FlowDatasetRef fdr = new FlowDatasetRef();
		String datasetFullName = ds.getFullName();
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasetFullName);

		// The smart name relative to projectKey is also the key into readParams.map below, so both
		// sides must use the same project.
		fdr.ref = loc.getSmartName(projectKey);

		fdr.fullName = datasetFullName;
		// With the global metastore the table is reachable by its database and table name, so it
		// is registered as a temp table only when that metastore is not used.
		if (DatasetInspector.hasAssociatedMetastoreTable(ds) || DatasetInspector.isHiveTable(ds)) {
			SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(ds);
			fdr.tableName = tableRef.getTable();
			fdr.databaseName = tableRef.getSchemaNullIfBlank();
			fdr.registerAsTempTable = !useGlobalMetastore;
		} else {
			// Dataset is not associated with a Hive table
			// need to register it as a temp table to access it via DaltetraSpark recipes
			fdr.tableName = loc.getId();
			fdr.registerAsTempTable = true;
		}
		// Datasets not stored as HDFS files or Hive tables get a default of 10 partitions on read,
		// and the others get 1 (e.g. a non-HDFS dataset → 10).
		boolean needsRepartition = !DatasetInspector.isHDFSDatasetOrHiveTableDataset(ds);
		// The default is stored only on first sight of this ref, so a value the caller already put
		// in the shared map is kept and not overwritten.
		if (readParams.map.get(fdr.ref) == null) {
			InputDatasetsReadParams.InputDatasetReadParams id = new InputDatasetsReadParams.InputDatasetReadParams();
			id.repartition = needsRepartition ? 10 : 1;
			readParams.map.put(fdr.ref, id);
		}
		// Only a caller-supplied count above 1 can reach this warning, because the default for
		// HDFS/Hive datasets is 1.
		if (readParams.map.get(fdr.ref).repartition > 1 && ! needsRepartition) {
			logger.warn("Forcing repartitioning of dataset not needing it (in "+readParams.map.get(fdr.ref).repartition+"), maybe not a good idea");
		}
		
		// If a partitioned dataset gets an empty list (e.g. null activity above), partitions
		// becomes an empty list; if the dataset is unpartitioned, it stays unset.
		if(sourcePartitions != null && ds.getPartitioningSchema().isPartitioned()) {
			fdr.partitions = new ArrayList<>();
			for(Partition p : sourcePartitions) {
				fdr.partitions.add(p.id());
			}
		}

		return fdr;
	}

	/**
	 * Get the FlowDatasetRef for an output dataset (aka a Flow Dataset), to use in the Spark recipe generated snippet
	 */
	public static FlowDatasetRef getOutputFlowDatasetRef(FlowDataset out, String projectKey, JobActivity activity,
			DatasetsDAO datasetsDAO) throws IOException {
		Dataset ds =  out.getMandatoryUnsafe(datasetsDAO);
		// For partitioned outputs the activity must be non-null because the target partition is
		// read from its subgraph; a non-partitioned placeholder is passed otherwise and later
		// ignored.
		Partition partition =  ds.getPartitioningSchema().isPartitioned() ? activity.getSubgraph().getTargetPartition(out) : Partition.newNP();
		return getOutputFlowDatasetRef(ds, projectKey, partition);	
	}
	
	public static FlowDatasetRef getOutputFlowDatasetRef(Dataset ds, String projectKey, Partition partition) {
		String datasetFullName = ds.getFullName();
		return getOutputFlowDatasetRef(datasetFullName, projectKey, partition, ds.getPartitioningSchema());
	}
	
	public static FlowDatasetRef getOutputFlowDatasetRef(String datasetFullName, String projectKey, Partition partition, PartitioningScheme partitioningScheme) {
		FlowDatasetRef fdr = new FlowDatasetRef();
				
		fdr.ref = DatasetLocUtils.resolveFull(datasetFullName).getSmartName(projectKey);

		fdr.fullName = datasetFullName;
		// The output table name is the bare dataset name, with no Hive lookup, database or
		// temp-table flag set.
		fdr.tableName = DatasetLocUtils.resolveFull(datasetFullName).getName();
		
		// An output carries at most one partition id, that of the single target partition.
		if(partition != null && partitioningScheme.isPartitioned()) {
			fdr.partitions = new ArrayList<>();
			fdr.partitions.add(partition.id());
		}
		
		return fdr;
	}

	/**
	 * Streaming endpoint refs hold only ref and fullName; input and output endpoints are built the
	 * same way.
	 */
	public static FlowStreamingEndpointRef getInputFlowStreamingEndpointRef(StreamingEndpoint se, String projectKey) throws IOException {
		FlowStreamingEndpointRef fdr = new FlowStreamingEndpointRef();
		String seFullName = se.getFullId();
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(seFullName);
		fdr.ref = loc.getSmartName(projectKey);
		fdr.fullName = seFullName;
		return fdr;
	}

	public static FlowStreamingEndpointRef getOutputFlowStreamingEndpointRef(StreamingEndpoint se, String projectKey) throws IOException {
		FlowStreamingEndpointRef fdr = new FlowStreamingEndpointRef();
		String seFullName = se.getFullId();
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(seFullName);
		fdr.ref = loc.getSmartName(projectKey);
		fdr.fullName = seFullName;
		return fdr;
	}

	private static final Logger logger = Logger.getLogger("dku.spark.utils");

	public static void clearActivityOutputsIfNeeded(JobActivity activity, DatasetsDAO datasetsDAO, FlowRecipe recipe, AuthCtx authCtx) throws Exception {
		for (FlowDataset out : activity.getSubgraph().getTargetsDatasets()) {
			Dataset outputDataset = out.getMandatory(datasetsDAO);
			// The recipe output is matched by dataset name in any role; its write mode decides
			// whether clearing applies.
			SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getOutputAnyRole(outputDataset.getName());
			Output.WriteMode writeMode = recipeOutput.getWriteMode();
			// Try-with-resources closes each output's handler before the next output is processed.
			try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtx, outputDataset)) {
				// Clearing happens only in overwrite mode when the handler does not clear during
				// output and its metadata says clearing for overwrite is supported, so the same
				// data is not cleared twice.
				if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear() && outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
					outputDatasetHandler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(out)));
				}
			}
		}
	}
}
