/*
 * Serializes the flow graph as seen from a single zone, on top of a project-level GraphSerializer
 * whose cache, display settings, build state, continuous-activity state and SVG flag it copies,
 * and whose prefetched object lists it returns instead of loading them. Only objects in this zone
 * or shared into it go on the graph, and node ids are wrapped per zone. After the parent lays out
 * the SVG, the cleanup hooks tag each node's text parent with zone and node ids. They then resize
 * the SVG from the draft dataset counts and from the Y extent of edges and kept dataset shapes.
 * Hooks that read zoneSerializedGraph rely on createSerializedGraph having run first, since it is
 * the only place that field is assigned.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

/**
 * A slightly different version of the serialized graph, made available
 * as a "zone viewpoint".
 */
public class ZoneGraphSerializer extends GraphSerializer {
    public static class ZoneSerializedGraph extends SerializedGraph {
        public String zone;

        @JSON.FileTransient
        public Set<SmartObjectRef> sharedObjects = new HashSet<>();

        /**
         * Receives the realId of every node passed to addUsedZone; being a list, repeated ids are
         * kept.
         */
        @JSON.FileTransient
        public List<String> externalObjects = new ArrayList<>();
    }

    /**
     * Holds object lists supplied by the caller; the getAll overrides at the end return these
     * fields as they are, so the same lists can be handed to several zone serializers.
     */
    public static class ZoneGraphSerializerObjectDependencies {
        public FlowExposedObjects allExposedObjects;
        public List<SerializedDataset> allDatasets;
        public List<ManagedFolder> allManagedFolders;
        public List<SavedModel> allSavedModels;
        public List<ModelEvaluationStore> allModelEvaluationStores;
        public List<StreamingEndpoint> allStreamingEndpoints;

        public ZoneGraphSerializerObjectDependencies(FlowExposedObjects allExposedObjects, List<SerializedDataset> allDatasets, List<ManagedFolder> allManagedFolders, List<SavedModel> allSavedModels, List<ModelEvaluationStore> allModelEvaluationStores, List<StreamingEndpoint> allStreamingEndpoints){
            this.allExposedObjects = allExposedObjects;
            this.allDatasets = allDatasets;
            this.allManagedFolders = allManagedFolders;
            this.allSavedModels = allSavedModels;
            this.allModelEvaluationStores = allModelEvaluationStores;
            this.allStreamingEndpoints = allStreamingEndpoints;
        }
    }

    private final ZoneGraphSerializerObjectDependencies objectDependencies;
    private ZoneSerializedGraph zoneSerializedGraph;
    private final GraphSerializer<ProjectFlowGraph> projectFlowGraphGraphSerializer;
    private final Zone zone;

    // used to provide the final boundaries
    double usedDatasetsMaxY = -Double.MAX_VALUE;
    /**
     * Both bounds start at opposite extremes, so the first parsed Y coordinate sets both. They
     * only ever widen and are never reset.
     */
    double usedDatasetsMinY = Double.MAX_VALUE;

    // The two variables are initialized in cleanupBeginning
    private double svgHeightPt, svgWidthPt;

    // The space left around the zone's dataset in the SVG
    public static final double ZONE_MARGIN = 64;
    // Vertical margin between the existing datasets and placeholder datasets
    private final static double DRAFT_DATASETS_MARGIN_Y = 50;

    /**
     * super receives the FlowZone while this.zone keeps its Zone, whose id drives ids, cache keys
     * and zone checks. Copying the project serializer's cache and settings keeps zone output
     * consistent with the project graph.
     */
    public ZoneGraphSerializer(GraphSerializer<ProjectFlowGraph> projectFlowGraphGraphSerializer, FlowZone zone, 
            String projectKey, AuthCtx authCtx, ZoneGraphSerializerObjectDependencies objectDependencies) throws IOException {
        super(zone, projectKey, authCtx);
        this.projectFlowGraphGraphSerializer = projectFlowGraphGraphSerializer;
        this.zone = zone.getZone();
        this.objectDependencies = objectDependencies;
        setCache(projectFlowGraphGraphSerializer.cache);
        setDisplaySettings(projectFlowGraphGraphSerializer.anchorSourcesSinks, projectFlowGraphGraphSerializer.flowDisplaySettings);
        setBuildState(projectFlowGraphGraphSerializer.buildState);
        setContinuousActivitiesCurrentState(projectFlowGraphGraphSerializer.continuousActivitiesCurrentState);
        setSvg(projectFlowGraphGraphSerializer.computeSvg);
    }

