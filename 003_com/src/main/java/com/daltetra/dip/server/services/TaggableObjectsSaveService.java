/*
 * Persists any taggable object by dispatching on its declared taggable type to the service that
 * owns that kind of object. The single entry point, save, first reads the acting user from the
 * current write transaction, then hands the object's tags to the tagging service, and only then
 * casts the object and calls the matching per-type save. The Boolean from the tagging step is what
 * every successful branch returns; results of the per-type saves are not consulted. A few types
 * add steps here: worksheets and lambda services run custom policy hooks against the stored copy,
 * lambda services also publish a change event, and flow zones invalidate the flow graph cache.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.lambda.mgmt.FilesBasedLambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudiosCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsCRUDService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton holding no per-call state; all collaborators are injected, so each call to save
 * depends only on its argument and the current transaction context.
 */
@Service
public class TaggableObjectsSaveService {

    /**
     * One injected service per supported taggable type, plus the tagging, pub/sub, policy-hook and
     * flow-graph services used for cross-cutting steps in save.
     */
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private ISavedModelsCRUDService savedModelsCRUDService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private PromptStudiosCRUDService promptStudiosCRUDService;
    @Autowired private RetrievableKnowledgeCRUDService retrievableKnowledgeCRUDService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private StreamingEndpointService streamingEndpointService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private SQLNotebooksService sqlNotebooksService;
    @Autowired private SearchNotebooksService searchNotebooksService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private WikisService wikisService;
    @Autowired private FilesBasedLambdaServicesDAO lambdaServicesDAO;
    @Autowired private PubSubService pubSubService;
    @Autowired private TaggingService taggingService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired private AgentSkillsCRUDService agentSkillsCRUDService;
    @Autowired private AgentReviewCRUDService agentReviewCRUDService;
    @Autowired private SemanticModelsCRUDService semanticModelsCRUDService;
    
