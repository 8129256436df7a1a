/*
 * Routes read requests for taggable objects to the DAO or service bean that owns each kind of
 * object, picked by a TaggableType switch. Listing either concatenates every project-scoped bean's
 * objects, when no type is given, or reads from the one bean for the given type. Single-object
 * lookups (getOrNullUnsafe, getMandatoryUnsafe, getMandatory, exists) each reject a null type,
 * call assertNotFakeType, then switch to one bean and throw NotImplementedException for a type
 * with no case. The overloads that take a TaggableObjectRef unpack it and delegate to the
 * string-keyed versions, and enrichSmartObjectRef builds on getMandatoryUnsafe to attach a display
 * name. The class holds no state of its own beyond the injected beans, so calls need no particular
 * order.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.SmartObjectRef.SmartObjectRefWithName;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationComparatorsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.datacollections.DataCollectionsDAO;
import com.daltetra.dip.eda.worksheets.WorksheetsDAO;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.workspaces.WorkspacesDAO;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Read access to taggable objects, dispatching on the taggable type to the matching DAO or service.
 */
@Service
public class TaggableObjectsReadService {
    /**
     * Each injected bean below is tied to TaggableType values only through the switch statements
     * in this class, so a bean or type added here needs a matching case in listUnsafe (both
     * branches), getOrNullUnsafe, getMandatoryUnsafe, getMandatory and exists.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * One bean serves both MODEL_EVALUATION_STORE and GENAI_EVALUATION_STORE in every switch
     * below.
     */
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
    private LabelingTasksDAO labelingTasksDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;

    /**
     * Keyed by project key alone: the PROJECT cases pass only projectKey, and listUnsafe never
     * calls this bean.
     */
    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;

    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;

    @Autowired
    private LambdaServicesDAO lambdaServicesDAO;

    @Autowired
    private ArticlesDAO articlesDAO;

    /**
     * One bean serves both MODEL_COMPARISON and GENAI_COMPARISON in every switch below.
     */
    @Autowired
    private ModelEvaluationComparatorsDAO modelEvaluationComparatorsDAO;

    @Autowired
    private PromptStudioDAO promptStudioDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentReviewsDAO agentReviewsDAO;

    @Autowired
    private SemanticModelsDAO semanticModelsDAO;

    @Autowired
    private AnalysisCoreDAO analysisCoreDAO;

    @Autowired
    private WorksheetsDAO worksheetsDAO;

    /**
     * A service rather than a DAO, but called with the same method names; its mandatory lookups
     * take one more argument than the other beans.
     */
    @Autowired
    private JupyterCRUDService jupyterCRUDService;

    /**
     * Keyed by id alone, with no project key; used by the WORKSPACE cases and never by listUnsafe.
     */
    @Autowired
    private WorkspacesDAO workspacesDAO;

    /**
     * Keyed by id alone, with no project key; used by the DATA_COLLECTION cases and never by
     * listUnsafe.
     */
    @Autowired
    private DataCollectionsDAO dataCollectionsDAO;

