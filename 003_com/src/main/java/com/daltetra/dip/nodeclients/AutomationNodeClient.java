/*
 * Talks to an automation node over its HTTP API for deployment, bundle handling, project settings,
 * testing and unified monitoring. Static factories first decide which user to act as: a
 * per-project deployAs user, the infra default, or the caller. They then refuse a node whose
 * connection cannot open a client, build the client from the NodeConnection, and only afterwards
 * attach a proxy-user header. Each instance method maps one call to a relative path under
 * public/api, composing project and bundle paths through projectUrl and bundleUrl, and decodes the
 * reply into a typed result. Bundle uploads go out as multipart forms built around a single file
 * part.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivityList;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectDataQualityDTO;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectScenarioRunsDTO;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Besides the base client state, it keeps the node id and external URL copied from the
 * NodeConnection; the constructor is private, so instances come only from the static factories.
 */
public class AutomationNodeClient extends RemoteNodeClient implements IUnifiedMonitoringClient{

    /**
     * Suffix shared by bundle listing, bundle import and every per-bundle action path; bundleUrl
     * appends "/<bundleId>" to it.
     */
    private static final String BUNDLES_IMPORTED_PATH = "/bundles/imported";

    /**
     * Copied as-is from the NodeConnection and annotated nullable, so readers must handle a
     * missing id.
     */
    public final @Nullable String automationNodeId;

    /**
     * Copied from the NodeConnection at construction; unlike automationNodeId it is not final, so
     * callers can replace it on an existing client.
     */
    public String externalUrl;

