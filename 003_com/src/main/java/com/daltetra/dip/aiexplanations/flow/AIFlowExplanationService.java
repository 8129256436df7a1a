/*
 * Builds a natural-language explanation of a project's Flow, or of one Flow zone, by sending
 * summaries of its datasets and recipes to a chat gateway inside an asynchronous future. The
 * public start methods launch the inner future class. Its createQuery walks the flow graph under a
 * read transaction and either builds one summary or builds one summary per non-empty zone in
 * upstream-to-downstream order. executeBackendQuery then makes one chat call for a single summary.
 * For zones it makes one call per zone and a final call that merges the zone explanations.
 * Purpose, verbosity and language options shape the instruction prompts built by the static
 * helpers at the end.
 */
package com.daltetra.dip.aiexplanations.flow;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.aiexplanations.AIDatasetPromptUtils;
import com.daltetra.dip.aiexplanations.AIGatewayChatUtils;
import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.aiexplanations.ExplainStuffFutureThread;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowZoneNode;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibpoi.org.apache.commons.collections4.CollectionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIFlowExplanationService {

	@Autowired
	private FutureService futureService;

	@Autowired
	private LicenseStatusService licenseStatusService;

	@Autowired
	private ZonesDAO zonesDAO;

	@Autowired
	private FlowGraphService graphService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private DatasetsDAO datasetsDAO;

	@Autowired
	private ChatGatewayClient gatewayClient;

	private static final String EXPLAIN_FLOW_SYSTEM_MESSAGE = "You are a helpful assistant designed to explain data processing flows. You will be provided the input datasets, the different processing steps and the outputs. Provide a clear explanation of what the flow does overall";
	private static final String SUMMARIZE_ZONES_SYSTEM_MESSAGE = "Your goal is to explain what a data processing Flow does. A flow is made of multiple flow zones. You will be provided one explanation for each flow zone and you have to summarize these explanations into one unique explanation for the whole flow";

	/**
	 * Validates the options before any future starts, so bad options fail in the caller's thread.
	 * A null zone id makes the future explain the whole project.
	 */
	public FutureResponse<ExplainStuffFrontendResponse> startExplainingProject(AuthCtx authCtx, String projectKey, String explanationOptions, boolean disableThrottling) throws Exception {
		AIFeaturesUtil.parseAndValidateExplanationOptions(explanationOptions);
		ExplainThatFlowFutureThread futureThread = new ExplainThatFlowFutureThread(authCtx, projectKey, null, explanationOptions);
		return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<ExplainStuffFrontendResponse>>(){});
	}

	/**
	 * Same as the project variant, but the given zone id limits the graph walk and the summaries
	 * to that zone.
	 */
	public FutureResponse<ExplainStuffFrontendResponse> startExplainingFlowZone(AuthCtx authCtx, String projectKey, String zoneId, String explanationOptions, boolean disableThrottling) throws Exception {
		AIFeaturesUtil.parseAndValidateExplanationOptions(explanationOptions);
		ExplainThatFlowFutureThread futureThread = new ExplainThatFlowFutureThread(authCtx, projectKey, zoneId, explanationOptions);
		return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<ExplainStuffFrontendResponse>>(){});
	}



	/**
	 * Future that holds the project key and an optional zone id; a null zone id means the whole
	 * project is explained.
	 */
	private class ExplainThatFlowFutureThread extends ExplainStuffFutureThread {

		private final String projectKey;
		private final String zoneId;

		public ExplainThatFlowFutureThread(AuthCtx owner, String projectKey, @Nullable String zoneId, String explanationOptions) {
			super(owner, explanationOptions);
			// Guava's checkArgument throws IllegalArgumentException for a null, empty or
			// whitespace-only project key.
			Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
			this.projectKey = projectKey;
			this.zoneId = zoneId;
		}

		@Override
		public FuturePayload getPayload() {
			return FuturePayload.newSimple("ai_explain_flow", "AI Explain Flow");
		}

		@Override
		protected ExplainStuffBackendQuery createQuery() throws IOException {
			// The read transaction stays open while zones are listed and the graph is walked.
			// try-with-resources closes it on every exit, including the early null returns.
			try (Transaction ignored = transactionService.beginRead()) {
				List<Zone> zones = zonesDAO.listUnsafe(projectKey);

				// A zone id is meaningless without zones. When there are no zones and no zone id,
				// control falls to the else branch and the whole flow is summarized with a null
				// zone.
				if (zones.isEmpty() && zoneId != null) {
					throw new IllegalArgumentException("Project has no Flow zones and zoneId specified");
				}
				var explainQuery = new ExplainThatFlowBackendQuery();

				// Maps the resolved location of every zone item to its zone. Objects in no zone
				// are absent, and isInZone treats them as zone "default". If an object is listed
				// in two zones, the zone iterated last wins because put overwrites.
				Map<AnyLoc, Zone> zonesMap = new HashMap<>();
				for (Zone zone : zones) {
					for (SmartObjectRef objectRef : zone.getItems()) {
						zonesMap.put(AnyLoc.resolveFull(objectRef.getFullId(projectKey)), zone);
					}
				}

				// The per-zone path runs only when zones exist and no zone id was requested. A
				// requested zone, or a project without zones, gets a single summary.
				if (!zones.isEmpty() && zoneId == null) {
					List<FlowZoneNode> allZones = graphService.getFlowZoneNodes(projectKey, zonesMap);
					// Unrestricted traversal puts each zone node after its upstream zones, so the
					// zone explanations are requested from upstream to downstream.
					var traversalOrderBuilder = new TraversalOrderBuilder(null, zonesMap);
					allZones.forEach(traversalOrderBuilder::addFrom);
					var sortedZones = traversalOrderBuilder.ret.stream().map(e -> (FlowZoneNode) e).collect(Collectors.toList());
					explainQuery.flowZones = new ArrayList<>();
					boolean areAllZonesEmpty = true;
					for (var zone : sortedZones) {
						// Each zone is summarized on its own, with the zone node's full id used as
						// the restriction passed to generateFlowSummary.
						var zoneSummary = generateFlowSummary(zonesMap, zone.getFullId());
						// Zones with no inputs, recipes or outputs are skipped. If every zone is
						// skipped, null is returned and no gateway call is made.
						if (zoneSummary.isEmpty()) {
							logger.info("When generating explanations, ignore zone " + zone.getName() + " as it is empty.");
							continue;
						}
						zoneSummary.setName(zone.getName());
						explainQuery.flowZones.add(zoneSummary);
						areAllZonesEmpty = false;
					}
					if (areAllZonesEmpty) {
						logger.info("Not querying DADA endpoint since the Flow zones contain neither any input datasets nor any recipes nor any output datasets");
						return null;
					}
				} else {
					var flowSummary = generateFlowSummary(zonesMap, zoneId);
					if (flowSummary.isEmpty()) {
						logger.info("Not querying DADA endpoint since the Flow contains neither any input datasets nor any recipes nor any output datasets");
						return null;
					}
					// Only the top-level fields are filled and flowZones stays null, so
					// executeBackendQuery takes the single-call path.
					explainQuery.addProjectSummary(flowSummary);
				}
				return explainQuery;
			}
		}

		/**
		 * Collects the recipes reachable from the initial runnables, summarizes each one, derives
		 * the source datasets from the recipes' predecessors and asks the graph service for the
		 * final datasets. A null zone id means no zone restriction.
		 */
		private FlowSummary generateFlowSummary(Map<AnyLoc, Zone> zonesMap, String requestedZoneId) throws IOException {
			var flowSummary = new FlowSummary();
			List<FlowRunnable> sourceRecipesOfFlow = graphService.getInitialRunnablesOfFlow(projectKey, requestedZoneId, zonesMap);
			var traversalOrderBuilder = new TraversalOrderBuilder(requestedZoneId, zonesMap);
			// The builder follows predecessors and successors from every starting runnable. With a
			// zone id it stays inside that zone, and it lists each node once.
			sourceRecipesOfFlow.forEach(traversalOrderBuilder::addFrom);
			logger.info("List of nodes considered: " + JSON.prettyLog(traversalOrderBuilder.ret.stream().map(GraphNode::getFullId).collect(Collectors.toList())));
			List<FlowRecipe> recipesOfTheFlow = traversalOrderBuilder.ret.stream().filter(e -> e instanceof FlowRecipe).map(e -> (FlowRecipe) e).collect(Collectors.toList());
			// A fresh summarizer is used per recipe. A recipe whose summary throws is logged and
			// dropped, so one failing recipe does not abort the whole explanation.
			flowSummary.recipes = recipesOfTheFlow.stream().flatMap(recipe -> {
				logger.info("Summarizing recipe " + recipe.getFullId());
				var recipeSummarizer = new RecipeSummarizer();
				try {
					return Stream.of(recipeSummarizer.summarize(recipe));
				} catch (Exception e) {
					logger.warn("Failed to summarize recipe", e);
					return Stream.empty();
				}
			}).collect(Collectors.toList());

			logger.info("Recipes of Flow: " + JSON.log(recipesOfTheFlow.stream().map(FlowRecipe::getFullId).collect(Collectors.toList())));

			logger.info("--------------------------------------");

			// Source datasets are the datasets that are used by the recipes of the Flow but that are not the outputs of
			// any recipe themselves
			List<FlowComputable> sourceComputablesOfFlow = new ArrayList<>();
			recipesOfTheFlow.forEach(recipe -> {
				logger.info("Study recipe " + recipe.getFullId());
				for (GraphNode recipePredecessor : recipe.getPredecessors()) {
					logger.info("  Study predecessor computable " + recipePredecessor.getFullId());
					// A predecessor counts as a source when it has no predecessors of its own.
					// With a zone restriction it also counts when any of its own predecessors lies
					// outside the zone, because the |= keeps it true once set. Example: dataset D
					// produced by a recipe in zone B and read by a recipe in zone A is a source
					// when zone A is requested.
					boolean noPredecessorsPredecessorIsInFlow = recipePredecessor.getPredecessors().isEmpty();
					if (requestedZoneId != null) {
						for (GraphNode recipePredecessorsPredecessor : recipePredecessor.getPredecessors()) {
							noPredecessorsPredecessorIsInFlow |= !isInZone(recipePredecessorsPredecessor, requestedZoneId, zonesMap);
						}
					}
					logger.infoV("  No predecessor of predecessor computable %s in Flow: %b", recipePredecessor.getFullId(), noPredecessorsPredecessorIsInFlow);
					if (noPredecessorsPredecessorIsInFlow) {
						logger.infoV("  Hence %s is a source computable of the Flow", recipePredecessor.getFullId());
						// Duplicates are detected by class and full id, so a dataset read by
						// several recipes is listed once. The cast expects recipe predecessors to
						// be FlowComputable nodes.
						if (!isInSet(recipePredecessor, sourceComputablesOfFlow)) {
							logger.info("Add " + recipePredecessor.getFullId());
							sourceComputablesOfFlow.add((FlowComputable) recipePredecessor);
						}
					}
				}
			});

			// Outputs come from the graph service rather than from the traversal, and use the same
			// zone restriction.
			Collection<FlowComputable> targetComputablesOfFlow = graphService.getFinalComputablesOfFlow(projectKey, requestedZoneId);

			// Only FlowDataset computables whose definition loads produce a summary; others are
			// filtered out as null.
			flowSummary.inputDatasets = createDatasetSummaries(projectKey, sourceComputablesOfFlow);
			flowSummary.outputDatasets = createDatasetSummaries(projectKey, targetComputablesOfFlow);

			logger.info("Summary of the zone: " + JSON.prettyLog(flowSummary));
			return flowSummary;
		}

		// No need to query the backend if all zones contain neither any input datasets nor any recipes nor any output datasets.
		@Override
		protected ExplainStuffFrontendResponse createEmptyBackendQueryFrontendResponse() {
			// Marks the outcome as successful, with reason EMPTY_FLOW instead of an explanation.
			var frontendResponse = new ExplainStuffFrontendResponse();
			frontendResponse.ok = true;
			frontendResponse.reason = "EMPTY_FLOW";
			return frontendResponse;
		}

		@Override
		protected ExplainStuffBackendResponse executeBackendQuery(ExplainStuffBackendQuery explainQuery) throws Exception {
			var flowQuery = (ExplainThatFlowBackendQuery) explainQuery;
			// A non-empty zone list selects the multi-call path; otherwise the top-level summary
			// fields are explained in one call.
			if (CollectionUtils.isNotEmpty(flowQuery.flowZones)) {
				return explainFlowWithZones(flowQuery);
			}
			return explainFlow(flowQuery);
		}

		@Override
		protected String createFailureReason() {
			return "AI was not able to explain that Flow";
		}

		@Override
		protected String createNdcMessage() {
			// Tags this future's logging context with the project key.
			return "ai-explain-flow: " + projectKey;
		}

		////////////////////////////
		// Summaries
		////////////////////////////

		private static class DatasetSummary {
			/**
			 * Carries both plain column names and richer column summaries. toDatasetDescription
			 * prefers the summaries when present.
			 */
			String name;
			List<String> cols;
			List<SchemaColumn.ColumnSummary> datasetColumns;
			String shortDesc;
		}


		private DatasetSummary createDatasetSummary(String projectKey, FlowComputable flowComputable) {
			if (flowComputable instanceof FlowDataset) {
				var datasetSummary = new DatasetSummary();
				// The name is resolved relative to the project, so a dataset of the same project
				// is referred to by its short smart name.
				datasetSummary.name = AnyLoc.resolveFull(flowComputable.getFullId()).getSmartName(projectKey);
				AnyLoc datasetLoc = AnyLoc.resolveFull(flowComputable.getFullId());
				SerializedDataset serializedDataset;
				try {
					// A missing or unreadable dataset yields null. createDatasetSummaries drops it
					// instead of failing the explanation.
					serializedDataset = datasetsDAO.getMandatory(datasetLoc);
				} catch (IOException e) {
					logger.warn("Failed to get dataset", e);
					return null;
				}
				// Only the first 50 schema columns are kept. A 120-column dataset contributes 50
				// names and 50 column summaries.
				datasetSummary.cols = serializedDataset.getSchema().columns.stream().limit(50).map(SchemaColumn::getName).toList();
				datasetSummary.datasetColumns = serializedDataset.getSchema().columns.stream().limit(50).map(SchemaColumn::getColumnSummary).toList();
				datasetSummary.shortDesc = serializedDataset.shortDesc;
				return datasetSummary;
			}
			return null;
		}

		private List<DatasetSummary> createDatasetSummaries(String projectKey, Collection<FlowComputable> flowComputables) {
			return flowComputables.stream().map(fc -> createDatasetSummary(projectKey, fc)).filter(Objects::nonNull).collect(Collectors.toList());
		}

		/**
		 * Summary of one zone or of the whole flow. name stays null for the single-summary case,
		 * and the prompt then uses the project key.
		 */
		private class FlowSummary {
			List<DatasetSummary> inputDatasets = new ArrayList<>();
			List<RecipeSummarizer.RecipeSummary> recipes;
			List<DatasetSummary> outputDatasets = new ArrayList<>();
			@Nullable String name;

			public void setName(String name) {
				this.name = name;
			}

			private boolean isEmpty() {
				// Relies on recipes being set, which generateFlowSummary always does before this
				// is called.
				return inputDatasets.isEmpty() && recipes.isEmpty() && outputDatasets.isEmpty();
			}
		}

		////////////////////////////
		// Queries
		////////////////////////////

		@SuppressWarnings("unused") // used in JSON
		private class ExplainThatFlowBackendQuery extends ExplainStuffBackendQuery {
			/**
			 * Serialized as JSON. Either the top-level dataset and recipe fields are filled, or
			 * flowZones holds one summary per zone.
			 */
			List<DatasetSummary> inputDatasets = new ArrayList<>();
			List<RecipeSummarizer.RecipeSummary> recipes;
			List<DatasetSummary> outputDatasets = new ArrayList<>();
			List<FlowSummary> flowZones;

			private void addProjectSummary(FlowSummary flowSummary) {
				this.inputDatasets = flowSummary.inputDatasets;
				this.recipes = flowSummary.recipes;
				this.outputDatasets = flowSummary.outputDatasets;
			}
		}

		////////////////////////////
		// Query building and Backend request
		////////////////////////////

		private ExplainStuffBackendResponse explainFlow(ExplainThatFlowBackendQuery query) throws Exception {
			// A gateway exception is turned into a not-ok response carrying the error and its
			// causes, instead of being thrown to the future.
			CobuildGatewayChatResponse gatewayResponse = null;
			try {
				gatewayResponse = gatewayClient.chat(owner, projectKey, buildFlowGatewayRequest(owner, query, null));
			} catch (Exception e) {
				return errorResponse("LLM chat failed:" + ExceptionUtils.getMessageWithCauses(e));
			}
			var ret = new ExplainStuffBackendResponse();
			ret.ok = true;
			ret.request_id = gatewayResponse.requestId;
			ret.explanation = AIGatewayChatUtils.extractText(gatewayResponse, createFailureReason());
			return ret;
		}

		/**
		 * Makes one chat call per zone and appends each answer under a heading with the zone name,
		 * then one final call that merges them. Two zones therefore cost three calls. Any failed
		 * call aborts with an error response, and the request id returned is that of the final
		 * call.
		 */
		private ExplainStuffBackendResponse explainFlowWithZones(ExplainThatFlowBackendQuery query) throws Exception {
			StringBuilder concatenatedExplanation = new StringBuilder();

			CobuildGatewayChatResponse gatewayResponse = null;
			for (var zoneSummary : query.flowZones) {
				try {
					gatewayResponse = gatewayClient.chat(owner, projectKey, buildFlowGatewayRequest(owner, query, zoneSummary));
				} catch (Exception e) {
					return errorResponse("LLM chat failed:" + ExceptionUtils.getMessageWithCauses(e));
				}
				String zoneExplanation = AIGatewayChatUtils.extractText(gatewayResponse, createFailureReason());
				// Example heading for a zone named Sales: "#### Explanation of the flow zone:
				// Sales #####".
				concatenatedExplanation
					.append("#### Explanation of the flow zone: ").append(zoneSummary.name)
					.append(" #####\n ")
					.append(zoneExplanation).append("\n\n");
			}

			CobuildGatewayChatResponse summaryResponse = null;
			try {
				summaryResponse = gatewayClient.chat(owner, projectKey, buildZoneSummarizationGatewayRequest(owner, query, concatenatedExplanation.toString()));
			} catch (Exception e) {
				return errorResponse("LLM chat failed:" + ExceptionUtils.getMessageWithCauses(e));
			}
			var ret = new ExplainStuffBackendResponse();
			ret.ok = true;
			ret.request_id = summaryResponse.requestId;
			ret.explanation = AIGatewayChatUtils.extractText(summaryResponse, createFailureReason());
			return ret;
		}

		private ExplainStuffBackendResponse errorResponse(String errorMessage) {
			var ret = new ExplainStuffBackendResponse();
			ret.ok = false;
			ret.error = errorMessage;
			return ret;
		}

		private CobuildGatewayChatRequest buildFlowGatewayRequest(AuthCtx authCtx, ExplainThatFlowBackendQuery query, @Nullable FlowSummary zoneSummary) {
			// Without a zone summary, the request is built from the query's top-level fields.
			FlowSummary summary = zoneSummary != null ? zoneSummary : toFlowSummary(query);
			// Messages are sent in this order: the system role, a user message describing the flow
			// components, then a user message with the instructions.
			CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN, "ai-explain-flow");
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.system, EXPLAIN_FLOW_SYSTEM_MESSAGE));
			// An unnamed summary is presented under the project key as its flow name.
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, buildFlowUserPrompt(StringUtils.defaultString(summary.name, projectKey), describeDatasets(summary.inputDatasets), describeRecipes(summary.recipes), describeDatasets(summary.outputDatasets))));
			// The language is read as a string from the explanation options and inserted into the
			// instructions prompt.
			String language = query.explanationOptions.get("language").getAsString();
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, buildFlowInstructionsPrompt(additionalInstructions(query.explanationOptions), language)));
			return request;
		}

		private CobuildGatewayChatRequest buildZoneSummarizationGatewayRequest(AuthCtx authCtx, ExplainThatFlowBackendQuery query, String concatenatedExplanation) {
			CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN, "ai-explain-flow-zones-summarization");
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.system, SUMMARIZE_ZONES_SYSTEM_MESSAGE));
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, "You receive the following explanations:\n\n" + concatenatedExplanation));
			String language = query.explanationOptions.get("language").getAsString();
			// Purpose and verbosity are passed as leading-space sentence fragments, because they
			// are appended directly after the fixed instruction text.
			request.messages.add(AIGatewayChatUtils.message(RuntimeMessageRole.user, buildZoneSummarizationInstructionsPrompt(summarizationPurpose(query.explanationOptions), summarizationVerbosity(query.explanationOptions), language)));
			return request;
		}

		/**
		 * Wraps the query's top-level lists without copying them, so they can be described like a
		 * zone summary.
		 */
		private FlowSummary toFlowSummary(ExplainThatFlowBackendQuery query) {
			FlowSummary summary = new FlowSummary();
			summary.inputDatasets = query.inputDatasets;
			summary.recipes = query.recipes;
			summary.outputDatasets = query.outputDatasets;
			return summary;
		}

		private String describeDatasets(List<DatasetSummary> datasets) {
			return AIDatasetPromptUtils.describeDatasetsForExplainFlow(
				datasets.stream()
					.map(this::toDatasetDescription)
					.collect(Collectors.toList())
			);
		}

		/**
		 * Full column summaries win over bare names. When both are null, columns is left unset.
		 */
		private AIDatasetPromptUtils.DatasetDescription toDatasetDescription(DatasetSummary dataset) {
			AIDatasetPromptUtils.DatasetDescription ret = new AIDatasetPromptUtils.DatasetDescription();
			ret.name = dataset.name;
			ret.shortDesc = dataset.shortDesc;
			if (dataset.datasetColumns != null) {
				ret.columns = dataset.datasetColumns.stream().map(this::toColumnDescription).collect(Collectors.toList());
			} else if (dataset.cols != null) {
				ret.columns = dataset.cols.stream().map(this::toColumnDescription).collect(Collectors.toList());
			}
			return ret;
		}

		private AIDatasetPromptUtils.ColumnDescription toColumnDescription(SchemaColumn.ColumnSummary column) {
			// Round-trips the summary through JSON and reads columnName, columnType and
			// description. A missing or JSON-null field becomes null.
			JsonObject columnObject = JSON.toJsonObject(column);
			AIDatasetPromptUtils.ColumnDescription ret = new AIDatasetPromptUtils.ColumnDescription();
			ret.name = getString(columnObject, "columnName");
			ret.type = getString(columnObject, "columnType");
			ret.description = getString(columnObject, "description");
			return ret;
		}

		private AIDatasetPromptUtils.ColumnDescription toColumnDescription(String columnName) {
			AIDatasetPromptUtils.ColumnDescription ret = new AIDatasetPromptUtils.ColumnDescription();
			ret.name = columnName;
			return ret;
		}

		/**
		 * Each recipe is rendered by its own prompt description, one per line.
		 */
		private String describeRecipes(List<RecipeSummarizer.RecipeSummary> recipes) {
			return recipes.stream()
				.map(RecipeSummarizer.RecipeSummary::toPromptDescription)
				.collect(Collectors.joining("\n"));
		}

		/**
		 * Joins purpose and verbosity with a blank line. Example: TECHNICAL with LOW gives the
		 * technical sentence, "\n\n", then the concise-answer sentence. Blank parts are left out.
		 */
		private String additionalInstructions(com.google.gson.JsonObject explanationOptions) {
			StringBuilder ret = new StringBuilder();
			String purpose = purposeInstruction(explanationOptions);
			if (StringUtils.isNotBlank(purpose)) {
				ret.append(purpose);
			}
			String verbosity = verbosityInstruction(explanationOptions);
			if (StringUtils.isNotBlank(verbosity)) {
				ret.append("\n\n").append(verbosity);
			}
			return ret.toString();
		}

		private String summarizationPurpose(com.google.gson.JsonObject explanationOptions) {
			return asSentenceFragment(purposeInstruction(explanationOptions));
		}

		private String summarizationVerbosity(com.google.gson.JsonObject explanationOptions) {
			return asSentenceFragment(verbosityInstruction(explanationOptions));
		}

		private String purposeInstruction(com.google.gson.JsonObject explanationOptions) {
			// Any purpose value other than the three listed yields an empty string, so no purpose
			// instruction is added.
			return switch (explanationOptions.get("purpose").getAsString()) {
				case "TECHNICAL" -> "The primary goal of your explanation must be to provide a complete technical understanding of the Flow";
				case "BUSINESS_ORIENTED" -> "The primary goal of your explanation must be to provide a business-oriented view of the outcomes of the Flow. Focus on what it outputs and why it matters";
				case "EXECUTIVE" -> "The primary goal of your explanation must be to provide an executive overview. Explain the Flow as if talking to an executive";
				default -> "";
			};
		}

		private String verbosityInstruction(com.google.gson.JsonObject explanationOptions) {
			// Any verbosity other than LOW or HIGH yields an empty string.
			return switch (explanationOptions.get("verbosity").getAsString()) {
				case "LOW" -> "Keep your answer concise, between 5 and 10 lines";
				case "HIGH" -> "Make a verbose answer, with details";
				default -> "";
			};
		}

		/**
		 * Example: "Make a verbose answer, with details" becomes " Make a verbose answer, with
		 * details." A blank instruction becomes "", so it disappears from the concatenated prompt.
		 */
		private String asSentenceFragment(String instruction) {
			if (StringUtils.isBlank(instruction)) {
				return "";
			}
			return " " + instruction + ".";
		}

		private String getString(com.google.gson.JsonObject object, String field) {
			// Returns null rather than throwing when the field is absent or explicitly JSON null.
			return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
		}

		////////////////////////////
		// Helpers
		////////////////////////////

		private boolean isInZone(GraphNode node, String zoneId, Map<AnyLoc, Zone> zonesMap) {
			// Nodes missing from the zone map are treated as zone "default", so requesting
			// "default" matches every unzoned node.
			var nodeLoc = AnyLoc.resolveFull(node.getFullId());
			var nodeZone = zonesMap.get(nodeLoc);
			var nodeZoneId = nodeZone != null ? nodeZone.getId() : "default";
			logger.debugV("Checking whether node %s is in zone %s", node.getFullId(), nodeZoneId);
			return nodeZoneId.equals(zoneId);
		}

		/**
		 * Linear scan that matches on runtime class plus full id rather than on equals, so nodes
		 * of different kinds sharing an id are kept apart.
		 */
		private boolean isInSet(GraphNode node, List<? extends GraphNode> ret) {
			for (GraphNode candidate : ret) {
				if (candidate.getClass().equals(node.getClass())) {
					if (candidate.getFullId().equals(node.getFullId())) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Depth-first walk that lists each node after all its in-scope predecessors and then
		 * continues into its successors. Starting at R in A -> R -> B gives [A, R, B]. A non-null
		 * zone id stops the walk at nodes outside that zone.
		 */
		private class TraversalOrderBuilder {
			private final Map<AnyLoc, Zone> zonesMap;
			private final String zoneId;

			TraversalOrderBuilder(@Nullable String restrictToZoneId, Map<AnyLoc, Zone> zonesMap) {
				this.zoneId = restrictToZoneId;
				this.zonesMap = zonesMap;
			}

			final List<GraphNode> ret = new ArrayList<>();
			private final Set<GraphNode> nodesVisited = new HashSet<>();

			void addToSet(GraphNode node) {
				ret.add(node);
			}

			void addFrom(GraphNode node) {
				logger.info("TraversalOrderBuilder: adding " + node.getFullId());
				// Marks the node as entered before its predecessors are walked, so the cycle check
				// below stops recursing back into it.
				nodesVisited.add(node);
				for (GraphNode predecessor : node.getPredecessors()) {
					// Only recurse on predecessors that are in the chosen zone
					if (zoneId != null && !isInZone(predecessor, zoneId, zonesMap)) {
						logger.info("Not recursing to " + predecessor.getFullId() + " which is not in zone");
						continue;
					}
					if (isInSet(predecessor, ret)) {
						continue;
					}
					if (nodesVisited.contains(predecessor)) {
						// Already seen in another branch; the graph may contain cycles, so do not recurse on it.
						continue;
					}
					addFrom(predecessor);
				}
				// Checked again because recursion through successors may already have listed this
				// node.
				if (!isInSet(node, ret)) {
					addToSet(node);
				}
				for (GraphNode successor : node.getSuccessors()) {
					// Only recurse on successors that are in the chosen zone
					if (zoneId != null && !isInZone(successor, zoneId, zonesMap)) {
						logger.info("Not recursing to " + successor.getFullId() + " which is not in zone");
						continue;
					}
					if (isInSet(successor, ret)) {
						continue;
					}
					addFrom(successor);
				}
			}
		}
	}

	/**
	 * One logger shared by the service and every future it creates.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.aiexplanations.flow");

	@VisibleForTesting
	static String buildFlowUserPrompt(@Nullable String flowName, String inputDatasetsSummary, String recipesSummary, String outputDatasetsSummary) {
		// Fills the four sections in order. String.formatted prints a null flow name as "null".
		return """
			My flow is made of the following components

			Flow Name:

			%s

			Input datasets:

			%s

			Processing steps:

			%s

			Output datasets:

			%s
			""".formatted(flowName, inputDatasetsSummary, recipesSummary, outputDatasetsSummary);
	}

	@VisibleForTesting
	static String buildFlowInstructionsPrompt(String additionalInstructions, String language) {
		// The language is inserted twice, once for each of the two closing sentences.
		return """
			Avoid explicitly repeating the processing steps provided. Instead, utilize them as contextual knowledge to enhance your explanation.

			Do not mention too much the names of the intermediary datasets. However, mentioning the output datasets and what they represent and contain can be useful.

			%s

			Respond in %s. Your answer must be in the %s language.
			""".formatted(additionalInstructions, language, language);
	}

	@VisibleForTesting
	static String buildZoneSummarizationInstructionsPrompt(String purposeInstruction, String verbosityInstruction, String language) {
		// Fragments are concatenated without separators, so each must carry its own leading space.
		// Empty fragments leave the fixed text followed directly by the language sentence.
		return "Always refer to the zones using their names and not their order. Keep the tone of the original explanations."
			+ purposeInstruction
			+ verbosityInstruction
			+ " Your final answer must be in the " + language + " language";
	}

}
