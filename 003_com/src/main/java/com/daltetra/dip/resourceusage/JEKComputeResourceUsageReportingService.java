/*
 * Reports compute resource usage as events on the pub/sub channel: publishPubSubEvent does not
 * publish in the caller's code path but wraps the publish on the shared privileged client in a
 * Runnable and submits it to the inherited es.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.PubSubPrivilegedClient;
import com.daltetra.dip.utils.DKULogger;

/**
 * Compute Resource used reporting Service, sending events via the usual pub/sub mechanism
 */
public class JEKComputeResourceUsageReportingService extends AbstractJEKComputeResourceUsageReportingService {
    
    private final PubSubPrivilegedClient client = new PubSubPrivilegedClient();
    
    @Override
    public void publishPubSubEvent(final DSSEvent event) {
        es.submit(new Runnable() {
            @Override
            public void run() {
                client.publish(event);
            }
        });
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.usage.computeresource.jek");
}
