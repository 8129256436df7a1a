/*
 * Forwards audit objects to an event server over HTTP. `handle` deep-copies each object onto a
 * bounded queue, and a background sender thread, started at the end of the constructor, drains the
 * queue in batches and posts each object to `/events`. The constructor either uses the given
 * settings or, when autoconfiguration is on, fills in URL, auth key and routing key from the nodes
 * directory. If no event server or URL is found, the target is marked no-op and the thread is
 * never started. `shutdown` sets a volatile flag and joins the thread, which sees the flag after
 * at most one 500 ms poll or its current batch.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class EventServerTarget extends AuditTarget {
    private DKULogger logger = DKULogger.getLogger("dku.auditmechanism.eventserver");
    private boolean noop;
    private String instanceName;

    public EventServerTarget(EventServerTargetSettings inputSettings) {
        logger.info("Building an EventServerTarget");

        // Autoconfiguration writes into the settings below, so a deep copy keeps the caller's
        // object unchanged; `baseSettings` and `settings` then share that one copy.
        if (inputSettings.autoconfigureFromNodesDirectory) {
            this.baseSettings = this.settings = JSON.deepCopy(inputSettings);
        } else {
            this.settings = inputSettings;
            this.baseSettings = inputSettings;
        }

        // Any failure to read the node name is swallowed, leaving `instanceName` null so
        // `dssNodeName` is simply left out of events.
        try {
            this.instanceName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
        } catch (Throwable t) {

        }
        if (settings.autoconfigureFromNodesDirectory) {
            logger.info("Autoconfiguring eventserver target from nodes directory");

            NodesDirectoryService nds = SpringUtils.getBean(NodesDirectoryService.class);
            NodesDirectory directory = nds.getNodesDirectory_AutoTXN();

            NodesDirectory.NodeRef currentNode = directory.getCurrentNode();

            // Returning here leaves `apiClient` unset and the sender unstarted, which is why
            // `handle` checks `noop` before queueing anything.
            if (directory.eventServerNodeId == null) {
                logger.warn("The nodes directory does not have an event server configured, disabling reporting to event server");
                noop = true;
                return;
            }
            // Find ES node
            NodesDirectory.NodeRef esNode = directory.getById(directory.eventServerNodeId)
                .orElseThrow(() -> new RuntimeException("Event server node not in directory"));

            if (esNode.url == null) {
                logger.warn("The event server node does not (yet) have an URL, disabling reporting to event server");
                noop = true;
                return;
            }

            // Routing key "node-<id>" is applied only to objects without their own key; for
            // example, with node id 7, such an event is sent with key "node-7".
            settings.routingKeyMode = EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING;
            settings.routingKey = "node-" + currentNode.nodeId;
            settings.url = esNode.url;
            settings.authKey = currentNode.eventServerAuthKey;

            logger.info("Done configuring");
        }
        // A null, empty or whitespace-only key selects the unauthenticated client.
        if (StringUtils.isBlank(settings.authKey)) {
            this.apiClient = new NoAuthAPIClient(settings.url, settings.trustAllSSLCertificates);
        } else {
            this.apiClient = new APIKeyAuthAPIClient(settings.url, settings.authKey, settings.trustAllSSLCertificates);
        }

        sender.start();
    }

    public void handle(AuditObj auditObj) {
        if (noop) {
            logger.debug("EventServer target is not active, dropping audit message");
            return;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Main event server target thread handling " + JSON.json(auditObj));
        }
        // Copied so that later changes by the caller cannot alter what is sent; `add` on the
        // 200-slot queue throws `IllegalStateException` when it is full rather than blocking.
        auditObj = JSON.deepCopy(auditObj);
        inQueue.add(auditObj);
    }

    public void shutdown() throws InterruptedException {
        shutdown = true;
        sender.join();
    }

    public class QueueSender extends Thread {
        @Override
        public void run() {
            logger.info("Sending queue starting");
            while (!shutdown) {
                AuditObj head = null;
                try {
                    // The timed poll lets the loop recheck `shutdown` about every 500 ms even when
                    // idle; an interrupt likewise just loops back to that check.
                    head = inQueue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Shutdown pending check
                    continue;
                }
                if (head == null) continue;

                List<AuditObj> objs = new ArrayList<>();
                objs.add(head);
                // A batch is the head plus up to 100 more, so at most 101 objects per pass.
                inQueue.drainTo(objs, 100);

                if (logger.isTraceEnabled()) {
                    logger.trace("Sending " + objs.size() + " events to event server");
                }

                // `STATIC` always replaces the object's key; `STATIC_IF_MISSING` fills only a null
                // key; any other mode keeps the object's key, which may stay null.
                for (AuditObj obj : objs) {
                    String routingKey = obj.routingKey;
                    if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC)
                        routingKey = settings.routingKey;
                    else {
                        if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING &&  routingKey == null) {
                            routingKey = settings.routingKey;
                        }
                    }

                    // The payload is copied so the added audit and node fields do not modify the
                    // queued object's own data.
                    JsonObject event = JSON.deepCopy(obj.get());
                    event.addProperty("auditTopic", obj.topic);
                    if (routingKey != null) {
                        event.addProperty("auditRoutingKey", routingKey);
                    }
                    String nodeId = ApplicationConfigurator.getNodeId();
                    if (nodeId != null) {
                        event.addProperty("dssNodeId", nodeId);
                    }
                    event.addProperty("dssInstallId", ApplicationConfigurator.getInstallId());
                    event.addProperty("dssNodeType", ApplicationConfigurator.getNodeType().toString());

                    if (instanceName != null) {
                        event.addProperty("dssNodeName", instanceName);
                    }

                    // Each object is wrapped in its own one-element array and posted separately,
                    // so a batch of 101 makes 101 requests.
                    JsonArray es = new JsonArray();
                    es.add(event);

                    JsonObject msg = new JsonObject();
                    msg.addProperty("topic", obj.topic);
                    if (routingKey != null) {
                        msg.addProperty("routingKey", routingKey);
                    }
                    msg.add("events", es);

                    // A failed post is logged and that event dropped; there is no retry and the
                    // rest of the batch still goes out.
                    try {
                        apiClient.postObject("/events", Void.class, msg);
                    } catch (Exception e) {
                        logger.warn("Failed to post events to event server", e);
                    }
                }
            }
            logger.info("Sender thread shutting down");
        }
    }

    private QueueSender sender = new QueueSender();
    /**
     * Volatile because `shutdown()` writes it from the caller's thread while the sender thread
     * reads it.
     */
    private volatile boolean shutdown;

    /**
     * Capacity 200 bounds memory when the server is slow; beyond it `handle` fails instead of
     * waiting.
     */
    private LinkedBlockingQueue<AuditObj> inQueue = new LinkedBlockingQueue<>(200);

    private InternalAPIClient apiClient;
    private final EventServerTargetSettings settings;
}
