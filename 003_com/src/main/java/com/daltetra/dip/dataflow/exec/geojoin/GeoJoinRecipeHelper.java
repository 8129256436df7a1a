/*
 * Prepares geo join parameters and generates their SQL. loadParams parses the JSON payload,
 * expands project variables in filters and computed columns, and resolves dataset names.
 * initInputDatasets fills datasetsMap and sqlTablesMap by virtual input name; generateSQL reads
 * both maps, so initInputDatasets must run first. The partition-aware generateSQL gathers source
 * partitions and the target partitioning scheme, while the "IgnorePartitioning" variants pass
 * nulls, and the _NT variant runs inside its own read transaction. Every path ends in the last
 * generateSQL, which infers the output schema, attaches it to the target, computes aliases and
 * runs GeoJoinQueryGenerator.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class GeoJoinRecipeHelper {
	static DKULogger logger = DKULogger.getLogger("dku.recipes.geojoin");
	@Autowired protected DatasetsDAO datasetsDAO;
	@Autowired protected VariablesService variablesService;
	@Autowired protected TransactionService transactionService;

	/**
	 * Keyed by virtual input name and rebuilt by each initInputDatasets call; both maps are null
	 * before the first call.
	 */
	Map<String, SQLUtils.SQLTable> sqlTablesMap;
	Map<String, Dataset> datasetsMap;
	Map<String, SchemaColumn> virtualColumnsMap;

	/**
	 * Autowiring fills the DAO and service fields; without it expandParams and the other DAO-using
	 * methods would find them null.
	 */
	public GeoJoinRecipeHelper() {
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Mutates params in place: each input's pre-filter, each input's computed columns when
	 * present, and the post-filter are expanded with the project's variables.
	 */
	private void expandParams(GeoJoinRecipePayloadParams params, String projectKey) {
		VariablesContext vc = variablesService.getForProject(projectKey);
		for (JoinInputDescBase vi : params.virtualInputs) {
			FilterDescUtils.expand(vi.preFilter, vc);
			if (vi.computedColumns != null) {
				ComputedColumnUtils.expand(vc, vi.computedColumns);
			}
		}
		FilterDescUtils.expand(params.postFilter, vc);
	}

	public String generateSQL(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, GeoJoinRecipePayloadParams params,
			boolean lowerCaseColumnsNames) throws Exception {
		// Collect source dataset partitions (for intersection with target partitions)
		Map<String, PartitioningScheme> sourcePartitionSchemes = new HashMap<>();
		Map<String, List<Partition>> sourcePartitions = new HashMap<>();
		PartitioningScheme targetPartitionScheme = null;
		// Source partitions are collected only when the dialect and engine params require the
		// partition to appear in the WHERE clause; otherwise both maps stay empty.
		if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
			for (FlowDataset fdSource : activity.getSubgraph().getSourceDatasets()) {
				Dataset source = fdSource.getMandatory(datasetsDAO);
				List<Partition> parts = activity.getSubgraph().getSourcePartitions(fdSource);
				// A source is recorded only when its partition list is non-empty, its first
				// partition is neither ALL nor NP, and its dataset is partitioned; only the first
				// partition is checked.
				if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP()
						&& source.getPartitioningSchema().isPartitioned()) {
					sourcePartitionSchemes.put(source.getFullName(), source.getPartitioningSchema());
					sourcePartitions.put(source.getFullName(), parts);
				}
			}
		}

		// Configure target dataset (for generating partition ID computation code)
		Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
		// targetPartitionScheme stays null unless the target's partitioning columns are mandatory
		// in its schema and its target partition is a concrete, non-ALL, non-NP partition of a
		// partitioned dataset.
		if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
			Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
			if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
				targetPartitionScheme = outputDS.getPartitioningSchema();
			}
		}

		// outputDS is passed as the target even when targetPartitionScheme is null.
		return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, sourcePartitionSchemes,
				sourcePartitions, outputDS, targetPartitionScheme);
	}

	public String generateSQLIgnorePartitioning(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, GeoJoinRecipePayloadParams params,
		boolean lowerCaseColumnsNames) throws Exception {
		// With null partition arguments and a null target, the core method builds a new Dataset
		// that carries only the inferred schema.
		return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, null, null, null, null);
	}

	public String generateSQLIgnorePartitioning_NT(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, GeoJoinRecipePayloadParams params,
        boolean lowerCaseColumnsNames) throws Exception {
		// opens its own read transaction
        try (Transaction t = transactionService.beginRead()) {
            return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, null, null, null, null);
        }
    }

	public String generateSQL(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, GeoJoinRecipePayloadParams params,
			boolean lowerCaseColumnsNames, Map<String, PartitioningScheme> sourcePartitionSchemes, Map<String, List<Partition>> sourcePartitions,
			Dataset target, PartitioningScheme targetPartitionScheme) throws Exception {

		// The schema is inferred first so that the target given to the generator carries the
		// recipe's output schema.
		Schema outputSchema = this.inferOutputSchema(authCtx, activity, params);
		if (target == null) {
			target = new Dataset().withSchema(outputSchema);
		} else {
			// withSchema is applied to the result of JSON.deepCopy, not to the target argument
			// itself.
			target = ((Dataset) JSON.deepCopy(target)).withSchema(outputSchema);
		}

		// Aliases are written into params before the generator is created, so the generator sees
		// the final table and column aliases.
		initAliases(params, lowerCaseColumnsNames);

		// Uses the maps built by initInputDatasets; a null map reaches the generator if that
		// method has not run.
		GeoJoinQueryGenerator sqlGenerator = new GeoJoinQueryGenerator(params, this.datasetsMap, this.sqlTablesMap, target);
		sqlGenerator.setPartitioning(sourcePartitionSchemes, sourcePartitions, targetPartitionScheme);
		return sqlGenerator.generateSQL(dialect);
	}

	@VisibleForTesting
	protected Schema inferOutputSchema(AuthCtx authCtx, JobActivity activity, GeoJoinRecipePayloadParams params) throws Exception {
		GeoJoinRecipeSchemaComputer schemaComputer = new GeoJoinRecipeSchemaComputer(authCtx, activity);
		schemaComputer.setParams(params);
		return schemaComputer.getSchema();
	}

	protected void initAliases(GeoJoinRecipePayloadParams params, boolean lowerCase) {
		// Table aliases are made unique before column aliases are computed from them.
		JoinRecipeHelper.unicizeTableAliases(params);
		JoinRecipeHelper.computeColumnAliases(params, lowerCase);
	}

	public void initInputDatasets(JobActivity activity, GeoJoinRecipePayloadParams params, SQLDialect dialect, boolean caseInsensitive) throws IOException {
		// Fails fast with a NullPointerException carrying these messages when params or its inputs
		// are missing.
		Preconditions.checkNotNull(params, "No params");
		Preconditions.checkNotNull(params.virtualInputs, "No inputs");

		this.sqlTablesMap = new HashMap<>();
		this.datasetsMap = new HashMap<>();

		for (JoinInputDescBase vi : params.virtualInputs) {
			Dataset source = ServiceUtils.getDataset(activity, datasetsDAO, vi.name);
			logger.trace(() -> "Register dataset " + vi.name + " : " + JSON.log(source));
			this.datasetsMap.put(vi.name, source);
			// The SQL table is resolved for the given dialect and engine params, with a Spark SQL
			// fallback when it does not resolve directly.
			SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
			this.sqlTablesMap.put(vi.name, table);
		}

		// Selected columns are resolved against the datasets just registered, matching names
		// case-insensitively when caseInsensitive is true.
		params.resolveSelectedColumns(datasetsMap, caseInsensitive);
	}

	public GeoJoinRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
		GeoJoinRecipePayloadParams params = (GeoJoinRecipePayloadParams) JSON.parse(payload, GeoJoinRecipePayloadParams.class);
		// A payload that parses to null is rejected here with "Empty parameters" before any
		// expansion.
		Preconditions.checkNotNull(params, "Empty parameters");
		expandParams(params, sr.projectKey);
		// Variables are expanded before dataset names are resolved, and the caller receives what
		// resolveDatasetNames returns.
		return JoinRecipeHelper.resolveDatasetNames(params, sr);
	}
}
