/*
 * Counts the objects of each kind in a project by listing them through their DAOs and services and
 * taking each list's size. Saved models are counted once in total and again by handling type,
 * split into ML models, agents and fine-tuned LLMs. The lists are fetched one after another with
 * no catch, so a failure in any listing ends the call without a result.
 */
package com.daltetra.dip.server.services.projects;

import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.SQLNotebooksService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectSummaryService {

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private SQLNotebooksService sqlNotebooksService;
    @Autowired
    private SavedModelsCRUDService smCRUDService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private ManagedFolderDAO managedFoldersDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private PromptStudioDAO promptStudioDAO;


    /**
     * Plain counters that start at zero; computeConfigContent fills them and returns the object.
     */
    public static class ProjectConfigContent {
        public int datasets;
        public int recipes;
        public int savedModels;
        public int modelEvaluationStores;
        public int genAiEvaluationStores;
        public int managedFolders;
        public int scenarios;
        public int analysis;
        public int jupyterNotebooks;
        public int sqlNotebooks;
        public int insights;
        public int dashboards;

        public int labelingTasks;
        public int agentSkills;
        public int agentReviews;
        public int knowledgeBanks;
        public int promptStudios;

        /**
         * Subsets of savedModels by handling type; their sum is lower than savedModels when a
         * model has no handling type or one not listed in the switch.
         */
        public int mlSavedModels;
        public int llmFineTunedModels;
        public int agents;
    }

    /**
     * Declares Exception because any listing call may throw, and nothing here catches it.
     */
    public ProjectConfigContent computeConfigContent(String projectKey) throws Exception {
        ProjectConfigContent status = new ProjectConfigContent();
        status.datasets = datasetsDAO.listUnsafe(projectKey).size();
        status.recipes = recipesDAO.listUnsafe(projectKey).size();
        List<SavedModel> savedModels = smCRUDService.list(projectKey);
        status.savedModels = savedModels.size();
        // Example: models typed INTERNAL, PYTHON_AGENT and one with a null savedModelType give
        // savedModels 3, mlSavedModels 1, agents 1 and llmFineTunedModels 0.
        for (SavedModel sm : savedModels){
            if (sm.savedModelType != null && sm.savedModelType.savedModelHandlingType != null) {
                // Handling types without a case leave all three subset counters unchanged.
                switch (sm.savedModelType.savedModelHandlingType) {
                    case INTERNAL:
                    case EXTERNAL_MLFLOW:
                        status.mlSavedModels += 1;
                        break;
                    case RETRIEVAL_AUGMENTED_LLM:
                    case PLUGIN_AGENT:
                    case PYTHON_AGENT:
                    case TOOLS_USING_AGENT:
                    case STRUCTURED_AGENT:
                        status.agents += 1;
                        break;
                    case LLM_GENERIC:
                        status.llmFineTunedModels += 1;
                        break;
                }
            }
        }
        // Tabular and generative-AI evaluation stores come from two separate listings of the same
        // service.
        status.modelEvaluationStores = modelEvaluationStoresCRUDService.listTabular(projectKey).size();
        status.genAiEvaluationStores = modelEvaluationStoresCRUDService.listGenAi(projectKey).size();
        status.labelingTasks = labelingTasksDAO.list(projectKey).size();
        status.agentSkills = agentSkillsDAO.list(projectKey).size();
        status.agentReviews = agentReviewsDAO.list(projectKey).size();
        status.managedFolders = managedFoldersDAO.listUnsafe(projectKey).size();
        status.knowledgeBanks = retrievableKnowledgeDAO.listUnsafe(projectKey).size();
        status.promptStudios = promptStudioDAO.listUnsafe(projectKey).size();
        status.analysis = analysisCRUDService.listHeadsUnsafe(projectKey,null).size();
        // Unlike the other listings, this call also takes an auth context, built here with
        // DSSAuthCtx.newNone().
        status.jupyterNotebooks = jupyterService.listUnsafe(DSSAuthCtx.newNone(), projectKey).size();
        status.sqlNotebooks = sqlNotebooksService.listWithoutTimelineUnsafe(projectKey).size();
        status.insights = insightsService.listUnsafe(projectKey).size();
        status.dashboards = dashboardsService.listUnsafe(projectKey).size();
        return status;
    }
}
