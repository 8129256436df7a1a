/*
 * Computes the output schema of a geographic join recipe and repairs its payload when input
 * schemas change. setPayload (or setParams) must run first, since every other method reads params.
 * getSchemasForOutputRole_NT opens a read transaction, checks the recipe against its descriptor
 * and delegates to getSchema, which builds one column per selected column and lower-cases names
 * when the engine demands it. updateRecipe_NT reads the current input schemas, drops join
 * conditions and selected columns that refer to missing columns, applies new selected columns, and
 * returns the edited recipe and payload only when something changed.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeSchemaComputer;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeSchemaComputer;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class GeoJoinRecipeSchemaComputer extends JoinLikeRecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    static DKULogger logger = DKULogger.getLogger("dku.recipes.geojoin.schema");

    @Autowired
    private GeoJoinRecipeService service;
    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Reused across calls: getSchemaWithoutComputedColumns reloads its datasets and aliases each
     * time, and reads datasetsMap from it afterwards.
     */
    private final GeoJoinRecipeHelper helper = new GeoJoinRecipeHelper();

    /**
     * Set by setPayload or setParams; statusComputer is created only by setPayload, so with
     * setParams alone the fatal join check in getSchemaWithoutComputedColumns is skipped.
     */
    private GeoJoinRecipePayloadParams params;
    private GeoJoinRecipeStatusComputer statusComputer;

    public GeoJoinRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        params = service.loadParams(payload, recipe);
        statusComputer = new GeoJoinRecipeStatusComputer(recipe, payload);
        // The status computer is built with new rather than by Spring, so its injected fields are
        // filled only by this explicit autowire call.
        SpringUtils.getInstance().autowire(statusComputer);
    }

    public void setParams(GeoJoinRecipePayloadParams params) {
        this.params = params;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Any role other than "main" fails with IllegalArgumentException before the compliance
            // check, inside the open transaction.
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    public Schema getSchema() throws Exception {

        // Lower-casing is applied to the finished schema, so an alias "Geom" becomes "geom" when
        // the engine requires lower-case names.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        Schema schema = getSchemaWithoutComputedColumns();
        if (lowerCase) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    public Schema getSchemaWithoutComputedColumns() throws Exception {

        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean mustLowerCaseColumnsNames = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);

        // A null dialect leaves only the lower-casing flag to decide case-insensitivity.
        boolean caseInsensitive =
                mustLowerCaseColumnsNames || (dialect != null && dialect.hasCaseInsensitiveColumns());

        // Datasets must be loaded before aliases are built and before checkJoins runs, because
        // both, and the loop below, read the helper's state.
        helper.initInputDatasets(activity, params, null, caseInsensitive);
        helper.initAliases(params, mustLowerCaseColumnsNames);

        // Fail on any fatal join error when a status computer is available
        if (statusComputer != null) {
            GeoJoinRecipeStatusComputer.GeoJoinRecipeStatus status = new GeoJoinRecipeStatusComputer.GeoJoinRecipeStatus();
            status.params = params;
            statusComputer.checkJoins(status, helper);
            InfoMessage.InfoMessages statusMessages = status.gatherAllMessages();
            // Only the first fatal message is thrown; non-fatal messages do not stop schema
            // computation.
            if (statusMessages.anyFatal()) {
                throw statusMessages.firstFatal().asCodedException();
            }
        }

        // Holds aliases after optional lower-casing, so with lower-casing "Geom" and "geom"
        // collide; without it they are treated as distinct even on a case-insensitive dialect.
        Set<String> usedColumnNames = new HashSet<>();
        Schema outputSchema = new Schema();

        for (ColumnDesc cd : params.getSelectedColumns()) {
            // cd.table is an index into virtualInputs, whose name is the resolved full dataset
            // name used as the key of datasetsMap.
            JoinInputDescBase inputDesc = params.virtualInputs.get(cd.table);
            Dataset dataset = helper.datasetsMap.get(inputDesc.name);

            if (dataset == null) {
                throw ErrorContext.iaef("Dataset not found in inputs: \"%s\"", inputDesc.name);
            }

            // Lower-cased here so the duplicate check matches the names getSchema will produce
            // later.
            String alias = mustLowerCaseColumnsNames ? cd.alias.toLowerCase() : cd.alias;
            if (usedColumnNames.contains(alias)) {
                throw ErrorContext.iaef("Output schema contains duplicate column name \"%s\"", mustLowerCaseColumnsNames ? "(lower case) " + alias : alias);
            }
            usedColumnNames.add(alias);

            // If cd.name is null or empty, the alias is reserved but no column is added
            if (cd.name == null || cd.name.isEmpty()) {
                continue;
            }
            // The column is looked up in the dataset schema or in the input's computed columns,
            // then copied under the alias.
            SchemaColumn col = ExpressionUtils.getSchemaColumn(cd.name, dataset.getSchema(), inputDesc.computedColumns);
            outputSchema.addColumn(SchemaColumn.copyWithNewName(alias, col));
        }

        return outputSchema;
    }

    @Override
    public boolean canUpdateRecipe() {
        return true;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult updateRecipe_NT(JsonObject optionsObj) throws Exception {
        logger.info("Update recipe options=" + JSON.log(optionsObj));
        // Null options fall back to default update options.
        JoinRecipeSchemaComputer.JoinRecipeUpdateOptions o = optionsObj == null ? new JoinRecipeSchemaComputer.JoinRecipeUpdateOptions() : JSON.parse(optionsObj, JoinRecipeSchemaComputer.JoinRecipeUpdateOptions.class);
        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

        // One schema per virtual input, in virtualInputs order, including computed columns, so
        // conditions and selections on computed columns count as present.
        List<Schema> inputSchemas = getInputSchemasTransaction();
        // remove missing join conditions
        if (o.removeMissingJoinConditions) {
            // Join conditions are pruned before selected columns; each step appends a message to
            // ret.recipeChanges, which decides whether anything is returned.
            removeMissingJoinConditions(ret, inputSchemas);
        }
        if (o.removeMissingJoinValues) {
            removeMissingValues(ret, inputSchemas);
        }

        if (!o.newSelectedColumns.isEmpty()) {
            updateSelectedColumns(o, ret, inputSchemas, params);
        }

        if (!ret.recipeChanges.isEmpty()) {
            ret.updatedRecipe = recipe;
            // The payload is serialized from params as mutated by the steps above.
            ret.updatedPayload = JSON.pretty(params);
        }
        return ret;
    }

    private void removeMissingValues(RecipeSchemaService.RecipeSchemaAutoupdateResult ret, List<Schema> inputSchemas) {
        List<ColumnDesc> columnsToRemove = Lists.newArrayList();
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinInputDescBase inputDesc = params.virtualInputs.get(i);
            // Only inputs whose selection mode is neither AUTO_NON_CONFLICTING nor ALL have their
            // selected columns checked.
            if (inputDesc.outputColumnsSelectionMode != JoinInputDescBase.OutputColumnsSelectionMode.AUTO_NON_CONFLICTING
                    && inputDesc.outputColumnsSelectionMode != JoinInputDescBase.OutputColumnsSelectionMode.ALL) {
                Schema schema = inputSchemas.get(i);
                for (ColumnDesc column : params.selectedColumns) {
                    // column.table ties the selected column to input i; matches are collected and
                    // removed after the loops so the list is not modified while being iterated.
                    if (column.table == i && schema.getColumn(column.name) == null) {
                        columnsToRemove.add(column);
                        ret.recipeChanges.add(String.format("Removed selected column %s", column.name));
                    }
                }
            }
        }
        params.selectedColumns.removeAll(columnsToRemove);
    }

    private void removeMissingJoinConditions(RecipeSchemaService.RecipeSchemaAutoupdateResult ret, List<Schema> inputSchemas) {
        for (GeoJoinRecipePayloadParams.JoinDesc join : params.joins) {
            // Custom-mode joins are left untouched.
            if (join.conditionsMode == ConditionsMode.CUSTOM) {
                continue;
            }
            Schema schema1 = inputSchemas.get(join.table1);
            Schema schema2 = inputSchemas.get(join.table2);
            List<GeoJoinRecipePayloadParams.MatchingCondition> conditionsToRemove = Lists.newArrayList();
            for (GeoJoinRecipePayloadParams.MatchingCondition condition : join.on) {
                // When both columns are missing, only column1 is named in the change message.
                if (schema1.getColumn(condition.column1.name) == null) {
                    conditionsToRemove.add(condition);
                    ret.recipeChanges.add(String.format("Removed join condition using %s", condition.column1.name));
                } else if (schema2.getColumn(condition.column2.name) == null) {
                    conditionsToRemove.add(condition);
                    ret.recipeChanges.add(String.format("Removed join condition using %s", condition.column2.name));
                }
            }
            join.on.removeAll(conditionsToRemove);
        }
    }

    private List<Schema> getInputSchemasTransaction() throws IOException {
        List<Schema> inputSchemas = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            List<SerializedRecipe.RecipeInput> recipeInputs = recipe.getInputsForRole("main");
            for (JoinInputDescBase inputDesc : params.virtualInputs) {
                // inputDesc.index points into the recipe's "main" inputs, which give the dataset
                // location.
                SerializedRecipe.RecipeInput input = recipeInputs.get(inputDesc.index);
                AnyLoc inputLoc = input.getLoc(recipe.projectKey);
                Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
                Schema inputSchema = inputDataset.getSchema();
                if (inputDesc.computedColumns != null) {
                    for (ComputedColumn cc : inputDesc.computedColumns) {
                        inputSchema.addColumn(cc.name, Type.forName(cc.type));
                    }
                }
                inputSchemas.add(inputSchema);
            }
        }
        return inputSchemas;
    }
}
