/*
 * Collects the connections used by one project's objects into a map keyed by connection name. Both
 * methods share a single DatasetConnectionUtils built with the caller's allowMissing flag, and
 * both merge results with put. When several objects use the same name, the entry written last
 * wins, so each name appears once. listUsages_T covers datasets, streaming endpoints, SQL and
 * search notebooks, managed folders, recipes, scenarios and lambda services, and opens no
 * transaction itself. listUsages_NT covers saved models, knowledge banks with their current
 * version, prompt studios, agent reviews, agent tools, ML tasks with trained models, and model
 * evaluations. It wraps each listing in transactionService.runInTransaction and resolves
 * connections outside those transactions.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.datasets.DatasetConnectionUtils.UsedConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.ModelEvaluationHeader;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionUsagesService {

    private static final DKULogger logger = DKULogger.getLogger("dku.connections");

    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ScenariosDAO scenariosDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private LambdaServicesDAO lambdaServicesDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;

    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private KnowledgeBankManagementService kbMgmtService;

    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;

    /**
     * Loop order decides which UsedConnection object is kept for a shared name. For example, if a
     * dataset and a recipe both use "pg1", the recipe's entry overwrites the dataset's. Failures
     * from the DAOs or from connection resolution propagate to the caller.
     */
    public Map<String, UsedConnection> listUsages_T(
            final AuthCtx authCtx, final String projectKey, boolean allowMissing) throws IOException, DKUSecurityException {
        Map<String, UsedConnection> ret = Maps.newHashMap();

        DatasetConnectionUtils dcu = new DatasetConnectionUtils(allowMissing);
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            for (UsedConnection datasetConnection : dcu.getUsedConnections(authCtx, sd, true)) {
                ret.put(datasetConnection.name, datasetConnection);
            }
        }

        for (StreamingEndpoint se : streamingEndpointsDAO.listUnsafe(projectKey)) {
            for (UsedConnection streamingEndpointConnection : dcu.getUsedConnections(authCtx, se, true)) {
                ret.put(streamingEndpointConnection.name, streamingEndpointConnection);
            }
        }

        for (SQLNotebook notebook : sqlNotebooksDAO.list(projectKey)) {
            // A SQL notebook yields at most one connection, and an empty Optional adds nothing.
            Optional<UsedConnection> sqlNotebookConnection = dcu.getUsedConnection(authCtx, notebook);
            sqlNotebookConnection.ifPresent(usedConnection -> ret.put(usedConnection.name, usedConnection));
        }

        for (SearchNotebook notebook : searchNotebooksDAO.list(projectKey)) {
            // Search notebooks bypass DatasetConnectionUtils. The connection is looked up by name
            // with the caller's auth context, so allowMissing does not reach this lookup, and the
            // type comes from the resolved DSSConnection.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, notebook.connection);
            ret.put(notebook.connection, new UsedConnection(notebook.connection, conn.getType()));
        }

        for (ManagedFolder folder: managedFolderDAO.listUnsafe(projectKey)) {
            for (UsedConnection datasetConnection : dcu.getUsedConnections(authCtx, folder, true)) {
                ret.put(datasetConnection.name, datasetConnection);
            }
        }

        for (SerializedRecipe recipe: recipesDAO.listUnsafe(projectKey)) {
            for (UsedConnection datasetConnection : dcu.getUsedConnections(authCtx, recipe)) {
                ret.put(datasetConnection.name, datasetConnection);
            }
        }

        for (Scenario scenario : scenariosDAO.listUnsafe(projectKey)) {
            for (UsedConnection datasetConnection : dcu.getUsedConnections(authCtx, scenario)) {
                ret.put(datasetConnection.name, datasetConnection);
            }
        }

        for (LambdaService service : lambdaServicesDAO.listUnsafe(projectKey)) {
            for (UsedConnection datasetConnection : dcu.getUsedConnections(authCtx, service)) {
                ret.put(datasetConnection.name, datasetConnection);
            }
        }

        return ret;
    }

    /**
     * Each DAO listing runs in its own short transaction. The _NT resolution calls that follow run
     * after that transaction has returned.
     */
    public Map<String, UsedConnection> listUsages_NT(
            final AuthCtx authCtx, final String projectKey, boolean allowMissing) throws IOException, DKUSecurityException {
        Map<String, UsedConnection> ret = Maps.newHashMap();
        DatasetConnectionUtils dcu = new DatasetConnectionUtils(allowMissing);

        for (SavedModel sm : transactionService.runInTransaction(() -> savedModelsDAO.listUnsafe(projectKey))) {
            for (UsedConnection smConnection: dcu.getUsedConnections_NT(authCtx, sm, true)) {
                ret.put(smConnection.name, smConnection);
            }
        }

        // A knowledge bank contributes connections twice: once from its stored definition and once
        // from the kb.json of its currently used version, which may name different connections.
        for (RetrievableKnowledge kr : transactionService.runInTransaction(() -> retrievableKnowledgeDAO.listUnsafe(projectKey))) {
            for(UsedConnection krConnection: dcu.getUsedConnections_NT(authCtx, kr)) {
                ret.put(krConnection.name, krConnection);
            }

            // Any failure while reading the versioned folder is logged and skipped. The
            // definition's connections added just above remain, and the remaining knowledge banks
            // are still processed.
            try {
                String currentVersion = kbMgmtService.getCurrentlyUsedVersion(kr);

                kbMgmtService.readKnowledgeBankFolder(kr, currentVersion, folder -> {
                    File kbJson = DKUApp.getFile(folder, "kb.json");
                    // A version folder without a kb.json file contributes nothing.
                    if (!kbJson.isFile()) {
                        return;
                    }
                    RetrievableKnowledge versionedRk = JSON.parseFile(kbJson, RetrievableKnowledge.class);
                    for(UsedConnection uc: dcu.getUsedConnections_NT(authCtx, versionedRk)) {
                        ret.put(uc.name, uc);
                    }
                });
            } catch (Exception e) {
                logger.error("Cannot get used connections for current version of kb %s".formatted(kr.getId()), e);
            }
        }

        for (PromptStudio ps : transactionService.runInTransaction(() -> promptStudioDAO.listUnsafe(projectKey))) {
            for (UsedConnection psConnection: dcu.getUsedConnections_NT(authCtx, ps)) {
                ret.put(psConnection.name, psConnection);
            }
        }

        for (AgentReview ar : transactionService.runInTransaction(() -> agentReviewsDAO.listUnsafe(projectKey))) {
            for (UsedConnection arConnection: dcu.getUsedConnections_NT(authCtx, ar)) {
                ret.put(arConnection.name, arConnection);
            }
        }

        for (AgentTool at : transactionService.runInTransaction(() -> agentToolsDAO.list(projectKey))) {
            for (UsedConnection atConnection: dcu.getUsedConnections_NT(authCtx, at)) {
                ret.put(atConnection.name, atConnection);
            }
        }

        // ML tasks are listed per analysis in a separate transaction. listMLTaskModels then runs
        // outside any transaction opened here, and each trained model id is resolved on its own.
        for (AnalysisCoreParams acp : transactionService.runInTransaction(() -> analysisCRUDService.listCoreUnsafe(projectKey, null))) {
            for (MLTask mlTask : transactionService.runInTransaction(() -> analysisCRUDService.listRawMLTasks(projectKey, acp.id))) {
                for (UsedConnection mlTaskConnection: dcu.getUsedConnections_NT(authCtx, mlTask)) {
                    ret.put(mlTaskConnection.name, mlTaskConnection);
                }

                for (FullModelId fmi : analysisCRUDService.listMLTaskModels(projectKey, acp.id, mlTask.id)) {
                    for (UsedConnection trainedMLTaskConnection: dcu.getUsedConnections_NT(authCtx, fmi)) {
                        ret.put(trainedMLTaskConnection.name, trainedMLTaskConnection);
                    }
                }
            }

        }

        for (ModelEvaluationStore modelEvaluationStore : transactionService.runInTransaction(() -> modelEvaluationStoresCRUDService.list(projectKey))) {
            // Connections are taken from each evaluation's ref, not from the store itself.
            for (ModelEvaluationHeader evaluationHeader : modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1)) {
                for (UsedConnection connection : dcu.getUsedConnections_NT(authCtx, evaluationHeader.evaluation.ref)) {
                    ret.put(connection.name, connection);
                }
            }
        }

        return ret;
    }
}
