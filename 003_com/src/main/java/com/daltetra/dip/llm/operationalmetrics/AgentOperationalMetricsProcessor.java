/*
 * Buffers agent operational metric events in a bounded in-memory queue and periodically writes
 * them, grouped by project, to a SQLite repository, applying the saved-model and project deletions
 * queued since the previous cycle. A single-thread cycle executor runs each flush cycle. A cycle
 * is triggered by a clock-aligned timer, by the queue crossing a soft limit, or once during stop.
 * Each cycle fans out one task per project to a fixed-size pool and waits for all of them. A
 * shared lock guards the started flag, the soft-flush flag and a count of queued or running
 * cycles, and the timer uses that count to skip a tick while another cycle is pending. Events are
 * accepted only between start and stop, while deletion commands are accepted at any time and
 * applied by the next cycle that runs.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ThrottledLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Processes agent operational metrics.
 *
 * <p>Incoming events are queued in memory and flushed periodically to the SQLite repository.</p>
 *
 * <p><b>Flush cycle</b></p>
 *
 * <p>One cycle is triggered by two mechanisms: the regular flush interval or an early flush request when the raw-event queue reaches the configured soft
 * limit. During this refresh, queued raw events are flushed per project, with projects processed in parallel, also removing the metrics corresponding to the
 * saved models and projects which were deleted since the previous cycle.</p>
 *
 * <p>Note on the processing of queued deletions: the processor records saved-model deletions as pending cleanups per project, while
 * project deletions become pending cleanups for the whole project. Deleted saved models and deleted projects are then excluded from
 * the same flush cycle and removed from the SQLite repository.</p>
 *
 * <p>All flushed events of a project are persisted together
 * via {@link AgentOperationalMetricsSQLiteRepository#writeRawEventsBatch(String, List)}.</p>
 */
public class AgentOperationalMetricsProcessor {

	/**
	 * Each setting is read once in the constructor from application parameters, falling back to
	 * the paired default; the queue size and soft limit default to 10,000 and 8,000 events.
	 */
	private static final String FLUSH_INTERVAL_SECONDS_PROPERTY = "dku.llm.operationalMetrics.flushIntervalSeconds";
	private static final int DEFAULT_FLUSH_INTERVAL_SECONDS = 60;
	private static final String INGESTION_GRACE_SECONDS_PROPERTY = "dku.llm.operationalMetrics.ingestionGraceSeconds";
	private static final int DEFAULT_INGESTION_GRACE_SECONDS = 10;
	private static final String RAW_EVENTS_QUEUE_SIZE_PROPERTY = "dku.llm.operationalMetrics.rawEventsQueueSize";
	private static final int DEFAULT_RAW_EVENTS_QUEUE_SIZE = 10_000;
	private static final String RAW_EVENTS_QUEUE_SOFT_LIMIT_PROPERTY = "dku.llm.operationalMetrics.rawEventsQueueSoftLimit";
	private static final int DEFAULT_RAW_EVENTS_QUEUE_SOFT_LIMIT = 8_000;
	private static final String PROJECT_PARALLELISM_PROPERTY = "dku.llm.operationalMetrics.projectParallelism";
	private static final int DEFAULT_PROJECT_PARALLELISM = 10;
	/**
	 * Wait bound applied separately to each of the two executors during stop, so stop can block
	 * for up to about twice this value.
	 */
	private static final int SHUTDOWN_TIMEOUT_SECONDS = 15;

	private static final DKULogger logger = DKULogger.getLogger("dku.llm.agentOperationalMetricsProcessor");
	/**
	 * Used for the queue-full warning, which can fire on every dropped event, so that output is
	 * throttled over a one-minute window.
	 */
	private static final ThrottledLogger throttledLogger = ThrottledLogger.getLogger(logger, Duration.ofMinutes(1));

