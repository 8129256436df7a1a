package com.daltetra.dip.futures;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;

/**
 * This service monitors local futures and stores their info for a long time to keep track of them throughout the
 * user's navigation.
 */
@Service
public class FutureHistoryService {

	private static final int REGISTRY_CLEANUP_PERIOD_MN = 2; // every two minutes we clean our registry...
	public static final String REGISTRY_ACCESS_TIMEOUT_KEY = "dku.futureHistoryService.registry.access.timeout.minutes";
	private static final int REGISTRY_ACCESS_TIMEOUT_IN_MINUTES = 5; // 5 minutes: note that we cannot promise this since we *re*update our items upon access, wich pushes the timeout pretty far in the case of a consistently polled job
	private final int registryAccessTimeout = DKUApp.getParams().getIntParam(REGISTRY_ACCESS_TIMEOUT_KEY, 5);
	private final ConcurrentSkipListMap<String, FutureHistoryItem> itemsRegistry = new ConcurrentSkipListMap<>();

	@PostConstruct
	public void postConstruct() {
		logger.infoV("Scheduling periodic cleanup of Future History Service registry every %d minutes", REGISTRY_CLEANUP_PERIOD_MN);
		DKUExecutors.newNamedSingleDaemonThreadExecutor("FutureHistoryService-cleanup").scheduleWithFixedDelay(this::cleanup, REGISTRY_CLEANUP_PERIOD_MN, REGISTRY_CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
	}

	void cleanup() {
		try {
			if(itemsRegistry.isEmpty()) return;

			logger.infoV("Running cache cleanup on Future History Service registry. Registered futures=%d, access ttl=%d minutes", itemsRegistry.size(), registryAccessTimeout);
			AtomicInteger removed = new AtomicInteger(0);

			// Widened to long by the 1000L factor, e.g. the default of 5 minutes gives 5 * 60 *
			// 1000 = 300000 ms.
			long registryAccessTimeoutInMs = (registryAccessTimeout * 60 * 1000L);
			itemsRegistry.keySet().forEach(key -> {
				// Going through computeIfPresent makes each check-and-remove atomic with a
				// concurrent register() or putIfAbsent() on the same key; returning null removes
				// the entry.
				itemsRegistry.computeIfPresent(key, (k, item) -> {
					long notAccessedFor = System.currentTimeMillis() - item.lastAccessed;
					if (notAccessedFor > registryAccessTimeoutInMs) {
						// Refreshes the status first, so an item that finished since its last poll
						// can go now, while a still running item is kept however old it is.
						item.update();
						if (item.finished()) {
							logger.infoV("Removing history item %s not accessed for %d ms", item.name, notAccessedFor);
							removed.incrementAndGet();
							return null;
						} else {
							return item;
						}
					} else {
						return item;
					}
				});
			});

			logger.infoV("Cache cleanup done on Future History Service registry. Cleaned items=%d, remaining items=%d", removed.get(), itemsRegistry.size());
		} catch (Throwable t) {
			logger.warn("Cleanup on Future History Service registry failed", t);
		}
	}

	public static class FutureHistoryItem {
		volatile long lastAccessed = System.currentTimeMillis();
		public Map<String, String> context = new HashMap<>();
		public String name;
		public String jobId;
		public volatile SerializedError storedError;
		public volatile FutureResponse<?> lastResponse;
		private transient HistoryFutureThread<?> localThread;

		public synchronized void update() {
			if(!finished()) {
				if(localThread != null) {
					lastResponse = buildLocalResponse(localThread, false);
				} else {
					try {
						lastResponse = SpringUtils.getBean(FutureService.class).getUpdate(jobId);
					} catch(Throwable t) {
						storedError = new SerializedError(t, true);
					}
				}
			}
		}

		public synchronized HistoryFutureThread<?> getLocalThread() {
			return localThread;
		}

		/**
		 * Not synchronized; it relies on the two volatile fields.
		 */
		public boolean finished() {
			return (lastResponse != null && lastResponse.hasResult) || storedError != null;
		}

		synchronized void finishLocalFuture(HistoryFutureThread<?> thread) {
			try {
				Throwable failure = thread.storedException != null ? thread.storedException : thread.storedError;
				// an aborted thread is not considered a failure
				storedError = thread.aborted || failure == null ? null : new SerializedError(failure, true);
				lastResponse = buildLocalResponse(thread, true);
				// just in case...
				if(storedError != null) lastResponse.hasResult = false;
			} catch (Throwable failure) {
				// just in case something messes up... we want to avoid leaked unfinished and potentially unaborted but logically completed threads
				storedError = new SerializedError(failure, true);
			} finally {
				// After this the item is always finished(): either storedError is set or
				// lastResponse is terminal. The access time restarts so the result outlives the
				// cleanup timeout.
				localThread = null;
				lastAccessed = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The future thread, but registered with an attached {@link FutureHistoryItem} when a history key is passed to the
	 * {@link FutureHistoryService} which wraps around this interface.
	 * <p>
	 * You should NEVER CALL .start() on this thread and should let the FutureHistoryService start it for you, to make
	 * sure it is attached to the proper FutureHistoryItem.
	 */
	public abstract static class HistoryFutureThread<T> extends SimpleFutureThread<T> {

		private FutureHistoryItem historyItem;

		protected HistoryFutureThread(AuthCtx owner) {
			super(owner);
		}

		private void attachToHistory(FutureHistoryItem item) {
			// A thread can be attached to only one item and only before it is started.
			if(getState() == State.NEW && historyItem == null) {
				this.historyItem = item;
			} else {
				throw new IllegalStateException("A history future can only be started once");
			}
		}

		@Override
		public final void run() {
			try {
				super.run();
			} catch (Throwable e) {
				if(this.storedException == null && this.storedError == null) {
					if(e instanceof Error) {
						this.storedError = (Error) e;
					} else {
						this.storedException = (Exception) e;
					}
				}
				logger.warn("History future cleanup failed", e);
			} finally {
				// Nested so historyItem is cleared even when finishLocalFuture throws.
				try {
					if(historyItem != null) {
						historyItem.finishLocalFuture(this);
					}
				} finally {
					historyItem = null;
				}
			}
		}
	}

	/**
	 * Starts a thread locally and makes sure it will be accessible via the registry of the {@link FutureHistoryService}.
	 *
	 * Note that for now, this bypasses the FutureWaiterService.
	 */
	public <T> FutureResponse<T> startLocalFuture(String name, HistoryFutureThread<T> thread) {
		Validate.notNull(name);
		Validate.notNull(thread);

		TransactionContext.assertNoAttachedTransaction();

		FutureHistoryItem item = new FutureHistoryItem();
		item.name = name;
		item.jobId = thread.jobId;

		// we synchronize after creating the item which will not be added (let's say a previous one, running with the
		// same key is still running. In this case, if we had synchronized before, we would be waiting for too long
		synchronized (item) {
			FutureResponse<T> initialResponse = buildLocalResponse(thread, false);
			item.lastResponse = initialResponse;
			// Any existing entry, even a finished one, blocks the name until it is removed or
			// cleaned up.
			if (itemsRegistry.putIfAbsent(name, item) != null) {
				throw ErrorContext.iae("A future with history named " + name + " is already registered");
			}
			try {
				thread.attachToHistory(item);
				// Set before start(): finishLocalFuture needs this same lock, so the thread's
				// final null always lands after this assignment.
				item.localThread = thread;
				thread.start();
			} catch (RuntimeException | Error e) {
				item.storedError = new SerializedError(e, true);
				item.localThread = null;
				throw e;
			}
			return initialResponse;
		}
	}

	private static <T> FutureResponse<T> buildLocalResponse(HistoryFutureThread<T> thread, boolean terminal) {
		FutureResponse<T> response = new FutureResponse<>();
		response.alive = !terminal;
		response.hasResult = terminal;
		response.jobId = thread.jobId;
		response.payload = thread.getPayload();
		response.jobDisplayName = response.payload == null ? null : response.payload.displayName;
		response.progress = thread.getProgressSnapshot();
		response.log = thread.getLog();
		response.aborted = thread.aborted;
		response.abortable = thread.abortable();
		response.startTime = thread.creationTime;
		// While running, finishTime is 0 and the current time is used, e.g. created at 1000, now
		// 4000 gives 3000 ms.
		response.runningTime = (thread.finishTime > 0 ? thread.finishTime : System.currentTimeMillis()) - thread.creationTime;
		response.tenantId = thread.tenantId;
		response.owner = thread.getOwnerIdentifier();
		// gather port used during this process
		response.fekPort = thread.getUsedFekPort();
		if (terminal) {
			response.result = thread.getResult();
		}
		return response;
	}

	public void abort(String name, AuthCtx user) {
		FutureHistoryItem item = getExactMatchOrNull(name);
		if (item == null) {
			throw ErrorContext.iae("Future history item not found: " + name);
		}
		abort(item, user);
	}

	public void abort(FutureHistoryItem item, AuthCtx user) {
		TransactionContext.assertNoAttachedTransaction();
		HistoryFutureThread<?> thread;
		String jobId;
		// Only the reads are locked; aborting outside the lock lets the local thread take the same
		// lock in finishLocalFuture while it stops.
		synchronized (item) {
			if(item.finished()) {
				return;
			}
			thread = item.localThread;
			jobId = item.jobId;
		}
		if(thread != null) {
			logger.infoV("Aborting history future %s (%s) as %s", item.name, thread.jobId, user.getIdentifier());
			thread.abort();
		} else {
			SpringUtils.getBean(FutureService.class).abort(jobId, user);
		}
	}

	/**
	 * Register a FutureResponse given the name to register it under (which must be unique)
	 * The FutureResponse will then be updated.
	 */
	@Deprecated
	public void register(String name, FutureResponse<?> initialResponse, String... context) {
		register(name, initialResponse, false, context);
	}

	@Deprecated
	public void register(String name, FutureResponse<?> initialResponse, boolean alwaysReplace, String... context) {
		FutureHistoryItem fhi = new FutureHistoryItem();
		fhi.name = name;
		fhi.jobId = initialResponse.jobId;
		fhi.lastResponse = initialResponse;
		// Context is read as key/value pairs, so its length must be even.
		for (int i = 0; i < context.length; i += 2) {
			fhi.context.put(context[i], context[i + 1]);
		}
		// An exception thrown inside compute leaves the existing mapping unchanged.
		itemsRegistry.compute(name, (key, existing) -> {
			if (existing != null) {
				existing.update();
				if (alwaysReplace || existing.finished()) {
					logger.infoV("Registering future with history: %s -> %s, replacing existing %s item (%s)", name, fhi.jobId, existing.finished() ? "finished" : "running", existing.jobId);
				} else {
					throw ErrorContext.iae("A future with history named " + name + " is already in progress (jobId: " + existing.jobId + ")");
				}
			} else {
				logger.infoV("Registering new future with history: %s -> %s", name, fhi.jobId);
			}
			return fhi;
		});
	}

	public List<FutureHistoryItem> getAllByPrefix(String prefix) {
		Validate.notNull(prefix);
		// Covers every key starting with the prefix. The list is a snapshot, and each access
		// pushes back the item's cleanup.
		List<FutureHistoryItem> matching = itemsRegistry.subMap(prefix, prefix + Character.MAX_VALUE).values().stream().toList();
		logger.traceV("Found %d items matching prefix %s", matching.size(), prefix);
		for (FutureHistoryItem item: matching) {
			item.lastAccessed = System.currentTimeMillis();
			// ensure we do update after access, even in the case where a parent item is being fetched more than once
			item.update();
		}
		return matching;
	}

	public FutureHistoryItem getSingleByPrefix(String name) {
		Validate.notNull(name);
		// Note that when getting several items, we are already making sure we update them all
		List<FutureHistoryItem> matching = getAllByPrefix(name);
		if (matching.isEmpty()) {
			throw ErrorContext.iae("No future matching name " + name);
		} else if (matching.size() > 1) {
			throw ErrorContext.iae("Multiple futures matching name " + name);
		}
		return matching.get(0);
	}

	public void removeWithPrefix(String prefix) {
		itemsRegistry.subMap(prefix, prefix + Character.MAX_VALUE).clear();
	}
	public FutureHistoryItem getExactMatchOrNull(String name) {
		Validate.notNull(name);
		FutureHistoryItem item = itemsRegistry.get(name);
		if(item != null) {
			logger.traceV("Found item with name %s", name);
			item.lastAccessed = System.currentTimeMillis();
			item.update();
		}
		return item;
	}

	public void removeExactMatch(String name) {
		itemsRegistry.remove(name);
	}

	public <T> FutureResponse<T> waitForFinalResponse(String name) throws Exception {
		// Polls after 25, 50, 75... ms, capped at 500 ms. There is no overall time limit, and each
		// poll refreshes the access time, so cleanup never removes the item while it is waited on.
		int delay = 25;
		while (true) {
			Thread.sleep(delay);
			delay = Math.min(delay + 25, 500);
			FutureHistoryItem fhi = getExactMatchOrNull(name);
			if (fhi == null) {
				// we got cleaned up during our waiting
				return null;
			}
			if (fhi.finished()) {
				// When the item finished with a stored error, the error is raised instead of
				// returning a response.
				if (fhi.storedError != null) {
					throw new APIError.SerializedErrorException(fhi.storedError);
				}
				return (FutureResponse<T>) fhi.lastResponse;
			}
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.futures.history");

	/**
	 * Linear scan; refreshes the access time but, unlike the name lookups, does not poll.
	 */
	public FutureHistoryItem getByJobIdOrNull(String jobId) {
		Validate.notNull(jobId);

		for (FutureHistoryItem item : itemsRegistry.values()) {
			if (jobId.equals(item.jobId)) {
				item.lastAccessed = System.currentTimeMillis();
				return item;
			}
		}

		return null;
	}

	/**
	 * Ignored if the item is no longer registered. Any stored error is cleared so the final
	 * response decides the outcome.
	 */
	public void complete(String name, FutureResponse<?> finalResponse) {
		Validate.notNull(name);
		Validate.notNull(finalResponse);
		itemsRegistry.computeIfPresent(name, (key, item) -> {
			// by checking if present we ensure an item hasn't been deleted in the meanwhile
			item.lastAccessed = System.currentTimeMillis();
			item.lastResponse = finalResponse;
			item.storedError = null;
			return item;
		});
	}

	/**
	 * Ignored if the item is no longer registered; the last response is kept.
	 */
	public void fail(String name, SerializedError error) {
		Validate.notNull(name);
		Validate.notNull(error);
		itemsRegistry.computeIfPresent(name, (key, item) -> {
			// by checking if present we ensure an item hasn't been deleted in the meanwhile
			item.lastAccessed = System.currentTimeMillis();
			item.storedError = error;
			return item;
		});
	}

}
