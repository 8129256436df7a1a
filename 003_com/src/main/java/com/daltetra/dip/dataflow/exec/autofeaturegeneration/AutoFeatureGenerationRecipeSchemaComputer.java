/*
 * Computes the output schema of an auto feature generation recipe and repairs its payload when the
 * input dataset schemas have drifted. setPayload parses the payload into params and builds an
 * autowired status computer. getSchemasForOutputRole_NT runs a fatal-only sanity check inside a
 * read transaction and then calls getSchema, which picks a SQL engine, builds a relationship graph
 * over the input datasets and walks it with a schema visitor to get the root schema.
 * updateRecipe_NT reads the input schemas and, depending on options, prunes or retypes entries of
 * the shared params in place, returning a new payload only when something changed.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AutoFeatureGenerationRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private VisualSQLRecipesBaseService visualRecipesService;
    @Autowired private TransactionService transactionService;

    /**
     * Shared by every method here and mutated in place by updateRecipe_NT, so later schema
     * computations see the repaired params.
     */
    private AutoFeatureGenerationRecipePayloadParams params;
    /**
     * Only setPayload creates this; after setParams alone it stays null and fastSanityCheck
     * becomes a no-op.
     */
    private AutoFeatureGenerationRecipeStatusComputer statusComputer;

    /**
     * Holds the datasetsMap filled by initDatasetsConfigurations, which the status checks and the
     * relationship graph both read.
     */
    private final AutoFeatureGenerationRecipeHelper recipeHelper = new AutoFeatureGenerationRecipeHelper();

    public AutoFeatureGenerationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.params = AutoFeatureGenerationRecipeHelper.loadParams(payload, this.recipe);
        // If loadParams yields null, this throws a NullPointerException with the message "Empty
        // parameters" before any status computer is built.
        Preconditions.checkNotNull(this.params, "Empty parameters");
        this.statusComputer = new AutoFeatureGenerationRecipeStatusComputer(this.recipe, payload);
        // The status computer is created with new, so its injected fields are filled here before
        // any check uses it.
        SpringUtils.getInstance().autowire(this.statusComputer);
    }

    /**
     * Replaces params without rebuilding statusComputer, which keeps checking against the payload
     * given to setPayload, if any.
     */
    public void setParams(AutoFeatureGenerationRecipePayloadParams params) {
        this.params = params;
    }

    /**
     * Fills the dataset configurations, validates the params, then runs relationship and
     * selected-column checks; only a fatal message aborts, thrown as the first fatal's coded
     * exception, while warnings are dropped.
     */
    private void fastSanityCheck(AutoFeatureGenerationRecipeStatusComputer.AutoFeatureGenerationRecipeStatus status) throws Exception {
        if (this.statusComputer != null) {
            this.recipeHelper.initDatasetsConfigurations(this.activity, status.params);
            status.params.validate();

            // Both checks read datasetsMap, so initDatasetsConfigurations must run first.
            this.statusComputer.checkRelationships(status, this.recipeHelper.datasetsMap);
            this.statusComputer.checkSelectedColumns(status, this.recipeHelper.datasetsMap);
            InfoMessage.InfoMessages statusMessages = status.gatherAllMessages();
            if (statusMessages.anyFatal()) {
                throw statusMessages.firstFatal().asCodedException();
            }
        }
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // The status carries the current params so the sanity check and getSchema work on the same
        // object.
        AutoFeatureGenerationRecipeStatusComputer.AutoFeatureGenerationRecipeStatus status = new AutoFeatureGenerationRecipeStatusComputer.AutoFeatureGenerationRecipeStatus();
        status.params = this.params;
        try (Transaction t  = this.transactionService.beginRead()) {
            // The sanity check runs before the role check, so a broken payload is reported even
            // when the role is also wrong.
            fastSanityCheck(status);
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            this.recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

            // The recipe has one output role, so the result is always a one-element list.
            return Lists.newArrayList(getSchema());
        }
    }

    public Schema getSchema() throws Exception {
        // The engine is chosen from params.engineType and later decides the SQL dialect.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = this.visualRecipesService.getEngine(this.authCtx, this.activity, this.params, this.params.engineType);
        // Repeated here because getSchema is public and can be called without going through
        // fastSanityCheck.
        this.recipeHelper.initDatasetsConfigurations(this.activity, this.params);

        RelationshipGraph relationshipGraph = new RelationshipGraph(this.params, this.recipeHelper.datasetsMap);
        SQLDialect dialect = this.visualRecipesService.getDialect(this.authCtx, this.activity, selectedEngine, true);

        // The visitor gets the dialect's identifier max length, tying generated feature names to
        // the selected engine.
        SchemaVisitor schemaVisitor = new SchemaVisitor(this.params, FeatureUtils.getIdentifierMaxLength(dialect));
        relationshipGraph.makeFeatures(schemaVisitor);
        // Read only after makeFeatures has visited the graph with the schema visitor.
        return relationshipGraph.getRootSchema();
    }

    @Override
    public boolean canUpdateRecipe() {
        return true;
    }

    /**
     * Used as-is when the options object is null: relationships are kept, missing selected columns
     * are removed and mismatched variable types are fixed.
     */
    public static class AutoFeatureGenerationRecipeUpdateOptions {
        public boolean removeMissingRelationships = false;
        public boolean removeMissingSelectedColumns = true;
        public boolean fixSelectedColumnsVariableTypes = true;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult updateRecipe_NT(JsonObject optionsObj) throws Exception {
        logger.info("AFG update recipe options=" + JSON.log(optionsObj));
        AutoFeatureGenerationRecipeUpdateOptions options = optionsObj == null
                ? new AutoFeatureGenerationRecipeUpdateOptions()
                : (AutoFeatureGenerationRecipeUpdateOptions) JSON.parse(optionsObj, AutoFeatureGenerationRecipeUpdateOptions.class);
        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

        // Indexed by position in virtualInputs, while recipeInputs is indexed by inputDesc.index;
        // the relationship and column passes rely on the first indexing.
        List<Schema> inputSchemas = Lists.newArrayList();
        // The transaction only covers dataset lookups; the collected schemas are used after it
        // closes.
        try (Transaction ignored = this.transactionService.beginRead()) {
            List<SerializedRecipe.RecipeInput> recipeInputs = this.recipe.getInputsForRole("main");
            for (AutoFeatureGenerationRecipePayloadParams.InputDesc inputDesc : this.params.virtualInputs) {
                SerializedRecipe.RecipeInput input = recipeInputs.get(inputDesc.index);
                AnyLoc inputLoc = input.getLoc(this.recipe.projectKey);
                // getMandatory is used, so a missing input dataset aborts the update instead of
                // being skipped.
                Dataset inputDataset = this.datasetAccessService.getMandatory(inputLoc);
                Schema inputSchema = inputDataset.getSchema();
                inputSchemas.add(inputSchema);
            }
        }

        if (options.removeMissingRelationships) {
            for (AutoFeatureGenerationRecipePayloadParams.RelationshipDesc relationship : this.params.relationships) {
                // table1 and table2 are positions in virtualInputs, matching the order of
                // inputSchemas.
                Schema schema1 = inputSchemas.get(relationship.table1);
                Schema schema2 = inputSchemas.get(relationship.table2);
                List<JoinRecipePayloadParams.MatchingCondition> conditionsToRemove = Lists.newArrayList();
                // column1 is checked first, so a condition whose two columns are both missing
                // yields one change message naming only column1.
                for (JoinRecipePayloadParams.MatchingCondition condition : relationship.on) {
                    if (schema1.getColumn(condition.column1.name) == null) {
                        conditionsToRemove.add(condition);
                        ret.recipeChanges.add(String.format("Removed matching condition using %s", condition.column1.name));
                    } else if (schema2.getColumn(condition.column2.name) == null) {
                        conditionsToRemove.add(condition);
                        ret.recipeChanges.add(String.format("Removed matching condition using %s", condition.column2.name));
                    }
                }
                // Removal is deferred until after the loop so the list is not changed while it is
                // being iterated.
                relationship.on.removeAll(conditionsToRemove);
            }
        }

        if (options.removeMissingSelectedColumns) {
            for (int i = 0; i < this.params.virtualInputs.size(); i++) {
                AutoFeatureGenerationRecipePayloadParams.InputDesc inputDesc = this.params.virtualInputs.get(i);
                Schema schema = inputSchemas.get(i);
                List<AutoFeatureGenerationRecipePayloadParams.Column> columnsToRemove = Lists.newArrayList();
                // Each selected column absent from its input's schema is removed and logged with
                // the input's alias.
                for (AutoFeatureGenerationRecipePayloadParams.Column column : inputDesc.selectedColumns) {
                    if (schema.getColumn(column.name) == null) {
                        columnsToRemove.add(column);
                        ret.recipeChanges.add(String.format("Removed selected column %s from %s", column.name, inputDesc.alias));
                    }
                }
                inputDesc.selectedColumns.removeAll(columnsToRemove);
            }
        }

        // When removeMissingSelectedColumns is off, missing columns can still be here; the null
        // check on schemaCol skips them.
        if (options.fixSelectedColumnsVariableTypes) {
            for (int i = 0; i < this.params.virtualInputs.size(); i++) {
                AutoFeatureGenerationRecipePayloadParams.InputDesc inputDesc = this.params.virtualInputs.get(i);
                Schema schema = inputSchemas.get(i);
                List<AutoFeatureGenerationRecipePayloadParams.Column> columnsToRemove = Lists.newArrayList();
                for (AutoFeatureGenerationRecipePayloadParams.Column column : inputDesc.selectedColumns) {
                    SchemaColumn schemaCol = schema.getColumn(column.name);
                    if (schemaCol != null && !AutoFeatureGenerationRecipeStatusComputer.checkVariableTypeMatchesStorageType(column, schemaCol)) {
                        String storageType = schemaCol.getTypeString();
                        // A mismatch is repaired with a fallback variable type; with no fallback,
                        // the column is dropped instead.
                        VariableType fallbackVariableType = AutoFeatureGenerationRecipeHelper.getFallbackVariableType(schemaCol);
                        if (fallbackVariableType == null) {
                            columnsToRemove.add(column);
                            ret.recipeChanges.add(String.format("Removed selected column %s of dataset %s with type %s from %s",
                                    column.name, inputDesc.name, storageType, inputDesc.alias));
                        } else {
                            column.variableType = fallbackVariableType;
                            ret.recipeChanges.add(String.format("Changed selected column %s of dataset %s variable type to %s",
                                    column.name, inputDesc.name, column.variableType));
                        }
                    }
                }
                inputDesc.selectedColumns.removeAll(columnsToRemove);
            }
        }

        // With no changes, updatedRecipe and updatedPayload stay unset; otherwise the payload is
        // re-serialized from the mutated params.
        if (!ret.recipeChanges.isEmpty()) {
            ret.updatedRecipe = this.recipe;
            ret.updatedPayload = JSON.pretty(this.params);
        }

        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.autofeaturegeneration.schema");
}
