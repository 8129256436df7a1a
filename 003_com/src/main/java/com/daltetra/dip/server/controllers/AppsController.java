/*
 * Serves the /api/apps HTTP endpoints for application templates and their instances: listing them,
 * reading summaries and access info, instantiating, updating or skipping updates, managing a test
 * instance, checking and deleting instances, and rendering template images. Most handlers follow
 * one shape: open a read transaction, resolve the mandatory user from the request, and run
 * permission or licence checks and the _T service calls inside it. Work named _NT (enrichment,
 * instantiation, deletion) runs after the transaction closes, using the AuthCtx captured inside
 * it. Results go out through writeJSON or as @ResponseBody values, and only skipInstanceUpdate
 * opens a write transaction and commits.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * Endpoints for Daltetra Apps
 */
@Controller
public class AppsController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired protected TimelinesInternalDB timelinesDAO;
    @Autowired protected LicenseEnforcementService licenseEnforcementService;
    @Autowired protected AppsService appsService;
    @Autowired protected ProjectsService projectsService;
    @Autowired protected ScenariosService scenariosService;
    @Autowired protected PermissionsService permissionsService;
    @Autowired protected CustomAppTemplatesService customAppTemplatesService;
    @Autowired protected DiscussionsService discussionsService;
    /**
     * Renders template pictures for getAppTemplateImage. It is named service rather than after its
     * type, so callers look for it under that name.
     */
    @Autowired protected ImageService service;

    /**
     * Lists the templates the user can see. includeLimitedVisibility is passed to the service, and
     * enrichWithHomepageInfo optionally adds homepage data to the result. Both flags default to
     * false when absent.
     */
    @AuditedCall(value = {
        "msgType", "apps-list"
    } )
    @RequestMapping(value = "/api/apps/list-templates", method = RequestMethod.GET)
    public void listAppTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean includeLimitedVisibility, @RequestParam(required = false) boolean enrichWithHomepageInfo) throws Exception {
        AppsService.AppsList notRecipes;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            notRecipes = appsService.listAppTemplates_T(authCtx, includeLimitedVisibility, false);
        }

        // Enrichment runs after the read transaction has closed, using the user resolved inside
        // it. It mutates notRecipes in place before it is serialized.
        if (enrichWithHomepageInfo) {
            appsService.enrichAppListWithHomepageInfo_NT(authCtx, notRecipes);
        }
        writeJSON(resp, notRecipes);
    }

    /**
     * Lists the app instances visible to the current user. The list is built inside a read
     * transaction and written after it closes.
     */
    @AuditedCall(value = {
        "msgType", "apps-list-instances"
    } )
    @RequestMapping(value = "/api/apps/list-instances", method = RequestMethod.GET)
    public void listAppInstances(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        Object appInstances;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            appInstances = appsService.listAppInstances_T(authCtx);
        }
        writeJSON(resp, appInstances);
    }

    /**
     * Response for get-access-info. The two boxed flags stay null when the user already has
     * instantiate permission, because they are only computed in the no-access branch. hasAnyAccess
     * starts false and is overwritten by the permission check.
     */
    static class AppAccessInfo {
        public Boolean isVisible;
        public Boolean isAccessRequestsEnabled;
        public boolean hasAnyAccess = false;
    }

    /**
     * Tells the client whether it may use a template, or at least see it or request access to it.
     * Requests that qualify for none of these are rejected with an UnauthorizedException.
     */
    @AuditedCall(value = {
        "msgType", "app-get-access-info",
        "projectKey", "${projectKey}"
    } )
    @RequestMapping("/api/apps/get-access-info")
    public void getAppAccessInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId) throws Exception {
        AuthCtx authCtx;
        AppAccessInfo appAccessInfo = new AppAccessInfo();
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            AppManifest manifest;
            // Any failure to load the manifest, including an unknown appId, is turned into the
            // same unauthorized message used for missing rights. The response therefore does not
            // distinguish a nonexistent app from an inaccessible one.
            try {
                manifest = appsService.getAppTemplateManifest_T(appId);
            } catch (Exception ex) {
                throw new UnauthorizedException("Failed to read application permissions. Application does not exist or you do not have the permission to access it.", "check-failed");
            }

            // 1. checks whether user has a instantiate permission
            appAccessInfo.hasAnyAccess = appsService.hasAppInstantiatePerm_T(authCtx, manifest);
            // Visibility and access-request settings are only consulted when the user lacks
            // instantiate permission. Both are decided from the manifest together with the general
            // settings.
            if (!appAccessInfo.hasAnyAccess) {
                GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
                // 2. get visibility/ access requests enabled
                appAccessInfo.isVisible = appsService.isVisible(manifest, generalSettings);
                appAccessInfo.isAccessRequestsEnabled = appsService.isAccessRequestsEnabled(manifest, generalSettings);
            }
        }
        // BooleanUtils.isNotTrue treats null as not true. With no access, isVisible false and
        // isAccessRequestsEnabled null, the request is rejected. If either flag is true, the info
        // is returned with hasAnyAccess false.
        if (!appAccessInfo.hasAnyAccess && BooleanUtils.isNotTrue(appAccessInfo.isVisible)
                && BooleanUtils.isNotTrue(appAccessInfo.isAccessRequestsEnabled)) {
            throw new UnauthorizedException("Failed to read application permissions. Application does not exist or you do not have the permission to access it.", "check-failed");
        } else {
            writeJSON(resp, appAccessInfo);
        }
    }

    /**
     * Returns a template summary with its image info. The instantiate-permission check only runs
     * when the template is not visible under the general settings, so visible templates are
     * summarized for any authenticated user.
     */
    @AuditedCall(value = {
        "msgType", "apps-get",
        "appId", "${appId}",
    } )
    @RequestMapping(value = "/api/apps/get-visible-template-summary", method = RequestMethod.GET)
    public void getVisibleAppTemplateSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId) throws Exception {
        AppManifest manifest;
        AppsService.AppImageInfo imageInfo;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            manifest = appsService.getAppTemplateManifest_T(appId);
            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            if (!appsService.isVisible(manifest, generalSettings)) {
                appsService.checkAppInstantiatePerm_T(authCtx, manifest);
            }
            imageInfo = appsService.getAppImageInfo(manifest);
        }

        writeJSON(resp, new AppsService.AppListItem(manifest, imageInfo));
    }


    /**
     * Builds the template page data, then decorates each instance with homepage info. The licence
     * check and the instantiate-permission check both come before any data is read.
     */
    @AuditedCall(value = {
        "msgType", "apps-get",
        "appId", "${appId}",
    } )
    @RequestMapping(value = "/api/apps/get-template-summary", method = RequestMethod.GET)
    public void getAppTemplateSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId) throws Exception {
        AuthCtx authCtx;
        AppsService.AppTemplatePageData ret;

        // Filled inside the read transaction and handed to the enrichment step, which runs after
        // the transaction is closed. Keys are project keys.
        Map<String, List<Scenario>> scenariosMap = new HashMap<>();

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            licenseEnforcementService.checkUseDaltetraAppsAllowed(authCtx);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);

            ret = appsService.getAppTemplatePageData_T(authCtx, appId);

            logger.info("Got instance list, getting scenarios");

            for (ProjectsService.HomepageProjectItem hpi : ret.instances) {
                List<Scenario> scenarios = Lists.newArrayList();
                // I need unsafe calls because I am looping on a lot of projects
                // this is accepted provided that we already checked that user has rights
                // to instantiate the app
                try {
                    // listUnsafe skips per-project permission checks. It relies on the
                    // instantiate-permission check made above for this app.
                    scenarios.addAll(scenariosService.listUnsafe(hpi.projectKey));
                } catch (Exception e) {
                    logger.warn("Unable to retrieve scenarios of project", e);
                }
                // The key is stored even when listing failed, so every instance gets an entry,
                // possibly an empty list.
                scenariosMap.put(hpi.projectKey, scenarios);
            }
        }

        logger.info("Got instance list, enriching");

        for (ProjectsService.HomepageProjectItem hpi : ret.instances) {
            projectsService.enrichHomepageProjectItem_NT(hpi, authCtx, false, false, scenariosMap);
        }

        writeJSON(resp, ret);
    }

    /**
     * Streams a PNG for the template, with Last-Modified and Expires headers and support for
     * If-Modified-Since. The user is required through getMandatoryUserNoXSRF, whose return value
     * is not used.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/apps/get-template-image", method = RequestMethod.GET)
    public void getAppTemplateImage(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String appId,
            @RequestParam(value = "size", required = false) String requestedSize) throws Exception {
        MutableLong lastModified = new MutableLong();
        AppsService.AppImageInfo imageInfo;
        InputStream picData;

        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
            AppManifest appManifest = appsService.getAppTemplateManifest_T(appId);
            imageInfo = appsService.getAppImageInfo(appManifest);

            // initials stays null unless showInitials is true. A null or blank label passes
            // through unchanged.
            String initials = null;
            if (BooleanUtils.isTrue(imageInfo.showInitials)) {
                initials = appManifest.label;
                if (StringUtils.isNotBlank(appManifest.label)) {
                    // The regex deletes every run of word characters that follows a word
                    // character, plus one optional trailing whitespace, keeping the first
                    // character of each word. "Sales Forecast" becomes "SF". "Churn" becomes "C",
                    // which is shorter than 2, so the full label "Churn" is used instead.
                    initials = appManifest.label.replaceAll("(?<=\\w)\\w+\\s?", "");
                    if (initials.length() < 2) {
                        initials = appManifest.label;
                    }
                }
            }

            // The colour falls back to defaultImgColor when imgColor is null. lastModified is
            // passed as a mutable holder and read afterwards for the Last-Modified header and the
            // 304 decision.
            picData = service.getImage(null, "APP", appId, requestedSize, lastModified, imageInfo.imgColor != null ? imageInfo.imgColor : imageInfo.defaultImgColor, imageInfo.imgPattern, initials);
        }

        resp.setDateHeader("Last-Modified", lastModified.longValue());
        resp.setContentType("image/png");
        // Expires is one minute ahead (60000 ms) for app images and 24 hours ahead (86,400,000 ms)
        // otherwise.
        resp.addDateHeader("Expires", System.currentTimeMillis() + (imageInfo.isAppImg ? 60000 : 24 * 3600 * 1000));
        // Per the servlet API, getDateHeader returns -1 when the header is absent. A non-negative
        // lastModified then fails the comparison below and the full image is sent.
        long ifModifiedSince = req.getDateHeader("If-Modified-Since");

        try {
            // An image modified at or before the client's cached date gets a 304 with no body.
            if (lastModified.longValue() <= ifModifiedSince) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                IOUtils.copy(picData, resp.getOutputStream());
            }
        } finally {
            // The stream is closed in both branches, including the 304 case where it was never
            // read.
            picData.close();
        }
    }

    /**
     * Returns one instance's data after checking READ_CONF on that project and the licence for
     * apps.
     */
    @AuditedCall(value = {
            "msgType", "apps-get-instance",
            "projectKey", "${projectKey}",
    } )
    @RequestMapping(value = "/api/apps/get-instance-summary", method = RequestMethod.GET)
    public void getAppInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception
    {
        AuthCtx authCtx;
        Object appInstance;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            licenseEnforcementService.checkUseDaltetraAppsAllowed(authCtx);

            appInstance = appsService.getAppInstanceData_T(authCtx, projectKey);
        }
        writeJSON(resp, appInstance);
    }

    /**
     * Starts creating a new project from a template. The permission check runs in a read
     * transaction, and the instantiation itself runs after that transaction has closed.
     */
    @AuditedCall(value = {
        "msgType", "apps-instantiate",
        "appId", "${appId}",
        "targetProjectKey", "${targetProjectKey}",
    } )
    @RequestMapping(value = "/api/apps/instantiate", method = RequestMethod.POST)
    public void instantiateApp(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String appId,
            @RequestParam String targetProjectKey,
            @RequestParam String targetProjectLabel
    ) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }

        // A null targetProjectKey is turned into a 400 response. The description argument is null,
        // so the new project gets no short description from this endpoint.
        AppsService.AppInstantiationParams appInstantiationParams = new AppsService.AppInstantiationParams(
                Optional.ofNullable(targetProjectKey).orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "targetProjectKey is mandatory")),
                targetProjectLabel,
                null,
                appId);

        // The two boolean flags are both false here, whereas updateInstance passes true for the
        // first one.
        writeJSON(resp, appsService.startInstantiate_NT(authCtx, appId, appInstantiationParams, false, false));
    }

    /**
     * Re-instantiates the template over an existing project. Project description, variables and
     * security permissions are each kept unless the matching flag is false, and all three flags
     * default to true.
     */
    @AuditedCall(value = {
        "msgType", "apps-update-instance",
        "appId", "${appId}",
        "projectKey", "${projectKey}",
        "keepVariables", "${keepVariables}",
        "keepProjectSecurityPermission", "${keepProjectSecurityPermission}"
    } )
    @RequestMapping(value = "/api/apps/update-instance", method = RequestMethod.POST)
    public void updateInstance(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String appId,
            @RequestParam String projectKey,
            @RequestParam(required = false, defaultValue = "true") boolean keepProjectDescription,
            @RequestParam(required = false, defaultValue = "true") boolean keepVariables,
            @RequestParam(required = false, defaultValue = "true") boolean keepProjectSecurityPermission
    ) throws Exception {
        AuthCtx authCtx;
        SerializedProject project;
        JsonObject variables;
        List<SerializedProject.PermissionItem> projectPermissions;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            appsService.checkAppInstantiatePerm_T(authCtx, appId);
            // The project is read through getMandatoryUnsafe. The only check made before this is
            // the app-instantiate permission above.
            project = projectsService.getMandatoryUnsafe(projectKey);
            // Only the project's local, unresolved variables are read, inside the same read
            // transaction.
            variables = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t).local;
            // When permissions are not kept, null is passed to the instantiation params.
            projectPermissions = keepProjectSecurityPermission ? project.permissions : null;
        }

        // Dropping variables still preserves projectRandomKey. With
        // {"projectRandomKey":"k","a":1}, variables become {"projectRandomKey":"k"}. Without that
        // key, variables become an empty object.
        if (!keepVariables) {
            String projectRandomKey = null;
            if (variables.has("projectRandomKey")) {
                projectRandomKey = variables.get("projectRandomKey").getAsString();
            }
            variables = new JsonObject();
            if (projectRandomKey != null) {
                variables.addProperty("projectRandomKey", projectRandomKey);
            }
        }

        String projectDescription = keepProjectDescription ? project.shortDesc : null;
        // The existing project name is reused as the label, and the project key is the same as the
        // target.
        AppsService.AppInstantiationParams appInstantiationParams = new AppsService.AppInstantiationParams(projectKey, project.name, projectDescription, appId, variables, projectPermissions, false);
        writeJSON(resp, appsService.startInstantiate_NT(authCtx, appId, appInstantiationParams, true, false));
    }

    /**
     * Records that the given version should be skipped for this instance. The user needs
     * WRITE_CONF on the project, and nothing is written to the response body.
     */
    @AuditedCall(value = {
        "msgType", "apps-skip-instance-update",
        "appId", "${appId}",
        "projectKey", "${projectKey}",
        "keepVariables", "${keepVariables}"
    } )
    @RequestMapping(value = "/api/apps/skip-instance-update", method = RequestMethod.POST)
    public void skipInstanceUpdate(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String appId,
            @RequestParam String projectKey,
            @RequestParam String versionToSkip
    ) throws Exception {
        // The user comes from the write transaction rather than from authService.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();

            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            appsService.skipInstanceUpdate_T(projectKey, versionToSkip);
            // Committing last means the skip is only recorded once the permission check and the
            // service call have both succeeded.
            t.commit("Skip instance update");
        }
    }

    /**
     * Creates the app's test instance, or updates it if one already exists. With fullUpdate, the
     * existing one is first deleted with all four clear flags set to true.
     */
    @AuditedCall(value = {
        "msgType", "apps-test-update",
        "appId", "${appId}",
    } )
    @RequestMapping(value = "/api/apps/create-or-update-test-instance", method = RequestMethod.POST)
    public void createOrUpdateTestInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId,
            @RequestParam(required = false, defaultValue = "false") boolean fullUpdate
    ) throws Exception {
        AuthCtx authCtx;
        String existing;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            appsService.checkAppInstantiatePerm_T(authCtx, appId);

            existing = appsService.getTestInstance_T(authCtx, appId);
        }
        // The delete step needs both fullUpdate and a non-blank existing key. The result of the
        // deletion attempt is not inspected before re-creating.
        if (fullUpdate && StringUtils.isNotBlank(existing)) {
            logger.info("Recreating test instance => trash " + existing);
            projectsService.projectDeletionAttempt(authCtx, existing, true, true, true, true);
        }
        writeJSON(resp, appsService.createOrUpdateTestInstance_NT(authCtx, appId));
    }

    /**
     * Returns the test instance key for the app. Unlike most handlers here, the JSON is written
     * while the read transaction is still open.
     */
    @AuditedCall(value = {
            "msgType", "apps-test-get",
            "appId", "${appId}"
    } )
    @RequestMapping(value="/api/apps/get-test-instance", method= RequestMethod.GET)
    public void getTestInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId)
            throws IOException, DKUSecurityException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            writeJSON(resp, appsService.getTestInstance_T(authCtx, appId));
        }
    }

    /**
     * Response for get-app-recipe-usability. reason is set only when canEdit is false. projectKey
     * is set only for PROJECT origin, and pluginId only when a plugin descriptor was found.
     */
    public static class AppRecipeUsability {
        public String appId;
        public AppsService.AppOrigin origin;
        public String projectKey;
        public String pluginId;
        public String reason;
        public boolean canEdit;
    }

    /**
     * Decides whether the current user may edit the template behind an app recipe type. It looks
     * at the template's origin, either a project or a plugin, and the user's rights on it.
     */
    @AuditedCall(value = {
            "msgType", "apps-recipe-get",
            "recipeType", "${recipeType}"
    } )
    @RequestMapping(value="/api/apps/get-app-recipe-usability", method= RequestMethod.GET)
    public void getAppRecipeUsability(HttpServletRequest req, HttpServletResponse resp, @RequestParam String recipeType)
            throws IOException, DKUSecurityException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            RecipeMeta meta = RecipeRegistry.getMeta(recipeType);
            // A null meta also fails instanceof, so unknown recipe types raise the same
            // IllegalArgumentException.
            if (!(meta instanceof AppRecipeMeta)) {
                throw new IllegalArgumentException("Recipe type is not a known app recipe");
            }

            AppRecipeUsability ret = new AppRecipeUsability();

            AppRecipeMeta appRecipeMeta = (AppRecipeMeta) meta;
            ret.appId = appRecipeMeta.getAppId();
            ret.origin = AppsService.AppOrigin.fromAppId(ret.appId);
            if (ret.origin == AppsService.AppOrigin.PROJECT) {
                ret.projectKey = AppsService.getProjectKey(ret.appId);
                if (!projectsService.projectExists(ret.projectKey)) {
                    ret.canEdit = false;
                    ret.reason = "The project providing the application template doesn't exist";
                } else if (!permissionsService.hasProjectPrivilege(authCtx, ret.projectKey, AppsService.minimumPermissionForEditingAppDesigner())) {
                    ret.canEdit = false;
                    ret.reason = "Insufficient rights on the project providing the application template";
                } else {
                    ret.canEdit = true;
                }
            } else if (ret.origin == AppsService.AppOrigin.PLUGIN) {
                // The plugin descriptor is looked up by recipe type, not by appId.
                LoadedCustomAppTemplate loadedDesc = customAppTemplatesService.getLoadedDescByElementType(recipeType);
                if (loadedDesc == null) {
                    ret.canEdit = false;
                    ret.reason = "No plugin provides the application";
                } else {
                    ret.pluginId = loadedDesc.getOwnerPluginId();
                    // A global admin can edit without holding plugin-level ADMIN on the plugin.
                    if (!authCtx.isAdmin() && !permissionsService.hasPluginPrivilege(authCtx, ret.pluginId, Privileges.PluginLevelPrivilegeType.ADMIN)) {
                        ret.canEdit = false;
                        ret.reason = "Insufficient rights on the plugin providing the application template";
                    } else {
                        ret.canEdit = true;
                    }
                }
            } else {
                // Any origin other than PROJECT or PLUGIN is rejected.
                throw new IllegalArgumentException("Unknown app type");
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Checks the app-instantiate permission, then ADMIN on each listed project. It merges every
     * project's deletability messages into one InfoMessages, which is empty for an empty list.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/apps/check-instances-deletability")
    public @ResponseBody InfoMessage.InfoMessages checkInstancesDeletability(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId,
                                                                       @RequestParam List<String> projectKeys) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);

            for (String projectKey : projectKeys) {
                // This overload takes the request itself rather than the AuthCtx resolved above.
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
                TaggableObjectsDeletionService.DeletionResult deletionResult = projectsService.checkProjectDeletability(projectKey, false);
                ret.mergeFrom(deletionResult);
            }
        }

        return ret;
    }

    /**
     * Deletes the listed instance projects one by one and merges each attempt's messages. The four
     * clear flags are passed unchanged to every deletion.
     */
    @AuditedCall(value = {
        "msgType", "instances-delete",
        "appId", "${appId}",
    } )
    @RequestMapping(value = "/api/apps/delete-instances")
    public @ResponseBody InfoMessage.InfoMessages deleteInstances(HttpServletRequest req, HttpServletResponse resp, @RequestParam String appId,
                                                                       @RequestParam List<String> projectKeys,
                                                                       @RequestParam boolean clearManagedDatasets,
                                                                       @RequestParam boolean clearOutputManagedFolders,
                                                                       @RequestParam boolean clearManagedKnowledgeBanks,
                                                                       @RequestParam boolean clearJobAndScenarioLogs) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            // Only the app-instantiate permission is checked here, inside the read transaction.
            // The deletions below run after it has closed.
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        for (String projectKey : projectKeys) {
            ret.mergeFrom(projectsService.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders,
                    clearManagedKnowledgeBanks, clearJobAndScenarioLogs));
        }
        return ret;
    }

    /**
     * Shared by every handler for info and warning logs, such as scenario-listing failures and
     * test-instance re-creation.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.apps.controller");
}
