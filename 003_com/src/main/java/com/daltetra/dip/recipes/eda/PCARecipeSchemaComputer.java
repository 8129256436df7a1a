/*
 * Computes the output schema of a PCA recipe for each role. Projections reuse the payload's
 * computeProjectionsSchema, so they match the columns the runner writes. Eigenvectors and
 * eigenvalues are built here. setPayload must be called first, because every builder reads
 * payloadParams. getSchemasForOutputRole_NT opens its own read transaction and calls the _T
 * methods inside it.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PCARecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private TransactionService transactionService;

    /**
     * Null until setPayload is called; every schema builder below dereferences it.
     */
    private PCARecipePayloadParams payloadParams;

    public PCARecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        // The payload JSON is bound straight to PCARecipePayloadParams, whereas the runner parses
        // it through PCARecipeMeta.META.
        this.payloadParams = (PCARecipePayloadParams) JSON.parse(payload, PCARecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Compliance with the recipe description is checked before the role is looked at, so a
            // non-compliant recipe throws even for a role with no outputs.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // A role without an output dataset yields an empty list rather than an error; any
            // other role yields exactly one schema.
            if (recipe.getOutputsForRole(role).isEmpty()) {
                return Collections.emptyList();
            }
            Schema schema = getOutputSchema_T(role);
            return Collections.singletonList(schema);
        }
    }

    public Schema getOutputSchema_T(String role) throws IOException {
        // from turns the role string into the enum, and any enum value without a case here ends in
        // the default branch.
        PCARecipeOutputRole validatedRole = PCARecipeOutputRole.from(role);

        switch (validatedRole) {
            case PROJECTIONS:
                Dataset inputDs = getInputDataset_T();
                return getProjectionsSchema(inputDs);

            case EIGENVECTORS:
                inputDs = getInputDataset_T();
                return getEigenvectorsSchema(inputDs);

            case EIGENVALUES:
                return getEigenvaluesSchema();

            default:
                throw new RuntimeException(String.format("Unsupported role: %s", validatedRole.name));
        }
    }

    private Dataset getInputDataset_T() throws IOException {
        // The input is the single dataset bound to the "main" input role, located relative to the
        // recipe's project key.
        AnyLoc inputDsLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
        return datasetAccessService.getMandatoryUnsafe(inputDsLoc);
    }

    private Schema getProjectionsSchema(Dataset inputDs) {
        PCARecipePayloadParams.ProjectionsSchemaDetails schemaDetails = payloadParams.computeProjectionsSchema(inputDs.getSchema());
        return new Schema(schemaDetails.schemaColumns, false);
    }

    private Schema getEigenvectorsSchema(Dataset inputDs) {
        List<SchemaColumn> columns = new ArrayList<>();

        SchemaColumn column = new SchemaColumn(EDASchemaColumns.inputColumn(), Type.STRING);
        columns.add(column);

        // Components are numbered by counting matching input columns in the input schema's order,
        // not the payload's order. With 3 matches, the schema gets principal components 0, 1 and 2
        // after the input column.
        int i = 0;
        for (SchemaColumn sc : inputDs.getSchema().columns) {
            if (payloadParams.columns.contains(sc.getName())) {
                column = new SchemaColumn(EDASchemaColumns.principalComponent(i), Type.DOUBLE);
                columns.add(column);
                i++;
            }
        }

        if (payloadParams.addComputationTimestamp) {
            column = new SchemaColumn("computation_timestamp", Type.DATE);
            columns.add(column);
        }

        return new Schema(columns, false);
    }

    private Schema getEigenvaluesSchema() {
        List<SchemaColumn> columns = new ArrayList<>();

        SchemaColumn column = new SchemaColumn(EDASchemaColumns.principalComponent(), Type.STRING);
        column.comment = "The principal component name. Component names are sorted by largest explained variance.";
        columns.add(column);

        column = new SchemaColumn(EDASchemaColumns.variance(), Type.DOUBLE);
        column.comment = "The amount of variance explained by each of the principal components. Corresponds to the eigenvalues of the covariance matrix of the input dataset.";
        columns.add(column);

        column = new SchemaColumn(EDASchemaColumns.varianceRatio(), Type.DOUBLE);
        column.comment = "The ratio of the amount of variance explained by each of the principal components. All values sum to 1.";
        columns.add(column);

        column = new SchemaColumn(EDASchemaColumns.cumulativeVarianceRatio(), Type.DOUBLE);
        column.comment = "The cumulative ratio of the amount of variance explained by each principal component.";
        columns.add(column);

        // As in the eigenvectors schema, the timestamp column goes last and is typed DATE.
        if (payloadParams.addComputationTimestamp) {
            column = new SchemaColumn("computation_timestamp", Type.DATE);
            columns.add(column);
        }

        return new Schema(columns, false);
    }

}
