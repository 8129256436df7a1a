/*
 * Bridges pub/sub usage lifecycle events to the backend reporting service: at startup it
 * subscribes to the start, update and complete topics and passes each event's usage to the
 * matching report method.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.notifications.NotificationsRouter;
import com.daltetra.dip.server.services.PubSubService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputeResourceUsageNotificationsRouter implements NotificationsRouter {

    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private BackendComputeResourceUsageReportingService backendService;

    @Override
    @PostConstruct
    public void init() {
        // Each handler casts to the event class for its topic, so a different event type published
        // on that topic would fail the cast.
        pubSub.subscribe("compute-resource-usage-start", event -> {
            ComputeResourceUsageStartEvent evt = (ComputeResourceUsageStartEvent) event;
            backendService.reportStart(evt.cru);
        });
        pubSub.subscribe("compute-resource-usage-update", event -> {
            ComputeResourceUsageUpdateEvent evt = (ComputeResourceUsageUpdateEvent) event;
            backendService.reportUpdate(evt.cru);
        });
        // Completion goes through reportComplete, which also feeds aggregation when enabled.
        pubSub.subscribe("compute-resource-usage-complete", event -> {
            ComputeResourceUsageCompleteEvent evt = (ComputeResourceUsageCompleteEvent) event;
            backendService.reportComplete(evt.cru);
        });
    }
    
}