	private final String className = getClass().getSimpleName();
	private final Object processorStateLock = new Object();
	private final AgentOperationalMetricsSQLiteRepository sqliteRepository;
	private final TransactionService transactionService;
	private final ProjectsDAO projectsDAO;
	private final int flushIntervalSeconds;
	private final int ingestionGraceSeconds;
	private final int rawEventsQueueSize;
	private final int rawEventsQueueSoftLimit;
	private final int projectParallelism;
	/**
	 * Bounded to rawEventsQueueSize; producers add with non-blocking offer and each cycle empties
	 * it with drainTo, so events added after a drain wait for the following cycle.
	 */
	private final LinkedBlockingQueue<AgentOperationalMetricsEvent> pendingRawEvents;
	@VisibleForTesting
	final ConcurrentLinkedQueue<DeletionCommand> pendingDeleteCommands = new ConcurrentLinkedQueue<>();
	/**
	 * The three executors are created in start and nulled in stop, so a restart builds fresh ones.
	 */
	private ScheduledExecutorService tickScheduler;
	@VisibleForTesting
	ExecutorService cycleExecutor;
	@VisibleForTesting
	ExecutorService projectExecutor;
	/** Guarded by processorStateLock. */
	@VisibleForTesting
	boolean started;
	/**
	 * Keeps at most one soft-flush task queued or running; cleared when that task ends or on stop.
	 */
	private boolean softFlushRequested;
	/**
	 * Counts cycle tasks handed to cycleExecutor that have not finished, from ticks, soft flushes
	 * and the shutdown flush; every submission path decrements it in a finally block or on
	 * rejection.
	 */
	private int queuedOrRunningCycleCount;

	public AgentOperationalMetricsProcessor(AgentOperationalMetricsSQLiteRepository sqliteRepository, TransactionService transactionService,
			ProjectsDAO projectsDAO) {
		this.sqliteRepository = sqliteRepository;
		this.transactionService = transactionService;
		this.projectsDAO = projectsDAO;
		this.flushIntervalSeconds = DKUApp.getParams().getIntParam(FLUSH_INTERVAL_SECONDS_PROPERTY, DEFAULT_FLUSH_INTERVAL_SECONDS);
		this.ingestionGraceSeconds = resolveIngestionGraceSeconds();
		this.rawEventsQueueSize = DKUApp.getParams().getIntParam(RAW_EVENTS_QUEUE_SIZE_PROPERTY, DEFAULT_RAW_EVENTS_QUEUE_SIZE);
		// Depends on the queue size resolved on the line above, so these two assignments must stay
		// in this order.
		this.rawEventsQueueSoftLimit = resolveRawEventsQueueSoftLimit(rawEventsQueueSize);
		this.projectParallelism = resolveProjectParallelism();
		this.pendingRawEvents = new LinkedBlockingQueue<>(rawEventsQueueSize);
	}

