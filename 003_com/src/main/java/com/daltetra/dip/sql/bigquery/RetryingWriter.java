/*
 * Wraps a BasicWriter so that creating a write stream and appending the first batch is retried
 * whenever that fails with WriteStreamNotFoundException. Each worker creates its underlying worker
 * lazily on the first append, and later appends, finalization and close go straight to it. Commits
 * skip workers that never received data, so nothing is committed for them.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutor;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutorFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;

public class RetryingWriter implements Writer<RetryingWriter.JSONArrayWorker> {

	private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.client.native");
	private final BasicWriter basicWriter;

	RetryingWriter(BasicWriter basicWriter) {
		this.basicWriter = basicWriter;
	}

	@Override
	public JSONArrayWorker createJSONArrayWorker() {
		return new JSONArrayWorker();
	}

	public class JSONArrayWorker implements Writer.JSONArrayWorker {

		/**
		 * These are the fallbacks when the maxRetries and retryDelayMS params are unset, and 5 *
		 * 1000 ms is five seconds.
		 */
		private static final int DEFAULT_MAX_RETRIES = 30;
		private static final int DEFAULT_RETRY_DELAY_MS = 5 * 1000;

		// Created lazily on the first append, null as long as no data was appended
		private BasicWriter.JSONArrayWorker basicWorker;

		private JSONArrayWorker() {
		}

		@Override
		public void append(JSONArray records, long offset) throws Exception {

			// Once a stream exists, later batches are appended without any retry.
			if (basicWorker != null) {
				basicWorker.append(records, offset);
				return;
			}

			final Params params = DKUApp.getParams();
			final int maxRetries = params.getIntParam("dku.sql.bigquery.writer.maxRetries", DEFAULT_MAX_RETRIES);
			final int retryDelayMS = params.getIntParam("dku.sql.bigquery.writer.retryDelayMS", DEFAULT_RETRY_DELAY_MS);
			logger.infoV("About to create write stream and append first batch, maxRetries=%d retryDelayMS=%d", maxRetries, retryDelayMS);

			final RetryPolicyExecutor retryPolicyExecutor = RetryPolicyExecutorFactory.createRetryExceptionPolicyExecutor()
					.withMaxRetries(maxRetries)
					.withDelay(retryDelayMS)
					.withDelayMultiplier(1.1)
					.<Exception>retryOn(e -> {
						// Any other exception is not retried and propagates.
						if (!(e instanceof WriteStreamNotFoundException)) return false;
						logger.warn("Caught WriteStreamNotFoundException. Trying again.", e);
						return true;
					});

			retryPolicyExecutor.execute(() -> {
				try {
					// Each attempt creates a fresh underlying worker, and a failed one is closed
					// before the rethrow so the executor can start a new attempt.
					basicWorker = basicWriter.createJSONArrayWorker();
					basicWorker.append(records, offset);
				} catch (WriteStreamNotFoundException e) {
					if (basicWorker != null) {
						basicWorker.close();
					}
					throw e; // rethrow to trigger new task
				}
			});
		}

		@Override
		public void finalizeStream() throws IOException {
			// A worker that never appended has nothing to finalize.
			if (basicWorker != null) {
				basicWorker.finalizeStream();
			}
		}

		@Override
		public void close() {
			if (basicWorker != null) {
				basicWorker.close();
			}
		}
	}

	@Override
	public void commit(JSONArrayWorker worker) throws IOException {
		if (worker.basicWorker != null) { // Otherwise, we didn't append any data
			basicWriter.commit(worker.basicWorker);
		}
	}

	@Override
	public void commit(Iterable<JSONArrayWorker> workers) throws IOException {

		// Workers that never appended have a null inner worker and are dropped, and if none remain
		// the underlying commit is not called.
		List<BasicWriter.JSONArrayWorker> basicWorkers = StreamSupport.stream(workers.spliterator(), false)
				.map(w -> w.basicWorker)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		if (!basicWorkers.isEmpty()) {
			basicWriter.commit(basicWorkers);
		}
	}
}
