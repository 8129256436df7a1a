package com.daltetra.dip.futures;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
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
 * A class to avoid double spawning of the same long running process. Can be used for any process that could take a long time to finish.
 */
@Service
public class FutureHistoryService {

    /**
     * Also the delay before the first cleanup run.
     */
    private static final int REGISTRY_CLEANUP_PERIOD_MN = 2;
    // nr minutes for which an item in the registry is guaranteed to live after being accessed
    public static final String REGISTRY_ACCESS_TIMEOUT_KEY = "dku.futureHistoryService.registry.access.timeout.minutes";
    private static final int REGISTRY_ACCESS_TIMEOUT_IN_MINUTES = 5;

    /**
     * Read once at construction; defaults to 5 minutes.
     */
    private final int registryAccessTimeout = DKUApp.getParams()
            .getIntParam(REGISTRY_ACCESS_TIMEOUT_KEY, REGISTRY_ACCESS_TIMEOUT_IN_MINUTES);

    /**
     * Sorted map so prefix lookups can use subMap ranges.
     */
    private final ConcurrentSkipListMap<String, FutureHistoryItem> itemsRegistry = new ConcurrentSkipListMap<>();

    @PostConstruct
    public void postConstruct() {
        logger.infoV("Scheduling periodic cleanup of Future History Service registry every %d minutes", REGISTRY_CLEANUP_PERIOD_MN);
        DKUExecutors.newNamedSingleDaemonThreadExecutor("FutureHistoryService-cleanup")
                .scheduleWithFixedDelay(this::cleanup, 2, REGISTRY_CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
    }

    /**
     * An item is removed only when it has not been accessed for longer than the timeout and is
     * finished after a fresh update; unfinished items stay however old. Throwables are caught
     * because an exception would cancel later scheduled runs.
     */
    void cleanup() {
        try {
            if (itemsRegistry.isEmpty()) {
                return;
            }
            logger.infoV("Running cache cleanup on Future History Service registry. Registered futures=%d, access ttl=%d minutes", itemsRegistry.size(), registryAccessTimeout);
            final AtomicInteger removed = new AtomicInteger(0);
            // For example, 5 minutes gives 300000 ms.
            long registryAccessTimeoutInMs = registryAccessTimeout * 60 * 1000L;
            // computeIfPresent per key keeps a concurrent removal effective and applies the update
            // and decision atomically for that key.
            itemsRegistry
                    .keySet()
                    .forEach(key -> itemsRegistry.computeIfPresent(key, (name, item) -> {
                        // prolong existence of an item if item is still being polled asynchronously or recently accessed
                        long notAccessedFor = System.currentTimeMillis() - item.lastAccessed;
                        if (notAccessedFor > registryAccessTimeoutInMs) {
                            // some time passed since the item was last polled - check again if still alive, remove item
                            // from registry only if finished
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
                    }));
            logger.infoV("Cache cleanup done on Future History Service registry. Cleaned items=%d, remaining items=%d", removed.get(), itemsRegistry.size());
        } catch (Throwable t) {
            logger.warn("Cleanup on Future History Service registry failed", t);
        }
    }

    public static class FutureHistoryItem {

        // the same object will be used to refresh the status of the future, so we keep track of
        // last time it was accessed to decide when to drop it from the registry
        volatile long lastAccessed;

        public Map<String, String> context = new HashMap<>();
        public String name;
        public String jobId;

        // Once the future has finished execution its result is stored alongside our item instead of asking it from backend.
        public SerializedError storedError;
        public FutureResponse<?> lastResponse;

        public FutureHistoryItem() {
            this.lastAccessed = System.currentTimeMillis();
        }

        /**
         * Polls the future only while not finished. Any throwable is stored as the error, which
         * itself marks the item finished, so polling stops.
         */
        public synchronized void update() {
            if (!finished()) {
                // the job is not finished yet, so we have to poll the actual status
                try {
                    lastResponse = SpringUtils.getBean(FutureService.class).getUpdate(jobId);
                } catch (Throwable t) {
                    storedError = new SerializedError(t, true);
                }
            }
        }

        /**
         * Finished when a response carries a result or an error was stored.
         */
        public boolean finished() {
            return (lastResponse != null && lastResponse.hasResult) || storedError != null;
        }
    }

    // creates history entry and adds it to the registry.
    public void register(String name, FutureResponse<?> initialResponse, String... context) {
        // Never replaces a running item with the same name.
        register(name, initialResponse, false, context);
    }

    // creates history entry and adds it to the registry.
    public void register(String name, FutureResponse<?> initialResponse, boolean alwaysReplace, String... context) {
        // use a single item object shared by both register->complete operations so that we keep track of unresolved items hanging for too long
        FutureHistoryItem fhi = new FutureHistoryItem();
        fhi.name = name;
        fhi.jobId = initialResponse.jobId;
        fhi.lastResponse = initialResponse;
        // Context is read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < context.length; i += 2) {
            fhi.context.put(context[i], context[i + 1]);
        }
        // compute makes the check and replacement atomic per name; when the lambda throws, the
        // existing item stays registered.
        itemsRegistry.compute(name, (key, existing)-> {
            if (existing != null) {
                // to check if there is an existing future with a given name we need to update it
                existing.update();
                if (alwaysReplace || existing.finished()) {
                    // the existing item is finished, or replacement was requested
                    logger.infoV("Registering future with history: %s -> %s, replacing existing %s item (%s)", name, fhi.jobId, (existing.finished() ? "finished" : "running"), existing.jobId);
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
        List<FutureHistoryItem> matching = itemsRegistry.subMap(prefix, prefix + Character.MAX_VALUE).values().stream().toList();
        logger.traceV("Found %d items matching prefix %s", matching.size(), prefix);
        for (FutureHistoryItem item : matching) {
            item.lastAccessed = System.currentTimeMillis();
            item.update();
        }
        return matching;
    }

    /**
     * The name is used as a prefix, so "job" also matches "job2" and then fails as ambiguous.
     */
    public FutureHistoryItem getSingleByPrefix(String name) {
        Validate.notNull(name);
        List<FutureHistoryItem> matching = getAllByPrefix(name);
        if (matching.isEmpty()) {
            throw ErrorContext.iae("No future matching name " + name);
        } else if (matching.size() > 1) {
            throw ErrorContext.iae("Multiple futures matching name " + name);
        } else {
            return matching.get(0);
        }
    }

    /**
     * Removes every item whose name starts with prefix.
     */
    public void removeWithPrefix(String prefix) {
        itemsRegistry.subMap(prefix, prefix + Character.MAX_VALUE).clear();
    }

    public FutureHistoryItem getExactMatchOrNull(String name) {
        Validate.notNull(name);
        FutureHistoryItem item = itemsRegistry.get(name);
        if (item != null) {
            logger.traceV("Found item with name %s", name);
            item.lastAccessed = System.currentTimeMillis();
            item.update();
        }
        return item;
    }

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

    public void removeExactMatch(String name) {
        itemsRegistry.remove(name);
    }

    /**
     * Wait for the future to finish, returning the final response directly instead of a handle
     */
    public <T> FutureResponse<T> waitForFinalResponse(String name) throws Exception {
        // Poll delay grows by 25 ms per round: 25, 50, 75 and so on, capped at 500 ms. There is no
        // overall time limit.
        int delay = 25;
        FutureHistoryItem fhi;
        do {
            Thread.sleep(delay);
            delay = Math.min(delay + 25, 500);
            fhi = getExactMatchOrNull(name);
            if (fhi == null) {
                // The future could have been removed from the registry, e.g. by the periodic cleanup
                return null;
            }
        } while (!fhi.finished());
        // When finished through a stored error, the error is raised instead of returning a response.
        if (fhi.storedError != null) {
            throw new APIError.SerializedErrorException(fhi.storedError);
        }
        return (FutureResponse<T>) fhi.lastResponse;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.futures.history");
}
