/*
 * Exposes the public REST endpoints under /publicapi/business-apps/ for listing, reading,
 * configuring, installing, upgrading and deleting Business Applications, for creating and updating
 * an application's code environment, and for managing its instances, which are projects of type
 * BUSINESS_APP. Every handler resolves the caller's AuthCtx from the request inside a read
 * transaction opened with transactionService.beginRead(), and most also run their permission
 * checks there. Most then leave the transaction before calling the service that does the work,
 * often getting back a FutureResponse for a long-running job. The private helpers share the
 * instance checks: the project must exist, be a Business Application instance and point back at
 * the requested application id.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.businessapps.BusinessAppStoreService;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIBusinessAppsController extends PublicAPIControllerBase {

    /**
     * Turns the incoming request into the caller's AuthCtx; every handler calls it first, inside
     * its read transaction.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private BusinessAppsService businessAppsService;

    @Autowired
    private BusinessAppStoreService businessAppStoreService;

    @Autowired
    private AutomationNodeCodeEnvsService automationNodeEnvsService;

    @Autowired
    private DesignNodeCodeEnvsService designNodeEnvsService;

    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private WebAppsService webAppsService;

    /**
     * Flat response shape for list, copying five descriptor fields so that the rest of the
     * BusinessAppDescriptor is not serialized.
     */
    public static class BusinessAppListItem {
        public String id;
        public String version;
        public String name;
        public String description;
        public String documentationURL;

        public BusinessAppListItem(BusinessAppDescriptor desc) {
            this.id = desc.id;
            this.version = desc.version;
            this.name = desc.name;
            this.description = desc.description;
            this.documentationURL = desc.documentationURL;
        }
    }

    /**
     * Response shape for get. settings is copied from app.settings as loaded, and get only asks
     * for READ_SETTINGS when the caller is an admin.
     */
    public static class BusinessAppDetails extends BusinessAppListItem {
        public String webAppId;
        public String codeEnvName;
        public Map<String, String> connections;
        public BusinessAppSettings settings;

        public BusinessAppDetails(BusinessApp app) {
            super(app.desc);
            this.webAppId = app.desc.webAppId;
            this.codeEnvName = app.desc.codeEnvName;
            this.connections = app.desc.connections;
            this.settings = app.settings;
        }
    }

    /**
     * One row of listInstances, built from the instance project's key, name and the application id
     * and version recorded on the project.
     */
    public static class BusinessAppInstanceItem {
        public String projectKey;
        public String name;
        public String businessAppId;
        public String businessAppVersion;
        public BusinessAppInstanceItem(SerializedProject p) {
            this.projectKey = p.projectKey;
            this.name = p.name;
            this.businessAppId = p.businessAppId;
            this.businessAppVersion = p.businessAppVersion;
        }
    }

    /**
     * Filled by getInstanceUserPermissions, where the flags nest: admin implies
     * writeProjectContent, which implies readProjectContent.
     */
    public static class BusinessAppInstanceUserPermissions {
        public String login;
        public boolean admin;
        public boolean readProjectContent;
        public boolean writeProjectContent;
    }

    /**
     * Body of createInstance; only projectKey is checked as non-blank, so projectName and
     * shortDesc may arrive null and are passed on as they are.
     */
    public static class CreateInstanceRequest {
        public String projectKey;
        public String projectName;
        public String shortDesc;
    }

    /**
     * Body of installFromStore; businessAppId is rejected when blank before any authentication
     * happens.
     */
    public static class InstallFromStoreRequest {
        public String businessAppId;
    }

    public static class DeleteBusinessAppRequest {
        public boolean force;
    }

    /**
     * Loads the project by key and applies the same three checks as the overload below;
     * upgradeInstance uses this form inside its transaction.
     */
    private void checkBusinessAppInstanceAssociation(String businessAppId, String projectKey) throws IOException {
        SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
        checkBusinessAppInstanceAssociation(businessAppId, project);
    }

    /**
     * Checks run in order: missing project, wrong project type, then a different owning
     * application. Example: a BUSINESS_APP project whose businessAppId is "A", checked against
     * path id "B", passes the first two checks and fails the third.
     */
    private void checkBusinessAppInstanceAssociation(String businessAppId, SerializedProject project) {
        if (project == null) {
            throw new IllegalArgumentException("Project does not exist");
        }
        if (project.projectType != SerializedProject.ProjectType.BUSINESS_APP) {
            throw new IllegalArgumentException("Project '" + project.projectKey + "' is not a Business Application instance");
        }
        // Calling equals on businessAppId rather than on the project field means a project with a
        // null businessAppId fails here without a NullPointerException, as long as the path id
        // itself is not null.
        if (!businessAppId.equals(project.businessAppId)) {
            throw new IllegalArgumentException("Project '" + project.projectKey + "' is not an instance of Business Application '" + businessAppId + "'");
        }
    }

    /**
     * Guard for the code-env endpoints, which load the app with getOrNull. A missing app gives
     * NotFoundException; an app without codeEnvLang or codeEnvName gives IllegalArgumentException.
     * Once it returns, callers can dereference app.desc.codeEnvName and app.codeEnvLang.
     */
    private static void checkBusinessAppCodeEnvDefined(String businessAppId, @Nullable BusinessApp app) throws NotFoundException {
        if (app == null) {
            throw new NotFoundException("Business Application '" + businessAppId + "' not found");
        }
        if (app.codeEnvLang == null || app.desc.codeEnvName == null) {
            throw new IllegalArgumentException("Business Application '" + businessAppId + "' does not define a code environment");
        }
    }

    /**
     * Shared by restartInstance and stopInstance, both of which call it inside their read
     * transaction. The caller needs WRITE_CONF on the project and USE on the application; the
     * project must be an instance of that application and name a webapp in businessAppWebAppId,
     * and that webapp is then loaded and returned.
     */
    private WebApp checkAndGetBusinessAppInstanceWebApp(DSSAuthCtx authCtx, String businessAppId, String projectKey) throws Exception {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
        SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
        checkBusinessAppInstanceAssociation(businessAppId, project);
        if (StringUtils.isBlank(project.businessAppWebAppId)) {
            throw new IllegalArgumentException("Project '" + projectKey + "' does not define a Business Application Webapp backend");
        }
        return webAppsService.getMandatoryUnsafe(projectKey, project.businessAppWebAppId);
    }

    @AuditedCall({"msgType", "business-apps-list"})
    @RequestMapping(value = "/publicapi/business-apps/", method = RequestMethod.GET)
    public @ResponseBody List<BusinessAppListItem> list(HttpServletRequest req) throws Exception {

        // authCtx is assigned once inside the transaction, so it stays effectively final and the
        // filter lambda below can capture it after the transaction closes.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
        }

        // When Business Applications are not allowed, the list is empty rather than an error,
        // whereas get and the other endpoints rely on their own checks.
        if (!businessAppsService.areBusinessAppsAllowed()) {
            return new ArrayList<>();
        }

        // Descriptor and settings are both read so the USE check can take the whole app object;
        // only apps the caller may USE are kept, and each is reduced to its descriptor fields.
        return businessAppsService.list(BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS).stream()
                .filter(app -> permissionsService.hasBusinessAppPrivilege(authCtx, app, BusinessAppsService.BusinessAppPrivilegeType.USE))
                .map(app -> app.desc)
                .map(BusinessAppListItem::new)
                .collect(Collectors.toList());
    }

    @AuditedCall({"msgType", "business-app-get", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}", method = RequestMethod.GET)
    public @ResponseBody BusinessAppDetails get(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        // Besides authentication, the transaction checks that Business Applications are allowed
        // and that the caller holds USE on this id before anything is loaded.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            businessAppsService.checkBusinessAppsAllowedOrThrow();
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
        }

        // Options start from the descriptor only; an admin also gets READ_SETTINGS. Example: a
        // non-admin call loads with [READ_DESCRIPTOR], an admin call with [READ_DESCRIPTOR,
        // READ_SETTINGS], and the EnumSet is turned into the varargs array getMandatory expects.
        EnumSet<BusinessAppsDAO.ReadOption> options = EnumSet.of(BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
        if (permissionsService.isAdmin(authCtx)) {
            options.add(BusinessAppsDAO.ReadOption.READ_SETTINGS);
        }
        BusinessApp app = businessAppsService.getMandatory(businessAppId, options.toArray(BusinessAppsDAO.ReadOption[]::new));

        return new BusinessAppDetails(app);
    }

    @AuditedCall({"msgType", "business-app-get-settings", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/settings", method = RequestMethod.GET)
    public @ResponseBody BusinessAppSettings getSettings(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        // Captured inside the transaction so the redaction below can use it after the AuthCtx is
        // out of scope.
        boolean admin;
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            admin = permissionsService.isAdmin(authCtx);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
        }

        BusinessAppSettings settings = businessAppsService.getMandatory(businessAppId, BusinessAppsDAO.ReadOption.READ_SETTINGS).settings;

        // Non-admins holding USE still get the settings, but with permissions and
        // defaultPermission set to null on the object just loaded, so the access rules are not
        // disclosed.
        if (!admin) {
            settings.permissions = null;
            settings.defaultPermission = null;
        }

        return settings;
    }

    @AuditedCall({"msgType", "business-app-save-settings", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/settings", method = RequestMethod.PUT)
    public @ResponseBody void saveSettings(HttpServletRequest req, @PathVariable String businessAppId, @RequestBody BusinessAppSettings settings) throws Exception {
        // Only admins may save, and the save itself runs after the read transaction has closed.
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        businessAppsService.saveSettings(businessAppId, settings);
    }

    @AuditedCall({"msgType", "business-app-install-from-store", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/install-from-store", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<BusinessAppStoreService.InstallationResult> installFromStore(HttpServletRequest req, @RequestBody InstallFromStoreRequest request) throws Exception {
        checkNotBlank(request.businessAppId, "businessAppId is required");

        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Installing is refused when the id already exists; upgradeFromStore makes the
            // opposite check, so each id goes through exactly one of the two paths.
            if (businessAppsService.exists(request.businessAppId)) {
                throw new IllegalArgumentException("Business Application '" + request.businessAppId + "' is already installed");
            }
        }

        // The final flag is false here and true in upgradeFromStore; it is the only difference
        // between the two downloadAndInstall calls.
        return businessAppStoreService.downloadAndInstall(request.businessAppId, authCtx, false);
    }

    @AuditedCall({"msgType", "business-app-upgrade-from-store", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/upgrade-from-store", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<BusinessAppStoreService.InstallationResult> upgradeFromStore(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Upgrading something not installed is reported as NotFoundException, not as a bad
            // argument.
            if (!businessAppsService.exists(businessAppId)) {
                throw new NotFoundException("Business Application '" + businessAppId + "' is not installed");
            }
        }

        return businessAppStoreService.downloadAndInstall(businessAppId, authCtx, true);
    }

    @AuditedCall({"msgType", "business-app-delete", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/actions/delete", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<BusinessAppStoreService.InstallationResult> delete(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        DSSAuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            // Cast to DSSAuthCtx because businessAppsService.delete takes that type; the code-env
            // and instance endpoints cast the same way.
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The body is read only after the admin check, and its force flag goes straight to the
        // service.
        DeleteBusinessAppRequest request = getRequestBodyAs(req, DeleteBusinessAppRequest.class);
        return businessAppsService.delete(authCtx, businessAppId, request.force);
    }

    @AuditedCall({"msgType", "business-app-create-code-env", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/code-env/actions/create", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeEnvModel.EnvCreationResult> createCodeEnv(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        DSSAuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // Creating the env needs the create-code-env privilege, not admin; updateCodeEnv
            // requires admin instead.
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        // Descriptor and code-env information are both needed: codeEnvName comes from the
        // descriptor, codeEnvLang from the code-env read.
        BusinessApp app = businessAppsService.getOrNull(businessAppId,
                BusinessAppsDAO.ReadOption.READ_DESCRIPTOR,
                BusinessAppsDAO.ReadOption.READ_CODEENV);
        checkBusinessAppCodeEnvDefined(businessAppId, app);

        // Creation is refused if an env of that name already exists anywhere, so an existing
        // environment is never overwritten here; updateCodeEnv requires the opposite.
        if (CodeEnvUtilsBase.getEnvNamesSet().contains(app.desc.codeEnvName)) {
            throw new IllegalArgumentException("Code env " + app.desc.codeEnvName + " already exists, it cannot be created");
        }

        // The request body is parsed into the descriptor class matching the app's language: PYTHON
        // to PythonEnvDesc, R to REnvDesc. Any other language is rejected before the body is read.
        CodeEnvModel.AbstractEnvDesc envDesc;
        if (app.codeEnvLang == CodeEnvModel.EnvLang.PYTHON) {
            envDesc = getRequestBodyAs(req, CodeEnvModel.PythonEnvDesc.class);
        } else if (app.codeEnvLang == CodeEnvModel.EnvLang.R) {
            envDesc = getRequestBodyAs(req, CodeEnvModel.REnvDesc.class);
        } else {
            throw new IllegalArgumentException("Business Application code environments only support Python and R");
        }
        // Whatever the body says, the deployment mode is forced to BUSINESS_APP_MANAGED, and this
        // value is passed to startImportEnv below.
        envDesc.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED;

        // The env sources live in the application's folder under code-env/<language folder name>.
        // Example: for a Python app this resolves to <app folder>/code-env/ followed by the folder
        // name PYTHON reports.
        File envFolder = new File(new File(businessAppsService.getFolder(businessAppId), "code-env"), app.codeEnvLang.getFolderName());
        // Builds the import folder from the app's env folder, the parsed env description and the
        // Python interpreters the node offers; the result is then used as both folder arguments of
        // startImportEnv.
        File importFolder = CodeEnvUtilsBase.prepareBusinessAppImport(envFolder, app.codeEnvLang, envDesc, availablePythonInterpretersService.getAvailablePythonInterpreters());

        CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();

        // The import service depends on the node type: API nodes are refused, and automation and
        // design nodes receive identical arguments through their own services.
        switch (ApplicationConfigurator.getNodeType()) {
            case API:
                throw new IllegalStateException("Business Application code-envs are not supported on API nodes");
            case AUTOMATION:
                return automationNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, app.desc.codeEnvName, app.codeEnvLang, importFolder, importFolder, updateSettings, null, false, businessAppId, true);
            case DESIGN:
                return designNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, app.desc.codeEnvName, app.codeEnvLang, importFolder, importFolder, updateSettings, null, false, businessAppId, true);
        }

        // Reached only if the node type matches none of the three cases, so the method never
        // returns normally without a future.
        throw new IncompatibleClassChangeError();
    }

    @AuditedCall({"msgType", "business-app-update-code-env", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/code-env/actions/update", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeEnvModel.EnvUpdateResult> updateCodeEnv(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        DSSAuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // Updating requires admin, unlike creation, which only needs the create-code-env
            // privilege.
            permissionsService.checkAdmin(authCtx);
        }

        BusinessApp app = businessAppsService.getOrNull(businessAppId,
                BusinessAppsDAO.ReadOption.READ_DESCRIPTOR,
                BusinessAppsDAO.ReadOption.READ_CODEENV);
        checkBusinessAppCodeEnvDefined(businessAppId, app);

        // The env must already exist under the app's codeEnvName; otherwise the caller is told to
        // create it first by failing here.
        if (!CodeEnvUtilsBase.getEnvNamesSet().contains(app.desc.codeEnvName)) {
            throw new IllegalArgumentException("Cannot update code env " + app.desc.codeEnvName + " because it cannot be found");
        }

        // Same folder layout as createCodeEnv: <app folder>/code-env/<language folder name>.
        File envFolder = new File(new File(businessAppsService.getFolder(businessAppId), "code-env"), app.codeEnvLang.getFolderName());
        CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();

        switch (ApplicationConfigurator.getNodeType()) {
            case API:
                throw new IllegalStateException("Business Application code-envs are not supported on API nodes");
            case AUTOMATION:
                // The env spec is refreshed from the app's folder before the update starts, and
                // the update follows that spec, so the two calls must stay in this order.
                automationNodeEnvsService.updateSpecFromBusinessApp(authCtx, app.codeEnvLang, app.desc.codeEnvName, envFolder);
                return automationNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, app.codeEnvLang, app.desc.codeEnvName, updateSettings, businessAppId, false);
            case DESIGN:
                designNodeEnvsService.updateSpecFromBusinessApp(authCtx, app.codeEnvLang, app.desc.codeEnvName, envFolder);
                return designNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, app.codeEnvLang, app.desc.codeEnvName, updateSettings, businessAppId, false);
        }

        throw new IncompatibleClassChangeError();
    }

    @AuditedCall({"msgType", "business-app-list-instances", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances", method = RequestMethod.GET)
    public @ResponseBody List<BusinessAppInstanceItem> listInstances(HttpServletRequest req, @PathVariable String businessAppId) throws Exception {

        // Unlike most handlers, the whole listing runs inside the read transaction, and the
        // service receives the caller's AuthCtx along with the id.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);

            return businessAppsService.listInstancesUnsafe(authCtx, businessAppId).stream()
                    .map(BusinessAppInstanceItem::new)
                    .collect(Collectors.toList());
        }
    }

    @AuditedCall({"msgType", "business-app-create-instance", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CreateOrUpgradeInstanceResult> createInstance(HttpServletRequest req, @PathVariable String businessAppId, @RequestBody CreateInstanceRequest request) throws Exception {

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // Creating an instance requires the CREATE privilege on the application, checked
            // before the body's projectKey is validated.
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);
        }

        checkNotBlank(request.projectKey, "projectKey is required");

        // The path id and the body fields are copied into service parameters; project creation
        // itself runs asynchronously behind the returned future.
        CreateOrUpgradeInstanceParams params = new CreateOrUpgradeInstanceParams();

        params.businessAppId = businessAppId;
        params.projectKey = request.projectKey;
        params.projectName = request.projectName;
        params.shortDesc = request.shortDesc;

        return businessAppsService.createInstance(authCtx, params);
    }

    @AuditedCall({"msgType", "business-app-upgrade-instance", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/upgrade", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CreateOrUpgradeInstanceResult> upgradeInstance(HttpServletRequest req, @PathVariable String businessAppId, @PathVariable String projectKey) throws Exception {

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // Upgrading an instance also requires CREATE, and the project must be an instance of
            // this application, which is checked while still inside the transaction.
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            checkBusinessAppInstanceAssociation(businessAppId, projectKey);
        }

        return businessAppsService.upgradeInstance(authCtx, businessAppId, projectKey);
    }

    @AuditedCall({"msgType", "business-app-instance-get-user-permissions", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}", "userLogin", "${userLogin}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/permissions/{userLogin}", method = RequestMethod.GET)
    public @ResponseBody BusinessAppInstanceUserPermissions getInstanceUserPermissions(HttpServletRequest req, @PathVariable String businessAppId, @PathVariable String projectKey, @PathVariable String userLogin) throws Exception {

        // Validated before any authentication or transaction, so a blank login fails fast.
        checkNotBlank(userLogin, "user is required");

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = this.authService.getTicketOrKey(req);
            // The caller needs USE on the application and EDIT_PERMISSIONS on the project to
            // inspect another user's access.
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            checkBusinessAppInstanceAssociation(businessAppId, sp);

            // Only internal users are looked up; an unknown login gives NotFoundException rather
            // than all-false permissions.
            UsersDAO.User user = usersService.getInternalUserOrNullUnsafe(userLogin);
            if (user == null) {
                throw new NotFoundException("User '" + userLogin +"' does not exist");
            }

            BusinessAppInstanceUserPermissions result = new BusinessAppInstanceUserPermissions();
            // An AuthCtx is built for the target user so the same privilege checks can be
            // evaluated as that user instead of as the caller.
            DSSAuthCtx userAuthCtx = DSSAuthCtx.forUserLogin(user);

            result.login = userLogin;
            // The short-circuits encode the nesting. Example: a user with READ_CONF only gets
            // admin false, writeProjectContent false and readProjectContent true, while a project
            // ADMIN gets all three true without the WRITE_CONF or READ_CONF lookups.
            result.admin = permissionsService.hasProjectPrivilege(userAuthCtx, sp, Privileges.ProjectLevelPrivilegeType.ADMIN);
            result.writeProjectContent = result.admin || permissionsService.hasProjectPrivilege(userAuthCtx, sp, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            result.readProjectContent = result.writeProjectContent || permissionsService.hasProjectPrivilege(userAuthCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            return result;
        }
    }

    @AuditedCall({"msgType", "business-app-instance-restart", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/restart", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<WebAppBackendInstance.BackendState> restartInstance(HttpServletRequest req, @PathVariable String businessAppId, @PathVariable String projectKey) throws Exception {

        DSSAuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // All checks and the webapp lookup happen in the transaction; the restart itself runs
            // after it closes and returns a future of the backend state.
            webApp = checkAndGetBusinessAppInstanceWebApp(authCtx, businessAppId, projectKey);
        }

        return webAppsService.restartBackend_NT(authCtx, webApp);
    }

    @AuditedCall({"msgType", "business-app-instance-stop", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/stop", method = RequestMethod.POST)
    public void stopInstance(HttpServletRequest req, @PathVariable String businessAppId, @PathVariable String projectKey) throws Exception {

        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx)this.authService.getTicketOrKey(req);
            // Same checks as restartInstance, including WRITE_CONF on the project, before the
            // backend is stopped outside the transaction.
            webApp = checkAndGetBusinessAppInstanceWebApp(authCtx, businessAppId, projectKey);
        }

        webAppsService.stopBackend(webApp);
    }

    @AuditedCall({"msgType", "business-app-install-from-archive"})
    @RequestMapping(value = "/publicapi/business-apps/install-from-archive", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<BusinessAppStoreService.InstallationResult> installBusinessAppFromArchive(
        HttpServletRequest req,
        @RequestParam("file") MultipartFile filePart
    ) throws Exception {

        // The admin check runs before any temp folder is created, so a refused caller leaves
        // nothing on disk.
        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = this.authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The temp folder is only closed here if the copy fails. It is handed to startUploadAndInstall with the
        // uploaded archive already copied to the location getBusinessAppArchive gives for it.
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("business-app-uploads");
        try {
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), BusinessAppStoreService.getBusinessAppArchive(tmpDir));
        } catch (Exception e) {
            // Closing tmpDir removes the partial upload before the failure is rethrown unchanged.
            tmpDir.close();
            throw e;
        }

        return businessAppStoreService.startUploadAndInstall(tmpDir, authCtx);
    }
}
