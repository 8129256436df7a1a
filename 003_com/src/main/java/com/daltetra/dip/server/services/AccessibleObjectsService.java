/*
 * Counts and lists the objects a project can reach, for use by the UI models declared here. These
 * are the project's own objects, objects other projects expose to it, and, per user, workspaces,
 * projects, app templates and data collections. Counting makes one approximateCount call per
 * non-fake TaggableType and collects the results in an EnumMap, which AccessibleObjectsCount then
 * turns into a grand total, a flow-only total and a big-flow flag. Listing wraps each item found
 * in an AccessibleObject through one of its factory methods, which set the local or cross-project
 * smart id and the reader-accessible flag. The combined listings put local objects before exposed
 * ones, and addKernelSpecInfo_NT runs afterwards on an already built list to pass its notebook
 * entries to the Jupyter service.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Service to list and count the objects that are accessible from a project */
@Service
public class AccessibleObjectsService {
    /**
     * Used to resolve single objects in other projects and to list a project's local objects.
     */
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    /**
     * Used to load the context project, to walk every project, to run the per-object permission
     * check, and to list accessible projects.
     */
    @Autowired
    private ProjectsService projectsService;
    /**
     * Used both for the notebook count and, in addKernelSpecInfo_NT, for enriching notebook
     * entries.
     */
    @Autowired
    private JupyterService jupyterService;

    /**
     * This field and each one down to modelComparisonsCRUDService serve only
     * countAccessibleObjects, where each supplies the approximate count for exactly one
     * TaggableType.
     */
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private InsightsDAO insightsDAO;
    @Autowired
    private DashboardsDAO dashboardsDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private CodeStudioObjectsDAO codeStudioObjectsDAO;
    @Autowired
    private ReportsDAO reportsDAO;
    @Autowired
    private ScenariosDAO scenariosDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired
    private LambdaServicesDAO lambdaServicesDAO;
    @Autowired
    private WorksheetsService worksheetsService;
    @Autowired
    private ZonesDAO zonesDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;
    /**
     * Workspaces, data collections and app templates are listed per user, with no project
     * involved.
     */
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private DataCollectionsService dataCollectionsService;
    @Autowired
    private AppsService appsService;
    /**
     * The agent skill, agent review and semantic model collaborators are used only for counting.
     */
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    
    /**
     * Builds one entry per real type that has a matching case, for example DATASET mapped to
     * whatever datasetsDAO reports for the key. The map iterates in enum declaration order. An
     * IOException from any single counter aborts the whole call, and no partial map is returned.
     */
    public Map<TaggableType, Integer> countAccessibleObjects(String projectKey) throws IOException {
        Map<ITaggingService.TaggableType, Integer> counts = new EnumMap<>(ITaggingService.TaggableType.class);

        for (TaggableType type : TaggableType.values()) {
            // Fake types are skipped before the switch, so they never get a map entry.
            if (type.isFakeType()) {
                continue; // not a real objects
            }

            switch (type) {
                case ANALYSIS:
                    counts.put(type, analysisCRUDService.approximateCount(projectKey));
                    break;
                case SCENARIO:
                    counts.put(type, scenariosDAO.approximateCount(projectKey));
                    break;
                case INSIGHT:
                    counts.put(type, insightsDAO.approximateCount(projectKey));
                    break;
                case DASHBOARD:
                    counts.put(type, dashboardsDAO.approximateCount(projectKey));
                    break;
                case STATISTICS_WORKSHEET:
                    counts.put(type, worksheetsService.approximateCount(projectKey));
                    break;
                case WEB_APP:
                    counts.put(type, webAppsDAO.approximateCount(projectKey));
                    break;
                case CODE_STUDIO:
                    counts.put(type, codeStudioObjectsDAO.approximateCount(projectKey));
                    break;
                case REPORT:
                    counts.put(type, reportsDAO.approximateCount(projectKey));
                    break;
                case AGENT_SKILL:
                    counts.put(type, agentSkillsDAO.approximateCount(projectKey));
                    break;
                case AGENT_REVIEW:
                    counts.put(type, agentReviewsDAO.approximateCount(projectKey));
                    break;
                case SEMANTIC_MODEL:
                    counts.put(type, semanticModelsDAO.approximateCount(projectKey));
                    break;
                case JUPYTER_NOTEBOOK:
                    counts.put(type, jupyterService.approximateCount(projectKey));
                    break;
                case SQL_NOTEBOOK:
                    counts.put(type, sqlNotebooksDAO.approximateCount(projectKey));
                    break;
                case SEARCH_NOTEBOOK:
                    counts.put(type, searchNotebooksDAO.approximateCount(projectKey));
                    break;
                case SAVED_MODEL:
                    counts.put(type, savedModelsDAO.approximateCount(projectKey));
                    break;
                case MODEL_COMPARISON:
                    counts.put(type, modelComparisonsCRUDService.approximateCount(projectKey));
                    break;
                case RECIPE:
                    counts.put(type, recipesDAO.approximateCount(projectKey));
                    break;
                case DATASET:
                    counts.put(type, datasetsDAO.approximateCount(projectKey));
                    break;
                case MANAGED_FOLDER:
                    counts.put(type, managedFolderDAO.approximateCount(projectKey));
                    break;
                case ARTICLE:
                    counts.put(type, articlesDAO.approximateCount(projectKey));
                    break;
                case LAMBDA_SERVICE:
                    counts.put(type, lambdaServicesDAO.approximateCount(projectKey));
                    break;
                case FLOW_ZONE:
                    counts.put(type, zonesDAO.approximateCount(projectKey));
                    break;
                case LABELING_TASK:
                    counts.put(type, labelingTasksDAO.approximateCount(projectKey));
                    break;
                case RETRIEVABLE_KNOWLEDGE:
                    counts.put(type, retrievableKnowledgeDAO.approximateCount(projectKey));
                    break;
                case MODEL_EVALUATION_STORE:
                    counts.put(type, modelEvaluationStoresDAO.approximateCount(projectKey));
                    break;
                case STREAMING_ENDPOINT:
                    counts.put(type, streamingEndpointsDAO.approximateCount(projectKey));
                    break;
                // A real type with no case here is left out of the map rather than stored as zero,
                // so callers must not assume every key is present.
                default:
                    break;

            }

        }
        return counts;
    }

