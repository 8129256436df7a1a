/*
 * Fetched agent interaction logs are written into a target dataset through this base, while
 * per-agent fetch progress is kept between cycles. Subclasses supply the schema template, the
 * schema mode and usage extraction. The base checks the target dataset, opens a
 * TargetDatasetWriter and wraps it in an indexed logs writer that shares this handler's fetch
 * result and processed-log listener. For each infrastructure and agent, getStableTimeWindow reads
 * the saved state and computes the window to fetch. updateState saves that window's end, so the
 * next window starts there. The fetch result's low watermark keeps the earliest window start
 * computed by this handler.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.streamwrite.RowColumnTargetPartitionComputer;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.datasets.streamwrite.TargetPartitionComputer;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraLightLogIndexingService;
import com.daltetra.dip.mira.MiraLogFetchStateDAO;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseInteractionLogHandler {
	/**
	 * By default pull fetching is refused; only subclasses that override this method support it.
	 */
	public DamDatasetFetchResult fetchAndWrite() throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support pull log fetching");
	}

	public abstract Schema getSchemaTemplate();
	public abstract AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode();
	public abstract MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory);

	/**
	 * By default there is nothing to check, so any configuration passes.
	 */
	public void validateConfiguration() throws Exception {
	}

	/**
	 * This is the same instance that is passed to every indexed writer built by this handler.
	 */
	public DamDatasetFetchResult getFetchResult() {
		return fetchResult;
	}

	/**
	 * The indexed writer receives the listener set at build time, so set it before calling
	 * buildMiraIndexedInteractionLogsWriter.
	 */
	public final void setInteractionLogProcessedListener(MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener) {
		this.interactionLogProcessedListener = interactionLogProcessedListener;
	}

	protected final MiraIndexedInteractionLogsWriter buildMiraIndexedInteractionLogsWriter(AuthCtx authCtx,
			Dataset dataset,
			Schema schema,
			StreamColumnFactory columnFactory,
			String sourceId) throws Exception {
		// The target writer is built and checked first; the indexed writer then gets the shared
		// fetch result and the current listener.
		return MiraIndexedInteractionLogsWriter.build(
				buildTargetDatasetWriter(authCtx, dataset, columnFactory, sourceId),
				lightLogIndexingService,
				schema,
				columnFactory,
				getFetchResult(),
				interactionLogProcessedListener
		);
	}

	protected final TargetDatasetWriter buildTargetDatasetWriter(AuthCtx authCtx,
			Dataset dataset,
			StreamColumnFactory columnFactory,
			String sourceId) throws Exception {
		// Partitioning is checked before any dataset handler is opened, so an unsupported scheme
		// opens nothing.
		validateTargetDatasetPartitioning(dataset);
		DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset);
		// From here on the handler is open. On any failure it is closed, and a close error is
		// attached as suppressed to the original exception before rethrowing.
		try {
			validateTargetDatasetHandler(dataset, datasetHandler);
			TargetPartitionComputer targetPartitionComputer = null;
			StreamWriter streamWriter;
			PartitioningScheme partitioningScheme = dataset.getPartitioningSchema();
			// A null or unpartitioned scheme gets a plain writer. Otherwise each row's partition
			// is computed in UTC from the schema mode's partition value column.
			if (partitioningScheme == null || !partitioningScheme.isPartitioned()) {
				streamWriter = StreamWriterFactory.build(authCtx, datasetHandler, sourceId, 0);
			} else {
				targetPartitionComputer = new RowColumnTargetPartitionComputer(
						partitioningScheme,
						getSchemaMode().getPartitionValueColumnName(),
						ZoneOffset.UTC,
						columnFactory
				);
				streamWriter = StreamWriterFactory.build(authCtx, datasetHandler, sourceId, 0, targetPartitionComputer);
			}
			// appendRow later resolves columns through this factory, so it must be set before the
			// writer is handed over.
			streamWriter.setColumnFactory(columnFactory);
			// The handler and the stream writer are now owned by the TargetDatasetWriter, which
			// closes both.
			return new TargetDatasetWriter(
					dataset,
					datasetDeletionService,
					datasetHandler,
					streamWriter,
					targetPartitionComputer,
					getSchemaMode().getPartitionValueColumnName()
			);
		} catch (Exception e) {
			try {
				datasetHandler.close();
			} catch (IOException ioException) {
				e.addSuppressed(ioException);
			}
			throw e;
		}
	}

	/**
	 * The same two checks as buildTargetDatasetWriter apply here. A handler is opened only to
	 * inspect its type, and try-with-resources closes it.
	 */
	public static void validateTargetDataset(@NonNull AuthCtx authCtx, @NonNull Dataset dataset) throws Exception {
		validateTargetDatasetPartitioning(dataset);
		try(DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
			validateTargetDatasetHandler(dataset, datasetHandler);
		}
	}

	private static void validateTargetDatasetPartitioning(@NonNull Dataset dataset) {
		PartitioningScheme partitioningScheme = dataset.getPartitioningSchema();
		// A null dimension is accepted only when the dataset is not partitioned; any other
		// partitioning without a single time dimension is rejected.
		TimeDimension timeDimension = InteractionLoggingDatasetHelper.getPartitioningTimeDimension(partitioningScheme);
		if (timeDimension == null) {
			if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
				throw ErrorContext.iaef("Unsupported Agent Management target dataset partitioning for %s: only single time dimensions are supported.", dataset.getDatasetLoc());
			}
			return;
		}
		// Any time dimension whose mapped period is not DAY or MONTH is rejected.
		if (timeDimension.mappedPeriod != TimeDimension.Period.DAY && timeDimension.mappedPeriod != TimeDimension.Period.MONTH) {
			throw ErrorContext.iaef("Unsupported Agent Management target dataset partitioning for %s: only NONE, DAY and MONTH are supported.", dataset.getDatasetLoc());
		}
	}

	private static void validateTargetDatasetHandler(@NonNull Dataset dataset, @NonNull DatasetHandler datasetHandler) {
		// Only filesystem-based and SQL table handlers pass; every other handler type throws.
		if (datasetHandler instanceof AbstractFSDatasetHandler || datasetHandler instanceof AbstractSQLTableDatasetHandler) {
			return;
		}
		throw ErrorContext.iaef("Agent Management log fetch target dataset %s must be filesystem-based or SQL.", dataset.getDatasetLoc());
	}

	protected final String buildTargetDatasetWriterSourceId(String infraName, String agentId) {
		// Runs of characters outside a-z, 0-9, dot, underscore and hyphen collapse into one
		// underscore after lowercasing. For example, infra "My Infra" and agent "Agent#1" give
		// "mira-log-fetch-my_infra-agent_1".
		return ("mira-log-fetch-" + infraName + "-" + agentId).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
	}

	/**
	 * Each key is used as a column name and is paired with its column type.
	 */
	public enum DamCommonColumn {
		PLATFORM_NAME("platform_name", Type.STRING),
		TRACE_INGESTION_TIME("trace_ingestion_time", Type.DATE),

		ORIGINAL_TRACE("original_trace", Type.STRING),
		TRACE("trace", Type.STRING),
		;

		public final String key;
		public final Type type;
		DamCommonColumn(String key, Type type) {
			this.key = key;
			this.type = type;
		}
	}

	/**
	 * Open a {@link TargetDatasetWriter} to the target dataset and get a {@link StreamWriter} to it.
	 * Write rows one by one with {@link TargetDatasetWriter#appendRow(Row)}
	 * Close the {@link TargetDatasetWriter} to close the StreamWriter and clear the dataset caches once rows were written
	 */
	public static final class TargetDatasetWriter implements AutoCloseable {
		private final Dataset dataset;
		private final DatasetDeletionService datasetDeletionService;
		private final DatasetHandler datasetHandler;
		private final StreamWriter streamWriter;
		private final @Nullable TargetPartitionComputer targetPartitionComputer;
		private final String logTimeColumnName;
		/**
		 * Duplicate partition ids are dropped, and first-written order is kept.
		 */
		private final Set<String> writtenPartitionIds = new LinkedHashSet<>();
		/**
		 * This is tracked only for rows that get no partition id, that is, for unpartitioned
		 * targets.
		 */
		private @Nullable Instant earliestWrittenLogTime;
		private long rowsWritten;
		/**
		 * Counts rows whose append or bookkeeping threw; it only grows.
		 */
		private long datasetRowsRejectedCount;

		private TargetDatasetWriter(Dataset dataset,
				DatasetDeletionService datasetDeletionService,
				DatasetHandler datasetHandler,
				StreamWriter streamWriter,
				@Nullable TargetPartitionComputer targetPartitionComputer,
				String logTimeColumnName) {
			this.dataset = dataset;
			this.datasetDeletionService = datasetDeletionService;
			this.datasetHandler = datasetHandler;
			this.streamWriter = streamWriter;
			this.targetPartitionComputer = targetPartitionComputer;
			this.logTimeColumnName = logTimeColumnName;
		}

		/**
		 * Returns true and counts the row only when every step succeeds. Any exception is caught,
		 * counted as a rejection, logged with the row's agent id and begin time (or "n/a"), and
		 * reported as false instead of being thrown.
		 */
		public boolean appendRow(Row row) {
			try {
				// The partition is computed before the append, so a row whose partition cannot be
				// computed is never appended.
				String partitionId = targetPartitionComputer != null ? targetPartitionComputer.compute(row) : null;
				streamWriter.append(row);
				if (partitionId != null) {
					writtenPartitionIds.add(partitionId);
				} else {
					// The log time column value is parsed as an ISO date-time in UTC, and a null
					// result is ignored. For example, rows at 10:05 and then 09:50 leave 09:50 as
					// the earliest.
					Instant writtenLogTime = DKUDateUtils.parseIsoDateTimeToInstantOrNull(
							row.get(streamWriter.getColumnFactory().column(logTimeColumnName)),
							ZoneOffset.UTC
					);
					if (writtenLogTime != null && (earliestWrittenLogTime == null || writtenLogTime.isBefore(earliestWrittenLogTime))) {
						earliestWrittenLogTime = writtenLogTime;
					}
				}
				rowsWritten++;
				return true;
			} catch (Exception e) {
				// rowsWritten is not incremented on this path.
				datasetRowsRejectedCount++;
				logger.warnV(
						e,
						"Rejecting row for dataset %s (rejected=%d, (agent_id=%s, begin_time=%s)): %s",
						dataset.getDatasetLoc(),
						datasetRowsRejectedCount,
						row.get(streamWriter.getColumnFactory().column(LLMInteractionLogColumn.AGENT_ID.key), "n/a"),
						row.get(streamWriter.getColumnFactory().column(LLMInteractionLogColumn.BEGIN_TIME.key), "n/a"),
						e.getLocalizedMessage()
				);
				return false;
			}
		}

		public long getDatasetRowsRejectedCount() {
			return datasetRowsRejectedCount;
		}

		/**
		 * The handler is closed even if cancelling the writer fails. The first failure is thrown
		 * with later ones suppressed, and caches are never cleared here.
		 */
		public void cancel() throws Exception {
			Exception failure = null;
			try {
				streamWriter.cancel();
			} catch (Exception e) {
				failure = e;
			}
			try {
				datasetHandler.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		@Override
		public void close() throws Exception {
			Exception failure = null;
			try {
				streamWriter.close();
			} catch (Exception e) {
				failure = e;
			}
			try {
				datasetHandler.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
			// A failed close throws before cache clearing, so caches are cleared only after both
			// closes succeed.
			if (failure != null) {
				throw failure;
			}
			// Caches are cleared only when at least one row was written. A failure there is logged
			// and does not fail the close.
			if (rowsWritten > 0) {
				try {
					datasetDeletionService.clearCache_NT(dataset);
				} catch (Exception e) {
					logger.warnV(
							e, "Failed to clear Agent Management dataset caches/samples for %s after writing %d rows",
							dataset.getDatasetLoc(),
							rowsWritten
					);
				}
			}
		}

		public List<String> getWrittenPartitionIds() {
			// The returned list is an unmodifiable copy in first-written order.
			return List.copyOf(writtenPartitionIds);
		}

		public long getRowsWritten() {
			return rowsWritten;
		}

		public @Nullable Instant getEarliestWrittenLogTime() {
			return earliestWrittenLogTime;
		}
	}

	/**
	 * One result per handler instance; it accumulates across all writers built by this handler.
	 */
	private final DamDatasetFetchResult fetchResult = new DamDatasetFetchResult();
	/**
	 * The default listener ignores every result, so building writers works without calling the
	 * setter.
	 */
	private MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener = result -> {};

	@Autowired
	protected DatasetDeletionService datasetDeletionService;

	@Autowired
	protected MiraLogFetchStateDAO logFetchStateDAO;

	@Autowired
	protected MiraLightLogIndexingService lightLogIndexingService;

	/**
	 * With a 10-minute delay at 12:00, the end is 11:50. Without saved state, the start is 11:50
	 * minus the initial lookback days. With a saved 11:45, the start is 11:45 and the span start
	 * is 11:35. An empty window saves the end as the next start and returns null.
	 */
	protected @Nullable StableTimeWindow getStableTimeWindow(AbstractMiraInfra infra, String agentId) throws Exception {
		LastFetchedState state = readStableTimeWindowState(infra, agentId);

		Instant fetchTimeRequest = Instant.now();
		Instant interactionAndSpanStableEnd = fetchTimeRequest.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);
		// A missing or empty saved request time counts as no previous fetch and triggers the
		// initial lookback.
		boolean continuesPreviousFetch = state.lastTraceRequestTime != null && !state.lastTraceRequestTime.isEmpty();

		Instant interactionStableStart = continuesPreviousFetch
				? OffsetDateTime.parse(state.lastTraceRequestTime).toInstant()
				: interactionAndSpanStableEnd.minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);

		if (!interactionStableStart.isBefore(interactionAndSpanStableEnd)) {
			// empty stable window, skip fetching during this cycle
			writeFetchState(
					new LastFetchedState(
							DKUDateUtils.toIsoInstant(interactionAndSpanStableEnd),
							DKUDateUtils.toIsoInstant(fetchTimeRequest)
					),
					infra.name,
					agentId
			);
			return null;
		}

		// The low watermark is recorded only for non-empty windows.
		recordLowWatermark(interactionStableStart);
		// The span window reaches back one extra stability delay before the interaction start.
		Instant spanStableStart = interactionStableStart.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);

		var stw = new StableTimeWindow(fetchTimeRequest, interactionAndSpanStableEnd, interactionStableStart, spanStableStart);

		logger.infoV(
				"Computed stable time window for infra=%s, agent=%s: continuesPreviousFetch=%s initialLookbackDays=%d fetchTimeRequest=%s, lastTraceRequestTime=%s lastFetchedAt=%s interactionAndSpanStableEnd=%s, interactionStableStart=%s, spanStableStart=%s",
				infra.name,
				agentId,
				continuesPreviousFetch,
				infra.getInitialLookbackDays(),
				stw.fetchTimeRequest(),
				state.lastTraceRequestTime,
				state.fetchedAt,
				stw.interactionAndSpanStableEnd(),
				stw.interactionStableStart(),
				stw.spanStableStart()
		);

		return stw;
	}

	/**
	 * The smallest epoch millis across calls is kept, and null is ignored. For example, 5000 and
	 * then 3000 leave 3000, and a later 4000 leaves 3000.
	 */
	protected void recordLowWatermark(@Nullable Instant lowWatermark) {
		if (lowWatermark != null) {
			long millis = lowWatermark.toEpochMilli();
			fetchResult.lowWatermark = fetchResult.lowWatermark == null ? millis : Math.min(fetchResult.lowWatermark, millis);
		}
	}

	/**
	 * When nothing is stored, both fields of the new state are null, so the caller uses the
	 * initial lookback.
	 */
	protected LastFetchedState readStableTimeWindowState(AbstractMiraInfra infra, String agentId) throws Exception {
		return readFetchState(infra.name, agentId, LastFetchedState.class, LastFetchedState::new);
	}

	public record StableTimeWindow(
			Instant fetchTimeRequest,
			Instant interactionAndSpanStableEnd,
			Instant interactionStableStart,
			Instant spanStableStart
	) {}

	/**
	 * The window end becomes lastTraceRequestTime, so the next getStableTimeWindow starts where
	 * this window ended. The request time is saved as fetchedAt.
	 */
	protected void updateState(StableTimeWindow stableTimeWindow, String infrastructureName, String agentId) throws Exception {
		writeFetchState(
				new LastFetchedState(
						DKUDateUtils.toIsoInstant(stableTimeWindow.interactionAndSpanStableEnd()),
						DKUDateUtils.toIsoInstant(stableTimeWindow.fetchTimeRequest())
				),
				infrastructureName,
				agentId
		);
	}


	/**
	 * Both fields are ISO instant strings, written by toIsoInstant and parsed back with
	 * OffsetDateTime.
	 */
	public static class LastFetchedState extends LogFetchState {
		public static final String TYPE = "stable-time-window";
		public String lastTraceRequestTime;
		public String fetchedAt;

		public LastFetchedState(String lastTraceRequestTime, String fetchedAt) {
			this.lastTraceRequestTime = lastTraceRequestTime;
			this.fetchedAt = fetchedAt;
		}

		public LastFetchedState() {}
	}


	protected void writeFetchState(LogFetchState fetchState, String infrastructureName, String agentId) throws Exception {
		logger.debugV("Persisting Agent Management log fetch state %s for %s/%s", fetchState.getClass().getSimpleName(), infrastructureName, agentId);
		logFetchStateDAO.save(infrastructureName, agentId, fetchState);
		logger.debugV("Persisted Agent Management log fetch state %s for %s/%s", fetchState.getClass().getSimpleName(), infrastructureName, agentId);
	}

	/**
	 * If the stored state is of a different LogFetchState subclass than clazz, the cast throws
	 * ClassCastException.
	 */
	protected <T extends LogFetchState> T readFetchState(String infrastructureName, String agentId, Class<T> clazz, Supplier<T> defaultValue) throws Exception {
		LogFetchState state = logFetchStateDAO.getOrNull(infrastructureName, agentId);
		return state == null ? defaultValue.get() : clazz.cast(state);
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.log-fetch");
}
