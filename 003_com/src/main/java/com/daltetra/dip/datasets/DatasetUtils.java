/*
 * Static helpers that classify a dataset by the runtime type of its params, map it to an SQL table
 * reference, sample its rows to detect a schema, write an empty output, and check or repair
 * dataset names. The resolved and unresolved table lookups branch the same way: Hive or
 * metastore-backed datasets come first, then SQL configs, then a fallback to the dataset name or a
 * coded error, chosen by canFallback. The two schema detection methods null the dataset's schema
 * before building a handler, push a bounded row sample into a MemTable, infer types on it, and
 * hand the old schema plus a chosen mode to handleDetectionResult.
 */
package com.daltetra.dip.datasets;

import static com.daltetra.dip.datasets.DatasetCodes.ERR_DATASET_INVALID_NAME;
import static com.daltetra.dip.datasets.SchemaDetection.handleDetectionResult;
import static com.daltetra.dip.datasets.SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
import static com.daltetra.dip.utils.ObjectNameChecker.hasUnauthorizedCharacters;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.SchemaDetection.SchemaDetectionResult;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets.FilesInFolderConfig;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams;
import com.daltetra.dip.datasets.inline.InlineDatasetConfig;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.datasets.sample.SampleDatasetParams;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.datasets.statsdb.StatsDBDatasetParams;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.utils.ObjectNameChecker;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.text.Normalizer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatasetUtils {
	private DatasetUtils() {}

	/**
	 * True only when the params are an AbstractSQLConfig whose mode is exactly "query"; a null
	 * mode gives false because equals is called on the literal.
	 */
	public static boolean isInQueryMode(Dataset d) {
		DatasetParams params = d.getParams();
		if (params instanceof AbstractSQLConfig) {
			AbstractSQLConfig config = (AbstractSQLConfig)params;
			return "query".equals(config.mode);
		}
		return false;
	}

	public static boolean isReadOnlySQL(Dataset d) {
		return isInQueryMode(d) || isReadOnlySQLType(d);
	}

	/**
	 * Only the ATHENA_META builtin type counts here; calling equals on the constant's type means a
	 * null dataset type gives false.
	 */
	public static boolean isReadOnlySQLType(Dataset d) {
		String sqlType = d.getType();
		return BuiltinSQLDatasets.ATHENA_META.getType().equals(sqlType);
	}

	/**
	 * Jobsdb, stats DB, files-in-folder, inline and sample params are always read-only whatever
	 * their settings; every other kind is decided by the SQL checks.
	 */
	public static boolean isReadOnly(Dataset d) {
		DatasetParams params = d.getParams();
		if (params instanceof JobsdbDatasetParams) {
			return true;
		}
		if (params instanceof StatsDBDatasetParams) {
			return true;
		}
		if (params instanceof FilesInFolderConfig) {
			return true;
		}
		if (params instanceof InlineDatasetConfig) {
			return true;
		}
		if (params instanceof SampleDatasetParams){
			return true;
		}
		return isReadOnlySQL(d);
	}

	/**
	 * SQL configs return their configured table field as it is, which is not checked here; every
	 * other dataset falls back to its own name.
	 */
	public static String getTableName(Dataset d) {
		DatasetParams params = d.getParams();
		if (params instanceof AbstractSQLConfig) {
			AbstractSQLConfig config = (AbstractSQLConfig)params;
			return config.table;
		}
		return d.getName();
	}

	public static SQLTable getResolvedTableWithSparkSQLFallback(Dataset dataset, SQLDialect dialect, VisualSQLRecipeEngineParams engineParams) throws IOException {
		// The Hive database may be added unless the dialect is Spark SQL without the global
		// metastore: a SparkSQLDialect with null engineParams gives false, while a null or Trino
		// dialect gives true.
		boolean canAddHiveDatabase = dialect == null || !(dialect instanceof SparkSQLDialect) || (engineParams != null && engineParams.sparkSQL.useGlobalMetastore == true);
		// canFallback is passed as true, so a dataset with no table resolves to its own name
		// instead of throwing.
		return getResolvedTable(dataset, dialect, canAddHiveDatabase,true);
	}

	/**
	 * A null dialect fails the instanceof test, so an SQL or Hive table dataset with no dialect
	 * still needs the resolved name.
	 */
	private static boolean needResolvedNameForSqlTable(Dataset dataset, SQLDialect dialect){
		return DatasetInspector.isSQLOrHiveTable(dataset) && !(dialect instanceof SparkSQLDialect);
	}

	public static SQLTable getResolvedTable(SerializedDataset dataset, SQLDialect dialect, boolean canAddHiveDatabase, boolean canFallback) throws IOException {
		return getResolvedTable(Dataset.fromSerialized(dataset), dialect, canAddHiveDatabase, canFallback);
	}

	/**
	 * Returns the table with its real database when canAddHiveDatabase allows it; for SQL datasets
	 * the handler's getResolvedTable is used except under Spark SQL, and Iceberg is resolved only
	 * for Trino. Where nothing resolves, canFallback decides between a table named after the
	 * dataset and an ERR_DATASET_INVALID_CONFIG error.
	 */
	public static SQLTable getResolvedTable(Dataset dataset, SQLDialect dialect, boolean canAddHiveDatabase, boolean canFallback) throws IOException {
		DatasetParams params = dataset.getParams();
		if (DatasetInspector.isHDFSDatasetWithAssociatedHiveTableOrIsHiveTableDataset(dataset) || DatasetInspector.hasAssociatedMetastoreTable(dataset)) {
			SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
			// In Spark's case, we don't want the database name to be used
			String schema = canAddHiveDatabase ? tableRef.getSchemaNullIfBlank() : null;
			return new SQLTable(null, schema, tableRef.getTable(), true);
		} else if (params instanceof AbstractSQLConfig) {
			if (needResolvedNameForSqlTable(dataset, dialect)) {
				// The handler is built with an empty auth context and cast, so it must be an
				// AbstractSQLTableDatasetHandler; try-with-resources closes it after the lookup.
				try (AbstractSQLTableDatasetHandler stdh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)){
					return stdh.getResolvedTable();
				}
			} else {
				// Reached for SQL configs under a Spark SQL dialect or when the inspector does not
				// see an SQL or Hive table; the dataset name then stands in for the table.
				if (canFallback) {
					return new SQLTable(null, null, dataset.getName(), false);
				} else {
					throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + dataset.getFullName());
				}
			}
		} else if(params instanceof IcebergDatasetParams && dialect instanceof TrinoSQLDialect) {
			try {
				try (IcebergDatasetHandler dh = (IcebergDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)){
					return dh.getResolvedSQLTable();
				}
			} catch (Exception e) {
				if (canFallback) {
					return new SQLTable(null, null, dataset.getName(), false);
				} else {
					throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No catalog specified in connection of dataset " + dataset.getFullName());
				}
			}

		} else {
			if (canFallback) {
				return new SQLTable(null, null, dataset.getName(), false);
			} else {
				throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + dataset.getFullName());
			}
		}
	}


	public static SQLTable getUnresolvedTable(SerializedDataset dataset, SQLDialect dialect, boolean canAddHiveDatabase, boolean canFallback) throws IOException {
		return getUnresolvedTable(Dataset.fromSerialized(dataset), dialect, canAddHiveDatabase, canFallback);
	}

	/**
	 * Mirrors getResolvedTable but asks for unresolved names and has no Iceberg branch, so an
	 * Iceberg dataset always takes the name fallback or the error.
	 */
	public static SQLTable getUnresolvedTable(Dataset dataset, SQLDialect dialect, boolean canAddHiveDatabase, boolean canFallback) throws IOException {
		DatasetParams params = dataset.getParams();
		if (DatasetInspector.isHDFSDatasetWithAssociatedHiveTableOrIsHiveTableDataset(dataset) || DatasetInspector.hasAssociatedMetastoreTable(dataset)) {
			SQLTable tableRef = HiveSchemaHandler.getUnresolvedHiveTableRefFromDataset(dataset);
			// In Spark's case, we don't want the database name to be used
			String schema = canAddHiveDatabase ? tableRef.getSchemaNullIfBlank() : null;
			return new SQLTable(null, schema, tableRef.getTable(), true);
		} else if (params instanceof AbstractSQLConfig) {
			if (needResolvedNameForSqlTable(dataset, dialect)) {
				try (AbstractSQLTableDatasetHandler stdh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)){
					return stdh.getUnresolvedTable();
				}
			} else {
				if (canFallback) {
					return new SQLTable(null, null, dataset.getName(), false);
				} else {
					throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + dataset.getFullName());
				}
			}
		} else {
			if (canFallback) {
				return new SQLTable(null, null, dataset.getName(), false);
			} else {
				throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table specified in dataset " + dataset.getFullName());
			}
		}
	}

	/** Simple version returning string type for all columns */
	public static Pair<SchemaDetectionResult, MemTable> simpleDetectSchema(AuthCtx authCtx, Dataset dataset, boolean forConsistencyCheck) throws Exception {
		// Passing a null schema makes every sampled column a STRING column.
		return simpleDetectSchema(authCtx, dataset, forConsistencyCheck, null);
	}

	/** More refined version inferring column storage types */
	public static Pair<SchemaDetectionResult, MemTable> detectSchemaWithStorageTypeInference(AuthCtx authCtx, Dataset dataset, boolean forConsistencyCheck) throws Exception {
		// The existing schema is saved and then cleared, so the handler is built from a dataset
		// with no schema; the saved copy is used only as the reference for handleDetectionResult.
		Schema datasetSchema = dataset.getSchema();
		dataset.setSchema(null);
		MemTable mt = new MemTable();
		try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
			// The cast throws ClassCastException if the handler is not row-oriented.
			RowsInputSplit split =  ((RowOrientedDatasetHandler) dh).getSampleSplit();
			// With no sample split the MemTable stays empty and detection goes on with no columns.
			if(split != null){
				MemTableAppendingOutput out = new MemTableAppendingOutput(mt);
				// The extraction limit of 100 bounds how much of the sample is read into the
				// MemTable.
				split.push(out, mt, mt, new ExtractionLimit(100), null, new WarningsContext());
				out.lastRowEmitted();
			}
		}
		// Type inference runs on the MemTable itself, and the detected schema is then built from
		// its inferred storage types.
		new TypeInferrer2().processFullAuto(null, mt);
		Schema detectedSchema = SchemaDetection.buildDetectedSchemaWithStorageTypesInference(mt);
		SchemaDetection.Mode detectionMode = null;
		if(forConsistencyCheck){
			detectionMode = SchemaDetection.Mode.CONSISTENCY_CHECK;
		}else{
			// The current schema counts as important when a user edited it or the dataset is
			// managed; then only types are taken from the data.
			boolean currentSchemaIsImportant = (datasetSchema != null && datasetSchema.userModified) || dataset.isManaged();
			detectionMode = currentSchemaIsImportant ? SchemaDetection.Mode.DETECTION_ONLY_TYPES : SchemaDetection.Mode.DETECTION_PREFER_DATA;
		}
		return new Pair<>(handleDetectionResult(NAME_BASED_VARIABLE_COLUMNS, datasetSchema, detectionMode, detectedSchema, dataset), mt);
	}

	/** Simple version returning string type for all columns, unless a schema is given */
	public static Pair<SchemaDetectionResult, MemTable> simpleDetectSchema(AuthCtx authCtx, Dataset dataset, boolean forConsistencyCheck, @Nullable Schema definedSchema) throws Exception {
		Schema datasetSchema = dataset.getSchema();
		dataset.setSchema(null);
		MemTable mt = new MemTable();
		try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
			RowsInputSplit split =  ((RowOrientedDatasetHandler) dh).getSampleSplit();
			if(split != null){
				MemTableAppendingOutput out = new MemTableAppendingOutput(mt);
				split.push(out, mt, mt, new ExtractionLimit(100), null, new WarningsContext());
				out.lastRowEmitted();
			}
		}
		new TypeInferrer2().processFullAuto(null, mt);
		// A supplied schema is used as given; otherwise each sampled column becomes a STRING
		// column, in MemTable order.
		Schema querySchema = definedSchema;
		if(querySchema == null) {
			querySchema = new Schema();
			for (MemColumn mc : mt.columnsList) {
				querySchema.getColumns().add(new SchemaColumn(mc.getName(), Type.STRING));
			}
		}
		SchemaDetection.Mode detectionMode = null;
		if(forConsistencyCheck){
			detectionMode = SchemaDetection.Mode.CONSISTENCY_CHECK;
		}else{
			boolean currentSchemaIsImportant = (datasetSchema != null && datasetSchema.userModified) || dataset.isManaged();
			// Unlike the storage-type variant, an important current schema here selects
			// DETECTION_PREFER_USER_AND_WARN instead of DETECTION_ONLY_TYPES.
			detectionMode = currentSchemaIsImportant ? SchemaDetection.Mode.DETECTION_PREFER_USER_AND_WARN : SchemaDetection.Mode.DETECTION_PREFER_DATA;
		}
		return new Pair<>(handleDetectionResult(NAME_BASED_VARIABLE_COLUMNS, datasetSchema, detectionMode, querySchema, dataset),  mt);
	}

	/**
	 * Builds the partition's output, initializes its writer for the given mode, and signals the
	 * end straight away, so the write holds zero rows.
	 */
	public static void performWriteOfZeroRows(DatasetHandler dh, Partition partition, WarningsContext wc, WriteMode wm) throws Exception {
		StreamColumnFactory scf = new StreamColumnFactory();
		Output output = dh.buildOutput(partition, 0, 1, wc);
		OutputWriter writer = output.getWriter(wm);
		writer.init(scf);
		writer.lastRowEmitted();
	}

	/**
	 * Blank names, meaning null, empty or whitespace-only, are rejected before the character check
	 * runs.
	 */
	public static void checkName(String name) {
		if(StringUtils.isBlank(name)) {
			throw new CodedRuntimeException(ERR_DATASET_INVALID_NAME, "Dataset name cannot be empty.");
		} else if(hasUnauthorizedCharacters(name)) {
			throw new CodedRuntimeException(ERR_DATASET_INVALID_NAME, "Invalid dataset name, allowed characters are letters, digits, '_' and '-' but name was: '" + name + "'.");
		}
	}

	/** @param name cannot be blank, the returning string can be blank */
	private static String makeValidName(String name) {
		if(StringUtils.isBlank(name)) {
			throw new CodedRuntimeException(ERR_DATASET_INVALID_NAME, "Dataset name cannot be empty.");
		}
		String normalized = Normalizer.normalize(name, Normalizer.Form.NFC);
		return ObjectNameChecker.replaceUnauthorizedCharacters(normalized, '_');
	}

	public static String makeValidName(String name, String defaultIfImpossible){
		String valid = makeValidName(name);
		// The pattern matches an empty string or one made only of underscores, such as "__" or a
		// name whose every character was replaced, and in those cases defaultIfImpossible is
		// returned.
		if(valid.matches("^_*$")){
			return defaultIfImpossible;
		}else{
			return valid;
		}
	}

	/**
	 * Only file-system and SQL configs carry a variables expansion loop config; any other params,
	 * and null params, give null.
	 */
	public static VariablesExpansionLoopConfig getDatasetVeLoopConfig(DatasetParams datasetParams) {
		if (datasetParams instanceof AbstractFSConfig) {
			return ((AbstractFSConfig) datasetParams).variablesExpansionLoopConfig;
		} else if (datasetParams instanceof AbstractSQLConfig) {
			return ((AbstractSQLConfig) datasetParams).variablesExpansionLoopConfig;
		}
		return null;
	}

}
