/*
 * Subscribes to "cobuild-stream-update" and hands each event to the first injected handler whose
 * canHandle accepts it. Events with a null payload, or that no handler accepts, are dropped with a
 * warning. The error payloads the from-frontend router publishes are CobuildStreamUpdateEvents as
 * well. Handler exceptions are only logged here; nothing is sent back.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.notifications.cobuild.handlers.aiserver.CobuildStreamEventHandler;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CobuildToFrontendNotificationsRouter implements NotificationsRouter {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.to-frontend.notifications");
    private final PubSubService pubSub;
    private final List<CobuildStreamEventHandler<?>> handlers;

    public CobuildToFrontendNotificationsRouter(PubSubService pubSub, List<CobuildStreamEventHandler<?>> handlers) {
        this.pubSub = pubSub;
        this.handlers = handlers;
    }

    @Override
    public void init() {
        DSSEventListener<CobuildStreamUpdateEvent> toFrontEndFromAi = evt -> {
            CobuildBackendToFrontendPayload payload = evt.getPayload();
            if (payload == null) {
                logger.warn("Ignoring Cobuild stream update with empty payload");
                return;
            }
            // The type is used only in log lines; handlers decide from the whole event.
            String type = payload.getType();
            logger.info("Cobuild frontend notifications forwarding type=" + type);
            CobuildStreamEventHandler<?> handler = handlers.stream()
                .filter(h -> h.canHandle(evt))
                .findFirst()
                .orElse(null);
            if (handler == null) {
                logger.warn("Ignoring unsupported Cobuild stream payload type=" + type + ": " + payload);
                return;
            }
            try {
                handler.handle(evt);
            } catch (Exception e) {
                // The exception is swallowed so one failing payload does not propagate out of the
                // listener.
                logger.warn("Failed to handle Cobuild stream payload type=" + type, e);
            }
        };

        this.pubSub.subscribe("cobuild-stream-update", toFrontEndFromAi);
    }

}
