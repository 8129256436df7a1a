/*
 * Registers the recipe type for topic modeling training through one shared instance. That instance
 * reports the type key, declares container recipe parameters plus a JSON payload, and hands out
 * the creator and the runner that do the work. The descriptor requires one input dataset and one
 * output folder, both under the role "main", and the runner looks them up by that role name. No
 * output schema is derived: computability is NONE and the schema computer is null.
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

public class TopicModelingTrainRecipeMeta extends RecipeMeta {

    /**
     * One shared instance is enough because the class has no instance fields.
     */
    public static final TopicModelingTrainRecipeMeta META = new TopicModelingTrainRecipeMeta();

    @Override
    public String getType() {
        return "agentmgmt_topicmodeling_train";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new TopicModelingTrainRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Paired with buildSchemaComputer returning null, so no output schema is derived for this
        // recipe.
        return OutputSchemaComputability.NONE;
    }

    @Override
    public boolean hasJsonPayload() {
        // True means the recipe carries a JSON payload, which the runner parses in setPayload as
        // TopicModelingTrainRecipePayloadParams.
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new TopicModelingTrainRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return null;
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("Topic modeling train", null);
        // The role name "main" must match the role the runner reads with getInputsForRole and
        // getOutputsForRole, or the runner fails to find its input or output.
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Input dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", "Output folder"));
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

}