    @Override
    protected String getID(GraphNode node) {
        // The parent's id is passed through GraphIds.forZone, so node ids are scoped by this zone;
        // cleanupNodeText later strips the "zone_<zone id>_" prefix again.
        return GraphIds.forZone(zone, super.getID(node));
    }

    @Override
    protected void cleanupBeginning(Document doc, DOMNodeSelector selector) {
        super.cleanupBeginning(doc, selector);

        Element svgNode = doc.getDocumentElement();
        svgHeightPt = 0;
        svgWidthPt = 0;
        String height = svgNode.getAttribute("height");
        String width = svgNode.getAttribute("width");
        if (StringUtils.isNotBlank(height)) {
            // Attributes look like "240pt": the last two characters are dropped as the unit, so
            // "240pt" gives 240.0. A blank attribute leaves the size at 0.
            svgHeightPt = Double.parseDouble(height.substring(0, height.length() - 2));
        }
        if (StringUtils.isNotBlank(width)) {
            svgWidthPt = Double.parseDouble(width.substring(0, width.length() - 2));
        }
    }

    @Override
    protected void cleanupNodeText(Node nodeTextNode, String id, boolean replaceTextContent) throws NodeSelectorException {
        // Normal text removal
        super.cleanupNodeText(nodeTextNode, id, replaceTextContent);

        // Zone-specific
        Element parentNode = (Element) nodeTextNode.getParentNode();
        // The label entry found by the numeric id carries the escaped graph id. After unescaping
        // it, the "zone_<zone id>_" prefix is cut by length: for zone "z1", "zone_z1_abc" loses
        // its first 8 characters and gives "abc", which is escaped again.
        GraphSerializerCommon.NodeRemapping text = (GraphSerializerCommon.NodeRemapping) labelsRemapping.get(Integer.parseInt(id));
        String unescapeId = graphVizUnescape(text.id);
        String dataNodeId = graphVizEscape(unescapeId.substring(("zone_" + zone.getId() + "_").length()));

        // Both attributes go on the text's parent element, so the drawn node carries its zone and
        // its unprefixed node id.
        parentNode.setAttribute("data-zone-id", graphVizEscape(zone.getId()));
        parentNode.setAttribute("data-node-id", dataNodeId);
    }

    @Override
    protected void cleanupEnding(Document doc, DOMNodeSelector selector) throws IOException, SAXException, NodeSelectorException {
        super.cleanupEnding(doc, selector);

        if (zoneSerializedGraph.draftDatasets > 0) {
            // Compute an upper bound (not strict because we don't take into account datasets inside the zone that can be used as input for other datasets in the zone at the same time)
            // Shape datasets inside the zone into a square as much as possible
            double datasetsPerColumn = Math.max(Math.max(zoneSerializedGraph.inputDatasets,  Math.floor(Math.sqrt(zoneSerializedGraph.draftDatasets))), 1);
            // Example: with 2 input datasets and 10 draft ones, floor(sqrt(10)) = 3, and max(2, 3,
            // 1) = 3 per column. nbRows = ceil(10 / 3) = 4, so the width is at least 4 * 180 - 64
            // = 656pt and the draft height is min(10, 3) * 180 = 540pt. Each draft dataset is
            // counted as 180pt.
            double nbRows = Math.ceil(((double) zoneSerializedGraph.draftDatasets)/ datasetsPerColumn);
            // ZONE_MARGIN is subtracted here because twice ZONE_MARGIN is added back when the
            // width attribute is written.
            svgWidthPt = Math.max(svgWidthPt, nbRows * 180.0 - ZONE_MARGIN);
            double draftDatasetsHeight = (zoneSerializedGraph.draftDatasets < datasetsPerColumn ? zoneSerializedGraph.draftDatasets : datasetsPerColumn) * 180.0;
            double usedDatasetsHeight = 0;
            if (zoneSerializedGraph.hasAnyConnectedNode) {
                usedDatasetsHeight = computeUsedDatasetsHeight(selector) + DRAFT_DATASETS_MARGIN_Y;
            }
            // In this branch the height parsed from the SVG is replaced, not added to. Used
            // datasets count only when some node is connected, plus the 50pt gap above the drafts.
            svgHeightPt = draftDatasetsHeight + usedDatasetsHeight;
        } else {
            // The return value is ignored here; the call only fills usedDatasetsMaxY. Because abs
            // is taken, a largest Y of -20 or of 20 both add 64 - 20 = 44pt to the height.
            computeUsedDatasetsHeight(selector);
            // If the position in Y of the dataset is above ZONE_MARGIN, we keep it above, but we add space to the SVG height
            if (Math.abs(usedDatasetsMaxY) < ZONE_MARGIN) {
                svgHeightPt += ZONE_MARGIN - Math.abs(usedDatasetsMaxY);
            }
        }

        // We add ZONE_MARGIN times 2 because the node dataset should always be placed at least ZONE_MARGIN pt from the edges of the SVG
        Element svgNode = doc.getDocumentElement();
        // The sum is computed before concatenation, so 656 + 128 yields "784.0pt". The height gets
        // no extra margin. Removing viewBox leaves width and height as the only sizing.
        svgNode.setAttribute("width", svgWidthPt + 2 * ZONE_MARGIN + "pt");
        svgNode.setAttribute("height", svgHeightPt + "pt");
        svgNode.removeAttribute("viewBox");
    }

