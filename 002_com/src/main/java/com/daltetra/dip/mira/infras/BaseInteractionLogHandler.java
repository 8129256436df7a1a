/*
 * Pulls interaction logs from an agent infrastructure into an Agent Management target dataset.
 * Subclasses supply the schema, the schema mode and per-row usage extraction. This base class
 * works out the time window to fetch from state persisted per infrastructure and agent. It builds
 * either the indexed logs writer or a plain TargetDatasetWriter, and both report through the one
 * shared fetch result. Before any writer is built, the target is checked: it must be unpartitioned
 * or have a single DAY or MONTH time dimension, and its handler must be filesystem-based or SQL.
 * updateState stores this window's stable end, so the next getStableTimeWindow call starts where
 * this one stopped.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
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

/**
 * Base class for Agent Management interaction-log handlers.
 * Concrete handlers provide an implicit target schema through {@link #getSchemaTemplate()} and {@link #getSchemaMode()}.
 */
public abstract class BaseInteractionLogHandler {

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.log-fetch");

	/**
	 * Column names (key) and dataset types common to the trace datasets written by these handlers.
	 */
	public enum DamCommonColumn {

		PLATFORM_NAME("platform_name", Type.STRING),
		TRACE_INGESTION_TIME("trace_ingestion_time", Type.DATE),
		ORIGINAL_TRACE("original_trace", Type.STRING),
		TRACE("trace", Type.STRING);

		public final String key;
		public final Type type;

		DamCommonColumn(String key, Type type) {
			this.key = key;
			this.type = type;
		}
	}

	/**
	 * One instance per handler, returned by getFetchResult. buildMiraIndexedInteractionLogsWriter
	 * passes this same object to the writer, and recordLowWatermark also updates it, so both feed
	 * the same result.
	 */
	private final DamDatasetFetchResult fetchResult;
	/**
	 * Defaults to a no-op so the writer built below always gets a listener unless a caller sets
	 * one explicitly. The current value is captured when a writer is built, so setting a listener
	 * afterwards does not reach writers that already exist.
	 */
	private MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener = ignored -> {};
	protected final int maxBatchRows;
	protected final long maxBatchBytes;

	@Autowired protected DatasetDeletionService datasetDeletionService;
	@Autowired protected MiraLogFetchStateDAO logFetchStateDAO;
	@Autowired protected MiraLightLogIndexingService lightLogIndexingService;
	@Autowired protected DatasetAccessCoordinationService datasetAccessCoordinationService;

	/**
	 * Batch limits come from dip params, defaulting to 1000 rows and 200 MiB (209715200 bytes).
	 * Values below the floor are raised with a warning: maxRows=5 becomes 10, and maxBytes=1048576
	 * becomes 16777216. No upper bound is applied.
	 */
	protected BaseInteractionLogHandler() {
		this.fetchResult = new DamDatasetFetchResult();
		int maxBatchRows = DKUApp.getParams().getIntParam("dku.mira.logFetch.batch.maxRows", 1000);
		long maxBatchBytes = DKUApp.getParams().getLongParam("dku.mira.logFetch.batch.maxBytes", 200L * 1024 * 1024);
		if (maxBatchRows < 10) {
			logger.warnV("Agent Management log fetch: dku.mira.logFetch.batch.maxRows=%d is below the minimum of 10 rows; using 10", maxBatchRows);
			maxBatchRows = 10;
		}
		if (maxBatchBytes < 16L * 1024 * 1024) {
			logger.warnV("Agent Management log fetch: dku.mira.logFetch.batch.maxBytes=%d is below the minimum of 16 MiB; using 16777216", maxBatchBytes);
			maxBatchBytes = 16L * 1024 * 1024;
		}
		this.maxBatchRows = maxBatchRows;
		this.maxBatchBytes = maxBatchBytes;
	}

	/** Implicit target schema contract of this handler. */
	public abstract Schema getSchemaTemplate();

	/** Declares the interaction-log schema mode written by this handler. */
	public abstract AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode();

	/** Executes one pull fetch request and writes the resulting Agent Management trace dataset. */
	public DamDatasetFetchResult fetchAndWrite() throws Exception {
		// Only handlers that support pull fetching override this; the default always fails.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support pull log fetching");
	}