	/**
	 * Starts the metric flush scheduling.
	 *
	 * <p>The initial delay aligns the next periodic flush with the clock-based interval offset by the configured
	 * ingestion grace period. This call is idempotent while the processor is already started.</p>
	 */
	public void start() {
		synchronized (processorStateLock) {
			if (started) {
				return;
			}
			// Starts from zero so the first tick is not skipped.
			queuedOrRunningCycleCount = 0;
			logger.info("Starting " + className);
			logger.infoV("Scheduling periodic flush of LLM operational metrics with flushIntervalSeconds=%d ingestionGraceSeconds=%d rawEventsQueueSize=%d "
					+ "rawEventsQueueSoftLimit=%d projectParallelism=%d",
					flushIntervalSeconds, ingestionGraceSeconds, rawEventsQueueSize, rawEventsQueueSoftLimit, projectParallelism);
			// The tick thread only decides whether to enqueue a cycle, the single cycle thread
			// runs cycles one at a time in submission order, and the pool runs up to
			// projectParallelism project tasks of one cycle at once.
			tickScheduler = DKUExecutors.newNamedSingleDaemonThreadExecutor("agent-operational-metrics-tick");
			cycleExecutor = Executors.newSingleThreadExecutor(
					new ThreadFactoryBuilder().setNameFormat("agent-operational-metrics-cycle-%d").setDaemon(true).build());
			projectExecutor = Executors.newFixedThreadPool(
					projectParallelism,
					new ThreadFactoryBuilder().setNameFormat("agent-operational-metrics-project-%d").setDaemon(true).build());
			// With a 60 s interval and 10 s grace, starting at epoch second 1,000 gives a 30 s
			// delay, so runs land at 1,030, 1,090 and so on, 10 s past each minute boundary.
			final long initialDelaySeconds = computeInitialPeriodicFlushDelaySeconds(System.currentTimeMillis() / 1_000);
			logger.infoV("First agent operational metrics periodic flush scheduled in %d seconds", initialDelaySeconds);
			tickScheduler.scheduleAtFixedRate(
					() -> {
						// Check and increment share one lock, so two ticks cannot both see zero; a
						// tick is dropped, not delayed, while any cycle, including a soft flush,
						// is queued or running.
						synchronized (processorStateLock) {
							if (!started) {
								return;
							}
							if (queuedOrRunningCycleCount != 0) {
								logger.warnV("Skipping agent operational metrics scheduled cycle because another cycle is already queued or running "
										+ "(queuedEvents=%d queuedDeleteCommands=%d)",
										pendingRawEvents.size(), pendingDeleteCommands.size());
								return;
							}
							queuedOrRunningCycleCount++;
						}
						try {
							// The tick thread only hands the cycle over, so a long cycle never
							// blocks the fixed-rate schedule.
							cycleExecutor.execute(() -> {
								try {
									runFlushCycle();
								} catch (Throwable t) {
									logger.error("Agent operational metrics periodic flush failed", t);
								} finally {
									synchronized (processorStateLock) {
										queuedOrRunningCycleCount--;
									}
								}
							});
						} catch (RejectedExecutionException e) {
							// A rejected task never runs, so the increment above is undone here;
							// otherwise the count would stay above zero and every later tick would
							// be skipped.
							synchronized (processorStateLock) {
								queuedOrRunningCycleCount--;
							}
							logger.info("Skipping agent operational metrics scheduled cycle because the cycle executor is shutting down");
						}
					},
					initialDelaySeconds,
					flushIntervalSeconds,
					TimeUnit.SECONDS);
			started = true;
		}
	}