    /**
     * Private, so every instance goes through automationNodeClient and its canOpenClient check;
     * the connection's admin API key and SSL trust flag go to the base client.
     */
    private AutomationNodeClient(NodeConnection nodeConnection, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(nodeConnection.url, nodeConnection.adminAPIKey, nodeConnection.trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        automationNodeId = nodeConnection.automationNodeId;
        externalUrl = nodeConnection.externalUrl;
    }

    /**
     * Picks the identity for deploying to one target project: the project's deployAs user if
     * non-empty, otherwise the caller from authCtx. The exception is when the infra both enables
     * and mandates deployAs users; then a missing project user throws IllegalArgumentException
     * instead of falling back. Example: setDeployAsUser=true, mandatoryDeployAsUser=false and no
     * project user gives the caller's identifier.
     */
    public static AutomationNodeClient automationNodeOverridableProxyUserClient(AuthCtx authCtx, AbstractProjectDeploymentInfra infra, NodeConnection nodeConnection, String targetProjectKey, int connectTimeout, int socketTimeout) throws CodedException {
        String deployAsUserForTargetProject = infra.getDeployAsUserForTargetProject(targetProjectKey);
        String identifier;
        if (StringUtils.isNotEmpty(deployAsUserForTargetProject)) {
            identifier = deployAsUserForTargetProject;
        } else if (infra.setDeployAsUser && infra.mandatoryDeployAsUser) {
            throw new IllegalArgumentException("Infra " + infra.id + " requires a deployAs user to be defined for target project " + targetProjectKey + " but none defined");
        } else {
            identifier = authCtx.getIdentifier();
        }
        return automationNodeProxyUserClient(identifier, nodeConnection, connectTimeout, socketTimeout);
    }


    /**
     * Infra-wide variant: infra.deployAsUser is used only when setDeployAsUser is on and the name
     * is non-empty. Example: setDeployAsUser=true with an empty name, or setDeployAsUser=false
     * with a name set, both fall back to the caller's identifier.
     */
    public static AutomationNodeClient automationNodeProxyUserClient(AuthCtx authCtx, AbstractProjectDeploymentInfra infra, NodeConnection nodeConnection, int connectTimeout, int socketTimeout) throws CodedException {
        String identifier;
        if (infra.setDeployAsUser && StringUtils.isNotEmpty(infra.deployAsUser)) {
            identifier = infra.deployAsUser;
            logger.debug("Using infra default deployAs user " + identifier + " to connect to automation node.");
        } else {
            identifier = authCtx.getIdentifier();
            logger.debug("No default deployAs user configured. Using current user " + identifier + " to connect to automation node.");
        }
        return automationNodeProxyUserClient(identifier, nodeConnection, connectTimeout, socketTimeout);
    }

    /**
     * Builds the client without proxy settings and then sets the proxy-user header, so the
     * reachability check runs before any header is added.
     */
    public static AutomationNodeClient automationNodeProxyUserClient(String identifier, NodeConnection nodeConnection, int connectTimeout, int socketTimeout) throws CodedException {
        AutomationNodeClient client = automationNodeClient(nodeConnection, null, connectTimeout, socketTimeout);
        addUserHeader(client, identifier);
        return client;
    }

    /**
     * Single construction path. When canOpenClient is false it logs the node id and its directory
     * status, then throws a CodedException with
     * ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE.
     */
    public static AutomationNodeClient automationNodeClient(NodeConnection nodeConnection, ProxySettings proxySettings, int connectTimeout, int socketTimeout) throws CodedException {
        if (!nodeConnection.canOpenClient()) {
            logger.errorV("The automation node %s cannot be reached (%s)", nodeConnection.automationNodeId, nodeConnection.nodeDirectoryStatus);
            throw new CodedException(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_NOT_REACHABLE, String.format("The automation node %s cannot be reached (%s)", nodeConnection.automationNodeId, nodeConnection.nodeDirectoryStatus));
        }
        return new AutomationNodeClient(nodeConnection, proxySettings, connectTimeout, socketTimeout);
    }

    public static void addUserHeader(AutomationNodeClient client, String identifier) {
        // Only this exact identifier skips addProxyUserHeader; every other value, empty strings
        // included, is passed to it unchanged.
        if ("api:dku-internal-collection".equals(identifier)) {
            logger.debugV("Not proxifying user %s", identifier);
        } else {
            client.addProxyUserHeader(identifier);
        }
    }

    /**
     * Names this client's base URI so a failing call can suggest checking the infra URL or server
     * version.
     */
    @Override
    protected String getPossibleBadInfraHint() {
        return ", please check URL of infra (" + baseURI + ") or server version";
    }

    // ================================
    // List API.
    // Most often via the regular public API

    public List<ProjectsService.UIProject> getProjects() throws IOException {
        // Fetches the raw JSON array first, then converts it with a Gson TypeToken so the generic
        // element type survives erasure.
        JsonArray ret = get("public/api/projects/", JsonArray.class);
        return JSON.parse(ret, new TypeToken<List<ProjectsService.UIProject>>(){});
    }

    /**
     * Derived from getProjects, so it costs a full project listing. Keys keep the order of that
     * listing, and an empty listing yields an empty list.
     */
    public List<String> getProjectKeys() throws IOException {
        List<ProjectsService.UIProject> projects = getProjects();
        List<String> projectKeys = new ArrayList<>();

        for (ProjectsService.UIProject project : projects) {
            projectKeys.add(project.projectKey);
        }
        return projectKeys;
    }

    // ================================
    // Admin API & general settings

    public String getNodeType() throws IOException {
        // The reply body is decoded straight into a String.
        return get("public/api/admin/get-node-type", String.class);
    }

    public List<UsersService.APIUser> listUsers() throws IOException {
        JsonArray ret = get("public/api/admin/users", JsonArray.class);
        return JSON.parse(ret, new TypeToken<List<UsersService.APIUser>>(){});
    }


    /**
     * Appends the login to the admin path and decodes the reply as UserAuthInfo; the result type
     * is annotated non-null.
     */
    public UserAuthenticationService.@NonNull UserAuthInfo userExists(String userLogin) throws IOException {
        return get("public/api/admin/user-exists/" + userLogin, UserAuthenticationService.UserAuthInfo.class);
    }


    // ================================
    // Bundle API

    public CommonBundleUtils.BundleInfoList listBundles(String projectKey) throws IOException {
        // GET public/api/projects/<key>/bundles/imported, decoded into a BundleInfoList.
        return get(projectUrl(projectKey) + BUNDLES_IMPORTED_PATH, CommonBundleUtils.BundleInfoList.class);
    }

    /**
     * URIBuilder appends type=all as an encoded query parameter, giving the relative URI
     * public/api/connections/get-names?type=all.
     */
    public List<String> listConnectionsNames() throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder("public/api/connections/get-names");
        uriBuilder.addParameter("type", "all");
        return get(uriBuilder.build().toString(), new TypeToken<List<String>>(){});
    }

