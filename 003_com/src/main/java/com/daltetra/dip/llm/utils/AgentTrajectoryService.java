/*
 * Turns raw agent trajectories taken from trace spans into enriched trajectories that carry tool
 * definitions and tool descriptors read from the database. It can attach the result under a
 * "trajectory" key in a completion response or in a streamed footer. enrichTrajectories works in
 * passes over shared maps: it gathers the distinct (project key, tool id) pairs from tool calls,
 * then loads each tool after a READ_CONF check inside one read transaction, then builds each
 * descriptor after that transaction closes, and finally rebuilds every agent loop from those
 * lookups. It also fills a missing saved model version into the caller's LLMStructuredRef. Most
 * failures are logged and the affected element or tool is left out, so the call does not fail.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.RawAgentTrajectoryExtractor;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service for enriching agent trajectories. It takes the raw trajectories (from traces for example),
 * and enrich them with data from the database. This includes tool IDs / names, and tool descriptions
 * for example.
 */
@Service
public class AgentTrajectoryService {

	private final AgentToolsCRUDService agentToolsCRUDService;
	private final TransactionService transactionService;
	private final ProjectsService projectsService;
	private final SavedModelsDAO savedModelsDAO;

	@Autowired
	public AgentTrajectoryService(
			AgentToolsCRUDService agentToolsCRUDService,
			TransactionService transactionService,
			ProjectsService projectsService,
			SavedModelsDAO savedModelsDAO) {
		this.agentToolsCRUDService = agentToolsCRUDService;
		this.transactionService = transactionService;
		this.projectsService = projectsService;
		this.savedModelsDAO = savedModelsDAO;
	}

	/**
	 * Enrich trajectories in bulk, all related to the same agent.
	 */
	public List<EnrichedTrajectory> enrichTrajectories(
			AuthCtx authCtx,
			String contextProjectKey,
			@Nonnull LLMStructuredRef agentRef,
			List<RawAgentTrajectoryExtractor.RawAgentTrajectory> rawTrajectories) {
		List<EnrichedTrajectory> result = new ArrayList<>();
		
		// For tool calls, we will try to fetch:
		// - the tool info
		// - the tool descriptor (resulting descriptor)
		Set<Pair<String, String>> projectAndToolIdToFetch = new HashSet<>();
		// The pairs go into a set so that each tool is read once, however often it is called:
		// three calls to one tool across two trajectories yield a single pair.
		for (RawAgentTrajectoryExtractor.RawAgentTrajectory rowTrajectory : rawTrajectories) {
			for (RawAgentTrajectoryExtractor.TrajectoryElement element : rowTrajectory.agentLoop()) {
				try {
					if (element instanceof RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall) {
						// Gson's getAsJsonPrimitive throws if toolId is present but not a
						// primitive, and get("toolProjectKey") returns null when that key is
						// missing. Either case ends in the catch below, and no pair is added.
						if (toolCall.attributes != null && toolCall.attributes.getAsJsonPrimitive("toolId") != null) {
							String projectKey = toolCall.attributes.get("toolProjectKey").getAsString();
							String toolId = toolCall.attributes.get("toolId").getAsString();
							projectAndToolIdToFetch.add(new Pair<>(projectKey, toolId));
						}
					}
				} catch (Exception e) {
					logger.errorV(e, "Can't parse trajectory element \"%s\", it won't be present in the enriched trajectory", element.name);
				}
			}
		}

		// First fetch them all.
		Map<Pair<String, String>, AgentTool> toolByProjectAndToolId = new HashMap<>();
		// The tool and saved model reads share this read transaction, while the descriptor pass
		// below runs after it has closed.
		try (Transaction t = transactionService.beginRead()) {
			for (Pair<String, String> projectAndToolId : projectAndToolIdToFetch) {
				try {
					// A failed permission check throws before the map is filled, so every call to
					// a tool in that project is dropped from the output.
					projectsService.checkPerm(authCtx, projectAndToolId.first, Privileges.ProjectLevelPrivilegeType.READ_CONF);
					// A null result is still stored in the map. The descriptor pass then fails on
					// tool.type and logs the error, and the final pass drops that call because
					// getOrDefault returns null.
					AgentTool tool = agentToolsCRUDService.getOrNullUnsafe(projectAndToolId.first, projectAndToolId.second);
					toolByProjectAndToolId.put(projectAndToolId, tool);
				} catch (Exception e) {
					logger.error("Can't read tool \"" + projectAndToolId.second + "\", it won't be present in the enriched trajectory", e);
				}
			}

			// This writes to the caller's agentRef, so the resolved active version is reused on
			// every trajectory in this batch and stays on the ref afterwards. If the read fails,
			// the version stays null.
			if (agentRef.savedModelVersionId == null) {
				try {
					SavedModel sm = savedModelsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(contextProjectKey, agentRef.savedModelSmartId));
					agentRef.savedModelVersionId = sm.activeVersion;
				} catch (Exception e) {
					logger.errorV(e, "Can't read agent \"%s\", it won't be present in the enriched trajectory", agentRef.id);
				}
			}
		}