    /**
     * List the taggable objects of the given type, or null for all
     * These objects are not cloned, DO NO MODIFY THEM!!!
     */
    public List<TaggableObject> listUnsafe(String projectKey, @Nullable TaggableType type) throws IOException {
        // A fresh list filled by concatenating DAO results, so the caller may add or remove
        // entries; only the elements themselves fall under the do-not-modify rule.
        List<TaggableObject> objects = new ArrayList<>();

        // With no type, the result is every project-scoped bean's list appended in the fixed order
        // below, so datasets come first and flow zones last; project, data collection and
        // workspace objects are not included.
        if (type == null) {
            // If any bean throws IOException the exception propagates out of this method and the
            // list built so far is dropped, so there is no partial result.
            objects.addAll(datasetsDAO.listUnsafe(projectKey));
            objects.addAll(managedFolderDAO.listUnsafe(projectKey));
            objects.addAll(streamingEndpointsDAO.listUnsafe(projectKey));
            objects.addAll(recipesDAO.listUnsafe(projectKey));
            objects.addAll(analysisCoreDAO.listUnsafe(projectKey));
            objects.addAll(worksheetsDAO.listUnsafe(projectKey));
            // Called once for both comparison types, so each comparator object appears once in the
            // combined list rather than once per type.
            objects.addAll(modelEvaluationComparatorsDAO.listUnsafe(projectKey));
            objects.addAll(savedModelsDAO.listUnsafe(projectKey));
            // Called once for both evaluation store types, so each store appears once in the
            // combined list.
            objects.addAll(modelEvaluationStoresDAO.listUnsafe(projectKey));
            objects.addAll(promptStudioDAO.listUnsafe(projectKey));
            objects.addAll(retrievableKnowledgeDAO.listUnsafe(projectKey));
            objects.addAll(agentToolsDAO.listUnsafe(projectKey));
            objects.addAll(agentSkillsDAO.listUnsafe(projectKey));

            objects.addAll(labelingTasksDAO.listUnsafe(projectKey));
            objects.addAll(agentReviewsDAO.listUnsafe(projectKey));
            objects.addAll(semanticModelsDAO.listUnsafe(projectKey));
            objects.addAll(jupyterCRUDService.listUnsafe(projectKey));
            objects.addAll(sqlNotebooksDAO.listUnsafe(projectKey));
            objects.addAll(searchNotebooksDAO.listUnsafe(projectKey));
            objects.addAll(scenariosDAO.listUnsafe(projectKey));
            objects.addAll(insightsDAO.listUnsafe(projectKey));
            objects.addAll(dashboardsDAO.listUnsafe(projectKey));
            objects.addAll(webAppsDAO.listUnsafe(projectKey));
            objects.addAll(codeStudioObjectsDAO.listUnsafe(projectKey));
            objects.addAll(reportsDAO.listUnsafe(projectKey));
            objects.addAll(articlesDAO.listUnsafe(projectKey));
            objects.addAll(lambdaServicesDAO.listUnsafe(projectKey));
            objects.addAll(zonesDAO.listUnsafe(projectKey));
        } else {
            // Only the filtered branch runs this check; a null type skips it and goes straight to
            // the full listing.
            type.assertNotFakeType();

            // This switch has no default, so PROJECT, DATA_COLLECTION, WORKSPACE and any other
            // type without a case return an empty list here instead of throwing as the
            // single-object methods do.
            switch (type) {
                case DATASET:
                    objects.addAll(datasetsDAO.listUnsafe(projectKey));
                    break;
                case MANAGED_FOLDER:
                    objects.addAll(managedFolderDAO.listUnsafe(projectKey));
                    break;
                case STREAMING_ENDPOINT:
                    objects.addAll(streamingEndpointsDAO.listUnsafe(projectKey));
                    break;
                case RECIPE:
                    objects.addAll(recipesDAO.listUnsafe(projectKey));
                    break;
                case ANALYSIS:
                    objects.addAll(analysisCoreDAO.listUnsafe(projectKey));
                    break;
                case STATISTICS_WORKSHEET:
                    objects.addAll(worksheetsDAO.listUnsafe(projectKey));
                    break;
                case SAVED_MODEL:
                    objects.addAll(savedModelsDAO.listUnsafe(projectKey));
                    break;
                // Both evaluation store types add the bean's whole list, with no filtering by kind
                // in this method, so either type yields the same objects.
                case MODEL_EVALUATION_STORE:
                case GENAI_EVALUATION_STORE:
                    objects.addAll(modelEvaluationStoresDAO.listUnsafe(projectKey));
                    break;

                case LABELING_TASK:
                    objects.addAll(labelingTasksDAO.listUnsafe(projectKey));
                    break;

                case JUPYTER_NOTEBOOK:
                    objects.addAll(jupyterCRUDService.listUnsafe(projectKey));
                    break;

                case SQL_NOTEBOOK:
                    objects.addAll(sqlNotebooksDAO.listUnsafe(projectKey));
                    break;

                case SEARCH_NOTEBOOK:
                    objects.addAll(searchNotebooksDAO.listUnsafe(projectKey));
                    break;

                case SCENARIO:
                    objects.addAll(scenariosDAO.listUnsafe(projectKey));
                    break;

                case INSIGHT:
                    objects.addAll(insightsDAO.listUnsafe(projectKey));
                    break;

                case DASHBOARD:
                    objects.addAll(dashboardsDAO.listUnsafe(projectKey));
                    break;

                case WEB_APP:
                    objects.addAll(webAppsDAO.listUnsafe(projectKey));
                    break;

                case CODE_STUDIO:
                    objects.addAll(codeStudioObjectsDAO.listUnsafe(projectKey));
                    break;

                case REPORT:
                    objects.addAll(reportsDAO.listUnsafe(projectKey));
                    break;
                case LAMBDA_SERVICE:
                    objects.addAll(lambdaServicesDAO.listUnsafe(projectKey));
                    break;
                case ARTICLE:
                    objects.addAll(articlesDAO.listUnsafe(projectKey));
                    break;
                case FLOW_ZONE:
                    objects.addAll(zonesDAO.listUnsafe(projectKey));
                    break;

                // Both comparison types add the bean's whole list, with no filtering by kind in
                // this method, so either type yields the same objects.
                case MODEL_COMPARISON:
                case GENAI_COMPARISON:
                    objects.addAll(modelEvaluationComparatorsDAO.listUnsafe(projectKey));
                    break;
                case RETRIEVABLE_KNOWLEDGE:
                    objects.addAll(retrievableKnowledgeDAO.listUnsafe(projectKey));
                    break;
                case AGENT_TOOL:
                    objects.addAll(agentToolsDAO.listUnsafe(projectKey));
                    break;
                case AGENT_SKILL:
                    objects.addAll(agentSkillsDAO.listUnsafe(projectKey));
                    break;

                case PROMPT_STUDIO:
                    objects.addAll(promptStudioDAO.listUnsafe(projectKey));
                    break;

                case AGENT_REVIEW:
                    objects.addAll(agentReviewsDAO.listUnsafe(projectKey));
                    break;

                case SEMANTIC_MODEL:
                    objects.addAll(semanticModelsDAO.listUnsafe(projectKey));
                    break;
            }
        }

        // Empty when the project has no objects of the requested kind or the type has no case
        // above.
        return objects;
    }

