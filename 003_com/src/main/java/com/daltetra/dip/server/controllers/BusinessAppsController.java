/*
 * Serves the HTTP endpoints under /api/business-apps, covering the app store list, install and
 * upload, app settings and deletion, and the instances of each app, which are projects bound to
 * it. Most handlers open a short read transaction only to authenticate the caller and check admin,
 * app or project privileges, and then do the heavier work after it closes. saveInstanceSettings is
 * the one handler that writes inside a transaction and commits. The private helpers turn each
 * instance project into a BusinessAppUIInstance. Lookups that fail during that step are logged and
 * either drop the instance or leave its fields at their defaults.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.businessapps.BusinessAppStoreService;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppInstanceSettings;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class BusinessAppsController extends DIPInternalControllerBase {

    /**
     * getSummary fills this inside its read transaction, apart from the contributors on each
     * instance, which are added after that transaction closes.
     */
    @UIModel
    public static class InstalledBusinessAppUISummary {
        public String appId;
        public String appVersion;

        public String label;
        public String description;
        /**
         * Starts as an empty list, so it is never null when the summary is built.
         */
        public List<String> tags = Lists.newArrayList();

        public String defaultRunAsUser;
        public boolean allowRunAsUserOverride;

        /**
         * getSummary sets this to the app's last update date, so it changes whenever the app is
         * updated.
         */
        public long objectImgHash;
        public String imgColor;

        /**
         * Counts only the instances that were listed, after those that could not be summarized
         * have been dropped.
         */
        public int instanceCount;
        /**
         * Distinct owners of the listed instances, deduplicated through a set, so the order
         * carries no meaning. An owner whose lookup throws IOException is left out.
         */
        public List<PublicUser> instanceOwners;

        /**
         * Only reports whether the caller holds CREATE on the app; the USE privilege is what
         * getSummary itself requires.
         */
        public boolean canCreateInstance;

        public BusinessAppDescriptor manifest;
        public List<BusinessAppUIInstance> instances;
    }

    /**
     * The final fields are copied from a UIProject in the constructor. createBusinessAppInstance
     * sets the mutable ones afterwards: installed version, run-as user, override flag and backend
     * state.
     */
    public static class BusinessAppUIInstance {
        public final String projectKey;
        public final String name;
        public final String description;

        public final String businessAppId;
        public final String businessAppVersion;
        /**
         * businessAppVersion comes from the project summary, but this field is set from the
         * installed app's descriptor, so the two can differ.
         */
        public String businessAppInstalledVersion;

        public final long objectImgHash;
        public final String imgColor;
        public final Integer imgPattern;
        public final Boolean showInitials;

        public final String ownerLogin, ownerDisplayName;
        public final List<PublicUser> contributors;
        /**
         * Read from the webapp's params.runAs. Stays null when the project has no webapp id, when
         * the webapp or its params are null, or when the lookup throws.
         */
        public String runAsLogin;
        public String runAsDisplayName;
        /**
         * Copied from the app's settings, not from the project, so every instance of one app gets
         * the same value.
         */
        public boolean allowRunAsUserOverride;
        public final boolean isAdmin;
        public final boolean canWriteProjectContent;

        /**
         * When this id is blank, the run-as and backend fields keep their defaults of null and
         * false.
         */
        public String webAppId;
        /**
         * True whenever the backends manager returns any state. Both backend flags stay false if
         * reading the state throws.
         */
        public boolean hasWebAppBackend;
        public boolean isWebAppBackendRunning;

        public BusinessAppUIInstance(ProjectsService.UIProject ps) {
            this.projectKey = ps.projectKey;
            this.name = ps.name;
            // defaultIfBlank treats null, empty and whitespace alike, so a shortDesc of "  " falls
            // back to the full description.
            this.description = StringUtils.defaultIfBlank(ps.shortDesc, ps.description);

            this.businessAppId = ps.businessAppId;
            this.businessAppVersion = ps.businessAppVersion;

            this.objectImgHash = ps.objectImgHash;
            this.imgColor = ps.imgColor;
            this.imgPattern = ps.imgPattern;
            this.showInitials = ps.showInitials;
            this.ownerLogin = ps.ownerLogin;
            this.ownerDisplayName = ps.ownerDisplayName;
            this.contributors = ps.contributors;

            this.isAdmin = ps.isProjectAdmin;
            this.canWriteProjectContent = ps.canWriteProjectContent;

            this.webAppId = ps.businessAppWebAppId;
        }
    }

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private BusinessAppStoreService businessAppStoreService;

    @Autowired
    private BusinessAppsService businessAppsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private WebAppBackendsManager webAppBackendsManager;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private UsersService usersService;

    /**
     * Used only by saveInstanceSettings, and only after its transaction has closed.
     */
    @Autowired
    private TrustedCodeService trustedCodeService;

    /**
     * Admin-only. The record written comes from the store service, not from the installed apps.
     */
    @AuditedCall({ "msgType", "business-app-get", "businessAppId", "${businessAppId}" })
    @RequestMapping("/api/business-apps/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId) throws Exception {
        // The read transaction covers only the admin check; the store lookup and the response
        // happen after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, businessAppStoreService.getMandatory(businessAppId));
    }

    @AuditedCall({ "msgType", "business-app-get-summary", "businessAppId", "${businessAppId}" })
    @RequestMapping("/api/business-apps/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId) throws Exception {
        // Requires USE on the app. The whole summary is built inside one read transaction except
        // the contributor enrichment.
        InstalledBusinessAppUISummary summary;

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // Both the descriptor and the settings are read, because the code below uses app.desc
            // and app.settings.
            BusinessApp app = businessAppsService.getMandatory(businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS);
            permissionsService.checkBusinessAppPrivileges(authCtx, app, BusinessAppsService.BusinessAppPrivilegeType.USE);

            summary = new InstalledBusinessAppUISummary();
            summary.appId = app.desc.id;
            summary.appVersion = app.desc.version;
            summary.label = app.desc.name;
            summary.description = app.desc.description;

            summary.canCreateInstance = permissionsService.hasBusinessAppPrivilege(authCtx, app, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            summary.defaultRunAsUser = app.settings.defaultRunAsUser;
            summary.allowRunAsUserOverride = app.settings.allowRunAsUserOverride;

            summary.objectImgHash = app.getLastUpdateDate();

            // Passes the id from the loaded descriptor rather than the request parameter; the
            // helper loads the app again by that id.
            summary.instances = listInstances(authCtx, app.desc.id);
            summary.instanceCount = summary.instances.size();

            // Looks up the owner of each instance, turns failed lookups into nulls and filters
            // them out, then passes the rest through a set to remove duplicates. Example: owners
            // a, a, b give two entries.
            summary.instanceOwners = summary.instances.stream()
                    .map(instance -> {
                        try {
                            return usersService.getPublicUser(instance.ownerLogin);
                        } catch (IOException e) {
                            logger.warn("Unable to get user " + instance.ownerLogin);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet())
                    .stream()
                    .toList();
        }

        // Runs after the read transaction has closed, changing each listed instance in place
        // before the summary is serialized.
        summary.instances.forEach(businessAppsService::enrichInstanceWithContributors_NT);
        writeJSON(resp, summary);
    }

    @AuditedCall({ "msgType", "business-apps-store-list-usable" })
    @RequestMapping("/api/business-apps/list-usable")
    public void listUsable(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        writeJSON(resp, businessAppStoreService.getUsableList(authCtx));
    }

    @AuditedCall({ "msgType", "business-apps-store-list" })
    @RequestMapping("/api/business-apps/list")
    public void listStore(HttpServletRequest req, HttpServletResponse resp, boolean forceFetch) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The refetch runs first, and the state list is read only after it returns.
        if (forceFetch) {
            businessAppStoreService.forceFetch(authCtx);
        }
        writeJSON(resp, businessAppStoreService.getStateList());
    }

    @AuditedCall({ "msgType", "admin-business-app-install-from-store", "businessAppId", "${businessAppId}" })
    @RequestMapping("/api/business-apps/install-from-store")
    public void install(HttpServletRequest req, HttpServletResponse resp, String businessAppId) throws Exception {
        AuthCtx authCtx;
        boolean update;

        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getUser(req);
            permissionsService.checkAdmin(authCtx);

            // Computed inside the read transaction and frozen here; downloadAndInstall runs
            // afterwards with this flag.
            update = businessAppsService.exists(businessAppId);
        }

        writeJSON(resp, businessAppStoreService.downloadAndInstall(businessAppId, authCtx, update));
    }

    @AuditedCall({ "msgType", "admin-business-app-upload" })
    @RequestMapping(value = "/api/business-apps/upload", method = RequestMethod.POST)
    public void uploadBusinessApp(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart) throws Exception {
        logger.info("Uploading new Business Application from file " + filePart.getOriginalFilename());

        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The temporary folder is passed to startUploadAndInstall together with the archive. This
        // method deletes it only if the copy fails.
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("business-app-uploads");
        try {
            // The archive path inside the temporary folder comes from
            // BusinessAppStoreService.getBusinessAppArchive, the same service that later receives
            // the folder.
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), BusinessAppStoreService.getBusinessAppArchive(tmpDir));
        } catch (Exception e) {
            // Deletes the partly written folder before rethrowing the original exception, so a
            // failed copy leaves no temporary files behind.
            tmpDir.close();
            throw e;
        }

        logger.info("Business Application received, installing it");
        writeJSON(resp, businessAppStoreService.startUploadAndInstall(tmpDir, authCtx));
    }

    @AuditedCall({ "msgType", "admin-business-app-save-settings", "businessAppId", "${businessAppId}" })
    @RequestMapping(value = "/api/business-apps/save-settings", method = RequestMethod.POST)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String businessAppId, @RequestParam String data) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        var newSettings = JSON.parse(data, BusinessAppSettings.class);
        businessAppsService.saveSettings(businessAppId, newSettings);
    }

    @AuditedCall({ "msgType", "admin-business-app-delete", "businessAppId", "${businessAppId}" })
    @RequestMapping("/api/business-apps/delete")
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String businessAppId,
                       @RequestParam(required = false, defaultValue = "false") boolean force) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }

        writeJSON(resp, businessAppsService.delete(authCtx, businessAppId, force));
    }

    @AuditedCall({ "msgType", "business-apps-list-instances", "businessAppId", "${businessAppId}" })
    @RequestMapping("/api/business-apps/list-instances")
    public void listInstances(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId) throws Exception {
        // Rejects a null, empty or whitespace id before any transaction is opened.
        if (StringUtils.isBlank(businessAppId)) {
            throw new IllegalArgumentException("Business Application ID is required");
        }

        List<BusinessAppUIInstance> businessAppInstances;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);

            BusinessApp app = businessAppsService.getMandatory(businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
            businessAppInstances = listInstances(authCtx, app.desc.id);
        }

        writeJSON(resp, businessAppInstances);
    }

    @AuditedCall({ "msgType", "business-apps-get-instance", "projectKey", "${projectKey}" })
    @RequestMapping("/api/business-apps/get-instance")
    public void getInstance(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        BusinessAppUIInstance appUIInstance;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            var sp = projectsService.getMandatory(projectKey);
            // A project without a business app id is an ordinary project, so it is refused here
            // before any app lookup.
            if (StringUtils.isBlank(sp.businessAppId)) {
                throw new IllegalArgumentException(String.format("%s is not a Business Application instance", projectKey));
            }
            permissionsService.checkBusinessAppPrivileges(authCtx, sp.businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);

            BusinessApp app = businessAppsService.getMandatory(sp.businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS);
            // The result is null when createBusinessAppInstance cannot summarize the project.
            appUIInstance = createBusinessAppInstance(authCtx, app, sp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
        }

        writeJSON(resp, appUIInstance);
    }

    @AuditedCall({ "msgType", "business-apps-save-instance-settings", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/business-apps/save-instance-settings", method = RequestMethod.POST)
    public void saveInstanceSettings(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey, @RequestParam String data) throws Exception {
        AuthCtx authCtx;
        BusinessAppsService.SaveInstanceSettingsResult result;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            var sp = projectsService.getMandatory(projectKey);
            businessAppsService.checkBusinessAppInstanceAssociation(sp.businessAppId, sp);
            permissionsService.checkBusinessAppPrivileges(authCtx, sp.businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);

            var newSettings = JSON.parse(data, BusinessAppInstanceSettings.class);
            result = businessAppsService.saveInstanceSettings(authCtx, projectKey, newSettings);

            // Commits only when the service reports a change; an unchanged save reaches the end of
            // the block without a commit.
            if (result.modified) {
                t.commit("Saved instance settings");
            }
        }

        // Runs after the write transaction has closed, and only when the settings changed and the
        // service returned a webapp fingerprint.
        if (result.modified && result.webAppFingerprint != null) {
            trustedCodeService.trustBusinessApplicationWebApp_NT(authCtx, projectKey, result.webAppId, result.webAppFingerprint);
        }
    }

    @AuditedCall({ "msgType", "business-apps-upgrade-instance", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}" })
    @RequestMapping("/api/business-apps/upgrade-instance")
    public void upgradeInstance(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String businessAppId, @RequestParam String projectKey) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            var sp = projectsService.getMandatory(projectKey);
            businessAppsService.checkBusinessAppInstanceAssociation(businessAppId, sp);

            writeJSON(resp, businessAppsService.upgradeInstance(authCtx, businessAppId, projectKey));
        }
    }

    @AuditedCall({ "msgType", "business-apps-create-instance", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}" })
    @RequestMapping("/api/business-apps/create-instance")
    public void createInstance(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String businessAppId, @RequestParam String projectKey,
                               @RequestParam String projectName, @RequestParam String shortDesc,
                               @RequestParam(required = false) String runAsUser) throws Exception {
        // The parameters are collected before any permission check. runAsUser is optional and
        // stays null when omitted.
        CreateOrUpgradeInstanceParams createInstanceParams = new CreateOrUpgradeInstanceParams();
        createInstanceParams.businessAppId = businessAppId;
        createInstanceParams.projectKey = projectKey;
        createInstanceParams.projectName = projectName;
        createInstanceParams.shortDesc = shortDesc;
        createInstanceParams.runAsUser = runAsUser;

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // CREATE on the app is the only privilege checked in the controller before the
            // instance is created.
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            writeJSON(resp, businessAppsService.createInstance((DSSAuthCtx) authCtx, createInstanceParams));
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/business-apps/check-instances-deletability")
    @ResponseBody
    public InfoMessage.InfoMessages checkInstancesDeletability(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam String businessAppId, @RequestParam List<String> projectKeys) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            for (String projectKey : projectKeys) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

                // Missing projects come back as null here, so they are turned into a
                // NotFoundException that names the key.
                SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
                if (sp == null) {
                    throw new NotFoundException("Instance '" + projectKey + "' does not exist");
                }
                businessAppsService.checkBusinessAppInstanceAssociation(businessAppId, sp);

                TaggableObjectsDeletionService.DeletionResult deletionResult = projectsService.checkProjectDeletability(projectKey, false);
                // Messages from every project are merged into one InfoMessages. Example: keys A
                // and B give A's messages and B's messages in a single result.
                ret.mergeFrom(deletionResult);
            }
        }
        return ret;
    }

    @AuditedCall({ "msgType", "business-apps-delete-instances", "businessAppId", "${businessAppId}" })
    @RequestMapping(value = "/api/business-apps/delete-instances")
    @ResponseBody
    public InfoMessage.InfoMessages deleteInstances(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String businessAppId, @RequestParam List<String> projectKeys,
                                        @RequestParam boolean clearManagedDatasets, @RequestParam boolean clearOutputManagedFolders,
                                        @RequestParam boolean clearManagedKnowledgeBanks, @RequestParam boolean clearJobAndScenarioLogs) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkBusinessAppPrivileges(authCtx, businessAppId, BusinessAppsService.BusinessAppPrivilegeType.CREATE);

            for (String projectKey : projectKeys) {
                SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
                businessAppsService.checkBusinessAppInstanceAssociation(businessAppId, sp);
            }
        }

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Deletion attempts run one at a time after the read transaction has closed. The four
        // clear flags are passed unchanged to each attempt, and the messages are merged.
        for (String projectKey : projectKeys) {
            ret.mergeFrom(projectsService.projectDeletionAttempt(authCtx, projectKey, clearManagedDatasets,
                    clearOutputManagedFolders, clearManagedKnowledgeBanks, clearJobAndScenarioLogs));
        }
        return ret;
    }

    /**
     * Maps each instance project the service returns for this caller into a UI instance and drops
     * those that could not be summarized. Stream.toList makes the result unmodifiable.
     */
    private List<BusinessAppUIInstance> listInstances(AuthCtx authCtx, String businessAppId) throws IOException, CodedException {
        // Read once and shared by every instance, rather than read again per project.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();

        var businessApp = businessAppsService.getMandatory(businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS);

        return businessAppsService.listInstancesUnsafe(authCtx, businessAppId).stream()
                .map(sp -> createBusinessAppInstance(authCtx, businessApp, sp, generalSettings))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns null only when summarizing the project throws DKUSecurityException or IOException.
     * Failures while reading the webapp are logged and leave the instance's defaults in place.
     */
    private @Nullable BusinessAppUIInstance createBusinessAppInstance(AuthCtx authCtx, BusinessApp app, SerializedProject sp, GeneralSettingsDAO.GeneralSettings generalSettings) {
        String businessAppId = app.desc.id;

        ProjectsService.UIProject uiProject;
        try {
            uiProject = projectsService.summarizeBusinessAppInstance(authCtx, sp, generalSettings);
        } catch (DKUSecurityException | IOException e) {
            logger.warnV(e, "Unable to summarize instance '%s' of Business Application '%s'", sp.projectKey, businessAppId);
            return null;
        }

        var instance = new BusinessAppUIInstance(uiProject);
        instance.businessAppInstalledVersion = app.desc.version;
        instance.allowRunAsUserOverride = app.settings.allowRunAsUserOverride;

        // Backend state and run-as user are looked up only for projects that carry a webapp id.
        if (StringUtils.isNotBlank(sp.businessAppWebAppId)) {
            try {
                WebAppBackendInstance.BackendState state = webAppBackendsManager.getState(sp.projectKey, sp.businessAppWebAppId, true);

                instance.hasWebAppBackend = state != null;
                // Running needs a state, a non-null futureInfo marked alive, and an exposed
                // endpoint. Example: alive with no endpoint gives hasWebAppBackend true and
                // isWebAppBackendRunning false.
                instance.isWebAppBackendRunning = state != null && state.futureInfo != null && state.futureInfo.alive && state.hasExposedEndpoint;
            } catch (Exception e) {
                logger.warnV(e, "Unable to read backend state for instance '%s' of Business Application '%s'", sp.projectKey, businessAppId);
            }

            try {
                WebApp webApp = webAppsService.getMandatoryUnsafe_noCode(sp.projectKey, sp.businessAppWebAppId);
                // Guards against a null webapp or null params; in either case runAsLogin and its
                // display name both end up null.
                String runAsLogin = webApp != null && webApp.params != null ? webApp.params.runAs : null;
                instance.runAsLogin = runAsLogin;
                instance.runAsDisplayName = getUserDisplayName(runAsLogin);
            } catch (Exception e) {
                logger.warnV(e, "Unable to read runAs user for instance '%s' of Business Application '%s'", sp.projectKey, businessAppId);
            }
        }

        return instance;
    }

    /**
     * Returns the user's non-blank display name. In every other case it returns the login
     * unchanged, including a null or blank login. Example: login "u1" with no display name gives
     * "u1".
     */
    private String getUserDisplayName(String userLogin) throws IOException {
        if (StringUtils.isNotBlank(userLogin)) {
            var ud = usersService.getInternalUserOrNullUnsafe(userLogin);
            if (ud != null && StringUtils.isNotBlank(ud.displayName)) {
                return ud.displayName;
            }
        }
        return userLogin;
    }

    /**
     * One static logger shared by every handler, used for warnings and upload progress.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps.controller");

}
