/*
 * HTTP client for an automation node's public API, authenticating with the node connection's admin
 * API key and optionally acting as another user through an "X-DKU-ProxyUser" header. The static
 * factories choose that user from a per-project deploy-as mapping, the infra's default deploy-as
 * user or the caller's own identity, then build a client carrying the header. Instance methods
 * build relative paths from the shared base constants and the two private URL helpers, then call
 * the inherited get, post and put methods, which return results typed by the requested class or
 * TypeToken. Bundle archives are uploaded as browser-compatible multipart bodies, with the file
 * under the "file" part and options as string fields.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.datamodel.actual.ProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AutomationNodeClient extends APIKeyAuthAPIClient {

    private static final String PUBLIC_API_BASE = "public/api/";
    private static final String PROJECTS_BASE_URL = PUBLIC_API_BASE + "projects/";
    /**
     * Used both directly after a project URL and as the prefix in bundleUrl, so bundle calls look
     * like public/api/projects/KEY/bundles/imported/ID/actions/....
     */
    private static final String BUNDLES_IMPORTED_PATH = "/bundles/imported";

    /**
     * The connection's admin key and SSL trust flag are used as they are; no proxy header is set
     * here, so only the factories make the client act as another user.
     */
    public AutomationNodeClient(NodeConnection nodeconnection) {
        super(nodeconnection.url, nodeconnection.adminAPIKey, nodeconnection.trustAllSSLCertificates);
    }

    // Use this factory to build a client acting on-behalf of the deploying user.
    // Retrieving the proper "deploy as user" may depend on the target project key
    public static AutomationNodeClient automationNodeOverridableProxyUserClient(AuthCtx authCtx, AutomationNodeInfra infra, String targetProjectKey) {
        // Resolution order is the project-specific deploy-as user, then a failure if the infra
        // both sets and mandates deploy-as, then the caller's identity. For example, with
        // setDeployAsUser and mandatoryDeployAsUser both true and no mapping for project X, an
        // IllegalArgumentException is thrown; with mandatoryDeployAsUser false, authCtx's
        // identifier is used. An empty mapped name counts as absent.
        String identifier;
        String deployAsUserForTargetProject = infra.getDeployAsUserForTargetProject(targetProjectKey);
        if (StringUtils.isNotEmpty(deployAsUserForTargetProject)) {
            identifier = deployAsUserForTargetProject;
        } else if (infra.setDeployAsUser && infra.mandatoryDeployAsUser) {
            throw new IllegalArgumentException("Infra " + infra.id + " requires a deployAs user to be defined for target project " + targetProjectKey + " but none defined");
        } else {
            identifier = authCtx.getIdentifier();
        }
        return automationNodeProxyUserClient(identifier, infra.getConnectionInfo());
    }

    public static AutomationNodeClient automationNodeProxyUserClient(AuthCtx authCtx, AutomationNodeInfra infra) {
        String identifier;
        // The infra default is taken only when the flag is on and the name is non-empty; otherwise
        // the current user is used. Unlike the overridable factory, there is no per-project lookup
        // and no mandatory check here.
        if(infra.setDeployAsUser && StringUtils.isNotEmpty(infra.deployAsUser)) {
            identifier = infra.deployAsUser;
            logger.debug("Using infra default deployAs user " + identifier + " to connect to automation node.");
        } else {
            identifier = authCtx.getIdentifier();
            logger.debug("No default deployAs user configured. Using current user " + identifier + " to connect to automation node.");
        }
        return automationNodeProxyUserClient(identifier, infra.getConnectionInfo());
    }

    public static AutomationNodeClient automationNodeProxyUserClient(String identifier, NodeConnection nodeconnection) {
        AutomationNodeClient client = new AutomationNodeClient(nodeconnection);
        // Every request sent by this client carries this header naming the user to act as.
        client.addHeader("X-DKU-ProxyUser", identifier);
        return client;
    }

    @Override
    protected String getPossibleBadInfraHint() {
        // The hint starts with a comma and names baseURI, the node URL this client calls.
        return ", please check URL of infra (" + baseURI + ") or server version";
    }

    @Override
    protected int getConnectTimeout() {
        // Both timeouts default to 0 when the parameter is not set.
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.infraConnectTimeout", 0);
    }

    @Override
    protected int getSocketTimeout() {
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.infraSocketTimeout", 0);
    }

    /* Projects related calls */

    public List<ProjectsService.UIProject> getProjects() throws IOException {
        // A TypeToken is needed because a generic List type cannot be given as a Class.
        JsonArray ret = get(PROJECTS_BASE_URL, JsonArray.class);
        return JSON.parse(ret, new TypeToken<List<ProjectsService.UIProject>>(){});
    }

    public List<String> getProjectKeys() throws IOException {
        List<ProjectsService.UIProject> projects = getProjects();
        List<String> projectKeys = new ArrayList<>();
        // Keys keep the node's listing order, and duplicates are not filtered.
        for (ProjectsService.UIProject p : projects) {
            projectKeys.add(p.projectKey);
        }
        return projectKeys;
    }


    public String getNodeType() throws IOException {
        // The response is read as a plain String rather than parsed as a JSON object.
        return get(PUBLIC_API_BASE + "admin/get-node-type", String.class);
    }

    public List<UsersService.APIUser> listUsers() throws IOException {
        JsonArray ret = get(PUBLIC_API_BASE + "admin/users", JsonArray.class);
        return JSON.parse(ret, new TypeToken<List<UsersService.APIUser>>(){});
    }

    /* Bundles related apis */

    public CommonBundleUtils.BundleInfoList listBundles(String projectKey) throws IOException {
        return get(projectUrl(projectKey) + BUNDLES_IMPORTED_PATH, CommonBundleUtils.BundleInfoList.class);
    }

    private MultipartEntityBuilder getBundleHttpEntityBuilder(File bundle) {
        FileBody fileBody = new FileBody(bundle, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);

        return builder;
    }

    public void createWithInitialBundle(File bundle, String newProjectKey, String projectFolderId, AutomationNodeInfra.PermissionsPropagationPolicy permissionsPropagationPolicy) throws IOException {
        MultipartEntityBuilder builder = getBundleHttpEntityBuilder(bundle);
        // The folder id is only sent when it is not blank, so a null, empty or whitespace-only id
        // leaves the field out.
        builder.addPart("projectKey", new StringBody(newProjectKey, ContentType.MULTIPART_FORM_DATA));
        if (StringUtils.isNotBlank(projectFolderId)) {
            builder.addPart("projectFolderId", new StringBody(projectFolderId, ContentType.MULTIPART_FORM_DATA));
        }
        // String.valueOf gives the enum constant's name, or the text "null" if no policy is
        // passed.
        builder.addPart("permissionsPropagationPolicy", new StringBody(String.valueOf(permissionsPropagationPolicy), ContentType.MULTIPART_FORM_DATA));

        postAnyToJSON(PUBLIC_API_BASE + "projectsFromBundle/", Void.class, builder.build());
    }

    public void importBundle(File bundle, String projectKey, boolean allowProjectKeyMismatch) throws IOException {
        MultipartEntityBuilder builder = getBundleHttpEntityBuilder(bundle);
        // Sent as the text "true" or "false".
        builder.addPart("allowProjectKeyMismatch", new StringBody(String.valueOf(allowProjectKeyMismatch), ContentType.MULTIPART_FORM_DATA));
        postAnyToJSON(projectUrl(projectKey) + BUNDLES_IMPORTED_PATH + "/actions/importFromStream", Void.class, builder.build());
    }

    public BundleActivationTestResult activateCheck(String projectKey, String bundleId) throws IOException {
        return get(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/activate-check", BundleActivationTestResult.class);
    }

    public FutureResponse<BundlePreloader.BundlePreloadingReport> startPreload(String projectKey, String bundleId) throws IOException {
        // An empty array means the form has no fields; the call only starts the preload and
        // returns a future response for the report.
        Object[] nullObjects = {};
        return postFormToJSON(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/preload", // url
                new TypeToken<FutureResponse<BundlePreloader.BundlePreloadingReport>>() {}, nullObjects); // return type
    }

    public FutureResponse<BundleActivator.BundleActivationReport> startActivate(String projectKey, String bundleId, AbstractBundleService.BundleActivationOptions importOptions) throws IOException {
        // The activation options are sent as the request body object.
        return postObject(projectUrl(projectKey) + bundleUrl(bundleId) + "/actions/activate",
                new TypeToken<FutureResponse<BundleActivator.BundleActivationReport>>() {}, importOptions);
    }

    /* Settings */

    public JsonObject getSettings(String projectKey) throws IOException {
        return get(projectUrl(projectKey) + "/settings", JsonObject.class);
    }

    public void saveSettings(String projectKey, JsonObject settings) throws IOException {
        // Void.class is passed because the response body is not needed.
        putObject(projectUrl(projectKey) + "/settings", Void.class, settings);
    }

    /* Variables management */

    public VariablesService.ProjectVariables getVariables(String projectKey) throws IOException {
        return get(projectUrl(projectKey) + "/variables", VariablesService.ProjectVariables.class);
    }

    public void saveVariables(String projectKey, VariablesService.ProjectVariables variables) throws IOException {
        putObject(projectUrl(projectKey) + "/variables", Void.class, variables);
    }

    /* Heavy status */

    public ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap listHeavyStatus(List<String> projectKeys) throws IOException {
        String path = PROJECTS_BASE_URL + "heavy-status/list";
        JsonArray jsonArray = new JsonArray();
        // Builds {"projectKeys": [...]}; an empty list sends an empty array.
        projectKeys.forEach(jsonArray::add);
        JsonObject requestBody = new JsonObject();
        requestBody.add("projectKeys", jsonArray);
        return postObject(path, ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfoMap.class, requestBody);
    }

    public ScenarioReportsService.ScenarioDays getScenarioRunsWithinDateRange(String projectKey, String fromDateStr, String toDateStr) throws IOException {
        // The date strings are put into the query as given, so their format is set by the caller.
        String url = projectUrl(projectKey) + "/scenarios/get-outcomes?fromDate=" + fromDateStr + "&toDate=" + toDateStr;
        return get(url,  ScenarioReportsService.ScenarioDays.class);
    }

    public ProjectFoldersService.ProjectFolderSummary getProjectFolderHierarchy() throws IOException {
        return get(PUBLIC_API_BASE + "project-folders/hierarchy/", ProjectFoldersService.ProjectFolderSummary.class);
    }

    private String projectUrl(String projectKey) {
        // For example, key "ABC" gives public/api/projects/ABC.
        return PROJECTS_BASE_URL + projectKey;
    }

    private String bundleUrl(String bundleId) {
        // For example, bundleId "v1" gives /bundles/imported/v1, which is appended after
        // projectUrl.
        return BUNDLES_IMPORTED_PATH + "/" + bundleId;
    }

    /**
     * Static initialisation runs when the class loads, before any factory is called, so the static
     * factory can log even though this field is declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.client");
}
