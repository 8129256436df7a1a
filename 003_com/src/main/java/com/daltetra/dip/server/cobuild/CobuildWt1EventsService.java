/*
 * Collects backend events per user login, keeps them in memory and writes them to a JSON cache
 * file about 30 seconds after the first unflushed event. The file is also written on shutdown.
 * popBatchToSend takes a user's events from memory and disk, returns at most BATCH_SIZE of them
 * and keeps the rest in memory for the next call. Every read of the file drops events older than
 * 30 days or lacking a usable timestamp. Each flush caps a user's stored events at
 * MAX_EVENTS_PER_USER by dropping the oldest. pendingByUser, pendingFlush and the file are only
 * touched while holding this instance's monitor.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.notifications.backend.CobuildBackendWt1Event;
import com.daltetra.dip.server.notifications.backend.CobuildPendingWt1Events;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.AbstractBoundedQueueHandler;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildWt1EventsService extends AbstractBoundedQueueHandler<CobuildBackendWt1Event>{
    private static final Logger logger = Logger.getLogger("dku.cobuild.wt1events");

    // J-Format: OFF
    private static final int MAX_EVENTS_PER_USER = 200;
    /**
     * Upper bound on events returned by one popBatchToSend call; anything beyond it goes back to
     * memory.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Events whose timestamp is earlier than now minus this age are removed whenever the file is
     * read.
     */
    private static final long MAX_EVENT_AGE_MS = TimeUnit.DAYS.toMillis(30);
    /**
     * Delay between the first unflushed event and the scheduled disk write.
     */
    private static final long FLUSH_DELAY_MS = 30 * 1000;

    /**
     * Result of popBatchToSend; an empty list means nothing was pending for the user or the login
     * was null.
     */
    public static class CobuildWt1EventsBatch {
        public List<CobuildBackendWt1Event> events = new ArrayList<>();
    }

    /**
     * Events received since the last successful flush, keyed by user login; cleared only after the
     * file has been written.
     */
    private final Map<String, List<CobuildBackendWt1Event>> pendingByUser = new HashMap<>();
    /**
     * The one scheduled flush, if any; a new flush is scheduled only when this is null or already
     * done.
     */
    private ScheduledFuture<?> pendingFlush;

    private final File pendingEventsFile = ApplicationConfigurator.getFile("caches/cobuild-events.json");
    /**
     * A daemon thread is used so the scheduler cannot keep the JVM alive; shutdown cancels it
     * explicitly.
     */
    private final ScheduledExecutorService flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CobuildWt1EventsFlushScheduler");
        t.setDaemon(true);
        return t;
    });

    @Autowired private PubSubService pubSub;

    public CobuildWt1EventsService() {
        super("dku.cobuild.wt1Events.queue.max", 1000, "CobuildWt1EventsQueueThread", "dku.cobuild.wt1Events");
    }

    @PostConstruct
    public void init() {
        // Published events are handed to the inherited bounded queue rather than stored directly.
        pubSub.subscribe("cobuild-wt1-event", (CobuildBackendWt1Event event) -> enqueueIgnore(event));
    }

    @PreDestroy
    public void shutdown() {
        // The pending events are written before the scheduler is stopped, so the final write
        // cannot overlap a scheduled flush.
        synchronized (this) {
            if (!pendingByUser.isEmpty()) {
                try {
                    flushPendingToDisk();
                } catch (IOException e) {
                    logger.warn("Failed to flush pending Cobuild wt1 events on shutdown", e);
                }
            }
        }
        // shutdownNow also cancels a flush that is still waiting, which is safe because pending
        // events were just written.
        flushScheduler.shutdownNow();
    }

    /**
     * Memory events are placed before disk events. For example, 30 in memory and 40 on disk give
     * 70: the first 50 (all 30 plus 20 from disk) are returned, the last 20 go back into memory
     * with a flush scheduled, and the file is rewritten without this user.
     */
    public synchronized CobuildWt1EventsBatch popBatchToSend(String userLogin) throws IOException {
        CobuildWt1EventsBatch batch = new CobuildWt1EventsBatch();

        // A null login is never a map key, because process drops such events, so there is nothing
        // to return.
        if (userLogin == null) {
            return batch;
        }

        List<CobuildBackendWt1Event> pending = pendingByUser.remove(userLogin);
        if (pending != null) {
            batch.events.addAll(pending);
        }

        // Loading the file also prunes stale events, but that pruning is persisted only if the
        // file is rewritten below.
        CobuildWt1EventsFile data = readData();
        List<CobuildBackendWt1Event> onDisk = data.eventsByUser.remove(userLogin);
        // The file is rewritten only when this user had an entry on disk; otherwise the disk
        // content is unchanged.
        boolean diskChanged = onDisk != null;
        if (onDisk != null) {
            batch.events.addAll(onDisk);
        }

        // The excess is copied into new lists so the batch and the requeued events do not share
        // one backing list; the put cannot overwrite anything because this user's entry was
        // removed above under the same lock.
        if (batch.events.size() > BATCH_SIZE) {
            List<CobuildBackendWt1Event> excess = new ArrayList<>(batch.events.subList(BATCH_SIZE, batch.events.size()));
            batch.events = new ArrayList<>(batch.events.subList(0, BATCH_SIZE));
            pendingByUser.put(userLogin, excess);
            scheduleFlushIfNeeded();
        }

        if (diskChanged) {
            JSON.prettyToFile(data, pendingEventsFile);
        }

        return batch;
    }

    @Override
    public void process(CobuildBackendWt1Event event) {
        // Events without a login are dropped, because they could never be popped by a user.
        if (event.userLogin == null) {
            return;
        }
        synchronized (this) {
            logger.info("Storing Cobuild Wt1 event: " + event);
            List<CobuildBackendWt1Event> userPending = pendingByUser.computeIfAbsent(event.userLogin, k -> new ArrayList<>());
            userPending.add(event);
            scheduleFlushIfNeeded();
        }
        // The user is notified outside the synchronized block, so the broadcast does not hold the
        // lock that the flush and pop paths use.
        WebSocketController.getInstance().broadcastToUserOnce(new CobuildPendingWt1Events(event.userLogin), event.userLogin);
    }

    private void scheduleFlushIfNeeded() {
        assert Thread.holdsLock(this);
        // Events arriving within the 30 seconds share the flush that is already waiting.
        if (pendingFlush != null && !pendingFlush.isDone()) {
            return;
        }
        pendingFlush = flushScheduler.schedule(this::flushOnSchedule, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flushOnSchedule() {
        logger.info("Flushing Cobuild Wt1 events on disk");
        synchronized (this) {
            // Clearing the handle first lets events arriving after this point schedule a fresh
            // flush. If the write fails, pendingByUser keeps its events and the next stored event
            // schedules a retry.
            pendingFlush = null;
            if (pendingByUser.isEmpty()) {
                return;
            }
            try {
                flushPendingToDisk();
            } catch (IOException e) {
                logger.warn("Failed to flush Cobuild wt1 events to disk", e);
            }
        }
    }

    /**
     * Merges memory events into the file's lists, appending them after the events already on disk.
     */
    private void flushPendingToDisk() throws IOException {
        assert Thread.holdsLock(this);
        CobuildWt1EventsFile data = readData();
        for (Map.Entry<String, List<CobuildBackendWt1Event>> entry : pendingByUser.entrySet()) {
            List<CobuildBackendWt1Event> userEvents = data.eventsByUser.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
            userEvents.addAll(entry.getValue());
            // The oldest events sit at the front, so trimming removes from index 0. For example,
            // 190 on disk plus 25 new gives 215, and 15 are removed.
            while (userEvents.size() > MAX_EVENTS_PER_USER) {
                logger.debug("Cobuild wt1 events queue is full for user " + entry.getKey() + ", dropping oldest event");
                userEvents.remove(0);
            }
        }
        JSON.prettyToFile(data, pendingEventsFile);
        // Cleared only after a successful write; an IOException leaves the events in memory.
        pendingByUser.clear();
    }

    private CobuildWt1EventsFile readData() throws IOException {
        assert Thread.holdsLock(this);
        // A missing file is treated as an empty store rather than an error.
        if (pendingEventsFile.isFile()) {
            CobuildWt1EventsFile data = JSON.parseFile(pendingEventsFile, CobuildWt1EventsFile.class);
            pruneStaleEvents(data);
            return data;
        }
        return new CobuildWt1EventsFile();
    }

    private static void pruneStaleEvents(CobuildWt1EventsFile data) {
        // Events are compared against a cutoff computed once, so a single read uses one consistent
        // threshold.
        long cutoff = System.currentTimeMillis() - MAX_EVENT_AGE_MS;
        Iterator<Map.Entry<String, List<CobuildBackendWt1Event>>> it = data.eventsByUser.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<CobuildBackendWt1Event>> entry = it.next();
            entry.getValue().removeIf(event -> isOlderThan(event, cutoff));
            // Users left with no events are removed, so the file holds no empty lists.
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * A missing timestamp, or one that cannot be parsed, counts as stale, so such events are
     * removed on the next read.
     */
    private static boolean isOlderThan(CobuildBackendWt1Event event, long cutoffMs) {
        if (event.timestamp == null) {
            return true;
        }
        try {
            return DKUDateUtils.parseISOUTC(event.timestamp) < cutoffMs;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * On-disk form of the cache: user login mapped to that user's stored events, oldest first.
     */
    private static class CobuildWt1EventsFile {
        public Map<String, List<CobuildBackendWt1Event>> eventsByUser = new HashMap<>();
    }
}
