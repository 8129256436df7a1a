/*
 * Computes the output schemas of a join recipe and rewrites its payload when input schemas have
 * changed. setPayload parses the payload into params and builds a status computer. The schema
 * methods then pick an engine, load input datasets and aliases into the helper, run a check for
 * fatal errors, and derive either the main schema (selected columns plus recipe-level computed
 * columns) or an unmatched-rows schema (every column of one side of the first join).
 * updateRecipe_NT reads each input schema inside a read transaction, prunes join conditions and
 * selected columns that refer to missing columns, and returns a new payload only when it recorded
 * a change. Since helper, params and statusComputer are shared state, setPayload or setParams must
 * run before any schema or update method.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.InputDesc;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.JoinDesc;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.MatchingCondition;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase.OutputColumnsSelectionMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeSchemaComputer;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaAutoupdateResult;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class JoinRecipeSchemaComputer extends JoinLikeRecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private VisualSQLRecipesBaseService visualRecipesService;

    /**
     * Holds datasetsMap, which initInputDatasets fills; fastSanityCheck and the schema builders
     * read it, so initInputDatasets must run before them.
     */
    private JoinRecipeHelper helper = new JoinRecipeHelper();
    @Autowired private TransactionService transactionService;

    /**
     * Set by setPayload or setParams and read by every schema and update method; updateRecipe_NT
     * mutates its joins and selectedColumns in place.
     */
    private JoinRecipePayloadParams params;
    /**
     * Created only by setPayload; it stays null when params are injected through setParams, and
     * fastSanityCheck then does nothing.
     */
    private JoinRecipeStatusComputer statusComputer;

    public JoinRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        params = helper.loadParams(payload, recipe);
        // The status computer parses the raw payload itself rather than reusing params; it is
        // built with new, so it is autowired by hand on the next line.
        statusComputer = new JoinRecipeStatusComputer(recipe, payload);
        SpringUtils.getInstance().autowire(statusComputer);
    }

    public JoinRecipeHelper getHelper() {
        return helper;
    }

    public void setParams(JoinRecipePayloadParams params) {
        this.params = params;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // The read transaction stays open across validation and schema building, so every dataset
        // lookup done by getSchema runs inside it.
        try (Transaction t = transactionService.beginRead()) {
            JoinOutputRole validatedRole = JoinOutputRole.fromString(role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // A role with no output dataset yields an empty list instead of an error.
            if (!hasOutput(validatedRole)) {
                return Lists.newArrayList();
            }
            return Lists.newArrayList(getSchema(validatedRole));
        }
    }

    public boolean hasOutput(JoinOutputRole role) {
        return !recipe.getOutputsForRole(role.name).isEmpty();
    }

    public String getOutputFullName(JoinOutputRole role) {
        SerializedRecipe.RecipeOutput recipeOutput = recipe.getSingleOutput(role.name);
        // The output location is resolved against the recipe's project key to produce the full
        // name.
        AnyLoc loc = recipeOutput.getLoc(recipe.getProjectKey());
        return loc.getFullName();
    }

    /**
     * Runs the basic join checks and the large-output check on a fresh status that carries only
     * params, and throws the first fatal message as a CodedException; non-fatal messages are
     * dropped here.
     */
    private void fastSanityCheck() throws CodedException {
        if (statusComputer != null) {
            JoinRecipeStatusComputer.JoinRecipeStatus status = new JoinRecipeStatusComputer.JoinRecipeStatus();
            status.params = params;

            statusComputer.basicJoinsCheck(status, helper.datasetsMap);
            statusComputer.checkLargeOutput(status, helper);
            InfoMessages statusMessages = status.gatherAllMessages();
            if (statusMessages.anyFatal()) {
                throw statusMessages.firstFatal().asCodedException();
            }
        }
    }

    /**
     * Produces only the columns picked by the selection; getMainSchema adds recipe-level computed
     * columns and the final lower-casing on top of this result.
     */
    public Schema getMainSchemaWithoutComputedColumns() throws Exception {
        SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean mustLowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        
        // Fetch data 
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);
        // Names are matched case-insensitively when they will be lower-cased or when the dialect
        // ignores case; a null dialect counts as case-sensitive.
        boolean caseInsensitive = mustLowerCaseColumnsNames || (dialect != null && dialect.hasCaseInsensitiveColumns());
        // Only an engine whose type is "DSS" counts as built-in; a null engine does not.
        boolean builtinEngine = (selectedEngine != null) && "DSS".equals(selectedEngine.type);
        // Datasets are loaded before aliases are initialised, and fastSanityCheck reads
        // helper.datasetsMap, so both steps must run before that check.
        helper.initInputDatasets(activity, params, builtinEngine, dialect, caseInsensitive);
        helper.initAliases(params, mustLowerCaseColumnsNames);
        
        // Fast sanity check
        fastSanityCheck();
        
        return getMainSchemaFromSelectedColumns(mustLowerCaseColumnsNames);
    }

    public SQLBasedEngineStatus getEngine() throws Exception {
        return visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
    }

    /**
     * Asserts that a transaction is attached, decides lower-casing from the given engine, then
     * delegates to the helper's static alias computation.
     */
    public String computeColumnAlias(ColumnDesc columnDesc, String prefix, SQLBasedEngineStatus selectedEngine) {
        TransactionContext.assertAttachedTransaction();
        boolean mustLowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        return JoinRecipeHelper.computeColumnAlias(columnDesc, prefix, mustLowerCaseColumnsNames);
    }

    /**
     * Emits one column per selected ColumnDesc whose input allows column selection, renamed to its
     * alias. An input whose dataset is not loaded throws. Aliases of non-selectable inputs are
     * checked but never recorded. A ColumnDesc with a null or empty name reserves its alias but
     * adds no column.
     */
    private Schema getMainSchemaFromSelectedColumns(boolean lowerCase) {
        Set<String> usedColumnNames = new HashSet<>();
        Schema outputSchema = new Schema();
        for (ColumnDesc cd : params.getSelectedColumns()) {
            JoinRecipePayloadParams.InputDesc inputDesc = params.virtualInputs.get(cd.table);
            Dataset dataset = helper.datasetsMap.get(inputDesc.name);
            if (dataset == null) {
                throw ErrorContext.iaef("Dataset not found in inputs: \"%s\"", inputDesc.name);
            }
            // With lowerCase set, the aliases "Id" and then "ID" both reduce to "id", so the
            // second one throws as a duplicate.
            if (usedColumnNames.contains(lowerCase ? cd.alias.toLowerCase() : cd.alias)) {
                throw ErrorContext.iaef("Output schema contains duplicate column name %s\"%s\"", (lowerCase ? "(lower case) " : ""), cd.alias);
            }
            // We check that this is a selectable column
            if (params.areInputColumnsSelectable(cd.table)) {
                usedColumnNames.add(lowerCase ? cd.alias.toLowerCase() : cd.alias);
                if (cd.name != null && (!cd.name.isEmpty())) {
                    // The column type is resolved against both the dataset schema and that input's
                    // own computed columns, so an input-level computed column can be selected.
                    SchemaColumn col = ExpressionUtils.getSchemaColumn(cd.name, dataset.getSchema(), inputDesc.computedColumns);
                    outputSchema.addColumn(SchemaColumn.copyWithNewName(cd.alias, col));
                }
            }
        }
        return outputSchema;
    }

    /**
     * Recipe-level computed columns are appended after the selected columns, and the whole schema
     * is lower-cased only when the engine requires it.
     */
    private Schema getMainSchema() throws Exception {
        SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean mustLowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        Schema schema = getMainSchemaWithoutComputedColumns();
        if (params.computedColumns != null) {
            ComputedColumnUtils.addToSchema(schema, params.computedColumns);
        }
        if (mustLowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    /**
     * Copies every column of one input, plus that input's computed columns, and lower-cases them
     * if the engine requires it; for example, leftUnmatched true uses joins[0].table1 and false
     * uses joins[0].table2.
     */
    private Schema getUnmatchedOutputSchema(boolean leftUnmatched) throws Exception {
        SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean mustLowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        // Fetch data 
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);
        boolean caseInsensitive = mustLowerCaseColumnsNames || (dialect != null && dialect.hasCaseInsensitiveColumns());
        boolean builtinEngine = (selectedEngine != null) && "DSS".equals(selectedEngine.type);
        helper.initInputDatasets(activity, params, builtinEngine, dialect, caseInsensitive);
        helper.initAliases(params, mustLowerCaseColumnsNames);

        // Fast sanity check
        fastSanityCheck();
        
        // Only the first join decides which input is used; an empty joins list makes get(0) throw.
        JoinRecipePayloadParams.InputDesc inputDesc = params.virtualInputs.get(leftUnmatched ? params.joins.get(0).table1 : params.joins.get(0).table2);
        Dataset dataset = helper.datasetsMap.get(inputDesc.name); 
        Schema outputSchema = new Schema();
        outputSchema.addColumns(dataset.getSchema().columns);
        if (inputDesc.computedColumns != null) {
            ComputedColumnUtils.addToSchema(outputSchema, inputDesc.computedColumns);
        }
        if (mustLowerCaseColumnsNames) {
            SchemaUtils.lowerCase(outputSchema);
        }
        return outputSchema;
    }

    public Schema getSchema(JoinOutputRole role) throws Exception {
        Schema mainSchema;
        switch (role) {
            case MAIN :
                mainSchema = getMainSchema();
                break;
            case UNMATCHED_ROWS_LEFT :
                mainSchema = getUnmatchedOutputSchema(true);
                break;
            case UNMATCHED_ROWS_RIGHT :
                mainSchema = getUnmatchedOutputSchema(false);
                break;
            default :
                // A role outside the three handled ones throws.
                throw new IncompatibleClassChangeError();
        }
        return mainSchema;
    }

    @Override
    public boolean canUpdateRecipe() {
        return true;
    }

    /**
     * Defaults used when no options are given: keep join conditions, drop selected columns that no
     * longer exist, and add no new columns.
     */
    public static class JoinRecipeUpdateOptions {
        public boolean removeMissingJoinConditions = false;
        public boolean removeMissingJoinValues = true;
        public Map<Type, List<ColumnDesc>> newSelectedColumns = Maps.newHashMap();
    }

    @Override
    public RecipeSchemaAutoupdateResult updateRecipe_NT(JsonObject optionsObj) throws Exception {
        logger.info("update recipe options=" + JSON.log(optionsObj));

        // A null options object falls back to the defaults above.
        JoinRecipeUpdateOptions options = (optionsObj == null) ? new JoinRecipeUpdateOptions() : JSON.parse(optionsObj, JoinRecipeUpdateOptions.class);
        RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();

        List<Schema> inputSchemas = Lists.newArrayList();

        try (Transaction t = transactionService.beginRead()) {
            List<RecipeInput> recipeInputs = recipe.getInputsForRole("main");
            for (JoinRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
                // A virtual input maps to a "main" recipe input through its index field, not
                // through its position in virtualInputs.
                RecipeInput input = recipeInputs.get(inputDesc.index);
                AnyLoc inputLoc = input.getLoc(recipe.projectKey);
                Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

                Schema inputSchema = inputDataset.getSchema();

                // Input computed columns are added to the fetched schema so that conditions and
                // selections using them are not treated as missing.
                for (ComputedColumn cc : inputDesc.getComputedColumns()) {
                    inputSchema.addColumn(cc.name, Type.forName(cc.type));
                }

                // inputSchemas positions match virtualInputs positions, which is what join.table1,
                // join.table2 and ColumnDesc.table index into.
                inputSchemas.add(inputSchema);
            }
        }

        if (options.removeMissingJoinConditions) {
            for (JoinDesc join : params.joins) {
                // Joins in CUSTOM conditions mode keep all their conditions.
                if (join.conditionsMode == ConditionsMode.CUSTOM) continue;

                Schema schema1 = inputSchemas.get(join.table1);
                Schema schema2 = inputSchemas.get(join.table2);
                List<MatchingCondition> conditionsToRemove = Lists.newArrayList();
                for (MatchingCondition condition : join.on) {
                    // A condition is removed once even if both of its columns are missing; in that
                    // case only column1 is named in the change message.
                    if (schema1.getColumn(condition.column1.name) == null) {
                        conditionsToRemove.add(condition);
                        ret.recipeChanges.add(String.format("Removed join condition using %s", condition.column1.name));
                    } else if (schema2.getColumn(condition.column2.name) == null) {
                        conditionsToRemove.add(condition);
                        ret.recipeChanges.add(String.format("Removed join condition using %s", condition.column2.name));
                    }
                }
                // Conditions are removed after the loop so that join.on is not modified while it
                // is being iterated.
                join.on.removeAll(conditionsToRemove);
            }
        }

        if (options.removeMissingJoinValues) {
            List<ColumnDesc> columnsToRemove = Lists.newArrayList();
            for (int i = 0; i < params.virtualInputs.size(); ++i) {
                InputDesc inputDesc = params.virtualInputs.get(i);
                // Only inputs in a selection mode other than AUTO_NON_CONFLICTING or ALL have
                // their selected columns pruned.
                if ((inputDesc.outputColumnsSelectionMode != OutputColumnsSelectionMode.AUTO_NON_CONFLICTING)
                            && (inputDesc.outputColumnsSelectionMode != OutputColumnsSelectionMode.ALL)) {
                    Schema schema = inputSchemas.get(i);
                    for (ColumnDesc column : params.selectedColumns) {
                        // For example, a ColumnDesc with table 1 and name "x" is dropped when the
                        // schema of virtual input 1 lacks "x".
                        if ((column.table == i) && (schema.getColumn(column.name) == null)) {
                            columnsToRemove.add(column);
                            ret.recipeChanges.add(String.format("Removed selected column %s", column.name));
                        }
                    }
                }
            }
            params.selectedColumns.removeAll(columnsToRemove);
        }
        if (!options.newSelectedColumns.isEmpty()) {
            updateSelectedColumns(options, ret, inputSchemas, params);
        }

        // The recipe and serialized payload are returned only when some change message was
        // recorded; otherwise the result carries just an empty change list.
        if (!ret.recipeChanges.isEmpty()) {
            ret.updatedRecipe = recipe;
            ret.updatedPayload = JSON.pretty(params);
        }
        return ret;
    }


    static DKULogger logger = DKULogger.getLogger("dku.recipes.join.schema");
}