		// Create the tool descriptors.
		Map<Pair<String, String>, AgentToolMeta.ToolDescriptor> descriptorByProjectAndToolId = new HashMap<>();
		for (Pair<String, String> projectAndToolId : projectAndToolIdToFetch) {
			// Pairs whose permission check or read threw have no map entry and get no descriptor.
			if (!toolByProjectAndToolId.containsKey(projectAndToolId)) {
				continue;
			}
			
			try {
				AgentTool tool = toolByProjectAndToolId.get(projectAndToolId);
				AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
				// Each tool type's registered meta computes the descriptor from the stored tool.
				AgentToolMeta.ToolDescriptor descriptor = meta.getResultingDescriptor(authCtx, projectAndToolId.first, tool);
				descriptorByProjectAndToolId.put(projectAndToolId, descriptor);
			} catch (Exception e) {
				logger.error("Can't read tool \"" + projectAndToolId.second + "\" descriptor, it won't be present in the enriched trajectory", e);
			}
		}
		
		// Finally, enrich trajectories
		for (RawAgentTrajectoryExtractor.RawAgentTrajectory rawTrajectory : rawTrajectories) {
			List<EnrichedTrajectory.Element> agentLoop = new ArrayList<>();
			for (RawAgentTrajectoryExtractor.TrajectoryElement element : rawTrajectory.agentLoop()) {
				try {
				// A tool call that carries a toolId is kept only when both its tool and its
				// descriptor were found, and is otherwise left out without a log line. A call
				// without a toolId keeps only its raw name, guardrails are copied, and any other
				// element type is left out.
				if (element instanceof RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall) {
					if (toolCall.attributes != null && toolCall.attributes.getAsJsonPrimitive("toolId") != null) {
						String projectKey = toolCall.attributes.get("toolProjectKey").getAsString();
						String toolId = toolCall.attributes.get("toolId").getAsString();
						Pair<String, String> projectAndToolId = new Pair<String, String>(projectKey, toolId);
						AgentTool tool = toolByProjectAndToolId.getOrDefault(projectAndToolId, null);
						
						if (tool != null) {
							AgentToolMeta.ToolDescriptor descriptor = descriptorByProjectAndToolId.getOrDefault(projectAndToolId, null);
							if (descriptor != null) {
								agentLoop.add(new EnrichedTrajectory.ToolCall(toolCall, tool, descriptor));
							}
						}
					} else {
						agentLoop.add(new EnrichedTrajectory.ToolCall(toolCall, toolCall.name));
					}
				} else if (element instanceof RawAgentTrajectoryExtractor.GuardrailTrajectoryElement guardrail) {
					agentLoop.add(new EnrichedTrajectory.TriggeredGuardrail(guardrail));
				}
				} catch (Exception e) {
					logger.errorV(e, "Can't parse trajectory element \"%s\", it won't be present in the enriched trajectory", element.name);
				}
			}
			
			// Every output trajectory takes the same agent id, smart id and version from agentRef.
			// The result list matches the input one for one and in the same order.
			EnrichedTrajectory enrichedTrajectory = new EnrichedTrajectory(
					agentRef.id,
					agentRef.savedModelSmartId,
					agentRef.savedModelVersionId,
					rawTrajectory.begin(),
					rawTrajectory.end(),
					rawTrajectory.duration(),
					rawTrajectory.inputs(),
					rawTrajectory.outputs(),
					rawTrajectory.error(),
					agentLoop);
			
			result.add(enrichedTrajectory);
		}
		
