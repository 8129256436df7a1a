/*
 * Describes the "nlp_agent_evaluation" recipe type to the platform: its params class, input and
 * output roles, Python code environment, and factories for the creator, runner, schema computer
 * and status computer. One shared META instance serves these lookups. Its JSON payload is parsed
 * into AgentEvaluationRecipePayloadParams through loadPayload and then used three ways: normalised
 * on save by rewriting column names from the input format, scanned for the LLM ids it references,
 * and rewritten when connections are remapped. The static apply helpers hold the mapping from
 * input format to column names, and the creator's default payload also calls them.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationRecipeParams;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jspecify.annotations.NonNull;

public class AgentEvaluationRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {
    /**
     * Shared instance, so callers can reach this description without constructing a new one.
     */
    public static final AgentEvaluationRecipeMeta META = new AgentEvaluationRecipeMeta();

    @Override
    public RecipeMeta.LLMMetricsSupport getLLMMetricsSupport() {
        return RecipeMeta.LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public String getType() {
        return "nlp_agent_evaluation";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return GenAIEvaluationRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new AgentEvaluationRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public boolean hasJsonPayload() {
        // A true value here is what makes the payload-parsing methods below meaningful, since each
        // of them reads the recipe's JSON payload.
        return true;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {
        return new AgentEvaluationRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new AgentEvaluationRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        // Both the recipe and the payload are ignored, so every agent evaluation recipe gets the
        // same status computer arguments.
        return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Builds a new description on each call: one required input role, then three single-item
        // outputs in the order main dataset, metrics dataset and agent evaluation store. Only the
        // input uses the Required variant.
        final RecipeDesc desc = new RecipeDesc("Agent Evaluation", null);

        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Evaluation Dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("main", "Output Dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("metrics", "Metrics"));
        final RecipeDesc.IORoleDef aes = RecipeDesc.IORoleDef.newUnaryAgentEvaluationStore("evaluationStore", "Agent Evaluation Store");

        desc.outputRoles.add(aes);
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

    /**
     * Every payload-reading method below parses afresh. Edits to the resulting object therefore
     * last only through what the method returns, a pretty-printed string or the params object.
     */
    protected AgentEvaluationRecipePayloadParams loadPayload(String payload) {
        return JSON.parse(payload, AgentEvaluationRecipePayloadParams.class);
    }

    /**
     * Overwrites five column names. actualToolCallsColumnName points at the same raw output column
     * as outputColumnName, so tool calls are read from the raw LLM output.
     * referenceToolCallsColumnName is not touched.
     */
    public static void applyAgentInteractionLogsInput(AgentEvaluationRecipePayloadParams payloadParams) {
        payloadParams.inputColumnName = LLMInteractionLogColumn.LLM_RAW_QUERY.key;
        payloadParams.outputColumnName = LLMInteractionLogColumn.LLM_RAW_OUTPUT.key;
        payloadParams.actualToolCallsColumnName = LLMInteractionLogColumn.LLM_RAW_OUTPUT.key;
        payloadParams.conversationIdColumnName = LLMInteractionLogColumn.CONVERSATION_ID.key;
        payloadParams.conversationSortingKeyColumnName = LLMInteractionLogColumn.BEGIN_TIME.key;
    }

    /**
     * Sets only three columns. The conversation id and sorting key columns keep whatever they
     * held, so a payload switched from logs input to prompt-recipe input retains its earlier
     * conversation column values.
     */
    public static void applyPromptRecipeInput(AgentEvaluationRecipePayloadParams payloadParams) {
        payloadParams.inputColumnName = PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_QUERY.name;
        payloadParams.outputColumnName = PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_OUTPUT.name;
        payloadParams.actualToolCallsColumnName = PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_OUTPUT.name;
    }

    /**
     * For the two known formats, the column names are forced to match the format whatever the user
     * entered, and the whole params object is re-serialised. For any other value, including a null
     * inputFormat, the original text is re-parsed generically with json-simple and pretty-printed.
     * Its fields are kept as written instead of passing through the params class, and a parse
     * failure there surfaces as ParseException.
     */
    @Override
    public String preparePayloadForSave(@NonNull String payload) throws ParseException {
        final AgentEvaluationRecipePayloadParams payloadParams = this.loadPayload(payload);

        if (payloadParams.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE) {
            AgentEvaluationRecipeMeta.applyPromptRecipeInput(payloadParams);
            return JSON.pretty(payloadParams);
        } else if (payloadParams.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.AGENT_INTERACTION_LOGS) {
            AgentEvaluationRecipeMeta.applyAgentInteractionLogsInput(payloadParams);
            return JSON.pretty(payloadParams);
        } else {
            return JSON.pretty(new JSONParser().parse(payload));
        }
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        final Set<String> ret = new HashSet<>();
        // Each LLM id is turned into a connection name. Ids whose lookup yields an empty Optional
        // are skipped, and the set collapses connections shared by several ids.
        underlyingLLMIds(serializedRecipe, payload).forEach(llmId -> LLMRemappingUtils.getConnectionName(llmId).ifPresent(ret::add));
        return ret;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        // Gathers the completion and embedding ids plus the completion id of every trait in both
        // the turn-level and the conversation-level lists. Whether a given id is added is left to
        // registerLLMId, which receives the target set.
        final Set<String> ret = new HashSet<>();
        AgentEvaluationRecipePayloadParams params = loadPayload(payload);
        LLMRemappingUtils.registerLLMId(params.completionLLMId, ret);
        LLMRemappingUtils.registerLLMId(params.embeddingLLMId, ret);
        addTraitLLMIds(ret, params.customTraits);
        addTraitLLMIds(ret, params.customConversationTraits);
        return ret;
    }

    @Override
    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload, Map<String, String> replacements) {
        AgentEvaluationRecipePayloadParams params = loadPayload(payload);
        // When getNewLLMId returns an empty Optional, orElse keeps the current id. An id with no
        // matching replacement therefore passes through unchanged.
        params.completionLLMId = LLMRemappingUtils.getNewLLMId(params.completionLLMId, replacements).orElse(params.completionLLMId);
        params.embeddingLLMId = LLMRemappingUtils.getNewLLMId(params.embeddingLLMId, replacements).orElse(params.embeddingLLMId);
        // Traits are edited in place inside the lists of the params object just parsed by this
        // call, so the returned object carries the remapped trait ids.
        remapTraitConnections(params.customTraits, replacements);
        remapTraitConnections(params.customConversationTraits, replacements);
        return params;
    }

    /**
     * A null list and null entries are skipped, so payloads lacking a trait list, or with gaps in
     * it, still yield the other ids.
     */
    private static void addTraitLLMIds(final Set<String> llmIds, final Iterable<CustomEvaluationTrait> traits) {
        if (traits == null) {
            return;
        }
        for (final CustomEvaluationTrait trait : traits) {
            if (trait != null) {
                LLMRemappingUtils.registerLLMId(trait.completionLLMId, llmIds);
            }
        }
    }

    /**
     * Uses the same null guards as addTraitLLMIds, so remapping never touches a missing list or
     * entry.
     */
    private static void remapTraitConnections(final Iterable<CustomEvaluationTrait> traits, final Map<String, String> replacements) {
        if (traits == null) {
            return;
        }
        for (final CustomEvaluationTrait trait : traits) {
            if (trait != null) {
                trait.completionLLMId = LLMRemappingUtils.getNewLLMId(trait.completionLLMId, replacements).orElse(trait.completionLLMId);
            }
        }
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }
}
