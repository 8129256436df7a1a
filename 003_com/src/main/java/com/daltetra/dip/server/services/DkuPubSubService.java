package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * In-process publish/subscribe of the backend events. Listeners subscribe to an event name and
 * receive, in the publishing thread, every event published under that name; commit events alone
 * are delivered on the pub-sub's own thread, in their order. A failing listener is logged and does
 * not stop the others.
 */
public abstract class DkuPubSubService implements IPubSubService {
    private final Map<String, List<DSSEventListener<? extends DSSEvent>>> listeners = new ConcurrentHashMap<>();
    private final Set<String> loggedNotifications = ConcurrentHashMap.newKeySet();
    private final Map<String, ScheduledFuture<?>> debounced = new ConcurrentHashMap<>();
    private final ExecutorService commitsDelivery = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pubsub-commits");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService debounceExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pubsub-debounce");
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T extends DSSEvent> boolean subscribe(String eventId, DSSEventListener<T> listener) {
        listeners.computeIfAbsent(eventId, k -> new CopyOnWriteArrayList<>()).add(listener);
        return true;
    }

    @Override
    public boolean unsubscribe(String eventId, DSSEventListener<? extends DSSEvent> listener) {
        List<DSSEventListener<? extends DSSEvent>> l = listeners.get(eventId);
        return l != null && l.remove(listener);
    }

    /**
     * Publications of events of this name are logged.
     */
    public void logNotification(String eventName) {
        loggedNotifications.add(eventName);
    }

    public void publish(DSSEvent event) {
        String name = event.getName();
        if (loggedNotifications.contains(name)) {
            logger.info("Publishing " + name);
        }
        List<DSSEventListener<? extends DSSEvent>> l = listeners.get(name);
        if (l == null) return;
        if (CommitEvent.NAME.equals(name)) {
            // The git managers publish it while the commit holds the transactions' lock, and its
            // listeners open read transactions of their own: they run once the commit is over.
            commitsDelivery.execute(() -> deliver(name, event, l));
        } else {
            deliver(name, event, l);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(String name, DSSEvent event, List<DSSEventListener<? extends DSSEvent>> l) {
        for (DSSEventListener<? extends DSSEvent> listener : l) {
            try {
                ((DSSEventListener<DSSEvent>) listener).on(event);
            } catch (Exception e) {
                logger.error("Listener failed on event " + name, e);
            }
        }
    }

    /**
     * Publishes the event once no other event was published under the same key for the given
     * delay: a burst of events under one key gives a single publication, of the last event.
     */
    public void publishWithDebounce(String key, DSSEvent event, long delayMillis) {
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = debounceExecutor.schedule(() -> {
            ScheduledFuture<?> own = self[0];
            if (own != null) {
                debounced.remove(key, own);
            }
            publish(event);
        }, delayMillis, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = debounced.put(key, self[0]);
        if (previous != null) {
            previous.cancel(false);
        }
    }

    /**
     * As publishWithDebounce, once the write transaction attached to this thread commits. Must
     * run inside one.
     */
    public void publishAfterTransactionWithDebounce(String key, DSSEvent event, long delayMillis) {
        TransactionContext.retrieveWrite().onPostCommit(() -> publishWithDebounce(key, event, delayMillis));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.pubsub");
}
