/*
 * Computes the output schema of the extract-failed-rows recipe from its single "main" input
 * dataset and the payload params, either with or without the output column renames applied. Both
 * schema methods first resolve the engine from params.engineType. They then ask whether column
 * names must be lower-cased and which SQL dialect applies, and pass the dialect's identifier
 * length limit to the service. setPayload must be called first, since both methods read params.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFailedRowsRecipeSchemaComputer extends RecipeSchemaComputer
        implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private ExtractFailedRowsRecipeService service;

    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;

    @Autowired
    private TransactionService transactionService;

    private ExtractFailedRowsRecipePayloadParams params;

    public ExtractFailedRowsRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        // Params are loaded with the recipe this computer was built for.
        params = service.loadParams(payload, recipe);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" throws IllegalArgumentException.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);

        // The compliance check and the schema build share one read transaction, which
        // try-with-resources closes even when either step throws.
        try (Transaction t = transactionService.beginRead()) {
            // If this check throws, no schema is returned.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    public Schema getSchema() throws Exception {
        // Resolves the location of the recipe's single "main" input in the recipe's project, then
        // loads that dataset.
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        // The engine chosen here drives both the lower-casing decision and the dialect below.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);

        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);

        return service.getOutputSchemaAfterOverride(
                inputDataset, params,
                lowerCase,
                dialect == null ? null : dialect.getIdentifiersMaxLength()
        );
    }

    /**
     * Same lookup as getSchema, but returns the detailed schema before outputColumnNameOverrides
     * are applied. The lineage code uses it because its outcome column keys refer to the
     * un-renamed names.
     */
    public ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails getSchemaWithDetailsBeforeOverride() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);

        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);

        return service.getOutputSchemaDetailsBeforeOverride(
                inputDataset, params,
                lowerCase,
                dialect == null ? null : dialect.getIdentifiersMaxLength()
        );
    }


    private static Logger logger = Logger.getLogger("dip.dataquality.schema");
}
