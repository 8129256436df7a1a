/*
 * Renders a project's flow as one Graphviz graph of zones. Each zone is first serialized on its
 * own by a zone serializer on a thread pool. Each zone's SVG size then becomes a fixed-size box in
 * a single "dot" digraph, and the resulting SVG is post-processed so each zone's own SVG sits
 * inside its box. serialize() does the cheap setup at once: it refetches zones, fills the caches
 * and collects per-zone callables. The Callable it returns does the heavy work and shuts the
 * executor down, so it can run only once. Size and position changes found along the way gather in
 * zonesWithModifiedPosition and are saved at the end.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.XMLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

public class ProjectGraphSerializer extends GraphSerializer<ProjectFlowGraph> {

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.graph.ProjectGraphSerializer");
    /**
     * Zone id to that zone's serialized graph. The returned callable creates it afresh and
     * cleanupEnding reads it to fetch each zone's SVG, so it is null until the callable runs.
     */
    private Map<String, SerializedGraph> zonesGraphsCache;
    /**
     * Zones refetched from the DAO in serialize(), keyed by zone id. Only these become zone nodes.
     * Their dimensions and coordinates are changed in memory when manual positioning records a new
     * value.
     */
    private final Map<String, Zone> zonesCache = new HashMap<>();
    /**
     * Shared objects per zone id, captured when the zones are refetched and attached to each zone
     * result once it completes.
     */
    private final Map<String, Set<SmartObjectRef>> sharedObjectsByZone = new HashMap<>();
    private final ExecutorService executor;
    /**
     * Hands zone results back in completion order, not submission order, which is why the per-zone
     * dot fragments are later collected in a TreeMap keyed by zone id.
     */
    private final ExecutorCompletionService<ZoneGraphSerializer.ZoneSerializedGraph> completionService;

    /**
     * Height in points of a zone header, and also the whole height of a collapsed zone.
     */
    private static final double HEADER_HEIGHT_PT = 44;
    public static final int MIN_ZONE_SIZE = 300;
    /**
     * Captures the two numbers of an SVG translate transform separated by a comma or whitespace:
     * "translate(4 120.5)" gives group 1 = "4" and group 2 = "120.5".
     */
    private static final Pattern TRANSLATE_PATTERN = Pattern.compile("translate\\(\\s*([^\\s,)]+)[\\s,]\\s?([^\\s,)]+)");

    @Autowired
    protected ZonesDAO zonesDAO;
    @Autowired
    protected TranslationService translationService;
    @Autowired
    protected UserSettingsService userSettingsService;
    @Autowired
    private TransactionService transactionService;

    /**
     * A partial change to a zone, where null means "not set". Coordinates and dimensions are each
     * applied only as a complete pair.
     */
    private record ZonePositionChange(Double x, Double y, Double height, Double width) {
        private static ZonePositionChange coordinates(double x, double y) {
            return new ZonePositionChange(x, y, null, null);
        }

        private static ZonePositionChange dimensions(double height, double width) {
            return new ZonePositionChange(null, null, height, width);
        }

        /**
         * Non-null fields of other win. For example, coordinates(10,20).merge(dimensions(300,400))
         * gives (10,20,300,400), so one map entry per zone can hold both a size and a position
         * change.
         */
        private ZonePositionChange merge(ZonePositionChange other) {
            return new ZonePositionChange(
                other.x != null ? other.x : this.x,
                other.y != null ? other.y : this.y,
                other.height != null ? other.height : this.height,
                other.width != null ? other.width : this.width
            );
        }

        /**
         * Returns true if either setter reports a change. The |= runs both setters even after the
         * first reports true, and saveZones uses the result to decide whether to save.
         */
        private boolean applyTo(Zone zone) {
            boolean changed = false;
            if (this.x != null && this.y != null) {
                changed |= zone.setCoordinates(this.x, this.y);
            }
            if (this.height != null && this.width != null) {
                changed |= zone.setDimensions(this.height, this.width);
            }
            return changed;
        }
    }

    /**
     * Pending changes per zone id. Dimensions come from computeFlowZones and coordinates from
     * setManualZonePositionsInSvg, merged under the same key and persisted once by saveZones.
     */
    private final Map<String, ZonePositionChange> zonesWithModifiedPosition = new HashMap<>();

    private final boolean drawZones;

    /**
     * Blank means the whole-project view. Otherwise only this zone is shown, which turns off
     * collapsing and the owner-zone successor links.
     */
    private final String zoomedZoneId;
    /**
     * Ids of zones drawn as a header only. They are ignored when a zone is zoomed.
     */
    private final Set<String> collapsedZones;
    /**
     * Full SVG placeholder for an empty zone in a zoomed view. It is later compared by equality to
     * detect empty zones.
     */
    private final String flowZoneAloneEmpty = String.format("<svg><g class=\"graph\"><image xlink:href=\"/static/daltetra/images/empty-zone.svg\" height=\"%1$dpx\" width=\"%1$dpx\" /></g></svg>", MIN_ZONE_SIZE);
    private final String lang;

    public ProjectGraphSerializer(ProjectFlowGraph projectGraph, String projectKey, boolean drawZones, final String zoneId, Set<String> collapsedZones, AuthCtx authCtx) throws IOException {
        super(projectGraph, projectKey, authCtx);
        this.drawZones = drawZones;
        this.zoomedZoneId = zoneId;
        this.collapsedZones = collapsedZones;
        // Each serializer owns its own fixed pool, sized by a parameter that defaults to 4
        // threads. The pool is shut down by the returned callable.
        executor = Executors.newFixedThreadPool(DKUApp.getParams().getIntParam("dku.flow.nbThreadsComputeFlowZones", 4));
        completionService = new ExecutorCompletionService<>(executor);
        lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
    }

    @Override
    public Callable<SerializedGraph> serialize() throws Exception {
        List<Callable<ZoneGraphSerializer.ZoneSerializedGraph>> graphCallables = new ArrayList<>();
        Map<String, String> contents = new TreeMap<>();
        List<String> standaloneZones = new ArrayList<>();

        // With no flow zones, or when zones are not to be drawn, the plain graph serialization of
        // the parent is used instead.
        if(graph.getFlowZones().isEmpty() || !drawZones) {
            return super.serialize();
        }

        // The object lookups are gathered once and shared by every zone serializer rather than
        // rebuilt per zone.
        final ZoneGraphSerializer.ZoneGraphSerializerObjectDependencies zoneGraphSerializerObjectDependencies = new ZoneGraphSerializer.ZoneGraphSerializerObjectDependencies(getAllExposedObjects(), getAllDatasets(), getAllManagedFolders(), getAllSavedModels(), getAllModelEvaluationStores(), getAllStreamingEndpoints());
        for(FlowZone flowZone : graph.getFlowZones()) {
            if (flowZone == null) {
                //  empty flow zone in case of empty flow and empty zone
                continue;
            }
            // The zone serializer is built before the refetch. If the zone is then missing, its
            // callable is never collected and the zone is dropped from the graph.
            ZoneGraphSerializer gs = new ZoneGraphSerializer(this, flowZone, projectKey, authCtx, zoneGraphSerializerObjectDependencies);
            // The stored zone, not the flow graph's copy, supplies the shared objects, name,
            // description, position and size used below.
            Zone zone = zonesDAO.getOrNull(flowZone.getZone().getProjectKey(), flowZone.getZone().getId()); // refetch
            if (zone == null) {
                logger.warnV("Zone:%s on project:%s should be there but we cannot find it", flowZone.getZone().getId(), flowZone.getZone().getProjectKey());
                continue;
            }
            sharedObjectsByZone.put(zone.getId(), zone.getShared());
            zonesCache.put(zone.getId(), zone);

            // Only collects the callable. No zone is computed until the returned wrapper runs.
            graphCallables.add(gs.serialize());
        }

        // wrapper for real callable that will be returned
        return new Callable<SerializedGraph>() {
            @Override
            public SerializedGraph call() throws Exception {
                // When set, the main cluster gets rank="same", placing every non-empty zone on one
                // rank.
                boolean forceSameRank = DKUApp.getParams().getBoolParam("dku.flow.rendering.zones.forceSameRank", false);
                boolean connectZones = flowDisplaySettings.zonesGraphConnectZones;
                // This is what actually gets called when we need to compute the graph for all the zones

                TransactionContext.assertNoAttachedTransaction();

                SerializedGraph serializedGraph = new SerializedGraph();
                // True only in the whole-project view. It selects which empty-zone placeholder an
                // empty zone gets.
                serializedGraph.hasZones = StringUtils.isBlank(zoomedZoneId);
                zonesGraphsCache = new HashMap<>();

                List<SerializedNode> zoneNodes = new ArrayList<>();

                // The rank option is left as a placeholder so the newrank setting can be chosen,
                // or changed for a retry, after the whole definition is built.
                final String rankPlaceholder = "__DKU_RANK_PLACEHOLDER__";
                final String splinesValue = flowDisplaySettings.zonesManualPositioning ? "false" : "true";
                // Splines are turned off under manual positioning, where zones are moved after
                // layout.
                headSB.append("digraph g {\n" + rankPlaceholder + "rankdir=\"LR\";splines=" + splinesValue + ";nodesep=3;ranksep=2;node[shape=box, fillcolor=transparent];\n");
                // Empty zones go in their own cluster, on one rank and chained by invisible,
                // undirected edges so they line up in a row apart from the main cluster.
                standaloneSB.append("subgraph cluster_standalone {rank=\"same\";edge[style=\"invisible\",dir=\"none\"];\n");
                mainSB.append("subgraph cluster_main {" + (forceSameRank ? "rank=\"same\";" : ""));

                // The "zone_" prefix must match the ids written into each cluster fragment and the
                // selectors used in cleanupEnding and setManualZonePositionsInSvg.
                for(Map.Entry<String, Zone> zoneEntry: zonesCache.entrySet()) {
                    SerializedNode serializedNode = new SerializedNode();
                    Zone zone = zoneEntry.getValue();
                    serializedNode.nodeType = NodeType.ZONE;
                    serializedNode.id = "zone_" + zone.getId();
                    serializedNode.name = zone.getId();
                    serializedNode.description = zone.getName();
                    serializedNode.projectKey = projectKey;
                    serializedNode.shortDesc = zone.shortDesc;
                    serializedNode.tags = zone.tags;
                    serializedNode.customData = ProjectGraphSerializer.this.getCustomData(zone);
                    serializedNode.realId = serializedNode.id;
                    serializedNode.discussionsFullIds = discussionsCacheService.getDiscussionsFullIds(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.FLOW_ZONE, serializedNode.id), false);
                    serializedNode.position = zone.getPosition();
                    serializedGraph.nodes.put(serializedNode.id, serializedNode);
                    zoneNodes.add(serializedNode);
                }

                // The executor is shut down even if a zone fails, so this serializer cannot
                // compute again afterwards.
                try {
                    computeFlowZones(serializedGraph);
                } finally {
                    executor.shutdown();
                }

                // Iterates in zone-id order. A zone whose SVG was replaced by either empty
                // placeholder in computeFlowZones goes to the standalone cluster, and any other
                // zone goes to the main cluster.
                for (Map.Entry<String, String> entry : contents.entrySet()) {
                    SerializedGraph graph = zonesGraphsCache.get(entry.getKey());
                    if (!Objects.equals(graph.svg, getGlobalFlowZoneEmpty()) &&
                        !Objects.equals(graph.svg, flowZoneAloneEmpty))
                    {
                        mainSB.append(entry.getValue());
                    } else {
                        standaloneSB.append(entry.getValue());
                        standaloneZones.add("zone_" + entry.getKey());
                    }
                }

                // Successors are filled in computeFlowZones from objects shared across zones. They
                // are sorted so the edge order in the dot text is deterministic.
                if(connectZones) {
                    for (SerializedNode zoneNode : zoneNodes) {
                        TreeSet<String> sortedSuccessors = new TreeSet<>(zoneNode.successors);
                        for (String successor : sortedSuccessors) {
                            if(serializedGraph.nodes.get(zoneNode.id) != null) {
                                addConnection(zoneNode, serializedGraph.nodes.get(successor), null, false);
                            }
                        }
                    }
                }

                // Produces a chain such as "zone_a -> zone_b" of the empty zones, or nothing when
                // there are none.
                standaloneSB.append(StringUtils.join(standaloneZones, " -> "));
                standaloneSB.append("}");
                mainSB.append("}");
                // The final text is the head, then the standalone cluster, then the main cluster,
                // then the closing brace of the digraph.
                headSB.append(standaloneSB);
                headSB.append(mainSB);
                headSB.append("}");
                String graphvizDef = headSB.toString();
                boolean useNewRank = flowDisplaySettings.zonesGraphRenderingAlgorithm == SerializedProject.FlowDisplaySettings.ZonesGraphRenderingAlgorithm.DOT_NEWRANK_FREERANK;
                String graphvizFinalDef = graphvizDef.replace(rankPlaceholder, useNewRank ? "newrank=true;" : "");
                // If dot exits with an error while newrank was off, the layout is retried once
                // with newrank=true. Any other failure, or a failure that already used newrank, is
                // rethrown.
                try {
                    serializedGraph.svg = cleanSVGCache(graphvizFinalDef, "dot", true, true);
                } catch (ProcessDiedException e) {
                    if(!useNewRank && StringUtils.defaultIfEmpty(e.getMessage(), "").contains("dot failed (exit code")) {
                        logger.warn("Graphviz failed, trying again with new rank (exception=" + e.getMessage() + ")");
                        graphvizFinalDef = graphvizDef.replace(rankPlaceholder, "newrank=true;");
                        serializedGraph.svg = cleanSVGCache(graphvizFinalDef, "dot", true, true);
                    } else {
                        throw e;
                    }
                }

                enrichGraph(serializedGraph);

                // Graphviz positions are replaced by stored zone coordinates where those are
                // valid.
                if(flowDisplaySettings.zonesManualPositioning) {
                    serializedGraph.svg = setManualZonePositionsInSvg(serializedGraph.svg);
                }

                // Runs last so that both dimension changes from computeFlowZones and coordinate
                // changes from the positioning step are saved together.
                saveZones();

                return serializedGraph;
            }

            // Submits every zone callable and then takes exactly as many results as were
            // submitted. The futures list is used only for that count.
            private void computeFlowZones(final SerializedGraph serializedGraph) throws InterruptedException, ExecutionException, IOException, SAXException {
                // This is what actually gets called when we need to compute the graph for all the zones

                List<Future<ZoneGraphSerializer.ZoneSerializedGraph>> futures = new ArrayList<>(graphCallables.size());
                for (Callable<ZoneGraphSerializer.ZoneSerializedGraph> entry : graphCallables) {
                    futures.add(completionService.submit(entry));
                }

                for (int i = 0; i < futures.size(); i++) {
                    // take() blocks until the next zone finishes. get() rethrows a zone's failure
                    // as an ExecutionException, which aborts the whole graph.
                    ZoneGraphSerializer.ZoneSerializedGraph serializedZone = completionService.take().get();
                    // Nodes of every zone are merged even when zoomed. Kept datasets and per-type
                    // counts come only from the zoomed zone, or from all zones in the whole view.
                    serializedGraph.nodes.putAll(serializedZone.nodes);
                    if (StringUtils.isBlank(zoomedZoneId) || serializedZone.zone.equals(zoomedZoneId)) {
                        serializedGraph.datasetsKeptForRecipe.addAll(serializedZone.datasetsKeptForRecipe);
                        mergeAndAdd(serializedGraph.includedObjectsByType, serializedZone.includedObjectsByType);
                    }

                    // A null zone id is mapped to "default", and that name is used for every
                    // lookup below.
                    String entryZone = getZone(serializedZone.zone);
                    // Records, for each real object id, every zone in which a node for it appears.
                    serializedZone.nodes
                        .values()
                        .forEach(
                            serializedNode ->
                                serializedGraph.realNodesZones.computeIfAbsent(serializedNode.realId, k -> new HashSet<>()).add(entryZone)
                        );
                    serializedZone.sharedObjects = sharedObjectsByZone.get(entryZone);

                    // In a zoomed view, this flags whether the zoomed zone has shared objects.
                    if (entryZone.equals(zoomedZoneId)) {
                        serializedGraph.hasZoneSharedObjects = !serializedZone.sharedObjects.isEmpty();
                    }

                    // In the whole view, each processed zone adds one to the FLOW_ZONE count.
                    if (StringUtils.isBlank(zoomedZoneId)) {
                        int includedZones = serializedGraph.includedObjectsByType.getOrDefault(ITaggingService.TaggableType.FLOW_ZONE, 0);
                        serializedGraph.includedObjectsByType.put(ITaggingService.TaggableType.FLOW_ZONE, includedZones + 1);
                    }

                    // For each object this zone uses but another zone owns, both zones are
                    // recorded for that object. The owner zone gets this zone as a successor only
                    // in the whole view, while this zone always gets the owner as a predecessor.
                    for (String externalObject : serializedZone.externalObjects) {
                        Set<String> zones = serializedGraph.zonesUsedByRealId.computeIfAbsent(externalObject, k -> new HashSet<>());
                        String ownerZone = getZone(serializedZone.realNodes.get(externalObject).ownerZone);
                        zones.add(entryZone);
                        zones.add(ownerZone);

                        SerializedNode ownerZoneNode = serializedGraph.nodes.get("zone_" + ownerZone);
                        if (ownerZoneNode != null
                                && StringUtils.isBlank(zoomedZoneId) /* we don't wanna show owner of zone zoomed when zoomed */) {
                            ownerZoneNode.successors.add("zone_" + entryZone);
                        }

                        SerializedNode serializedNodeZone = serializedGraph.nodes.get("zone_" + entryZone);
                        serializedNodeZone.predecessors.add("zone_" + ownerZone);
                    }

                    // Read the zone svg dimensions
                    Document svgDoc = XMLUtils.parse(serializedZone.svg);
                    org.w3c.dom.Element svgNode = svgDoc.getDocumentElement();

                    double widthPt = 0; // svg width in points
                    double heightPt = 0; // svg height in points

                    String h = svgNode.getAttribute("height");
                    String w = svgNode.getAttribute("width");
                    // Width and height are read with their two-character unit suffix stripped, so
                    // "428pt" gives 428.0. A missing attribute leaves the value at 0.
                    if (StringUtils.isNotBlank(h)) heightPt = Double.parseDouble(h.substring(0, h.length() - 2));
                    if (StringUtils.isNotBlank(w)) widthPt = Double.parseDouble(w.substring(0, w.length() - 2));

                    // A zone with no included objects and no shared objects gets a fixed 428 by
                    // 364 pt box and a placeholder SVG. That placeholder value is what later
                    // routes the zone to the standalone cluster.
                    if (serializedZone.includedObjectsByType.isEmpty() && serializedZone.sharedObjects.isEmpty()) {
                        // Fill empty flow zone for constraint or to make it more user friendly even at the graph level
                        widthPt = 428.0;
                        heightPt = 364.0;
                        serializedZone.svg = serializedGraph.hasZones
                            ? getGlobalFlowZoneEmpty()
                            : flowZoneAloneEmpty;
                    }

                    // A fixed 64 pt is added to the content height, then the estimated description
                    // height on top of it.
                    heightPt += 64.0;
                    boolean isCollapsed = collapsedZones.contains(entryZone) && StringUtils.isEmpty(zoomedZoneId);
                    heightPt += computeZoneDescriptionHeightPt(entryZone, widthPt);

                    // Dimensions are recorded before the collapse shrink below, so the stored size
                    // is the full expanded size. The change is also applied to the cached zone so
                    // later comparisons see the new value.
                    if (flowDisplaySettings.zonesManualPositioning &&
                        !zonesCache.get(entryZone).dimensionsEquals(heightPt, widthPt)) {
                        ZonePositionChange newDimensions = ZonePositionChange.dimensions(heightPt, widthPt);
                        newDimensions.applyTo(zonesCache.get(entryZone));
                        zonesWithModifiedPosition.merge(entryZone, newDimensions, ZonePositionChange::merge);
                    }

                    // A collapsed zone keeps its width, capped at 428 pt, and shrinks to the
                    // header height.
                    widthPt = isCollapsed ? Math.min(428, widthPt) : widthPt;
                    heightPt = isCollapsed ? HEADER_HEIGHT_PT : heightPt;
                    zonesGraphsCache.put(entryZone, serializedZone);
                    // Graphviz node sizes are in inches, so points are divided by 72: a 428 by 408
                    // pt zone gives width 5.944444 and height 5.666667. Locale.US keeps the dot
                    // decimal separator. The comment field carries the zone SVG's hash, so the dot
                    // text differs whenever a zone's SVG differs.
                    contents.put(entryZone, String.format(Locale.US, "subgraph cluster_zone_%1$s {\n" +
                                    "margin=\"0.0 0.0\";class=\"zone_cluster\";id=\"cluster_zone_%1$s\";\n" +
                                    "zone_%1$s [fixedsize=true, width=%2$f, height=%3$f, id=\"zone_%1$s\", class=\"zone\", color=\"transparent\"];\n" +
                                    "label=\"%4$s\"; comment=\"%5$d\"}",
                            GraphSerializerCommon.graphVizEscape(entryZone),
                            widthPt / 72, heightPt / 72,
                            GraphSerializerCommon.escapeForQuotedField(zonesCache.get(entryZone).getName()),
                            serializedZone.svg.hashCode()
                    ));
                }
            }
        };
    }

    @Override
    protected void enrichGraph(SerializedGraph serializedGraph) {
        // Only copies whether the project itself has zones onto the result.
        serializedGraph.hasProjectZones = graph.hasZones;
    }

    private void saveZones() throws IOException, DKUSecurityException {
        if (zonesWithModifiedPosition.isEmpty()) {
            // nothing to save, skip!
            return;
        }

        // The write transaction is opened before the privilege check. Without WRITE_CONF nothing
        // is saved, and the changes stay only on the cached zones.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                logger.info("Cannot save zones: no write access for user.");
                return;
            }
            List<String> actuallyChangedZoneIds = new ArrayList<>(zonesWithModifiedPosition.size()) ;
            for (Map.Entry<String, ZonePositionChange> entry : zonesWithModifiedPosition.entrySet()) {
                // The change is reapplied to a freshly loaded zone rather than saving the cached
                // copy, so only its coordinates and dimensions are written. A zone that is no
                // longer found is skipped.
                Zone zone = zonesDAO.getOrNull(projectKey, entry.getKey());
                if (zone == null) {
                    // zone has been deleted in the meantime, we should skip
                    continue;
                }
                ZonePositionChange change = entry.getValue();
                boolean actualChangeMadeToZone = change.applyTo(zone);
                // A zone is saved only if a setter reports a real change, and the commit happens
                // only if at least one zone was saved. Otherwise the transaction closes without
                // committing.
                if (actualChangeMadeToZone) {
                    actuallyChangedZoneIds.add(entry.getKey());
                    zonesDAO.save(projectKey, zone);
                }
            }
            if (!actuallyChangedZoneIds.isEmpty()) {
                t.commitV("Saved zones: %s", actuallyChangedZoneIds);
            }
        }
    }

    private JsonObject getCustomData(Zone zone) {
        JsonObject jsonObject = JSON.toJsonObject(zone, "color");
        // Collapsed only when listed in collapsedZones and no zone is zoomed, the same rule used
        // for sizing.
        jsonObject.addProperty("isCollapsed", collapsedZones.contains(zone.getId()) && StringUtils.isEmpty(zoomedZoneId));
        return jsonObject;
    }

    protected String getZone(String zone) {
        return zone != null ? zone : "default";
    }

    /**
     * Adds the zone's counts into the graph's map per type: {DATASET:2} plus {DATASET:3, RECIPE:1}
     * gives {DATASET:5, RECIPE:1}. zoneMap is left unchanged.
     */
    protected static void mergeAndAdd(Map<ITaggingService.TaggableType, Integer> graphMap, Map<ITaggingService.TaggableType, Integer> zoneMap) {
        for(Map.Entry<ITaggingService.TaggableType, Integer> entry: zoneMap.entrySet()) {
            ITaggingService.TaggableType key = entry.getKey();
            Integer current = graphMap.get(key);
            graphMap.put(
                key,
                current == null
                    ? entry.getValue()
                    : entry.getValue() + current
            );
        }
    }

    /**
     * For each cached zone, this moves the zone cluster and node to the end of their parent and
     * gives both the same translate. That translate is the stored coordinates if valid, or else
     * the one Graphviz produced, which is then recorded as the zone's new coordinates. Any
     * exception, such as a zone node not found, returns the input SVG unchanged.
     */
    private String setManualZonePositionsInSvg(String cleanedSvg) {

        try {
            Document doc = XMLUtils.parse(cleanedSvg);
            DOMNodeSelector selector = new DOMNodeSelector(doc);
            for (Map.Entry<String, Zone> entry : zonesCache.entrySet()) {
                String zoneId = entry.getKey();
                Zone zone = entry.getValue();
                Node clusterZoneNode = selector.querySelector(String.format("g.cluster[id=cluster_zone_%s]", zoneId));
                Node zoneNode = selector.querySelector(String.format("g.node[id=zone_%s]", zoneId));
                Node parentNode = zoneNode.getParentNode();
                // SVG paints in document order, so re-appending puts the cluster and then the node
                // above earlier siblings, with the node above its cluster.
                parentNode.removeChild(zoneNode);
                parentNode.removeChild(clusterZoneNode);
                parentNode.appendChild(clusterZoneNode);
                parentNode.appendChild(zoneNode);

                Double translateX = null, translateY = null;
                String transformAttribute = ((Element) zoneNode).getAttribute("transform");
                Matcher matcher = TRANSLATE_PATTERN.matcher(transformAttribute);
                if (matcher.find()) {
                    translateX = Double.parseDouble(matcher.group(1));
                    translateY = Double.parseDouble(matcher.group(2));
                }

                // Stored coordinates win. Graphviz's position is recorded only for a zone without
                // valid coordinates and only when a translate was actually found.
                if (zone.hasValidCoordinates()) {
                    translateX = zone.getX();
                    translateY = zone.getY();
                } else if (translateX != null && translateY != null) {
                    ZonePositionChange change = ZonePositionChange.coordinates(translateX, translateY);
                    change.applyTo(zone);
                    zonesWithModifiedPosition.merge(zoneId, change, ZonePositionChange::merge);
                }

                if (translateX != null && translateY != null) {
                    // this override the g zoneNode and cluster zone one
                    ((Element) clusterZoneNode).setAttribute("transform", String.format(Locale.US, "translate(%.1f,%.1f)", translateX, translateY));
                    ((Element) zoneNode).setAttribute("transform", String.format(Locale.US, "translate(%.1f,%.1f)", translateX, translateY));
                }
            }
            return XMLUtils.writeToString(doc);
        } catch (Exception e) {
            logger.warn("Failed to set zones positions in cleaned Svg", e);
            return cleanedSvg;
        }
    }

    @Override
    protected void cleanupEnding(Document doc, DOMNodeSelector selector) throws IOException, SAXException, NodeSelectorException {
        super.cleanupEnding(doc, selector);
        Map<String, String[]> pointsPerZone = new HashMap<>();
        try  {
            Set<Node> nodes = selector.querySelectorAll("g.node[id^=zone_]");
            for (Node node: nodes) {
                Element nodeElement = (Element) node;

                String graphZoneId = nodeElement.getAttribute("id");
                String realZoneId = graphZoneId.replace("zone_", "");
                SerializedGraph zoneGraph = zonesGraphsCache.get(realZoneId);
                Document zoneDoc = XMLUtils.parse(zoneGraph.svg);
                DOMNodeSelector nodeSelector = new DOMNodeSelector(nodeElement);

                Element polygon = (Element) nodeSelector.querySelector("polygon");
                String[] points = polygon.getAttribute("points").split(" ");

                Element textElement = (Element) nodeSelector.querySelector("text");
                // The Graphviz text label is removed from each zone node.
                nodeElement.removeChild(textElement);

                pointsPerZone.put(realZoneId, points);
                // The original points are kept in pointsPerZone, and only the copy is reshaped
                // below.
                String[] newPoints = Arrays.copyOf(points, points.length);

                // The code treats the polygon as five points with points 0, 1 and 4 on the top
                // edge and point 1 as the top-left corner, so minX and minY come from point 1.
                Double minX = Double.parseDouble(newPoints[1].split(",")[0]);
                Double minY = Double.parseDouble(newPoints[1].split(",")[1]);
                double zoneHeaderHeight = getZoneHeaderHeight(realZoneId, computePolygonWidth(points));
                // The top edge is lowered by half the header height, for example 22 for a 44 pt
                // header. updateTopPoints changes newPoints in place.
                newPoints = updateTopPoints(polygon, newPoints, zoneHeaderHeight / 2);
                // Points become relative to the old top-left corner, and the group's translate
                // restores the absolute position.
                shiftPoints(polygon, newPoints, minX, minY);
                nodeElement.setAttribute("transform", String.format(Locale.US, "translate(%.1f,%.1f)", minX, minY));

                // The zone's own SVG is embedded unless the zone is collapsed in the whole view.
                // It is offset 32 to the right and 32 plus the header height down.
                if (!StringUtils.isBlank(zoomedZoneId) || !collapsedZones.contains(realZoneId)) {
                    Element svgNode = (Element) doc.importNode(zoneDoc.getDocumentElement(), true);
                    svgNode.setAttribute("x", String.valueOf(32.0)); // move it a bit to the right
                    svgNode.setAttribute("y", String.valueOf(32.0 + zoneHeaderHeight));     // Leave more space for the header

                    nodeElement.appendChild(svgNode);
                    // Add required data for frontend
                    nodeElement.setAttribute("data-id", graphZoneId);
                    nodeElement.setAttribute("data-type", "ZONE");
                }
                addClass(nodeElement, "zone");
            }

            // Each cluster reuses the original points of the matching zone node. Point 1's x and
            // point 0's y are both on the top edge, so the cluster shares the node's origin.
            Set<Node> clusterNodes = selector.querySelectorAll("g.cluster[id^=cluster_zone_]");
            for (Node clusterNode: clusterNodes) {
                Element clusterElement = (Element) clusterNode;
                String graphZoneId = clusterElement.getAttribute("id");
                String realZoneId = graphZoneId.replace("cluster_zone_", "");
                String[] zonePoints = pointsPerZone.get(realZoneId);

                Double minX = Double.parseDouble(zonePoints[1].split(",")[0]);
                Double minY = Double.parseDouble(zonePoints[0].split(",")[1]);
                Element clusterPolygon = (Element) new DOMNodeSelector(clusterElement).querySelector("polygon");
                if(clusterPolygon != null) {
                    shiftPoints(clusterPolygon, zonePoints, minX, minY);
                    clusterPolygon.removeAttribute("stroke");
                    clusterPolygon.removeAttribute("fill");
                }
                clusterElement.setAttribute("data-type", "ZONE");
                clusterElement.setAttribute("data-id", graphZoneId);
                clusterElement.setAttribute("transform", String.format(Locale.US, "translate(%.1f,%.1f)", minX, minY));
                addClass(clusterElement, "zone_cluster");
            }
        } catch(NodeSelectorException e) {
            logger.warn("Cannot select node representing the zones", e);
        }
    }

    /**
     * Subtracts the origin from every "x,y" point and writes the result to the polygon. With minX
     * 0 and minY -36, "54,-36" becomes "54.0,0.0". The input array is not changed.
     */
    private void shiftPoints(Element polygon, String[] points, Double minX, Double minY) {
        String[] newPoints = new String[points.length];
        for(int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            newPoints[i] = String.format(Locale.US, "%.1f,%.1f", Double.parseDouble(xy[0]) - minX, Double.parseDouble(xy[1]) - minY);
        }
        polygon.setAttribute("points", StringUtils.join(newPoints, " "));
    }

    /**
     * Adds height to the y of points 0, 1 and 4, keeping each x text as is. It mutates and returns
     * the same array, sets it on the polygon, and needs at least five points.
     */
    private String[] updateTopPoints(Element polygon, String[] points, double height) {
        String[] xy;
        xy = points[0].split(",");
        // If we update the top left corner, we have to move also the next one, as well as the last one (previous) to be at the same height
        points[0] = String.format(Locale.US, "%s,%.1f", xy[0], Double.parseDouble(xy[1]) + height);
        xy = points[1].split(",");
        points[1] = String.format(Locale.US, "%s,%.1f", xy[0], Double.parseDouble(xy[1]) + height);
        xy = points[4].split(",");
        points[4] = String.format(Locale.US, "%s,%.1f", xy[0], Double.parseDouble(xy[1]) + height);
        polygon.setAttribute("points", StringUtils.join(points, " "));
        return points;
    }

    /**
     * 44 pt for a collapsed zone in the whole view, otherwise 44 pt plus the estimated description
     * height.
     */
    private double getZoneHeaderHeight(String zoneId, double zoneWidthPt) {
        boolean isCollapsed = StringUtils.isBlank(zoomedZoneId) && collapsedZones.contains(zoneId);
        if (isCollapsed) {
            return HEADER_HEIGHT_PT;
        }
        return HEADER_HEIGHT_PT + computeZoneDescriptionHeightPt(zoneId, zoneWidthPt);
    }

    private static final int DESCRIPTION_MIN_LINES = 2;

    private static final int DESCRIPTION_MAX_LINES = 12;

    /**
     * Description sizes are estimated in px but added directly to point widths and heights,
     * treating one px as one pt.
     */
    private static final double DESCRIPTION_LINE_HEIGHT_PX = 9.45 * 2;

    private static final double DESCRIPTION_HORIZONTAL_PADDING_PX = 82;

    private static final double DESCRIPTION_VERTICAL_PADDING_PX = 24;               // padding bottom and top

    private static final double DESCRIPTION_INTER_BLOCK_GAP_PX = 2 * 4.0;           // margin top and bottom for p

    private static final double DESCRIPTION_AVERAGE_CHAR_WIDTH_PX = 7.2;            // The average character width

    /**
     * For a 400 pt wide zone, the usable width is 318, giving floor(318 / 7.2) = 44 chars per
     * line. Blocks of 100 and 30 chars then give 3 + 1 = 4 lines and one gap: 24 + 18.9 * 4 + 8 =
     * 107.6. A zone with descriptions hidden, collapsed, missing or without a description gets 0.
     */
    private double computeZoneDescriptionHeightPt(String zoneId, double zoneWidthPt) {
        if (!flowDisplaySettings.showFlowZoneDescriptions) {
            return 0;
        }

        boolean isCollapsed = StringUtils.isBlank(zoomedZoneId) && collapsedZones.contains(zoneId);
        if (isCollapsed) {
            return 0;
        }

        Zone zone = zonesCache.get(zoneId);
        if (zone == null || StringUtils.isBlank(zone.shortDesc)) {
            return 0;
        }

        // The floors of 1 keep a narrow zone from dividing by zero. A 50 pt zone gives a usable
        // width of 1 and 1 char per line.
        double usableWidthPx = Math.max(1.0, zoneWidthPt - DESCRIPTION_HORIZONTAL_PADDING_PX);
        int charsPerLine = Math.max(1, (int) Math.floor(usableWidthPx / DESCRIPTION_AVERAGE_CHAR_WIDTH_PX));
        String normalizedDescription = normalizeMarkdownForMeasure(zone.shortDesc);
        Pair<Integer, Integer> estimation = estimateWrappedLinesAndInterBlockGaps(normalizedDescription, charsPerLine);
        int lineCount = estimation.first;
        // Text that normalizes to nothing returns 0 before clamping, so the two-line minimum
        // applies only when there is text.
        if (lineCount == 0) {
            return 0;
        }

        lineCount = Math.max(DESCRIPTION_MIN_LINES, Math.min(DESCRIPTION_MAX_LINES, lineCount));
        int interBlockGapCount = estimation.second;
        return DESCRIPTION_VERTICAL_PADDING_PX
                + DESCRIPTION_LINE_HEIGHT_PX * lineCount
                + DESCRIPTION_INTER_BLOCK_GAP_PX * interBlockGapCount;
    }

    /**
     * Each non-blank line counts as one block wrapping to ceil(length / charsPerLine) lines.
     * Counting stops at 12 lines, truncating the last block, and the gap count is the included
     * block count minus one.
     */
    private Pair<Integer, Integer> estimateWrappedLinesAndInterBlockGaps(String normalizedText, int charsPerLine) {
        if (StringUtils.isBlank(normalizedText)) {
            return new Pair<>(0, 0);
        }

        int lineCount = 0;
        int includedBlockCount = 0;

        String[] logicalLines = normalizedText.split("\\R", -1);
        for (String line : logicalLines) {
            String normalizedLine = StringUtils.trimToEmpty(line);
            if (normalizedLine.isEmpty()) {
                continue;
            }

            int remainingLines = DESCRIPTION_MAX_LINES - lineCount;
            if (remainingLines <= 0) {
                break;
            }

            int wrappedLinesForBlock = Math.max(1, (int) Math.ceil((double) normalizedLine.length() / charsPerLine));
            int consumedLines = Math.min(wrappedLinesForBlock, remainingLines);
            lineCount += consumedLines;
            includedBlockCount++;

            if (lineCount >= DESCRIPTION_MAX_LINES) {
                break;
            }
        }

        int interBlockGapCount = Math.max(0, includedBlockCount - 1);
        return new Pair<>(lineCount, interBlockGapCount);
    }

    /**
     * Strips HTML and Markdown down to roughly the visible text, one block per line. The order
     * matters: line breaks and closing block tags become newlines before remaining tags are
     * stripped. Entities are decoded only after that, so "&lt;b&gt;" stays as the text "<b>".
     * Images become the word IMAGE. Blank lines collapse, so "# Title\n\n**Bold** [doc](x)"
     * becomes "Title\nBold doc".
     */
    private String normalizeMarkdownForMeasure(String markdown) {
        String text = StringUtils.defaultString(markdown);
        text = text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
        text = text.replaceAll("(?i)<br\\s*/?>", "\n");
        text = text.replaceAll("(?is)<img\\b[^>]*>", " IMAGE ");
        text = text.replaceAll("(?i)</(p|div|li|blockquote|h[1-6])\\s*>", "\n");
        text = text.replaceAll("(?s)<[^>]+>", " ");
        text = text.replace("&nbsp;", " ");
        text = text.replace("&amp;", "&");
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        text = text.replace("&quot;", "\"");
        text = text.replace("&#39;", "'");
        // Image syntax is replaced before links, so it is not taken for a link.
        text = text.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", " IMAGE ");
        text = text.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        text = text.replaceAll("`{1,3}([^`]*)`{1,3}", "$1");
        text = text.replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", "");
        text = text.replaceAll("(?m)^\\s*[-*+]\\s+", "");
        text = text.replaceAll("(?m)^\\s*\\d+\\.\\s+", "");
        text = text.replaceAll("[*_~>#]", "");
        text = text.replaceAll("[\\t\\f\\r ]+", " ");
        text = text.replaceAll("\\n\\s*\\n+", "\n");
        return StringUtils.trim(text);
    }

    /**
     * The x span across "x,y" tokens, skipping malformed ones: "54,-36 0,-36 0,0 54,0 54,-36"
     * gives 54. With no usable point the width is 0.
     */
    private double computePolygonWidth(String[] points) {
        if (points == null || points.length == 0) {
            return 0;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        for (String point: points) {
            String[] xy = point.split(",");
            if (xy.length != 2) {
                continue;
            }
            try {
                double x = Double.parseDouble(xy[0]);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
            } catch (NumberFormatException ignored) {
                // Ignore invalid points and keep processing remaining ones
            }
        }
        if (!Double.isFinite(minX) || !Double.isFinite(maxX)) {
            return 0;
        }
        return Math.max(0, maxX - minX);
    }

    /**
     * Appends the class only if absent. A missing class attribute reads as an empty string, so the
     * result there has a leading space, such as " zone".
     */
    private void addClass(Element element, String classToAdd) {
        String classRepresentation = element.getAttribute("class");
        String[] classes = classRepresentation.split(" ");
        for (String aClass: classes) {
            if (aClass.equals(classToAdd)) {
                return;
            }
        }
        element.setAttribute("class", classRepresentation + " " + classToAdd);
    }

    /**
     * Builds a single image element, not a full SVG, with a MIN_ZONE_SIZE px square shifted by
     * (32, -20). Its link is translated for the user's language with a default. The same text
     * results for the same language, which the equality checks against a zone's SVG rely on.
     */
    private String getGlobalFlowZoneEmpty() {
        return String.format(
            "<image xlink:href=\"%2$s\" height=\"%1$dpx\" width=\"%1$dpx\" " +
                "transform=\"translate(%3$d, %4$d)\"/>",
            MIN_ZONE_SIZE,
            translationService.translateNoContext(
                lang,
                "FLOW.EMPTY_ZONE.IMAGE.HREF",
                "/static/daltetra/images/flow-empty-zone-global.svg"
            ),
            32,
            -20
        );
    }
}