    /**
     * An object that is *reachable* from a project, with additional metadata
     */
    @UIModel
    public static class AccessibleObject {
        /**
         * Holds either a TaggableType name or the literal "APP" used for app templates. The
         * annotation types it for the UI as that union.
         */
        public @UIType("`${ITaggingService.TaggableType}` | 'APP'") String type;

        /** The optional subtype of the object (such as dataset type, or model type) */
        public String subtype;
        /**
         * Owning project of the object. fromAppTemplate never sets it, so it is null for apps.
         */
        public String projectKey;
        public String id;
        /**
         * The bare id for local objects, and "PROJECTKEY.id" otherwise. For example, object orders
         * in project SALES seen from another project becomes "SALES.orders".
         */
        public String smartId;

        /** A human-friendly label to present the object */
        public String label;

        /** Is the object local to the project or not */
        public boolean localProject;

        /** Does this project have view authorization for the object ? */
        public boolean isReaderAccessible;

        /** The actual object descriptor */
        public Object object;

        /**
         * Copies identity and display data out of the taggable object. The object field keeps the
         * very same instance, so later code such as addKernelSpecInfo_NT can test its runtime
         * class.
         */
        public static AccessibleObject fromTaggableObject(TaggableObjectsService.TaggableObject taggableObject,
                                                          boolean isLocal, boolean isReaderAccessible) {
            AccessibleObject ret = new AccessibleObject();
            ret.type = taggableObject.getTaggableType().toString();
            ret.projectKey = taggableObject.getProjectKey();
            ret.id = taggableObject.getId();

            ret.localProject = isLocal;
            // The prefix is added only for non-local objects, so the same object gets a different
            // smartId depending on the project it is viewed from.
            ret.smartId = isLocal ? taggableObject.getId() : (taggableObject.getProjectKey() + "." + taggableObject.getId());

            ret.label = taggableObject.getDisplayName();

            ret.object = taggableObject;
            ret.isReaderAccessible = isReaderAccessible;
            ret.subtype = taggableObject.getSubtype();

            return ret;
        }