	/** Extracts token/tool/span usage from one trace-schema row. */
	public abstract MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory);

	/** Validates the handler's configuration. */
	public void validateConfiguration() throws Exception {
		// Default no-op for handlers that do not require connection-backed configuration.
	}

	/**
	 * Mutable result object updated while fetching and writing the target dataset.
	 */
	public DamDatasetFetchResult getFetchResult() {
		return this.fetchResult;
	}

	/** Registers the per-row persisted-log progress callback. */
	public final void setInteractionLogProcessedListener(MiraIndexedInteractionLogsWriter.InteractionLogProcessedListener interactionLogProcessedListener) {
		this.interactionLogProcessedListener = interactionLogProcessedListener;
	}

	/**
	 * Builds the standard {@link MiraIndexedInteractionLogsWriter} used by fetch handlers after the source-specific fetch has
	 * decoded one row into the trace schema.
	 */
	protected final MiraIndexedInteractionLogsWriter buildMiraIndexedInteractionLogsWriter(AuthCtx authCtx, Dataset dam, Schema schema, StreamColumnFactory columnFactory, String targetDatasetWriterSourceId) throws Exception {
		// Hands the writer this handler, the shared fetch result and the listener registered at
		// this moment.
		return MiraIndexedInteractionLogsWriter.build(authCtx, dam, this, this.datasetAccessCoordinationService,
				this.lightLogIndexingService, schema, columnFactory, targetDatasetWriterSourceId, this.getFetchResult(),
				this.interactionLogProcessedListener
		);
	}

	/**
	 * Builds a {@link TargetDatasetWriter} for a fixed Agent Management target dataset. Unlike
	 * {@link #buildMiraIndexedInteractionLogsWriter}, the row is copied as-is to the target dataset.
	 */
	public final TargetDatasetWriter buildTargetDatasetWriter(
		AuthCtx authCtx,
		Dataset dam,
		StreamColumnFactory columnFactory,
		String targetDatasetWriterSourceId
	) throws Exception {
		// Partitioning is checked before the handler is created, so an unsupported layout fails
		// without opening anything.
		validateTargetDatasetPartitioning(dam);
		DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dam);
		// Once the handler exists, any failure closes it and attaches close errors as suppressed
		// to the original exception. On success, ownership passes to the returned writer, whose
		// close or cancel releases it.
		try {
			validateTargetDatasetHandler(dam, datasetHandler);
			final TargetPartitionComputer targetPartitionComputer;
			final StreamWriter streamWriter;
			PartitioningScheme partitioningScheme = dam.getPartitioningSchema();
			// Partitioned targets get a per-row partition, computed from the schema mode's
			// partition value column read in UTC. Unpartitioned targets use a writer with no
			// partition computer.
			if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
				String partitionValueColumnName = this.getSchemaMode().getPartitionValueColumnName();
				targetPartitionComputer = new RowColumnTargetPartitionComputer(partitioningScheme, partitionValueColumnName, ZoneOffset.UTC, columnFactory);
				streamWriter = StreamWriterFactory.build(authCtx, datasetHandler, targetDatasetWriterSourceId, 0, targetPartitionComputer);
			} else {
				targetPartitionComputer = null;
				streamWriter = StreamWriterFactory.build(authCtx, datasetHandler, targetDatasetWriterSourceId, 0);
			}
			// appendRow resolves columns through streamWriter.getColumnFactory(), so the factory
			// must be set here before any row is appended.
			streamWriter.setColumnFactory(columnFactory);
			// The partition value column is also passed as the log time column, which the writer
			// reads for unpartitioned targets.
			return new TargetDatasetWriter(dam, datasetDeletionService, datasetHandler, streamWriter, targetPartitionComputer, getSchemaMode().getPartitionValueColumnName());
		} catch (Exception e) {
			try {
				datasetHandler.close();
			} catch (IOException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}

	}

	/** Fails fast with an IA error when an Agent Management target dataset is not a DSS dataset the generic stream writer can open. */
	public static void validateTargetDataset(@NonNull AuthCtx authCtx, @NonNull Dataset dam) throws Exception {
		// Check partitioning before instantiating the target dataset handler
		validateTargetDatasetPartitioning(dam);
		// The handler is opened only to check its type and is closed straight away.
		try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dam)) {
			validateTargetDatasetHandler(dam, datasetHandler);
		}
	}

	/**
	 * No time dimension on an unpartitioned dataset passes. A partitioned dataset without a single
	 * time dimension fails with the first error. A time dimension mapped to any period other than
	 * DAY or MONTH (for example HOUR) fails with the second error.
	 */
	private static void validateTargetDatasetPartitioning(@NonNull Dataset dam) {
		PartitioningScheme partitioningScheme = dam.getPartitioningSchema();
		TimeDimension timeDimension = InteractionLoggingDatasetHelper.getPartitioningTimeDimension(partitioningScheme);
		if (timeDimension == null) {
			if (partitioningScheme != null && partitioningScheme.isPartitioned()) {
				throw ErrorContext.iaef("Unsupported Agent Management target dataset partitioning for %s: only single time dimensions are supported.", dam.getDatasetLoc());
			}
		} else if (timeDimension.mappedPeriod != TimeDimension.Period.DAY && timeDimension.mappedPeriod != TimeDimension.Period.MONTH) {
			throw ErrorContext.iaef("Unsupported Agent Management target dataset partitioning for %s: only NONE, DAY and MONTH are supported.", dam.getDatasetLoc());
		}
	}

	/**
	 * Rejects any handler that is neither a filesystem handler nor a SQL table handler, because
	 * the stream writer built later goes through these.
	 */
	private static void validateTargetDatasetHandler(@NonNull Dataset dam, @NonNull DatasetHandler datasetHandler) {
		if (!(datasetHandler instanceof AbstractFSDatasetHandler)
				&& !(datasetHandler instanceof AbstractSQLTableDatasetHandler)) {
			throw ErrorContext.iaef("Agent Management log fetch target dataset %s must be filesystem-based or SQL.", dam.getDatasetLoc());
		}
	}

	protected final String buildTargetDatasetWriterSourceId(String infraName, String agentId) {
		// The ROOT locale keeps lowercasing independent of the server locale. Each run of
		// characters outside a-z, 0-9, dot, underscore and hyphen becomes one underscore: infra
		// "My Infra" and agent "A/1" give "mira-log-fetch-my_infra-a_1".
		return ("mira-log-fetch-" + infraName + "-" + agentId).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
	}

	/** Computes the time window to fetch, accounting for the upstream trace-write stability delay. */
	protected @Nullable StableTimeWindow getStableTimeWindow(final AbstractMiraInfra infra, final String agentId) throws Exception {
		// The end is now minus the stability delay. The start is the stored lastTraceRequestTime,
		// or on a first fetch the end minus the initial lookback days. Example: at 12:00 with a
		// 10-minute delay the end is 11:50. With no state and a 7-day lookback, the start is 11:50
		// seven days earlier and the span start is 11:40 that day. Returns null when there is
		// nothing to fetch.
		LastFetchedState state = readStableTimeWindowState(infra, agentId);

		Instant fetchTimeRequest = Instant.now();
		Instant interactionAndSpanStableEnd = fetchTimeRequest.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);
		// A null or empty stored time both count as a first fetch.
		boolean continuesPreviousFetch = state.lastTraceRequestTime != null && !state.lastTraceRequestTime.isEmpty();
		Instant interactionStableStart = continuesPreviousFetch
				? OffsetDateTime.parse(state.lastTraceRequestTime).toInstant()
				: interactionAndSpanStableEnd.minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);
		// If the start is not before the end (for example the stored time is later than now minus
		// the delay), the state is overwritten with the current end and request time, and null
		// tells the caller to skip querying.
		if (!interactionStableStart.isBefore(interactionAndSpanStableEnd)) {
			// Avoid querying when the window is empty
			writeFetchState(new LastFetchedState(DKUDateUtils.toIsoInstant(interactionAndSpanStableEnd), DKUDateUtils.toIsoInstant(fetchTimeRequest)), infra.name, agentId);
			return null;
		}
		// Record the low watermark before extending the span start by the stability delay.
		this.recordLowWatermark(interactionStableStart);
		Instant spanStableStart = interactionStableStart.minus(infra.getTraceStabilityDelayMinutes(), ChronoUnit.MINUTES);

		StableTimeWindow stw = new StableTimeWindow(fetchTimeRequest, interactionAndSpanStableEnd, interactionStableStart, spanStableStart);
		logger.infoV(
				"Computed stable time window for infra=%s, agent=%s: continuesPreviousFetch=%s initialLookbackDays=%d" +
						" fetchTimeRequest=%s, lastTraceRequestTime=%s lastFetchedAt=%s" +
						" interactionAndSpanStableEnd=%s, interactionStableStart=%s, spanStableStart=%s",
				infra.name, agentId, continuesPreviousFetch, infra.getInitialLookbackDays(),
				stw.fetchTimeRequest(), state.lastTraceRequestTime, state.fetchedAt,
				stw.interactionAndSpanStableEnd(), stw.interactionStableStart(), stw.spanStableStart());
		return stw;
	}

	/**
	 * Keeps the minimum epoch millis across calls, and a null is ignored: recording 1000 and then
	 * 500 leaves 500.
	 */
	protected void recordLowWatermark(@Nullable Instant lowWatermark) {
		if (lowWatermark != null) {
			long millis = lowWatermark.toEpochMilli();
			this.fetchResult.lowWatermark = (this.fetchResult.lowWatermark == null) ? millis : Math.min(this.fetchResult.lowWatermark, millis);
		}
	}

	/** Reads the persisted stable-time-window state, or an empty state when none exists. */
	protected LastFetchedState readStableTimeWindowState(final AbstractMiraInfra infra, final String agentId) throws Exception {
		// With no stored state, the supplier gives an object with both fields null, which sends
		// getStableTimeWindow down the first-fetch branch.
		return readFetchState(infra.name, agentId, LastFetchedState.class, LastFetchedState::new);
	}

	/**
	 * All four instants come from one getStableTimeWindow call; spanStableStart is
	 * interactionStableStart minus the stability delay.
	 */
	public static record StableTimeWindow(
			Instant fetchTimeRequest,
			Instant interactionAndSpanStableEnd,
			Instant interactionStableStart,
			Instant spanStableStart
	) {}

	/**
	 * Stores the window end as lastTraceRequestTime and the request time as fetchedAt. Until this
	 * is called, the next window still starts from the previously stored time.
	 */
	protected void updateState(final StableTimeWindow stw, final String infrastructureName, final String agentId) throws Exception {
		writeFetchState(new LastFetchedState(
			DKUDateUtils.toIsoInstant(stw.interactionAndSpanStableEnd()),
			DKUDateUtils.toIsoInstant(stw.fetchTimeRequest())
		), infrastructureName, agentId);
	}

	/**
	 * Both fields hold ISO instant strings produced by DKUDateUtils.toIsoInstant;
	 * getStableTimeWindow parses lastTraceRequestTime back with OffsetDateTime.parse.
	 */
	public static class LastFetchedState extends LogFetchState {

		public static final String TYPE = "stable-time-window";
		public String lastTraceRequestTime;
		public String fetchedAt;

		public LastFetchedState(String lastTraceRequestTime, String fetchedAt) {
			this.lastTraceRequestTime = lastTraceRequestTime;
			this.fetchedAt = fetchedAt;
		}

		public LastFetchedState() {
		}
	}

	protected void writeFetchState(LogFetchState fetchState, String infrastructureName, String agentId) throws Exception {
		logger.debugV("Persisting Agent Management log fetch state %s for %s/%s",
				fetchState.getClass().getSimpleName(), infrastructureName, agentId);
		logFetchStateDAO.save(infrastructureName, agentId, fetchState);
		logger.debugV("Persisted Agent Management log fetch state %s for %s/%s",
				fetchState.getClass().getSimpleName(), infrastructureName, agentId);
	}

	/**
	 * Returns the default when no state is stored. A stored state of a different LogFetchState
	 * subclass makes clazz.cast throw ClassCastException.
	 */
	protected <T extends LogFetchState> T readFetchState(String infrastructureName, String agentId, Class<T> clazz, Supplier<T> defaultValue) throws Exception {
		LogFetchState state = logFetchStateDAO.getOrNull(infrastructureName, agentId);
		return state == null ? defaultValue.get() : clazz.cast(state);
	}

	/** Writes rows to a fixed Agent Management target dataset. */
	public static final class TargetDatasetWriter implements MiraIndexedInteractionLogsWriter.InteractionLogsDatasetWriter {

		private final Dataset dataset;
		private final DatasetDeletionService datasetDeletionService;
		private final DatasetHandler datasetHandler;
		private final StreamWriter streamWriter;
		private final @Nullable TargetPartitionComputer targetPartitionComputer;
		private final String logTimeColumnName;
		/**
		 * Insertion order keeps first-write order, and repeated partition ids are stored once.
		 */
		private final Set<String> writtenPartitionIds = new LinkedHashSet<>();
		/**
		 * Set only for unpartitioned targets, since partitioned rows record their partition id
		 * instead.
		 */
		private @Nullable Instant earliestWrittenLogTime;
		private long rowsWritten;
		private long datasetRowsRejectedCount;

		private TargetDatasetWriter(
			Dataset dataset,
			DatasetDeletionService datasetDeletionService,
			DatasetHandler datasetHandler,
			StreamWriter streamWriter,
			@Nullable TargetPartitionComputer targetPartitionComputer,
			String logTimeColumnName
		) {
			this.dataset = dataset;
			this.datasetDeletionService = datasetDeletionService;
			this.datasetHandler = datasetHandler;
			this.streamWriter = streamWriter;
			this.targetPartitionComputer = targetPartitionComputer;
			this.logTimeColumnName = logTimeColumnName;
		}

		/** Appends one row; returns false if the row was rejected. */
		public boolean appendRow(Row row) {
			// The partition is computed before append, so a row whose partition cannot be computed
			// is counted as rejected and never appended. Any exception from append is also counted
			// rather than propagated.
			try {
				String partitionId = (this.targetPartitionComputer != null) ? this.targetPartitionComputer.compute(row) : null;
				this.streamWriter.append(row);
				if (partitionId != null) {
					this.writtenPartitionIds.add(partitionId);
				} else {
					// Unpartitioned target: track the earliest written log time instead
					Instant writtenLogTime = DKUDateUtils.parseIsoDateTimeToInstantOrNull(
							row.get(this.streamWriter.getColumnFactory().column(this.logTimeColumnName)), ZoneOffset.UTC
					);
					if (writtenLogTime != null && (this.earliestWrittenLogTime == null || writtenLogTime.isBefore(this.earliestWrittenLogTime))) {
						this.earliestWrittenLogTime = writtenLogTime;
					}
				}
				++this.rowsWritten;
				return true;
			} catch (Exception e) {
				++this.datasetRowsRejectedCount;
				// Agent id and begin time fall back to "n/a" so the warning can still be logged
				// when those columns are absent.
				logger.warnV(e, "Rejecting row for dataset %s (rejected=%d, (agent_id=%s, begin_time=%s)): %s",
						this.dataset.getDatasetLoc(), this.datasetRowsRejectedCount,
						row.get(this.streamWriter.getColumnFactory().column(LLMInteractionLogColumn.AGENT_ID.key), "n/a"),
						row.get(this.streamWriter.getColumnFactory().column(LLMInteractionLogColumn.BEGIN_TIME.key), "n/a"),
						e.getLocalizedMessage());
				return false;
			}
		}

		public long getDatasetRowsRejectedCount() {
			return this.datasetRowsRejectedCount;
		}

		/** Closes handlers after a fetch failure without making the staged stream writer publish partial output. */
		public void cancel() throws Exception {
			Exception failure = null;
			try {
				this.streamWriter.cancel();
			} catch (Exception e) {
				failure = e;
			}
			try {
				this.datasetHandler.close();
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
				this.streamWriter.close();
			} catch (Exception e) {
				failure = e;
				try {
					this.streamWriter.cancel();
				} catch (Exception cancelException) {
					e.addSuppressed(cancelException);
				}
			}
			try {
				this.datasetHandler.close();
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
			if (this.rowsWritten > 0) {
				try {
					// Drop stale caches and samples after writing.
					this.datasetDeletionService.clearCache_NT(this.dataset);
				} catch (Exception e) {
					logger.warnV(e, "Failed to clear Agent Management dataset caches/samples for %s after writing %d rows",
							this.dataset.getDatasetLoc(), this.rowsWritten);
				}
			}
		}

		/** Partition ids written by this writer, in write order. */
		public List<String> getWrittenPartitionIds() {
			// Returns an unmodifiable copy, so callers cannot change the tracked set.
			return List.copyOf(this.writtenPartitionIds);
		}

		public long getRowsWritten() {
			return this.rowsWritten;
		}

		public @Nullable Instant getEarliestWrittenLogTime() {
			return this.earliestWrittenLogTime;
		}
	}

}
