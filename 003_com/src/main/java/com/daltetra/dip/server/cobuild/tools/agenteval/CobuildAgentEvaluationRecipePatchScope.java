/*
 * Answers yes/no questions about which recipe configuration fields one JSON patch affects. Each
 * query names a fixed group of "/config/..." paths and goes through touchesAny into touches, which
 * passes the stored patch and a single path to JSONPatchUtils.touches. Some groups overlap;
 * "/config/inputFormat" appears in four of them, so one patch can answer true to several
 * questions.
 */
package com.daltetra.dip.server.cobuild.tools.agenteval;

import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.google.gson.JsonArray;

import java.util.Arrays;

public final class CobuildAgentEvaluationRecipePatchScope {

	private final JsonArray patch;

	public CobuildAgentEvaluationRecipePatchScope(JsonArray patch) {
		this.patch = patch;
	}

	/**
	 * Stops at the first path reported as touched; with no paths the stream is empty and the
	 * result is false.
	 */
	public boolean touchesAny(String... paths) {
		return Arrays.stream(paths).anyMatch(this::touches);
	}

	public boolean changesColumnMappings() {
		return touchesAny(
				"/config/inputs/main",
				"/config/inputFormat",
				"/config/hasConversations",
				"/config/inputColumnName",
				"/config/outputColumnName",
				"/config/groundTruthColumnName",
				"/config/actualToolCallsColumnName",
				"/config/referenceToolCallsColumnName",
				"/config/conversationIdColumnName",
				"/config/conversationSortingKeyColumnName"
						   );
	}

	public boolean changesConversationConfiguration() {
		return touchesAny(
				"/config/inputFormat",
				"/config/hasConversations",
				"/config/conversationIdColumnName",
				"/config/conversationSortingKeyColumnName"
						   );
	}

	public boolean changesMetricPrerequisites() {
		return touchesAny(
				"/config/selectedMetrics",
				"/config/inputFormat",
				"/config/inputColumnName",
				"/config/outputColumnName",
				"/config/groundTruthColumnName",
				"/config/actualToolCallsColumnName",
				"/config/referenceToolCallsColumnName",
				"/config/completionLLMId",
				"/config/embeddingLLMId"
						   );
	}

	public boolean changesTraitPrerequisites() {
		// True when any trait list or "/config/completionLLMId" is touched (through
		// changesTraitCompletionLLMConfiguration and changesTraitConfigurations), or when
		// "/config/hasConversations" is touched.
		return changesTraitCompletionLLMConfiguration() || touches("/config/hasConversations");
	}

	public boolean changesTraitConfigurations() {
		return touchesAny("/config/builtinTraits",
						  "/config/customTraits",
						  "/config/builtinConversationTraits",
						  "/config/customConversationTraits");
	}

	public boolean changesTraitCompletionLLMConfiguration() {
		return changesTraitConfigurations()
				|| touches("/config/completionLLMId");
	}

	public boolean changesCustomOnlyFields() {
		return touchesAny(
				"/config/inputFormat",
				"/config/inputColumnName",
				"/config/outputColumnName",
				"/config/actualToolCallsColumnName",
				"/config/conversationIdColumnName",
				"/config/conversationSortingKeyColumnName",
				"/config/evaluatedAgentId",
				"/config/evaluatedAgentVersion"
						   );
	}

	public boolean changesEvaluatedAgent() {
		return touchesAny(
				"/config/evaluatedAgentId",
				"/config/evaluatedAgentVersion");
	}

	public boolean changesOutputs() {
		return touches("/config/outputs");
	}

	/**
	 * Single-path check that every other query ends in; it passes the stored patch unchanged.
	 */
	public boolean touches(String fieldPath) {
		return JSONPatchUtils.touches(this.patch, fieldPath);
	}
}
