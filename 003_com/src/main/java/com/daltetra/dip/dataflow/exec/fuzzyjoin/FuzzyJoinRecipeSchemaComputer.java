/*
 * Computes the fuzzy join output schema from the payload without running the join. setPayload
 * parses the params and builds a status computer. getSchema then loads the input datasets and
 * aliases through the helper and validates the joins when a status computer exists. It builds one
 * column per selected column, plus an optional meta column. Callers that use setParams directly
 * skip validation, because no status computer is created.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class FuzzyJoinRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private TransactionService transactionService;

    FuzzyJoinRecipeStatusComputer statusComputer;
    private final FuzzyJoinRecipeHelper helper;
    private FuzzyJoinRecipePayloadParams params;

    public FuzzyJoinRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
        this.helper = new FuzzyJoinRecipeHelper();
    }

    @Override
    public void setPayload(String payload) {
        setParams(helper.loadParams(payload, recipe));
        statusComputer = new FuzzyJoinRecipeStatusComputer(recipe, payload);
        // The status computer is created outside Spring, so its injected fields are filled here
        // before checkJoins uses them.
        SpringUtils.getInstance().autowire(statusComputer);       
    }

    public void setParams(FuzzyJoinRecipePayloadParams params) {
        this.params = params;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception{
        try (Transaction t = transactionService.beginRead()) {
            // The only output role is main; any other role fails before a schema is built.
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    public Schema getSchema() throws Exception {
        // Order matters: initInputDatasets resolves the selected columns that initAliases then
        // gives default aliases, and both mutate params in place.
        helper.initInputDatasets(activity, params);
        helper.initAliases(params);

        if (statusComputer != null) {
            InfoMessage.InfoMessages statusMessages = checkValidParams();
            // Only the first fatal message is raised; messages are otherwise dropped here.
            if(statusMessages.error){
                throw statusMessages.firstFatal().asCodedException();
            }
        }
        return buildSchema();
    }

    private InfoMessage.InfoMessages checkValidParams() {
        // A throwaway status holds the params so that the status computer's join checks can be
        // reused to gather messages.
        FuzzyJoinRecipeStatusComputer.FuzzyJoinRecipeStatus status = new FuzzyJoinRecipeStatusComputer.FuzzyJoinRecipeStatus();
        status.params = params;
        statusComputer.checkJoins(status, helper);
        return status.gatherAllMessages();
    }

    private Schema buildSchema() {
        Set<String> usedColumnNames = new HashSet<>();
        Schema outputSchema = new Schema();
        if (params.getSelectedColumns() != null) {
            for (ColumnDesc cd : params.getSelectedColumns()) {
                JoinInputDescBase inputDesc = params.virtualInputs.get(cd.table);
                // The lookup uses the full dataset name set by loadParams, matching the keys
                // initInputDatasets stored.
                Dataset dataset = helper.datasetsMap.get(inputDesc.name);
                if (dataset == null) {
                    throw ErrorContext.iaef("Dataset not found in inputs: \"%s\"", inputDesc.name);
                }
                // Aliases are compared case-sensitively; selecting id from two inputs without
                // prefixes yields id twice and fails.
                if (usedColumnNames.contains(cd.alias)) {
                    throw ErrorContext.iaef("Output schema contains duplicate column name \"%s\"", cd.alias);
                }
                usedColumnNames.add(cd.alias);
                // A blank name still reserves its alias but adds no column.
                if (cd.name != null && !cd.name.isEmpty()) {
                    // The column type comes from the dataset schema or the input's computed
                    // columns, and the column is then copied under the alias.
                    SchemaColumn col = ExpressionUtils.getSchemaColumn(cd.name, dataset.getSchema(), inputDesc.computedColumns);
                    outputSchema.addColumn(SchemaColumn.copyWithNewName(cd.alias, col));
                }
            }
        }       
        // The string column meta is appended last when either flag is set.
        if (params.withMetaColumn || params.debugMode) {
            outputSchema.addColumn(new SchemaColumn("meta", Type.STRING));
        }
        return outputSchema;
    }
}
