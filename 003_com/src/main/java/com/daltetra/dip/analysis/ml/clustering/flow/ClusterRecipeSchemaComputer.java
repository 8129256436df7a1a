/*
 * Computes the output schema of the clustering cluster recipe for its single output role "main".
 * setPayload must run first, since it parses the recipe description that
 * getSchemasForOutputRole_NT relies on. That method rejects any other role, checks the recipe
 * against its description inside a read transaction, and then delegates schema construction to the
 * clustering recipes service using the modeling algorithm from the description.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusterRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
	
	@Autowired
	private ClusteringRecipesBasicService service;
	
	@Autowired
	private TransactionService transactionService;
	private ClusteringClusterRecipePayloadParams desc;

	public ClusterRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		desc = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
	}

	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		// Any role other than "main" fails here with an IllegalArgumentException before any
		// transaction is opened.
		Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
		
		// The compliance check runs in its own read transaction, which is closed before the schema
		// is computed.
		try (Transaction t = transactionService.beginRead()) {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
		}
		return Lists.newArrayList(getSchema_NT());
	}

	private Schema getSchema_NT() throws Exception {
		// The algorithm is taken from the payload's modeling settings; desc is only set once
		// setPayload has parsed a payload.
		PreTrainClusteringModelingParams.Algorithm algo = desc.modeling.algorithm;
		return service.getClusterRecipeOutputSchema_NT(authCtx, activity, desc, algo);
	}
}
