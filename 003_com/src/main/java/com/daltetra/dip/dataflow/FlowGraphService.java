/*
 * Serves flow graphs built from a project's objects, keeps one in memory per variant and answers
 * structural questions about them. Getters check a cache under the instance lock, build outside
 * the lock on a miss, then publish the result into a holder that was created before the build. The
 * invalidateCache methods drop holders so the next call rebuilds. Global and per-project graphs
 * each come in a safe and an unsafe variant, cached apart and built by different graph methods.
 * The query methods (final and initial nodes, zone links, downstream leaves, partitioning) read
 * those graphs together with zone lists and recipe or labeling task definitions.
 */
package com.daltetra.dip.dataflow;

import static com.daltetra.dip.DSSMetrics.markMeter;
import static com.daltetra.dip.DSSMetrics.markMeterIf;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.FlowZoneNode;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskInput;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowGraphService {

    /**
     * Read only by getComputablePartitioningScheme, to load a dataset's definition.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    
    /**
     * Read only by getFinalComputablesOfFlow, to map objects to their zones.
     */
    @Autowired private ZonesDAO zonesDAO;

    // Holder put in the cache before computing; its graph stays null until the computation is done
    private static class CacheValue<G extends FlowGraph> {
        /**
         * Null while a build is in progress, after a build that threw, or when nothing has been
         * built yet. Readers treat null as a cache miss.
         */
        G graph;
    }

    /**
     * Keyed by buildCacheKey, so each map holds both the zoned and the unzoned graph of a project.
     * Safe and unsafe graphs never share an entry.
     */
    private final Map<String, CacheValue<ProjectFlowGraph>> projectCachesSafe = new HashMap<>();
    private final Map<String, CacheValue<ProjectFlowGraph>> projectCachesUnsafe = new HashMap<>();

    /**
     * Null until the first global request and after invalidateCache().
     */
    private CacheValue<FlowGraph> globalCacheSafe = null;
    private CacheValue<FlowGraph> globalCacheUnsafe = null;

    /**
     * Drops every holder. A build that is still running keeps its own holder reference, so it
     * still fills that holder and returns the graph to its caller. The detached holder is never
     * seen again, so a graph computed before the invalidation is not reused.
     */
    public synchronized void invalidateCache() {
        logger.info("Invalidate Flow memory cache");
        globalCacheSafe = null;
        globalCacheUnsafe = null;

        projectCachesSafe.clear();
        projectCachesUnsafe.clear();
    }

    /**
     * Removes both key variants from both project maps. The global graphs are left as they are,
     * even when they include this project.
     */
    public synchronized void invalidateCache(String projectKey) {
        logger.info("Invalidate Flow memory cache for " + projectKey);
        projectCachesSafe.remove(buildCacheKey(projectKey, true));
        projectCachesSafe.remove(buildCacheKey(projectKey, false));
        projectCachesUnsafe.remove(buildCacheKey(projectKey, true));
        projectCachesUnsafe.remove(buildCacheKey(projectKey, false));
    }

    
    
    /**
     * Callers must pass true; false throws an Error rather than an exception, so ordinary catch
     * (Exception) blocks do not stop it. The lock is held only to check and to publish, so the
     * slow buildGlobal call does not block other cache calls.
     */
    public FlowGraph getGlobalGraph(boolean iKnowIShouldGenerallyNotBeCallingThisMethodBecauseItIsSlowAndIHaveDiscussedIt) throws IOException {
        if (!iKnowIShouldGenerallyNotBeCallingThisMethodBecauseItIsSlowAndIHaveDiscussedIt) {
            throw new Error("you know nothing");
        }

        try(TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getGlobal")) {
            final CacheValue<FlowGraph> cacheValue;
            synchronized (this) {
                // A holder with a null graph is a build still running or one that failed. Both
                // count as a miss, so a failed build is simply retried.
                if (globalCacheSafe != null && globalCacheSafe.graph != null) {
                    DSSMetrics.registry().meter("dku.services.flowGraph.getGlobal.cacheHit").mark();
                    return globalCacheSafe.graph;
                }

                // If two callers miss at the same time, the second one replaces the first one's
                // holder. Each caller fills the holder it created, and later calls only see the
                // holder still stored in the field.
                cacheValue = new CacheValue<FlowGraph>();
                globalCacheSafe = cacheValue;
            }

            DSSMetrics.registry().meter("dku.services.flowGraph.getGlobal.cacheMiss").mark();
            final FlowGraph newGraph = newFlowGraph();
            try(TimeCtx computeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getGlobal.compute")) {
                newGraph.buildGlobal();
            }

            synchronized (this) {
                // Expose it only here; this avoids future empty graph for a globalCache
                cacheValue.graph = newGraph;
                return newGraph;
            }
        }
    }

    /**
     * Same get-or-build sequence as getGlobalGraph, but it calls buildGlobalUnsafe and uses its
     * own holder and meters. A graph cached by one variant is never returned by the other.
     */
    public FlowGraph getGlobalGraphUnsafe(boolean iKnowIShouldGenerallyNotBeCallingThisMethodBecauseItIsSlowAndIHaveDiscussedIt) throws IOException {
        if (!iKnowIShouldGenerallyNotBeCallingThisMethodBecauseItIsSlowAndIHaveDiscussedIt) {
            throw new Error("you know nothing");
        }

        try(TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getGlobalUnsafe")) {
            final CacheValue<FlowGraph> cacheValue;
            synchronized (this) {
                if (globalCacheUnsafe != null && globalCacheUnsafe.graph != null) {
                    DSSMetrics.registry().meter("dku.services.flowGraph.getGlobalUnsafe.cacheHit").mark();
                    return globalCacheUnsafe.graph;
                }

                cacheValue = new CacheValue<FlowGraph>();
                globalCacheUnsafe = cacheValue;
            }

            DSSMetrics.registry().meter("dku.services.flowGraph.getGlobalUnsafe.cacheMiss").mark();
            final FlowGraph newGraph = newFlowGraph();
            try(TimeCtx computeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getGlobalUnsafe.compute")) {
                newGraph.buildGlobalUnsafe();
            }

            synchronized (this) {
                // Expose it only here; this avoids future empty graph for a globalCache
                cacheValue.graph = newGraph;
                return newGraph;
            }
        }
    }

    /**
     * Unlike the global holder, computeIfAbsent hands every caller the same holder for a key.
     * Concurrent misses therefore each build a graph and write into that one holder; the last
     * write stays. The with-orphans methods pass true as the second build argument; this one
     * passes false.
     */
    public ProjectFlowGraph getProjectGraph(String projectKey, boolean drawZones) throws IOException {
        final BooleanSupplier storeMetricsForProject = mustStoreMetricsForProject(projectKey);

        // The per-project timer only records when the supplier returns true, so no per-project
        // metrics are created for keys that start with RUN_.
        try(TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getProject.overall");
                TimeCtx byProjectCtx = DSSMetrics.timeCtxIf(storeMetricsForProject, "dku.services.flowGraph.getProject.byProject." + projectKey)) {
            final String cacheKey = buildCacheKey(projectKey, drawZones);
            final CacheValue<ProjectFlowGraph> cacheValue;
            synchronized (this) {
                // The holder is created on the first request and stays in the map until
                // invalidated. Its graph stays null until the build below finishes.
                cacheValue = projectCachesSafe.computeIfAbsent(cacheKey, x -> new CacheValue<>());

                if (cacheValue.graph != null) {
                    markMeter("dku.services.flowGraph.getProject.overall.cacheHit");
                    markMeterIf(storeMetricsForProject,
                            "dku.services.flowGraph.getProject.byProject." + projectKey + ".cacheHit");
                    return cacheValue.graph;
                }
            }

            logger.info("Computing flow graph for " + projectKey);
            markMeter("dku.services.flowGraph.getProject.overall.cacheMiss");
            markMeterIf(storeMetricsForProject,
                    "dku.services.flowGraph.getProject.byProject." + projectKey + ".cacheMiss");

            final ProjectFlowGraph newGraph = newProjectFlowGraph();
            try(TimeCtx overallComputeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getProject.overall.compute");
                    TimeCtx byProjectComputeCtx = DSSMetrics.timeCtxIf(storeMetricsForProject,
                            "dku.services.flowGraph.getProject.byProject." + projectKey + ".compute")) {
                newGraph.buildForProject(projectKey, false, drawZones);
            }

            synchronized (this) {
                // If buildForProject throws, this line is skipped and the holder keeps a null
                // graph, so the next call builds again.
                cacheValue.graph = newGraph;
                return newGraph;
            }
        }
    }

    public ProjectFlowGraph getProjectGraphUnsafe(String projectKey) throws IOException {
        // Defaults to the zoned variant, so it shares a cache entry with
        // getProjectGraphUnsafe(key, true).
        return getProjectGraphUnsafe(projectKey, true);
    }

    /**
     * Returns a lambda that the metrics helpers call later, rather than a boolean. For example,
     * "RUN_X" yields false and "SALES" yields true.
     */
    public static BooleanSupplier mustStoreMetricsForProject(String projectKey) {
        return () -> !projectKey.startsWith("RUN_");
    }

    /**
     * Mirrors getProjectGraph but calls buildForProjectUnsafe and caches in projectCachesUnsafe
     * under the same key format.
     */
    public ProjectFlowGraph getProjectGraphUnsafe(String projectKey, boolean drawZones) throws IOException {
        final BooleanSupplier storeMetricsForProject = mustStoreMetricsForProject(projectKey);

        try (TimeCtx timeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getProjectUnsafe.overall");
                TimeCtx byProjectCtx = DSSMetrics.timeCtxIf(storeMetricsForProject,
                        "dku.services.flowGraph.getProjectUnsafe.byProject." + projectKey);) {
            final String cacheKey = buildCacheKey(projectKey, drawZones);
            final CacheValue<ProjectFlowGraph> cacheValue;
            synchronized (this) {
                cacheValue = projectCachesUnsafe.computeIfAbsent(cacheKey, x -> new CacheValue<>());

                if (cacheValue.graph != null) {
                    markMeter("dku.services.flowGraph.getProjectUnsafe.overall.cacheHit");
                    markMeterIf(storeMetricsForProject,
                            "dku.services.flowGraph.getProjectUnsafe.byProject." + projectKey + ".cacheHit");
                    return cacheValue.graph;
                }
            }

            logger.info("Computing flow graph for " + projectKey + " (unsafe)");
            markMeter("dku.services.flowGraph.getProjectUnsafe.overall.cacheMiss");
            markMeterIf(storeMetricsForProject,
                    "dku.services.flowGraph.getProjectUnsafe.byProject." + projectKey + ".cacheMiss");

            final ProjectFlowGraph newGraph = newProjectFlowGraph();
            try (TimeCtx overallComputeCtx = DSSMetrics.timeCtx("dku.services.flowGraph.getProjectUnsafe.overall.compute");
                    TimeCtx byProjectComputeCtx = DSSMetrics.timeCtxIf(storeMetricsForProject,
                            "dku.services.flowGraph.getProjectUnsafe.byProject." + projectKey + ".compute")) {
                newGraph.buildForProjectUnsafe(projectKey, false, drawZones);
            }

            synchronized (this) {
                cacheValue.graph = newGraph;
                return newGraph;
            }
        }
    }

    /**
     * Never builds anything. It returns null when the graph was never requested, is still
     * building, failed, or was invalidated.
     */
    public FlowGraph getCachedProjectGraph(String projectKey, boolean drawZones) {
        final String key = buildCacheKey(projectKey, drawZones);
        synchronized (this) {
            final CacheValue<ProjectFlowGraph> cacheValue = projectCachesSafe.get(key);
            return cacheValue != null ? cacheValue.graph : null;
        }
    }

    @VisibleForTesting
    FlowGraph getCachedProjectGraphUnsafe(String projectKey, boolean drawZones) {
        final String key = buildCacheKey(projectKey, drawZones);
        synchronized (this) {
            final CacheValue<ProjectFlowGraph> cacheValue = projectCachesUnsafe.get(key);
            return cacheValue != null ? cacheValue.graph : null;
        }
    }


    @VisibleForTesting
    FlowGraph getCachedGlobalGraphUnsafe() {
        synchronized (this) {
            return globalCacheUnsafe != null ? globalCacheUnsafe.graph : null;
        }
    }

    @VisibleForTesting
    FlowGraph getCachedGlobalGraphSafe() {
        synchronized (this) {
            return globalCacheSafe != null ? globalCacheSafe.graph : null;
        }
    }

    /**
     * Every project graph in this service, cached or not, is created here. Overriding this method
     * in a subclass changes what every getter builds.
     */
    ProjectFlowGraph newProjectFlowGraph() {
        return new ProjectFlowGraph();
    }

    /**
     * Factory for both global variants. Overriding it has the same effect as overriding
     * newProjectFlowGraph.
     */
    FlowGraph newFlowGraph() {
        return new FlowGraph();
    }

    /**
     * Project "SALES" with drawZones true gives "SALES"; with false it gives "SALES-withoutZone".
     */
    private String buildCacheKey(String projectKey, boolean drawZones) {
        return projectKey + (drawZones ? "" : "-withoutZone");
    }

    // Not cached: computed anew on each call
    public ProjectFlowGraph getProjectGraphWithOrphans(String projectKey) throws IOException {
        logger.info("Computing flow graph with orphans for " + projectKey);
        ProjectFlowGraph graph = newProjectFlowGraph();
        graph.buildForProject(projectKey, true, true);
        return graph;
    }

    // Not cached: computed anew on each call
    public ProjectFlowGraph getProjectGraphWithOrphansUnsafe(String projectKey, boolean drawZones) throws IOException {
        logger.info("Computing flow graph with orphans (unsafe) for " + projectKey);
        ProjectFlowGraph graph = newProjectFlowGraph();
        graph.buildForProjectUnsafe(projectKey, true, drawZones);
        return graph;
    }

    // Compute the final "buildable" objects: iterate over all computables and keep those
    // that have predecessors (so that we leave alone isolated nodes) and no successors.

    public Collection<FlowComputable> getProjectFlowFinalBuildableComputables(String projectKey) throws IOException {
        // Uses the cached zoned graph, so a graph built before recent changes is used until the
        // cache is invalidated.
        final ProjectFlowGraph graph = getProjectGraph(projectKey, true);
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return graph.listComputables().stream()
                .filter(computable -> !computable.getPredecessors().isEmpty() && computable.getSuccessors().isEmpty())
                .toList();
    }

    public Collection<FlowComputable> getDownstreamFromComputable(String projectKey, String computableSmartName)
            throws IOException {
        // The smart name is resolved against projectKey, which gives the full name used to look up
        // the node in the graph.
        final AnyLoc loc = AnyLoc.resolveSmart(projectKey, computableSmartName);
        final ProjectFlowGraph graph = getProjectGraph(projectKey, true);
        final FlowComputable computable = graph.getComputable(loc.getFullName());
        // Starts a fresh visited set, so results from earlier calls do not affect this walk.
        return getDownstreamRecursive(Collections.singletonList(computable), new HashSet<>(), graph);
    }

    public Collection<FlowComputable> getDownstreamFromRunnable(String projectKey, String runnableName)
            throws IOException {
        // Same lookup as getDownstreamFromComputable, but for a recipe-like node; the walk then
        // starts from its successors.
        final AnyLoc loc = AnyLoc.resolveSmart(projectKey, runnableName);
        final ProjectFlowGraph graph = getProjectGraph(projectKey, true);
        final FlowRunnable runnable = graph.getRunnable(loc.getFullName());
        return getDownstreamRecursive(Collections.singletonList(runnable), new HashSet<>(), graph);
    }


    /**
     * With a null zoneId, final means having no successors in the unzoned graph. With a zoneId,
     * the method uses the zoned graph and keeps computables of that zone that have no successor in
     * the same zone.
     */
    public Collection<FlowComputable> getFinalComputablesOfFlow(String projectKey, @Nullable String zoneId)
            throws IOException {
        logger.infoV("Getting final computables of project=%s zone=%s", projectKey, zoneId);
        List<FlowComputable> results = new ArrayList<>();
        ProjectFlowGraph graph = getProjectGraph(projectKey, zoneId != null);
        
        // Objects not listed in any zone are treated as zone "default" below. If an object is
        // listed in two zones, the zone listed later overwrites the earlier one.
        Map<AnyLoc, Zone> zonesMap = new HashMap<>();
        List<Zone> zones = zonesDAO.listUnsafe(projectKey);
        for (Zone zone : zones) {
            for (SmartObjectRef objectRef : zone.getItems()) {
                zonesMap.put(AnyLoc.resolveFull(objectRef.getFullId(projectKey)), zone);
            }
        }
        
        for (FlowComputable computable : graph.listComputables()) {
            AnyLoc computableLoc = AnyLoc.resolveFull(computable.getFullId());
            if (zoneId != null) {
                Zone computableZone = zonesMap.get(computableLoc);
                String computableZoneId = computableZone != null ? computableZone.getId() : "default";
                logger.traceV("Considering computable %s in zone %s", computable.getFullId(), computableZoneId);
                if (!computableZoneId.equals(zoneId))
                    continue;
            } else {
                logger.traceV("Considering computable %s", computable.getFullId());
            }
            
            boolean noSuccessorIsInFlow = true;
            if (zoneId != null) {
                if (!computable.getSuccessors().isEmpty()) {
                    logger.traceV("Checking its successors");
                }
                for (GraphNode successorNode : computable.getSuccessors()) {
                    // The zone check is made on the node behind an implicit recipe rather than on
                    // the implicit recipe itself. Example: dataset A in z1 feeds recipe R in z2,
                    // so A counts as final in z1 even though it has a successor.
                    if(successorNode instanceof FlowImplicitRecipe implicitRecipe) {
                        successorNode = implicitRecipe.getSuccessor();
                    }
                    AnyLoc successorLoc = AnyLoc.resolveFull(successorNode.getFullId());
                    Zone successorZone = zonesMap.get(successorLoc);
                    String successorZoneId = successorZone != null ? successorZone.getId() : "default";
                    logger.traceV("Successor %s is in zone %s - vs searched zone %s", successorNode.getFullId(), successorZoneId, zoneId);
                    // A single successor in the searched zone is enough to exclude the computable,
                    // so the loop stops there. A computable with no successors skips the loop and
                    // stays final.
                    if (successorZoneId.equals(zoneId)) {
                        noSuccessorIsInFlow = false;
                        break;
                    }
                }
            } else {
                noSuccessorIsInFlow = computable.getSuccessors().isEmpty();
            }
            logger.traceV("noSuccessorIsInFlow=%s", noSuccessorIsInFlow);
            if (noSuccessorIsInFlow) {
                results.add(computable);
            }
        }

        logger.infoV("Final computables of project=%s zone=%s: %s", projectKey, zoneId,
                results.stream().map(GraphNode::getFullId).collect(Collectors.joining(",")));
        return results;
    }
    
    /**
     * Builds a graph of zones. A computable that appears under one flow zone but belongs,
     * according to zonesMap, to another zone adds an edge from its owning zone to the zone where
     * it appears. The sets keep only one edge per pair of zones.
     */
    public List<FlowZoneNode> getFlowZoneNodes(String projectKey, Map<AnyLoc, Zone> zonesMap) throws IOException {
        Map<String, FlowZoneNode> flowZoneGraph = new HashMap<>();
        Map<String, Set<FlowZoneNode>> predecessors = new HashMap<>();
        Map<String, Set<FlowZoneNode>> successors = new HashMap<>();
        
        ProjectFlowGraph projectGraph = getProjectGraph(projectKey, true);
        // The first pass creates an empty node and edge sets for every zone id before any edge is
        // added. This is needed because the second pass may link to zones it has not yet visited.
        for (FlowZone zone : projectGraph.getFlowZones()) {
            String currentZoneId = zone.getZone().getId();
            predecessors.put(currentZoneId, new HashSet<>());
            successors.put(currentZoneId, new HashSet<>());
            flowZoneGraph.put(currentZoneId, new FlowZoneNode(zone.getZone()));
        }
        for (FlowZone zone : projectGraph.getFlowZones()) {
            String currentZoneId = zone.getZone().getId();
            for (FlowComputable computable : zone.listComputables()) {
                AnyLoc computableLoc = AnyLoc.resolveFull(computable.getFullId());
                Zone computableZone = zonesMap.get(computableLoc);
                String computableZoneId = computableZone != null ? computableZone.getId() : "default";
                if (!computableZoneId.equals(currentZoneId)) {
                    // The owning zone id must be one of the graph's flow zone ids; otherwise these
                    // lookups return null.
                    predecessors.get(currentZoneId).add(flowZoneGraph.get(computableZoneId));
                    successors.get(computableZoneId).add(flowZoneGraph.get(currentZoneId));
                }
            }
        }
        // Edge sets are looked up by the node's full id, so that id must equal the zone id used as
        // the map key. Existing links are cleared first so that only the computed edges remain.
        for (FlowZoneNode zoneNode: flowZoneGraph.values()) {
            String zoneId = zoneNode.getFullId();
            zoneNode.clearPredecessors();
            predecessors.get(zoneId).forEach(p -> zoneNode.addPredecessor(p, null));
            zoneNode.clearSuccessors();
            successors.get(zoneId).forEach(s -> zoneNode.addSuccessor(s, null));
        }

        return Lists.newArrayList(flowZoneGraph.values());
    }

    /**
     * A runnable is initial when none of its inputs is produced by another runnable. With a
     * zoneId, producers outside that zone are ignored, and only runnables in that zone are
     * considered.
     */
    public List<FlowRunnable> getInitialRunnablesOfFlow(String projectKey, @Nullable String zoneId, Map<AnyLoc, Zone> zonesMap)
            throws IOException {
        logger.infoV("Getting initial runnables of project=%s zone=%s", projectKey, zoneId);
        List<FlowRunnable> results = new ArrayList<>();
        ProjectFlowGraph graph = getProjectGraph(projectKey, zoneId != null);

        for (FlowRunnable runnable : graph.listRunnables()) {
            AnyLoc runnableLoc = AnyLoc.resolveFull(runnable.getFullId());
            if (zoneId != null) {
                Zone runnableZone = zonesMap.get(runnableLoc);
                String runnableZoneId = runnableZone != null ? runnableZone.getId() : "default";
                logger.debugV("Considering runnable %s in zone %s", runnable.getFullId(), runnableZoneId);
                if (!runnableZoneId.equals(zoneId))
                    continue;
            } else {
                logger.debugV("Considering runnable %s", runnable.getFullId());
            }
            
            boolean noPredecessorRunnableIsInFlow = true;
            for (GraphNode predecessorComputableNode : runnable.getPredecessors()) {
                if (zoneId != null) {
                    // Predecessors of an input computable are its producers. Any producer located
                    // in the searched zone disqualifies the runnable.
                    for (GraphNode predecessorPredecessorRunnableNode : predecessorComputableNode.getPredecessors()) {
                        AnyLoc predecessorPredecessorRunnableLoc = AnyLoc.resolveFull(predecessorPredecessorRunnableNode.getFullId());
                        Zone predecessorPredecessorRunnableZone = zonesMap.get(predecessorPredecessorRunnableLoc);
                        String predecessorPredecessorRunnableZoneId = predecessorPredecessorRunnableZone != null ? predecessorPredecessorRunnableZone.getId() : "default";
                        logger.debugV("Predecessor %s of predecessor %s of %s is in zone %s - vs searched zone %s",
                            predecessorPredecessorRunnableLoc, predecessorComputableNode.getFullId(), runnableLoc, predecessorPredecessorRunnableZoneId, zoneId);
                        if (predecessorPredecessorRunnableZoneId.equals(zoneId)) {                    
                            noPredecessorRunnableIsInFlow = false;
                            break;
                        }
                    }
                } else {
                    // Without zones, any producer at all disqualifies the runnable, whatever its
                    // zone.
                    if (!predecessorComputableNode.getPredecessors().isEmpty()) {
                        noPredecessorRunnableIsInFlow = false;
                        break;
                    }
                }
            }
            logger.debugV("noPredecessorRunnableIsInFlow=%s", noPredecessorRunnableIsInFlow);
            if (noPredecessorRunnableIsInFlow) {
                results.add(runnable);
            }
        }

        logger.infoV("Initial runnables of project=%s zone=%s: %s", projectKey, zoneId,
                results.stream().map(GraphNode::getFullId).collect(Collectors.joining(",")));
        return results;
    }


    /**
     * No graph is passed, so nodes are never swapped for zoned instances and successors are read
     * from the node objects as given.
     */
    public Set<FlowComputable> getDownstream(GraphNode node) {
        return getDownstreamRecursive(Collections.singletonList(node), new HashSet<>(), null);
    }
    
    /**
     * Collects the computables with no successors that can be reached from the given nodes.
     * Runnables are passed through. The shared visited set expands each node only once, which
     * stops cycles and repeated branches. Example: A feeds R, R outputs B and C, C feeds R2, R2
     * outputs D; the result is {B, D}. Node types that are neither computables nor runnables add
     * nothing.
     */
    public Set<FlowComputable> getDownstreamRecursive(List<? extends GraphNode> nodes, Set<GraphNode> visited, ProjectFlowGraph graph) {
        final Set<FlowComputable> results = new HashSet<>();
        for (GraphNode node : nodes) {
            if (!visited.add(node)) {
                continue;
            }
            if (node instanceof FlowComputable) {
                if (graph != null && !graph.getFlowZones().isEmpty()) {
                    // In a zoned graph the node is replaced by the one the graph returns for its
                    // full id, and successors are read from that instance. The visited set still
                    // holds the original instance.
                    node = graph.getComputable(node.getFullId());
                }
                final FlowComputable flowComputable = (FlowComputable) node;
                if (flowComputable.getSuccessors().isEmpty()) {
                    results.add(flowComputable);
                } else {
                    results.addAll(getDownstreamRecursive(flowComputable.getSuccessors(), visited, graph));
                }
            } else if (node instanceof FlowRunnable) {
                results.addAll(getDownstreamRecursive(node.getSuccessors(), visited, graph));
            }
        }
        return results;
    }

    /**
     * Searches the computable's own project and the projects it is exposed to, resolving each
     * recipe input relative to the recipe's project. A recipe is added once for each matching
     * input.
     */
    public List<SerializedRecipe> getSuccessorRecipesAccrossProjectsUnsafe(AnyLoc computable) throws IOException {
        List<SerializedRecipe> ret = new ArrayList<>();
        ProjectsService ps = SpringUtils.getBean(ProjectsService.class);
        Set<String> projectKeys = ps.getExpositionTargetProjects(computable.getProjectKey());
        projectKeys.add(computable.getProjectKey());
        RecipesDAO rdao = SpringUtils.getBean(RecipesDAO.class);
        for(String projectKey : projectKeys) {
            for(SerializedRecipe sr : rdao.listUnsafe(projectKey)) {
                for(RecipeInput ri : sr.getFlatInputs()) {
                    try {
                        AnyLoc inputLoc = ri.getLoc(projectKey);
                        if(inputLoc.equals(computable)) {
                            ret.add(sr);
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error("Invalid recipe input ref", e);
                    }
                }
            }
        }
        return ret;        
    }
    
    /**
     * Same search as getSuccessorRecipesAccrossProjectsUnsafe, but it also matches outputs. A
     * recipe that both reads and writes the computable appears once for each match.
     */
    public List<SerializedRecipe> getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(AnyLoc computable) throws IOException {
        List<SerializedRecipe> ret = new ArrayList<>();
        ProjectsService ps = SpringUtils.getBean(ProjectsService.class);
        Set<String> projectKeys = ps.getExpositionTargetProjects(computable.getProjectKey());
        projectKeys.add(computable.getProjectKey());
        RecipesDAO rdao = SpringUtils.getBean(RecipesDAO.class);
        for(String projectKey : projectKeys) {
            for(SerializedRecipe sr : rdao.listUnsafe(projectKey)) {
                for(RecipeInput ri : sr.getFlatInputs()) {
                    try {
                        AnyLoc inputLoc = ri.getLoc(projectKey);
                        if(inputLoc.equals(computable)) {
                            ret.add(sr);
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error("Invalid recipe input ref for recipe " + sr.getId() + " in project " + projectKey, e);
                    }
                }
                for(RecipeOutput ro : sr.getFlatOutputs()) {
                    try {
                        AnyLoc outputLoc = ro.getLoc(projectKey);
                        if(outputLoc.equals(computable)) {
                            ret.add(sr);
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error("Invalid recipe output ref for recipe " + sr.getId() + " in project " + projectKey, e);
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Same project set as the recipe searches. There is no try around getLoc here, so an
     * IllegalArgumentException from a bad input reference ends the whole call.
     */
    public List<LabelingTask> getSuccessorLabelingTasksAcrossProjectsUnsafe(AnyLoc computable) throws IOException {
        List<LabelingTask> ret = new ArrayList<>();
        ProjectsService ps = SpringUtils.getBean(ProjectsService.class);
        Set<String> projectKeys = ps.getExpositionTargetProjects(computable.getProjectKey());
        projectKeys.add(computable.getProjectKey());
        LabelingTasksDAO labelingTasksDAO = SpringUtils.getBean(LabelingTasksDAO.class);
        for(String projectKey : projectKeys) {
            for(LabelingTask task : labelingTasksDAO.listUnsafe(projectKey)) {
                for(LabelingTaskInput input : task.getFlatInputs()) {
                    AnyLoc inputLoc = input.getLoc(projectKey);
                    if(inputLoc.equals(computable)) {
                        ret.add(task);
                    }               
                }
            }
        }
        return ret;
    }

    /**
     * Datasets are loaded through datasetsDAO, which can throw IOException. The other stored kinds
     * read the scheme from the object the node already holds. Streaming endpoints and all unknown
     * node types get a new default scheme.
     */
    public PartitioningScheme getComputablePartitioningScheme(FlowComputable computable) throws IOException {
        PartitioningScheme scheme = null;
        if (computable instanceof FlowDataset) {
            FlowDataset flowDataset = (FlowDataset) computable;
            scheme = flowDataset.getMandatoryUnsafe(datasetsDAO).getPartitioningSchema();
        } else if (computable instanceof FlowManagedFolder) {
            FlowManagedFolder flowManagedFolder = (FlowManagedFolder) computable;
            scheme = flowManagedFolder.getManagedFolder().getPartitioningSchema();
        } else if (computable instanceof FlowSavedModel) {
            FlowSavedModel flowSavedModel = (FlowSavedModel) computable;
            scheme = flowSavedModel.getSavedModel().getPartitioningSchema();
        } else if (computable instanceof FlowModelEvaluationStore) {
            FlowModelEvaluationStore flowModelEvaluationStore = (FlowModelEvaluationStore) computable;
            scheme = flowModelEvaluationStore.getModelEvaluationStore().getPartitioningSchema();
        } else if (computable instanceof FlowStreamingEndpoint) {
            scheme = new PartitioningScheme();
        } else {
            scheme = new PartitioningScheme();
        }
        return scheme;
    }
    
    /**
     * A blank filter checks nodes of every project; otherwise only nodes whose project key equals
     * the filter are checked. Computables count when their scheme is partitioned. Recipes count
     * when any flat input has non-empty deps. Other node types are ignored.
     */
    public boolean hasAnyPartitioningInGraph(FlowGraph graph, String projectKeyFilter) throws IOException {
        boolean hasAnyPartitioningAnywhere = false;
        for (GraphNode node : graph.getNodesMap().values()) {
            AnyLoc loc = AnyLoc.resolveFull(node.getFullId());
            if (StringUtils.isNotBlank(projectKeyFilter) && !projectKeyFilter.equals(loc.getProjectKey())) {
                continue;
            }
            if (node instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) node;
                PartitioningScheme scheme = getComputablePartitioningScheme(flowComputable);
                // The loop does not stop at the first hit, so every matching node is evaluated,
                // and a dataset that fails to load anywhere makes the call throw.
                hasAnyPartitioningAnywhere |= scheme.isPartitioned();
            } else if (node instanceof FlowRecipe) {
                FlowRecipe flowRecipe = (FlowRecipe) node;
                SerializedRecipe recipe = flowRecipe.getModel();
                hasAnyPartitioningAnywhere |= recipe.getFlatInputs().stream().anyMatch(i -> !i.deps.isEmpty());
            }
        }
        return hasAnyPartitioningAnywhere;
    }

    /**
     * Single logger shared by all methods of this service, including the trace output of the zone
     * checks.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.flow");
}
