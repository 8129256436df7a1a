/*
 * Registers the conversation reassembler recipe type and supplies factories for its creator,
 * runner and schema computer. It declares exactly one required input and one required output
 * dataset, both in role "main", which are the role names the runner and schema computer look up.
 * The payload is JSON, and the runner and schema computer both take it through setPayload. The
 * recipe is flagged as NLP and runs in memory.
 */
package com.daltetra.dip.mira.conversationreassembler;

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

public class ConversationReassemblerRecipeMeta extends RecipeMeta {
    /**
     * Shared instance; buildCreator hands this same object to each creator as its meta.
     */
    public static final ConversationReassemblerRecipeMeta META = new ConversationReassemblerRecipeMeta();

    @Override
    public String getType() {
        return "agentmgmt_conversation_reassembler";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ContainerRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ConversationReassemblerRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // The output schema depends only on the input schema and params through
        // computeOutputSchema, which is what the schema computer relies on.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new ConversationReassemblerRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ConversationReassemblerRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Engine labels passed to the default status computer; the payload is not consulted here.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc desc = new RecipeDesc("Conversation reassembler", null);
        // The role name "main" must match the lookups in the runner's inputs.get("main") and the
        // schema computer's getSingleInput("main").
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Input dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Output dataset"));
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }
}
