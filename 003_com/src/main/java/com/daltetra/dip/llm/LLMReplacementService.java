/*
 * Bulk-replaces one LLM with another across the configurable objects of chosen projects.
 * listReplacementTargets offers candidates of the same model family, and compareReplacementModels
 * reports the purposes the target lacks and any embedding-size mismatch. preview lists each
 * project's usages of the source and counts the editable ones. replace rewrites recipes, knowledge
 * banks, prompt studios, agent reviews, agent tools, ML tasks and saved models. Both preview and
 * replace first pass validateRequest, which requires the target to be among the source's
 * candidates, and replace then works inside one write transaction per project.
 */
package com.daltetra.dip.llm;

import com.daltetra.common.stereotype.TransactionStronglyDiscouraged;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.projects.importexport.AgentReviewConnectionsUtils;
import com.daltetra.dip.projects.importexport.AgentToolsConnectionUtils;
import com.daltetra.dip.projects.importexport.PromptStudioConnectionsUtils;
import com.daltetra.dip.projects.importexport.RetrievableKnowledgeConnectionsUtils;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMReplacementService {

	@Autowired
	private LLMUsagesService llmUsagesService;
	@Autowired
	private PretrainedModelsService pretrainedModelsService;
	@Autowired
	private LLMRefEnricherService llmRefEnricherService;
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
	@Autowired
	private PromptStudioDAO promptStudioDAO;
	@Autowired
	private AgentReviewsDAO agentReviewsDAO;
	@Autowired
	private AgentToolsDAO agentToolsDAO;
	@Autowired
	private SavedModelsDAO savedModelsDAO;
	@Autowired
	private AnalysisCRUDService analysisCRUDService;

	/**
	 * Coarse grouping of models derived from their supported purposes; a target is offered only if
	 * it falls in the same group as the source.
	 */
	private enum LLMModelFamily {
		COMPLETION,
		EMBEDDING,
		IMAGE_GENERATION,
		RERANKING
	}

	/**
	 * Input to preview and replace; projectKeys may hold blanks or duplicates, which are dropped
	 * before use.
	 */
	@UIModel
	public static class ReplacementRequest {
		public String sourceLlmId;
		public String targetLlmId;
		public List<String> projectKeys = new ArrayList<>();
	}

	@UIModel
	public static class ReplacementPreviewItem {
		public LLMUsagesService.LlmUsage usage;
		public boolean replaceable;

		public ReplacementPreviewItem(LLMUsagesService.LlmUsage usage) {
			this.usage = usage;
			// Only usages with the editable-configuration scope are counted as replaceable; the
			// others still appear in the preview.
			this.replaceable = usage.hasScope(LLMUsagesService.LlmUsageScope.EDITABLE_CONFIGURATION);
		}
	}

	@UIModel
	public static class ReplacementModelComparison {
		public List<AbstractLLMConnection.LLMUsagePurpose> unsupportedPurposes = new ArrayList<>();
		public boolean embeddingDimensionMismatch;
	}

	@UIModel
	public static class ReplacementPreviewProject {
		public String projectKey;
		public List<ReplacementPreviewItem> items = new ArrayList<>();

		public ReplacementPreviewProject(String projectKey) {
			this.projectKey = projectKey;
		}
	}

	@UIModel
	public static class ReplacementPreview {
		public List<ReplacementPreviewProject> projects = new ArrayList<>();
		/**
		 * Sum of replaceable items over every listed project.
		 */
		public int replaceableObjectCount;
	}

	@UIModel
	public static class ReplacementResult {
		public int replacedObjectCount;

		public ReplacementResult(int replacedObjectCount) {
			this.replacedObjectCount = replacedObjectCount;
		}
	}

	/**
	 * Candidates come from the LLMs the caller can see across all purposes, minus the source
	 * itself, keeping those whose family equals the source's. For example, an embedding source
	 * only gets embedding candidates.
	 */
	public List<EnrichedLLMStructuredRef> listReplacementTargets(AuthCtx authCtx, String sourceLlmId) throws Exception {
		Map<String, AvailableLLMWithPurposes> availableLLMsById = indexAvailableConnectionLLMsById(authCtx);
		LLMModelFamily sourceFamily = getModelFamily(getSupportedPurposes(authCtx, sourceLlmId));
		return availableLLMsById.values().stream()
				.filter(candidateLlm -> !sourceLlmId.equals(candidateLlm.llmRef.id))
				.filter(candidateLlm -> getModelFamily(candidateLlm.supportedPurposes) == sourceFamily)
				.map(candidateLlm -> candidateLlm.llmRef)
				.toList();
	}

	public ReplacementModelComparison compareReplacementModels(AuthCtx authCtx, String sourceLlmId, String targetLlmId) throws Exception {
		if (StringUtils.isBlank(sourceLlmId) || StringUtils.isBlank(targetLlmId)) {
			throw new IllegalArgumentException("Source and target LLM IDs are required");
		}
		// The decoded refs are discarded; these calls only run whatever checking decoding
		// performs, before any lookup.
		LLMStructuredRef.decodeId(sourceLlmId);
		LLMStructuredRef.decodeId(targetLlmId);

		ReplacementModelComparison comparison = new ReplacementModelComparison();
		Set<AbstractLLMConnection.LLMUsagePurpose> sourcePurposes = getSupportedPurposes(authCtx, sourceLlmId);
		Map<String, AvailableLLMWithPurposes> availableLLMsById = indexAvailableConnectionLLMsById(authCtx);
		AvailableLLMWithPurposes targetLlm = availableLLMsById.get(targetLlmId);
		// If the target is not among the available LLMs, unsupportedPurposes stays empty rather
		// than listing every source purpose.
		if (targetLlm != null) {
			comparison.unsupportedPurposes = sourcePurposes.stream()
					.filter(purpose -> !targetLlm.supportedPurposes.contains(purpose))
					.toList();
		}

		// Enrichment is requested for both ids even when the target was missing from the available
		// list.
		EnrichedLLMStructuredRef source = llmRefEnricherService.getEnrichedLLMRef(sourceLlmId, authCtx, null);
		EnrichedLLMStructuredRef target = llmRefEnricherService.getEnrichedLLMRef(targetLlmId, authCtx, null);
		// A mismatch is flagged only when both sizes are known and differ, e.g. 1536 against 768;
		// if either is null it stays false.
		comparison.embeddingDimensionMismatch = source.embeddingSize != null
				&& target.embeddingSize != null
				&& !source.embeddingSize.equals(target.embeddingSize);
		return comparison;
	}

	@TransactionStronglyDiscouraged
	public ReplacementPreview preview(AuthCtx authCtx, ReplacementRequest request) throws Exception {
		List<String> projectKeys = validateRequest(authCtx, request);
		ReplacementPreview preview = new ReplacementPreview();
		// Projects with no usage of the source are left out of the preview entirely.
		for (String projectKey : projectKeys) {
			List<LLMUsagesService.LlmUsage> usages = llmUsagesService.listProjectUsages_NT(request.sourceLlmId, projectKey);
			if (usages.isEmpty()) {
				continue;
			}
			ReplacementPreviewProject project = new ReplacementPreviewProject(projectKey);
			for (LLMUsagesService.LlmUsage usage : usages) {
				ReplacementPreviewItem item = new ReplacementPreviewItem(usage);
				if (item.replaceable) {
					preview.replaceableObjectCount++;
				}
				project.items.add(item);
			}
			preview.projects.add(project);
		}
		return preview;
	}

	@TransactionStronglyDiscouraged
	public ReplacementResult replace(AuthCtx authCtx, ReplacementRequest request) throws Exception {
		List<String> projectKeys = validateRequest(authCtx, request);
		// A single-entry map from source to target id, passed down to every remapping call.
		Map<String, String> replacements = Map.of(request.sourceLlmId, request.targetLlmId);
		int replacedObjectCount = 0;
		for (String projectKey : projectKeys) {
			// Each project commits in its own write transaction, so a failure in a later project
			// leaves the commits of earlier ones in place and the returned count is never reached.
			try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
				replacedObjectCount += replaceProject_T(projectKey, request.sourceLlmId, replacements);
				transaction.commit("Bulk-replaced LLM usages in " + projectKey);
			}
		}
		return new ReplacementResult(replacedObjectCount);
	}

	/**
	 * Checks run cheapest first: missing or equal ids, an empty project list and id decoding, then
	 * the target-compatibility and project lookups that need a read transaction.
	 */
	private List<String> validateRequest(AuthCtx authCtx, ReplacementRequest request) throws Exception {
		if (request == null || StringUtils.isBlank(request.sourceLlmId) || StringUtils.isBlank(request.targetLlmId)) {
			throw new IllegalArgumentException("Source and target LLM IDs are required");
		}
		if (Objects.equals(request.sourceLlmId, request.targetLlmId)) {
			throw new IllegalArgumentException("Source and target LLM IDs must be different");
		}
		List<String> projectKeys = normalizedProjectKeys(request);
		if (projectKeys.isEmpty()) {
			throw new IllegalArgumentException("At least one project is required");
		}
		LLMStructuredRef.decodeId(request.sourceLlmId);
		LLMStructuredRef.decodeId(request.targetLlmId);
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			// Reusing listReplacementTargets means the target must be visible to the caller,
			// different from the source and in the same model family.
			if (listReplacementTargets(authCtx, request.sourceLlmId).stream()
					.noneMatch(ref -> request.targetLlmId.equals(ref.id))) {
				throw new IllegalArgumentException("The replacement LLM does not exist, is not available, or has an incompatible type");
			}
			// Each project key is looked up inside the same read transaction before the keys are
			// returned.
			for (String projectKey : projectKeys) {
				projectsService.getMandatoryUnsafe(projectKey);
			}
		}
		return projectKeys;
	}

	/**
	 * An LLM listed under several purposes gets one entry carrying all of them; the LinkedHashMap
	 * keeps the order in which LLMs were first listed.
	 */
	private Map<String, AvailableLLMWithPurposes> indexAvailableConnectionLLMsById(AuthCtx authCtx) throws IOException {
		Map<String, AvailableLLMWithPurposes> availableLLMsById = new LinkedHashMap<>();
		for (AbstractLLMConnection.LLMUsagePurpose purpose : EnumSet.allOf(AbstractLLMConnection.LLMUsagePurpose.class)) {
			for (EnrichedLLMStructuredRef llmRef : pretrainedModelsService.listAvailableConnectionLLMs(authCtx, purpose).identifiers) {
				availableLLMsById.computeIfAbsent(llmRef.id, ignored -> new AvailableLLMWithPurposes(llmRef))
						.supportedPurposes.add(purpose);
			}
		}
		return availableLLMsById;
	}

	private Set<AbstractLLMConnection.LLMUsagePurpose> getSupportedPurposes(AuthCtx authCtx, String llmId) throws Exception {
		LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
		AbstractLLMConnection<?, ?, ?> connection = connectionsDAO.getMandatoryConnectionAs(authCtx, llmRef.connection, AbstractLLMConnection.class);
		LLMModelHandle.Model model = connection.getLLMModel(authCtx, llmRef).getModel();
		// Starts from every purpose and removes those the model cannot serve, so the result is a
		// fresh EnumSet the caller may keep.
		Set<AbstractLLMConnection.LLMUsagePurpose> purposes = EnumSet.allOf(AbstractLLMConnection.LLMUsagePurpose.class);
		purposes.removeIf(purpose -> !model.canBeUsedForPurpose(purpose));
		return purposes;
	}

	/**
	 * Checks run in a fixed precedence: image generation, then reranking, then either embedding
	 * purpose, else completion. A model supporting both RERANKING and TEXT_EMBEDDING_EXTRACTION is
	 * RERANKING, and an empty set yields COMPLETION.
	 */
	private static LLMModelFamily getModelFamily(Set<AbstractLLMConnection.LLMUsagePurpose> supportedPurposes) {
		if (supportedPurposes.contains(AbstractLLMConnection.LLMUsagePurpose.IMAGE_GENERATION)) {
			return LLMModelFamily.IMAGE_GENERATION;
		}
		if (supportedPurposes.contains(AbstractLLMConnection.LLMUsagePurpose.RERANKING)) {
			return LLMModelFamily.RERANKING;
		}
		if (supportedPurposes.contains(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)
				|| supportedPurposes.contains(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
			return LLMModelFamily.EMBEDDING;
		}
		return LLMModelFamily.COMPLETION;
	}

	/**
	 * Pairs an available LLM ref with the purposes under which the caller's listing returned it;
	 * the set starts empty and is filled by indexAvailableConnectionLLMsById.
	 */
	private static class AvailableLLMWithPurposes {
		private final EnrichedLLMStructuredRef llmRef;
		private final Set<AbstractLLMConnection.LLMUsagePurpose> supportedPurposes = EnumSet.noneOf(AbstractLLMConnection.LLMUsagePurpose.class);

		private AvailableLLMWithPurposes(EnrichedLLMStructuredRef llmRef) {
			this.llmRef = llmRef;
		}
	}

	private List<String> normalizedProjectKeys(ReplacementRequest request) {
		if (request == null || request.projectKeys == null) {
			return List.of();
		}
		// Blank keys are dropped and duplicates are removed keeping the first occurrence, e.g. [A,
		// " ", A, B] becomes [A, B].
		return request.projectKeys.stream().filter(StringUtils::isNotBlank).distinct().toList();
	}

	/**
	 * Must be called with a read-write transaction attached; returns the number of objects
	 * rewritten, summed over each object kind.
	 */
	private int replaceProject_T(String projectKey, String sourceLlmId, Map<String, String> replacements) throws Exception {
		TransactionContext.assertAttachedRWTransaction();
		int replacedObjectCount = 0;
		// The object kinds are processed in this order, and an exception from any of them stops
		// the remaining kinds for that project.
		replacedObjectCount += replaceRecipes(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replaceKnowledgeBanks(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replacePromptStudios(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replaceAgentReviews(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replaceAgentTools(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replaceAnalyses(projectKey, sourceLlmId, replacements);
		replacedObjectCount += replaceSavedModels(projectKey, sourceLlmId, replacements);
		return replacedObjectCount;
	}

	private int replaceRecipes(String projectKey, String sourceLlmId, Map<String, String> replacements) throws IOException {
		int replacedObjectCount = 0;
		for (SerializedRecipe recipe : recipesDAO.list(projectKey)) {
			RecipeMeta meta = RecipeRegistry.getMeta(recipe);
			String payload = recipesDAO.getPayloadOrNull(projectKey, recipe.name);
			// The payload may be null; recipes whose underlying LLM ids do not include the source
			// are skipped before any remapping.
			if (!meta.underlyingLLMIds(recipe, payload).contains(sourceLlmId)) {
				continue;
			}
			RecipePayloadParams remappedPayload = meta.remapConnections(recipe, payload, replacements);
			// When the remapped payload is null, nothing is saved and the recipe is not counted.
			if (remappedPayload != null) {
				recipesDAO.save(projectKey, recipe.name, recipe, JSON.json(remappedPayload));
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replaceKnowledgeBanks(String projectKey, String sourceLlmId, Map<String, String> replacements) throws IOException {
		int replacedObjectCount = 0;
		for (RetrievableKnowledge knowledge : retrievableKnowledgeDAO.list(projectKey)) {
			// Once the source id is listed, the knowledge bank is remapped, saved and counted
			// without checking whether remapping changed anything.
			if (RetrievableKnowledgeConnectionsUtils.listLLMIds(knowledge).contains(sourceLlmId)) {
				RetrievableKnowledgeConnectionsUtils.remapConnections(knowledge, replacements);
				retrievableKnowledgeDAO.save(knowledge);
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replacePromptStudios(String projectKey, String sourceLlmId, Map<String, String> replacements) throws IOException {
		int replacedObjectCount = 0;
		for (PromptStudio promptStudio : promptStudioDAO.list(projectKey)) {
			// Same pattern as knowledge banks: any prompt studio referencing the source is saved
			// and counted.
			if (PromptStudioConnectionsUtils.listLLMIds(promptStudio).contains(sourceLlmId)) {
				PromptStudioConnectionsUtils.remapConnections(promptStudio, replacements);
				promptStudioDAO.save(promptStudio);
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replaceAgentReviews(String projectKey, String sourceLlmId, Map<String, String> replacements) throws IOException {
		int replacedObjectCount = 0;
		for (AgentReview review : agentReviewsDAO.list(projectKey)) {
			// Agent reviews follow the same save-and-count rule.
			if (AgentReviewConnectionsUtils.listLLMIds(review).contains(sourceLlmId)) {
				AgentReviewConnectionsUtils.remapConnections(review, replacements);
				agentReviewsDAO.save(review);
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replaceAgentTools(String projectKey, String sourceLlmId, Map<String, String> replacements) throws IOException {
		int replacedObjectCount = 0;
		for (AgentTool tool : agentToolsDAO.list(projectKey)) {
			// The && short-circuits, so remapping is attempted only on tools that list the source,
			// and a tool is saved and counted only when remapConnections returns true.
			if (AgentToolsConnectionUtils.listLLMIds(tool).contains(sourceLlmId)
					&& AgentToolsConnectionUtils.remapConnections(tool, replacements)) {
				agentToolsDAO.save(tool);
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replaceAnalyses(String projectKey, String sourceLlmId, Map<String, String> replacements) throws Exception {
		int replacedObjectCount = 0;
		// Counts analyses, not tasks: an analysis with three matching ML tasks adds 1.
		for (AnalysisCoreParams analysis : analysisCRUDService.listCoreUnsafe(projectKey, null)) {
			boolean replacedAnalysis = false;
			for (MLTask listedTask : analysisCRUDService.listRawMLTasks(projectKey, analysis.id)) {
				// The raw listing is only a cheap filter; the task is reloaded through its
				// location and checked again before replaceConnections runs, and it is saved only
				// when that call returns true.
				if (listedTask.getUsedLLMIds().contains(sourceLlmId)) {
					MLTaskLoc loc = new MLTaskLoc(projectKey, analysis.id, listedTask.id);
					MLTask task = analysisCRUDService.getMLTask(loc);
					if (task.getUsedLLMIds().contains(sourceLlmId) && task.replaceConnections(replacements)) {
						analysisCRUDService.saveMLTask(loc, task, true);
						replacedAnalysis = true;
					}
				}
			}
			if (replacedAnalysis) {
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}

	private int replaceSavedModels(String projectKey, String sourceLlmId, Map<String, String> replacements) throws Exception {
		int replacedObjectCount = 0;
		for (SavedModel savedModel : savedModelsDAO.list(projectKey)) {
			// A saved model referencing the source is remapped, saved and counted once, without
			// checking what the remap changed.
			if (savedModel.getLlmIds().contains(sourceLlmId)) {
				savedModel.remapLLmConnections(replacements);
				savedModelsDAO.save(savedModel);
				replacedObjectCount++;
			}
		}
		return replacedObjectCount;
	}
}
