/*
 * Creates a GenAI evaluation recipe and fills in its defaults. It checks the recipe, resolves the
 * main input, the optional main output and the optional metrics dataset, and builds default
 * payload params from the general generative AI settings. A subclass-supplied schema computer then
 * derives the output schemas from that payload. Finally it saves the output datasets, the recipe
 * and its flow zone in one write transaction. Subclasses provide the schema computer, the default
 * payload, the commit message and the logger.
 */
package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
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
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractGenAIEvaluationRecipeCreator<TRecipeSchemaComputer extends RecipeSchemaComputer & RecipeSchemaComputer.RecipeSchemaComputerWithPayload> extends GenericRecipeCreator {
    public AbstractGenAIEvaluationRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
      // The method opens its own read and write transactions below, so it must be called with no
      // transaction attached.
      TransactionContext.assertNoAttachedTransaction();
      RecipeCreator.CreationResult creationResult = new RecipeCreator.CreationResult();
      Preconditions.checkNotNull(recipe.projectKey, "There is no project key in the recipe.");
      // The recipe's type must equal the type this creator's meta was built for, or creation fails
      // before anything is read or saved.
      Preconditions.checkArgument(meta.getType().equals(recipe.type), String.format("The recipe needs to be of type %s", meta.getType()));
      Preconditions.checkArgument(!recipe.getOutputsUnsafe().isEmpty(), "The recipe needs at least one output.");
      // Only the first "main" input is used, and that role must have at least one entry for get(0)
      // to succeed.
      String inputDatasetSmartName = recipe.getInputsForRole("main").get(0).ref;
      DatasetLocUtils.DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, inputDatasetSmartName);
      List<SerializedRecipe.RecipeOutput> outputMain = recipe.getOutputsForRole("main");
      String outputDatasetSmartName = outputMain.isEmpty() ? null : outputMain.get(0).ref;
      // A missing or blank main output gives a null location, and later the schema step and the
      // save step are skipped for it.
      DatasetLocUtils.DatasetLoc outputDatasetLoc = StringUtils.isBlank(outputDatasetSmartName) ? null : DatasetLocUtils.resolveSmart(recipe.projectKey, outputDatasetSmartName);
      List<SerializedRecipe.RecipeOutput> outputMetrics = recipe.getOutputsForRole("metrics");
      if (!outputMetrics.isEmpty()) {
          // Append mode makes runs add rows to the metrics dataset rather than replace its
          // content.
          outputMetrics.get(0).appendMode = true;
      }
      String metricsDatasetSmartName = outputMetrics.isEmpty() ? null : outputMetrics.get(0).ref;
      DatasetLocUtils.DatasetLoc metricsDatasetLoc = StringUtils.isBlank(metricsDatasetSmartName) ? null : DatasetLocUtils.resolveSmart(recipe.projectKey, metricsDatasetSmartName);
      Dataset outputDataset, metricsDataset, inputDataset;
      // Each non-null location is loaded with getMandatory inside a single read transaction, so a
      // dangling reference fails creation here.
      try (Transaction t = transactionService.beginRead()) {
        outputDataset = (outputDatasetLoc == null) ? null : datasetAccessService.getMandatory(outputDatasetLoc);
        metricsDataset = (metricsDatasetLoc == null) ? null : datasetAccessService.getMandatory(metricsDatasetLoc);
        inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
      }
      // Initialize a primary recipe payload params
      AbstractGenAIEvaluationRecipePayloadParams desc = getDefaultRecipeRunnerPayloadParams();
      GeneralSettingsDAO.GenerativeAISettings generativeAISettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
      // Update default embedding model
      if (StringUtils.isNotBlank(generativeAISettings.defaultEvalTextEmbeddingModelId)) {
          // The embedding model id is assigned before the lookup, so if the lookup throws, the id
          // is kept but the chunk settings stay at their defaults and creation continues after the
          // warning.
          try {
              desc.embeddingLLMId = generativeAISettings.defaultEvalTextEmbeddingModelId;
              var ref = llmRefEnricherService.getEnrichedLLMRef(generativeAISettings.defaultEvalTextEmbeddingModelId, authCtx, recipe.projectKey);
              // The chunk size is derived from the model's max token limit, and the overlap is
              // then derived from that chunk size, so the order of these two lines matters.
              desc.embeddingSettings.chunkSizeCharacters = RAGEmbeddingRecipeCreator.adaptDefaultChunkSizeCharacters(ref.maxTokensLimit);
              desc.embeddingSettings.chunkOverlapCharacters = RAGEmbeddingRecipeCreator.adaptDefaultOverlapCharacters(desc.embeddingSettings.chunkSizeCharacters);
          } catch (Exception e) {
              getLogger().warnV(e, "An error happened during the setting of default Embedding Model");
          }
      }
      // Update default completion model
      if (StringUtils.isNotBlank(generativeAISettings.defaultEvalLLMCompletionModelId)) {
          desc.completionLLMId = generativeAISettings.defaultEvalLLMCompletionModelId;
      }
      TRecipeSchemaComputer schemaComputer;
      try (var t = transactionService.beginRead()) {
            // The schema computer works on a sample subgraph of this recipe, and its payload is
            // the JSON of the defaults built above, so the computed schemas reflect those
            // defaults.
            var activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));
            schemaComputer = getSchemaComputer(authCtx, activity);
            schemaComputer.setPayload(JSON.json(desc));
      }
      // Write outputs schemas
      if (outputDataset != null) {
          // Only the first schema returned for each role is applied to the dataset.
          var outputSchema = schemaComputer.getSchemasForOutputRole_NT("main").get(0);
          outputDataset.setSchema(outputSchema);
      }
      if (metricsDataset != null) {
          var metricsSchema = schemaComputer.getSchemasForOutputRole_NT("metrics").get(0);
          metricsDataset.setSchema(metricsSchema);
      }
      // Finally persist the recipe
      GenAIEvaluationRecipeParams params = new GenAIEvaluationRecipeParams();
      // When no default code env is configured, the params are left without an explicit code env
      // selection.
      String defaultEnvName = generativeAISettings.defaultLLMEvalCodeEnv;
      if (StringUtils.isNotBlank(defaultEnvName)) {
          params.setCodeEnvSelection(CodeEnvSelection.explicitEnv(defaultEnvName));
      }
      recipe.params = params;
      try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
          // The creation data is read only for its zone.
          GenAiEvaluationRecipeCreationSettings settings = JSON.parse(creationData, GenAiEvaluationRecipeCreationSettings.class);
          // The name may be changed here, and the changed name is the one used in the commit
          // message and returned as the id.
          recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
          if (outputDataset != null) {
              WithMessages<SerializedDataset> datasetWithMessages = datasetSaveService.save(outputDataset.getDatasetLoc(), outputDataset.serialize(), authCtx);
              creationResult.messages.mergeFrom(datasetWithMessages.getMessages());
          }if (metricsDataset != null) {
              WithMessages<SerializedDataset> metricsDatasetWithMessages = datasetSaveService.save(metricsDataset.getDatasetLoc(), metricsDataset.serialize(), authCtx);
              creationResult.messages.mergeFrom(metricsDatasetWithMessages.getMessages());
          }
          // Without an explicit zone, the recipe goes into the zone of its input.
          if (StringUtils.isBlank(settings.zone)) {
              settings.zone = flowZonesService.retrieveInputZone(recipe);
          }
          new PDepsFixuper().fixupInPlace(recipe);
          // The pretty-printed defaults are stored as the recipe payload, and they are the same
          // values the schemas were computed from.
          recipeSaveService.create(authCtx, recipe.projectKey, recipe, JSON.pretty(desc));
          flowZonesService.attachObjectToZone(settings.zone, recipe.projectKey, recipe);
          // The commit comes after both dataset saves, the recipe creation and the zone
          // attachment, so all of them land in one commit.
          rwt.commit(getRecipePersistenceCommitMessage(recipe.name, inputDataset.getName()));
      }
      return creationResult.withId(recipe.name);
    }


    /**
     * The returned computer must accept a JSON payload, as the type bound requires, because
     * create_NT calls setPayload on it.
     */
    protected abstract TRecipeSchemaComputer getSchemaComputer(AuthCtx authCtx, JobActivity activity);
    protected abstract AbstractGenAIEvaluationRecipePayloadParams getDefaultRecipeRunnerPayloadParams();
    protected abstract String getRecipePersistenceCommitMessage(String recipeName, String inputDatasetName);
    protected abstract DKULogger getLogger();

    /**
     * This is the shape of the creation data; any other keys in it are ignored by this parse.
     */
    private static class GenAiEvaluationRecipeCreationSettings {
        public String zone;
    }
}
