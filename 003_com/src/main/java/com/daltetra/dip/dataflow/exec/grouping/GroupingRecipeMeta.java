/*
 * Registers the "grouping" recipe type and links it to its runner, schema computer, creator,
 * status computer, description and engine hooks. Its settings live in a JSON payload parsed as
 * GroupingRecipePayloadParams. Each engine getter parses that payload, and each setter parses it,
 * changes one field, then returns freshly pretty-printed JSON, which the caller must store.
 * getRecipeLineage maps input columns to output columns: keys map to themselves, and each
 * aggregate output links to its source column and to every key. META is the shared instance.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.GroupingRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.List;

public class GroupingRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

	@Override
	public Class<? extends RecipeParams> paramsClass() {
		// NoParams is returned because the real settings travel in the JSON payload rather than in
		// a params object.
		return NoParams.class;
	}

	@Override
	public String getType() {
		return "grouping";
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) {
		return new GroupingRecipeRunner(activity);
	}

	@Override
	public OutputSchemaComputability getOutputSchemasComputability() {
		return OutputSchemaComputability.RELIABLE_STATIC;
	}

	@Override
	public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		return new GroupingRecipeSchemaComputer(authCtx, activity);
	}

	@Override
	public RecipeCreator buildCreator(AuthCtx authCtx) {
		return new GroupingRecipeCreator(authCtx, this);
	}

	@Override
	public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String params) {
		return new GroupingRecipeStatusComputer(recipe, params);
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		// Without a language argument, the English description is used.
		return getRecipeDesc("en");
	}

	@Override
	public RecipeDesc getRecipeDesc(String lang) {
		TranslationService ts = SpringUtils.getBean(TranslationService.class);
		// The display name is looked up under RECIPE.GROUPING.NAME for the requested language, and
		// the description is marked as single-input, single-output and multi-engine.
		return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.GROUPING.NAME", "group"), null).multiEngine(true);
	}

	@Override
	public RecipeCategoryFlags getCategoryFlags() {
		return new RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
	}

	// Spark
	@Override
	public boolean hasJsonPayload() { return true;	}

	@Override
	public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
		// Nothing is cached: every call parses the payload again.
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		return params.engineParams.sparkSQL.sparkConfig;
	}

	@Override
	public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
		// The payload is not modified in place, so callers must keep the returned string or the
		// change is lost.
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		params.engineParams.sparkSQL.sparkConfig = config;
		return JSON.pretty(params);
	}

	@Override
	public String setEngine(SerializedRecipe sr, String payload, String engine) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		// The engine name is stored as given, and no check against known engines is made here.
		params.engineType = engine;
		return JSON.pretty(params);
	}

	@Override
	public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		// This only sets the Impala stream-mode flag; engineType is left unchanged.
		params.engineParams.impala.forceStreamMode = runInStreamMode;
		return JSON.pretty(params);
	}

	@Override
	public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		return params.engineParams.hive.executionEngine;
	}

	@Override
	public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		params.engineParams.hive.executionEngine = executionEngine;
		return JSON.pretty(params);
	}

	@Override
	public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		params.engineParams.sparkSQL.executionEngine = executionEngine;
		return JSON.pretty(params);
	}

	@Override
	public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
		return JSON.parse(payload, GroupingRecipePayloadParams.class).engineParams.sparkSQL.readParams;
	}

	@Override
	public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
		return JSON.pretty(params);
	}

	@Override
	public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload,
			RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
		return new GroupingRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
	}

	@Override
	public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
		GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
		return params.getContainerSelection();
	}

	@Override
	public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
		return GroupingRecipePayloadParams.class;
	}

	@Override
	public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
		// A missing input or output gives empty lineage; this check comes first so the size
		// preconditions below do not fire for an unconnected recipe.
		if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
			return new RecipeLineage();
		}
		// Having more than one dataset on either side throws IllegalArgumentException instead of
		// picking one.
		Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, "Grouping recipe can have only one input dataset");
		Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Grouping recipe can have only one output dataset");
		// get() cannot fail here because both maps were checked to hold exactly one entry.
		SerializedDataset inputDataset = (SerializedDataset) predecessors.datasetsByFullName.values().stream().findFirst().get();
		SerializedDataset outputDataset = (SerializedDataset) successors.datasetsByFullName.values().stream().findFirst().get();
		GroupingRecipePayloadParams payloadParams = JSON.parse(payload, GroupingRecipePayloadParams.class);

		RecipeLineage recipeLineage = buildBasicRecipeLineage(payloadParams, inputDataset, outputDataset);
		Schema inputSchema = inputDataset.getSchema();
		// Every grouping key carries through under its own name.
		for (GroupingRecipePayloadParams.GroupingKey keyDesc : payloadParams.getRawGroupingKeys()) {
			recipeLineage.addFactorizedColumnRelations(keyDesc.column, keyDesc.column, inputDataset, outputDataset);
		}
		// The identifier length limit is chosen with the same Oracle-only rule the builtin runner
		// uses for Grouper2, so suffixed names are computed under the same limit.
		SQLDialect dialect = inputDataset.type.equals(BuiltinSQLDatasets.ORACLE_META.getType()) ? new OracleSQLDialect(authCtx, Dataset.fromSerialized(inputDataset)) : null;
		SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(
				dialect == null ? null : dialect.getIdentifiersMaxLength(),
				inputSchema
		);
		// Values with no column or no aggregation selected are dropped, because they produce no
		// output columns.
		List<GroupingRecipePayloadParams.GroupingValue> groupingValues = payloadParams.values.stream().filter(value -> value.column != null && value.hasAnyAggr()).toList();
		for (GroupingRecipePayloadParams.GroupingValue groupingValue : groupingValues) {
			// The lookup covers computed columns as well as the input schema, so aggregates over
			// computed columns still resolve to a type.
			SchemaColumn schemaColumn = ExpressionUtils.getSchemaColumn(groupingValue.column, inputSchema, payloadParams.computedColumns);
			// Example: if price yields two derived columns, each is linked to price and, through
			// the flagged call below, to every grouping key.
			List<SchemaColumn> derivedColumns = groupingValue.getDerivedColumns(payloadParams, schemaColumn.getType(), safeSuffixer);
			for (SchemaColumn derivedColumn : derivedColumns) {
				String outputColumnName = derivedColumn.getName();
				recipeLineage.addFactorizedColumnRelations(groupingValue.column, outputColumnName, inputDataset, outputDataset);
				for (GroupingRecipePayloadParams.GroupingKey keyDesc : payloadParams.getRawGroupingKeys()) {
					// Unlike the direct relation above, key-to-aggregate relations are added with
					// the extra true flag.
					recipeLineage.addFactorizedColumnRelations(keyDesc.column, outputColumnName, inputDataset, outputDataset, true);
				}
			}
		}
		DatasetPairLineage datasetPairLineage = recipeLineage.getDatasetPairLineage(inputDataset.getFullName(), outputDataset.getFullName());
		// With no lineage for this input/output pair there is nothing to prune, so the step is
		// skipped.
		if (datasetPairLineage != null) {
			for (final GroupingRecipePayloadParams.GroupingValue groupingValue : groupingValues) { //Associated "input columns" should be removed
				datasetPairLineage.removeRelationsOnColumn(groupingValue.column);
			}
		}
		// Apply output column name overrides
		handleColumnNameOverrides(payloadParams, recipeLineage);
		// This final pass keeps only valid relations, so it must stay last.
		recipeLineage.keepValidRelations();
		return recipeLineage;
	}

	@Override
	public VisualRecipeFamily getVisualFamily() {
		return VisualRecipeFamily.SIMPLE_SHUFFLING;
	}

	/**
	 * The recipe type's shared, stateless instance.
	 */
	public static final GroupingRecipeMeta META = new GroupingRecipeMeta();
	private final static DKULogger logger = DKULogger.getLogger("dip.recipe.group");
}
