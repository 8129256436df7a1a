/*
 * Serves the internal deployer-client HTTP calls: light-status lists of published projects,
 * published API services and both kinds of deployments, the heavy status of one API deployment,
 * endpoint monitoring, and a merged endpoint list. Each handler does the same steps in order. It
 * loads the general settings, calls check() on the deployer client settings, and resolves the
 * mandatory user inside a short read transaction. It then switches on the deployer ref mode.
 * DISABLED throws. LOCAL calls the in-process service with the user. REMOTE opens a proxy client
 * built from the ref and the user, forwards the call, and closes the client when the try block
 * exits.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.deployments.QueryableEndpoint;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.openapi.OpenAPIHelper;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.io.swagger.models.Operation;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class InternalDeployerController extends DIPInternalControllerBase {

    /**
     * Used only to open the read transaction that wraps the user lookup in each handler; no
     * handler keeps a transaction open during the LOCAL or REMOTE call.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private ProjectDeploymentsService projectDeploymentsService;
    @Autowired private APIServiceDeploymentsService apiServiceDeploymentsService;


    @AuditedCall({"msgType", "list-published-projects"})
    @RequestMapping("/api/project-deployer/client/published-projects/list-light-status")
    @ResponseBody
    public List<? extends AbstractPublishedItemLightStatus> listPublishedProjectLightStatus(
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The settings are fetched before and outside the transaction below, and check() runs
        // before the user is resolved. Whatever check() raises is therefore reported ahead of an
        // authentication failure.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        // The transaction closes as soon as the user is known. The service or proxy call below
        // runs with no transaction opened by this method.
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        // Any mode other than the three handled ones falls to default and is reported with its
        // value in the message.
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                return publishedProjectsService.listLightStatusUnsafe_NT_Check(user);

            case REMOTE:
                // A new proxy is built for every request from the ref and the calling user. It is
                // closed by try-with-resources after the remote list is returned.
                try(ProjectDeployerClientProxyUser client = new ProjectDeployerClientProxyUser(ref, user)) {
                    return client.listPublishedProjectLightStatus();
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Same flow as the published-projects list, but LOCAL goes to publishedAPIServicesService and
     * REMOTE uses an APIDeployerClientProxyUser.
     */
    @AuditedCall({"msgType", "list-published-services"})
    @RequestMapping("/api/api-deployer/client/published-api-services/list-light-status")
    @ResponseBody
    public List<? extends AbstractPublishedItemLightStatus> listPublishedServiceLightStatus(
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                return publishedAPIServicesService.listLightStatusUnsafe_NT_Check(user);

            case REMOTE:
                try(APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return client.listPublishedServiceLightStatus();
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Same flow again for project deployments: LOCAL uses projectDeploymentsService and REMOTE
     * uses the project-deployer proxy's deployment list.
     */
    @AuditedCall({"msgType", "list-project-deployments"})
    @RequestMapping("/api/project-deployer/client/deployments/list-light-status")
    @ResponseBody
    public List<? extends AbstractDeploymentLightStatus> listProjectDeploymentLightStatus(
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                return projectDeploymentsService.listLightStatusUnsafe_NT_Check(user);

            case REMOTE:
                try(ProjectDeployerClientProxyUser client = new ProjectDeployerClientProxyUser(ref, user)) {
                    return client.listDeploymentLightStatus();
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * API-service counterpart of the project deployments list. LOCAL uses
     * apiServiceDeploymentsService and REMOTE uses the API-deployer proxy.
     */
    @AuditedCall({"msgType", "list-api-deployments"})
    @RequestMapping("/api/api-deployer/client/deployments/list-light-status")
    @ResponseBody
    public List<? extends AbstractDeploymentLightStatus> listApiDeploymentLightStatus(
            HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                return apiServiceDeploymentsService.listLightStatusUnsafe_NT_Check(user);

            case REMOTE:
                try(APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return client.listDeploymentLightStatus();
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Returns the detailed status of one API deployment. The audit entry records the deploymentId
     * request parameter alongside the message type.
     */
    @AuditedCall({"msgType", "published-service-get-heavy-status", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/client/deployments/status")
    @ResponseBody
    public APIServiceDeploymentHeavyStatus getApiServiceDeploymentHeavyStatus(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deploymentId) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                // The LOCAL call passes true as a third argument that the REMOTE call has no
                // counterpart for; the proxy receives only the deployment id.
                return apiServiceDeploymentsService.getHeavyStatus_Unsafe_NT_Check(user, deploymentId, true);

            case REMOTE:
                try(APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return client.getDeploymentHeavyStatus(deploymentId);
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Builds one list from two sources. The first is the endpoints the user can query through the
     * deployer, marked usable. The second is the endpoints of the remaining deployments' deployed
     * packages, marked not usable. The combined list is then sorted.
     */
    @AuditedCall({"msgType", "list-api-deployments"})
    @RequestMapping("/api/api-deployer/client/endpoints/list")
    @ResponseBody
    public List<Endpoint> listEndpoints(HttpServletRequest req) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        List<Endpoint> ret = new ArrayList<>();

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        List<QueryableEndpoint> queryableEndpoints;
        // Unlike the other handlers, LOCAL and REMOTE only assign here and break, because the
        // result is converted below instead of returned.
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                queryableEndpoints = apiServiceDeploymentsService.listEndpointsQueryableThroughDeployer_Check(user);
                break;

            case REMOTE:
                try(APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    queryableEndpoints = client.listEndpointsQueryableThroughDeployer();
                }
                break;

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }

        // Each queryable endpoint is copied field by field, with hasUsePermission forced to true
        // and its description and documentation flag taken from the source.
        queryableEndpoints.forEach(endpoint -> {
            Endpoint queryableEndpoint = new Endpoint();
            queryableEndpoint.type = endpoint.type;
            queryableEndpoint.deploymentId = endpoint.deploymentId;
            queryableEndpoint.endpointId = endpoint.endpointId;
            queryableEndpoint.infrastructureId = endpoint.infrastructureId;
            queryableEndpoint.hasUsePermission = true;
            queryableEndpoint.description = endpoint.description;
            queryableEndpoint.hasOpenAPIDocumentation = endpoint.hasOpenAPIDocumentation;
            ret.add(queryableEndpoint);
        });

        // Holds the ids of deployments that have at least one queryable endpoint. The loop below
        // skips those deployments entirely, so none of their other endpoints appear as
        // non-queryable entries.
        final Set<String> queryableDeploymentIds = queryableEndpoints.stream()
                .map(queryableEndpoint -> queryableEndpoint.deploymentId)
                .collect(Collectors.toSet());

        List<? extends AbstractDeploymentLightStatus> deployments;
        // This second lookup needs no DISABLED case, since that mode already threw in the first
        // switch. In REMOTE mode it opens a second proxy client.
        switch (ref.mode) {
            case LOCAL:
                deployments = apiServiceDeploymentsService.listLightStatusUnsafe_NT_Check(user);
                break;

            case REMOTE:
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    deployments = client.listDeploymentLightStatus();
                }
                break;

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }

        for (AbstractDeploymentLightStatus deployment : deployments) {
            if (queryableDeploymentIds.contains(deployment.deploymentBasicInfo.id)) {
                // already added in queryableEndpoints
                continue;
            }
            // Databricks deployments contribute no endpoints to the list.
            if (deployment.deploymentBasicInfo instanceof AbstractDeploymentBasicInfo.DatabricksDeploymentBasicInfo) {
                continue;
            }

            // The cast expects every remaining deployment's basic info to be an API-service kind.
            AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo deploymentBasicInfo = (AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) deployment.deploymentBasicInfo;
            // Only the first generations-mapping entry is read, so the mapping must hold at least
            // one entry. Its generation selects the package below.
            String deployedGeneration = ((GenerationsMapping.MappingEntry) deploymentBasicInfo.generationsMapping.getEntries().get(0)).generation;

            // Picks the first package whose id equals the deployed generation, or null when none
            // matches. For example, with generation "g2" and packages "g1" and "g2", the "g2"
            // package is chosen.
            @Nullable PublishedApiServicePackageInfo publishedPackageInfo = (PublishedApiServicePackageInfo) deployment.packages.stream()
                    .filter(packageInfo -> packageInfo.id.equals(deployedGeneration))
                    .findFirst()
                    .orElse(null);

            // A deployment whose deployed generation has no matching package adds no endpoints.
            if (publishedPackageInfo == null) {
                continue;
            }

            // Every endpoint of the matched package becomes a non-queryable entry, using the
            // deployment and infrastructure ids from the light status.
            publishedPackageInfo.endpoints.forEach(endpoint -> {
                Endpoint nonQueryableEndpoint = new Endpoint();
                nonQueryableEndpoint.type = endpoint.type;
                nonQueryableEndpoint.deploymentId = deployment.deploymentBasicInfo.id;
                nonQueryableEndpoint.endpointId = endpoint.id;
                nonQueryableEndpoint.infrastructureId = deployment.infraBasicInfo.id;
                nonQueryableEndpoint.hasUsePermission = false;

                try {
                    // The package's OpenAPI document is parsed again for each endpoint. When no
                    // operation matches the endpoint id and type, the default description and a
                    // false documentation flag remain.
                    if (publishedPackageInfo.hasOpenAPIDoc) {
                        Swagger swagger = OpenAPIHelper.getSwagger(publishedPackageInfo.openAPIDocContent);
                        @Nullable Operation endpointOperation = OpenAPIHelper.getEndpointOperation(swagger, endpoint.id, endpoint.type);
                        if (endpointOperation != null) {
                            nonQueryableEndpoint.hasOpenAPIDocumentation = true;
                            nonQueryableEndpoint.description = endpointOperation.getDescription();
                        }
                    }
                } catch (Exception e){
                    // Any parse or lookup failure is logged at info level only. The endpoint is
                    // still added below with its default description.
                    logger.info("Could not parse the openAPI documentation for endpoint %s of deployment %s, skipping".formatted(nonQueryableEndpoint.endpointId, nonQueryableEndpoint.deploymentId));
                }
                ret.add(nonQueryableEndpoint);
            });
        }

        // reversed() flips only the two boolean keys, so true sorts before false while the id keys
        // stay ascending. For example: A (usable, undocumented, "d2"), B (not usable, documented,
        // "d1"), C (usable, documented, "d3") sort as C, A, B.
        return ret.stream()
                // sort by: queryable endpoints first, and if tie then documented first, and if then deploymentId ascending, and if then endpointId ascending
                .sorted(Comparator.comparing(Endpoint::hasUsePermission).thenComparing(Endpoint::hasOpenAPIDocumentation).reversed().thenComparing(Endpoint::getDeploymentId).thenComparing(Endpoint::getEndpointId))
                .collect(Collectors.toList());
    }

    /**
     * Response item of the merged endpoint list. Its getters exist so the sort comparator can use
     * method references.
     */
    private static class Endpoint {
        public LambdaEndpointConfig.EndpointType type;
        public String deploymentId;
        public String endpointId;
        public String infrastructureId;
        /**
         * Kept for non-queryable endpoints without a matching OpenAPI operation. Queryable entries
         * overwrite it with their own description.
         */
        public String description = "No OpenAPI documentation";

        public boolean hasOpenAPIDocumentation;
        public boolean hasUsePermission;

        public String getDeploymentId() {
            return deploymentId;
        }
        public String getEndpointId() {
            return endpointId;
        }
        public boolean hasOpenAPIDocumentation() {
            return hasOpenAPIDocumentation;
        }

        public boolean hasUsePermission() {
            return hasUsePermission;
        }
    }

    @AuditedCall({"msgType", "api-services-monitoring"})
    @RequestMapping("/api/api-deployer/client/api-services/monitoring")
    @ResponseBody
    public APIServiceEndpointMonitoring getServiceEndpointMonitoring(
            HttpServletRequest req, HttpServletResponse resp, String apiServiceId, String endpointId) throws Exception {

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        AuthCtx user;
        try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");

            case LOCAL:
                return publishedAPIServicesService.getServiceEndpointMonitoring_NT(apiServiceId, endpointId, user);

            case REMOTE:
                try(APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return client.getServiceEndpointMonitoring(apiServiceId, endpointId);
                }

            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }
}
