/*
 * Supplies the creation-time pieces that the generic GenAI evaluation parent needs for an agent
 * evaluation recipe: a schema computer bound to the job activity, a starting payload, a commit
 * message and a logger. A fresh default payload is built on each call. It is seeded with the
 * built-in traits and set up to read agent interaction logs, so a new recipe starts with usable
 * column names.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipeCreator;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

public class AgentEvaluationRecipeCreator extends AbstractGenAIEvaluationRecipeCreator<AgentEvaluationRecipeSchemaComputer> {
    public AgentEvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected AgentEvaluationRecipeSchemaComputer getSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new AgentEvaluationRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    protected AgentEvaluationRecipePayloadParams getDefaultRecipeRunnerPayloadParams() {
        final AgentEvaluationRecipePayloadParams result = new AgentEvaluationRecipePayloadParams();

        // addAll copies the built-in trait references into this payload's lists rather than using
        // the shared static lists themselves, so later list edits on the payload leave the
        // constants untouched.
        result.customTraits.addAll(AgentEvaluationRecipePayloadParams.BUILTIN_TURN_BY_TURN_TRAITS);
        result.customConversationTraits.addAll(AgentEvaluationRecipePayloadParams.BUILTIN_CONVERSATION_TRAITS);

        // We default to expecting an agent-interaction-logs input
        result.inputFormat = AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.AGENT_INTERACTION_LOGS;
        // inputFormat is set before the column names are filled to match it. preparePayloadForSave
        // repeats the same mapping from inputFormat on every save, which keeps the two consistent.
        AgentEvaluationRecipeMeta.applyAgentInteractionLogsInput(result);

        return result;
    }

    @Override
    protected String getRecipePersistenceCommitMessage(String recipeName, String inputDatasetName) {
        // For input dataset "logs" and recipe "eval_1", the message reads "Created agent
        // evaluation recipe for logs : eval_1".
        return String.format("Created agent evaluation recipe for %s : %s", inputDatasetName, recipeName);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    private static final DKULogger logger = DKULogger.getLogger("recipes.nlp.evaluation.agent.creator");
}
