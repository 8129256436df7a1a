/*
 * Serves HTTP endpoints for building a knowledge bank from a Databricks dataset and for filling
 * the creation form with options. The options are index context, AI search endpoints, existing
 * index names and embedding endpoints. Creation checks WRITE_CONF inside a read transaction,
 * parses the posted JSON into a creation request and turns it into a plan. It then hands the
 * plan's knowledge bank to the shared creation support, along with a callback that creates the
 * index. The four lookup endpoints only resolve the logged-in user through `getAuthenticatedUser`
 * and pass it, with the project key and dataset reference, to the service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.llm.retrieval.DatabricksDatasetCreatedKnowledgeBankService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.DatasetCreatedKnowledgeBankCreationSupport;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DatabricksDatasetCreatedKnowledgeBankController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DatabricksDatasetCreatedKnowledgeBankService databricksDatasetCreatedKnowledgeBankService;

    @Autowired
    private DatasetCreatedKnowledgeBankCreationSupport creationSupport;

    @AuditedCall({"msgType", "knowledge-bank-create-from-databricks-dataset",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/create-from-databricks-dataset", method = RequestMethod.POST)
    @ResponseBody
    public RetrievableKnowledge createFromDatabricksDataset(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam JsonObject requestJson
    ) throws Exception {
        AuthCtx authCtx;
        // The read transaction covers only the user lookup and the WRITE_CONF check. It is closed
        // before the request is parsed or the plan is built.
        try (Transaction transaction = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
            projectsService.checkPerm(request, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The `requestJson` parameter arrives as a Gson `JsonObject`. It is mapped onto the
        // service's `CreationRequest` type before planning.
        DatabricksDatasetCreatedKnowledgeBankService.CreationRequest creationRequest =
                JSON.parse(requestJson, DatabricksDatasetCreatedKnowledgeBankService.CreationRequest.class);
        DatabricksDatasetCreatedKnowledgeBankService.CreationPlan creationPlan =
                databricksDatasetCreatedKnowledgeBankService.buildCreationPlan(authCtx, projectKey, creationRequest);

        // The lambda is not run here. `creationSupport.create` receives it and decides when to
        // call it. It captures the effectively-final `authCtx` and `creationPlan`, while `zone`
        // comes from the request rather than the plan.
        return creationSupport.create(
                request,
                authCtx,
                creationPlan.knowledgeBank,
                creationRequest.zone,
                () -> databricksDatasetCreatedKnowledgeBankService.executeCreateIndex(authCtx, creationPlan)
        );
    }

    @AuditedCall({"msgType", "knowledge-bank-get-databricks-dataset-index-context",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/get-databricks-dataset-index-context", method = RequestMethod.GET)
    @ResponseBody
    public DatabricksDatasetCreatedKnowledgeBankService.DatasetIndexContext getDatabricksDatasetIndexContext(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam String datasetRef
    ) throws Exception {
        // This endpoint makes no project permission check in this controller. The service receives
        // only the user context, the project key and the dataset reference.
        return databricksDatasetCreatedKnowledgeBankService.getDatasetIndexContext(
                getAuthenticatedUser(request),
                projectKey,
                datasetRef
        );
    }

    @AuditedCall({"msgType", "knowledge-bank-get-databricks-dataset-ai-search-endpoints",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/get-databricks-dataset-ai-search-endpoints", method = RequestMethod.GET)
    @ResponseBody
    public List<DatabricksDatasetCreatedKnowledgeBankService.AiSearchEndpointOption> getDatabricksDatasetAiSearchEndpoints(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam String datasetRef
    ) throws Exception {
        return databricksDatasetCreatedKnowledgeBankService.getDatasetAiSearchEndpoints(
                getAuthenticatedUser(request),
                projectKey,
                datasetRef
        );
    }

    @AuditedCall({"msgType", "knowledge-bank-get-databricks-dataset-index-names",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/get-databricks-dataset-index-names", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getDatabricksDatasetIndexNames(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam String datasetRef
    ) throws Exception {
        return databricksDatasetCreatedKnowledgeBankService.getDatasetExistingIndexNames(
                getAuthenticatedUser(request),
                projectKey,
                datasetRef
        );
    }

    @AuditedCall({"msgType", "knowledge-bank-get-databricks-dataset-embedding-endpoints",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/knowledge-bank/get-databricks-dataset-embedding-endpoints", method = RequestMethod.GET)
    @ResponseBody
    public List<DatabricksDatasetCreatedKnowledgeBankService.EmbeddingEndpointOption> getDatabricksDatasetEmbeddingEndpoints(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam String datasetRef
    ) throws Exception {
        return databricksDatasetCreatedKnowledgeBankService.getDatasetEmbeddingEndpoints(
                getAuthenticatedUser(request),
                projectKey,
                datasetRef
        );
    }

    /**
     * This helper opens a read transaction just to look up the mandatory user. Returning from
     * inside try-with-resources still closes the transaction before the caller goes on to the
     * service call.
     */
    private AuthCtx getAuthenticatedUser(HttpServletRequest request) throws Exception {
        try (Transaction transaction = transactionService.beginRead()) {
            return authService.getMandatoryUser(request);
        }
    }
}