	/**
	 * Stops the metric flush scheduling.
	 *
	 * <p>This will try to flush queued events and pending deletion one last time before stopping.
	 * The flush executor is shutdown and awaited with a timeout. Calling this method when the processor is already stopped is a no-op.</p>
	 */
	public void stop() {
		synchronized (processorStateLock) {
			if (!started) {
				return;
			}
			logger.info("Stopping " + className);
			// Cleared first so new events are dropped, pending ticks return early and no soft
			// flush is requested while executors shut down.
			started = false;
			softFlushRequested = false;
		}
		if (tickScheduler != null) {
			// Stops further ticks; a cycle already handed to cycleExecutor still runs.
			tickScheduler.shutdownNow();
		}
		if (cycleExecutor != null) {
			try {
				// Submitted before shutdown, so the final flush queues behind any cycle already
				// waiting on the single thread and drains whatever events and deletions remain.
				tryToSubmitSoftFlush();
				cycleExecutor.shutdown();
				if (!cycleExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					logger.warnV("Agent operational metrics cycle executor did not stop within %d seconds, forcing shutdown with %d queued events and %d queued command(s)",
							SHUTDOWN_TIMEOUT_SECONDS, pendingRawEvents.size(), pendingDeleteCommands.size());
					cycleExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for the agent operational metrics cycle executor to stop", e);
				cycleExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		// Shut down only after the cycle executor has finished, because the final cycle still
		// submits per-project tasks here; in the reverse order those submissions would be
		// rejected.
		if (projectExecutor != null) {
			projectExecutor.shutdown();
			try {
				if (!projectExecutor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					logger.warnV("Agent operational metrics project executor did not stop within %d seconds, forcing shutdown",
							SHUTDOWN_TIMEOUT_SECONDS);
					projectExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for the agent operational metrics project executor to stop", e);
				projectExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		// Tasks discarded by shutdownNow never reach their decrement, so the counter is reset here
		// rather than trusted.
		synchronized (processorStateLock) {
			tickScheduler = null;
			cycleExecutor = null;
			projectExecutor = null;
			queuedOrRunningCycleCount = 0;
		}
	}

	/**
	 * Called from stop after started is cleared, so unlike the tick it checks neither started nor
	 * the counter before incrementing.
	 */
	private void tryToSubmitSoftFlush() {
		synchronized (processorStateLock) {
			queuedOrRunningCycleCount++;
		}
		try {
			cycleExecutor.submit(() -> {
				try {
					runFlushCycle();
				} catch (Throwable t) {
					logger.error("Agent operational metrics shutdown flush failed", t);
				} finally {
					synchronized (processorStateLock) {
						queuedOrRunningCycleCount--;
					}
				}
			});
		} catch (RejectedExecutionException e) {
			synchronized (processorStateLock) {
				queuedOrRunningCycleCount--;
			}
			logger.info("Skipping agent operational metrics shutdown flush because the cycle executor rejected the task");
		}
	}

	/**
	 * Queues one incoming event for the next flush cycle.
	 *
	 * <p>Events are dropped if the processor is stopped or if the in-memory queue is full.</p>
	 */
	public void persistEvent(AgentOperationalMetricsEvent event) {
		synchronized (processorStateLock) {
			if (!started) {
				return;
			}
			// offer returns false instead of blocking at capacity, so the producer never waits and
			// the event is lost.
			final boolean enqueued = pendingRawEvents.offer(event);
			if (!enqueued) {
				throttledLogger.warnV("Dropping agent operational metrics event for %s/%s because the queue is full (queueSize=%d)",
						event.savedModelLoc.getProjectKey(),
						event.savedModelLoc.getId(),
						pendingRawEvents.size());
			}
			// With defaults, the event that brings the queue to 8,000 requests one early flush;
			// later events add no more requests while softFlushRequested stays set.
			if ((!enqueued) || pendingRawEvents.size() >= rawEventsQueueSoftLimit) {
				requestSoftFlushIfNeededLocked();
			}
		}
	}

	/**
	 * Only records the request; the next cycle changes the repository and drops still-queued
	 * events for this saved model.
	 */
	public void deleteMetrics(String projectKey, String savedModelId) {
		pendingDeleteCommands.offer(DeletionCommand.deleteSavedModel(projectKey, savedModelId));
	}

	public void deleteProjectMetrics(String projectKey) {
		pendingDeleteCommands.offer(DeletionCommand.deleteProject(projectKey));
	}

	/**
	 * Rounds down to a multiple of the interval, for example 1,000 with interval 60 gives 960;
	 * intervalSeconds must be non-zero.
	 */
	public long floorToIntervalBoundary(long timestampSeconds, long intervalSeconds) {
		return timestampSeconds - (timestampSeconds % intervalSeconds);
	}

	@VisibleForTesting
	long computeInitialPeriodicFlushDelaySeconds(long nowSeconds) {
		// The modulo keeps the offset inside one interval, so a 70 s grace with a 60 s interval
		// acts like 10 s.
		final long offsetSeconds = ingestionGraceSeconds % flushIntervalSeconds;
		final long nextScheduledRunSeconds = floorToIntervalBoundary(nowSeconds, flushIntervalSeconds) + offsetSeconds;
		// A candidate equal to or before now moves a full interval ahead, so for non-negative now
		// the delay is between 1 and flushIntervalSeconds: now 965 gives 5, now 970 gives 60.
		return nextScheduledRunSeconds > nowSeconds ? nextScheduledRunSeconds - nowSeconds : nextScheduledRunSeconds + flushIntervalSeconds - nowSeconds;
	}

	/**
	 * An IOException counts as the project existing, so a failed lookup does not lead
	 * processProjectFlush to remove all of that project's metrics.
	 */
	public boolean projectExists_T(String projectKey) {
		try {
			return projectsDAO.projectExists(projectKey);
		} catch (IOException e) {
			logger.warnV(e, "Failed to check whether project %s still exists, considering it exists", projectKey);
			return true;
		}
	}

	private void requestSoftFlushIfNeededLocked() {
		// Runs with processorStateLock held, from persistEvent or from a finished soft flush;
		// returns when stopped, before start, or when a soft flush is already pending.
		if (!started || cycleExecutor == null || softFlushRequested) {
			return;
		}
		softFlushRequested = true;
		logger.infoV("Queue soft limit reached for agent operational metrics, scheduling early flush (queueSize=%d softLimit=%d)",
				pendingRawEvents.size(), rawEventsQueueSoftLimit);
		queuedOrRunningCycleCount++;
		try {
			cycleExecutor.execute(() -> {
				// Stays false when the cycle throws, so the re-request below does not repeat
				// immediately after a failure.
				boolean flushCompleted = false;
				try {
					runFlushCycle();
					flushCompleted = true;
				} catch (Throwable t) {
					logger.error("Agent operational metrics soft flush failed", t);
				} finally {
					synchronized (processorStateLock) {
						queuedOrRunningCycleCount--;
						softFlushRequested = false;
						// If producers refilled the queue past the soft limit during a successful
						// cycle, another soft flush is queued at once instead of waiting for the
						// next tick.
						if (flushCompleted && started && pendingRawEvents.size() >= rawEventsQueueSoftLimit) {
							requestSoftFlushIfNeededLocked();
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// Still under the caller's lock, so the counter and flag are rolled back directly.
			queuedOrRunningCycleCount--;
			softFlushRequested = false;
			logger.info("Skipping agent operational metrics soft flush because the cycle executor is shutting down");
		}
	}

	@VisibleForTesting
	void runFlushCycle() {
		final long cycleStartTimeNanos = System.nanoTime();

		logger.info("Starting agent operational metrics cycle");
		// Deletion commands are polled before events are drained, so an event queued before its
		// saved model or project was deleted is dropped rather than written after the delete.
		final DeletionState deletionState = collectDeletionState();
		final Map<String, List<AgentOperationalMetricsEvent>> eventsByProject = collectEventsToFlushByProject(deletionState);
		// Projects with events come first in first-seen order, then projects touched only by
		// deletions.
		final List<String> projectKeysToProcessInOrder = collectProjectKeysToProcess(deletionState, eventsByProject);
		// Existence is checked once per cycle on this thread, before any project task starts.
		final Set<String> existingProjectKeys = collectExistingProjects(projectKeysToProcessInOrder);
		final List<Future<?>> futures = new ArrayList<>(projectKeysToProcessInOrder.size());
		for (String projectKey : projectKeysToProcessInOrder) {
			final List<AgentOperationalMetricsEvent> projectEvents = eventsByProject.getOrDefault(projectKey, List.of());
			// Tasks only read deletionState and existingProjectKeys, so projects can run
			// concurrently without further locking.
			futures.add(projectExecutor.submit(() -> processProjectFlush(projectKey, projectEvents, deletionState, existingProjectKeys)));
		}
		// Waiting on every future keeps the single cycle thread busy until all projects finish, so
		// the next cycle cannot start while this cycle's writes run; a failed task is logged and
		// the rest are still awaited.
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while waiting for agent operational metrics project flush tasks", e);
			} catch (ExecutionException e) {
				// Unexpected runtime failure (SQLExceptions are caught in processProjectFlush and logged there)
				logger.error("Unexpected failure in agent operational metrics project flush task", e.getCause());
			}
		}
		// Counts events handed to project tasks after filtering, whether or not their write
		// succeeded.
		final int drainedRawEventsCount = eventsByProject.values().stream().mapToInt(List::size).sum();
		final int deletedProjectsCount = deletionState.deletedProjects.size();
		final int deletedSavedModelsCount = deletionState.deletedSavedModelsByProject.values().stream()
				.mapToInt(Set::size)
				.sum();
		logger.infoV(
				"Completed agent operational metrics cycle in %d ms with drainedRawEvents=%d projectsToProcess=%d deletedProjects=%d deletedSavedModels=%d",
				TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - cycleStartTimeNanos), drainedRawEventsCount, projectKeysToProcessInOrder.size(),
				deletedProjectsCount, deletedSavedModelsCount);
	}

	private DeletionState collectDeletionState() {
		final DeletionState state = new DeletionState();
		DeletionCommand command;
		// Commands offered after the queue is seen empty wait for the next cycle.
		while ((command = pendingDeleteCommands.poll()) != null) {
			state.handle(command);
		}
		return state;
	}

	private Map<String, List<AgentOperationalMetricsEvent>> collectEventsToFlushByProject(DeletionState deletionState) {
		final List<AgentOperationalMetricsEvent> events = new ArrayList<>(pendingRawEvents.size());
		pendingRawEvents.drainTo(events);
		final Map<String, List<AgentOperationalMetricsEvent>> eventsByProject = new LinkedHashMap<>();
		if (events.isEmpty()) {
			return eventsByProject;
		}
		for (AgentOperationalMetricsEvent event : events) {
			if (deletionState.shouldDrop(event)) {
				logger.traceV("Dropping queued agent operational metrics event for %s/%s because project or saved model was deleted during the current cycle",
						event.savedModelLoc.getProjectKey(),
						event.savedModelLoc.getId());
				continue;
			}
			// Projects keep the order of their first event, and each project's list keeps arrival
			// order.
			eventsByProject.computeIfAbsent(event.savedModelLoc.getProjectKey(), ignored -> new ArrayList<>()).add(event);
		}
		return eventsByProject;
	}

	private List<String> collectProjectKeysToProcess(DeletionState deletionState, Map<String, List<AgentOperationalMetricsEvent>> eventsByProject) {
		final Set<String> projectKeys = new LinkedHashSet<>(eventsByProject.keySet());
		deletionState.collectProjectKeys(projectKeys);
		// The set merges duplicates, so a project with both events and a saved-model deletion gets
		// one task.
		return List.copyOf(projectKeys);
	}

	private Set<String> collectExistingProjects(List<String> projectKeysToProcessInOrder) {
		final Set<String> existingProjectKeys = new HashSet<>();
		// One read transaction spans all existence checks and is closed even if a check throws.
		try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
			for (String projectKey : projectKeysToProcessInOrder) {
				if (projectExists_T(projectKey)) {
					existingProjectKeys.add(projectKey);
				}
			}
		}
		return existingProjectKeys;
	}

	private void processProjectFlush(
			String projectKey,
			List<AgentOperationalMetricsEvent> projectEvents,
			DeletionState deletionState,
			Set<String> existingProjectKeys) {
		// Kept only if not deleted this cycle and still existing; otherwise all its metrics are
		// removed, which also covers projects that vanished without a queued command.
		if (!deletionState.isProjectDeleted(projectKey) && existingProjectKeys.contains(projectKey)) {
			// Saved-model deletions run before the batch write, and events for those models were
			// already filtered out.
			final Set<String> deletedSavedModelsIds = deletionState.deletedSavedModelsForProject(projectKey);
			if (!deletedSavedModelsIds.isEmpty()) {
				sqliteRepository.deleteMetrics(projectKey, deletedSavedModelsIds);
			}
			if (!projectEvents.isEmpty()) {
				try {
					sqliteRepository.writeRawEventsBatch(projectKey, projectEvents);
					logger.traceV("Flushed %d agent operational metrics raw event(s) for project %s", projectEvents.size(), projectKey);
				} catch (SQLException e) {
					logger.warnV(e, "Failed to flush %d agent operational metrics raw event(s) for project %s", projectEvents.size(), projectKey);
				}
			}
			return;
		}
		sqliteRepository.deleteProjectMetrics(projectKey);
	}

	private int resolveRawEventsQueueSoftLimit(int hardLimit) {
		// With hardLimit 10,000, a configured 8,000 stays 8,000, 12,000 becomes 10,000, and 0 or
		// -5 becomes 10,000.
		final int configuredSoftLimit = DKUApp.getParams().getIntParam(RAW_EVENTS_QUEUE_SOFT_LIMIT_PROPERTY, DEFAULT_RAW_EVENTS_QUEUE_SOFT_LIMIT);
		// Non-positive values fall back to the hard limit
		if (configuredSoftLimit <= 0) {
			return hardLimit;
		}
		if (configuredSoftLimit > hardLimit) {
			logger.infoV("Clamping raw events queue soft limit to hard limit for agent operational metrics (softLimit=%d hardLimit=%d)", configuredSoftLimit,
					hardLimit);
			return hardLimit;
		}
		return configuredSoftLimit;
	}

	@VisibleForTesting
	int resolveProjectParallelism() {
		final int configuredProjectParallelism = DKUApp.getParams().getIntParam(PROJECT_PARALLELISM_PROPERTY, DEFAULT_PROJECT_PARALLELISM);
		// newFixedThreadPool rejects a non-positive size, so the value is raised to 1, which
		// processes projects one at a time.
		if (configuredProjectParallelism <= 0) {
			logger.warnV("Invalid project parallelism for agent operational metrics, defaulting to 1 (configuredProjectParallelism=%d)",
					configuredProjectParallelism);
			return 1;
		}
		return configuredProjectParallelism;
	}

	private int resolveIngestionGraceSeconds() {
		final int configuredGraceSeconds = DKUApp.getParams().getIntParam(INGESTION_GRACE_SECONDS_PROPERTY, DEFAULT_INGESTION_GRACE_SECONDS);
		// A grace of 0 makes flushes land exactly on interval boundaries.
		if (configuredGraceSeconds < 0) {
			logger.infoV("Clamping negative ingestion grace to zero for agent operational metrics (configuredGraceSeconds=%d)", configuredGraceSeconds);
			return 0;
		}
		return configuredGraceSeconds;
	}

	/**
	 * A null savedModelId marks a whole-project deletion.
	 */
	private record DeletionCommand(String projectKey, String savedModelId) {

		private static DeletionCommand deleteProject(String projectKey) {
			return new DeletionCommand(projectKey, null);
		}

		private static DeletionCommand deleteSavedModel(String projectKey, String savedModelId) {
			return new DeletionCommand(projectKey, savedModelId);
		}
	}

	/** Mutable metric deletions resolved from pending delete commands for the current flush cycle. */
	private static final class DeletionState {
		private final Set<String> deletedProjects = new LinkedHashSet<>();
		private final Map<String, Set<String>> deletedSavedModelsByProject = new LinkedHashMap<>();

		private void handle(DeletionCommand command) {
			// A project deletion absorbs its saved-model deletions in either order:
			// deleteSavedModel(P, m1), deleteProject(P), deleteSavedModel(P, m2) leave P in
			// deletedProjects with no saved-model set, so P gets one whole-project delete.
			if (command.savedModelId() == null) {
				deletedProjects.add(command.projectKey());
				deletedSavedModelsByProject.remove(command.projectKey());
				return;
			}
			if (deletedProjects.contains(command.projectKey())) {
				return;
			}
			deletedSavedModelsByProject
					.computeIfAbsent(command.projectKey(), ignored -> new LinkedHashSet<>())
					.add(command.savedModelId());
		}

		private boolean shouldDrop(AgentOperationalMetricsEvent event) {
			final String projectKey = event.savedModelLoc.getProjectKey();
			if (deletedProjects.contains(projectKey)) {
				return true;
			}
			final Set<String> deletedSavedModels = deletedSavedModelsByProject.get(projectKey);
			return deletedSavedModels != null && deletedSavedModels.contains(event.savedModelLoc.getId());
		}

		private boolean isProjectDeleted(String projectKey) {
			return deletedProjects.contains(projectKey);
		}

		private Set<String> deletedSavedModelsForProject(String projectKey) {
			// Returns an immutable empty set when nothing was deleted, so callers must not modify
			// the result.
			return deletedSavedModelsByProject.getOrDefault(projectKey, Set.of());
		}

		private void collectProjectKeys(Set<String> projectKeys) {
			// Adds to the caller's ordered set, so deleted projects follow event projects and keys
			// already present keep their position.
			projectKeys.addAll(deletedProjects);
			projectKeys.addAll(deletedSavedModelsByProject.keySet());
		}
	}
}
