/*
 * Sends LLM interaction log rows, each with its processor settings, to a local backend endpoint
 * through a privileged intercom client. The RowInfo is serialized as JSON in the form field
 * "info". A failed publish is logged as a warning and not rethrown, so callers never see it. Each
 * instance owns one API client, which close releases.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettings;
import com.daltetra.dip.llm.logging.LLMInteractionLogRow;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LLMInteractionLoggingPrivilegedClient implements AutoCloseable {
	public static class RowInfo {
		/**
		 * row may be null, while settings must always be given.
		 */
		public final @Nullable LLMInteractionLogRow row;
		public final @NonNull LLMInteractionLogProcessorSettings settings;

		public RowInfo(@Nullable LLMInteractionLogRow row, @NonNull LLMInteractionLogProcessorSettings settings) {
			this.row = row;
			this.settings = settings;
		}
	}

	private final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();

	/**
	 * Only Exception is caught, so an Error thrown during the post still propagates to the caller.
	 */
	public void publish(RowInfo info) {
		try {
			apiClient.postFormToStringV("/dip/api/pintercom/llm-interaction-logging/publish", "info", JSON.json(info));
		} catch (Exception e) {
			logger.warn("Failed to publish LLM interaction log row", e);
		}
	}

	@Override
	public void close() throws Exception {
		apiClient.close();
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.client");
}
