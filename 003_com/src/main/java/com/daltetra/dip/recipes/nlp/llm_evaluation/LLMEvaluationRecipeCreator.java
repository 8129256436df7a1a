/*
 * Creates an LLM evaluation recipe from a serialized recipe and its creation JSON. It resolves the
 * main input and the optional main and metrics outputs, loads their datasets in a read
 * transaction, and fills a default payload from the generative AI general settings. The schema
 * computer that LLMEvaluationRecipeMeta builds on a sample subgraph then sets the output schemas
 * from that payload. A single write transaction, run as the logged-in user, saves the datasets,
 * the recipe and its pretty-printed payload, and attaches the recipe to a flow zone.
 */
package com.daltetra.dip.recipes.nlp.llm_evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class LLMEvaluationRecipeCreator extends GenericRecipeCreator {

	@Autowired
	private LLMRefEnricherService llmRefEnricherService;

	public LLMEvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
		super(authCtx, meta);
	}

	public static class LLMEvaluationRecipeCreationSettings {
		public String zone;
	}

	@Override
	public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
		// The method opens its own read and write transactions, so the caller must not already
		// hold one.
		TransactionContext.assertNoAttachedTransaction();
		Preconditions.checkNotNull(recipe.projectKey, "There is not project key in the recipe.");
		Preconditions.checkArgument(meta.getType().equals(recipe.type), String.format("The recipe needs to be of type %s", meta.getType()));
		Preconditions.checkArgument(!recipe.getOutputsUnsafe().isEmpty(), "The recipe needs at least one output.");

		// A main input is required: an empty main role makes get(0) throw before anything is
		// loaded.
		String inputDatasetSmartName = recipe.getInputsForRole("main").get(0).ref;
		DatasetLocUtils.DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, inputDatasetSmartName);
		List<SerializedRecipe.RecipeOutput> outputMain = recipe.getOutputsForRole("main");
		// The main output is optional, and a missing or blank ref leaves its location null, so no
		// dataset is loaded, given a schema or saved for it.
		String outputDatasetSmartName = outputMain.isEmpty() ? null : outputMain.get(0).ref;
		DatasetLocUtils.DatasetLoc outputDatasetLoc = StringUtils.isBlank(outputDatasetSmartName) ? null : DatasetLocUtils.resolveSmart(recipe.projectKey, outputDatasetSmartName);
		List<SerializedRecipe.RecipeOutput> outputMetrics = recipe.getOutputsForRole("metrics");
		// The flag is set on the recipe object itself, so the saved recipe keeps append mode on
		// its first metrics output.
		if (!outputMetrics.isEmpty())
			outputMetrics.get(0).appendMode = true;
		String metricsDatasetSmartName = outputMetrics.isEmpty() ? null : outputMetrics.get(0).ref;
		DatasetLocUtils.DatasetLoc metricsDatasetLoc = StringUtils.isBlank(metricsDatasetSmartName) ? null : DatasetLocUtils.resolveSmart(recipe.projectKey, metricsDatasetSmartName);

		// Load datasets
		Dataset outputDataset;
		Dataset metricsDataset;
		Dataset inputDataset;
		// All three datasets are fetched in one short read transaction that closes before any
		// schema work or write; a location that resolves but has no dataset fails in getMandatory.
		try (Transaction t = transactionService.beginRead()) {
			outputDataset = outputDatasetLoc == null ? null : datasetAccessService.getMandatory(outputDatasetLoc);
			metricsDataset = metricsDatasetLoc == null ? null : datasetAccessService.getMandatory(metricsDatasetLoc);
			inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
		}

		// Set schema
		LLMEvaluationRecipePayloadParams desc = new LLMEvaluationRecipePayloadParams();

		// These settings are read once and supply three defaults: the embedding model, the
		// completion model and the code env.
		GeneralSettingsDAO.GenerativeAISettings generativeAISettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
		// set default embedding model if any
		if (StringUtils.isNotBlank(generativeAISettings.defaultEvalTextEmbeddingModelId)) {
			// Any failure while enriching the default embedding model is only logged. Because
			// embeddingLLMId is assigned before the lookup, the id stays set even when the chunk
			// settings keep their constructor defaults.
			try {
				// set the embedding settings with adapted values, following the creation of the embedding recipe
				desc.embeddingLLMId = generativeAISettings.defaultEvalTextEmbeddingModelId;
				EnrichedLLMStructuredRef ref = llmRefEnricherService.getEnrichedLLMRef(
						generativeAISettings.defaultEvalTextEmbeddingModelId, authCtx, recipe.projectKey);
				// The order matters: chunk size comes from the model's max token limit, and the
				// overlap is then derived from that chunk size.
				desc.embeddingSettings.chunkSizeCharacters = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(ref.maxTokensLimit);
				desc.embeddingSettings.chunkOverlapCharacters = RAGEmbeddingRecipeCreator.adaptDefaultOverlapCharacters(desc.embeddingSettings.chunkSizeCharacters);
			} catch (Exception e) {
				logger.warnV(e, "An error happened during the setting of default Embedding Model");
			}
		}

		// set default completion model if any
		if (StringUtils.isNotBlank(generativeAISettings.defaultEvalLLMCompletionModelId)) {
			desc.completionLLMId = generativeAISettings.defaultEvalLLMCompletionModelId;
		}

		LLMEvaluationRecipeSchemaComputer schemaComputer;
		try (Transaction t = transactionService.beginRead()) {
			// The schemas are computed on a sample subgraph of the recipe as it stands here, with
			// its roles already resolved.
			JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
			schemaComputer = (LLMEvaluationRecipeSchemaComputer) LLMEvaluationRecipeMeta.META.buildSchemaComputer(authCtx, activity);
			// The computer receives the default payload built above, so the output schemas reflect
			// those defaults and not any later edits.
			schemaComputer.setPayload(JSON.json(desc));
		}
		if (outputDataset != null) {
			// Only the first schema returned for the role is used, matching the single output
			// dataset loaded for it.
			Schema outputSchema = schemaComputer.getSchemasForOutputRole_NT("main").get(0);
			outputDataset.setSchema(outputSchema);
		}
		if (metricsDataset != null) {
			Schema metricsSchema = schemaComputer.getSchemasForOutputRole_NT("metrics").get(0);
			metricsDataset.setSchema(metricsSchema);
		}
		// Any params on the incoming recipe are replaced by fresh ones, and only the code env may
		// then be set from the settings.
		recipe.params = new LLMEvaluationRecipeParams();

		// set default env if any
		String defaultEnvName = generativeAISettings.defaultLLMEvalCodeEnv;
		if (StringUtils.isNotBlank(defaultEnvName))
			((LLMEvaluationRecipeParams) recipe.params).setCodeEnvSelection(CodeEnvSelection.explicitEnv(defaultEnvName));

		try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			// A blank or missing zone in the creation data falls back to the recipe's input zone a
			// few lines below.
			LLMEvaluationRecipeCreationSettings settings = JSON.parse(creationData, LLMEvaluationRecipeCreationSettings.class);
			// The possibly changed name is what gets saved, committed in the message and returned
			// as the result id.
			recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
			if (outputDataset != null)
				datasetSaveService.save(outputDataset.getLoc(), outputDataset.serialize(), authCtx);
			if (metricsDataset != null)
				datasetSaveService.save(metricsDataset.getLoc(), metricsDataset.serialize(), authCtx);
			if (StringUtils.isBlank(settings.zone))
				settings.zone = flowZonesService.retrieveInputZone(recipe);
			// The recipe is adjusted in place before create, so the stored recipe includes the
			// fixup.
			new PDepsFixuper().fixupInPlace(recipe);
			recipeSaveService.create(recipe.projectKey, recipe, JSON.pretty(desc));
			flowZonesService.attachObjectToZone(settings.zone, recipe.projectKey, recipe);
			// Nothing is persisted unless this commit runs; an exception earlier in the block
			// leaves the datasets and recipe unsaved.
			rwt.commit("Created LLM evaluation recipe for " + inputDataset.getName() + " : " + recipe.name);
		}
		return new RecipeCreator.CreationResult().withId(recipe.name);
	}

	private final static DKULogger logger = DKULogger.getLogger("recipes.nlp.llm_evaluation.creator");

}
