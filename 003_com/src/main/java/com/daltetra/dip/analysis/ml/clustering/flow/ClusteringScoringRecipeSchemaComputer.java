/*
 * Computes the output schema of a clustering scoring recipe. setPayload turns the JSON payload
 * into scoring parameters, and it must be called before any schema is requested, because desc is
 * assigned nowhere else. getSchemasForOutputRole_NT first checks the recipe against its
 * description inside a read transaction. It then reads the algorithm of the source saved model's
 * active version and passes it, with those parameters, to the clustering recipes service, which
 * builds the schema.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringScoringRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private ClusteringRecipesBasicService service;
    @Autowired private TransactionService transactionService;

    /**
     * Assigned only by setPayload and handed unchanged to the service as the scoring description.
     */
    private ClusteringScoringRecipePayloadParams desc;

    public ClusteringScoringRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" fails with IllegalArgumentException before a transaction is
        // opened.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
        // The read transaction covers only the compliance check; try-with-resources closes it
        // before the schema is computed.
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }
        // Wraps the single schema in a mutable list, so the result always has exactly one element.
        return Lists.newArrayList(getSchema_NT());
    }

    private Schema getSchema_NT() throws Exception {
        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // The version check runs before activeVersion is read to build the model id below.
        SavedModelVersionValidator.checkActiveVersion(sm);

        PreTrainClusteringModelingParams.Algorithm algo = ClusteringResultsReader.makeDetails(new FullModelId(sm.projectKey, sm.id, sm.activeVersion)).modeling.algorithm;
        return service.getScoringRecipeOutputSchema_NT(authCtx, activity, desc, algo);
    }
}