        /**
         * Projects are always marked local and not reader accessible. The label appends the key,
         * so a project named Sales with key SALES shows as "Sales (SALES)".
         */
        public static AccessibleObject fromProject(TaggableObjectsService.TaggableObject project) {
            AccessibleObject ret = fromTaggableObject(project, true, false);
            ret.label = project.getDisplayName() + " (" + project.getProjectKey() + ")";
            return ret;
        }

        /**
         * Builds the entry by hand because an app list item is not a taggable object. projectKey
         * and subtype stay null, and the smart id is the bare app id.
         */
        public static AccessibleObject fromAppTemplate(AppsService.AppListItem appListItem) {
            AccessibleObject ret = new AccessibleObject();
            ret.type = "APP";
            ret.id = appListItem.appId;
            ret.localProject = true;
            ret.smartId = appListItem.appId;

            ret.label = appListItem.label;

            ret.object = appListItem;
            ret.isReaderAccessible = false;

            return ret;
        }
    }

    /**
     * Per-type counts plus totals derived from them. The totals are computed only in fromCounts,
     * and the setters just store values without recomputing anything.
     */
    @UIModel
    public static class AccessibleObjectsCount {
        private Map<ITaggingService.TaggableType, Integer> counts;
        private int totalCount;
        private int totalFlowCount;
        private boolean isBigFlow;

        /**
         * The comparison below is inclusive: a flow total of 200 sets isBigFlow, while 199 does
         * not.
         */
        public static final int BIG_FLOW_THRESHOLD = 200;

        public static AccessibleObjectsCount fromCounts(final Map<ITaggingService.TaggableType, Integer> counts) {
            AccessibleObjectsCount accessibleObjectsCount = new AccessibleObjectsCount();
            accessibleObjectsCount.setCounts(counts);
            // Sums every entry, flow and non-flow alike. An empty map gives 0.
            accessibleObjectsCount.setTotalCount(counts.values().stream().reduce(0, Integer::sum));

            // Only these eight types count toward the flow total. Notebooks, dashboards, scenarios
            // and the other types add only to totalCount.
            List<ITaggingService.TaggableType> flowTaggableTypes = Arrays.asList(
                    ITaggingService.TaggableType.DATASET,
                    ITaggingService.TaggableType.FLOW_ZONE,
                    ITaggingService.TaggableType.LABELING_TASK,
                    ITaggingService.TaggableType.MANAGED_FOLDER,
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE,
                    ITaggingService.TaggableType.RECIPE,
                    ITaggingService.TaggableType.SAVED_MODEL,
                    ITaggingService.TaggableType.STREAMING_ENDPOINT
            );

            // Adds straight to the field instead of using the setter. Each of the eight types
            // needs an entry in counts, because the Integer is unboxed; countAccessibleObjects has
            // a case for every one of them. For example, 150 datasets plus 60 recipes and nothing
            // else gives 210, which is a big flow.
            flowTaggableTypes.forEach(taggableType -> accessibleObjectsCount.totalFlowCount += counts.get(taggableType));
            accessibleObjectsCount.setIsBigFlow(accessibleObjectsCount.getTotalFlowCount() >= BIG_FLOW_THRESHOLD);

            return accessibleObjectsCount;
        }

        public Map<ITaggingService.TaggableType, Integer> getCounts() { return counts; }

        public void setCounts(Map<ITaggingService.TaggableType, Integer> counts) {
            this.counts = counts;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getTotalFlowCount() {
            return totalFlowCount;
        }

        public void setTotalFlowCount(int totalFlowCount) {
            this.totalFlowCount = totalFlowCount;
        }

        public boolean getIsBigFlow() { return isBigFlow; }

        public void setIsBigFlow(boolean isBigFlow) { this.isBigFlow = isBigFlow; }
    }

    /**
     * Runs the per-type count and derives the totals in one step.
     */
    public AccessibleObjectsCount countAccessibleObjectsWithTotal(final String projectKey) throws IOException {
        return AccessibleObjectsCount.fromCounts(this.countAccessibleObjects(projectKey));
    }

