/*
 * Describes the window recipe type to the platform: its type key, factories for its runner, schema
 * computer, creator, status computer and pipeline helper, its description and its engine settings.
 * The recipe's configuration lives in a JSON payload, so each engine accessor parses the payload
 * into WindowRecipePayloadParams, and each setter changes one nested field and serializes the
 * whole object back to a new payload string. Column lineage is built in getRecipeLineage. It
 * starts from the basic lineage, then links each window value column to its derived output
 * columns. Partitioning, ordering and ranking columns are also linked, and the result is then
 * trimmed by the retrieval mode, renamed and pruned.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.WindowRecipePipelineHelper;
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

import org.apache.commons.lang.StringUtils;

public class WindowRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

    /**
     * Shared instance; the class keeps no per-recipe state, so one instance serves every window
     * recipe.
     */
    public static final WindowRecipeMeta META = new WindowRecipeMeta();
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.window");

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // No typed params class is used because the configuration is carried in the JSON payload,
        // as hasJsonPayload confirms.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "window";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new WindowRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new WindowRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new WindowRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new WindowRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Without a requested language the description falls back to English.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // Looks up the display name under the RECIPE.WINDOW.NAME key for the requested language
        // and marks the recipe as able to run on more than one engine.
        return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.WINDOW.NAME", "window"), null).multiEngine(true);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Every accessor reparses the full payload; nothing is cached between calls, so results
        // always reflect the payload string passed in.
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        // Only the Spark config field is replaced; every other setting survives the round trip,
        // and the returned payload is the pretty-printed form of the whole object.
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        // The engine name is stored as given, with no check against known engines.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        // Only the Impala stream-mode flag changes; the rest of the payload is written back
        // unchanged.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        // Returns the read params nested under the Spark SQL engine settings, the same field that
        // setInputDatasetsReadParams replaces.
        return JSON.parse(payload, WindowRecipePayloadParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType,
                                                   AuthCtx authCtx, JobActivity jobActivity,
                                                   CDECompatibilityCheckerService cdeCompatibilityCheckerService) {

        // All arguments are forwarded to the window-specific helper, with the auth context moved
        // to the front.
        return new WindowRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity,
                cdeCompatibilityCheckerService);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
        // Container settings come from the parsed payload, the class reported by
        // getContainerizableBearingParamsClass.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Lets generic code know which class to parse the payload into when it needs the container
        // settings.
        return WindowRecipePayloadParams.class;
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        // An empty lineage is returned when either side has no datasets, and this check comes
        // before the size checks. Without it, an unconnected recipe would fail with an exception.
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            return new RecipeLineage();
        }

        // Preconditions.checkArgument throws IllegalArgumentException with this message when the
        // count is not exactly one.
        Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, "Window recipe can have only one input dataset");
        Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Window recipe can have only one output dataset");

        // Each map holds exactly one entry at this point, so get() cannot find an empty Optional.
        SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
        SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();
        WindowRecipePayloadParams payloadParams = JSON.parse(payload, WindowRecipePayloadParams.class);

        // Starts from the basic lineage; the window-specific relations below are added on top of
        // it.
        RecipeLineage recipeLineage = buildBasicRecipeLineage(payloadParams, inputDataset, outputDataset);

        Schema inputSchema = inputDataset.getSchema();

        // Only Oracle inputs get a dialect, which supplies a maximum identifier length. For any
        // other dataset type the dialect stays null and no length limit is passed on.
        SQLDialect dialect = inputDataset.type.equals(BuiltinSQLDatasets.ORACLE_META.getType()) ? new OracleSQLDialect(authCtx, Dataset.fromSerialized(inputDataset)) : null;
        // The suffixer gets the length limit and the input schema and is handed to every
        // getDerivedColumns call below, which builds derived column names with it.
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(dialect == null ? null : dialect.getIdentifiersMaxLength(), inputSchema);

        // Resolved once against the input schema and reused both by the window loop and by the
        // explicit-selection pass further down.
        List<WindowRecipePayloadParams.WindowValue> resolvedWindowValues = payloadParams.getResolvedWindowValues(inputSchema);
        for (WindowRecipePayloadParams.WindowDesc window : payloadParams.windows) {
            String prefix;
            // A prefix such as "w1" becomes "w1_", so ranking columns come out as "w1_rank",
            // "w1_rownumber", and so on; a blank prefix leaves names bare, such as "rank".
            if (StringUtils.isBlank(window.prefix)) {
                prefix = "";
            } else {
                prefix = window.prefix + "_";
            }

            for (WindowRecipePayloadParams.WindowValue windowValue : resolvedWindowValues) {
                // Values without a column name produce no relations at all.
                if (windowValue.column == null) {
                    continue;
                }
                // The column is looked up in the input schema or among the recipe's computed
                // columns.
                SchemaColumn inputSchemaColumn = ExpressionUtils.getSchemaColumn(windowValue.column, inputSchema, payloadParams.computedColumns);

                // Each derived column is an output produced from this value column. It is linked
                // back to that value column and to every enabled partitioning and ordering column
                // of the current window.
                List<SchemaColumn> derivedColumns = windowValue.getDerivedColumns(inputSchemaColumn, safeSuffixer, prefix, dialect);
                for (SchemaColumn derivedColumn : derivedColumns) {
                    String outputColumnName = derivedColumn.getName();
                    recipeLineage.addFactorizedColumnRelations(windowValue.column, outputColumnName, inputDataset, outputDataset);
                    addPartitioningAndOrderingColumnsRelations(window, recipeLineage, derivedColumn.getName(), inputDataset, outputDataset);
                }

                // This runs once for each value that has a column, so with three such values the
                // same ranking relations are requested three times. With none, no ranking
                // relations are added for this window.
                addRankingFunctionsColumnsRelations(payloadParams, recipeLineage, window, prefix, inputDataset, outputDataset);

                // The value column also maps to an output column under its own unchanged name.
                String outputColumnName = windowValue.column;
                recipeLineage.addFactorizedColumnRelations(windowValue.column, outputColumnName, inputDataset, outputDataset);
            }
        }

        // In EXPLICIT mode, relations are removed for every window value column whose value flag
        // is false. This comes after all relations have been added, so any relation already
        // recorded on such a column is dropped.
        if (WindowRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT.equals(payloadParams.retrievedColumnsSelectionMode)) {
            DatasetPairLineage datasetPairLineage = recipeLineage.getDatasetPairLineage(inputDataset.getFullName(), outputDataset.getFullName());
            // Null when no relation was recorded for this input/output pair, in which case there
            // is nothing to remove.
            if (datasetPairLineage != null) {
                for (WindowRecipePayloadParams.WindowValue windowValue : resolvedWindowValues) {
                    if (!windowValue.value) {
                        datasetPairLineage.removeRelationsOnColumn(windowValue.column);
                    }
                }
            }
        }

        // Name overrides are applied before keepValidRelations, so the pruning step sees the
        // overridden output names.
        handleColumnNameOverrides(payloadParams, recipeLineage);
        recipeLineage.keepValidRelations();

        return recipeLineage;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SIMPLE_SHUFFLING;
    }

    /**
     * Links every partitioning column and every ordering column to one output column. Each list is
     * read only when its enable flag is set, so a filled list with its flag off adds nothing.
     */
    private void addPartitioningAndOrderingColumnsRelations(WindowRecipePayloadParams.WindowDesc window,
                                                            RecipeLineage recipeLineage,
                                                            String outputColumnName,
                                                            SerializedDataset inputDataset, SerializedDataset outputDataset) {
        if (window.enablePartitioning) {
            window.partitioningColumns.forEach((String column)->recipeLineage.addFactorizedColumnRelations(column, outputColumnName, inputDataset, outputDataset));
        }
        if (window.enableOrdering) {
            window.orders.forEach(order->recipeLineage.addFactorizedColumnRelations(order.column, outputColumnName, inputDataset, outputDataset));
        }
    }

    /**
     * For each enabled ranking function, builds its output name from the window prefix and a fixed
     * suffix. It then links that name to the window's partitioning and ordering columns, since a
     * rank depends only on those columns and not on any value column.
     */
    private void addRankingFunctionsColumnsRelations(WindowRecipePayloadParams payloadParams, RecipeLineage recipeLineage,
                                                     WindowRecipePayloadParams.WindowDesc window, String prefix,
                                                     SerializedDataset inputDataset, SerializedDataset outputDataset) {
        if (payloadParams.rank) {
            String columnName = prefix + "rank";
            addPartitioningAndOrderingColumnsRelations(window, recipeLineage, columnName, inputDataset, outputDataset);
        }
        if (payloadParams.denseRank) {
            String columnName = prefix + "denserank";
            addPartitioningAndOrderingColumnsRelations(window, recipeLineage, columnName, inputDataset, outputDataset);
        }
        if (payloadParams.ntile) {
            // The tile count is part of the name. For example, with prefix "w1_" and ntileValues
            // 4, the output column is "w1_ntile4".
            String columnName = prefix + "ntile" + payloadParams.ntileValues;
            addPartitioningAndOrderingColumnsRelations(window, recipeLineage, columnName, inputDataset, outputDataset);
        }
        if (payloadParams.rowNumber) {
            String columnName = prefix + "rownumber";
            addPartitioningAndOrderingColumnsRelations(window, recipeLineage, columnName, inputDataset, outputDataset);
        }
        if (payloadParams.cumeDist) {
            String columnName = prefix + "cumedist";
            addPartitioningAndOrderingColumnsRelations(window, recipeLineage, columnName, inputDataset, outputDataset);
        }
    }

}
