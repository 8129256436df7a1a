/*
 * Reports compute resource usage from a CDE container by sending pub/sub events to the backend
 * over an intercom client instead of publishing them locally. publishPubSubEvent queues work on
 * the inherited executor es, wraps the event with its class name and JSON payload, and posts it to
 * the forward endpoint tagged with the DKU_EXECUTION_ID environment variable; failures are logged,
 * not rethrown. close delegates to the inherited shutdown.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.server.intercom.p.PubSubIntercomController;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * A Compute Resource Usage reporting service for CDE containers.
 */
public class CDEComputeResourceUsageReportingService extends AbstractJEKComputeResourceUsageReportingService implements AutoCloseable {

    /**
     * One client per service instance, created at construction and shared by every queued post.
     */
    private final TicketBasedIntercomAPIClient client = CDEProcessUtils.newIntercomAPIClient();
    
    @Override
    public void publishPubSubEvent(final DSSEvent event) {
        // The caller returns once the task is queued; the post runs later on es, so events posted
        // after shutdown depend on the executor's own behaviour.
        es.submit(new Runnable() {
            @Override
            public void run() {
                PubSubIntercomController.WrappedMessage wm = new PubSubIntercomController.WrappedMessage();
                wm.clazz = event.getClass().getCanonicalName();
                wm.payload = JSON.toJsonObject(event);
                try {
                    client.postObject("/tintercom/forward-pubsub-from-cde?executionId=" + System.getenv("DKU_EXECUTION_ID"), Void.class, wm);
                } catch (Exception e) {
                    logger.warn("Failed to forward pubsub message", e);
                }
            }
        });
    }
    
    @Override
    public void close() {
        shutdown();
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.usage.computeresource.cde");
}
