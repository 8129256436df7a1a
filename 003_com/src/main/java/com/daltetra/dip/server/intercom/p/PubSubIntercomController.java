/*
 * Republishes events sent by another process onto the local PubSubService. The message JSON
 * carries a class name and a JSON payload. The payload is deserialized into that DSSEvent subclass
 * and then published.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PubSubIntercomController extends DIPInternalControllerBase {

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private SharedSecretAuthService authService;

    /**
     * Envelope for one event: clazz holds a class name and payload holds the event fields, kept as
     * a JsonObject until the target class is known.
     */
    public static class WrappedMessage {
        public String clazz;
        public JsonObject payload;
    }

    @AuditNotNeeded
    @RequestMapping("/api/pintercom/pubsub/publish")
    public void publish(HttpServletRequest req, HttpServletResponse resp, @RequestParam String message) throws Exception {
        authService.failIfNoSharedSecret(req);

        // The first parse reads only the envelope; the event itself is built in a second step.
        WrappedMessage wm = JSON.parse(message, WrappedMessage.class);

        // Logs the raw message string, not the parsed envelope.
        logger.trace(() -> "Received a wrapped pubsub message: " + message);

        // Class.forName throws ClassNotFoundException for an unknown name, and asSubclass throws
        // ClassCastException for a class that does not extend DSSEvent, so publish is reached only
        // with a DSSEvent.
        DSSEvent event = JSON.parse(wm.payload, Class.forName(wm.clazz).asSubclass(DSSEvent.class));

        pubSubService.publish(event);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.intercom.pubsub");
}
