/*
 * Accepts posted event batches: it checks authentication, parses the JSON body, and turns each
 * object in the "events" array into an Event for the processing queue. Every event of a batch
 * shares its topic, routing key, Referer, remote address and auth key. A failed authentication
 * answers 401, an unreadable or incomplete body answers 400, and otherwise the answer is 200 once
 * the events are pushed.
 */
package com.daltetra.dip.eventserver;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receives posted events: a JSON object with "topic", an optional "routingKey" and an "events"
 * array. Each element becomes one Event, pushed to the processing queue.
 */
public class EventServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Autowired private ProcessingQueue processingQueue;

    public EventServlet() {
        // Fills processingQueue through SpringUtils when the servlet is constructed.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String usedAuthKey;
        try {
            // Null when the settings require no authentication for events.
            usedAuthKey = processingQueue.getSettings().checkEventCallAuth(req);
        } catch (DKUSecurityException e) {
            logger.error("Authentication failed", e);
            resp.setStatus(401);
            return;
        }

        JsonObject msg;
        try {
            msg = JSON.parse(req.getInputStream(), JsonObject.class);
        } catch (Exception e) {
            logger.warn("Invalid event payload", e);
            resp.setStatus(400);
            return;
        }
        // A null parse result, a missing topic or events, or an events value that is not an array
        // all answer 400 before any event is queued.
        if (msg == null || !msg.has("topic") || !msg.has("events") || !msg.get("events").isJsonArray()) {
            resp.setStatus(400);
            return;
        }
        String topic = msg.get("topic").getAsString();
        // A missing routingKey and a JSON null routingKey both leave the routing key null.
        String routingKey = msg.has("routingKey") && !msg.get("routingKey").isJsonNull() ? msg.get("routingKey").getAsString() : null;

        for (JsonElement clientEvent : msg.getAsJsonArray("events")) {
            // Non-object elements are skipped silently, so a batch of [1, {"a":2}] queues one
            // event and still answers 200.
            if (!clientEvent.isJsonObject()) {
                continue;
            }
            Event event = new Event();
            event.topic = topic;
            event.routingKey = routingKey;
            event.clientEvent = clientEvent.getAsJsonObject();
            event.referer = req.getHeader("Referer");
            event.origAddress = req.getRemoteAddr();
            event.usedAuthKey = usedAuthKey;
            // The meter counts queued events, not requests.
            DSSMetrics.registry().meter("dku.eventserver.events.received").mark();
            processingQueue.push(event);
        }
        resp.setStatus(200);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eventserver.events");
}