    /**
     * Widens the shared Y bounds from edge path "d" data and node polygon "points", then returns
     * their span plus ZONE_MARGIN: with min -300 and max -20 this is 280 + 64 = 344.
     */
    private double computeUsedDatasetsHeight(DOMNodeSelector selector) throws NodeSelectorException {
        Set<Node> edges = selector.querySelectorAll("g.edge > path");
        updateUsedDatasetYBoundariesFromNodes(edges, "d");

        Set<Node> nodes = selector.querySelectorAll("g.node > polygon");
        updateUsedDatasetYBoundariesFromNodes(nodes, "points");

        return  usedDatasetsMaxY - usedDatasetsMinY + ZONE_MARGIN;
    }

    private void updateUsedDatasetYBoundariesFromNodes(Set<Node> nodes, String pointsAttribute) {
        nodes.stream().filter(node -> node != null).forEach(node -> {
            NamedNodeMap pathAttributes = node.getAttributes();
            if (pathAttributes == null)
                return;

            // Edges always count, but a polygon counts only if its node is in
            // datasetsKeptForRecipe.
            if (node.getNodeName().equals("polygon")) {
                // We draw only the datasets that are depended on by recipes in the zone,
                // and we place recipes to the right of those datasets, so we know they
                // necessarily fit the bounds given by the connected datasets
                Node id = node.getParentNode().getAttributes().getNamedItem("id");
                // The parent's unescaped id is split on "_" into at most 4 parts, so
                // "zone_z1_x_my_name" gives "my_name" as the fourth part, keeping later
                // underscores intact.
                String nodeId = StringUtils.split(GraphSerializerCommon.graphVizUnescape(id.getNodeValue()), "_", 4)[3];
                if (!zoneSerializedGraph.datasetsKeptForRecipe.contains(nodeId))
                    return;
            }

            Node nodePointsAttribute = pathAttributes.getNamedItem(pointsAttribute);
            if (nodePointsAttribute == null)
                return;
            String attributeValue = nodePointsAttribute.getNodeValue();
            // Splitting on any letter or space turns "M10,-20C30,-40 50,-60" into "", "10,-20",
            // "30,-40" and "50,-60"; polygon points such as "0,-10 20,-30" split on spaces alone.
            // Blank pieces are skipped below.
            String[] points = attributeValue.split("[A-Za-z]| ");
            updateUsedDatasetYBoundariesFromPoints(points);
        });
    }

    private void updateUsedDatasetYBoundariesFromPoints(String[] points) {
        for (String point : points) {
            if (StringUtils.isBlank(point))
                continue;

            // Only the second value, the Y coordinate, is parsed: "10,-20" gives -20. Pieces
            // without a comma are ignored.
            String[] xyCoord = point.split(",");
            if (xyCoord.length > 1) {
                double yCoord = Double.parseDouble(xyCoord[1]);
                usedDatasetsMinY = Math.min(usedDatasetsMinY, yCoord);
                usedDatasetsMaxY = Math.max(usedDatasetsMaxY, yCoord);
            }
        }
    }

