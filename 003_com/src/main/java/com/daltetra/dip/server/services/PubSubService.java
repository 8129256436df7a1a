package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.BackendStartedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DebounceExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * Publishes BackendStartedEvent each time the root Spring context is refreshed.
 */
@Service
public class PubSubService extends DkuPubSubService implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * Calls logNotification for each of these event names when the service is constructed.
     */
    public PubSubService() {
        logNotification("job-state-change");
        logNotification("continuous-activity-state-change");
        logNotification("dataset-change");
        logNotification("datasets-list-changed");
    }

    /**
     * Publishes the event once the write transaction attached to this thread commits, so listeners
     * only see committed changes; nothing is published if it rolls back. Must run inside one.
     */
    public void publishAfterTransaction(DSSEvent event) {
        TransactionContext.retrieveWrite().onPostCommit(() -> publish(event));
    }

    /**
     * Same as publishAfterTransaction, but events given the same key within debounceDelayMs of
     * each other are merged: only the last one is published, debounceDelayMs after it.
     */
    public void publishAfterTransactionWithDebounce(String key, DSSEvent event, int debounceDelayMs) {
        TransactionContext.retrieveWrite().onPostCommit(() -> debounceExecutors
                .computeIfAbsent(debounceDelayMs, delay -> new DebounceExecutor("PubSub-" + delay, delay))
                .addAction(key, () -> publish(event)));
    }

    /** One executor per debounce delay, created on first use */
    private final Map<Integer, DebounceExecutor> debounceExecutors = new ConcurrentHashMap<>();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Only react to the refresh of the root context, not of child contexts
        if(contextRefreshedEvent.getApplicationContext().getParent()==null){
            publish(new BackendStartedEvent());
        }
    }

}
