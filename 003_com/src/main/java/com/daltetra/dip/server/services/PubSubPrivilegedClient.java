/*
 * Publishes an event by posting it to the local backend's privileged pubsub endpoint as the form
 * field "message", holding JSON with the event's canonical class name and its JSON payload.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.server.intercom.p.PubSubIntercomController;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class PubSubPrivilegedClient {
    public void publish(DSSEvent e) {
        try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
            PubSubIntercomController.WrappedMessage message = new PubSubIntercomController.WrappedMessage();
            message.clazz = e.getClass().getCanonicalName();
            message.payload = JSON.toJsonObject(e);
            try {
                // A failed post is only logged as a warning, so publishing never throws for it;
                // errors while building the client or serializing the event are outside this try
                // and do propagate.
                apiClient.postFormToStringV("/dip/api/pintercom/pubsub/publish", "message", JSON.json(message));
            } catch (Exception ex) {
                logger.warn("Failed to publish pubsub message", ex);
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.pubsub.client");
}
