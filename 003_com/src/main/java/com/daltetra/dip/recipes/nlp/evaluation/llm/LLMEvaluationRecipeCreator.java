/*
 * Plugs LLM evaluation into the shared GenAI evaluation recipe-creation flow. The superclass calls
 * these hooks to get a schema computer, the default payload, a commit message and a logger. New
 * recipes start with the PROMPT_RECIPE input format.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipeCreator;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

public class LLMEvaluationRecipeCreator extends AbstractGenAIEvaluationRecipeCreator<LLMEvaluationRecipeSchemaComputer> {

    public LLMEvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected LLMEvaluationRecipeSchemaComputer getSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new LLMEvaluationRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    protected LLMEvaluationRecipePayloadParams getDefaultRecipeRunnerPayloadParams() {
        // Only the input format is set here. Every other field keeps the
        // LLMEvaluationRecipePayloadParams defaults, such as the BLEU tokenizer its constructor
        // sets.
        LLMEvaluationRecipePayloadParams result = new LLMEvaluationRecipePayloadParams();
        result.inputFormat = AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE;
        return result;
    }

    @Override
    protected String getRecipePersistenceCommitMessage(String recipeName, String inputDatasetName) {
        // The dataset name comes before the recipe name: dataset "reviews" and recipe "eval_1"
        // give "Created LLM evaluation recipe for reviews : eval_1".
        return String.format("Created LLM evaluation recipe for %s : %s", inputDatasetName, recipeName);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    private static final DKULogger logger = DKULogger.getLogger("recipes.nlp.evaluation.llm.creator");

}
