/*
 * Serves the monitoring deployer's HTTP API: listing monitored project deployments and API
 * endpoints, reading activity metrics, reading and updating settings, listing endpoints on
 * external platforms, starting recomputations and reading or downloading logs. Nearly every
 * handler works the same way. It opens a read transaction with try-with-resources, resolves the
 * calling user from the request and for some routes checks that the user is an admin. It then
 * closes the transaction and passes the result to one of the injected services. The external
 * endpoint listings check the caller but run the lookup as the user configured in the monitoring
 * settings.
 */
package com.daltetra.dip.server.apideployer;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.apideployer.monitoring.DeploymentAndEndpoint;
import com.daltetra.dip.apideployer.monitoring.ExternalApiEndpointActivityMetrics;
import com.daltetra.dip.apideployer.monitoring.ManagedApiEndpointActivityMetrics;
import com.daltetra.dip.apideployer.monitoring.ScopeAndEndpoint;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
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
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.logs.UnifiedMonitoringLogsService;
import com.daltetra.dip.unifiedmonitoring.project.MonitoredProjectDeployment;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every route sits under the class-level prefix, and each handler carries an audit message type.
 * Some audit entries also record request parameters through ${...} placeholders.
 */
@Controller
@RequestMapping("/api/unified-monitoring/deployer")
public class UnifiedMonitoringDeployerController extends DIPInternalControllerBase {

    @Autowired
    UnifiedMonitoringDeployerComputationService unifiedMonitoringDeployerComputationService;

    @Autowired
    UnifiedMonitoringDeployerCRUDService unifiedMonitoringDeployerCRUDService;

    @Autowired
    ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    @Autowired
    APIServiceDeploymentsService apiServiceDeploymentsService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;

    @Autowired
    UnifiedMonitoringLogsService unifiedMonitoringLogsService;

    @Autowired
    PermissionsService permissionsService;

    /**
     * Some handlers read the settings through this DAO directly, with getUnsafe() or read(),
     * rather than through the settings service that the get and update routes use.
     */
    @Autowired
    UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

    @Autowired
    UnifiedMonitoringDeployerService unifiedMonitoringDeployerService;

    @Autowired
    ExternalInfrasService externalInfrasService;

    /**
     * Any resolved user may call this; there is no admin check. The transaction only covers
     * resolving the user, so the service listing runs after the transaction has closed.
     */
    @AuditedCall({"msgType", "unified-monitoring-deployed-projects-list"})
    @RequestMapping(value = "/projects/list", method = RequestMethod.GET)
    @ResponseBody
    public List<MonitoredProjectDeployment> listMonitoredProjectDeployments(HttpServletRequest req)
            throws Exception {
        AuthCtx authCtx;

        // Try-with-resources closes the transaction even when getMandatoryUser throws. The service
        // call after the block is only reached once a user has been resolved.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return unifiedMonitoringDeployerService.listMonitoredProjectDeployments(authCtx);
    }

