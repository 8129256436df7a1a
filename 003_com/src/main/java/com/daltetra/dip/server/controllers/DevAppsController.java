/*
 * HTTP endpoints for app-designer work on a project: reading and saving its app manifest and
 * bundle remapping settings, switching its app type, toggling its setup section, and exporting it
 * into a dev plugin as an app template. Each handler checks the caller's project privileges inside
 * a read or write transaction, then reads or changes the SerializedProject or its manifest through
 * ProjectsService and AppsService. Write handlers commit with a message, and some queue
 * TaggableObjectChangedEvents on PubSubService. The plugin export works in stages: a read
 * transaction collects the manifest, the plugin is created or located outside any transaction, and
 * the export then runs as a background future that moves the zip into the plugin folder.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.helper.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DevAppsController extends DIPInternalControllerBase {

    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private PermissionsService permissionsService;
    @Autowired protected AppsService appsService;
    @Autowired protected ProjectsService projectsService;
    @Autowired protected UsersService usersService;
    @Autowired protected IPluginsRegistryService pluginsRegistryService;
    @Autowired protected DevPluginsService devPluginsService;
    @Autowired protected FutureService futureService;
    @Autowired protected CustomAppTemplatesService appTemplatesService;
    @Autowired protected PubSubService pubSub;

    /**
     * Needs READ_CONF on the project. The manifest is fetched inside the read transaction, but the
     * response is written only after that transaction has closed.
     */
    @RequestMapping(value = "/api/projects/get-app-manifest", method = RequestMethod.GET)
    public void getProjectAppManifest(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        AppManifest manifest;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            manifest = appsService.getAppTemplateManifestForProject_T(projectKey);
        }
        writeJSON(resp, manifest);
    }

    @RequestMapping(value = "/api/projects/save-app-manifest", method = RequestMethod.POST)
    public void saveProjectAppManifest(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String appManifest) throws Exception {
        // The manifest is parsed and null-checked before any write transaction opens, so a
        // malformed or null body fails without touching project state.
        AppManifest am = JSON.parse(appManifest, AppManifest.class);
        Validate.notNull(am);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AppManifest currentManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
            // The app type is switching when useAsRecipeSettings goes from null to set, or from
            // set to null. For example, current null and new non-null means switching. Two
            // non-null values count as a plain edit, even if they differ.
            boolean isSwitchingAppType = (currentManifest.useAsRecipeSettings == null && am.useAsRecipeSettings != null) || (currentManifest.useAsRecipeSettings != null && am.useAsRecipeSettings == null);
            if (isSwitchingAppType) {
                // Switching can need a stronger privilege than editing. A refusal is replaced by a
                // message naming that privilege: ADMIN gives "project admin privileges", and
                // anything else gives "write project content permission".
                Privileges.ProjectLevelPrivilegeType requiredPrivilege = AppsService.minimumPermissionForSwitchingAppDesignerType();
                try {
                    permissionsService.checkProjectPrivileges(t.getUser(), projectKey, requiredPrivilege);
                } catch (UnauthorizedException e) {
                    String privilegeName = requiredPrivilege == Privileges.ProjectLevelPrivilegeType.ADMIN ? "project admin privileges" : "write project content permission";
                    throw new UnauthorizedException("Switching app type requires " + privilegeName, "project-authorization-failure");
                }

            } else {
                permissionsService.checkProjectPrivileges(t.getUser(), projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            }

            // The change event is queued before the save and commit, using the application id
            // derived from the project key.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey, AppsService.buildApplicationId(projectKey), t.getUser(), TaggableObjectChangedEvent.ActionType.MANIFEST_EDIT));
            appsService.saveAppTemplateManifestForProject(projectKey, am);
            t.commit("Saved app manifest");
        }
    }

    @RequestMapping(value = "/api/projects/get-app-remapping", method = RequestMethod.GET)
    public void getProjectAppRemapping(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // A project with no bundle container settings yields an empty default remapping object
            // rather than null, so callers always get a JSON object.
            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            if (sp.bundleContainerSettings == null) {
                writeJSON(resp, new ProjectRemappingSettings());
            } else {
                writeJSON(resp, sp.bundleContainerSettings.remapping);
            }
        }
    }

    @AuditedCall({"msgType", "automation-bundle-set-settings", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/save-app-remapping", method = RequestMethod.POST)
    public void saveRemappingsSettings(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @RequestParam String projectKey,
                                       @RequestParam String settings) throws Exception {
        // Node type is checked first, so this endpoint fails on non-design nodes before any
        // parsing or transaction.
        if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.DESIGN) {
            throw new IllegalStateException("Setting app remappings is only possible on a design node");
        }

        ProjectRemappingSettings remapping = JSON.parse(settings, ProjectRemappingSettings.class);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // The container is created on demand. When it already exists, only its remapping field
            // is replaced and its other settings are kept.
            if (sp.bundleContainerSettings == null) {
                sp.bundleContainerSettings = new BundleContainerSettings();
            }
            sp.bundleContainerSettings.remapping = remapping;
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            t.commit("Updated app remapping settings");
        }
    }


    @RequestMapping(value = "/api/projects/switch-app-type", method = RequestMethod.POST)
    public void switchAppType(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam("appType") String appTypeStr,
                              @RequestParam(required = false, value = "manifest") String manifestStr,
                              @RequestParam(required = false, value = "settings") String settingsStr) throws Exception {

        // Both optional parameters become null when blank. valueOf throws IllegalArgumentException
        // for an unknown type name, and this happens before the transaction starts.
        AppManifest manifest = StringUtils.isNotBlank(manifestStr) ? JSON.parse(manifestStr, AppManifest.class) : null;
        AppsService.ManifestCreationSettings settings = StringUtils.isNotBlank(settingsStr) ? JSON.parse(settingsStr, AppsService.ManifestCreationSettings.class) : null;
        SerializedProject.ProjectAppType appType = SerializedProject.ProjectAppType.valueOf(appTypeStr);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {

            AuthCtx authCtx = t.getUser();
            Privileges.ProjectLevelPrivilegeType requiredPrivilege = AppsService.minimumPermissionForSwitchingAppDesignerType();
            try {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, requiredPrivilege);
            } catch (UnauthorizedException e) {
                String privilegeName = requiredPrivilege == Privileges.ProjectLevelPrivilegeType.ADMIN ? "project admin privileges" : "write project content permission";
                throw new UnauthorizedException("Switching app type requires " + privilegeName, "project-authorization-failure");
            }

            SerializedProject sp = projectsService.getMandatory(projectKey);
            // A project with a setup section may be switched to REGULAR even if it is already
            // REGULAR. The flag is cleared and the same-type check is skipped. For example,
            // REGULAR with hasSetupSection true and appType REGULAR continues to the un-templatify
            // step below. Any other same-type request is rejected.
            if (sp.hasSetupSection && appType == SerializedProject.ProjectAppType.REGULAR) {
                sp.hasSetupSection = false;
                sp.projectAppType = SerializedProject.ProjectAppType.REGULAR;
            } else if (sp.projectAppType == appType) {
                throw new IllegalArgumentException("Project " + projectKey + " is already a " + appType);
            }
            sp.projectAppType = appType;
            // A temporary-instance marker makes sense only for APP_INSTANCE, so it is reset when
            // the project moves to any other type.
            if (appType != SerializedProject.ProjectAppType.APP_INSTANCE && BooleanUtils.isTrue(sp.isTemporaryAppInstance)) {
                sp.isTemporaryAppInstance = false;
            }
            // The project is saved before the manifest work. This saved copy is what the response
            // returns.
            SerializedProject saved = projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);

            // Manifest handling order: an explicit manifest wins. Without one, an APP_TEMPLATE
            // with creation settings is templatified using those settings. Any other non-REGULAR
            // type gets default templatification. REGULAR without a manifest does nothing here.
            if (manifest != null) {
                appsService.saveAppTemplateManifestForProject(projectKey, manifest);
            } else if (appType == SerializedProject.ProjectAppType.APP_TEMPLATE && settings != null) {
                appsService.appTemplatify_T(sp, settings);
            } else if (appType != SerializedProject.ProjectAppType.REGULAR) {
                appsService.appTemplatify_T(sp);
            }

            // Turning a project REGULAR removes its app-template state and queues a
            // MANIFEST_DELETE event for the derived application id. This also runs after an
            // explicit manifest was saved above.
            if (appType == SerializedProject.ProjectAppType.REGULAR) {
                String applicationId = AppsService.buildApplicationId(projectKey);
                appsService.unAppTemplatify_T(sp);
                pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, sp.projectKey, applicationId, t.getUser(), TaggableObjectChangedEvent.ActionType.MANIFEST_DELETE));
            }
            t.commit("Converted " + projectKey + " to a " + appType);
            // The saved project is written to the response after the commit, while still inside
            // the try block.
            writeJSON(resp, saved);
        }
    }

    @RequestMapping(value = "/api/projects/set-setup-section", method = RequestMethod.POST)
    public void addSetupAction(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam boolean enabled) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Needs the app-designer editing privilege.
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            SerializedProject sp = projectsService.getMandatory(projectKey);
            // The flag is saved first. createManifestForSetupSection_T then runs for both enabled
            // and disabled values.
            sp.hasSetupSection = enabled;
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            appsService.createManifestForSetupSection_T(sp);
            t.commit("Set setup section in " + projectKey + " to: " + enabled);
        }
    }

    @RequestMapping(value = "/api/projects/create-or-update-plugin", method = RequestMethod.POST)
    public void createOrUpdatePlugin(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String pluginId,
                                     @RequestParam String appName) throws Exception {
        AuthCtx authCtx;
        AppManifest manifest;

        // The read transaction covers only authentication and checks. Both the app-designer
        // editing privilege and the develop-plugin privilege are required, the project must be an
        // APP_TEMPLATE, and its manifest is captured for the later export.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
            permissionsService.checkDevelopPluginPrivilege(authCtx);

            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.projectAppType != SerializedProject.ProjectAppType.APP_TEMPLATE) {
                throw new IllegalArgumentException("Project " + projectKey + " is not an APP_TEMPLATE");
            }
            manifest = appsService.getAppTemplateManifestForProject_T(projectKey);
        }

        // The plugin is resolved outside the transaction. An unknown id gets an empty dev plugin
        // created, and the call waits for it. A loaded plugin that is not installed as dev is
        // refused, because the export writes into the plugin's files.
        if (!pluginsRegistryService.getLoadedPluginIds().contains(pluginId)) {
            devPluginsService.createEmptyPluginAndWait(pluginId, authCtx);
        } else if (!pluginsRegistryService.isPluginInstalledAsDev(pluginId)) {
            throw new IllegalArgumentException("Cannot update app template in non-dev plugin");
        }

        DevPluginsService.RecipeConversionResult result;

        // When no loaded template carries this appName, a new app template is added to the plugin.
        // Otherwise the existing conversion result is fetched under the "apps" category. Either
        // way, the result supplies the destination folder.
        LoadedCustomAppTemplate loadedDesc = appTemplatesService.getLoadedDescById(appName);
        if (loadedDesc == null) {
            result = devPluginsService.addNewAppTemplateToDevPlugin(pluginId, appName, authCtx);
        } else {
            result = devPluginsService.getRecipeConversionResult(pluginId, "apps", appName, authCtx);
        }

        // The export is not done in the request. The response is the FutureResponse that
        // FutureService returns for the launched job, typed for a RecipeConversionResult.
        ExportProjectForTemplateThread ft = new ExportProjectForTemplateThread(authCtx, projectKey, manifest, result);
        writeJSON(resp, futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<DevPluginsService.RecipeConversionResult>>() {}));
    }

    /**
     * Background job owned by the requesting user. It exports the project according to the
     * captured manifest and places the archive in the folder named by the conversion result.
     */
    private class ExportProjectForTemplateThread extends SimpleFutureThread<DevPluginsService.RecipeConversionResult> {
        private final DevPluginsService.RecipeConversionResult conversionResult;
        private final String projectKey;
        private final AppManifest manifest;

        public ExportProjectForTemplateThread(AuthCtx owner, String projectKey, AppManifest manifest, DevPluginsService.RecipeConversionResult conversionResult) {
            super(owner, "ExportApp");
            this.projectKey = projectKey;
            this.manifest = manifest;
            this.conversionResult = conversionResult;
        }

        @Override
        protected DevPluginsService.RecipeConversionResult compute() throws Exception {
            // A random 12-character id names both the export and its temp zip. The zip's parent
            // directories are created before the export writes to it.
            String appExportId = SecretKeyGenerator.generate(12);
            File appArchive = DSSTempUtils.getTempFileWithSpecificName("plugin-app-export", appExportId, "zip");
            DKUFileUtils.mkdirsParent(appArchive);

            // Runs with the owner's AuthCtx, not a request, since this executes on the future's
            // thread. The result is logged in pretty JSON.
            ProjectImportExportController.ProjectExportResult exportResult = appsService.exportProjectAccordingToManifest(owner, projectKey, manifest, appExportId, appArchive);
            logger.info("Export returned : " + JSON.prettyLog(exportResult));

            // The archive always lands as project.zip in the conversion result's pathToFiles. Any
            // previous file is deleted first, because commons-io moveFile fails when the
            // destination exists.
            File targetArchive = new File(conversionResult.pathToFiles, "project.zip");
            logger.info("Final location is " + targetArchive.getAbsolutePath());
            if (targetArchive.exists()) {
                DKUFileUtils.delete(targetArchive);
            }
            FileUtils.moveFile(appArchive, targetArchive);
            // The conversion result is returned unchanged and becomes the future's result.
            return conversionResult;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "export-app";
            fp.displayName = "Refresh plugin app " + conversionResult.recipeId + " with project " + projectKey;
            return fp;
        }
    }

    /**
     * Static logger shared by the controller and its inner export thread.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.apps.dev.controller");

}
