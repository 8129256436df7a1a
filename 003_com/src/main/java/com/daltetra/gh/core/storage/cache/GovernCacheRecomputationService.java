/*
 * Routes cache events through a graph of cache nodes, each recomputing its part of the cache and
 * returning events for nodes further down. The constructor indexes nodes by id and by the event
 * types they produce and handle, then orders them so consumers of an event type come after its
 * producers. Propagation walks that order once, handing each node the events gathered for it so
 * far and dispatching what it returns. A per-thread propagation context can buffer events instead,
 * propagating them together on flush and detaching on close.
 */
package com.daltetra.gh.core.storage.cache;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.TopologicalSort;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernCacheRecomputationService implements IGovernCacheRecomputationService {

    private static final DKULogger logger = DKULogger.getLogger(GovernCacheRecomputationService.class);

    /**
     * Keyed by getNodeId; turns producer ids back into nodes when the dependency order is built.
     */
    private final Map<String, IComputableCacheNode> nodesById = new HashMap<>();
    /**
     * Event type to ids of the nodes declaring it as produced; read only by the sort.
     */
    private final Map<Class<? extends CacheEvent>, List<String>> producingNodesByEvent = new HashMap<>();
    /**
     * Event type to ids of the nodes declaring it as handled; drives dispatch during propagation.
     */
    private final Map<Class<? extends CacheEvent>, List<String>> consumingNodesByEvent = new HashMap<>();
    /**
     * Holds the outermost context of the current thread, or null when none is attached; propagate
     * checks it to choose between buffering and propagating at once.
     */
    private final ThreadLocal<ParentCachePropagationContext> currentPropagationContext = new ThreadLocal<>();

    @VisibleForTesting
    protected final List<IComputableCacheNode> topologicallySortedNodes;

    public GovernCacheRecomputationService(@Autowired List<IComputableCacheNode> allNodes) {
        // When dku.govern.useCache is false the maps stay empty and the order is empty, so
        // propagation and full recomputation iterate over nothing.
        if (!DKUApp.getParams().getBoolParam("dku.govern.useCache", true)) {
            logger.info("Govern cache usage is disabled");
            topologicallySortedNodes = new ArrayList<>();
        } else {
            logger.info("Govern cache usage is enabled");
            for (IComputableCacheNode node : allNodes) {
                nodesById.put(node.getNodeId(), node);
                for (Class<? extends CacheEvent> producedEvent : node.getProducedEvents()) {
                    producingNodesByEvent.computeIfAbsent(producedEvent, k -> new ArrayList<>()).add(node.getNodeId());
                }
                for (Class<? extends CacheEvent> handledEvent : node.getHandledEvents()) {
                    consumingNodesByEvent.computeIfAbsent(handledEvent, k -> new ArrayList<>()).add(node.getNodeId());
                }
            }
            // Must run after the loop because the sort reads producingNodesByEvent and nodesById.
            topologicallySortedNodes = getTopologicallySortedNodes(allNodes);
        }
    }

    @Override
    @GHWriteTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        // Full rebuild in dependency order, so each node rebuilds after the nodes producing the
        // events it handles; no events are dispatched here.
        for (IComputableCacheNode nodeToUpdate : topologicallySortedNodes) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            logger.debug(() -> "Recomputing all for node '" + nodeToUpdate.getNodeId() + "'");
            nodeToUpdate.recomputeAll_OnlyCLI();
            logger.debug(() -> "Done recomputing all for node '" + nodeToUpdate.getNodeId() + "' in " +
                    stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
        }
    }

    @Override
    @GHMandatoryTransaction
    public void propagate(CacheEvent initialEvent) throws IOException {
        // Inside an attached context the event is only buffered; it reaches the nodes when that
        // context is flushed.
        if (hasPropagationContext()) {
            currentPropagationContext.get().addEvent(initialEvent);
        } else {
            propagateNow(CacheEvents.of(initialEvent));
        }
    }

    @Override
    @GHMandatoryTransaction
    public void propagate(CacheEvents initialCacheEvents) throws IOException {
        // Null or empty input is ignored whether or not a context is attached.
        if (initialCacheEvents == null || initialCacheEvents.isEmpty()) {
            return;
        }
        if (hasPropagationContext()) {
            currentPropagationContext.get().addEvents(initialCacheEvents);
        } else {
            propagateNow(initialCacheEvents);
        }
    }

    private void propagateNow(CacheEvents initialEvents) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug(() -> "Received new cache events: " + initialEvents);

        // Each node's events accumulate here, from the initial events and from the output of every
        // node that ran before it.
        Map<String, CacheEvents> pendingEventsByNode = new HashMap<>();
        dispatchEventsToNodes(pendingEventsByNode, initialEvents);
        // One pass suffices because producers come first: an ArtifactUpdatedCacheEvent goes to
        // both ArtifactsLinksCacheNode and ArtifactsWithRelationshipsCacheNode; the links node
        // runs first, and its ArtifactLinksCreatedCacheEvent output is merged into the second
        // node's pending events before that node's turn.
        for (IComputableCacheNode nodeToUpdate : topologicallySortedNodes) {
            String nodeId = nodeToUpdate.getNodeId();
            CacheEvents nodeEvents = pendingEventsByNode.get(nodeId);
            // Nodes with no pending events are not called.
            if (nodeEvents != null && !nodeEvents.isEmpty()) {
                logger.debug(() -> "Recomputing node '" + nodeId + "' with " + nodeEvents.handledEventTypes().size() + " event types");

                CacheEvents nextEvents = nodeToUpdate.recompute(nodeEvents);

                logger.debug(() -> "Node '" + nodeId + "' produced " + nextEvents.handledEventTypes().size() + " event types");
                dispatchEventsToNodes(pendingEventsByNode, nextEvents);
            }
        }
        logger.debug(() -> "Finished cache propagation in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
    }

    /** {@inheritDoc} */
    @Override
    public CachePropagationContext attachNewPropagationContextOrKeepExistingOne() {
        // A nested caller gets a child context whose flush and close do nothing, so only the
        // outermost owner propagates the buffered events and detaches the context.
        if (hasPropagationContext()) {
            return new ChildCachePropagationContext();
        }
        ParentCachePropagationContext context = new ParentCachePropagationContext();
        currentPropagationContext.set(context);
        return context;
    }

    private List<IComputableCacheNode> getTopologicallySortedNodes(List<IComputableCacheNode> allNodes) {
        // addDependency(consumer, producer) makes the consumer sort after every node that produces
        // an event type it handles.
        TopologicalSort<IComputableCacheNode> sorter = new TopologicalSort<>();

        for (IComputableCacheNode node : allNodes) {
            for (Class<? extends CacheEvent> handledEvent : node.getHandledEvents()) {
                List<String> upwardNodes = producingNodesByEvent.getOrDefault(handledEvent, Collections.emptyList());
                for (String upwardNodeId : upwardNodes) {
                    sorter.addDependency(node, nodesById.get(upwardNodeId));
                }
            }
        }
        // Sorts a copy so the caller's list keeps its order.
        List<IComputableCacheNode> sortedList = new ArrayList<>(allNodes);
        sorter.sort(sortedList);
        return sortedList;
    }

    private void dispatchEventsToNodes(Map<String, CacheEvents> pendingEventsByNode, CacheEvents eventsToDispatch) {
        for (Class<? extends CacheEvent> handledEvent : eventsToDispatch.handledEventTypes()) {
            // Types present with an empty set are skipped, so no empty entries are created for
            // their consumers.
            if (eventsToDispatch.get(handledEvent).isEmpty()) {
                continue;
            }
            for (String currentEventConsumingNodeId : consumingNodesByEvent.getOrDefault(handledEvent, Collections.emptyList())) {
                // Every consumer of the type gets the same events merged into its own pending set.
                CacheEvents nodeEvents = pendingEventsByNode.computeIfAbsent(currentEventConsumingNodeId, k -> CacheEvents.empty());
                nodeEvents.addAll(eventsToDispatch.get(handledEvent));
            }
        }
    }

    private boolean hasPropagationContext() {
        return currentPropagationContext.get() != null;
    }

    private void clearPropagationContext() {
        currentPropagationContext.remove();
    }

    /**
     * Non-static because flush and close call the service's propagateNow and
     * clearPropagationContext. Buffered events are kept until flush; closing without flushing
     * detaches the context and drops them.
     */
    private class ParentCachePropagationContext implements CachePropagationContext {

        private final CacheEvents groupedEvents = CacheEvents.empty();

        @Override
        public void flush() throws IOException {
            if (!groupedEvents.isEmpty()) {
                // The context stays attached while this runs, so any propagate call on this thread
                // meanwhile adds to groupedEvents rather than to the copy being propagated.
                propagateNow(groupedEvents.copy());
            }
        }

        private void addEvents(CacheEvents cacheEvents) {
            groupedEvents.addAll(cacheEvents);
        }

        private <T extends CacheEvent> void addEvent(T event) {
            groupedEvents.add(event);
        }

        @Override
        public void close() {
            clearPropagationContext();
        }
    }

    /**
     * Handed to nested callers; holds no state.
     */
    private static class ChildCachePropagationContext implements  CachePropagationContext {

        @Override
        public void flush() {

        }

        @Override
        public void close() {

        }
    }
}
