/*
 * Registers the topic modeling assign recipe type. It declares a required input dataset and model
 * folder, a required output dataset and JSON-payload container params, and links the type to its
 * creator and runner. The output schema is declared reliably static and the schema computer is
 * null, in line with the creator setting the output schema itself. META is the shared instance.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class TopicModelingAssignRecipeMeta extends RecipeMeta {
	public static final TopicModelingAssignRecipeMeta META = new TopicModelingAssignRecipeMeta();

	/**
	 * Role name shared with the runner, which looks up the model folder input by it.
	 */
	public static final String ROLE_MODEL_FOLDER = "model_folder";

	@Override
	public String getType() {
		return "agentmgmt_topicmodeling_assign";
	}
	
	@Override
	public Class<? extends RecipeParams> paramsClass() {
		return ContainerRecipeParams.class;
	}

	@Override
	public RecipeCreator buildCreator(AuthCtx authCtx) {
		return new TopicModelingAssignRecipeCreator(authCtx, this);
	}

	@Override
	public OutputSchemaComputability getOutputSchemasComputability() {
		return OutputSchemaComputability.RELIABLE_STATIC;
	}

	@Override
	public boolean hasJsonPayload() {
		return true;
	}

	@Override
	public RecipeRunner buildRunner(JobActivity activity) throws Exception {
		return new TopicModelingAssignRecipeRunner(activity);
	}

	@Override
	public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		return null;
	}

	@Override
	public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
		return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		RecipeDesc desc = new RecipeDesc("Topic modeling assign", null);

		// Input and output roles both use the name main; they live in separate lists, so the
		// runner looks them up with getInputsForRole and getOutputsForRole.
		desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Input dataset"));
		desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder(ROLE_MODEL_FOLDER, "Model folder"));
		desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Output dataset"));

		return desc;
	}
	
	@Override
	public RecipeCategoryFlags getCategoryFlags() {
		return new RecipeCategoryFlags().withNlp();
	}
}
