/*
 * Entry point for diagnosing agent and retrieval-augmented LLM saved models. Each call builds a
 * new GenAISavedModelDiagnosticsCollector bound to the caller's AuthCtx and the injected DAOs and
 * services, then delegates to it. The single-model and bulk methods share no state between calls
 * beyond those injected singletons.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Diagnoses Agent and Retrieval-Augmented LLM saved models.
 */
@Service
public class GenAISavedModelDiagnosticsService {

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    /**
      * Returns diagnostics for the given saved model.
     */
    public InfoMessage.InfoMessages getDiagnostics_NT(
            AuthCtx authCtx,
            String projectKey,
            String savedModelId
    ) {
        return newDiagnosticsCollector(authCtx).getDiagnostics(projectKey, savedModelId);
    }

    /**
      * Returns diagnostics for the given saved models in bulk.
     */
    public Map<String, InfoMessage.InfoMessages> getDiagnosticsForSavedModels_NT(
            AuthCtx authCtx,
            String projectKey,
            List<String> savedModelIds
    ) {
        // The bulk variant keys results by saved model id. All ids are resolved in the one project
        // given by projectKey.
        return newDiagnosticsCollector(authCtx).getDiagnosticsForSavedModels_NT(projectKey, savedModelIds);
    }

    /**
     * A fresh collector per call keeps one caller's AuthCtx from being reused for another caller's
     * request.
     */
    private GenAISavedModelDiagnosticsCollector newDiagnosticsCollector(AuthCtx authCtx) {
        return new GenAISavedModelDiagnosticsCollector(
                authCtx,
                savedModelsDAO,
                agentToolsDAO,
                retrievableKnowledgeDAO,
                connectionsDAO,
                codeEnvResolutionService,
                transactionService,
                projectsService
        );
    }
}
