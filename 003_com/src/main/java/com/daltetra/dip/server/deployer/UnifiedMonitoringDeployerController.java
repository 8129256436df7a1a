/*
 * Spring MVC controller that serves the deployer's unified monitoring HTTP API. It lists and
 * fetches monitored project deployments and API endpoints, returns their activity metrics, manages
 * settings and alert configurations, lists endpoints on external ML infrastructures, triggers
 * test-only recomputations, and lists, shows or downloads the monitoring logs. Every handler opens
 * a read transaction through transactionService.beginRead and resolves the caller inside it. The
 * settings, alert and external-endpoint actions also call permissionsService.checkAdmin in that
 * block. Most handlers then call their service after the try block has closed the transaction. The
 * log handlers and getRemoteDesignNodesUrls do their work inside it. The only shared state is the
 * injected services and a static logger.
 */
package com.daltetra.dip.server.deployer;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UnifiedMonitoringApiRunAsUserLoginDTO;
import com.daltetra.dip.dao.UnifiedMonitoringBatchIntervalsDTO;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointDeploymentActivityAndSystemMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.DeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ExternalApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ManagedApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.MetricsAggregation;
import com.daltetra.dip.deployer.apideployer.monitoring.ScopeAndEndpoint;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfrasService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerCRUDService;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerComputationService;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerService;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertCRUDService;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertConfig;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertWithRunsInfo;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertingService;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.logs.UnifiedMonitoringLogsService;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Period;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handler paths below are relative to the class mapping. For example, "/projects/list" is served
 * at /api/unified-monitoring/deployer/projects/list.
 */
@Controller
@RequestMapping("/api/unified-monitoring/deployer")
public class UnifiedMonitoringDeployerController extends DIPInternalControllerBase {
    /**
     * Used only by the two test-only compute endpoints, computeMonitoredProjects and
     * computeMonitoredManagedApiEndpoints.
     */
    @Autowired
    UnifiedMonitoringDeployerComputationService unifiedMonitoringDeployerComputationService;

    /**
     * Backs the test-only managed endpoint listing and the deletion of a monitored external API
     * endpoint.
     */
    @Autowired
    UnifiedMonitoringDeployerCRUDService unifiedMonitoringDeployerCRUDService;

    /**
     * Used only by the two POST activity-metrics endpoints, for managed and external endpoints.
     */
    @Autowired
    ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    /**
     * Used only by listMonitoredManagedApiEndpoints to enumerate the API service deployments
     * visible to the caller.
     */
    @Autowired
    APIServiceDeploymentsService apiServiceDeploymentsService;

    /**
     * Every handler opens a read transaction from this service before resolving the caller.
     */
    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;

    @Autowired
    UnifiedMonitoringLogsService unifiedMonitoringLogsService;

    /**
     * Supplies checkAdmin. When it throws, the handler stops before the service call that follows
     * its transaction block.
     */
    @Autowired
    PermissionsService permissionsService;

    /**
     * Read directly, rather than through unifiedMonitoringSettingsService, by the external
     * endpoint listings (getUnsafe) and the managed endpoint listing (read).
     */
    @Autowired
    UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

    /**
     * Main delegate for project deployment and API endpoint reads; each call receives the resolved
     * caller.
     */
    @Autowired
    UnifiedMonitoringDeployerService unifiedMonitoringDeployerService;

    /**
     * Backs the five external-infrastructure listings, each of which returns a FutureResponse.
     */
    @Autowired
    ExternalInfrasService externalInfrasService;

    @Autowired
    UnifiedMonitoringAlertingService unifiedMonitoringAlertingService;

    @Autowired
    UnifiedMonitoringAlertCRUDService unifiedMonitoringAlertCRUDService;

    /**
     * Read only by getRemoteDesignNodesUrls to decide which source of node URLs to use.
     */
    @Autowired
    NodesDirectoryService nodesDirectoryService;

