/*
 * Creates embed-documents recipes on top of the RAG embedding creator. makeInitialParams reads the
 * embedding model id and VLM id from the creation JSON and builds default extraction rules.
 * setRetrievableKnowledgeFields points the knowledge bank at the given managed folder, or creates
 * one, and sets its multimodal column. createOutputFolder picks a non-clashing name and a
 * connection and rewrites the storage path. It then saves the folder and attaches it to the
 * recipe's "images" output role.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EmbedDocumentsRecipeCreator extends RAGEmbeddingRecipeCreator {
    public static DKULogger logger = DKULogger.getLogger(EmbedDocumentsRecipeCreator.class);

    @Autowired private ManagedFoldersService managedFoldersService;

    public EmbedDocumentsRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    public static class EmbedDocumentsRecipeCreationSettings extends RAGEmbeddingRecipeCreationSettings {
        public String VLMId;
        public String managedFolderId;
    }

    @Override
    protected EmbeddingRecipePayloadBaseParams createDefaultPayload() {
        return new EmbedDocumentsRecipePayloadParams();
    }

    @Override
    protected RecipeParams makeInitialParams(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // Pre-processing: retrieve embeddingModel, and llmId (for vision model)
        String embeddingLLMId = null;
        // When the key is absent, embeddingLLMId stays null and is passed as null to the enricher.
        if (creationData.has("embeddingLLMId")) {
            JsonElement selectionJson = creationData.get("embeddingLLMId");
            embeddingLLMId = selectionJson.getAsString();
        }

        // The same creation JSON is parsed again in setRetrievableKnowledgeFields, because each
        // hook receives only the raw JsonObject.
        EmbedDocumentsRecipeCreationSettings embedDocumentsRecipeCreationSettings = JSON.parse(creationData, EmbedDocumentsRecipeCreationSettings.class);
        EmbedDocumentsRecipeParams params = new EmbedDocumentsRecipeParams();
        EnrichedLLMStructuredRef embeddingModelRef = llmRefEnricherService.getEnrichedLLMRef(embeddingLLMId, authCtx, recipe.projectKey);
        params.initializeWithDefaultRules(embeddingModelRef, embedDocumentsRecipeCreationSettings.VLMId);
        return params;
    }

    @Override
    protected void setRetrievableKnowledgeFields(SerializedRecipe recipe, JsonObject creationData, RetrievableKnowledge rk) throws Exception {
        EmbedDocumentsRecipeCreationSettings embedDocumentsRecipeCreationSettings = JSON.parse(creationData, EmbedDocumentsRecipeCreationSettings.class);

        // An explicit folder id is stored as given; no folder is created and no "images" output is
        // added.
        if (embedDocumentsRecipeCreationSettings.managedFolderId != null) {
            rk.managedFolderId = embedDocumentsRecipeCreationSettings.managedFolderId;
        } else {
            // Creation failure is only logged, so recipe creation goes on and managedFolderId
            // keeps whatever value it had.
            try {
                ManagedFolder folder = createOutputFolder(recipe, embedDocumentsRecipeCreationSettings.zone);
                rk.managedFolderId = folder.getFullId();
            } catch (Exception e) {
                logger.warn("Output folder cannot be created automatically", e);
            }
        }
        rk.multimodalColumn = "DKU_MULTIMODAL_CONTENT";
    }

    /**
     * Requires at least one "main" input whose location resolves to an existing managed folder;
     * getMandatory is used for the lookup.
     */
    private ManagedFolder createOutputFolder(SerializedRecipe recipe, String zone) throws Exception {
        // Create MF on the configured default connection, or else on the input folder's connection,
        // then insert 'embedded_documents/' before the project/folder part of its path.
        SerializedRecipe.RecipeInput recipeInput = recipe.getInputsForRole("main").get(0);
        AnyLoc inputFolderLoc = recipeInput.getLoc(recipe.projectKey);
        ManagedFolder inputFolder = managedFoldersService.getMandatory(inputFolderLoc.getProjectKey(), inputFolderLoc.getId());

        // Every existing folder name in the project is registered with the transmogrifier, so the
        // name derived from the input, such as "docs_embedded_images" for input "docs", is altered
        // if it clashes.
        String name = inputFolder.name + "_embedded_images";
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
        for (ManagedFolder mf : managedFoldersService.list(recipe.projectKey)) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(mf.name);
        }
        String outputFolderName = transmogrifier.transmogrify(name);

        GeneralSettingsDAO.DocExtractionRecipesSettings embedDocumentsRecipeSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.embedDocumentsRecipeSettings;
        ManagedFoldersService.ManagedFolderCreationSettings creationSettings = new ManagedFoldersService.ManagedFolderCreationSettings();
        // A non-empty default connection in the general settings wins; otherwise the folder goes
        // on the input folder's connection.
        if ((embedDocumentsRecipeSettings != null) && (StringUtils.isNotEmpty(embedDocumentsRecipeSettings.defaultOutputFolderConnectionId))) {
            creationSettings.connectionId = embedDocumentsRecipeSettings.defaultOutputFolderConnectionId;
        } else {
            creationSettings.connectionId = inputFolder.params.connection;
        }
        creationSettings.zone = zone;

        ManagedFolder outputFolder = managedFoldersService.create(recipe.projectKey, outputFolderName, creationSettings, authCtx);
        // Example: a path ending in "${projectKey}/${odbId}" becomes the same prefix plus
        // "embedded_documents/${projectKey}/${odbId}". A null path, or one with another ending, is
        // left unchanged.
        final String commonSuffix = "${projectKey}/${odbId}";
        final String embedDocsSuffix = "embedded_documents/" + commonSuffix;
        if (outputFolder.params.path != null && outputFolder.params.path.endsWith(commonSuffix)) {
            outputFolder.params.path = outputFolder.params.path.substring(0, outputFolder.params.path.length() - commonSuffix.length()) + embedDocsSuffix;
        }
        logger.info("Output folder created with path: " + outputFolder.params.path);
        // The save comes after the path rewrite so that the rewritten path is the one persisted.
        managedFoldersService.save(outputFolder, false, false);
        // "images" matches the optional folder output role declared in EmbedDocumentsRecipeMeta.
        recipe.addOutput("images", outputFolder.id, false);

        return outputFolder;
    }
}
