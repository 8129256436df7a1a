/*
 * Starts the queue handler on its own thread once Spring has injected both dependencies. It then
 * subscribes the handler to the five event names its switch dispatches. Any exception during this
 * setup is logged as fatal and not rethrown, so init completes either way.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnifiedMonitoringQueueHandlerManager {

    @Autowired private UnifiedMonitoringQueueHandler queueHandler;
    @Autowired private PubSubService pubSubService;

    @PostConstruct
    public void init() {
        try {
            new Thread(queueHandler).start();

            // A single listener is registered for all five names, and it only forwards each event
            // to the handler's addEvent. These names must match the handler's switch cases
            // exactly, or the events end up in its default branch.
            DSSEventListener<BackendEvent> eventAdder = event -> queueHandler.addEvent(event);
            pubSubService.subscribe("mes-checks-run-completed", eventAdder);
            pubSubService.subscribe("mes-checks-deleted", eventAdder);
            pubSubService.subscribe("object-change", eventAdder);
            pubSubService.subscribe("model-version-deleted", eventAdder);
            pubSubService.subscribe("mes-renamed-event", eventAdder);

        } catch (Exception e) {
            logger.fatal("UnifiedMonitoringQueueHandlerManager could not be initialized properly", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.queuehandlermanager");
}
