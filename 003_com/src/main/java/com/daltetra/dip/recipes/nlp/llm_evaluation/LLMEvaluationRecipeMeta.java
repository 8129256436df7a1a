/*
 * Describes the "nlp_llm_evaluation" recipe type: its single required input and three outputs, its
 * params class, its Python code env and its fixed in-memory status. It builds the creator, runner
 * and schema computer for that type. It also parses the JSON payload to list, or rewrite, the
 * connections named inside the completion and embedding LLM ids. The creator reaches this type
 * through the shared META instance to build its schema computer.
 */
package com.daltetra.dip.recipes.nlp.llm_evaluation;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LLMEvaluationRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {

	/**
	 * The shared instance that the creator uses to build its schema computer.
	 */
	public static final LLMEvaluationRecipeMeta META = new LLMEvaluationRecipeMeta();

	@Override
	public String getType() {
		return "nlp_llm_evaluation";
	}
	
	@Override
	public Class<? extends RecipeParams> paramsClass() {
		return LLMEvaluationRecipeParams.class;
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
		// Both the recipe and the payload are ignored, so every recipe of this type gets the same
		// status computer.
		return defaultStatusComputer("DSS", "DSS", "MEMORY", "In-memory", "DSS");
	}

	@Override
	public RecipeDesc getRecipeDesc() {
		RecipeDesc desc = new RecipeDesc("LLM Evaluation", null);
		// Only the main input is required. The main, metrics and evaluationStore outputs are added
		// without the required variant, which matches the creator treating main and metrics as
		// possibly absent.
		desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Evaluation Dataset"));
		desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("main", "Output Dataset"));
		desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("metrics", "Metrics"));
		RecipeDesc.IORoleDef mes = RecipeDesc.IORoleDef.newUnaryModelEvaluationStore("evaluationStore", "Evaluation Store");
		desc.outputRoles.add(mes);
		return desc;
	}
	
	@Override
	public RecipeCategoryFlags getCategoryFlags() {
		return new RecipeCategoryFlags().withNlp();
	}

	/////////////////////////////////////////////////////
	// Utils
	/////////////////////////////////////////////////////

	protected LLMEvaluationRecipePayloadParams loadPayload(String payload) {
		return JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
	}

	/////////////////////////////////////////////////////
	// Connections
	/////////////////////////////////////////////////////

	protected void handleLLMId(Set<String> connectionNames, String llmId) {
		// An empty id, or an id whose decoded connection is null or empty, adds nothing; the set
		// keeps one entry when both models share a connection.
		if (StringUtils.isNotEmpty(llmId)) {
			LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
			if (ref.connection == null || ref.connection.isEmpty()) return;
			connectionNames.add(ref.connection);
		}
	}

	/**
	 * The id is returned unchanged only when it is empty or decodes with a null connection. An
	 * empty connection string is still looked up, and any other id is re-encoded even when the map
	 * has no replacement.
	 */
	protected String remapConnectionOfLLMId(String llmId, Map<String, String> replacements) {
		if (StringUtils.isEmpty(llmId)) return llmId;
		LLMStructuredRef ref = LLMStructuredRef.decodeId(llmId);
		if (ref.connection == null) return llmId;

		String newValue = replacements.get(ref.connection);
		if (newValue != null) ref.setConnection(newValue);
		return ref.encodeToId();
	}

	@Override
	public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
		// The set ends up with zero, one or two names, one per distinct non-empty connection in
		// the completion and embedding ids.
		Set<String> ret = new HashSet<String>();
		LLMEvaluationRecipePayloadParams params = loadPayload(payload);
		handleLLMId(ret, params.completionLLMId);
		handleLLMId(ret, params.embeddingLLMId);
		return ret;
	}

	@Override
	public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, String payload, Map<String, String> replacements) {
		LLMEvaluationRecipePayloadParams params = loadPayload(payload);
		// Both ids are rewritten with the same map, and the returned params carry every other
		// payload field as parsed.
		params.completionLLMId =  remapConnectionOfLLMId(params.completionLLMId, replacements);
		params.embeddingLLMId =  remapConnectionOfLLMId(params.embeddingLLMId, replacements);
		return params;
	}

	@Override
	public CodeEnvModel.EnvLang getEnvLang() {
		return CodeEnvModel.EnvLang.PYTHON;

	}
}