    @AuditedCall({"msgType", "unified-monitoring-api-endpoints-list"})
    @RequestMapping(value = "/api-endpoints/list", method = RequestMethod.GET)
    @ResponseBody
    public List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(HttpServletRequest req)
            throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The literal true is always passed as the service's second argument, so clients of this
        // route cannot change it.
        return unifiedMonitoringDeployerService.listMonitoredApiEndpoints(authCtx, true);
    }

    /**
     * The endpoint list is bound from a request parameter of a POST. The _NT counting method runs
     * outside the transaction, once the caller is known.
     */
    @AuditedCall({"msgType", "unified-monitoring-managed-api-endpoint-get-activity-metrics"})
    @RequestMapping(value = "/managed-api-endpoints/activity-metrics", method = RequestMethod.POST)
    @ResponseBody
    public List<ManagedApiEndpointActivityMetrics> getManagedActivityMetrics(HttpServletRequest req, @RequestParam List<DeploymentAndEndpoint> endpoints)
            throws DKUSecurityException, IOException {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return apiEndpointActivityMonitoringService.getManagedActivityMetricsCounts_NT(authCtx, endpoints);
    }

    /**
     * This follows the managed variant, but each entry pairs a scope with an endpoint instead of a
     * deployment with an endpoint.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoints-get-activity-metrics"})
    @RequestMapping(value = "/external-api-endpoints/activity-metrics", method = RequestMethod.POST)
    @ResponseBody
    public List<ExternalApiEndpointActivityMetrics> getExternalActivityMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<ScopeAndEndpoint> endpoints)
            throws DKUSecurityException, IOException {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return apiEndpointActivityMonitoringService.getExternalActivityMetricsCounts_NT(authCtx, endpoints);
    }

    /**
     * Only admins may update the settings. If checkAdmin throws, the exception leaves the method
     * before save is reached, so nothing is written. The caller's context is passed to save along
     * with the new settings.
     */
    @AuditedCall({"msgType", "unified-monitoring-settings-update"})
    @RequestMapping(value = "/settings/update", method = RequestMethod.POST)
    @ResponseBody
    public void updateSettings(HttpServletRequest req, @RequestParam UnifiedMonitoringSettings newUnifiedMonitoringSettings)
            throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        unifiedMonitoringSettingsService.save(authCtx, newUnifiedMonitoringSettings);
    }

    /**
     * The user is resolved only as a gate, and the returned context is dropped. Unlike the update
     * route, any resolved user may read the settings, and the read happens after the transaction
     * has closed.
     */
    @AuditedCall({"msgType", "unified-monitoring-settings"})
    @RequestMapping(value = "/settings/get", method = RequestMethod.GET)
    @ResponseBody
    public UnifiedMonitoringSettings getSettings(HttpServletRequest req)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        return unifiedMonitoringSettingsService.get();
    }

    /**
     * Everything here runs inside the transaction. Returning from inside the try block still
     * closes the transaction before the list leaves the method.
     */
    @AuditedCall({"msgType", "unified-monitoring-settings-remote-design-nodes-urls"})
    @RequestMapping(value = "/settings/remote-design-nodes-urls", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getRemoteDesignNodesUrls(HttpServletRequest req)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // Each credential entry becomes its url, in the same order and with duplicates kept.
            // No configured credentials gives an empty list.
            return generalSettings.remoteDesignNodeCreds.stream().map(n -> n.url).collect(Collectors.toList());
        }
    }

    /**
     * The caller must be an admin. The deletion is keyed by scope name and endpoint name and runs
     * after the transaction closes.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-delete"})
    @RequestMapping(value = "/external-api-endpoints/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteMonitoredExternalApiEndpoint(HttpServletRequest req, @RequestParam String externalEndpointsScopeName, @RequestParam String endpointName)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        unifiedMonitoringDeployerCRUDService.deleteMonitoredExternalApiEndpoint(externalEndpointsScopeName, endpointName);
    }

    /**
     * The caller must be an admin, but the lookup runs as the settings' run-as user, not as the
     * caller. The RequestMapping names no method, so any HTTP method reaches this route. The
     * result is a FutureResponse, which the external infrastructure service returns for the
     * listing.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-list-sagemaker-endpoints", "region", "${region}", "connection", "${connection}"})
    @RequestMapping("/external-api-endpoints/list-sagemaker-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listSageMakerEndpoints(HttpServletRequest req, @RequestParam(required = false) String project, @RequestParam String region, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx umUser;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            final UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            // umUser is taken from the settings in every case. The log line below only appears
            // when a run-as login is set.
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
            }
        }

        return externalInfrasService.listSageMakerEndpointSummaries(umUser, project, region, connection);
    }

    /**
     * This works like the SageMaker listing. Note the argument order of the service call:
     * connection comes before project, workspace, resource group and subscription. Keep that order
     * when changing this call.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-list-azureml-endpoints", "project", "${project}", "workspace", "${workspace}", "resourceGroup",  "${resourceGroup}", "subscription", "${subscription}", "connection", "${connection}"})
    @RequestMapping("/external-api-endpoints/list-azureml-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listAzureMLEndpoints(HttpServletRequest req, @RequestParam(required = false) String project, @RequestParam String workspace, @RequestParam String resourceGroup, @RequestParam String subscription, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx umUser;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            final UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
            }
        }

        return externalInfrasService.listAzureMLEndpoints(umUser, connection, project, workspace, resourceGroup, subscription);
    }

    /**
     * Here project is required, unlike the other external listings, where project is optional or
     * absent.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-list-vertexai-endpoints", "project", "${project}", "region", "${region}", "connection", "${connection}"})
    @RequestMapping("/external-api-endpoints/list-vertexai-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listVertexAIEndpoints(HttpServletRequest req, @RequestParam String project, @RequestParam String region, @RequestParam(required = false) String connection) throws Exception {
        AuthCtx umUser;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            final UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
            }
        }

        return externalInfrasService.listVertexAIEndpoints(umUser, project, region, connection);
    }

    /**
     * The audit entry stores the connection under the key "connection", filled from the
     * connectionName parameter. No project is passed to the service, although project is accepted
     * and optional.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-list-databricks-endpoints", "project", "${project}", "connection", "${connectionName}"})
    @RequestMapping("/external-api-endpoints/list-databricks-endpoints")
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listDatabricksEndpoints(HttpServletRequest req, @RequestParam(required = false) String project, @RequestParam String connectionName) throws Exception {
        AuthCtx umUser;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            final UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
            }
        }

        return externalInfrasService.listDatabricksEndpoints(umUser, connectionName);
    }

    /**
     * Unlike the other external listings, this route is limited to GET and every parameter is
     * required. The service takes connectionName first, then database and schema.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoint-list-snowpark-endpoints", "database", "${database}", "schema", "${schema}", "connectionName", "${connectionName}"})
    @RequestMapping(value = "/external-api-endpoints/list-snowpark-endpoints", method = RequestMethod.GET)
    @ResponseBody
    public FutureResponse<List<ExternalInfraEndpoint>> listSnowparkEndpoints(HttpServletRequest req, @RequestParam String database, @RequestParam String schema, @RequestParam String connectionName) throws Exception {
        AuthCtx umUser;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);

            final UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            umUser = unifiedMonitoringSettings.getAPIRunAsUser();
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
            }
        }

        return externalInfrasService.listSnowparkEndpoints(umUser, connectionName, database, schema);
    }

    /**
     * Deployments on infrastructures listed as unmonitored in the settings are excluded. The
     * excluded list is read inside the transaction. Deployments are listed after it closes,
     * filtered and reduced to their ids, and the CRUD service then resolves the endpoints. For
     * example, deployments d1 on infra A and d2 on infra B with unmonitored [B] give ids [d1]. An
     * empty unmonitored list keeps every deployment.
     */
    @AuditedCall({"msgType", "unified-monitoring-managed-api-endpoint-list"})
    @RequestMapping(value = "/managed-api-endpoints/list", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public List<MonitoredManagedApiEndpoint> listMonitoredManagedApiEndpoints(HttpServletRequest req)
            throws Exception {
        AuthCtx authCtx;
        List<String> unmonitoredInfrastructures;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // This handler reads the settings with read(), while the external listings use
            // getUnsafe().
            unmonitoredInfrastructures = unifiedMonitoringSettingsDAO.read().unmonitoredEndpointInfrastructures;
        }

        List<AbstractDeploymentLightStatus> deployments = apiServiceDeploymentsService.listLightStatusUnsafe_NT_Check(authCtx);
        // The filter reads the infraId field directly and the mapping uses getters. contains is a
        // linear scan of the unmonitored list, once for each deployment.
        List<String> deploymentIds = deployments.stream()
                .filter(deployment -> !unmonitoredInfrastructures.contains(deployment.deploymentBasicInfo.infraId))
                .map(AbstractDeploymentLightStatus::getDeploymentBasicInfo).map(AbstractDeploymentBasicInfo::getId).collect(Collectors.toList());

        return unifiedMonitoringDeployerCRUDService.listMonitoredManagedApiEndpoints(deploymentIds);
    }

    /**
     * The filter flag comes from the request and goes to the service unchanged, together with the
     * caller's context.
     */
    @AuditedCall({"msgType", "unified-monitoring-external-api-endpoints-list"})
    @RequestMapping(value = "/external-api-endpoints/list", method = RequestMethod.GET)
    @ResponseBody
    @VisibleForTesting
    public List<MonitoredExternalApiEndpoint> listMonitoredExternalApiEndpoints(HttpServletRequest req, @RequestParam boolean filterOutDeployAnywhereEndpoints)
            throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return unifiedMonitoringDeployerService.listMonitoredExternalApiEndpoints(authCtx, filterOutDeployAnywhereEndpoints);
    }

    /**
     * This starts the computation of monitored projects with the caller's context and returns
     * nothing. There is no admin check, and the _NT call runs after the transaction closes.
     */
    @AuditedCall({"msgType", "unified-monitoring-deployed-projects-compute"})
    @RequestMapping(value = "/deployed-projects/compute", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public void computeMonitoredProjects(HttpServletRequest req)
            throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        unifiedMonitoringDeployerComputationService.computeMonitoredProjects_NT(authCtx);
    }

    /**
     * The computation is scoped to one infrastructure id. overridingConnectionName is null when
     * the request leaves it out, and it is passed to the service as is.
     */
    @AuditedCall({"msgType", "unified-monitoring-api-endpoints-compute"})
    @RequestMapping(value = "/api-endpoints/compute", method = RequestMethod.POST)
    @ResponseBody
    @VisibleForTesting
    public void computeMonitoredManagedApiEndpoints(HttpServletRequest req, @RequestParam String infrastructureId, @RequestParam(required = false) String overridingConnectionName)
            throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        unifiedMonitoringDeployerComputationService.computeMonitoredManagedApiEndpoints_NT(authCtx, infrastructureId, overridingConnectionName);
    }

    /**
     * Both resolving the user and listing the files run inside the transaction. The access check
     * is left to the _Check service method, which receives the user.
     */
    @AuditedCall({"msgType", "unified-monitoring-get-logs"})
    @RequestMapping(value = "/list-logs-files", method = RequestMethod.GET)
    @ResponseBody
    public List<LogsService.LogDesc> listLogsFiles(HttpServletRequest req) throws IOException, UnauthorizedException {
        List<LogsService.LogDesc> log;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            log = unifiedMonitoringLogsService.listLogFiles_Check(user);
        }

        return log;
    }

    /**
     * fileName goes unchanged to the service, which checks the user's access and returns the tail
     * of the log as a SmartLogTail.
     */
    @AuditedCall({"msgType", "unified-monitoring-get-logs"})
    @RequestMapping(value = "/get-logs", method = RequestMethod.GET)
    @ResponseBody
    public SmartLogTail getLogs(HttpServletRequest req,  @RequestParam String fileName) throws IOException, UnauthorizedException {
        SmartLogTail log;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            log = unifiedMonitoringLogsService.getLogs_Check(user, fileName);
        }

        return log;
    }

    @AuditedCall({"msgType", "unified-monitoring-download-logs"})
    @RequestMapping(value = "/download-all-logs", method = RequestMethod.GET)
    public void downloadAllLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException, UnauthorizedException {
        String dlName = "unified-monitoring-logs.zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            unifiedMonitoringLogsService.downloadAllLogs_Check(user, resp.getOutputStream());
        }
    }

    @AuditedCall({"msgType", "unified-monitoring-download-logs"})
    @RequestMapping(value = "/download-logs", method = RequestMethod.GET)
    public void downloadLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fileName) throws IOException, UnauthorizedException {
        // The download name is the requested file name with ".zip" appended, placed in quotes. For
        // example, "monitoring.log" becomes "monitoring.log.zip".
        String dlName = fileName + ".zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            unifiedMonitoringLogsService.downloadLogs_Check(user, fileName, resp.getOutputStream());
        }
    }

    /**
     * The logger is static and is used only by the external endpoint listings, to note when a
     * configured run-as login is in use.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.deployerController");
}