    /**
     * Lists objects from other projects accessible from the current project given the security constraints - DOES NOT CHECK rights on the current project
     * @param projectKey the current edited project key
     * @param type (optional) the type used to filter the desired objects
     * @param mode to filter objects exposed with a specific READ / WRITE authorization level
     * */
    public List<AccessibleObject> listAccessibleExposedObjectsUnsafe(final AuthCtx user,
                                                                     @Nullable final String projectKey,
                                                                     @Nullable final TaggableType type,
                                                                     final ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        // A null type becomes a null set, which means no filter. An empty set instead would match
        // no object at all.
        final Set<TaggableType> types = type == null ? null : Set.of(type);
        return listAccessibleExposedObjectsUnsafe(user, projectKey, types, mode);
    }

    /**
     * Lists objects from other projects accessible from the current project given the security constraints - DOES NOT CHECK rights on the current project
     * @param projectKey the current edited project key
     * @param types (optional) the types used to filter the desired objects
     * @param mode to filter objects exposed with a specific READ / WRITE authorization level
     * */
    public List<AccessibleObject> listAccessibleExposedObjectsUnsafe(final AuthCtx user, @Nullable final String projectKey,
                                                                     @Nullable final Set<TaggableType> types,
                                                                     final ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        // Walks every project and every object it exposes. An object is kept only if it passes the
        // type filter, passes canAccess for the context project key, passes the permission check
        // for the requested mode, and still resolves to an object. The cost grows with the number
        // of projects times their exposed objects.
        List<AccessibleObject> ret = new ArrayList<>();
        // The context project is loaded once, before the loop. The permission check and the
        // dashboard authorization lookup both read from it.
        SerializedProject contextProject = projectsService.getMandatoryUnsafe(projectKey);

        for (SerializedProject project : projectsService.listAllUnsafe()) {
            // If it's the same project we don't look for exposed object
            if (project.projectKey.equals(projectKey)) continue;
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                if ((types == null || types.contains(exposedObject.type)) && exposedObject.canAccess(projectKey)) {
                    // Add the object to the list only if the context project can access it
                    SmartObjectRef ref = new SmartObjectRef(project.projectKey, exposedObject.type, exposedObject.localName);
                    if (projectsService.hasObjectLocalPermission(user, ref, contextProject, mode)) {
                        // The permission check runs before this lookup, so objects the user cannot
                        // access are never fetched.
                        TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(project.projectKey, exposedObject.type, exposedObject.localName);
                        // Handle corner case where we exposed an object that has been deleted
                        // If it's the case, ignore it, like it doesn't exists
                        if (to == null) {
                            logger.info(exposedObject.type + " does not exist: " + exposedObject.localName + " (" + project.projectKey + ")");
                            continue;
                        }
                        // Passing false as local gives the smart id its project prefix. The reader
                        // flag comes from the context project's dashboard authorizations, not from
                        // the exposing project's.
                        ret.add(AccessibleObject.fromTaggableObject(to, false,
                                contextProject.dashboardAuthorizations.hasObjectAuthorization(ref, mode)));
                    }
                }
            }
        }

        return ret;
    }

    /** Lists all objects local to a project */
    public List<AccessibleObject> listAccessibleLocalObjectsUnsafe(final AuthCtx user, String projectKey, @Nullable TaggableType type, final ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        // Keeps each local object that passes the permission check for the given mode. The type is
        // handed to listUnsafe as is, including null.
        List<AccessibleObject> ret = new ArrayList<>();

        SerializedProject contextProject = projectsService.getMandatoryUnsafe(projectKey);
        for (TaggableObject taggableObject : taggableObjectsReadService.listUnsafe(projectKey, type)) {
            // The reference has no project key because the object belongs to the context project
            // itself.
            SmartObjectRef ref = new SmartObjectRef(taggableObject.getTaggableType(), taggableObject.getId());
            if (projectsService.hasObjectLocalPermission(user, ref, contextProject, mode))
                ret.add(AccessibleObject.fromTaggableObject(taggableObject, true,
                        contextProject.dashboardAuthorizations.hasObjectAuthorization(ref, mode)));
        }

        return ret;
    }

