/*
 * Registers the conversation Business KPI recipe type and ties it to its creator, runner, schema
 * computer and status computer. Settings live in a JSON payload rather than a params class. The
 * output schema is static, and the recipe has exactly one input role and one output role, both
 * named "main".
 */
package com.daltetra.dip.mira.conversationkpi;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;

public class ConversationBusinessKPIRecipeMeta extends RecipeMeta {
    /**
     * Shared singleton instance of this meta.
     */
    public static final ConversationBusinessKPIRecipeMeta META = new ConversationBusinessKPIRecipeMeta();
    public static final String RECIPE_TYPE = "agentmgmt_conversation_business_kpi";

    @Override
    public String getType() {
        return RECIPE_TYPE;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // NoParams is used because every setting is carried in the JSON payload.
        return NoParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ConversationBusinessKPIRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // RELIABLE_STATIC fits computeOutputSchema, which builds the same columns whatever the
        // input.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public void updateImplicitIOBeforeSave(String projectKey, SerializedRecipe recipe, String newPayload) {
        // Forces overwrite mode on every save, whatever the new payload holds.
        recipe.getSingleOutput("main").appendMode = false;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity jobActivity) {
        return new ConversationBusinessKPIRecipeRunner(jobActivity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity jobActivity) {
        return new ConversationBusinessKPIRecipeSchemaComputer(authCtx, jobActivity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String newPayload) {
        // Uses the shared default status computer; the recipe and new payload are not inspected.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("Evaluate conversation Business KPI", null);
        // Both roles are named "main", which the creator and schema computer look up by that name.
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Conversations dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Conversation KPI results"));
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        // Flags the recipe in the NLP category.
        return new RecipeCategoryFlags().withNlp();
    }
}
