/*
 * Creates an embedding recipe together with the knowledge bank it writes to. create_NT first lists
 * the available text-embedding models in a read transaction. Then, in one write transaction, it
 * renames the recipe, picks its zone, builds and saves the knowledge bank, wires it as the
 * "knowledge_bank" output, sizes the chunking defaults from the model's token limit, and saves and
 * commits the recipe. Subclasses can change the payload type through createDefaultPayload and add
 * knowledge-bank fields through setRetrievableKnowledgeFields.
 */
package com.daltetra.dip.recipes.nlp.rag_embedding;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RAGEmbeddingRecipeCreator extends GenericRecipeCreator {
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private PubSubService pubSub;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private PretrainedModelsService pretrainedModelsService;
    @Autowired protected LLMRefEnricherService llmRefEnricherService;
	@Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
	@Autowired private TaggableObjectsService taggableObjectsService;
	@Autowired private ConnectionsDAO connectionsDAO;

    public RAGEmbeddingRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    /**
     * Parsed from the same creationData twice: once in create_NT and once in
     * createRetrievableKnowledge.
     */
    public static class RAGEmbeddingRecipeCreationSettings {
        public String outputRetrievableKnowledgeName;
        public String embeddingLLMId;
        public RetrievableKnowledge.VectorStoreType vectorStoreType;

        // Optional settings
        public String connection; // Used only by some external vector stores. Ignored if not needed.
        // Used by stores that specify an "index name". Ignored if not needed.
        @SerializedName(value = "indexName", alternate = "pineconeIndexName")
        public String indexName;
        /**
         * A blank zone is replaced in create_NT by the recipe's input zone. That zone is then used
         * for both the recipe and the knowledge bank.
         */
        public String zone;
    }

    /**
     * Runs inside the write transaction opened by create_NT. Any exception thrown before the save
     * step prevents the knowledge bank from being saved.
     */
    private RetrievableKnowledge createRetrievableKnowledge(SerializedRecipe recipe, JsonObject creationData, PretrainedModelsService.ModelsList availableTextEmbeddingModels, String projectKey, String name, String zone) throws Exception {
    	// A name such as "docs.v2" or "a/b" is rejected before anything is created.
    	Pattern pattern = Pattern.compile("[./]");
		if (pattern.matcher(name).find()) {
			throw new IllegalArgumentException("Invalid retrievable knowledge name: '" + name + "'");
		}

		StringTransmogrifier transmogrifier = new StringTransmogrifier(" ");
		// Establish already transmogrified names to guarantee knowledge bank name uniqueness
		for(RetrievableKnowledge head : retrievableKnowledgeDAO.list(projectKey)) {
			transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
		}

		RetrievableKnowledge rk = new RetrievableKnowledge();
		rk.projectKey = projectKey;
		// The id is generated independently of the name, so renaming the knowledge bank later does
		// not change its id.
		rk.id = SecretKeyGenerator.generate(8);
		rk.name = transmogrifier.transmogrify(name);
		rk.managed = true;
		taggableObjectsService.handleCreate(rk);

		// Handle/set code env required by the retrievable knowledge
		String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
		// set env unless it is the built-in env and that env is not installed
		if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName) || dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
			rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
		}

		RAGEmbeddingRecipeCreationSettings settings = JSON.parse(creationData, RAGEmbeddingRecipeCreationSettings.class);
        rk.embeddingLLMId = settings.embeddingLLMId;

        rk.vectorStoreType = settings.vectorStoreType;
        rk.connection = settings.connection;
        // A null store type skips this check and the index-name default below.
        if (settings.vectorStoreType != null && !settings.vectorStoreType.supportsManagedKnowledgeBank) {
            throw new IllegalArgumentException(settings.vectorStoreType + " is only supported for unmanaged external Knowledge Banks.");
        }
        // An explicit value wins; it can also come from the JSON key "pineconeIndexName". Without
        // one, a default is derived from the connection only for store types with an index;
        // otherwise indexName stays unset.
        if (settings.indexName != null) {
            rk.indexName = settings.indexName;
        } else if (settings.vectorStoreType != null && settings.vectorStoreType.hasIndex) {
            // In this case, indexName is not required, but we want to automatically set it to its default value for consistency
            var connection = connectionsDAO.getConnection(authCtx, settings.connection);
            rk.indexName = RetrievableKnowledge.getDefaultIndexName(settings.vectorStoreType, connection);
        }

        // A null or unlisted embeddingLLMId matches no identifier and is rejected.
        if (availableTextEmbeddingModels.identifiers.stream().noneMatch(i -> i.id.equals(settings.embeddingLLMId))) {
            throw new IllegalArgumentException("Invalid Embedding LLM selected");
        }

        // The subclass hook runs before custom-field defaults and the pre-save policy hook. Fields
        // it sets are therefore seen by both and included in the save.
        setRetrievableKnowledgeFields(recipe, creationData, rk);

        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(rk);
        customPolicyHooksRegistry.onPreObjectSave(authCtx, null, rk);
        retrievableKnowledgeDAO.save(rk);
        flowZonesService.attachObjectToZone(zone, projectKey, rk);

        neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(rk));

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", name);
        // The display name in the event is the requested name, not the transmogrified one stored
        // in rk.name.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, projectKey, rk.id, authCtx, TaggableObjectChangedEvent.ActionType.RETRIEVABLE_KNOWLEDGE_CREATE)
            .withDetails(details)
        );
    	return rk;
    }

    /*
     * Can be overridden to set more fields in the creation of the RetrievableKnowledge
     * */
    protected void setRetrievableKnowledgeFields(SerializedRecipe recipe, JsonObject creationData, RetrievableKnowledge rk) throws Exception { }

    /*
     * Given the currently chosen LLM, adapt the default payload for "sane" defaults
     */
    private void adaptDefaultPayloadToSelectedModel(EmbeddingRecipePayloadBaseParams payload, EnrichedLLMStructuredRef ref) {

        // Overlap is derived from the chunk size just computed, so this order is required.
        payload.chunkSizeCharacters = adaptDefaultChunkSizeCharacters(ref.maxTokensLimit);
        payload.chunkOverlapCharacters = adaptDefaultOverlapCharacters(payload.chunkSizeCharacters);
    }


	/**
	 * Serves both as the fallback chunk size and as the upper cap in
	 * adaptDefaultChunkSizeCharacters, where it is compared with character counts.
	 */
	public static final int DEFAULT_CHUNK_SIZE_TOKENS = 3_000;

    /**
     * Multiplies the token limit by 3, rounds to hundreds and caps the result. For example, 512
     * gives 1536, rounded to 1500, so the result is 1500; 8191 gives 24573, rounded to 24600, so
     * the cap of 3000 applies. A null limit returns 3000.
     */
    public static int adaptDefaultChunkSizeCharacters(Integer maxTokensLimit) {
		if (maxTokensLimit != null) {
			return Integer.min(roundToNearestHundredth(maxTokensLimit * 3), DEFAULT_CHUNK_SIZE_TOKENS);
		}
        return DEFAULT_CHUNK_SIZE_TOKENS;
	}

    /**
     * Overlap is one fifth of the chunk size, capped at 120. For example, 500 gives 100, and 1500
     * gives 300, which is capped to 120.
     */
    public static int adaptDefaultOverlapCharacters(int chunkSizeCharacters) {
        return Integer.min(chunkSizeCharacters / 5, 120);
    }

    /**
     * Can be overridden by derived classes to create their data-class derived from EmbeddingRecipePayloadBaseParams
     */
    protected EmbeddingRecipePayloadBaseParams createDefaultPayload() {
        return new RAGEmbeddingRecipePayloadParams();
    }

    /**
     * Halves round up, because Math.round on a float rounds 0.5 upward. For example, 1536 becomes
     * 15.36, then 15, then 1500; 1550 becomes 15.5, then 16, then 1600.
     */
    private static int roundToNearestHundredth(int value) {
		return Math.round((float)value / 100) * 100;
	}

	@Override
	public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
		// These asserts only run when the JVM enables assertions. The name check below always
		// runs.
		assert(StringUtils.isNotBlank(recipe.projectKey));
		assert(meta.getType().equals(recipe.type));
		Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");

		RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();
		PretrainedModelsService.ModelsList availableTextEmbeddingModels;
		// The model list is fetched in its own read transaction, before the write transaction
		// opens, and is passed into createRetrievableKnowledge for validation.
		try (Transaction t = transactionService.beginRead()) {
			availableTextEmbeddingModels = pretrainedModelsService.listAvailableLLMs(authCtx, recipe.projectKey, AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION);
		}
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			RAGEmbeddingRecipeCreationSettings settings = JSON.parse(creationData, RAGEmbeddingRecipeCreationSettings.class);

			if(StringUtils.isBlank(settings.outputRetrievableKnowledgeName)) {
				throw new IllegalArgumentException("No knowledge bank was specified");
			}

			// Transmogrify recipe name instead of using passed name
			recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);

			// Set recipe params
			recipe.params = this.makeInitialParams(recipe, creationData);

			if(StringUtils.isBlank(settings.zone)) {
				// The zone resolved here is written back into settings, which lets the knowledge
				// bank below share it.
				settings.zone = flowZonesService.retrieveInputZone(recipe);
			}
			flowZonesService.attachObjectToZone(settings.zone, recipe.getProjectKey(), recipe);

			// The payload is created before the knowledge bank but adapted only after it exists,
			// once the model's token limit is known.
			EmbeddingRecipePayloadBaseParams payload = createDefaultPayload();

            // Build + save output Knowledge Bank
			RetrievableKnowledge rk = createRetrievableKnowledge(recipe, creationData, availableTextEmbeddingModels, recipe.getProjectKey(), settings.outputRetrievableKnowledgeName, settings.zone);
			// "knowledge_bank" is the output role declared by RAGEmbeddingRecipeMeta.
			recipe.addOutput("knowledge_bank", rk.id, false);

			// This id has already been checked against the available models inside
			// createRetrievableKnowledge.
			EnrichedLLMStructuredRef ref = llmRefEnricherService.getEnrichedLLMRef(settings.embeddingLLMId, authCtx, recipe.projectKey);
			adaptDefaultPayloadToSelectedModel(payload, ref);

            PDepsFixuper fixup = new PDepsFixuper();
            fixup.fixupInPlace(recipe);

            // Runs after the knowledge-bank output is attached, so that output is included in the
            // ownership check.
            this.checkOutputOwnership_T(recipe);
            recipeSaveService.create(authCtx, recipe.projectKey, recipe, JSON.pretty(payload));

            // An exception thrown anywhere above skips this commit.
            t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
		}
		// The caller receives the transmogrified name, which can differ from the name it
		// requested.
		ret.id = recipe.name;
		return ret;
	}
}
