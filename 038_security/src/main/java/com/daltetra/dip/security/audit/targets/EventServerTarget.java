/*
 * Forwards audit objects to an event server over HTTP without blocking the caller. handle
 * deep-copies each object into a bounded in-memory queue. A QueueSender thread, started by the
 * constructor, polls that queue and drains batches. It enriches each event with topic, routing key
 * and node metadata, groups the events by topic and routing key, and posts one request per group
 * to "/events". When autoconfiguration is on, the settings are a deep copy completed from the
 * nodes directory. If the directory has no event server, or that server has no URL, the target
 * stays inert: it drops every message and never starts the thread.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.rpc.NoAuthAPIClient;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class EventServerTarget extends AuditTarget {
	private DKULogger logger = DKULogger.getLogger("dku.auditmechanism.eventserver.main");
	private DKULogger queueLogger = DKULogger.getLogger("dku.auditmechanism.eventserver.queue");
	/**
	 * Set only by the constructor. When it is true, apiClient stays null and the sender thread is
	 * never started.
	 */
	private boolean noop;
	
	private String instanceName;
	private String nodeType;
	
	private InternalAPIClient apiClient;

	private final EventServerTargetSettings settings;

    /**
     * The sender, the queue and the shutdown flag come from field initializers that run before
     * this body, so starting the sender at the end is valid. A RuntimeException is thrown if
     * autoconfiguration is requested without a directory, or if the configured event server id is
     * not in the directory.
     */
    public EventServerTarget(EventServerTargetSettings inputSettings, @Nullable NodesDirectory directory, @Nullable String nodeType, @Nullable String instanceName) {
    	this.instanceName = instanceName;
    	this.nodeType = nodeType;
        logger.info("Building an EventServerTarget");
        if (inputSettings.autoconfigureFromNodesDirectory) {
        	 // Working on a deep copy keeps the overrides below from changing the caller's
        	 // settings object. Both settings and baseSettings point to that copy.
        	 baseSettings = settings = JSON.deepCopy(inputSettings);
        	logger.info("Autoconfiguring eventserver target from nodes directory");
        	if (directory == null) {
        		throw new RuntimeException("The nodes directory is not accessible");
        	}
        	NodesDirectory.NodeRef currentNode = directory.getCurrentNode();
        	
        	// Returning here skips building the client and starting the thread. handle checks noop
        	// first, so nothing ever reaches the unconsumed queue.
        	if (directory.eventServerNodeId == null) {
        		logger.warn("The nodes directory does not have an event server configured, disabling reporting to event server");
        		noop = true;
        		return;
        	}
        	
        	NodesDirectory.NodeRef esNode = directory.getById(directory.eventServerNodeId)
        			.orElseThrow(() -> new RuntimeException("Event server node not in directory"));
        	if (esNode.url == null) {
        		logger.warn("The event server node does not (yet) have an URL, disabling reporting to event server");
        		noop = true;
        		return;
        	}
        	// Events that already carry a routing key keep it. Events without one get "node-" plus
        	// the current node id, for example "node-n3" when the node id is "n3".
        	settings.routingKeyMode = EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING;
        	settings.routingKey = "node-" + currentNode.nodeId;
        	settings.url = esNode.url;
        	settings.authKey = currentNode.eventServerAuthKey;
        	settings.trustAllSSLCertificates = inputSettings.trustAllSSLCertificates;
        	logger.info("Done configuring");
        } else {
        	 baseSettings = settings = inputSettings;
        }
        // A null, empty or whitespace-only key selects the unauthenticated client.
        if (StringUtils.isBlank(settings.authKey)) {
            this.apiClient = new NoAuthAPIClient(settings.url, settings.trustAllSSLCertificates);
        } else {
            this.apiClient = new APIKeyAuthAPIClient(settings.url, settings.authKey, settings.trustAllSSLCertificates);
        }
        
        // Started only after apiClient is assigned, because the thread posts through it.
        sender.start();
    }

	@Override
	public void handle(AuditObj auditObj) {
        if (noop) {
        	logger.debug("EventServer target is not active, dropping audit message");
            return;
        }
		if (logger.isTraceEnabled()) {
			logger.trace("Main event server target thread handling " + JSON.json(auditObj));
		}
		// The copy isolates the queued event from any later changes the caller or other targets
		// make to the object.
		AuditObj copy = JSON.deepCopy(auditObj);
		// add never blocks. When the queue is full, it throws IllegalStateException, which
		// AuditDispatcher counts as a dropped message.
		inQueue.add(copy);
	}

    @Override
    public void shutdown() throws InterruptedException {
        // The sender checks this flag only between batches, and a post may wait up to 30 seconds.
        // join therefore returns after at most one second, possibly before the thread ends. Events
        // still queued are not sent.
        shutdown = true;
        sender.join(1000);
    }
	
	private QueueSender sender = new QueueSender();
	/**
	 * volatile so the sender thread sees a write made by the thread calling shutdown.
	 */
	private volatile boolean shutdown;
	/**
	 * Capacity is read once, when the target is built, with a default of 500.
	 */
	private LinkedBlockingQueue<AuditObj> inQueue = new LinkedBlockingQueue<AuditObj>(DKUApp.getProperty("dku.eventserver.queue.size", 500));
	
	public class QueueSender extends Thread {
		@Override
		public void run() {
	        // Read once per thread. A batch holds the polled head plus at most this many drained
	        // events, for example 1 + 200 = 201.
	        int maxEventsPerDrain = DKUApp.getProperty("dku.eventserver.queue.maxEventsPerDrain", 200);
			queueLogger.info("Sending queue starting");
			while(!shutdown) {
				try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.audit.targets.eventserver.singleLoop")) {
					AuditObj head = null;
		            try {
		            	// The timed poll makes an idle loop recheck the shutdown flag roughly
		            	// every timeout period. The timeout property is re-read on each pass.
		            	head = inQueue.poll(
		            			DKUApp.getProperty("dku.eventserver.queue.timeout", 500),
		            			TimeUnit.MILLISECONDS);
		            } catch (InterruptedException e) {
		                // The interrupt is swallowed and the loop continues, so an interrupt alone
		                // does not stop the thread. Only the shutdown flag does.
		                continue;
		            }
		            if (head == null) {
		                continue;
		            }
		            List<AuditObj> objs = new ArrayList<>();
		            objs.add(head);
		            inQueue.drainTo(objs, maxEventsPerDrain);
		            
		            if (queueLogger.isTraceEnabled()) {
		            	queueLogger.trace("Sending " + objs.size() + " events to event server");
	            	}

		            long before = System.nanoTime();
		            
		            // Let's prepare one "POST request" per AuditTopic + RoutingKey combination
		            Map<String, JsonObject> eventsPerTopicAndRoutingKey = new HashMap<>(); // key is a concatenation of auditTopic and routingKey
		            for (AuditObj obj: objs) {
		                String routingKey = obj.routingKey;
		                // In STATIC mode, every event gets the configured key. In
		                // STATIC_IF_MISSING mode, an event with key "x" keeps "x" and a null key
		                // becomes the configured one.
		                if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC) {
		                	routingKey = settings.routingKey;
		                } else if (settings.routingKeyMode == EventServerTargetSettings.RoutingKeyMode.STATIC_IF_MISSING) {
		                	if (routingKey == null) {
		                		routingKey = settings.routingKey;
		                	}
		                } // for other modes, no changes

		                // Copied again because properties are added below, and the payload
		                // returned by obj.get() must stay unchanged.
		                JsonObject event = JSON.deepCopy(obj.get());
		                // obj.routingKey may be null
		                event.addProperty("auditTopic", obj.topic);
		                if (routingKey != null) {
		                    event.addProperty("auditRoutingKey", routingKey);
		                }

		                // Finally, let's compute some more metadata contextual to the running node
		                String nodeId = DKUApp.getNodeId();
		                if (nodeId != null) {
		                    event.addProperty("dssNodeId", nodeId);
		                }
		                event.addProperty("dssInstallId", DKUApp.getInstallId());
						if (nodeType != null) {
							event.addProperty("dssNodeType", nodeType);
						}
		                if (instanceName != null) {
		                	event.addProperty("dssNodeName", instanceName);
		                }
		                
		                // A null part becomes the text "null". For example, topic "login" with no
		                // routing key groups under "login___DKU___null".
		                String mapKey = obj.topic + "___DKU___" + routingKey;
		                JsonObject msg = eventsPerTopicAndRoutingKey.get(mapKey);
		                if (msg == null) {
		                    msg = new JsonObject();
		                    msg.addProperty("topic", obj.topic);
		                    if (routingKey != null) {
		                        msg.addProperty("routingKey", routingKey);
		                    }
		                    msg.add("events", new JsonArray());
		                    eventsPerTopicAndRoutingKey.put(mapKey, msg);
		                }
		                JsonArray events = msg.get("events").getAsJsonArray();
		                events.add(event);
		            }
		            long prepared = System.nanoTime();
		            
		            if (queueLogger.isTraceEnabled()) {
		                queueLogger.traceV("Splitted %d events into %d sends", objs.size(), eventsPerTopicAndRoutingKey.size());
		            }

		            
		            // Each group is posted on its own with a 30-second timeout. A failed post is
		            // logged and its events are lost, while the remaining groups are still sent.
		            for (JsonObject msg: eventsPerTopicAndRoutingKey.values()) {
		            	try (DSSMetrics.TimeCtx tctx2 = DSSMetrics.timeCtx("dku.audit.targets.eventserver.postEvents")) {
		            		apiClient.postObject("/events", 30000, Void.class, msg);
		            	} catch (Exception e) {
		            		queueLogger.warn("Failed to post events to event server", e);
		            	}
		            }
		            long done = System.nanoTime();
		            
		            if (queueLogger.isTraceEnabled()) {
		            	queueLogger.traceV("Sent %d events to event server. Prepare=%dus Send=%dus", objs.size(), (prepared - before) / 1000, (done - prepared) / 1000);
		            }
		            // These meters count the whole batch even when some posts failed.
		            DSSMetrics.registry().meter("dku.audit.targets.eventserver.processedMessages").mark(objs.size());
		            DSSMetrics.registry().meter("dku.audit.targets.eventserver.processedSends").mark(eventsPerTopicAndRoutingKey.size());

				}
			}
			// Reached only once the shutdown flag ends the loop.
			logger.info("Sender thread shutting down");
		}
	}
	

}