    /**
     * @return A mutable object, DO NOT MODIFY
     */
    public TaggableObject getOrNullUnsafe(String projectKey, TaggableType type, String id) throws IOException {
        // Guava throws IllegalArgumentException with this message before assertNotFakeType is
        // called, so that call never runs on a null type.
        Preconditions.checkArgument(type != null, "TaggableType not specified");
        type.assertNotFakeType();

        // Each case returns the bean's result directly; a null from the bean for an absent object
        // is passed through unchanged.
        switch (type) {
            case DATASET:
                return datasetsDAO.getOrNullUnsafe(projectKey, id);
            case MANAGED_FOLDER:
                return managedFolderDAO.getOrNullUnsafe(projectKey, id);
            case STREAMING_ENDPOINT:
                return streamingEndpointsDAO.getOrNullUnsafe(projectKey, id);
            case RECIPE:
                return recipesDAO.getOrNullUnsafe(projectKey, id);
            case ANALYSIS:
                return analysisCoreDAO.getOrNullUnsafe(projectKey, id);
            case STATISTICS_WORKSHEET:
                return worksheetsDAO.getOrNullUnsafe(projectKey, id);
            case SAVED_MODEL:
                return savedModelsDAO.getOrNullUnsafe(projectKey, id);
            // Both evaluation store types look the id up in the same bean, so an id is resolved
            // the same way whichever of the two is given.
            case MODEL_EVALUATION_STORE:
            case GENAI_EVALUATION_STORE:
                return modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, id);
            case LABELING_TASK:
                return labelingTasksDAO.getOrNullUnsafe(projectKey, id);
            case JUPYTER_NOTEBOOK:
                return jupyterCRUDService.getOrNullUnsafe(projectKey, id);
            case SQL_NOTEBOOK:
                return sqlNotebooksDAO.getOrNullUnsafe(projectKey, id);
            case SEARCH_NOTEBOOK:
                return searchNotebooksDAO.getOrNullUnsafe(projectKey, id);
            case SCENARIO:
                return scenariosDAO.getOrNullUnsafe(projectKey, id);
            case INSIGHT:
                return insightsDAO.getOrNullUnsafe(projectKey, id);
            case DASHBOARD:
                return dashboardsDAO.getOrNullUnsafe(projectKey, id);
            case WEB_APP:
                return webAppsDAO.getOrNullUnsafe(projectKey, id);
            case CODE_STUDIO:
                return codeStudioObjectsDAO.getOrNullUnsafe(projectKey, id);
            case REPORT:
                return reportsDAO.getOrNullUnsafe(projectKey, id);
            case LAMBDA_SERVICE:
                return lambdaServicesDAO.getOrNullUnsafe(projectKey, id);
            case ARTICLE:
                return articlesDAO.getOrNullUnsafe(projectKey, id);
            case FLOW_ZONE:
                return zonesDAO.getOrNullUnsafe(projectKey, id);

            // Both comparison types look the id up in the same bean.
            case MODEL_COMPARISON:
            case GENAI_COMPARISON:
                return modelEvaluationComparatorsDAO.getOrNullUnsafe(projectKey, id);
            case RETRIEVABLE_KNOWLEDGE:
                return retrievableKnowledgeDAO.getOrNullUnsafe(projectKey, id);
            case AGENT_TOOL:
                return agentToolsDAO.getOrNullUnsafe(projectKey, id);
            case AGENT_SKILL:
                return agentSkillsDAO.getOrNullUnsafe(projectKey, id);

            case PROMPT_STUDIO:
                return promptStudioDAO.getOrNullUnsafe(projectKey, id);

            case AGENT_REVIEW:
                return agentReviewsDAO.getOrNullUnsafe(projectKey, id);

            case SEMANTIC_MODEL:
                return semanticModelsDAO.getOrNullUnsafe(projectKey, id);

            // The id argument is ignored for projects: the project key itself names the object.
            case PROJECT:
                return projectsDAO.getOrNullUnsafe(projectKey);
            // Data collections and workspaces are looked up by id alone, so projectKey is ignored
            // for these two types.
            case DATA_COLLECTION:
                return dataCollectionsDAO.getOrNullUnsafe(id);
            case WORKSPACE:
                return workspacesDAO.getOrNullUnsafe(id);
            // Throwing here, rather than returning null, lets a caller tell an unsupported type
            // apart from an object that does not exist.
            default:
                throw new NotImplementedException("getOrNullUnsafe not implemented for taggable type " + type);
        }
    }

    /**
     * @return A mutable object, DO NOT MODIFY
     */
    public TaggableObject getMandatoryUnsafe(String projectKey, TaggableType type, String objectId) throws IOException {
        // Same null-type check and assertNotFakeType call as getOrNullUnsafe, in the same order.
        Preconditions.checkArgument(type != null, "TaggableType not specified");
        type.assertNotFakeType();

        // Mirrors the getOrNullUnsafe switch case for case, calling each bean's getMandatoryUnsafe
        // instead.
        switch (type) {
            case DATASET:
                return datasetsDAO.getMandatoryUnsafe(projectKey, objectId);
            case MANAGED_FOLDER:
                return managedFolderDAO.getMandatoryUnsafe(projectKey, objectId);
            case STREAMING_ENDPOINT:
                return streamingEndpointsDAO.getMandatoryUnsafe(projectKey, objectId);
            case RECIPE:
                return recipesDAO.getMandatoryUnsafe(projectKey, objectId);
            case ANALYSIS:
                return analysisCoreDAO.getMandatoryUnsafe(projectKey, objectId);
            case STATISTICS_WORKSHEET:
                return worksheetsDAO.getMandatoryUnsafe(projectKey, objectId);
            case SAVED_MODEL:
                return savedModelsDAO.getMandatoryUnsafe(projectKey, objectId);
            case MODEL_EVALUATION_STORE:
            case GENAI_EVALUATION_STORE:
                return modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, objectId);
            case LABELING_TASK:
                return labelingTasksDAO.getMandatoryUnsafe(projectKey, objectId);
            case JUPYTER_NOTEBOOK:
                // The only dispatch in this switch that passes an extra argument, here false.
                return jupyterCRUDService.getMandatoryUnsafe(projectKey, objectId, false);
            case SQL_NOTEBOOK:
                return sqlNotebooksDAO.getMandatoryUnsafe(projectKey, objectId);
            case SEARCH_NOTEBOOK:
                return searchNotebooksDAO.getMandatoryUnsafe(projectKey, objectId);
            case SCENARIO:
                return scenariosDAO.getMandatoryUnsafe(projectKey, objectId);
            case INSIGHT:
                return insightsDAO.getMandatoryUnsafe(projectKey, objectId);
            case DASHBOARD:
                return dashboardsDAO.getMandatoryUnsafe(projectKey, objectId);
            case WEB_APP:
                return webAppsDAO.getMandatoryUnsafe(projectKey, objectId);
            case CODE_STUDIO:
                return codeStudioObjectsDAO.getMandatoryUnsafe(projectKey, objectId);

            case REPORT:
                return reportsDAO.getMandatoryUnsafe(projectKey, objectId);
            case LAMBDA_SERVICE:
                return lambdaServicesDAO.getMandatoryUnsafe(projectKey, objectId);
            case ARTICLE:
                return articlesDAO.getMandatoryUnsafe(projectKey, objectId);
            case FLOW_ZONE:
                return zonesDAO.getMandatoryUnsafe(projectKey, objectId);

            case MODEL_COMPARISON:
            case GENAI_COMPARISON:
                return modelEvaluationComparatorsDAO.getMandatoryUnsafe(projectKey, objectId);
            case RETRIEVABLE_KNOWLEDGE:
                return retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, objectId);
            case AGENT_TOOL:
                return agentToolsDAO.getMandatoryUnsafe(projectKey, objectId);
            case AGENT_SKILL:
                return agentSkillsDAO.getMandatoryUnsafe(projectKey, objectId);

            case PROMPT_STUDIO:
                return promptStudioDAO.getMandatoryUnsafe(projectKey, objectId);
            case AGENT_REVIEW:
                return agentReviewsDAO.getMandatoryUnsafe(projectKey, objectId);
            case SEMANTIC_MODEL:
                return semanticModelsDAO.getMandatoryUnsafe(projectKey, objectId);

            // Projects use projectKey alone; objectId is ignored.
            case PROJECT:
                return projectsDAO.getMandatoryUnsafe(projectKey);
            // Data collections and workspaces use objectId alone; projectKey is ignored.
            case DATA_COLLECTION:
                return dataCollectionsDAO.getMandatoryUnsafe(objectId);
            case WORKSPACE:
                return workspacesDAO.getMandatoryUnsafe(objectId);

            // Reached for types with no case above, which are reported as not implemented rather
            // than as not found.
            default:
                throw new NotImplementedException("getMandatoryUnsafe not implemented for taggable type " + type);
        }
    }

    public TaggableObject getMandatoryUnsafe(TaggableObjectRef ref) throws IOException {
        // This overload takes project key and id from the ref's resolved location, while the other
        // ref overloads read ref.projectKey and ref.id directly.
        AnyLoc loc = ref.getLoc().resolved();
        return getMandatoryUnsafe(loc.getProjectKey(), ref.type, loc.getId());
    }

    /**
     * @return A non-null object, or throws NotFound exception
     */
    public TaggableObject getMandatory(String projectKey, TaggableType type, String objectId) throws IOException {
        // Same null-type check and assertNotFakeType call as the other single-object lookups.
        Preconditions.checkArgument(type != null, "TaggableType not specified");
        type.assertNotFakeType();

        // Each case calls the bean's getMandatory rather than its Unsafe variant; per the doc
        // comment, the result is non-null or a not-found exception is thrown.
        switch (type) {
            case DATASET:
                return datasetsDAO.getMandatory(projectKey, objectId);
            case MANAGED_FOLDER:
                return managedFolderDAO.getMandatory(projectKey, objectId);
            case STREAMING_ENDPOINT:
                return streamingEndpointsDAO.getMandatory(projectKey, objectId);
            case RECIPE:
                return recipesDAO.getMandatory(projectKey, objectId);
            case ANALYSIS:
                return analysisCoreDAO.getMandatory(projectKey, objectId);
            case STATISTICS_WORKSHEET:
                return worksheetsDAO.getMandatory(projectKey, objectId);
            case SAVED_MODEL:
                return savedModelsDAO.getMandatory(projectKey, objectId);
            case MODEL_EVALUATION_STORE:
            case GENAI_EVALUATION_STORE:
                return modelEvaluationStoresDAO.getMandatory(projectKey, objectId);
            case LABELING_TASK:
                return labelingTasksDAO.getMandatory(projectKey, objectId);
            case JUPYTER_NOTEBOOK:
                // As in getMandatoryUnsafe, the Jupyter service is the only bean called here with
                // an extra argument.
                return jupyterCRUDService.getMandatory(projectKey, objectId, false);
            case SQL_NOTEBOOK:
                return sqlNotebooksDAO.getMandatory(projectKey, objectId);
            case SEARCH_NOTEBOOK:
                return searchNotebooksDAO.getMandatory(projectKey, objectId);
            case SCENARIO:
                return scenariosDAO.getMandatory(projectKey, objectId);
            case INSIGHT:
                return insightsDAO.getMandatory(projectKey, objectId);
            case DASHBOARD:
                return dashboardsDAO.getMandatory(projectKey, objectId);
            case WEB_APP:
                return webAppsDAO.getMandatory(projectKey, objectId);
            case CODE_STUDIO:
                return codeStudioObjectsDAO.getMandatory(projectKey, objectId);

            case REPORT:
                return reportsDAO.getMandatory(projectKey, objectId);
            case LAMBDA_SERVICE:
                return lambdaServicesDAO.getMandatory(projectKey, objectId);
            case ARTICLE:
                return articlesDAO.getMandatory(projectKey, objectId);
            case FLOW_ZONE:
                return zonesDAO.getMandatory(projectKey, objectId);

            case MODEL_COMPARISON:
            case GENAI_COMPARISON:
                return modelEvaluationComparatorsDAO.getMandatory(projectKey, objectId);
            case RETRIEVABLE_KNOWLEDGE:
                return retrievableKnowledgeDAO.getMandatory(projectKey, objectId);
            case AGENT_TOOL:
                return agentToolsDAO.getMandatory(projectKey, objectId);
            case AGENT_SKILL:
                return agentSkillsDAO.getMandatory(projectKey, objectId);

            case PROMPT_STUDIO:
                return promptStudioDAO.getMandatory(projectKey, objectId);
            case AGENT_REVIEW:
                return agentReviewsDAO.getMandatory(projectKey, objectId);
            case SEMANTIC_MODEL:
                return semanticModelsDAO.getMandatory(projectKey, objectId);

            // Projects use projectKey alone; objectId is ignored.
            case PROJECT:
                return projectsDAO.getMandatory(projectKey);
            // Data collections and workspaces use objectId alone; projectKey is ignored.
            case DATA_COLLECTION:
                return dataCollectionsDAO.getMandatory(objectId);
            case WORKSPACE:
                return workspacesDAO.getMandatory(objectId);

            // Unsupported types throw NotImplementedException, kept separate from the not-found
            // case.
            default:
                throw new NotImplementedException("getMandatory not implemented for taggable type " + type);
        }
    }

    public TaggableObject getMandatory(TaggableObjectRef ref) throws IOException {
        // A ref with projectKey "P", type DATASET and id "d1" becomes getMandatory("P", DATASET,
        // "d1"), which calls datasetsDAO.getMandatory("P", "d1").
        return getMandatory(ref.projectKey, ref.type, ref.id);
    }

    /**
     * @return A mutable object, DO NOT MODIFY
     */
    public TaggableObject getOrNullUnsafe(TaggableObjectRef ref) throws IOException {
        // Same unpacking as getMandatory(ref); a missing object gives null rather than an
        // exception.
        return getOrNullUnsafe(ref.projectKey, ref.type, ref.id);
    }

    public boolean exists(TaggableObjectRef ref) throws IOException {
        // Unpacks the ref's fields and delegates to the string-keyed exists.
        return exists(ref.projectKey, ref.type, ref.id);
    }

    public boolean exists(String projectKey, TaggableType type, String id) throws IOException {
        // Same null-type check and assertNotFakeType call as the lookups, so an unsupported type
        // throws here instead of returning false.
        Preconditions.checkArgument(type != null, "TaggableType not specified");
        type.assertNotFakeType();

        // Asks each bean whether the object exists instead of fetching it, so the object is never
        // loaded here.
        switch (type) {
            case DATASET:
                return datasetsDAO.exists(projectKey, id);
            case MANAGED_FOLDER:
                return managedFolderDAO.exists(projectKey, id);
            case STREAMING_ENDPOINT:
                return streamingEndpointsDAO.exists(projectKey, id);
            case RECIPE:
                return recipesDAO.exists(projectKey, id);
            case ANALYSIS:
                return analysisCoreDAO.exists(projectKey, id);
            case STATISTICS_WORKSHEET:
                return worksheetsDAO.exists(projectKey, id);
            case SAVED_MODEL:
                return savedModelsDAO.exists(projectKey, id);
            case MODEL_EVALUATION_STORE:
            case GENAI_EVALUATION_STORE:
                return modelEvaluationStoresDAO.exists(projectKey, id);
            case LABELING_TASK:
                return labelingTasksDAO.exists(projectKey, id);
            case JUPYTER_NOTEBOOK:
                return jupyterCRUDService.exists(projectKey, id);
            case SQL_NOTEBOOK:
                return sqlNotebooksDAO.exists(projectKey, id);
            case SEARCH_NOTEBOOK:
                return searchNotebooksDAO.exists(projectKey, id);
            case SCENARIO:
                return scenariosDAO.exists(projectKey, id);
            case INSIGHT:
                return insightsDAO.exists(projectKey, id);
            case DASHBOARD:
                return dashboardsDAO.exists(projectKey, id);
            case WEB_APP:
                return webAppsDAO.exists(projectKey, id);
            case CODE_STUDIO:
                return codeStudioObjectsDAO.exists(projectKey, id);
            case REPORT:
                return reportsDAO.exists(projectKey, id);
            case LAMBDA_SERVICE:
                return lambdaServicesDAO.exists(projectKey, id);
            case ARTICLE:
                return articlesDAO.exists(projectKey, id);
            case FLOW_ZONE:
                return zonesDAO.exists(projectKey, id);

            case MODEL_COMPARISON:
            case GENAI_COMPARISON:
                return modelEvaluationComparatorsDAO.exists(projectKey, id);
            case RETRIEVABLE_KNOWLEDGE:
                return retrievableKnowledgeDAO.exists(projectKey, id);
            case AGENT_TOOL:
                return agentToolsDAO.exists(projectKey, id);
            case AGENT_SKILL:
                return agentSkillsDAO.exists(projectKey, id);

            case PROMPT_STUDIO:
                return promptStudioDAO.exists(projectKey, id);
            case AGENT_REVIEW:
                return agentReviewsDAO.exists(projectKey, id);
            case SEMANTIC_MODEL:
                return semanticModelsDAO.exists(projectKey, id);
            // Projects are checked with projectExists on the key alone; id is ignored.
            case PROJECT:
                return projectsDAO.projectExists(projectKey);
            // Data collections and workspaces are checked by id alone; projectKey is ignored.
            case DATA_COLLECTION:
                return dataCollectionsDAO.exists(id);
            case WORKSPACE:
                return workspacesDAO.exists(id);

            // Throws rather than returning false, so an unsupported type is never mistaken for a
            // missing object.
            default:
                throw new NotImplementedException("exists not implemented for taggable type " + type);
        }
    }

    /**
     * Returns a ref with name from a ref with or without name
     *
     * @return An enriched ref; throws if the object does not exist
     */
    public SmartObjectRefWithName enrichSmartObjectRef(SmartObjectRef ref, String contextProjectKey) throws IOException {
        // The project key comes from passing contextProjectKey to the ref, while type and id are
        // taken as they stand; going through getMandatoryUnsafe means a missing object throws and
        // no enriched ref is built.
        TaggableObject object = getMandatoryUnsafe(ref.getProjectKey(contextProjectKey), ref.objectType, ref.objectId);

        // The new ref wraps the given ref together with the display name read from the fetched
        // object.
        SmartObjectRefWithName smartObjectRefWithName = new SmartObjectRefWithName(ref, object.getDisplayName());
        // Tests the fetched object's own taggable type, not ref.objectType; only saved models are
        // cast to SavedModel so their ML category can be copied onto the ref, and other types skip
        // this step.
        if (object.getTaggableType().equals(ITaggingService.TaggableType.SAVED_MODEL)) {
            smartObjectRefWithName.setSavedModelMLCategory((SavedModel) object);
        }
        // Returned for any type, with the ML category step applied only to saved models.
        return smartObjectRefWithName;
    }
}
