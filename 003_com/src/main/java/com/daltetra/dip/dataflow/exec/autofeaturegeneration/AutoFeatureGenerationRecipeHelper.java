/*
 * Turns an auto feature generation recipe's JSON payload into SQL and supports the editor with
 * column, relationship and replacement checks. loadParams parses the payload and binds each
 * virtual input to a recipe input by index. initInputDatasets then fills datasetsMap and
 * sqlTablesMap, which generateSqlQueries reads, so it must be called first on the same instance.
 * generateSqlQueries builds a RelationshipGraph, lets an optional time-window visitor and then a
 * feature visitor walk it, and gathers their statements into a SqlQueryCollection. The static
 * replacement checks add warnings to a result object instead of throwing, so one run can report
 * several problems.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeService;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeUtils;
import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.types.AbstractGeometryMeaning;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AutoFeatureGenerationRecipeHelper {

    /**
     * Holds the statements of one run in execution order: setup statements, one SELECT producing
     * the output, then statements run after it.
     */
    public static class SqlQueryCollection {
        /**
         * Separator between statements when combining queries
         */
        public static final String STATUS_QUERY_SEPARATOR = "\n\n-- DKU_END_STATEMENT\n\n";
        /**
         * Statements run before selectQuery, in array order.
         */
        protected final String[] preSelectQueries;
        protected final String selectQuery;
        /**
         * Statements run after selectQuery, in array order.
         */
        protected final String[] postSelectQueries;

        public SqlQueryCollection(String[] preSelectQueries, String selectQuery, String[] postSelectQueries) {
            this.preSelectQueries = preSelectQueries;
            this.selectQuery = selectQuery;
            this.postSelectQueries = postSelectQueries;
        }

        /**
         * Joins pre, select and post statements with STATUS_QUERY_SEPARATOR into one script. For
         * example, pre ["A","B"], select "S" and an empty post give "A", separator, "B",
         * separator, "S", with no separator at either end.
         */
        public String combineQueries() {
            List<String> allQueries = new ArrayList<>(Arrays.asList(preSelectQueries));
            allQueries.add(selectQuery);
            allQueries.addAll(Arrays.asList(postSelectQueries));
            return String.join(STATUS_QUERY_SEPARATOR, allQueries);
        }
    }

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    private GenericRecipesValidationService validationService;

    @Autowired
    private DataService dataService;

    /**
     * Input dataset full name to its resolved SQL table. Filled by initInputDatasets and read by
     * the query visitors.
     */
    Map<String, SQLUtils.SQLTable> sqlTablesMap;
    /**
     * Input dataset full name to its Dataset. Rebuilt on every initDatasetsConfigurations call, so
     * a later call replaces earlier inputs.
     */
    Map<String, Dataset> datasetsMap;
    
    /**
     * Asks Spring to inject the autowired fields, so an instance created with new still has its
     * DAO and services.
     */
    public AutoFeatureGenerationRecipeHelper() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Parses the payload, rejects a null result with "Empty parameters", then fills each virtual
     * input's name and alias from the recipe inputs.
     */
    public static AutoFeatureGenerationRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        AutoFeatureGenerationRecipePayloadParams params = JSON.parse(payload, AutoFeatureGenerationRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty parameters");
        return resolveDatasetNames(params, sr);
    }

    /**
     * Validates params and resolves every input to a SQL table for the given dialect. This must
     * run before generateSqlQueries, which reads both maps.
     */
    public void initInputDatasets(JobActivity activity, AutoFeatureGenerationRecipePayloadParams params, SQLDialect dialect) throws IOException {
        Preconditions.checkNotNull(params, "No params");
        Preconditions.checkNotNull(params.virtualInputs, "No inputs");
        params.validate();

        // Name to SQL tables
        sqlTablesMap = new HashMap<>();

        // Register datasets
        initDatasetsConfigurations(activity, params);
        // datasetsMap is keyed by full name, so two virtual inputs naming the same dataset share
        // one entry and one table.
        for (String inputName : datasetsMap.keySet()) {
            Dataset source = datasetsMap.get(inputName);
            logger.trace(() -> "Register dataset " + inputName + " : " + JSON.log(source));
            // The table is resolved with the recipe's engine params and may fall back to a Spark
            // SQL table when the dataset has no direct SQL table.
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
            sqlTablesMap.put(inputName, table);
        }
    }

    /**
     * Looks up each virtual input by its resolved name through the job activity, so it assumes
     * resolveDatasetNames has already set vi.name.
     */
    public void initDatasetsConfigurations(JobActivity activity, AutoFeatureGenerationRecipePayloadParams params) throws IOException {
        datasetsMap = new HashMap<>();
        Preconditions.checkNotNull(params, "No params");
        Preconditions.checkNotNull(params.virtualInputs, "No inputs");
        // Input to Dataset
        for (AutoFeatureGenerationRecipePayloadParams.InputDesc vi : params.virtualInputs) {
            Dataset source = ServiceUtils.getDataset(activity, datasetsDAO, vi.name);
            datasetsMap.put(vi.name, source);
        }
    }

    /**
     * Maps each virtual input's index to the recipe's flat input list and writes back the full
     * name and short name. The params object is changed in place and also returned.
     */
    public static AutoFeatureGenerationRecipePayloadParams resolveDatasetNames(AutoFeatureGenerationRecipePayloadParams params, SerializedRecipe sr) {
        List<String> datasets = new ArrayList<>(sr.getFlatInputs().size());
        for (SerializedRecipe.RecipeInput in : sr.getFlatInputs()) {
            // resolveSmart uses the recipe's project key, so a bare ref becomes a name in the
            // recipe's own project.
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref); // ref can be a remote dataset ref, e.g. project.DATASET
            datasets.add(loc.getFullName());
        }
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            AutoFeatureGenerationRecipePayloadParams.InputDesc vi = params.virtualInputs.get(i);
            // For example, with two recipe inputs only indexes 0 and 1 are valid; an index of 2 or
            // -1 throws IllegalArgumentException and nothing after that input is resolved.
            if (vi.index < 0 || vi.index >= datasets.size()) {
                throw ErrorContext.iae("Recipes inputs are incorrect. Input index: " + vi.index);
            }
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasets.get(vi.index));
            vi.name = loc.getFullName();
            // name holds the project-qualified name used as a map key; alias holds the short
            // dataset name.
            vi.alias = loc.getName();
        }
        return params;
    }
    /**
     * True only when the sample column has a detected meaning that is a geometry meaning; a null
     * column or missing type gives false.
     */
    public static boolean isGeo(MemColumn column) {
        return column != null && column.selectedType != null && column.selectedType.type instanceof AbstractGeometryMeaning;
    }
    /**
     * Picks a feature variable type from the sampled column and the schema type, checked in
     * priority order: geo first (either source), then temporal, numeric, text detection on the
     * sample, and category for the rest. A null result means the column is left out.
     */
    private static VariableType getVariableType(SchemaColumn sc, MemColumn column) {
        if (isGeo(column) || sc.getType().isGeo()) {
            return null;
        } else if (sc.getType().isTemporal()) {
            return VariableType.DATE;
        } else if (sc.getType().isNumeric()) {
            return VariableType.NUMERIC;
        } else if (FeatureGuessUtils.isText(column)) {
            return VariableType.TEXT;
        } else {
            return VariableType.CATEGORY;
        }
    }

    /**
     * Used when the sample has no column of that name. Unlike getVariableType there is no text
     * detection, so a string column without sample data becomes CATEGORY.
     */
    public static VariableType getFallbackVariableType(SchemaColumn sc) {
        if (sc.getType().isGeo()) {
            return null;
        } else if (sc.getType().isTemporal()) {
            return VariableType.DATE;
        } else if (sc.getType().isNumeric()) {
            return VariableType.NUMERIC;
        } else {
            return VariableType.CATEGORY;
        }
    }

    /**
     * Loads a sample with an empty shaker script that sets only the project key. Any failure is
     * logged as a warning and an empty MemTable is returned instead, so the caller can still use
     * storage-type fallbacks.
     */
    private MemTable createSampleFromDataset(AuthCtx authCtx, String projectKey, Dataset inputDataset) {
        // FIXME sample only necessary columns
        SerializedShakerScript shakerScript = new SerializedShakerScript();
        shakerScript.contextProjectKey = projectKey;
        try {
            MemScriptRunner.TableWithReport result = dataService.get_NOTRANSACTION(inputDataset, shakerScript, null, null, true, authCtx);
            return result.table;
        } catch (Exception e) {
            logger.warn(String.format("Unable to infer variable types on dataset %s", inputDataset.getName()), e);
            return new MemTable();
        }
    }

    /**
     * Proposes columns to compute for a dataset, in schema order, using the sample where it has
     * the column and the schema type otherwise. Geo columns are dropped.
     */
    public List<AutoFeatureGenerationRecipePayloadParams.Column> getDefaultColumns_NT(
        AuthCtx authCtx,
        String projectKey,
        Dataset inputDataset
    ) {
        MemTable table = createSampleFromDataset(authCtx, projectKey, inputDataset);
        List<AutoFeatureGenerationRecipePayloadParams.Column> columnsToCompute = new ArrayList<>();
        for (SchemaColumn sc : inputDataset.getSchema().columns) {
            String name = sc.getName();
            VariableType variableType;
            // The sample is looked up by schema column name; a column absent from the sample uses
            // the storage-type fallback.
            if (table.columns.get(name) != null) {
                variableType = getVariableType(sc, table.columns.get(name));
            } else {
                variableType = getFallbackVariableType(sc);
            }
            if (variableType != null) {
                columnsToCompute.add(new AutoFeatureGenerationRecipePayloadParams.Column(name, variableType));
            }
        }
        return columnsToCompute;
    }

    /**
     * For a dataset already in the recipe, returns its saved selection without sampling. Matching
     * is by full name, so the loop relies on loadParams having resolved the names. Any other
     * dataset gets freshly computed defaults.
     */
    public List<AutoFeatureGenerationRecipePayloadParams.Column> suggestDefaultColumnsForComputation_NT(Dataset inputDataset, SerializedRecipe sr, String payloadData, AuthCtx authCtx, String projectKey) {
        AutoFeatureGenerationRecipePayloadParams params = loadParams(payloadData, sr);
        for (AutoFeatureGenerationRecipePayloadParams.InputDesc virtualInput : params.virtualInputs) {
            if (Objects.equals(inputDataset.getFullName(), virtualInput.name)) {
                // Return the existing selected columns
                return virtualInput.selectedColumns;
            }
        }
        // This dataset is not part of the recipe, just compute default columns (for an eventual add)
        return getDefaultColumns_NT(authCtx, projectKey, inputDataset);
    }

    /**
     * Entry point with empty source partition maps and a new, empty target partitioning scheme.
     */
    public SqlQueryCollection generateSqlQueries(
        AuthCtx authCtx, JobActivity activity, SQLDialect dialect, AutoFeatureGenerationRecipePayloadParams params
    ) throws Exception {
        return generateSqlQueries(
            authCtx, activity, dialect, params, new HashMap(), new HashMap(), new PartitioningScheme());
    }

    /**
     * Builds all statements for one run. The target dataset is given the inferred output schema
     * before the feature visitor gets it. The time-window step runs only when a cutoff mode other
     * than NONE is set. datasetsMap and sqlTablesMap must already be filled by initInputDatasets.
     */
    private SqlQueryCollection generateSqlQueries(
            AuthCtx authCtx, JobActivity activity, SQLDialect dialect, AutoFeatureGenerationRecipePayloadParams params,
            Map<String, PartitioningScheme> sourcePartitionSchemes,
            Map<String, List<Partition>> sourcePartitions,
            PartitioningScheme targetPartitionScheme) throws Exception {
        // Compute the output schema
        Schema outputSchema = inferOutputSchema(authCtx, activity, params);
        // When the target cannot be loaded, a blank Dataset carries the output schema so the
        // feature visitor still gets a schema.
        Dataset targetDataset = activity.getSubgraph().getSingleTargetDataset().getOrNull(this.datasetsDAO);
        if (targetDataset == null) {
            targetDataset = new Dataset();
        }
        targetDataset.setSchema(outputSchema);
        List<String> preSelectQueries = new ArrayList<>();
        List<String> postSelectQueries = new ArrayList<>();
        // Shared by both visitors, so views created by the time-window step can be found by the
        // feature step.
        Map<Integer, String> viewNameByDataset = new HashMap<>();
        RelationshipGraph graph = new RelationshipGraph(params, datasetsMap);
        // Handle cutoff transformation
        if (params.cutoffTime.mode != null && params.cutoffTime.mode != AutoFeatureGenerationRecipePayloadParams.CutoffTime.CutoffTimeMode.NONE) {
            // The time-window visitor gets the graph's cutoff column and must walk the graph
            // before makeFeatures, because its pre-select queries are added to the list first.
            TimeWindowQueryVisitor timeWindowQueryVisitor = new TimeWindowQueryVisitor(
                params, dialect, viewNameByDataset, datasetsMap, sqlTablesMap, graph.cutoffColumn);
            // Prepare all joins for time window before feature compute
            graph.makeTimeWindowFilterJoins(timeWindowQueryVisitor);
            // Add queries from timeWindowQueryVisitor
            preSelectQueries.addAll(timeWindowQueryVisitor.getPreSelectQueries());
            postSelectQueries.addAll(timeWindowQueryVisitor.getPostSelectQueries());
        }

        FeatureQueryVisitor featureQueryVisitor = new FeatureQueryVisitor(
            params, dialect, viewNameByDataset, datasetsMap, sqlTablesMap, targetDataset);
        // Prepare feature queries
        graph.makeFeatures(featureQueryVisitor);
        // Add queries from featureQueryVisitor
        preSelectQueries.addAll(featureQueryVisitor.getPreSelectQueries());
        // Feature post select queries run before the time window ones
        postSelectQueries.addAll(0, featureQueryVisitor.getPostSelectQueries());
        // For example, time-window post queries [T1] and feature post queries [F1] give [F1, T1],
        // while pre-select queries stay in time-window then feature order.
        return new SqlQueryCollection(
            convertToArray(preSelectQueries),
            featureQueryVisitor.getSelectQuery(),
            convertToArray(postSelectQueries)
        );
    }

    /**
     * Passing an empty array lets toArray allocate a String array of the right size.
     */
    private static String[] convertToArray(List<String> values) {
        return values.toArray(new String[0]);
    }

    /**
     * Builds the output schema with the recipe's schema computer, from the params alone.
     */
    private static Schema inferOutputSchema(
            AuthCtx authCtx,
            JobActivity activity,
            AutoFeatureGenerationRecipePayloadParams params) throws Exception {
        AutoFeatureGenerationRecipeSchemaComputer schemaComputer = new AutoFeatureGenerationRecipeSchemaComputer(authCtx, activity);
        schemaComputer.setParams(params);
        return schemaComputer.getSchema();
    }

    /**
     * Suggests join conditions for the most recent relationship, using a sample subgraph of the
     * recipe so it runs without a real job. The params must hold at least one relationship, and
     * both table indexes must be valid virtual input indexes.
     */
    public List<JoinRecipePayloadParams.MatchingCondition> suggestRelationshipConditions_T(SerializedRecipe sr, String payload) throws Exception {
        FlowRecipe fr = new FlowRecipe(sr);
        JobActivity activity = new JobActivity(validationService.getSampleSubgraph(fr));
        AutoFeatureGenerationRecipePayloadParams params = loadParams(payload, sr);
        AutoFeatureGenerationRecipePayloadParams.RelationshipDesc relationship = params.relationships.get(params.relationships.size() - 1);
        int table1 = relationship.table1;
        int table2 = relationship.table2;
        String datasetFullName1 = params.virtualInputs.get(table1).name;
        String datasetFullName2 = params.virtualInputs.get(table2).name;
        Dataset dataset1 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName1);
        Dataset dataset2 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName2);
        Schema schema1 = dataset1.getSchema();
        Schema schema2 = dataset2.getSchema();

        // The call is made with the flag true first and repeated with false only when the first
        // call returns no suggestions.
        List<JoinRecipePayloadParams.MatchingCondition> suggestions = JoinRecipeService.computeSuggestions(table1, table2, schema1, schema2, true);
        if (suggestions.isEmpty()) {
            suggestions = JoinRecipeService.computeSuggestions(table1, table2, schema1, schema2, false);
        }
        return suggestions;
    }

    /**
     * Checks whether a new dataset can replace the virtual input at virtualInputIndex, returning
     * warnings instead of throwing. Any exception during the checks becomes one warning with its
     * message chain, and warnings added before it are kept.
     */
    public static JoinLikeRecipeUtils.InputReplacementTestResult testVirtualInputReplacement(
        SerializedRecipe sr, String payload, int virtualInputIndex, SerializedDataset newInput
    ) {
        AutoFeatureGenerationRecipePayloadParams params = loadParams(payload, sr);
        Preconditions.checkNotNull(params, "No params");
        Preconditions.checkNotNull(params.virtualInputs, "No inputs");

        JoinLikeRecipeUtils.InputReplacementTestResult ret = new JoinLikeRecipeUtils.InputReplacementTestResult();
        try {
            Schema newSchema = newInput.getSchema();
            // An empty schema gives one warning and stops here, since every later check would fail
            // on each column.
            if (JoinLikeRecipeUtils.checkSchemaEmptiness(newSchema)) {
                ret.warn("Dataset schema is empty");
                return ret;
            }
            checkRelationshipsForReplacement(virtualInputIndex, params.relationships, ret, newSchema);
            // Check inputs data type in the replaced input
            AutoFeatureGenerationRecipePayloadParams.InputDesc replacedInput = params.virtualInputs.get(virtualInputIndex);
            checkColumnsForReplacement(replacedInput, ret, newSchema);
            // Time settings are checked whenever a cutoff mode is set, including NONE; only a null
            // mode skips the check.
            if (params.cutoffTime.mode != null) {
                checkTimeSettingsForReplacement(replacedInput, virtualInputIndex, ret, newSchema);
            }
        } catch (Exception e) {
            ret.warn("Failed to complete check: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;
    }

    /**
     * An input can be on either side of several relationships, so every relationship is checked:
     * column2 when the input is table2 and column1 when it is table1. Each missing column warns
     * once per condition, so a column used twice warns twice.
     */
    public static void checkRelationshipsForReplacement(int virtualInputIndex, List<AutoFeatureGenerationRecipePayloadParams.RelationshipDesc> relationships, JoinLikeRecipeUtils.InputReplacementTestResult ret,
            Schema newSchema) {
        for (AutoFeatureGenerationRecipePayloadParams.RelationshipDesc relationship : relationships) {
            if (relationship.table2 == virtualInputIndex) {
                for (MatchingConditionBase cond : relationship.getJoinConditions()) {
                    if (!newSchema.hasColumn(cond.column2.name)) {
                        ret.warn("Dataset has no column '" + cond.column2.name + "' (used in join condition)");
                    }
                }
            }
            if (relationship.table1 == virtualInputIndex) {
                for (MatchingConditionBase cond : relationship.getJoinConditions()) {
                    if (!newSchema.hasColumn(cond.column1.name)) {
                        ret.warn("Dataset has no column '" + cond.column1.name + "' (used in join condition)");
                    }
                }
            }
        }
    }
    /**
     * Each selected column must exist in the new schema and have a storage type that fits its
     * chosen variable type; a missing column gets only the missing-column warning.
     */
    public static void checkColumnsForReplacement(AutoFeatureGenerationRecipePayloadParams.InputDesc virtualInput, JoinLikeRecipeUtils.InputReplacementTestResult ret, Schema newSchema) {
        for (AutoFeatureGenerationRecipePayloadParams.Column column : virtualInput.selectedColumns) {
            SchemaColumn newColumn = newSchema.getColumn(column.name);
            if (newColumn == null) {
                ret.warn("Dataset has no column '" + column.name + "' (used in columns for computation)");
            } else if (!AutoFeatureGenerationRecipeStatusComputer.checkVariableTypeMatchesStorageType(column, newColumn)) {
                ret.warn("The column '" + column.name + "' of the replacement dataset is not compatible with the variable type '" + column.variableType + "' (selected in columns for computation)");
            }
        }
    }

    /**
     * Blank or null time index columns are skipped. A set column must exist in the new schema and
     * have a temporal type, or a warning names it with the label for this input's role.
     */
    public static void checkTimeSettingsForReplacement(AutoFeatureGenerationRecipePayloadParams.InputDesc virtualInput, int virtualInputIndex, JoinLikeRecipeUtils.InputReplacementTestResult ret, Schema newSchema) {
        if (!StringUtils.isBlank(virtualInput.timeIndexColumn)) {
            SchemaColumn newColumn = newSchema.getColumn(virtualInput.timeIndexColumn);
            String columnLabel = getTimeIndexLabel(virtualInputIndex);
            if (newColumn == null) {
                ret.warn("Dataset has no column '" + virtualInput.timeIndexColumn + "' (used as the " + columnLabel + ")");
            } else if (!newColumn.getType().isTemporal()) {
                ret.warn("The column '" + virtualInput.timeIndexColumn + "' of the replacement dataset is not of type 'datetime with tz', 'date only' or 'datetime no tz' so it cannot be used as a " + columnLabel);
            }
        }
    }

    /**
     * Input 0 has the "cutoff time column" label; every other index has the "time index column"
     * label.
     */
    public static String getTimeIndexLabel(int virtualInputIndex) {
        if (virtualInputIndex == 0) {
            return "cutoff time column";
        }
        return "time index column";
    }

    /**
     * Shared by all instances and the static helpers, under the autofeaturegeneration recipe
     * logger name.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration");
}