    /**
     * Get all data about all the monitored project deployments
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-deployed-projects-list" })
    @RequestMapping(value = "/projects/list", method = RequestMethod.GET)
    @ResponseBody
    public List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(HttpServletRequest req) throws Exception {
        // The caller is declared outside the try so it stays usable after the read transaction
        // closes.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // No admin check is made here; any caller resolved by getMandatoryUser reaches the
        // service, which receives that user.
        return unifiedMonitoringDeployerService.listMonitoredProjectDeployments(user);
    }

    /**
     * Get all data about a given monitored project deployment
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-deployed-projects-get" })
    @RequestMapping(value = "/projects/get", method = RequestMethod.GET)
    @ResponseBody
    public AbstractMonitoredProjectDeployment getMonitoredProjectDeployment(HttpServletRequest req,
                                                                            @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        return unifiedMonitoringDeployerService.getMonitoredProjectDeployment(user, deploymentId);
    }

    /**
     * Get all data about all the monitored api endpoints
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-api-endpoints-list" })
    @RequestMapping(value = "/api-endpoints/list", method = RequestMethod.GET)
    @ResponseBody
    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(HttpServletRequest req) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // The second argument is always true on this route. Its effect is decided inside the
        // service.
        return unifiedMonitoringDeployerService.listMonitoredApiEndpoints(user, true);
    }

    /**
     * Get all data about a monitored managed api endpoint of a deployment
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-api-endpoints-get" })
    @RequestMapping(value = "/api-endpoints/get", method = RequestMethod.GET)
    @ResponseBody
    public MonitoredManagedApiEndpoint getMonitoredManagedApiEndpoint(HttpServletRequest req,
                                                                   String deploymentId,
                                                                   String endpointId) throws Exception {
        // deploymentId and endpointId carry no @RequestParam annotation. Spring still binds such
        // simple-typed arguments from request parameters of the same name, but treats them as
        // optional, so a missing one reaches the service as null.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        return unifiedMonitoringDeployerService.getMonitoredManagedApiEndpoint(user, deploymentId, endpointId);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-managed-api-endpoint-get-activity-metrics" })
    @RequestMapping(value = "/managed-api-endpoints/activity-metrics", method = RequestMethod.POST)
    @ResponseBody
    public List<ManagedApiEndpointUnifiedMonitoringActivityMetrics> getManagedActivityMetrics(HttpServletRequest req,
                                                                                              @RequestParam List<DeploymentAndEndpoint> endpoints) throws DKUSecurityException, IOException {
        // The endpoints list is received as a single request parameter. It is passed on as is
        // after the caller has been resolved.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The metrics call comes after the try block, so it runs once the read transaction is
        // closed.
        return apiEndpointActivityMonitoringService.getManagedActivityMetricsCounts_NT(user, endpoints);
    }

    /**
     * Besides the message type, the audit record carries the four request parameters through
     * ${...} placeholders named after the method parameters.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-api-endpoint-deployment-get-activity-and-system-metrics",
            "deploymentId", "${deploymentId}",
            "endpointId", "${endpointId}",
            "period", "${period}",
            "metricsAggregation", "${metricsAggregation}"
    })
    @RequestMapping(value = "/endpoint-deployments/activity-and-system-metrics", method = RequestMethod.GET)
    @ResponseBody
    public List<ApiEndpointDeploymentActivityAndSystemMetrics> getActivityAndSystemMetrics(HttpServletRequest req,
                                                                                           @RequestParam String deploymentId,
                                                                                           @RequestParam String endpointId,
                                                                                           @RequestParam Period period,
                                                                                           @RequestParam MetricsAggregation metricsAggregation) throws IOException, UnauthorizedException {
        // Like the other read endpoints, this needs an authenticated caller but no admin rights.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The user, deployment, endpoint, period and aggregation are forwarded unchanged. The
        // service decides which metrics the caller may see.
        return unifiedMonitoringDeployerService.getApiEndpointDeploymentActivityAndSystemMetrics(user, deploymentId, endpointId, period, metricsAggregation);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoints-get-activity-metrics" })
    @RequestMapping(value = "/external-api-endpoints/activity-metrics", method = RequestMethod.POST)
    @ResponseBody
    public List<ExternalApiEndpointUnifiedMonitoringActivityMetrics> getExternalActivityMetrics(HttpServletRequest req,
                                                                                                @RequestParam List<ScopeAndEndpoint> endpoints) throws DKUSecurityException, IOException {
        // Mirrors getManagedActivityMetrics, but endpoints are identified by scope and endpoint
        // name instead of by deployment and endpoint.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        return apiEndpointActivityMonitoringService.getExternalActivityMetricsCounts_NT(user, endpoints);
    }


    // ****************************
    // Unified Monitoring Configuration-related actions
    // ****************************

    /**
     * Update the Unified Monitoring settings
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-settings-update"})
    @RequestMapping(value = "/settings/update", method = RequestMethod.POST)
    @ResponseBody
    public void updateSettings(HttpServletRequest req, @RequestParam UnifiedMonitoringSettings newUnifiedMonitoringSettings) throws Exception {
        // Settings changes need an administrator. The check sits in the same transaction as user
        // resolution, so a non-admin caller fails before the save runs.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        // The save happens outside the read transaction opened above. The user is passed along
        // with the new settings.
        unifiedMonitoringSettingsService.save(user, newUnifiedMonitoringSettings);
    }

    /**
     * Create a Unified Monitoring alert configuration
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-create-alert"})
    @RequestMapping(value = "/alert/create", method = RequestMethod.POST)
    @ResponseBody
    public void createAlertConfig(HttpServletRequest req, @RequestParam UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        // Same admin gate as updateSettings; the alert configuration is only created once
        // checkAdmin has passed.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        // The creating user goes to the CRUD service with the configuration taken from the
        // request.
        unifiedMonitoringAlertCRUDService.createAlertConfig(user, alertConfig);
    }

    /**
     * Edit a Unified Monitoring alert configuration
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-edit-alert"})
    @RequestMapping(value = "/alert/edit", method = RequestMethod.POST)
    @ResponseBody
    public void editAlert(HttpServletRequest req, @RequestParam UnifiedMonitoringAlertConfig alertConfig) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        // Editing follows the same admin-then-delegate order as creation, with the same user and
        // configuration arguments.
        unifiedMonitoringAlertCRUDService.editAlertConfig(user, alertConfig);
    }

    /**
     * List Unified Monitoring alert configurations with their runs info
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-alert-list"})
    @RequestMapping(value = "/alert/list", method = RequestMethod.GET)
    @ResponseBody
    public List<UnifiedMonitoringAlertWithRunsInfo> listAlertsWithRunsInfo(HttpServletRequest req) throws Exception {
        // The user is kept local to the try block because the listing call below takes no user. It
        // is resolved only so the admin check can run.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        // Returns every alert configuration with its runs info, with no per-user filtering in this
        // method.
        return unifiedMonitoringAlertCRUDService.listAlertsWithRunsInfo();
    }

    /**
     * Delete existing Unified Monitoring alert configurations
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-alert-remove"})
    @RequestMapping(value = "/alert/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteAlertConfigs(HttpServletRequest req, @RequestParam List<String> alertIds) throws Exception {
        // Deletion is admin-only. The whole id list goes to the service in one call.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        unifiedMonitoringAlertCRUDService.deleteAlertConfigs(user, alertIds);
    }

    /**
     * Activate/Deactivate existing Unified Monitoring alert configurations
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-alert-activate"})
    @RequestMapping(value = "/alert/activate", method = RequestMethod.POST)
    @ResponseBody
    public void activateAlerts(HttpServletRequest req, @RequestParam List<String> alertIds, @RequestParam boolean isActive) throws Exception {
        // One flag applies to every listed alert. For example, alertIds ["a1", "a2"] with isActive
        // false deactivates both in one call.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        unifiedMonitoringAlertCRUDService.activateAlertConfigs(user, alertIds, isActive);
    }

    /**
     * Get the Unified Monitoring settings
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-settings"})
    @RequestMapping(value = "/settings/get", method = RequestMethod.GET)
    @ResponseBody
    public UnifiedMonitoringSettings getSettings(HttpServletRequest req) throws Exception {
        // Reading the settings is as restricted as changing them: the caller must be an
        // administrator.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        return unifiedMonitoringSettingsService.get();
    }

    /**
     * Get the login of the user the Unified Monitoring API calls run as
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-api-run-as-user-login"})
    @RequestMapping(value = "/settings/api-run-as-user-login", method = RequestMethod.GET)
    @ResponseBody
    public UnifiedMonitoringApiRunAsUserLoginDTO getApiRunAsUserLogin(HttpServletRequest req) throws Exception {
        // The resolved user is discarded. The call only rejects requests without an authenticated
        // user, and no admin check follows.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // Reads the settings after the transaction has closed and takes only the run-as login. The
        // value is wrapped unchanged, so an unset login reaches the client as is.
        String apiRunAsUserLogin = unifiedMonitoringSettingsService.get().apiRunAsUserLogin;
        return new UnifiedMonitoringApiRunAsUserLoginDTO(apiRunAsUserLogin);
    }

    /**
     * Get the Unified Monitoring batch intervals information.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-batch-intervals"}) @RequestMapping(value = "/settings/batch-intervals", method = RequestMethod.GET)
    @ResponseBody
    public UnifiedMonitoringBatchIntervalsDTO getBatchIntervals(HttpServletRequest req) throws Exception {
        // Same authentication-only gate as getApiRunAsUserLogin. The DTO is built entirely by the
        // settings service.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return unifiedMonitoringSettingsService.getBatchIntervalsDto();
    }

    /**
     * Get all remote design nodes urls, from the nodes directory when it is enabled, otherwise from the general settings.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-settings-remote-design-nodes-urls"})
    @RequestMapping(value = "/settings/remote-design-nodes-urls", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, List<String>> getRemoteDesignNodesUrls(HttpServletRequest req) throws Exception {
        // The response shape depends on the branch taken. An enabled nodes directory yields the
        // keys internalUrls and externalUrls; otherwise only a urls key is present, so clients
        // must handle both.
        Map<String, List<String>> response = new HashMap<>();

        // The returns happen inside the try, so both settings reads and the stream mapping run
        // while the read transaction is open.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            // The general settings are read before the branch even though only the
            // disabled-directory path uses them.
            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            NodesDirectory nodesDirectory = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();

            if (nodesDirectory.enabled) {
                // Both lists follow the order of nodesDirectory.nodes and have its length. For
                // example, nodes A(url a, externalUrl x) and B(url b, externalUrl y) give
                // internalUrls [a, b] and externalUrls [x, y]. Collectors.toList keeps null
                // entries, so a node without an external URL yields a null in that position.
                response.put("internalUrls", nodesDirectory.nodes.stream().map(n-> n.url).collect(Collectors.toList()));
                response.put("externalUrls", nodesDirectory.nodes.stream().map(n-> n.externalUrl).collect(Collectors.toList()));
                return response;
            }

            // Used when the nodes directory is disabled: each remote design node credential
            // contributes its url, in stored order.
            response.put("urls", generalSettings.remoteDesignNodeCreds.stream().map(n-> n.url).collect(Collectors.toList()));
            return response;
        }
    }

    // ****************************
    // External Api Endpoints Monitoring-related actions
    // ****************************
    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-delete"})
    @RequestMapping(value = "/external-api-endpoints/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteMonitoredExternalApiEndpoint(HttpServletRequest req, @RequestParam String externalEndpointsScopeName,
                                                   @RequestParam String endpointName) throws Exception {
        // The admin check is the only use of the caller. The delete below is identified by scope
        // name and endpoint name alone.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }

        unifiedMonitoringDeployerCRUDService.deleteMonitoredExternalApiEndpoint(externalEndpointsScopeName, endpointName);
    }

    /**
     * This mapping sets no HTTP method, so Spring routes any method on this path here, as it does
     * for the AzureML, Vertex AI and Databricks listings. Snowpark is limited to GET.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-list-sagemaker-endpoints",
            "region", "${region}",
            "connection", "${connection}"
    })
    @RequestMapping("/external-api-endpoints/list-sagemaker-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listSageMakerEndpoints(HttpServletRequest req,
                                                                              @RequestParam(required = false) String project,
                                                                              @RequestParam String region,
                                                                              @RequestParam(required = false) String connection) throws Exception {
        // The listing runs as the user configured in the unified monitoring settings, not as the
        // requesting administrator. The requester only has to pass checkAdmin.
        AuthCtx umUser;

        // Check permissions and resolve the run-as user
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            // The run-as user is resolved inside the read transaction together with the permission
            // check.
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            // The log line appears only when a run-as login is set. A blank login logs nothing,
            // and umUser is whatever getAPIRunAsUser returns for that case.
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin))
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
        }

        // The FutureResponse is requested after the transaction has closed, with project and
        // connection possibly null since both are optional.
        return externalInfrasService.listSageMakerEndpointSummaries(umUser, project, region, connection);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-list-azureml-endpoints",
            "project", "${project}",
            "workspace", "${workspace}",
            "resourceGroup", "${resourceGroup}",
            "subscription", "${subscription}",
            "connection", "${connection}"
    })
    @RequestMapping("/external-api-endpoints/list-azureml-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listAzureMLEndpoints(HttpServletRequest req,
                                                                            @RequestParam(required = false) String project,
                                                                            @RequestParam String workspace,
                                                                            @RequestParam String resourceGroup,
                                                                            @RequestParam String subscription,
                                                                            @RequestParam(required = false) String connection) throws Exception {
        // Same flow as listSageMakerEndpoints: admin check, then resolve the configured run-as
        // user from the settings DAO.
        AuthCtx umUser;

        // Check permissions and resolve the run-as user
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin))
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
        }

        // connection is passed second, before project, unlike the SageMaker and Vertex AI calls.
        // The order must match the service signature because all these arguments are Strings and a
        // swap would still compile.
        return externalInfrasService.listAzureMLEndpoints(umUser, connection, project, workspace, resourceGroup, subscription);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-list-vertexai-endpoints",
            "project", "${project}",
            "region", "${region}",
            "connection", "${connection}"
    })
    @RequestMapping("/external-api-endpoints/list-vertexai-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listVertexAIEndpoints(HttpServletRequest req,
                                                                             @RequestParam String project,
                                                                             @RequestParam String region,
                                                                             @RequestParam(required = false) String connection) throws Exception {
        // Unlike the SageMaker and AzureML listings, project is required here and connection stays
        // optional.
        AuthCtx umUser;

        // Check permissions and resolve the run-as user
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin))
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
        }

        // Forwards project, region and connection in that order under the resolved run-as user.
        return externalInfrasService.listVertexAIEndpoints(umUser, project, region, connection);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-list-databricks-endpoints",
            "project", "${project}",
            "connection", "${connectionName}"
    })
    @RequestMapping("/external-api-endpoints/list-databricks-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listDatabricksEndpoints(HttpServletRequest req,
                                                                               @RequestParam(required = false) String project,
                                                                               @RequestParam String connectionName) throws Exception {
        // Same permission and run-as resolution as the other external listings; connectionName is
        // required.
        AuthCtx umUser;

        // Check permissions and resolve the run-as user
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin))
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
        }

        // Only the run-as user and connectionName reach the service.
        return externalInfrasService.listDatabricksEndpoints(umUser, connectionName);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoint-list-snowpark-endpoints",
            "database", "${database}",
            "schema", "${schema}",
            "connectionName", "${connectionName}"
    })
    @RequestMapping(value = "/external-api-endpoints/list-snowpark-endpoints", method = RequestMethod.GET)
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listSnowparkEndpoints(HttpServletRequest req,
                                                                             @RequestParam String database,
                                                                             @RequestParam String schema,
                                                                             @RequestParam String connectionName) throws Exception {
        // All three parameters are required, and the mapping accepts only GET.
        AuthCtx umUser;

        // Check permissions and resolve the run-as user
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);

            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin))
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
        }

        // The service takes the connection name first, then database and schema, which differs
        // from the request parameter order.
        return externalInfrasService.listSnowparkEndpoints(umUser, connectionName, database, schema);
    }


    // ****************************
    // For Unified Monitoring Instance's administrators
    // ****************************

    /**
     * For internal, testing use only. List managed api endpoints.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-managed-api-endpoint-list"})
    @RequestMapping(value = "/managed-api-endpoints/list", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public List<MonitoredManagedApiEndpoint> listMonitoredManagedApiEndpoints(HttpServletRequest req) throws Exception {
        // Test-only listing that is not admin-gated. The unmonitored infrastructure ids are read
        // inside the transaction, and the deployment listing follows after it closes.
        AuthCtx user;
        List<String> unmonitoredInfrastructures;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            unmonitoredInfrastructures = unifiedMonitoringSettingsDAO.read().unmonitoredEndpointInfrastructures;
        }

        // Light statuses of the deployments visible to the caller; only their basic info is used
        // below.
        List<AbstractDeploymentLightStatus> deployments = apiServiceDeploymentsService.listLightStatusUnsafe_NT_Check(user);
        // Drops deployments on an infrastructure marked as unmonitored and keeps the ids of the
        // rest in order. For example, d1 on infra "k8s-a" and d2 on "k8s-b", with ["k8s-b"]
        // unmonitored, give ["d1"]. An empty unmonitored list keeps every deployment.
        List<String> deploymentIds = deployments.stream()
            .filter(deployment -> !unmonitoredInfrastructures.contains(deployment.deploymentBasicInfo.infraId))
            .map(AbstractDeploymentLightStatus::getDeploymentBasicInfo)
            .map(AbstractDeploymentBasicInfo::getId)
            .collect(Collectors.toList());

        // Only the surviving deployment ids reach the CRUD service, so endpoints of unmonitored
        // infrastructures are not listed.
        return unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(deploymentIds);
    }

    /**
     * For internal, testing use only. List external api endpoints.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-external-api-endpoints-list"})
    @RequestMapping(value = "/external-api-endpoints/list", method = RequestMethod.GET)
    @ResponseBody
    @VisibleForTesting
    public List<MonitoredExternalApiEndpoint> listMonitoredExternalApiEndpoints(HttpServletRequest req,
                                                                                @RequestParam boolean filterOutDeployAnywhereEndpoints) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // The required flag is passed through unchanged; the filtering it selects happens in the
        // service.
        return unifiedMonitoringDeployerService.listMonitoredExternalApiEndpoints(user, filterOutDeployAnywhereEndpoints);
    }

    /**
     * For internal, testing use only. Compute the monitoring metadata of deployed projects.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-deployed-projects-compute"})
    @RequestMapping(value = "/deployed-projects/compute", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public void computeMonitoredProjects(HttpServletRequest req) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // Both timeouts are read from DeployerUtils at each call and passed to the computation
        // together with the caller.
        unifiedMonitoringDeployerComputationService.computeMonitoredProjects_NT(user, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
    }

    /**
     * For internal, testing use only. Compute the monitoring metadata of an infrastructure's managed API endpoints.
     */
    @AuditedCall(value = {"msgType", "unified-monitoring-api-endpoints-compute"})
    @RequestMapping(value = "/api-endpoints/compute", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public void computeMonitoredManagedApiEndpoints(HttpServletRequest req,
                                                    @RequestParam String infrastructureId,
                                                    @RequestParam(required = false) String overridingConnectionName) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // overridingConnectionName is optional; when omitted it arrives as null and is forwarded
        // unchanged.
        unifiedMonitoringDeployerComputationService.computeMonitoredManagedApiEndpoints_NT(user, infrastructureId, overridingConnectionName);
    }

