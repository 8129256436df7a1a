/*
 * Exposes HTTP endpoints under /api/external-infras that list or fetch resources on SageMaker,
 * Azure ML, Vertex AI, Databricks and Snowpark. Most handlers follow the same order: open a read
 * transaction, resolve the mandatory user from the request inside it, leave the transaction, then
 * pass the auth context and parameters to ExternalInfrasService and return its FutureResponse. The
 * two region listings take no request and return what SageMakerUtils and VertexAIUtils give.
 * getDatabricksEndpoint calls DatabricksUtils itself and returns the details directly. Every
 * handler that resolves a user is audited with its parameters; the region listings are marked as
 * not needing audit.
 */
package com.daltetra.dip.server.externalinfras;

import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfraRegionDTO;
import com.daltetra.dip.externalinfras.ExternalInfrasService;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksExperiment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.GCPProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExternalInfrasController extends DIPInternalControllerBase {
    /**
     * Used here only to open the short read transactions in which the user is looked up.
     */
    @Autowired
    protected TransactionService transactionService;

    /**
     * getMandatoryUser resolves the calling user from the request; each handler that needs a user
     * does this before any remote call.
     */
    @Autowired
    UIAuthService authService;

    /**
     * Performs the listing calls; the handlers return its FutureResponse results unchanged.
     */
    @Autowired
    protected ExternalInfrasService externalInfrasService;

    @Autowired
    ConnectionsService connectionsService;

    /**
     * The audit entry records region and connection. Project and connection are optional, and
     * region is required.
     */
    @AuditedCall({"msgType", "externalinfras-list-sagemaker-endpoints", "region", "${region}", "connection", "${connection}"})
    @RequestMapping("/api/external-infras/list-sagemaker-endpoints")
    public @ResponseBody FutureResponse<List<ExternalInfraEndpoint>> listSageMakerEndpoints(HttpServletRequest request, @RequestParam(required=false) String project, @RequestParam String region, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx authCtx;
        // The try-with-resources closes the transaction before the service call, so the remote
        // listing runs outside it. authCtx is declared before the block so it is still in scope
        // afterwards.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listSageMakerEndpointSummaries(authCtx, project, region, connection);
    }

    /**
     * Needs no user or request, so no transaction is opened, and the call is not audited.
     */
    @AuditNotNeeded
    @RequestMapping("/api/external-infras/list-sagemaker-regions")
    public @ResponseBody List<ExternalInfraRegionDTO> listSageMakerRegions() {
        return SageMakerUtils.getSageMakerRegions_NT();
    }

    /**
     * Like the SageMaker region listing, this needs no user, transaction or audit.
     */
    @AuditNotNeeded
    @RequestMapping("/api/external-infras/list-vertexai-regions")
    public @ResponseBody List<ExternalInfraRegionDTO> listVertexAIRegions() {
        return VertexAIUtils.getVertexAIRegions_NT();
    }

    /**
     * Workspace, resource group and subscription are required; project and connection are
     * optional.
     */
    @AuditedCall({"msgType", "externalinfras-list-azureml-endpoints", "project", "${project}",
            "workspace", "${workspace}", "resourceGroup", "${resourceGroup}",
            "subscription", "${subscription}", "connection", "${connection}"})
    @RequestMapping("/api/external-infras/list-azureml-endpoints")
    public @ResponseBody FutureResponse<List<ExternalInfraEndpoint>> listAzureMLEndpoints(HttpServletRequest request,
                                                                                          @RequestParam(required=false) String project,
                                                                                          @RequestParam String workspace,
                                                                                          @RequestParam String resourceGroup,
                                                                                          @RequestParam String subscription,
                                                                                          @RequestParam(required=false) String connection) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        // The service takes connection before project, unlike the order of the request parameters.
        return externalInfrasService.listAzureMLEndpoints(authCtx, connection, project, workspace, resourceGroup, subscription);
    }

    /**
     * Connection is optional and is forwarded to the service as given.
     */
    @AuditedCall({"msgType", "externalinfras-list-vertexai-projects", "connection", "${connection}"})
    @RequestMapping("/api/external-infras/list-vertexai-projects")
    public @ResponseBody FutureResponse<List<GCPProject>> listVertexAIProjects(HttpServletRequest request, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listVertexAIProjects(authCtx, connection);
    }

    /**
     * This is the only handler restricted to GET; the others carry no method on their mapping, so
     * Spring matches any HTTP method.
     */
    @AuditedCall({"msgType", "externalinfras-get-vertexai-project", "projectId", "${projectId}", "connection", "${connection}"})
    @RequestMapping(value="/api/external-infras/get-vertexai-project", method = RequestMethod.GET)
    public @ResponseBody FutureResponse<GCPProject> getVertexAIProject(HttpServletRequest request, @RequestParam String projectId, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.getVertexAIProject(authCtx, projectId, connection);
    }

    /**
     * Unlike the SageMaker listing, project is required here.
     */
    @AuditedCall({"msgType", "externalinfras-list-vertexai-endpoints", "project", "${project}", "region", "${region}", "connection", "${connection}"})
    @RequestMapping("/api/external-infras/list-vertexai-endpoints")
    public @ResponseBody FutureResponse<List<ExternalInfraEndpoint>> listVertexAIEndpoints(HttpServletRequest request, @RequestParam String project, @RequestParam String region, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listVertexAIEndpoints(authCtx, project, region, connection);
    }


    // Databricks

    @AuditedCall({"msgType", "externalinfras-list-databricks-registered-models", "connectionName", "${connectionName}", "useUnityCatalog", "${useUnityCatalog}"})
    @RequestMapping("/api/external-infras/list-databricks-registered-models")
    public @ResponseBody FutureResponse<List<DatabricksRegisteredModel>> listDatabricksRegisteredModels(HttpServletRequest request, @RequestParam String connectionName, @RequestParam(defaultValue = "false") boolean useUnityCatalog) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listDatabricksRegisteredModels(authCtx, connectionName, useUnityCatalog);
    }

    /**
     * Both connection and model name are required; useUnityCatalog defaults to false.
     */
    @AuditedCall({"msgType", "externalinfras-list-databricks-model-versions", "connectionName", "${connectionName}", "modelName", "${modelName}", "useUnityCatalog", "${useUnityCatalog}"})
    @RequestMapping("/api/external-infras/list-databricks-model-versions")
    public @ResponseBody FutureResponse<List<DatabricksRegisteredModelVersion>> listDatabricksRegisteredModelVersions(HttpServletRequest request, @RequestParam(required = true) String connectionName, @RequestParam(required = true) String modelName, @RequestParam(defaultValue = "false") boolean useUnityCatalog) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listDatabricksRegisteredModelVersions(authCtx, connectionName, modelName, useUnityCatalog);
    }

    /**
     * Project is recorded in the audit entry, but the service receives only the user and
     * connectionName.
     */
    @AuditedCall({"msgType", "externalinfras-list-databricks-endpoints", "project", "${project}", "connection", "${connectionName}"})
    @RequestMapping("/api/external-infras/list-databricks-endpoints")
    public @ResponseBody FutureResponse<List<ExternalInfraEndpoint>> listDatabricksEndpoints(HttpServletRequest request, @RequestParam(required=false) String project, @RequestParam(required = true) String connectionName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listDatabricksEndpoints(authCtx, connectionName);
    }

    /**
     * Lists experiments for the given Databricks connection.
     */
    @AuditedCall({"msgType", "externalinfras-list-databricks-experiments", "connection", "${connectionName}"})
    @RequestMapping("/api/external-infras/list-databricks-experiments")
    public @ResponseBody FutureResponse<List<DatabricksExperiment>> listDatabricksExperiments(HttpServletRequest request, @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listDatabricksExperiments(authCtx, connectionName);
    }


    /**
     * Uses the deployer's infra connect and socket timeouts and returns the details directly
     * rather than as a FutureResponse. Its audit entry uses the same message type as the endpoint
     * listing.
     */
    @AuditedCall({"msgType", "externalinfras-list-databricks-endpoints", "connection", "${connectionName}"})
    @RequestMapping("/api/external-infras/get-databricks-endpoint")
    public @ResponseBody DatabricksServingEndpointDetails getDatabricksEndpoint(HttpServletRequest request, @RequestParam(required = true) String connectionName, @RequestParam(required = true) String endpointName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return DatabricksUtils.getEndpoint(authCtx, connectionName, endpointName, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
    }


    // Snowflake

    @AuditedCall({"msgType", "externalinfras-list-snowpark-endpoints", "database", "${database}",
            "schema", "${schema}", "connection", "${connectionName}"})
    @RequestMapping("/api/external-infras/list-snowpark-endpoints")
    public @ResponseBody FutureResponse<List<ExternalInfraEndpoint>> listSnowparkEndpoints(HttpServletRequest request,
                                                                                      @RequestParam(required = true) String database,
                                                                                      @RequestParam(required = true) String schema,
                                                                                      @RequestParam(required = true) String connectionName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(request);
        }
        return externalInfrasService.listSnowparkEndpoints(authCtx, connectionName, database, schema);
    }
}