    /**
     * Returns the value from taggingService.onObjectSaved, not a success flag from the
     * type-specific save; failures surface as exceptions instead, including ClassCastException
     * when the object's runtime class does not match the type it reports.
     */
    public Boolean save(TaggableObjectsService.TaggableObject to) throws Exception {
        // Taken once up front and passed to the branches whose target service needs the acting
        // user, such as datasets, recipes, scenarios, worksheets and flow zones.
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();

        // A null type fails here with IllegalArgumentException, before any tag processing or
        // saving happens.
        Preconditions.checkArgument(to.getTaggableType() != null, "TaggableType not specified");
        assert to.getTaggableType() != null;

        // Runs before the type checks and casts below, so tags are handed to the tagging service
        // even when the switch later throws, for example for a PROJECT object or an unmatched
        // type.
        Boolean modified = taggingService.onObjectSaved(to.getProjectKey(), to.tags);
        ITaggingService.TaggableType type = to.getTaggableType();
        // Checked before dispatch so that a type the enum marks as fake is rejected rather than
        // reaching a branch or the default case.
        type.assertNotFakeType();

        switch (type) {
            case DATASET:
                // Each branch downcasts the same object to the concrete class for its type; the
                // declared taggable type and the runtime class must agree, otherwise the cast
                // throws ClassCastException after tags have already been processed.
                SerializedDataset dataset = (SerializedDataset) to;
                datasetSaveService.save(to.getProjectKey(), to.getId(), dataset, authCtx);
                return modified;
            case RECIPE:
                SerializedRecipe recipe = (SerializedRecipe) to;
                // The trailing null is passed as an unset optional argument; the dataset branch
                // above, by contrast, passes project key and id explicitly.
                recipeSaveService.save(authCtx, to.getProjectKey(), recipe, null);
                return modified;
            case LABELING_TASK:
                LabelingTask labelingTask = (LabelingTask) to;
                // Upsert rather than save, so the call covers both a new and an existing labeling
                // task.
                labelingTasksCRUDService.upsertLabelingTask(labelingTask, null);
                return modified;
            case SAVED_MODEL:
                SavedModel sm = (SavedModel) to;
                savedModelsCRUDService.save(sm, false, false);
                return modified;
            case MODEL_EVALUATION_STORE:
                ModelEvaluationStore mes = (ModelEvaluationStore) to;
                modelEvaluationStoresCRUDService.save(mes, false, false);
                return modified;
            case AGENT_TOOL:
                AgentTool tool = (AgentTool) to;
                agentToolsCRUDService.save(authCtx, tool, false);
                return modified;
            case AGENT_SKILL:
                AgentSkill skill = (AgentSkill) to;
                agentSkillsCRUDService.save(skill);
                return modified;
            case AGENT_REVIEW:
                AgentReview ar = (AgentReview) to;
                agentReviewCRUDService.upsertAgentReview(authCtx, ar, false);
                return modified;
            case SEMANTIC_MODEL:
                SemanticModel semanticModel = (SemanticModel) to;
                semanticModelsCRUDService.save(semanticModel, false);
                return modified;
            case PROMPT_STUDIO:
                PromptStudio studio = (PromptStudio) to;
                promptStudiosCRUDService.save(studio, false);
                return modified;
            case RETRIEVABLE_KNOWLEDGE:
                RetrievableKnowledge rk = (RetrievableKnowledge) to;
                retrievableKnowledgeCRUDService.save(rk, false);
                return modified;
            case MANAGED_FOLDER:
                ManagedFolder mf = (ManagedFolder) to;
                managedFoldersService.save(mf, false, false);
                return modified;
            case STREAMING_ENDPOINT:
                StreamingEndpoint se = (StreamingEndpoint) to;
                streamingEndpointService.save(se, false);
                return modified;
            case WEB_APP:
                WebApp webApp = (WebApp) to;
                webAppsService.save(webApp, false);
                return modified;
            case CODE_STUDIO:
                CodeStudioObject codeStudioObject = (CodeStudioObject) to;
                codeStudioObjectsService.save(codeStudioObject, false);
                return modified;
            case REPORT:
                Report report = (Report) to;
                // Reports, insights and articles each pass null for an extra argument that this
                // generic path does not supply.
                reportsService.save(report, null, false);
                return modified;
            case SCENARIO:
                Scenario scenario = (Scenario) to;
                scenariosService.save(authCtx, to.getProjectKey(), scenario);
                return modified;
            case DASHBOARD:
                Dashboard dashboard = (Dashboard) to;
                dashboardsService.save(dashboard, false);
                return modified;
            case INSIGHT:
                Insight insight = (Insight) to;
                insightsService.save(insight, false, null);
                return modified;
            case SQL_NOTEBOOK:
                SQLNotebook notebook = (SQLNotebook) to;
                sqlNotebooksService.save(notebook, false);
                return modified;
            case SEARCH_NOTEBOOK:
                SearchNotebook searchNotebook = (SearchNotebook) to;
                searchNotebooksService.save(searchNotebook, false);
                return modified;
            case ANALYSIS:
                AnalysisCoreParams acp = (AnalysisCoreParams)to;
                analysisCRUDService.saveCore(acp, false);
                return modified;
            case ARTICLE:
                Article article = (Article) to;
                wikisService.saveArticle(article, null);
                return modified;
            case STATISTICS_WORKSHEET:
                Worksheet worksheet = (Worksheet) to;
                // The policy hook is given the currently stored worksheet, looked up by project
                // key and id, together with the incoming object, and it runs before saveWorksheet
                // so it can compare old and new state or throw to stop the write.
                customPolicyHooksRegistry.onPreObjectSave(authCtx, worksheetsService.getWorksheetOrNull(to.getProjectKey(), to.getId()), to);
                worksheetsService.saveWorksheet(authCtx, worksheet);
                return modified;
            case MODEL_COMPARISON:
                ModelComparison modelComparison = (ModelComparison) to;
                modelComparisonsCRUDService.save(authCtx, modelComparison, false, false);
                return modified;
            case LAMBDA_SERVICE:
                LambdaService config = (LambdaService) to;
                // Same pre-save hook pattern as worksheets: the stored lambda service is fetched
                // before save_noCode overwrites it, so the hook sees the previous version.
                customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(),
                        lambdaServicesDAO.getOrNull(to.getProjectKey(), to.getId()), to);
                // The save call used here is save_noCode, taken as it stands; after it, the branch
                // publishes its own change notification.
                lambdaServicesDAO.save_noCode(config);
                // Published after the transaction commits, so listeners are not told of an edit
                // that is later rolled back; the event carries the LAMBDA_SERVICE type, the
                // object's project key and id, the acting user and the LAMBDA_SERVICE_EDIT action.
                pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LAMBDA_SERVICE, config.projectKey, config.id, authCtx, TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_EDIT));
                return modified;
            case FLOW_ZONE:
                Zone zone = (Zone) to;
                // Zones are saved through edit, which takes the project key from the zone itself
                // rather than from a separate argument.
                flowZonesService.edit(zone.getProjectKey(), zone, authCtx);
                // Done after the edit so that the next flow graph built for this project reflects
                // the updated zone instead of a cached graph from before the change.
                flowGraphService.invalidateCache(zone.getProjectKey());
                return modified;
            // These three types are rejected explicitly with IllegalArgumentException because they
            // cannot be saved through this generic path; by this point onObjectSaved has already
            // run.
            case PROJECT:
                throw new IllegalArgumentException("Cannot save a project this way");
            case DATA_COLLECTION:
                throw new IllegalArgumentException("Cannot save a data collection this way");
            case JUPYTER_NOTEBOOK:
                throw new IllegalArgumentException("Cannot save a Jupyter Notebook this way");
            // Any type without a case above ends here with NotImplementedException naming the
            // type, so adding a new taggable type needs a new case before generic saves of it can
            // work.
            default:
                throw new NotImplementedException("generic save not implemented for taggable type " + to.getTaggableType());
        }
    }
}