    /**
     * Every workspace is marked local and not reader accessible.
     */
    public List<AccessibleObject> listAccessibleWorkspacesUnsafe(AuthCtx authCtx) throws IOException {
        List<AccessibleObject> ret = new ArrayList<>();
        for (Workspace workspace : workspacesService.listAccessibleWorkspacesUnsafe(authCtx)) {
            ret.add(AccessibleObject.fromTaggableObject(workspace, true, false));
        }
        return ret;
    }

    /**
     * Each accessible project goes through fromProject, which adds the key to its label.
     */
    public List<AccessibleObject> listAccessibleProjectsUnsafe(AuthCtx authCtx) throws Exception {
        List<AccessibleObject> ret = new ArrayList<>();
        for (ProjectsService.UIProject project : projectsService.listAccessibleUnsafe(authCtx)) {
            ret.add(AccessibleObject.fromProject(project));
        }
        return ret;
    }

    /**
     * The app list items are wrapped one by one through fromAppTemplate.
     */
    public List<AccessibleObject> listAppTemplatesUnsafe(AuthCtx authCtx) throws Exception {
        List<AccessibleObject> ret = new ArrayList<>();
        for (AppsService.AppListItem project : appsService.listAppTemplates_T(authCtx, false, false).items) {
            ret.add(AccessibleObject.fromAppTemplate(project));
        }
        return ret;
    }

    /**
     * Only data collections the user holds READ privilege on are returned, each marked local and
     * not reader accessible.
     */
    public List<AccessibleObject> listAccessibleDataCollectionsUnsafe(AuthCtx authCtx) throws Exception {
        List<AccessibleObject> ret = new ArrayList<>();
        for (DataCollection dataCollection : dataCollectionsService.listAccessibleUnsafe(authCtx, Privileges.DataCollectionLevelPrivilegeType.READ)) {
            ret.add(AccessibleObject.fromTaggableObject(dataCollection, true, false));
        }
        return ret;
    }

    /**
     * Local objects come first, then exposed ones, both filtered by the same single type.
     */
    public List<AccessibleObject> listAccessibleObjectsUnsafe(final AuthCtx user, @Nullable String projectKey, @Nullable TaggableType type, final ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        List<AccessibleObject> ret = listAccessibleLocalObjectsUnsafe(user, projectKey, type, mode);
        ret.addAll(listAccessibleExposedObjectsUnsafe(user, projectKey, type, mode));

        return ret;
    }

    /**
     * The types set is iterated directly, so it must not be null here. Local listing runs once per
     * type, while the exposed listing runs once with the whole set. An empty set returns an empty
     * list.
     */
    public List<AccessibleObject> listAccessibleObjectsUnsafe(final AuthCtx user, @Nullable String projectKey, Set<TaggableType> types, final ReaderAuthorization.Mode mode) throws IOException, DKUSecurityException {
        List<AccessibleObject> ret = new ArrayList<>();
        for (TaggableType type : types)
            ret.addAll(listAccessibleLocalObjectsUnsafe(user, projectKey, type, mode));
        ret.addAll(listAccessibleExposedObjectsUnsafe(user, projectKey, types, mode));

        return ret;
    }

    /**
     * Collects the descriptors that are Jupyter notebook entries and ignores everything else. The
     * instances held by the AccessibleObjects are passed themselves, not copies. The call is made
     * even when no notebooks were found.
     */
    public void addKernelSpecInfo_NT(AuthCtx authCtx, List<AccessibleObject> objects) {
        List<JupyterNotebookListEntry> notebooks = Lists.newArrayList();
        for (AccessibleObject object : objects) {
            if (object.object instanceof JupyterNotebookListEntry) {
                notebooks.add((JupyterNotebookListEntry) object.object);
            }
        }

        jupyterService.addKernelSpecInfo(authCtx, notebooks);
    }
    
    /**
     * Used only to report exposed objects that no longer resolve.
     */
    static DKULogger logger = DKULogger.getLogger("dip.services.accessibleObjects");
}
