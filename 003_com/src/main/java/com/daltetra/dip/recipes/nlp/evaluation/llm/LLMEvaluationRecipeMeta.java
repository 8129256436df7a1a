/*
 * Describes the "nlp_llm_evaluation" recipe type to the platform: its params class, its input and
 * output roles, and how to build its creator, runner, schema computer and status computer. Its
 * code env language is Python. Its JSON payload holds a completion LLM id and an embedding LLM id.
 * underlyingLLMIds reports those ids, underlyingConnectionNames maps them to connection names, and
 * remapConnections rewrites them from a replacement map. Each of these methods parses the payload
 * string again through loadPayload.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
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
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LLMEvaluationRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {

    /**
     * One shared instance. The class declares no instance fields, so all callers can use it.
     */
    public static final LLMEvaluationRecipeMeta META = new LLMEvaluationRecipeMeta();

    @Override
    public RecipeMeta.LLMMetricsSupport getLLMMetricsSupport() {
        return RecipeMeta.LLMMetricsSupport.SUPPORTED_BY_DEFAULT;
    }

    @Override
    public String getType() {
        return "nlp_llm_evaluation";
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return GenAIEvaluationRecipeParams.class;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new LLMEvaluationRecipeCreator(authCtx, this);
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
        return new LLMEvaluationRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new LLMEvaluationRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Only the input role uses the required-dataset factory. The output dataset, the metrics
        // dataset and the evaluation store roles are built without it.
        RecipeDesc desc = new RecipeDesc("LLM Evaluation", null);
        desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Evaluation Dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("main", "Output Dataset"));
        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("metrics", "Metrics"));
        RecipeDesc.IORoleDef llmES = RecipeDesc.IORoleDef.newUnaryLLMEvaluationStore("evaluationStore",
                "LLM Evaluation Store");
        desc.outputRoles.add(llmES);
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withNlp();
    }

    protected LLMEvaluationRecipePayloadParams loadPayload(String payload) {
        // Each caller parses its own params object from the payload string, and nothing is cached
        // between calls. That is why remapConnections can change the fields of the object it gets
        // back.
        return JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        Set<String> ret = new HashSet<>();
        // Connection names are derived from the ids found by underlyingLLMIds. An id whose
        // getConnectionName result is empty adds nothing. The set keeps one entry when both LLMs
        // use the same connection.
        underlyingLLMIds(serializedRecipe, payload).forEach(llmId -> LLMRemappingUtils.getConnectionName(llmId).ifPresent(ret::add));
        return ret;
    }

    @Override
    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, String payload) {
        Set<String> ret = new HashSet<>();
        LLMEvaluationRecipePayloadParams params = loadPayload(payload);
        // Both ids go through registerLLMId, which decides whether each id is added. Because the
        // result is a HashSet, an id used for both completion and embedding is reported once.
        LLMRemappingUtils.registerLLMId(params.completionLLMId, ret);
        LLMRemappingUtils.registerLLMId(params.embeddingLLMId, ret);
        return ret;
    }

    @Override
    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload,
            Map<String, String> replacements) {
        LLMEvaluationRecipePayloadParams params = loadPayload(payload);
        // When getNewLLMId finds no replacement, its empty result falls back to the current id, so
        // unmapped ids stay as they were. The remapped params are returned; the serialized recipe
        // passed in is not modified here.
        params.completionLLMId = LLMRemappingUtils.getNewLLMId(params.completionLLMId, replacements).orElse(params.completionLLMId);
        params.embeddingLLMId = LLMRemappingUtils.getNewLLMId(params.embeddingLLMId, replacements).orElse(params.embeddingLLMId);
        return params;
    }

    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

}
