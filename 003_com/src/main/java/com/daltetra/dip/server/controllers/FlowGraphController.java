/*
 * Serves the HTTP endpoints behind the project flow view: serialized flow graphs, data lineage for
 * a column, downstream and selected computables, object context, flow exports, generated flow
 * documents, dataset storage conflicts and flow zone editing. Most endpoints follow one pattern:
 * open a read or write transaction, resolve the mandatory user, check project privileges (and
 * often the licence), then do the work. Graph endpoints only build a serializer Callable inside
 * the read transaction and invoke it after the transaction is closed, all of them sharing the
 * controller-wide graphCache. Zone-editing endpoints commit a write transaction with a message and
 * call graphService.invalidateCache so that later graph reads are rebuilt.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.ReverseJobUnprunedTreeComputer;
import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.DataLineageSerializer;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializer;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializerCommon;
import com.daltetra.dip.dataflow.graph.utils.ProjectGraphSerializer;
import com.daltetra.dip.dataflow.graph.utils.ProjectsGraphSerializer;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.datasets.sql.DatasetStorageConflictDetector;
import com.daltetra.dip.docgen.flow.FlowDocumentUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.UsabilityComputer;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class FlowGraphController extends DIPInternalControllerBase{

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private BuildState buildState;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private ComputableFromRefService computableFromRefService;

    @Autowired
    private NavigatorService navigatorService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private FlowExportService flowExportService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private IJupyterService jupyterService;

    @Autowired
    private ContinuousActivitiesManager continuousActivitiesManager;

    @Autowired
    private FlowDocumentGenerationService flowDocumentGenerationService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private PermissionsService permissionsService;

    /**
     * One cache instance for the whole controller, handed to every lineage, project and
     * projects-graph serializer via setCache, so all requests served by this controller read and
     * fill the same cache.
     */
    private final GraphSerializerCommon.GraphCache graphCache = new GraphSerializerCommon.GraphCache();


    /**
     * Returns the column-level lineage graph for one dataset, resolved relative to
     * contextProjectKey, with useHardMax passed straight to the serializer.
     */
    @AuditedCall({"msgType", "get-data-lineage", "contextProjectKey", "${contextProjectKey}",
            "smartName", "${smartName}", "column", "${column}", "useHardMax", "${useHardMax}"})
    @RequestMapping("/api/flow/get-data-lineage")
    @ResponseBody
    public DataLineageSerializer.SerializedGraph getDataLineage(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String contextProjectKey,
                                          @RequestParam String smartName,
                                          @RequestParam String column,
                                          @RequestParam boolean useHardMax) throws Exception {
        // smartName is resolved before any transaction or auth check, so a malformed name fails
        // here before the user is even looked up.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey,smartName);

        AuthCtx authCtx;
        // Dataset read/use access is checked against the resolved dataset location, not only
        // against contextProjectKey, so a dataset shared from another project is checked on its
        // own terms.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, contextProjectKey);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
        }
        // The serializer keeps the AuthCtx captured inside the transaction; it is used after the
        // transaction has already closed.
        DataLineageSerializer dataLineageSerializer = new DataLineageSerializer(contextProjectKey, datasetLoc, column, useHardMax,authCtx);
        dataLineageSerializer.setCache(graphCache);
        // serialize_NT only prepares the Callable; the graph is produced by call(), which runs
        // outside any transaction opened by this method.
        final Callable<DataLineageSerializer.SerializedGraph> graphCallable = dataLineageSerializer.serialize_NT();
        return graphCallable.call();
    }

    /**
     * Loads a project's flow graph plus the zone positioning and zone description display flags in
     * one response, requiring READ_CONF on the project.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/recipes/get-graph-serialized")
    @ResponseBody
    public LoadFlowResponse getGraphSerialized(final HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String projectKey,
                                               @RequestParam(defaultValue="true") boolean withSvg,
                                               @RequestParam(defaultValue="true") boolean drawZones,
                                               @RequestParam(defaultValue="") String zoneId,
                                               @RequestParam(required = false) Set<String> collapsedZones
                                               ) throws Exception {
        // A missing collapsedZones parameter becomes an empty set so the serializer never receives
        // null.
        collapsedZones = (collapsedZones == null) ? Collections.emptySet() : collapsedZones;
        ZonesManualPositioning zonesManualPositioning = new ZonesManualPositioning();

        Callable<GraphSerializer.SerializedGraph> graphCallable;
        boolean showFlowZoneDescriptions = false;
        // All project reads (graph, settings, privileges) happen inside this single read
        // transaction; only graphCallable.call() runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            
            // The returned Callable has not serialized anything yet; its work happens at
            // graphCallable.call() further down.
            graphCallable = getSerializedGraphCallable(projectKey, withSvg,
                    drawZones, zoneId, collapsedZones, authCtx);
            zonesManualPositioning = getZonesManualPositioning(projectKey, authCtx);
            showFlowZoneDescriptions = getShowFlowZoneDescriptions(projectKey);
        }
        
        // The zonesManualPositioning created before the try block is always replaced by the one
        // computed inside it, unless an exception is thrown first.
        return new LoadFlowResponse(
                new SerializedFilteredGraphResponse(graphCallable.call()),
                zonesManualPositioning, showFlowZoneDescriptions);
    }

    /**
     * Builds but does not run a ProjectGraphSerializer configured with build state,
     * continuous-activity states, the project's display settings, the SVG flag and the shared
     * cache; callers are expected to already hold a read transaction and to have checked
     * READ_CONF.
     */
    private Callable<GraphSerializer.SerializedGraph> getSerializedGraphCallable(final String projectKey, boolean withSvg,
            boolean drawZones, String zoneId, Set<String> collapsedZones, final AuthCtx authCtx)
            throws Exception {
        // drawZones is passed both here and to the serializer, so the graph fetched and the graph
        // drawn agree on whether zones are present.
        ProjectFlowGraph projectGraph = graphService.getProjectGraphUnsafe(projectKey, drawZones);
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);

        ProjectGraphSerializer projectGraphSerializer = new ProjectGraphSerializer(projectGraph, projectKey, drawZones, zoneId, collapsedZones, authCtx);
        projectGraphSerializer.setBuildState(buildState);
        // listProjectStates_autoTxn is called while the caller's read transaction is open; the
        // states are captured now, not when the Callable runs.
        projectGraphSerializer.setContinuousActivitiesCurrentState(continuousActivitiesManager.listProjectStates_autoTxn(projectKey));
        projectGraphSerializer.setDisplaySettings(sp.settings.flowAnchorSourcesAndSinks, sp.settings.flowDisplaySettings);
        projectGraphSerializer.setSvg(withSvg);
        projectGraphSerializer.setCache(graphCache);
        // serialize() returns a Callable; invoking it is left to the caller so it can happen
        // outside the transaction.
        return projectGraphSerializer.serialize();
    }



    /**
     * Writes the multi-project graph as JSON, optionally limited to one project folder and, when
     * recursive is true, its subfolders. layoutEngine has no annotation, so Spring binds it as an
     * optional request parameter and it may be null.
     */
    @AuditedCall({"msgType", "projects-list"})
    @RequestMapping("/api/flow/projects/get-graph-serialized")
    public void getProjectsGraph(HttpServletRequest req, HttpServletResponse resp,String layoutEngine,@RequestParam(required = false) String projectFolderId, @RequestParam(defaultValue="false") boolean recursive) throws Exception {
        Callable<ProjectsGraphSerializer.ProjectsSerializedGraph> graphCallable;
        // Only the user lookup and serializer setup need the read transaction; no project
        // privilege check is made here, the AuthCtx is passed to the serializer instead.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            ProjectsGraphSerializer gs = new ProjectsGraphSerializer();
            gs.setCache(graphCache);
            graphCallable = gs.serialize(layoutEngine, projectFolderId, recursive, u);
        }
        // The graph is computed and written after the read transaction has closed.
        writeJSON(resp, graphCallable.call());
    }

    /**
     * Lists computables the user can use, optionally scoped to one project and filtered by a JSON
     * ListSettings document, with labels in the user's language.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/list-usable-computable")
    @ResponseBody
    public List<UsabilityComputer.UsableComputable> listUsableComputables(final HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam(required = false) String projectKey,
                                                       @RequestParam(required = false) String filter
            ) throws Exception {

        List<UsabilityComputer.UsableComputable> usableComputable;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // projectKey is optional: READ_CONF is only checked when it is given, and a null
            // projectKey is passed on to getProjectGraphUnsafe and the UsabilityComputer as is.
            if (projectKey!=null) {
                projectsService.checkPerm(u,projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            // A null or blank filter keeps the default ListSettings; any other value must be valid
            // JSON for ListSettings or JSON.parse fails the request.
            UsabilityComputer.ListSettings ls = new UsabilityComputer.ListSettings();
            if (!StringUtils.isBlank(filter)) {
                ls = JSON.parse(filter,UsabilityComputer.ListSettings.class);
            }
            // The project graph is fetched inside the read transaction, and the UsabilityComputer
            // works on it before the transaction closes.
            FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);


            // User language of interest
            String lang = userSettingsService.getLangForUser(u.getIdentifier());
            // The literal false is passed positionally to the UsabilityComputer constructor; its
            // meaning is defined by that class.
            UsabilityComputer uc = new UsabilityComputer(u, graph, ls, false, projectKey);
            usableComputable = uc.compute(lang);
        }
        return usableComputable;
    }

    /**
     * JSON row describing one computable: its type, project key and id split from the full id, a
     * display name, and exactly one populated payload field matching the type. Types without a
     * case in the filling switches keep name and every payload field null.
     */
    class DownstreamComputable {
        public FlowComputable.FCType type;
        public String id;
        public String projectKey;
        public String name;
        public SerializedDataset serializedDataset;
        public ManagedFolder box;
        public SavedModel model;
        public StreamingEndpoint streamingEndpoint;
        public ModelEvaluationStore evaluationStore;
        public RetrievableKnowledge retrievableKnowledge;
    }

    /**
     * Lists the computables downstream of a starting point and writes them as JSON. The first
     * non-blank of computable, runnable and zoneId selects the start; with none of them, the
     * project's final buildable computables are listed.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/list-downstream-computable")
    public void getDownstreamComputables(final HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String projectKey,
                                                       @RequestParam(required = false) String computable,
                                                       @RequestParam(required = false) String runnable,
                                                       @RequestParam(required = false) String zoneId) throws Exception {

        List<DownstreamComputable> results;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            // projectKey is a required parameter, so this null check only matters if Spring is
            // configured to let it through; the privilege check is by request, not by the AuthCtx
            // returned above.
            if (projectKey!=null) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            Collection<FlowComputable> downstreamComputables;
            // Precedence is fixed: when both computable and runnable are given, runnable is
            // ignored, and zoneId is used only when both are blank.
            if (StringUtils.isNotBlank(computable)) {
                downstreamComputables = graphService.getDownstreamFromComputable(projectKey, computable);
            } else if (StringUtils.isNotBlank(runnable)) {
                downstreamComputables = graphService.getDownstreamFromRunnable(projectKey, runnable);
            } else if (StringUtils.isNotBlank(zoneId)) {
                downstreamComputables = graphService.getFinalComputablesOfFlow(projectKey, zoneId);
            } else {
                downstreamComputables = graphService.getProjectFlowFinalBuildableComputables(projectKey);
            }
            // The list is presized to the number of computables so each one yields exactly one
            // row, in the iteration order of the returned collection.
            results = new ArrayList<>(downstreamComputables.size());
            for (FlowComputable flowComputable : downstreamComputables) {
                DownstreamComputable downstreamComputable = new DownstreamComputable();
                downstreamComputable.type = flowComputable.getType();
                // The split keeps everything after the first dot as the id, for example
                // "PROJ.sales.2023" gives projectKey "PROJ" and id "sales.2023". Every full id is
                // expected to contain a dot.
                String[] parts = flowComputable.getFullId().split("\\.", 2);
                downstreamComputable.projectKey = parts[0];
                downstreamComputable.id = parts[1];
                // Datasets are reloaded from the DAO and may be missing, in which case name
                // becomes the empty string; the other types take name and payload from the graph
                // node, and streaming endpoints use their id as name.
                switch (flowComputable.getType()) {
                    case DATASET:
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(((FlowDataset)flowComputable).getFullName());
                        downstreamComputable.serializedDataset = datasetsDAO.getOrNullUnsafe(loc);
                        downstreamComputable.name = downstreamComputable.serializedDataset != null ? downstreamComputable.serializedDataset.name : "";
                        break;
                    case SAVED_MODEL:
                        downstreamComputable.name = ((FlowSavedModel) flowComputable).getSavedModel().name;
                        downstreamComputable.model = ((FlowSavedModel) flowComputable).getSavedModel();
                        break;
                    case MANAGED_FOLDER:
                        downstreamComputable.name = ((FlowManagedFolder) flowComputable).getManagedFolder().name;
                        downstreamComputable.box = ((FlowManagedFolder) flowComputable).getManagedFolder();
                        break;
                    case MODEL_EVALUATION_STORE:
                        downstreamComputable.name = ((FlowModelEvaluationStore) flowComputable).getModelEvaluationStore().name;
                        downstreamComputable.evaluationStore = ((FlowModelEvaluationStore) flowComputable).getModelEvaluationStore();
                        break;
                    case RETRIEVABLE_KNOWLEDGE:
                        downstreamComputable.name = ((FlowRetrievableKnowledge) flowComputable).getRetrievableKnowledge().name;
                        downstreamComputable.retrievableKnowledge = ((FlowRetrievableKnowledge) flowComputable).getRetrievableKnowledge();
                        break;
                    case STREAMING_ENDPOINT:
                        downstreamComputable.name = ((FlowStreamingEndpoint) flowComputable).getStreamingEndpoint().id;
                        downstreamComputable.streamingEndpoint = ((FlowStreamingEndpoint) flowComputable).getStreamingEndpoint();
                        break;
                }
                results.add(downstreamComputable);
            }
        }
        writeJSON(resp, results);
    }

    /**
     * Checks whether a forced reverse build starting at a computable, or at the outputs of a
     * runnable, could run, by building a throwaway REVERSE_FORCED_BUILD JobDef and handing it to
     * ReverseJobUnprunedTreeComputer. The JobDef is never saved or launched.
     */
    @AuditedCall({"msgType", "check-downstream-buildable"})
    @RequestMapping("/api/flow/check-downstream-buildable")
    @ResponseBody
    public ReverseJobUnprunedTreeComputer.Buildable checkDownstreamBuildable(final HttpServletRequest req,
                                              @RequestParam String projectKey,
                                              @RequestParam(required = false) String computable,
                                              @RequestParam(required = false) String runnable
                                                ) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The graph is requested with true as its second argument, unlike the graph endpoints
            // above that pass drawZones.
            ProjectFlowGraph graph = graphService.getProjectGraph(projectKey, true);

            JobDef jobDef = new JobDef();
            jobDef.initiationTimestamp = System.currentTimeMillis();
            jobDef.projectKey = projectKey;
            jobDef.type = JobDef.JobType.REVERSE_FORCED_BUILD;

            // A computable gives exactly one starting point; a runnable gives one starting point
            // per dataset or managed folder among its successors; with neither, the request fails
            // with IllegalArgumentException.
            if (StringUtils.isNotBlank(computable)) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, computable); // Try to resolve it
                JobDef.ReverseJobStartingPoint r = new JobDef.ReverseJobStartingPoint();
                r.graphNodeSupertype = JobDef.GraphNodeSupertype.COMPUTABLE;
                r.projectKey = loc.getProjectKey();
                r.id = loc.getId();
                jobDef.reverseStartingPoints.add(r);
            } else if (StringUtils.isNotBlank(runnable)) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, runnable); // Try to resolve it
                FlowRunnable flowRunnable = graph.getRunnable(loc.getFullName());

                // Successors of other kinds, such as saved models or evaluation stores, are
                // skipped and do not become starting points.
                for (GraphNode successor : flowRunnable.getSuccessors()) {
                    if (successor instanceof FlowDataset || successor instanceof FlowManagedFolder) {
                        AnyLoc computableLoc = DatasetLocUtils.DatasetLoc.resolveFull(((FlowComputable) successor).getFullId());
                        JobDef.ReverseJobStartingPoint r = new JobDef.ReverseJobStartingPoint();
                        r.graphNodeSupertype = JobDef.GraphNodeSupertype.COMPUTABLE;
                        r.projectKey = computableLoc.getProjectKey();
                        r.id = computableLoc.getId();
                        jobDef.reverseStartingPoints.add(r);
                    }
                }
            } else {
                throw new IllegalArgumentException("No location to start downstream-buildability check from");
            }

            // A runnable with no dataset or folder outputs leaves the list empty, and the answer
            // is then an immediate yes without running the tree computer.
            if (jobDef.reverseStartingPoints.isEmpty()) {
                // Nothing downstream to build
                return ReverseJobUnprunedTreeComputer.Buildable.yes();
            } else {
                ReverseJobUnprunedTreeComputer bc = new ReverseJobUnprunedTreeComputer(graph);
                return bc.checkBuildability(jobDef);
            }
        }
    }

    /**
     * Returns the same row shape as the downstream listing, but for an explicit JSON set of object
     * references, each of which may belong to a different project.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/get-computables")
    public void getComputables(final HttpServletRequest req, HttpServletResponse resp, @RequestParam String items ) throws Exception {
        // items is parsed before any transaction or authentication, so malformed JSON fails the
        // request before the user is checked.
        Set<TaggableObjectsService.TaggableObjectRef> parsedItems = JSON.parse(items, new TypeToken<HashSet<TaggableObjectsService.TaggableObjectRef>>(){});
        List<DownstreamComputable> results = new ArrayList<>(parsedItems.size());
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            // READ_CONF is checked separately for each item's own project, so one item from a
            // project the user cannot read fails the whole request and nothing is written.
            for (TaggableObjectsService.TaggableObjectRef item: parsedItems) {
                String projectKey = item.getLoc().resolved().getProjectKey();
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                FlowComputable flowComputable = computableFromRefService.get(item);
                DownstreamComputable computable = new DownstreamComputable();
                computable.type    = flowComputable.getType();
                String[] parts     = flowComputable.getFullId().split("\\.", 2);
                computable.projectKey = parts[0];
                computable.id         = parts[1];
                switch (flowComputable.getType()) {
                    case DATASET:
                        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(((FlowDataset)flowComputable).getFullName());
                        computable.serializedDataset = datasetsDAO.getOrNullUnsafe(loc);
                        computable.name = computable.serializedDataset != null ? computable.serializedDataset.name : "";
                        break;
                    case SAVED_MODEL:
                        computable.name = ((FlowSavedModel) flowComputable).getSavedModel().name;
                        computable.model = ((FlowSavedModel) flowComputable).getSavedModel();
                        break;
                    case MANAGED_FOLDER:
                        computable.name = ((FlowManagedFolder) flowComputable).getManagedFolder().name;
                        computable.box = ((FlowManagedFolder) flowComputable).getManagedFolder();
                        break;
                    case MODEL_EVALUATION_STORE:
                        computable.name = ((FlowModelEvaluationStore) flowComputable).getModelEvaluationStore().name;
                        computable.evaluationStore = ((FlowModelEvaluationStore) flowComputable).getModelEvaluationStore();
                        break;
                    case RETRIEVABLE_KNOWLEDGE:
                        computable.name = ((FlowRetrievableKnowledge) flowComputable).getRetrievableKnowledge().name;
                        computable.retrievableKnowledge = ((FlowRetrievableKnowledge) flowComputable).getRetrievableKnowledge();
                        break;
                    case STREAMING_ENDPOINT:
                        computable.name = ((FlowStreamingEndpoint) flowComputable).getStreamingEndpoint().id;
                        computable.streamingEndpoint = ((FlowStreamingEndpoint) flowComputable).getStreamingEndpoint();
                        break;
                }
                results.add(computable);
            }
        }
        writeJSON(resp, results);
    }

    /**
     * Returns the navigator context around one object, then enriches it outside the transaction
     * with saved model status, retrievable knowledge info and Jupyter kernel specs.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/get-object-context")
    @ResponseBody
    public NavigatorService.ObjectContext getObjectContext(final HttpServletRequest req,  @RequestParam String projectKey,   @RequestParam String objectType, @RequestParam String objectId) throws Exception {
        // objectType must be the exact name of a TaggableType constant; any other value makes
        // valueOf throw IllegalArgumentException before authentication.
        TaggableObjectsService.TaggableObjectRef obj = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.valueOf(objectType),objectId);

        NavigatorService.ObjectContext objectContext;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            objectContext = navigatorService.getObjectContext(obj);
        }
        // A null context from the navigator is returned as is, with no enrichment.
        if (objectContext != null) {
            // Add the kernel spec information to the notebooks
            List<JupyterUtils.JupyterNotebookListEntry> notebooks = Lists.newArrayList();
            // One pass over the context nodes does three independent checks, so a node matching
            // several of them gets each treatment.
            for (Object o : objectContext.nodes.values()) {
                if (o instanceof NavigatorService.NotebookFullInfo && ((NavigatorService.NotebookFullInfo) o).notebook instanceof JupyterUtils.JupyterNotebookListEntry) {
                    notebooks.add(((JupyterUtils.JupyterNotebookListEntry) ((NavigatorService.NotebookFullInfo) o).notebook));
                }
                if (o instanceof NavigatorService.SavedModelFullInfo smInfo) {
                    // Add saved model status
                    navigatorService.addSavedModelStatus_NT(smInfo);
                }
                if (o instanceof NavigatorService.RetrievableKnowledgeFullInfo rkInfo) {
                    // Add retrievable knowledge info
                    navigatorService.addRetrievableKnowledgeInfo_NT(rkInfo);
                }
            }
            // Called even when no notebook was found, in which case it receives an empty list.
            jupyterService.addKernelSpecInfo(authCtx, notebooks);
        }
        return objectContext;
    }


    /**
     * Starts an asynchronous flow export in the requested format and writes the FutureResponse
     * handle as JSON; only READ_CONF is required.
     */
    @AuditedCall({"msgType", "flow-export", "projectKey", "${projectKey}", "exportFormat", "${exportFormat}"})
    @RequestMapping(value = "/api/flow/export", method = RequestMethod.POST)
    public void export(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey, @RequestParam FlowExportFormat exportFormat
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        FlowExport export = new FlowExport(projectKey, exportFormat);
        // The export is started after the read transaction is closed, using the AuthCtx captured
        // inside it.
        FutureResponse<ExportResult> futureResponse = flowExportService.export(user, export);
        writeJSON(resp, futureResponse);
    }


    /**
     * Streams a finished flow export file to the client, emits an audit event and then asks the
     * export service to clean up the export.
     */
    @AuditedCall({"msgType", "flow-download-export", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/flow/download-export", method = RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey, @RequestParam String exportId) throws Exception {

        File file;
        try (Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF variant of the user lookup, unlike the other endpoints here; the
            // user is still required and READ_CONF still checked.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            file = flowExportService.getExportFile(user, projectKey, exportId);
        }

        // The audit event is emitted before the file is written, so it is recorded even if the
        // transfer then fails.
        auditTrailService.generic("flow-export-download")
                .with("ProjectKey", projectKey)
                .with("ExportId", exportId)
                .emit();

        String mimeType = DKUtils.probeContentTypeWithFallback(file);
        // The MIME type comes from probing the file, with a fallback chosen by DKUtils, and the
        // download name is the file's own name.
        writeFileForDownload(resp, file, mimeType, file.getName());
        // Cleanup runs only after writeFileForDownload has returned without an exception.
        flowExportService.clean(projectKey, exportId);
    }

    // ZONES CONTROLS
    @AuditedCall({"msgType", "flow-zone-create", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/create-zone")
    @ResponseBody
    public Zone createZone(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                         @RequestParam String name, @RequestParam String color
    ) throws Exception {

        // Creates a zone with the given name and colour; requires WRITE_CONF and commits a message
        // naming the zone.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            // The Zone is built with a null id and the same object passed to create is returned to
            // the client.
            Zone zone = new Zone(null, name, color, projectKey);
            flowZonesService.create(projectKey, zone, user);
            // The cache is invalidated before commit, inside the write transaction.
            graphService.invalidateCache(); // modification of a project: needs to drop cache
            t.commitV("Created a new zone:%s",name);
            return zone;
        }
    }


    private List<SmartObjectRef> doMoveToZone(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String zoneId, @RequestParam List<TaggableObjectsService.TaggableObjectRef> movingItems) throws Exception {
        AuthCtx user = authService.getMandatoryUser(req);
        projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        licenseEnforcementService.checkReadProjectContentAllowed(user);
        List<SmartObjectRef> smartObjectRefs = toSmartObjectRefs(projectKey, movingItems);
        // Each item's read access is checked right before it is moved, so a failure partway leaves
        // earlier items already detached and attached within the still uncommitted transaction.
        for (SmartObjectRef movingItem : smartObjectRefs) {
            failIfNoReadAccess(projectKey, user, movingItem);
            // Detach must come before attach so the item ends up only in the target zone rather
            // than in both.
            flowZonesService.detachObjectFromZone(projectKey, movingItem);
            flowZonesService.attachObjectToZone(zoneId, projectKey, movingItem, false);
        }
        graphService.invalidateCache(); // modification of a project: needs to drop cache
        return smartObjectRefs;
    }

    /**
     * Moves items to an explicit zone id inside one write transaction; the commit message counts
     * the items, for example "Moved 3 items to zone: z1".
     */
    @AuditedCall({"msgType", "flow-zone-items-move-to", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/move-to-zone")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public void moveToZone(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String zoneId,
                           @RequestParam List<TaggableObjectsService.TaggableObjectRef> movingItems
    ) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            List<SmartObjectRef> smartObjectRefs = doMoveToZone(req, projectKey, zoneId, movingItems);
            t.commitV("Moved %d items to zone: %s" , smartObjectRefs.size(), zoneId);
        }
    }


    /**
     * Moves items into whichever zone currently holds item, looking that zone up first within the
     * same write transaction.
     */
    @AuditedCall({"msgType", "flow-zone-items-move-to-item-zone", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/move-to-item-zone")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public void moveToItemZone(HttpServletRequest req, @RequestParam String projectKey,
                               @RequestParam TaggableObjectsService.TaggableObjectRef item,
                               @RequestParam List<TaggableObjectsService.TaggableObjectRef> movingItems
    ) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The target zone is looked up before doMoveToZone authenticates the user, so the
            // lookup runs even for a request that then fails the privilege check.
            String zoneId = flowZonesService.retrieveZone(projectKey, item);
            List<SmartObjectRef> smartObjectRefs = doMoveToZone(req, projectKey, zoneId, movingItems);
            t.commitV("Moved %d items to zone: %s" , smartObjectRefs.size(), zoneId);
        }
    }

    /**
     * Converts a smart reference back to a taggable reference in the context project and fails the
     * request if the user cannot read that object.
     */
    private void failIfNoReadAccess(String projectKey, AuthCtx user, SmartObjectRef movingItem) throws IOException, DKUSecurityException {
        TaggableObjectsService.TaggableObjectRef taggableObjectRef = movingItem.toTaggableObjectRef(projectKey);
        projectsService.failIfNoReadAccess(user, taggableObjectRef, projectKey);
    }

    /**
     * Shares items into an additional zone without detaching them from their current zone;
     * requires WRITE_CONF and read access on each item.
     */
    @AuditedCall({"msgType", "flow-zone-items-share-to", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/share-to-zone")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public void shareToZone(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String zoneId,
                            @RequestParam List<TaggableObjectsService.TaggableObjectRef> sharingItems
    ) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            List<SmartObjectRef> smartObjectRefs = toSmartObjectRefs(projectKey, sharingItems);
            // Items are checked and shared one by one, so a read-access failure stops the loop
            // before commit.
            for (SmartObjectRef sharingItem : smartObjectRefs) {
                failIfNoReadAccess(projectKey, user, sharingItem);
                flowZonesService.shareObjectToZone(zoneId, projectKey, sharingItem);
            }
            graphService.invalidateCache(); // modification of a project: needs to drop cache
            t.commitV("Shared %s items to zone:%s" , smartObjectRefs.size(),zoneId);
        }
    }

    /**
     * Removes zone shares item by item: zoneIds and sharingItems are paired by index, so zoneIds
     * must have at least as many entries as sharingItems, and entry i names the zone to unshare
     * item i from.
     */
    @AuditedCall({"msgType", "flow-zone-items-unshare-from", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/unshare-to-zone")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public void unshareToZone(HttpServletRequest req, @RequestParam String projectKey,
                              @RequestParam List<String> zoneIds,
                              @RequestParam List<TaggableObjectsService.TaggableObjectRef> sharingItems
    ) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            List<SmartObjectRef> smartObjectRefs = toSmartObjectRefs(projectKey, sharingItems);
            Map<String, Integer> map = new HashMap<>();
            // Unlike share and move, this loop makes no per-item read access check.
            for (int i = 0; i < smartObjectRefs.size(); i++) {
                String zoneId = zoneIds.get(i);
                SmartObjectRef sharingItem = smartObjectRefs.get(i);
                flowZonesService.unshareObjectFromZone(projectKey, zoneId, sharingItem);
                // Counts unshared items per zone; a zone seen for the first time starts at 0 and
                // is immediately raised to 1 by the put below.
                Integer number = map.get(zoneId);
                if (number == null) {
                    number = 0;
                    map.put(zoneId, number);
                }
                map.put(zoneId, ++number);
            }
            // Builds one commit line per zone, for example two items from z1 and one from z2 give
            // "Unshared 2 items from zone:z1" and "Unshared 1 items from zone:z2", in HashMap
            // iteration order.
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                builder.append(String.format("Unshared %d items from zone:%s%n", entry.getValue(), entry.getKey()));
            }

            graphService.invalidateCache(); // modification of a project: needs to drop cache
            // With no items the map stays empty and the commit message is the empty string.
            t.commit(builder.toString());
        }
    }

    /**
     * Renames and recolours an existing zone; getMandatory fails the request if the zone does not
     * exist in the project.
     */
    @AuditedCall({"msgType", "flow-zone-edit", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/edit-zone")
    @ResponseBody
    public Zone editZone(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                            @RequestParam String zoneId, @RequestParam String newName, @RequestParam String newColor
    ) throws Exception {
        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            zone.setName(newName);
            zone.setColor(newColor);
            // The zone is modified in memory first and then passed to the zones service to persist
            // it with the acting user.
            flowZonesService.edit(projectKey, zone, user);

            t.commitV("Edited zone:%s",zoneId);
        }
        // Here the whole cache is invalidated after the transaction has committed and closed,
        // whereas createZone invalidates before committing.
        graphService.invalidateCache(); // modification of a project: needs to drop cache
        return zone;
    }

    /**
     * Pair of flags sent to the flow UI: whether the project allows manually positioned zones, and
     * whether the current user holds WRITE_CONF on the project.
     */
    public static class ZonesManualPositioning {
        public boolean projectSettingsValue = false;
        public boolean canMove = false;
    }

    /**
     * Reads the project without a privilege check of its own, so callers must already have checked
     * access.
     */
    private ZonesManualPositioning getZonesManualPositioning(String projectKey, AuthCtx authCtx) throws IOException, DKUSecurityException {
        ZonesManualPositioning zonesManualPositioning = new ZonesManualPositioning();
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        // Copies the project's flowDisplaySettings value; canMove is computed independently from
        // the project privileges, so either flag can be true without the other.
        zonesManualPositioning.projectSettingsValue = sp.settings.flowDisplaySettings.zonesManualPositioning;
        zonesManualPositioning.canMove = permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        return zonesManualPositioning;
    }

    /**
     * Reads the project-level flag controlling whether zone descriptions are shown; like
     * getZonesManualPositioning it performs no privilege check.
     */
    private boolean getShowFlowZoneDescriptions(String projectKey) throws IOException {
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        return sp.settings.flowDisplaySettings.showFlowZoneDescriptions;
    }


    /**
     * Turns manual zone positioning on or off for a project, saving only local settings.
     */
    @AuditedCall({"msgType", "flow-zones-manual-positioning", "projectKey", "${projectKey}",
            "zonesManualPositioning", "${zonesManualPositioning}"})
    @RequestMapping("/api/flow/set-zones-manual-positioning")
    @ResponseBody
    public void setZonesManualPositioning(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam boolean zonesManualPositioning) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // When the value is already the requested one, the method returns without saving or
            // committing and the transaction is closed by the try-with-resources.
            if  (sp.settings.flowDisplaySettings.zonesManualPositioning == zonesManualPositioning) {
                return;
            }
            sp.settings.flowDisplaySettings.zonesManualPositioning = zonesManualPositioning;
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            t.commit("Set zones manual positioning: " + zonesManualPositioning + " for project " + projectKey);
        }
    }

    /**
     * Saves x and y coordinates for one zone, allowed only when manual positioning is enabled on
     * the project.
     */
    @AuditedCall({"msgType", "flow-save-zone-position", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping("/api/flow/save-zone-position")
    @ResponseBody
    public Zone saveZonePosition(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                            @RequestParam String zoneId, @RequestParam double x, @RequestParam double y
    ) throws Exception {
        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            ZonesManualPositioning zonesManualPositioning = getZonesManualPositioning(projectKey, user);
            // The two checks raise different exceptions: IllegalArgumentException when the project
            // setting is off, DKUSecurityException when the user lacks WRITE_CONF per
            // permissionsService.
            if (!zonesManualPositioning.projectSettingsValue) {
                throw new IllegalArgumentException("Cannot save flow zone positions if manual zone positioning is disabled.");
            }
            // checkPerm above already demanded WRITE_CONF, so this check repeats it through
            // permissionsService.
            if (!zonesManualPositioning.canMove) {
                throw new DKUSecurityException("Saving flow zones positions is not allowed.");
            }
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            zone.setCoordinates(x,y);
            zonesDAO.save(projectKey, zone);

            t.commitV("Saved zone position: %s | (%f, %f)", zoneId, x, y);
        }
        // Only this project's cache entries are dropped, after the commit.
        graphService.invalidateCache(projectKey); // modification of a project: needs to drop cache
        return zone;
    }

    /**
     * Clears the stored position of every zone in the project; unlike saveZonePosition it does not
     * require the manual positioning setting to be on.
     */
    @AuditedCall({"msgType", "flow-reset-zone-positions", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/reset-zone-positions")
    @ResponseBody
    public void resetZonePositions(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String projectKey) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            ZonesManualPositioning zonesManualPositioning = getZonesManualPositioning(projectKey, user);
            if (!zonesManualPositioning.canMove) {
                throw new DKUSecurityException("Saving flow zones positions is not allowed.");
            }
            
            // Each zone is cleared and saved individually within the one transaction, so a project
            // with no zones commits without changing anything.
            for (Zone zone : zonesDAO.list(projectKey)) {
                zone.clearPosition();
                zonesDAO.save(projectKey, zone);
            }
            t.commitV("Reset zone positions for project: %s", projectKey);
        }
        graphService.invalidateCache(projectKey); // modification of a project: needs to drop cache
    }

    /**
     * Returns every zone of the project; requires READ_CONF and the read-project-content licence
     * check.
     */
    @AuditedCall({"msgType", "flow-zones-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/zones", method = RequestMethod.GET)
    @ResponseBody
    public List<Zone> listZones(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            // The list is returned from inside the try, so the transaction closes after listUnsafe
            // has produced it.
            return zonesDAO.listUnsafe(projectKey);
        }
    }

    /**
     * Deletes one zone identified by the path segment; unlike the other zone edits, no licence
     * check is made here.
     */
    @AuditedCall({"msgType", "flow-zone-delete", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value = "/api/flow/zones/{zoneId}/delete", method = RequestMethod.POST)
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public void delete(HttpServletRequest req, @RequestParam String projectKey, @PathVariable String zoneId
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            flowZonesService.delete(projectKey, zoneId, user);
            t.commitV("Zone:%s has been deleted" , zoneId);
        }
        graphService.invalidateCache(); // deletion of a zone: needs to drop cache
    }

    /**
     * Returns a Zone carrying only the id of the zone that holds item, or null when the item has
     * no zone; it requires WRITE_CONF even though it only reads.
     */
    @AuditedCall({"msgType", "flow-zone-retrieve-zone-item", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/retrieve-zone-item")
    @ResponseBody
    public Zone retrieveZoneOfItem(HttpServletRequest req, @RequestParam String projectKey,
                                   @RequestParam TaggableObjectsService.TaggableObjectRef item
    ) throws Exception {

        String zoneId;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Because WRITE_CONF is demanded, users with read-only access on the project get a
            // permission failure from this lookup.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(user);
            List<SmartObjectRef> smartObjectRefs = toSmartObjectRefs(projectKey, Collections.singletonList(item));
            // toSmartObjectRefs returns one ref per input, so with a singleton list this branch is
            // not taken.
            if (smartObjectRefs.isEmpty()) {
                return null;
            }
            zoneId = flowZonesService.retrieveZone(projectKey, smartObjectRefs.get(0));
        }
        // A null or blank zone id is reported as null rather than as an empty Zone.
        if (StringUtils.isNotBlank(zoneId)) {
            Zone zone = new Zone();
            zone.setId(zoneId);
            return zone;
        } else {
            return null;
        }
    }

    /**
     * Starts asynchronous document generation for the project from the built-in default template
     * and writes the FutureResponse as JSON.
     */
    @AuditedCall({"msgType", "flow-document-generator-default", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/generate-default-document")
    public void generateDefaultDocument(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The AuthCtx is cast to DSSAuthCtx; any other implementation makes the cast throw
            // ClassCastException.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File f = flowDocumentGenerationService.getDefaultTemplate();
        // The template stream is opened here and handed to generateDocument; this method does not
        // close it.
        FutureResponse<DocumentGenerationResponse> future = flowDocumentGenerationService.generateDocument(authCtx, projectKey, Files.newInputStream(f.toPath()));
        writeJSON(resp, future);
    }

    /**
     * Same as the default-document endpoint but uses the uploaded template file, whose input
     * stream is passed to the generation service.
     */
    @AuditedCall({"msgType", "flow-document-generator-custom", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/generate-custom-document")
    public void generateCustomDocument(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam MultipartFile file,
                                       @RequestParam String projectKey) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        FutureResponse<DocumentGenerationResponse> future =
                flowDocumentGenerationService.generateDocument(authCtx, projectKey, file.getInputStream());
        writeJSON(resp, future);
    }

    /**
     * Downloads a generated document once and deletes it: the export id names a folder under the
     * docgen temporary directory, and that folder is removed after the download or the 404.
     */
    @AuditedCall({"msgType", "flow-documentation-export", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/flow/export-flow-document", method = RequestMethod.GET)
    public void downloadPreparedExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String exportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }
        // The export id must not escape the docgen folder
        if (exportId.contains("/") || exportId.contains("\\") || exportId.contains("..")) {
            send404("Generated file not found", resp);
            return;
        }
        // Example: exportId "abc" resolves to the "docgen/abc" entry under "tmp"; ids containing a
        // slash, a backslash or ".." were rejected just above.
        File parentFolder = DKUApp.getFile("tmp", "docgen/" + exportId);
        File outputFile = FlowDocumentUtils.getRenderedTemplateFile(parentFolder);
        // The finally block deletes the rendered file and its folder whether the download
        // succeeded, failed or found nothing, so a second request for the same id gets a 404.
        try {
            if (outputFile != null) {
                MDGFileUtil.sendDocxDownload(outputFile, resp);
            } else {
                send404("Generated file not found", resp);
            }
        } finally {
            if (outputFile != null) {
                DKUFileUtils.forceDelete(outputFile);
            }
            DKUFileUtils.forceDelete(parentFolder);
        }
    }

    /**
     * Runs a fresh storage conflict scan over all datasets of the project and returns the result;
     * requires READ_CONF.
     */
    @AuditedCall({"msgType", "flow-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/flow/test-dataset-storage-conflicts", method = RequestMethod.POST)
    @ResponseBody
    public DatasetStorageConflictDetector.ProjectConflictsCheckResult testDatasetStorageConflicts(final HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Re-run the duplicate finder now 
            DatasetStorageConflictDetector duplicateFinder = new DatasetStorageConflictDetector(projectKey);
            // A new detector is created for each call, so nothing is reused between requests.
            return duplicateFinder.findAllConflictsForProject();
        }
    }

    /**
     * Converts taggable references into SmartObjectRefs relative to the context project, one per
     * item and in the same order; an empty input gives an empty list.
     */
    private List<SmartObjectRef> toSmartObjectRefs(String projectKey, List<TaggableObjectsService.TaggableObjectRef> movingItems) {
        ArrayList<SmartObjectRef> refs = new ArrayList<>(movingItems.size());
        for (TaggableObjectsService.TaggableObjectRef movingItem: movingItems) {
            refs.add(SmartObjectRef.fromResolved(movingItem.type, movingItem.projectKey, movingItem.id, projectKey));
        }
        return refs;
    }

    /**
     * JSON wrapper around a serialized project graph; the no-argument constructor leaves
     * serializedGraph null.
     */
    public static class SerializedFilteredGraphResponse {
        public GraphSerializer.SerializedGraph serializedGraph = null;

        public SerializedFilteredGraphResponse(GraphSerializer.SerializedGraph serializedGraph) {
            this.serializedGraph = serializedGraph;
        }

        public SerializedFilteredGraphResponse() {
        }
    }

    /**
     * Response of the flow-loading endpoint; the default constructor fills every field with
     * non-null defaults so a deserialized or empty response carries no null members.
     */
    public static class LoadFlowResponse {
        public SerializedFilteredGraphResponse serializedFilteredGraph = new SerializedFilteredGraphResponse();
        public ZonesManualPositioning zonesManualPositioning = new ZonesManualPositioning();
        public boolean showFlowZoneDescriptions = false;
        
        public LoadFlowResponse () {}

        public LoadFlowResponse(SerializedFilteredGraphResponse serializedFilteredGraph,
                ZonesManualPositioning zonesManualPositioning, boolean showFlowZoneDescriptions) {
            this.serializedFilteredGraph = serializedFilteredGraph;
            this.zonesManualPositioning = zonesManualPositioning;
            this.showFlowZoneDescriptions = showFlowZoneDescriptions;
        }
    }
    
    /**
     * Logger registered under the "dku.flow.crud" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.crud");
}