    // ****************************
    // Logs
    // ****************************
    @AuditedCall(value = {"msgType", "unified-monitoring-get-logs"})
    @RequestMapping(value = "/list-logs-files", method = RequestMethod.GET)
    @ResponseBody
    public List<LogsService.LogDesc> listLogsFiles(HttpServletRequest req) throws IOException, UnauthorizedException {
        // The log service is called inside the read transaction, and the return inside the try
        // closes it only after the list is built. No admin check appears here; the caller is
        // handed to the service.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            return unifiedMonitoringLogsService.listLogFiles_Check(user);
        }
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-get-logs"})
    @RequestMapping(value = "/get-logs", method = RequestMethod.GET)
    @ResponseBody
    public SmartLogTail getLogs(HttpServletRequest req, @RequestParam String fileName) throws IOException, UnauthorizedException {
        // fileName goes to the service unchanged, together with the caller, inside the open read
        // transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            return unifiedMonitoringLogsService.getLogs_Check(user, fileName);
        }
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-download-logs"})
    @RequestMapping(value = "/download-all-logs", method = RequestMethod.GET)
    public void downloadAllLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException, UnauthorizedException {
        // The Content-Disposition header is set before anything is written. Once the service
        // starts writing to the output stream and the response is committed, later headers would
        // be ignored.
        String dlName = "unified-monitoring-logs.zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);

        try (Transaction t = transactionService.beginRead()) {
            // Uses getMandatoryUserNoXSRF rather than getMandatoryUser, unlike the JSON endpoints.
            // The archive is streamed straight into the response body, since this method has no
            // @ResponseBody.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            unifiedMonitoringLogsService.downloadAllLogs_Check(user, resp.getOutputStream());
        }
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-download-logs"})
    @RequestMapping(value = "/download-logs", method = RequestMethod.GET)
    public void downloadLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fileName) throws IOException, UnauthorizedException {
        // The download name is the requested file name plus ".zip". For example, fileName
        // "backend.log" gives the header: attachment; filename="backend.log.zip".
        String dlName = fileName + ".zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);

        try (Transaction t = transactionService.beginRead()) {
            // Same flow as downloadAllLogs, but the service receives the single file name to pack
            // into the stream.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            unifiedMonitoringLogsService.downloadLogs_Check(user, fileName, resp.getOutputStream());
        }
    }

    /**
     * Static, so it is ready whenever a handler runs even though it is declared last. Only the
     * external endpoint listings use it, to record the configured run-as login.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.deployerController");
}
