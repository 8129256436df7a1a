/*
 * Turns a join recipe's JSON payload into SQL text for one output role, and plans the indexes and
 * normalized helper columns a join engine can build on its inputs. loadParams parses the payload,
 * expands project variables and binds each virtual input to a real dataset name. initInputDatasets
 * then fills datasetsMap and sqlTablesMap, which getAndPrepareIndexes and generateSQL both read,
 * so it must run before them. getAndPrepareIndexes rewrites case-insensitive or normalized match
 * conditions to use helper columns and records those columns in virtualColumnsByDataset.
 * generateSQL infers the output schema, assigns table and column aliases, and hands the maps and
 * helper columns to JoinQueryGenerator.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.h2.H2TemporarySQLConfig;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance keeps the state of one initInputDatasets and getAndPrepareIndexes call, so using
 * an instance for another recipe overwrites the maps of the previous one.
 */
public class JoinRecipeHelper {
	@Autowired
	protected DatasetsDAO datasetsDAO;
	@Autowired
	protected VariablesService variablesService;
	@Autowired
	protected TransactionService transactionService;

	/**
	 * Keyed by virtual input name, which is the full dataset name set by resolveDatasetNames;
	 * holds the SQL table each input is read from.
	 */
	Map<String, SQLUtils.SQLTable> sqlTablesMap;
	/**
	 * Same keys as sqlTablesMap; with the builtin engine the values are synthetic H2 datasets
	 * rather than the stored dataset definitions.
	 */
	Map<String, Dataset> datasetsMap;
	// Map of virtual columns for each input dataset index
	Map<Integer, List<SchemaColumn>> virtualColumnsByDataset;

	/**
	 * One index to create on a table over an ordered column list; equality covers both fields, so
	 * two joins asking for the same index on the same table yield a single set entry.
	 */
	protected static class SimpleIndexDef {
		public SQLUtils.SQLTable table;
		public List<String> columns;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((columns == null) ? 0 : columns.hashCode());
			result = prime * result + ((table == null) ? 0 : table.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SimpleIndexDef other = (SimpleIndexDef) obj;
			return Objects.equals(table, other.table)
			    && Objects.equals(columns, other.columns);
		}
	}
	
	/**
	 * A helper column holding a transformed copy of an input column; equality leaves out
	 * virtualColumnName, so a request with no name yet matches an already named column for the
	 * same dataset, source column and transformation.
	 */
	public static class SimpleVirtualColumn {
		public int datasetIndex;
		public String inputColumnName;
		public String virtualColumnName;
		public StringTransformation transformation;
		
		@Override
		public int hashCode() {
			return Objects.hash(datasetIndex, inputColumnName, transformation);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			SimpleVirtualColumn other = (SimpleVirtualColumn) obj;
			return datasetIndex == other.datasetIndex && Objects.equals(inputColumnName, other.inputColumnName) && transformation == other.transformation;
		}
		
	}
	
	/**
	 * Result of getAndPrepareIndexes: indexes to create and helper columns to compute, both
	 * deduplicated by the equality rules above.
	 */
	protected static class SimpleIndexes {
		public Set<SimpleIndexDef> definitions = Sets.newHashSet();
		public Set<SimpleVirtualColumn> virtualColumns = Sets.newHashSet();
	}

	/**
	 * The helper is created with new rather than by Spring, so this call injects the three service
	 * fields before any method uses them.
	 */
	public JoinRecipeHelper() {
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Replaces project variables in each input's pre-filter and computed columns, in the
	 * post-filter, in recipe-level computed columns and in custom SQL join conditions, writing the
	 * results back into params.
	 */
	private void expandParams(JoinRecipePayloadParams params, String projectKey) {
		VariablesContext vc = variablesService.getForProject(projectKey);

		for (JoinRecipePayloadParams.InputDesc vi : params.virtualInputs) {
			FilterDescUtils.expand(vi.preFilter, vc);
			ComputedColumnUtils.expand(vc, vi.getComputedColumns());
		}
		FilterDescUtils.expand(params.postFilter, vc);
		if (params.computedColumns != null) {
			ComputedColumnUtils.expand(vc, params.computedColumns);
		}

		if (params.joins != null) {
			for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
				if (join != null && join.customSQLCondition != null) {
					join.customSQLCondition = vc.expand(join.customSQLCondition);
				}
			}
		}
	}

