package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.backend.BackendStartedEvent;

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

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Only react to the refresh of the root context, not of child contexts
        if(contextRefreshedEvent.getApplicationContext().getParent()==null){
            publish(new BackendStartedEvent());
        }
    }

}
