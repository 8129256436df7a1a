/*
 * Routes "cobuild-frontend-update" events to the first injected handler that accepts them. Events
 * missing a project key or conversation id are dropped with a warning, as are events no handler
 * accepts. A handler failure is logged and answered with an error payload on a
 * CobuildStreamUpdateEvent for the same project, user and conversation. init carries no
 * @PostConstruct; CobuildFrontendNotificationsRouter calls it.
 */
package com.daltetra.dip.notifications;

import com.daltetra.dip.notifications.cobuild.handlers.frontend.CobuildFrontendEventHandler;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CobuildFromFrontendNotificationsRouter
        implements NotificationsRouter {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.from-frontend.notifications");
    private final PubSubService pubSub;
    /**
     * The order of this list is the dispatch priority, since only the first handler whose
     * canHandle returns true runs.
     */
    private final List<CobuildFrontendEventHandler<?>> handlers;


    public CobuildFromFrontendNotificationsRouter(PubSubService pubSub, List<CobuildFrontendEventHandler<?>> handlers) {
        this.pubSub = pubSub;
        this.handlers = handlers;
    }

    @Override
    public void init() {
        DSSEventListener<CobuildFrontendUpdateEvent> fromFrontend = evt -> {
            // Both values are checked first because the error reply below is addressed with them.
            if (evt.getProjectKey() == null || evt.getConversationId() == null) {
                logger.warn("Ignoring invalid Cobuild frontend update");
                return;
            }

            CobuildFrontendEventHandler<?> handler = handlers.stream()
                .filter(h -> h.canHandle(evt))
                .findFirst()
                .orElse(null);
            if (handler == null) {
                logger.warn("Ignoring unsupported Cobuild frontend event=" + evt.getName());
                return;
            }
            try {
                handler.handle(evt);
            } catch (Exception e) {
                logger.warn("Failed to handle Cobuild frontend event=" + evt.getName(), e);
                CobuildBackendToFrontendPayload.ErrorPayload error = new CobuildBackendToFrontendPayload.ErrorPayload();
                // A blank or null exception message falls back to a generic text, so the frontend
                // always receives a non-empty message.
                error.message = StringUtils.defaultIfBlank(e.getMessage(), "Unexpected Cobuild error");
                pubSub.publish(new CobuildStreamUpdateEvent(evt.getProjectKey(), evt.getUserLogin(), evt.getConversationId(), error));
            }
        };

        pubSub.subscribe("cobuild-frontend-update", fromFrontend);
    }
}