	/**
	 * Gathers partition information, then delegates. A source is restricted by its partitions only
	 * when the dialect and engine ask for partitions in the WHERE clause and its first listed
	 * partition is neither ALL nor NP on a partitioned dataset; only that first entry is checked.
	 */
	public String generateSQL(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, JoinRecipePayloadParams params, boolean lowerCaseColumnsNames, JoinOutputRole role) throws Exception {
        Map<String, PartitioningScheme> sourcePartitionSchemes = new HashMap<>();
        Map<String, List<Partition>> sourcePartitions = new HashMap<>();
        PartitioningScheme targetPartitionScheme = null;

        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            for (FlowDataset fdSource : activity.getSubgraph().getSourceDatasets()) {
                Dataset source = fdSource.getMandatory(datasetsDAO);

                List<Partition> parts = activity.getSubgraph().getSourcePartitions(fdSource);
                if (parts != null && parts.size() > 0
                    && !parts.get(0).isAll()
                    && !parts.get(0).isNP()
                    && source.getPartitioningSchema().isPartitioned()) {

                    sourcePartitionSchemes.put(source.getFullName(), source.getPartitioningSchema());
                    sourcePartitions.put(source.getFullName(), parts);
                }
            }
        }

        // The output dataset is fetched in every case and passed as target, so the schema
        // consistency check always runs on this path.
        Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, sourcePartitionSchemes, sourcePartitions, targetPartitionScheme, outputDS, role);
	}

	/**
	 * Generate the SQL without any partitioning
	 */
	protected String generateSQLIgnorePartitioning(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, JoinRecipePayloadParams params, boolean lowerCaseColumnsNames, JoinOutputRole role) throws Exception {
		// A null target makes the generator work from a new Dataset carrying only the inferred
		// schema and skips the schema consistency check.
		return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, null, null, null, null, role);
	}

	/**
	 * Generate the SQL without any partitioning, like above but start a transaction
	 */
	protected String generateSQLIgnorePartitioning_NT(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, JoinRecipePayloadParams params, boolean lowerCaseColumnsNames, JoinOutputRole role) throws Exception {
		// The read transaction stays open for the whole generation and try-with-resources closes
		// it even when generation throws.
		try (Transaction t = transactionService.beginRead()) {
			return generateSQL(authCtx, activity, dialect, params, lowerCaseColumnsNames, null, null, null, null, role);
		}
	}


	/**
	 * Needs datasetsMap and sqlTablesMap from initInputDatasets. The schema is inferred before
	 * initAliases rewrites the aliases in params, and the target is deep-copied so setting the
	 * inferred schema leaves the caller's dataset unchanged.
	 */
	protected String generateSQL(AuthCtx authCtx, JobActivity activity, SQLDialect dialect, JoinRecipePayloadParams params, boolean lowerCaseColumnsNames, Map<String, PartitioningScheme> sourcePartitionSchemes, Map<String, List<Partition>> sourcePartitions, PartitioningScheme targetPartitionScheme, Dataset target, JoinOutputRole role) throws Exception {
		// The target dataset might not exist yet. Let's infer the output schema and generate
		// the SQL from this schema that we also set as target dataset schema.
		Schema inferredOutputSchema = inferOutputSchema(authCtx, activity, params, role);
		Dataset targetWithInferredOutputSchema = target == null ? new Dataset().withSchema(inferredOutputSchema) : 
			JSON.deepCopy(target).withSchema(inferredOutputSchema);

		initAliases(params, lowerCaseColumnsNames);
		JoinQueryGenerator sqlGenerator = new JoinQueryGenerator(params, datasetsMap, sqlTablesMap, targetWithInferredOutputSchema, role);
		sqlGenerator.setPartitioning(sourcePartitionSchemes, sourcePartitions, targetPartitionScheme);
		if (virtualColumnsByDataset != null) {
			sqlGenerator.setVirtualColumns(virtualColumnsByDataset);
		}
		// With H2, filters that cannot be translated to SQL are tolerated instead of failing
		// generation.
		if (dialect instanceof H2SQLDialect) {
			sqlGenerator.ignoreFilterTranslationError(true);
		}
		// Checked against the target's stored schema, not the inferred one, so a stale output
		// schema is reported before SQL is produced.
		if (target != null) {
			checkSchemaConsistency(params, target.getSchema(), role, sqlGenerator);
		}

		return sqlGenerator.generateSQL(dialect);
	}

	/**
	 * Fails only when the stored schema has fewer columns than the role needs; extra columns pass.
	 * For MAIN, 3 selected plus 2 computed columns need 5, so a 4-column schema throws. The
	 * unmatched roles read only the first join's left or right table.
	 */
	private void checkSchemaConsistency(JoinRecipePayloadParams params, Schema outputSchema, JoinOutputRole role,
			JoinQueryGenerator joinQueryGenerator) {
		switch (role) {
		case MAIN:
			int computedColumnsNb = params.computedColumns ==  null ? 0 : params.computedColumns.size();
			if (params.getSelectedColumns().size() + computedColumnsNb > outputSchema.columns.size()) {
				throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,
						String.format("Expected %s columns but output schema contains %s. "
								+ "Try to propagate the schema of the input(s) dataset(s) first.",
								params.getSelectedColumns().size() + computedColumnsNb,
								outputSchema.columns.size()));
			}
			break;
		case UNMATCHED_ROWS_LEFT:
			int unmatchedTableIndex = params.joins.get(0).table1;
			List<String> unmatchedLeftColumns = joinQueryGenerator
					.getAllColumnsNamesForInputDataset(unmatchedTableIndex);
			if (unmatchedLeftColumns.size() > outputSchema.columns.size()) {
				throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,
						String.format("Expected %s columns but left unmatched output schema contains %s. "
								+ "Try to propagate the schema of the input(s) dataset(s) first.",
								unmatchedLeftColumns.size(), outputSchema.columns.size()));
			}
			break;
		case UNMATCHED_ROWS_RIGHT:
			unmatchedTableIndex = params.joins.get(0).table2;
			List<String> unmatchedRightColumns = joinQueryGenerator
					.getAllColumnsNamesForInputDataset(unmatchedTableIndex);
			if (unmatchedRightColumns.size() > outputSchema.columns.size()) {
				throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,
						String.format("Expected %s columns but right unmatched output schema contains %s. "
								+ "Try to propagate the schema of the input(s) dataset(s) first.",
								unmatchedRightColumns.size(), outputSchema.columns.size()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A fresh schema computer per call; the schema follows from params and the activity's inputs.
	 */
	private Schema inferOutputSchema(AuthCtx authCtx, JobActivity activity, JoinRecipePayloadParams params,
			JoinOutputRole role) throws Exception {
		JoinRecipeSchemaComputer schemaComputer = new JoinRecipeSchemaComputer(authCtx, activity);
		schemaComputer.setParams(params);
		return schemaComputer.getSchema(role);
	}

	/**
	 * Gives every input a distinct alias, compared case-insensitively, from its alias or else its
	 * name, with dots changed to underscores. Inputs named "db.orders", "db_orders" and
	 * "DB_ORDERS" with blank aliases become "db_orders", "db_orders_2" and "DB_ORDERS_3", because
	 * "DB_ORDERS_2" lowercases to a name already used.
	 */
	public static void unicizeTableAliases(JoinLikeRecipePayloadParams<?, ?, ?> params) {
		Set<String> usedNames = new HashSet<>(params.virtualInputs.size());
		for (JoinInputDescBase t : params.virtualInputs) {
			String newTableId;
			String tableId = StringUtils.isNotBlank(t.alias) ? t.alias : t.name;
			tableId = tableId.replace('.', '_');
			newTableId = tableId;
			int n = 2;
			while (usedNames.contains(newTableId.toLowerCase()))
				newTableId = tableId + "_" + (n++);
			t.alias = newTableId;
			usedNames.add(newTableId.toLowerCase());
		}
	}

	/**
	 * Each selected column takes the prefix of the input its table index points to; because
	 * computeColumnAlias keeps a non-blank alias, calling this again does not add the prefix
	 * twice.
	 */
	public static void computeColumnAliases(JoinLikeRecipePayloadParams<?, ?, ?> params, boolean lowerCase) {
		if (params.getSelectedColumns() != null) {
			for (ColumnDesc cd : params.getSelectedColumns()) {
				cd.alias = computeColumnAlias(cd, params.virtualInputs.get(cd.table).prefix, lowerCase);
			}
		}
	}

	/**
	 * An explicit alias wins and never gets the prefix. Column "id" with prefix "c" and no alias
	 * gives "c_id"; column "Amount" with a blank prefix and lowerCase set gives "amount".
	 */
	public static String computeColumnAlias(ColumnDesc columnDesc, String prefix, boolean lowerCase) {
			String computedAlias;
			if (StringUtils.isBlank(columnDesc.alias)) {
				if (StringUtils.isNotBlank(prefix)) {
					computedAlias = prefix + '_' + columnDesc.name;
				} else {
					computedAlias = columnDesc.name;
				}
			} else {
				computedAlias = columnDesc.alias;
			}
			if (lowerCase && StringUtils.isNotBlank(computedAlias)) {
				computedAlias = computedAlias.toLowerCase();
			}
			return computedAlias;
	}

	/**
	 * Table aliases are made unique before column aliases are computed.
	 */
	protected void initAliases(JoinRecipePayloadParams params, boolean lowerCase) {
		unicizeTableAliases(params);
		computeColumnAliases(params, lowerCase);
	}

	/**
	 * Rebuilds both maps on every call, then resolves the selected columns against the datasets
	 * just registered, matching names case-insensitively when asked.
	 */
	public void initInputDatasets(JobActivity activity, JoinRecipePayloadParams params, boolean builtinEngine, SQLDialect dialect, boolean caseInsensitive) throws IOException {
		Preconditions.checkNotNull(params, "No params");
		Preconditions.checkNotNull(params.virtualInputs, "No inputs");

		sqlTablesMap = new HashMap<>();
		datasetsMap = new HashMap<>();
		for (JoinRecipePayloadParams.InputDesc vi : params.virtualInputs) {
			Dataset source = ServiceUtils.getDataset(activity, datasetsDAO, vi.name);
			logger.trace(() -> "Register dataset " + vi.name + " : " + JSON.log(source));
			// The builtin engine reads each input from an H2 table named after the dataset's full
			// name, with unknown time zones read as UTC.
			if (builtinEngine) {
				Dataset h2Source = new Dataset();
				h2Source.setFullName(source.getFullName());
				AbstractSQLDatasetHandler.AbstractSQLConfig fakeConfig = new H2TemporarySQLConfig();
				fakeConfig.table = source.getFullName();
				fakeConfig.mode = "table";
				fakeConfig.setAssumedJavaTzForUnknownTz("UTC");

				h2Source.setParams(fakeConfig);
				Schema sourceSchema = JSON.deepCopy(source.getSchema());
				// Changed on a deep copy, so the stored source schema keeps its
				// timestampNoTzAsDate flags.
				sourceSchema.columns.stream().forEach(sc -> sc.timestampNoTzAsDate = false);
				h2Source.setSchema(sourceSchema);

				datasetsMap.put(vi.name, h2Source);
				sqlTablesMap.put(vi.name, new SQLUtils.SQLTable(null, null, source.getFullName(), false));

			} else {
				datasetsMap.put(vi.name, source);
				SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
				sqlTablesMap.put(vi.name, table);
			}
		}
		// resolves the selected columns of the params
		params.resolveSelectedColumns(datasetsMap, caseInsensitive);
	}
	
	
	/**
	 * Each virtual input's index selects one of the recipe's flat inputs, resolved against the
	 * recipe's project; an index outside the input list throws. The input's name becomes the full
	 * name and its alias becomes the short name, replacing any alias from the payload; inputs that
	 * share a dataset get the same alias until unicizeTableAliases renames them.
	 */
	public static <T extends JoinLikeRecipePayloadParams<?, ?, ?>> T resolveDatasetNames(T params, SerializedRecipe sr) {
		List<String> datasets = new ArrayList<>(sr.getFlatInputs().size());
		for (SerializedRecipe.RecipeInput in : sr.getFlatInputs()) {
			AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref);
			datasets.add(loc.getFullName());
		}
		for (int i = 0; i < params.virtualInputs.size(); i++) {
			JoinInputDescBase vi = params.virtualInputs.get(i);
	
			if (vi.index < 0 || vi.index >= datasets.size()) {
				throw ErrorContext.iae("Recipes inputs are incorrect. Input index: " + vi.index);
			}
	
			DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasets.get(vi.index));
			vi.name = loc.getFullName();
			vi.alias = loc.getName();
		}
		return params;
	}
	
	/**
	 * Variables are expanded before dataset names are resolved; a payload that parses to null is
	 * rejected.
	 */
	public JoinRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
		JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
		Preconditions.checkNotNull(params, "Empty parameters");
		expandParams(params, sr.projectKey);
	
		return resolveDatasetNames(params, sr);
	}

	/**
	 * Clears the case-insensitive and normalize flags on conditions whose two columns are both
	 * numeric or boolean, looking types up in the source schema or the input's computed columns;
	 * joins whose datasets are not in datasetsMap are left as they are.
	 */
	protected void sanitizeColumnNormalization(JoinRecipePayloadParams params) {
		for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
			for (JoinRecipePayloadParams.MatchingCondition condition : join.getJoinConditions()) {
				if (condition.caseInsensitive || condition.normalizeText) {
					JoinRecipePayloadParams.InputDesc table1Desc = params.virtualInputs.get(join.table1);
					JoinRecipePayloadParams.InputDesc table2Desc = params.virtualInputs.get(join.table2);
					Dataset source1 = datasetsMap.get(table1Desc.name);
					Dataset source2 = datasetsMap.get(table2Desc.name);

					if (source1 != null && source2 != null) {
						SchemaColumn schemaColumn1 = ExpressionUtils.getSchemaColumn(condition.column1.name, source1.getSchema(), table1Desc.computedColumns);
						SchemaColumn schemaColumn2 = ExpressionUtils.getSchemaColumn(condition.column2.name, source2.getSchema(), table2Desc.computedColumns);
						Type type1 = schemaColumn1.getType();
						Type type2 = schemaColumn2.getType();
						
						if (type1.isNumericOrBoolean() && type2.isNumericOrBoolean()) {
							// Text normalization is not needed when both joined columns are numeric or boolean
							logger.info("Text normalization is not needed on " + JSON.log(condition) + ", removing");
							condition.normalizeText = false;
							condition.caseInsensitive = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mutates params: flagged conditions end up naming helper columns with both flags cleared. The
	 * prefix is chosen from every column name before any helper column exists, so helper names
	 * cannot clash with input or computed columns.
	 */
	protected SimpleIndexes getAndPrepareIndexes(JoinRecipePayloadParams params) {
		String virtualColumnPrefix = getUnusedPrefix(collectAllColumnNames(params));
		sanitizeColumnNormalization(params);
		SimpleIndexes ret = new SimpleIndexes();
		for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
			List<JoinRecipePayloadParams.MatchingCondition> indexableConditions = join.getIndexableConditions();
			JoinRecipePayloadParams.InputDesc table1Desc = params.virtualInputs.get(join.table1);
			JoinRecipePayloadParams.InputDesc table2Desc = params.virtualInputs.get(join.table2);
			Dataset source1 = datasetsMap.get(table1Desc.name);
			Dataset source2 = datasetsMap.get(table2Desc.name);
			if (source1 == null || source2 == null) continue;
			
			// Computed columns exist only in the query, not in the stored table, so conditions on
			// them cannot be indexed.
			indexableConditions = indexableConditions.stream()
                    .filter(m -> table1Desc.getComputedColumns().stream()
                                    .noneMatch(c -> c.name.equals(m.column1.name))
                              && table2Desc.getComputedColumns().stream()
                                         .noneMatch(c -> c.name.equals(m.column2.name))
                    ).collect(Collectors.toList());

			// A side is kept when its column is in the dataset schema or matches a helper column
			// already named while processing an earlier join in this loop.
			indexableConditions = indexableConditions.stream()
                    .filter(m -> (source1.getSchema().getColumn(m.column1.name) != null
                                   || ret.virtualColumns.stream().anyMatch(c -> c.virtualColumnName.equals(m.column1.name)))
                              && (source2.getSchema().getColumn(m.column2.name) != null 
                                   || ret.virtualColumns.stream().anyMatch(c -> c.virtualColumnName.equals(m.column2.name)))
                    ).collect(Collectors.toList());

			if (!indexableConditions.isEmpty()) {
				Set<SimpleVirtualColumn> newVirtualColumns = Sets.newHashSet();
				for (JoinRecipePayloadParams.MatchingCondition condition : indexableConditions) {
					// normalizeText takes precedence over caseInsensitive when both flags are set.
					if (condition.caseInsensitive || condition.normalizeText) {
						SimpleVirtualColumn virtualColumn1 = new SimpleVirtualColumn();
						virtualColumn1.datasetIndex = table1Desc.index;
						virtualColumn1.inputColumnName = condition.column1.name;
						virtualColumn1.transformation = condition.normalizeText ? StringTransformation.NORMALIZE_SQLLIKE : StringTransformation.TO_LOWER;
						newVirtualColumns.add(virtualColumn1);

						SimpleVirtualColumn virtualColumn2 = new SimpleVirtualColumn();
						virtualColumn2.datasetIndex = table2Desc.index;
						virtualColumn2.inputColumnName = condition.column2.name;
						virtualColumn2.transformation = condition.normalizeText ? StringTransformation.NORMALIZE_SQLLIKE : StringTransformation.TO_LOWER;
						newVirtualColumns.add(virtualColumn2);
					}
				}

				// Only requests with no equal entry in ret get a name; the others are dropped and
				// the existing entry's name is reused. Prefix "virtual_", dataset index 1,
				// TO_LOWER and column "email" give "virtual__1_l_email".
				for (SimpleVirtualColumn virtualColumn : newVirtualColumns) {
					if (!ret.virtualColumns.contains(virtualColumn)) {
						virtualColumn.virtualColumnName = String.format("%s_%s_%s_%s",
								virtualColumnPrefix, 
								virtualColumn.datasetIndex,
								virtualColumn.transformation == StringTransformation.NORMALIZE_SQLLIKE ? "n" : "l",
										virtualColumn.inputColumnName);
						ret.virtualColumns.add(virtualColumn);
					}
				}
				
				// Now we replace the columns of the conditions by their virtual columns
				for (JoinRecipePayloadParams.MatchingCondition condition : indexableConditions) {
					if (condition.normalizeText) {
						replaceByVirtualColumn(ret.virtualColumns, StringTransformation.NORMALIZE_SQLLIKE, table1Desc, table2Desc, condition);
					} else if (condition.caseInsensitive) {
						replaceByVirtualColumn(ret.virtualColumns, StringTransformation.TO_LOWER, table1Desc, table2Desc, condition);
					}
					condition.caseInsensitive = false;
					condition.normalizeText = false;
				}

				// Column names are read after replacement, so the indexes cover helper columns
				// where conditions were rewritten, in condition order.
				SimpleIndexDef sid = new SimpleIndexDef();
				sid.table = this.sqlTablesMap.get(table1Desc.name);
				sid.columns = indexableConditions.stream().map(c -> c.column1.name).collect(Collectors.toList());
				ret.definitions.add(sid);
				SimpleIndexDef sid1 = new SimpleIndexDef();
				sid1.table = this.sqlTablesMap.get(table2Desc.name);
				sid1.columns = indexableConditions.stream().map(c -> c.column2.name).collect(Collectors.toList());
				ret.definitions.add(sid1);
			}			
		}

		// Rebuilt from ret on each call; every helper column is typed STRING.
		virtualColumnsByDataset = Maps.newHashMap();

		for (SimpleVirtualColumn column : ret.virtualColumns) {
			List<SchemaColumn> datasetVirtualColumns = virtualColumnsByDataset.computeIfAbsent(column.datasetIndex, index -> Lists.newArrayList());
			datasetVirtualColumns.add(new SchemaColumn(column.virtualColumnName, Type.STRING));
		}
		return ret;
	}

	/**
	 * Looks only at helper columns of the given transformation and renames each side independently
	 * when the dataset index and original column name match.
	 */
	private void replaceByVirtualColumn(Set<SimpleVirtualColumn> virtualColumns,
			StringTransformation transformation, JoinRecipePayloadParams.InputDesc table1Desc,
			JoinRecipePayloadParams.InputDesc table2Desc, JoinRecipePayloadParams.MatchingCondition condition) {
		for (SimpleVirtualColumn virtualColumn : virtualColumns.stream().filter(c -> c.transformation == transformation).collect(Collectors.toList())) {
			if (virtualColumn.datasetIndex == table1Desc.index && StringUtils.equals(virtualColumn.inputColumnName, condition.column1.name)) {
				condition.column1.name = virtualColumn.virtualColumnName;
			}
			if (virtualColumn.datasetIndex == table2Desc.index && StringUtils.equals(virtualColumn.inputColumnName, condition.column2.name)) {
				condition.column2.name = virtualColumn.virtualColumnName;
			}
		}
	}

	/**
	 * Names are collected case-sensitively from every registered input schema and every input's
	 * computed columns.
	 */
	private Set<String> collectAllColumnNames(JoinRecipePayloadParams params) {
		Set<String> allColumnNames = Sets.newHashSet();
		for (Dataset source : datasetsMap.values()) {
			for (SchemaColumn sc: source.getSchema().getColumns()) {
				allColumnNames.add(sc.getName());
			}
		}
		
		for (JoinRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
			for (ComputedColumn computedColumn: inputDesc.getComputedColumns()) {
				allColumnNames.add(computedColumn.name);
			}
		}
		return allColumnNames;
	}

	/**
	 * Tries "virtual_", then "virtual0_", "virtual1_" and so on until no column name starts with
	 * the prefix; with a column "virtual_id" the result is "virtual0_".
	 */
	private String getUnusedPrefix(Set<String> columnNames) {
		String prefix = "virtual_";
		int i = 0;
		while (prefixIsUsed(prefix, columnNames)) {
			prefix = "virtual" + i + "_";
			i++;
		}
		return prefix;
	}

	private boolean prefixIsUsed(String prefix, Set<String> columnNames) {
		return columnNames.stream().anyMatch(c -> c.startsWith(prefix));
	}

	/**
	 * Shared by all instances; sanitizeColumnNormalization logs each condition it relaxes here.
	 */
	static DKULogger logger = DKULogger.getLogger("dku.recipes.join");
}