    /**
     * Decoded through a TypeToken so the map values come back as DSSConnection.
     */
    public Map<String, DSSConnection> listAdminConnections() throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder("public/api/" + "/admin/connections/");
        return get(uriBuilder.build().toString(), new TypeToken<Map<String, DSSConnection>>(){});
    }

    /**
     * No parameters are added, so URIBuilder only round-trips the relative path before the GET.
     */
    public @NonNull List<String> listContainerExecNames() throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder("public/api/container-exec/list-names");
        return get(uriBuilder.build().toString(), new TypeToken<List<String>>() {
        });
    }

    /**
     * Shared by both upload methods: one binary part named "file", in browser-compatible mode.
     * Callers add their own text parts to the returned builder before calling build.
     */
    private MultipartEntityBuilder getBundleHttpEntityBuilder(File bundle) {
        FileBody fileBody = new FileBody(bundle, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        return builder;
    }

    /**
     * Creates a new project on the node from the bundle file. projectKey, the permissions policy
     * and failOnMissingUsersOrGroups always travel as text parts. projectFolderId is included only
     * when not blank, so null, empty or whitespace ids are left out and the node receives no
     * folder field.
     */
    public AutomationBundlesService.ProjectCreationFromInitialBundleResult createWithInitialBundle(File bundle, String newProjectKey, String projectFolderId, AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy, boolean failOnMissingUsersOrGroups) throws IOException {
        MultipartEntityBuilder builder = getBundleHttpEntityBuilder(bundle);

        builder.addPart("projectKey", new StringBody(newProjectKey, ContentType.MULTIPART_FORM_DATA));
        if (StringUtils.isNotBlank(projectFolderId)) {
            builder.addPart("projectFolderId", new StringBody(projectFolderId, ContentType.MULTIPART_FORM_DATA));
        }
        // String.valueOf turns a null policy into the text "null" rather than throwing.
        builder.addPart("permissionsPropagationPolicy", new StringBody(String.valueOf(permissionsPropagationPolicy), ContentType.MULTIPART_FORM_DATA));
        builder.addPart("failOnMissingUsersOrGroups", new StringBody(String.valueOf(failOnMissingUsersOrGroups), ContentType.MULTIPART_FORM_DATA));

        return postAnyToJSON("public/api/projectsFromBundle/", AutomationBundlesService.ProjectCreationFromInitialBundleResult.class, builder.build());
    }

    /**
     * Uploads into an existing project's imported bundles; the JSON reply is discarded by decoding
     * it as Void.
     */
    public void importBundle(File bundle, String projectKey, boolean allowProjectKeyMismatch) throws IOException {
        MultipartEntityBuilder builder = getBundleHttpEntityBuilder(bundle);
        builder.addPart("allowProjectKeyMismatch", new StringBody(String.valueOf(allowProjectKeyMismatch), ContentType.MULTIPART_FORM_DATA));
        postAnyToJSON(projectUrl(projectKey)  + BUNDLES_IMPORTED_PATH + "/actions/importFromStream", Void.class, builder.build());
    }

    /**
     * Read-only GET on projects/<key>/bundles/imported/<bundleId>/actions/activate-check,
     * returning the activation test result.
     */
    public BundleActivationTestResult  activateCheck(String projectKey, String bundleId) throws IOException {
        return get(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/activate-check", BundleActivationTestResult .class);
    }

    /**
     * Posts the preload options as the body. The reply is a FutureResponse wrapping the preloading
     * report, decoded through a TypeToken because of the nested generic.
     */
    public FutureResponse<BundlePreloader.BundlePreloadingReport> startPreload(String projectKey, String bundleId, AbstractBundleService.BundlePreloadOptions preloadOptions) throws IOException {
        return postObject(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/preload", new TypeToken<FutureResponse<BundlePreloader.BundlePreloadingReport>>(){}, preloadOptions);
    }

    /**
     * Same shape as startPreload, but posts activation options to actions/activate and returns a
     * FutureResponse of the activation report.
     */
    public FutureResponse<BundleActivator.BundleActivationReport> startActivate(String projectKey, String bundleId, AbstractBundleService.BundleActivationOptions activationOptions) throws IOException {
        return postObject(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/activate", new TypeToken<FutureResponse<BundleActivator.BundleActivationReport>>(){}, activationOptions);
    }


    // ================================
    // Project settings

    public JsonObject getSettings(String projectKey) throws IOException {
        // Settings stay an untyped JsonObject, so a caller can edit fields and hand the same
        // object back to saveSettings.
        return get(projectUrl(projectKey) + "/settings", JsonObject.class);
    }

    public void saveSettings(String projectKey, JsonObject settings) throws IOException {
        // PUTs the whole settings object to the same path getSettings reads; the reply is
        // discarded as Void.
        putObject(projectUrl(projectKey) + "/settings", Void.class, settings);
    }

    public VariablesService.ProjectVariables getVariables(String projectKey) throws IOException {
        // Reads projects/<key>/variables into a typed ProjectVariables.
        return get(projectUrl(projectKey) + "/variables", VariablesService.ProjectVariables.class);
    }

    public void saveVariables(String projectKey, VariablesService.ProjectVariables variables) throws IOException {
        // PUTs the full variables object back to the path getVariables reads.
        putObject(projectUrl(projectKey) + "/variables", Void.class, variables);
    }

    // ================================
    // Heavy

    public AbstractProjectDeploymentHeavyStatus.InfoMap listHeavyStatus(List<String> projectKeys) throws IOException {
        // Sends one request for all keys with the body {projectKeys:[...],
        // autoStartedWebappsOnly:false, includeWebappsWithNoBackend:true}. An empty key list still
        // sends a request, carrying an empty array.
        String path = "public/api/projects/heavy-status/list";
        JsonArray jsonArray = new JsonArray();
        projectKeys.forEach(jsonArray::add);
        JsonObject requestBody = new JsonObject();
        requestBody.add("projectKeys", jsonArray);
        requestBody.add("autoStartedWebappsOnly", new JsonPrimitive(false));
        requestBody.add("includeWebappsWithNoBackend", new JsonPrimitive(true));

        return postObject(path, AbstractProjectDeploymentHeavyStatus.InfoMap.class, requestBody);

    }

    public ScenarioReportsService.ScenarioDays getScenarioRunsWithinDateRange(String projectKey, String fromDateStr, String toDateStr,
            boolean includeOutOfDatesScenarios) throws IOException {
        // Query values are inserted as given. Example: fromDate "a", toDate "b" and false produce
        // .../scenarios/get-outcomes?fromDate=a&toDate=b&includeOutOfDatesScenarios=false.
        return get(projectUrl(projectKey) + "/scenarios/get-outcomes?fromDate=" + fromDateStr
                + "&toDate=" + toDateStr
                + "&includeOutOfDatesScenarios=" + includeOutOfDatesScenarios,
                ScenarioReportsService.ScenarioDays.class);
    }

    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() throws IOException {
        // A single call returns the folder hierarchy as a ProjectFolderSummary.
        return get("public/api/project-folders/hierarchy/", ProjectFoldersService.ProjectFolderSummary.class);
    }

    // ================================
    // Unified Monitoring

    public ProjectModelStatus getProjectModelStatus(@NonNull String projectKey) throws IOException {
        // Example: key P1 gives
        // public/api/projects/P1/unified-monitoring-automation/models-status, read through
        // getForm.
        String getProjectModelStatusUrl = "public/api/projects/" + String.format("%s/unified-monitoring-automation/models-status", projectKey);
        return getForm(getProjectModelStatusUrl, ProjectModelStatus.class);
    }

    @Override
    public com.daltetra.dip.unifiedmonitoring.ModelStatus getModelStatus(@NonNull String projectKey, @NonNull String modelId, @Nullable List<String> mesToFilterOn) throws IOException {
        // The model id follows the project key in the path; for example, P1 and m1 give
        // .../unified-monitoring-automation/model-status/m1.
        String getModelStatusUrl = "public/api/projects/" + String.format("%s/unified-monitoring-automation/model-status/%s", projectKey, modelId);
        return getForm(getModelStatusUrl, ModelStatus.class);
    }

    @Override
    public List<UnifiedMonitoringProxySMVWithModelStatus> listProxyModelVersionWithModelStatus() throws Exception{
        throw new Error("Not implemented");
    }

    public ProjectScenarioRunsDTO getLastScenariosRun(@NonNull String projectKey) throws IOException {
        // Example: key P1 gives
        // public/api/projects/P1/unified-monitoring-automation/latest-scenario-run.
        String getLastScenariosRunUrl = "public/api/projects/" + String.format("%s/unified-monitoring-automation/latest-scenario-run", projectKey);
        return getForm(getLastScenariosRunUrl, ProjectScenarioRunsDTO.class);
    }

    public ProjectDataQualityDTO getDataQualityStatus(@NonNull String projectKey) throws IOException {
        // Built like the other monitoring paths, ending in data-quality-status, and read through
        // getForm.
        String getDataQualityStatusUrl = "public/api/projects/" + String.format("%s/unified-monitoring-automation/data-quality-status", projectKey);
        return getForm(getDataQualityStatusUrl, ProjectDataQualityDTO.class);
    }

    public List<AgentOperationalMetricsDataPoint> getGenAISavedModelOperationalMetricsSeries(
            @NonNull String projectKey,
            @NonNull String savedModelId,
            long fromTimestampMs,
            long toTimestampMs,
            @NonNull AgentOperationalMetricsAggregation aggregation,
            @NonNull String timezone) throws IOException, URISyntaxException {
        // Timestamps are epoch milliseconds turned into text by String.valueOf, and aggregation is
        // sent by its enum name. URIBuilder encodes every parameter value, the timezone included.
        URIBuilder uriBuilder = new URIBuilder("public/api/projects/" + projectKey + "/genai-saved-models/" + savedModelId + "/operational-metrics/series");
        uriBuilder.addParameter("fromTimestampMs", String.valueOf(fromTimestampMs));
        uriBuilder.addParameter("toTimestampMs", String.valueOf(toTimestampMs));
        uriBuilder.addParameter("aggregation", aggregation.name());
        uriBuilder.addParameter("timezone", timezone);
        return get(uriBuilder.build().toString(), new TypeToken<List<AgentOperationalMetricsDataPoint>>(){});
    }

    public GenAISavedModelDiagnosticsAndActivityList listGenAISavedModelsDiagnosticsAndActivity(
            @NonNull String projectKey,
            long fromTimestampMs,
            long toTimestampMs) throws IOException, URISyntaxException {
        // Same time-window parameters as the series call, but the window applies to all GenAI
        // saved models of the project at once.
        URIBuilder uriBuilder = new URIBuilder("public/api/projects/" + projectKey + "/genai-saved-models/diagnostics-and-activity");
        uriBuilder.addParameter("fromTimestampMs", String.valueOf(fromTimestampMs));
        uriBuilder.addParameter("toTimestampMs", String.valueOf(toTimestampMs));
        return get(uriBuilder.build().toString(), GenAISavedModelDiagnosticsAndActivityList.class);
    }

    // ================================
    // Testing

    public TestingStatus getTestingStatus(String projectKey, @Nullable String bundleId) throws IOException {
        String getTestingStatusURL = "public/api/projects/" + String.format("%s/scenarios/testing-status", projectKey);
        // bundleId goes as a form parameter only when non-null; otherwise the same URL is queried
        // with no extra parameter.
        if (bundleId != null) {
            return getForm(getTestingStatusURL, TestingStatus.class, "bundleId", bundleId);
        }
        return getForm(getTestingStatusURL, TestingStatus.class);
    }

    public TestingStatus runTestScenarios(String projectKey) throws IOException {
        String runTestScenariosUrl = "public/api/projects/" + String.format("%s/scenarios/run-test-scenarios", projectKey);
        // Posts with a null body to start the project's test scenarios, and decodes the reply as a
        // TestingStatus.
        return postObject(runTestScenariosUrl, TestingStatus.class, null);
    }

    public PersonalPublicAPIKey createPersonalKey(PersonalPublicAPIKey key) throws IOException {
        // forceKey=true is part of the path string; the key object is posted as the body, and the
        // key the node returns is decoded.
        return postObject("public/api/" + "/admin/personal-api-keys/?forceKey=true", PersonalPublicAPIKey.class, key);
    }

    // ================================
    // Misc

    private String projectUrl(String projectKey) {
        // Base for every project-scoped path, relative to the client's base URI; for example, P1
        // gives public/api/projects/P1.
        return "public/api/projects/" + projectKey;
    }

    private String bundleUrl(String bundleId) {
        // Example: b1 gives /bundles/imported/b1, meant to be appended to projectUrl.
        return BUNDLES_IMPORTED_PATH + "/" + bundleId;
    }

    /**
     * Used by the static factories as well as instances; being static, it is initialised with the
     * class, before any method here can run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.client");
}