    private String getZone() {
        return zone.getId();
    }

    @Override
    protected boolean isSameZone(SerializedNode node) {
        // Only the default-zone serializer treats a blank ownerZone as "default", and it writes
        // that value into the node as a side effect before comparing.
        if (zone.getId().equals("default") && StringUtils.isBlank(node.ownerZone)) {
            // Nodes without an owner zone are considered as belonging to the default zone
            node.ownerZone = "default";
        }
        return Objects.equals(node.ownerZone, getZone());
    }

    /**
     * The same rule applies to taggable objects: an object with no zone belongs to this graph only
     * when this is the default zone.
     */
    private boolean isSameZone(TaggableObjectsService.TaggableObject taggableObject) {
        Zone objectZone = projectFlowGraphGraphSerializer.graph.getZone(taggableObject);
        if (zone.getId().equals("default") && objectZone == null) {
            return true;
        }
        return objectZone != null && Objects.equals(objectZone.getId(),getZone());
    }

    @Override
    protected void setOwnerZone(SerializedNode node, TaggableObjectsService.TaggableObject taggableObject) {
        // Unlike isSameZone, this sets "default" for an object with no zone whatever zone this
        // serializer is for.
        Zone objectZone = projectFlowGraphGraphSerializer.graph.getZone(taggableObject);
        if (objectZone == null) {
            node.ownerZone = "default";
        } else {
            node.ownerZone = objectZone.getId();
        }
    }

    @Override
    protected void addUsedZone(SerializedNode node) {
        node.usedByZones.add(getZone());
        zoneSerializedGraph.externalObjects.add(node.realId);
    }

    @Override
    protected SerializedGraph createSerializedGraph() {
        zoneSerializedGraph = new ZoneSerializedGraph();
        zoneSerializedGraph.zone = getZone();
        zoneSerializedGraph.externalObjects = new ArrayList<>();
        return zoneSerializedGraph;
    }

    private boolean isZoneSharedObject(TaggableObjectsService.TaggableObject taggableObject) {
        // The reference is built from the object's type, project and id, resolved relative to this
        // project. It is then looked up in the zone's shared set.
        SmartObjectRef ref = SmartObjectRef.fromResolved(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId(), this.projectKey);
        return zone.getShared().contains(ref);
    }

    @Override
    public Callable<ZoneSerializedGraph> serialize() throws Exception {
        // setInputAndDraftDatasets runs after super.serialize() returns and before the callable is
        // handed back. cleanupEnding reads the inputDatasets and draftDatasets counts it sets.
        Callable<ZoneSerializedGraph> callable = super.serialize();
        zoneSerializedGraph.setInputAndDraftDatasets();
        return callable;
    }

    @Override
    protected String getCacheKeyPrefix() {
        // The zone id in the prefix keeps this zone's entries apart from other zones in the cache
        // shared with the project serializer.
        return projectKey + "_" + getZone();
    }

    @Override
    protected boolean shouldElementBeOnGraph(TaggableObjectsService.TaggableObject taggableObject) {
        // Shared objects are kept without any zone or parent check. Every other object must be in
        // this zone and then pass the parent's rules.
        if (isZoneSharedObject(taggableObject)) {
            return true;
        }

        if (!isSameZone(taggableObject)) {
            return false;
        }

        return super.shouldElementBeOnGraph(taggableObject);
    }

    @Override
    protected FlowExposedObjects getAllExposedObjects() throws IOException {
        // These overrides return the caller-supplied lists from objectDependencies directly and
        // throw nothing themselves.
        return objectDependencies.allExposedObjects;
    }

    @Override
    public List<ManagedFolder> getAllManagedFolders() {
        return objectDependencies.allManagedFolders;
    }

    @Override
    public List<SavedModel> getAllSavedModels() {
        return objectDependencies.allSavedModels;
    }

    @Override
    public List<ModelEvaluationStore> getAllModelEvaluationStores() {
        return objectDependencies.allModelEvaluationStores;
    }

    @Override
    public List<SerializedDataset> getAllDatasets() {
        return objectDependencies.allDatasets;
    }

    @Override
    public List<StreamingEndpoint> getAllStreamingEndpoints() {
        return objectDependencies.allStreamingEndpoints;
    }
}