		return result;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectory");
	
	/**
	 * This acts only for saved-model agents that have a trace, and otherwise returns result
	 * untouched. On success it adds the trajectory to result in place and returns that same
	 * object.
	 */
	public LLMClient.SimpleCompletionResponseOrError enrichResponseWithTrajectoryIfNeeded(
			AuthCtx authCtx,
			String contextProjectKey,
			LLMClient.SimpleCompletionResponseOrError result,
			LLMClient.LLMMeshTraceSpan trace,
			LLMStructuredRef llmRef) {
		if (llmRef.type == LLMStructuredRef.LLMType.SAVED_MODEL_AGENT && trace != null) {
			RawAgentTrajectoryExtractor.RawAgentTrajectory rawTrajectory;
			try {
				rawTrajectory = RawAgentTrajectoryExtractor.toTrajectory(result, trace);
			} catch (Exception e) {
				// If extraction fails, the response goes back unchanged with only a warning
				// logged.
				logger.warnV("Error while extracting agent trajectory from trace: %s", e.getMessage());
				return result;
			}
			// A single raw trajectory gives a single-element list, so get(0) always exists.
			EnrichedTrajectory trajectory = enrichTrajectories(authCtx, contextProjectKey, llmRef, List.of(rawTrajectory)).get(0);

			// The object is created only when absent, so any existing additional information keeps
			// its other keys.
			if (result.additionalInformation == null) {
				result.additionalInformation = new JsonObject();
			}
			result.additionalInformation.add("trajectory", JSON.toJsonElement(trajectory));
			return result;
		} else {
			return result;
		}
	}

	/**
	 * This is used for streamed calls, where no full response object is available. It builds a
	 * blank response in which only ok is set, read from the trace's completionResponse attribute.
	 * A missing attribute throws here, and the footer caller catches it.
	 */
	private EnrichedTrajectory trajectoryFromTrace(AuthCtx authCtx, String contextProjectKey, LLMClient.LLMMeshTraceSpan trace, LLMStructuredRef llmRef) {
		LLMClient.SimpleCompletionResponseOrError screForTrajectory = LLMClient.SimpleCompletionResponseOrError.blank();
		screForTrajectory.ok = trace.attributes.get("completionResponse").getAsJsonObject().get("ok").getAsBoolean();
		RawAgentTrajectoryExtractor.RawAgentTrajectory rawTrajectory = RawAgentTrajectoryExtractor.toTrajectory(screForTrajectory, trace);
		return enrichTrajectories(authCtx, contextProjectKey, llmRef, List.of(rawTrajectory)).get(0);
	}

	public void enrichFooterWithTrajectoryIfNeeded(
			AuthCtx authCtx,
			String contextProjectKey,
			LLMClient.StreamedCompletionResponseFooter footer,
			LLMClient.LLMMeshTraceSpan trace,
			LLMStructuredRef llmRef) {
		// Unlike the response variant, every failure here, including one during enrichment, is
		// caught and logged, and the footer is left unchanged.
		if (llmRef.type == LLMStructuredRef.LLMType.SAVED_MODEL_AGENT && trace != null) {
			try {
				EnrichedTrajectory trajectory = trajectoryFromTrace(authCtx, contextProjectKey, trace, llmRef);
				if (footer.additionalInformation == null) {
					footer.additionalInformation = new JsonObject();
				}
				footer.additionalInformation.add("trajectory", JSON.toJsonElement(trajectory));
			} catch (Exception e) {
				logger.warnV("Error while extracting agent trajectory from trace: %s", e.getMessage());
			}
		}
	}
}
