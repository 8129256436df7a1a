/*
 * Front service for installed Business Applications. Reads and settings writes go straight to
 * BusinessAppsDAO, and creating or upgrading an instance is handed to dedicated services only
 * after a license check. Deletion runs as a background future in a fixed order: check the app
 * exists, load it, delete its instance projects, remove its code env, then delete its folder. A
 * failing stage records the error in the shared result and stops. Instances are projects of type
 * BUSINESS_APP whose businessAppId matches, found by scanning every project inside a read
 * transaction; the public listing then keeps only those the caller may read.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppInstanceSettings;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.server.controllers.BusinessAppsController;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages Business Applications at a high-level: this should be the main service to use to deal with Business Applications
 */
@Service
public class BusinessAppsService {

    public enum BusinessAppPrivilegeType {
        /**
         * Required to use a Business Application
         */
        USE,
        /**
         * Required to create Business Application instances from the Business Application
         */
        CREATE
    }

    @Autowired
    private BusinessAppsDAO businessAppsDAO;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private BusinessAppsCreateInstanceService businessAppsCreateInstanceService;
    @Autowired
    private BusinessAppsUpgradeInstanceService businessAppsUpgradeInstanceService;
    @Autowired
    private BusinessAppsCodeEnvCleanupService businessAppsCodeEnvCleanupService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private TimelinesService timelineService;
    @Autowired
    private FingerprintService fingerprintService;

    /**
     * Lists all installed Business Applications, whether the authenticated user has the required privileges to
     * access them or not.
     * To be used for administrative purposes only.
     */
    public List<BusinessApp> list(BusinessAppsDAO.ReadOption... options) throws CodedException, IOException {
        // The DAO list can contain null entries, which are dropped here; the returned list comes
        // from Stream.toList and is unmodifiable.
        return this.businessAppsDAO.list(options)
                .stream()
                .filter(Objects::nonNull)
                .toList();
    }

    public boolean exists(String businessAppId) throws Exception {
        // Only the descriptor is requested for this existence test, and exceptions raised by the
        // DAO propagate to the caller instead of yielding false.
        return businessAppsDAO.getOrNull(businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR) != null;
    }

    public BusinessApp getMandatory(String businessAppId, BusinessAppsDAO.ReadOption... options) throws IOException, CodedException {
        return businessAppsDAO.getMandatory(businessAppId, options);
    }

    public @Nullable BusinessApp getOrNull(String businessAppId, BusinessAppsDAO.ReadOption... options) throws IOException, CodedException {
        return businessAppsDAO.getOrNull(businessAppId, options);
    }

    public void saveSettings(String businessAppId, BusinessAppSettings settings) throws Exception {
        businessAppsDAO.saveSettings(businessAppId, settings);
    }

    /**
     * Wraps the whole deletion in a local FutureThread submitted to futureService, so the caller
     * gets a FutureResponse rather than waiting for the work. The outcome is reported through
     * InstallationResult fields, not by exceptions thrown from execute.
     */
    public FutureResponse<BusinessAppStoreService.InstallationResult> delete(DSSAuthCtx authCtx, String businessAppId, boolean force) throws Exception {

        class DeleteFutureThread extends FutureThread<BusinessAppStoreService.InstallationResult> {

            /**
             * Single result object shared by execute, which fills it stage by stage, and
             * getResult, which hands it to the future framework.
             */
            private final BusinessAppStoreService.InstallationResult result = new BusinessAppStoreService.InstallationResult();
            private final String businessAppId;
            private final boolean force;
            private final DSSAuthCtx authCtx;
            private final FuturePayload futurePayload;

            public DeleteFutureThread(DSSAuthCtx authCtx, String businessAppId, boolean force) {
                super(authCtx);
                this.businessAppId = businessAppId;
                this.force = force;
                this.authCtx = authCtx;
                // The payload is built once at construction and tags the future with the app id as
                // a BUSINESS_APP target.
                this.futurePayload = buildFuturePayload(businessAppId);
            }

            @Override
            public FuturePayload getPayload() {
                return futurePayload;
            }

            @Override
            public BusinessAppStoreService.InstallationResult getResult() {
                return result;
            }

            @Override
            public double getDangerosity() {
                return 0;
            }

            /**
             * Each stage has its own catch that sets success false, stores a SerializedError plus
             * a stage-specific message, and returns. As a result, success becomes true only when
             * every stage completes. Error stacks and log tails are included unless
             * ApplicationConfigurator says to hide them.
             */
            public void execute() {
                BusinessAppStoreService.InstallationResult ret = result;
                try {
                    logger.info("Looking if Business Application with id " + businessAppId + " is installed");
                    // A missing app becomes a CodedException that the catch below converts into
                    // the "Could not check" error result, so nothing is deleted.
                    if (!exists(businessAppId)) {
                        throw new CodedException(BusinessAppCodes.ERR_BUSINESS_APP_NOT_INSTALLED, "Business Application '" + businessAppId + "' is not installed");
                    }
                    logger.infoV("Business Application %s found", businessAppId);
                } catch (Exception e) {
                    ret.success = false;
                    ret.installationError = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
                    ret.errorMessage = "Could not check if Business Application is installed";
                    return;
                }

                BusinessApp installedApp;
                try {
                    // Loaded with default read options. The loaded app supplies the code env
                    // fields checked after the instances are gone.
                    installedApp = getMandatory(businessAppId);
                    ret.businessApp = installedApp;
                } catch (Exception ex) {
                    ret.success = false;
                    ret.installationError = new SerializedError(ex, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
                    ret.errorMessage = "Could not load Business Application desc";
                    return;
                }

                // The progress label is pushed for this block only and popped automatically when
                // the try-with-resources closes.
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting instances")) {
                    // Uses the unfiltered package-private listing, so every instance is seen
                    // regardless of the submitting user's project privileges.
                    List<SerializedProject> instances = listInstancesUnsafe(businessAppId);
                    if (!instances.isEmpty()) {
                        if (!force) {
                            // Without force, any instance aborts before anything is deleted. For
                            // example, three instances give "Business Application X has 3
                            // instances" in the stored error.
                            throw new IllegalStateException(String.format("Business Application %s has %d instances. Try again with the force option or delete instances first.", businessAppId, instances.size()));
                        } else {
                            logger.infoV("Deleting %d Business Application instances.", instances.size());
                            for (SerializedProject sp : instances) {
                                // Messages from each attempt are merged into the result. Reported
                                // issues do not stop the loop; only a thrown exception reaches the
                                // catch below.
                                ret.messages.mergeFrom(projectsService.projectDeletionAttempt(owner, sp.projectKey, true, true, true, true));
                            }
                            // anyMessage only selects the log level here, and deletion continues
                            // to the code env and folder even when some instances reported issues.
                            if (ret.messages.anyMessage) {
                                logger.warn("Finished Business Application instance deletion attempts with issues. See returned messages for details.");
                            } else {
                                logger.info("Deleted all Business Application instances.");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ret.success = false;
                    ret.installationError = new SerializedError(ex, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
                    ret.errorMessage = "Could not delete all instances of the Business Application";
                    logger.error("Failed to delete a Business Application instance", ex);
                    return;
                }

                // Cleanup runs only when the descriptor names a code env and the loaded app flags
                // it as existing. This call sits outside every try block, so its exceptions are
                // not turned into an error result by execute.
                if (!StringUtils.isBlank(installedApp.desc.codeEnvName) && installedApp.codeEnvExist) {
                    businessAppsCodeEnvCleanupService.handleCodeEnvRemoval(authCtx, businessAppId, new CodeEnvModel.UsedCodeEnvRef(installedApp.codeEnvLang, installedApp.desc.codeEnvName));
                }

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting application")) {
                    // Deleting the files
                    File installedBusinessAppFolder = BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId);
                    // Removes the whole installed folder returned by the static DAO helper; an
                    // IOException here is the last possible failure stage.
                    DKUFileUtils.forceDelete(installedBusinessAppFolder);
                    logger.info("Removed Business Application directory " + installedBusinessAppFolder.getCanonicalPath());
                } catch (IOException ex) {
                    ret.success = false;
                    ret.installationError = new SerializedError(ex, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
                    ret.errorMessage = "Could not delete the directory of the Business Application";
                    logger.error("Deletion of Business Application directory failed", ex);
                    return;
                }
                // Reached only after the instances, code env and folder stages have all passed.
                ret.success = true;
            }

            private FuturePayload buildFuturePayload(String businessAppId) {
                FuturePayload fp = new FuturePayload();
                fp.action = "enterprise_app_delete";
                fp.targets.add(new FuturePayload.FuturePayloadTarget(businessAppId, "BUSINESS_APP"));
                fp.displayName = "Deleting Business Application";
                return fp;
            }
        }
        DeleteFutureThread ft = new DeleteFutureThread(authCtx, businessAppId, force);
        // The TypeToken carries the generic FutureResponse type that a plain Class object could
        // not express.
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<BusinessAppStoreService.InstallationResult>>() {});
    }

    /**
     * Same scan as the package-private overload, then keeps only projects on which authCtx holds
     * READ_CONF. A project whose privilege check throws is dropped instead of failing the listing.
     */
    public List<SerializedProject> listInstancesUnsafe(AuthCtx authCtx, String businessAppId) throws IOException {
        return listInstancesUnsafe(businessAppId)
                .stream()
                .filter(sp -> hasProjectPrivilegeRead(authCtx, sp))
                .toList();
    }

    public FutureResponse<CreateOrUpgradeInstanceResult> createInstance(DSSAuthCtx authCtx, CreateOrUpgradeInstanceParams params) throws Exception {
        // Throws LicenseRestrictionException when the license flag is off, before the create
        // service is reached.
        checkBusinessAppsAllowedOrThrow();
        return businessAppsCreateInstanceService.createInstance(authCtx, params);
    }

    public FutureResponse<CreateOrUpgradeInstanceResult> upgradeInstance(DSSAuthCtx authCtx, String businessAppId, String projectKey) throws Exception {
        checkBusinessAppsAllowedOrThrow();
        // Passes this service along so the upgrade service can call back into it.
        return businessAppsUpgradeInstanceService.upgradeInstance(authCtx, businessAppId, projectKey, this);
    }

    /**
     * Three checks in order, each throwing IllegalArgumentException: the project is null; it is
     * not of type BUSINESS_APP or has a blank businessAppId; or it belongs to another app.
     */
    public void checkBusinessAppInstanceAssociation(String businessAppId, SerializedProject project) {
        if(project == null) {
            throw new IllegalArgumentException("Project does not exist");
        }
        if(project.projectType != SerializedProject.ProjectType.BUSINESS_APP || StringUtils.isBlank(project.businessAppId)) {
            throw new IllegalArgumentException("Project '" + project.projectKey + "' is not a Business Application instance");
        }
        if(!businessAppId.equals(project.businessAppId)) {
            throw new IllegalArgumentException("Project '" + project.projectKey + "' is not a Business Application instance of '" + businessAppId + "'");
        }
    }

    /**
     * When nothing changes, modified stays false and both ids stay null. They are set together
     * only when the runAs user is updated.
     */
    public static class SaveInstanceSettingsResult {
        public boolean modified;
        public String webAppId;
        public String webAppFingerprint;
    }

    /**
     * Saves the settings belonging to the specified Business Application instance
     */
    public SaveInstanceSettingsResult saveInstanceSettings(AuthCtx authCtx, String projectKey, BusinessAppInstanceSettings settings) throws Exception {
        SaveInstanceSettingsResult result = new SaveInstanceSettingsResult();
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        // Only a BUSINESS_APP project with a non-blank businessAppId is accepted; otherwise
        // nothing is read or written.
        if (StringUtils.isBlank(sp.businessAppId) || sp.projectType != SerializedProject.ProjectType.BUSINESS_APP) {
            throw new IllegalArgumentException("The specified project is not a Business Application instance");
        }
        // Instances without a webapp id return the default unmodified result.
        if (StringUtils.isNotBlank(sp.businessAppWebAppId)) {
            WebApp webApp = webAppsService.getMandatory(projectKey, sp.businessAppWebAppId);
            String runAs = webApp.params.runAs;
            // A blank requested login, or one equal to the current runAs, leaves the webapp
            // untouched and the result unmodified.
            if (!StringUtils.isBlank(settings.runAsLogin) && !settings.runAsLogin.equals(runAs)) {
                // Check login exists and is not deactivated
                if (usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx).stream().noneMatch(u -> u.login.equals(settings.runAsLogin))) {
                    throw new IllegalStateException("The specified runAs user account does not exist, is deactivated or is not visible.");
                }
                webApp.params.runAs = settings.runAsLogin;
                webAppsService.save(webApp, false);
                result.modified = true;
                result.webAppId = sp.businessAppWebAppId;
                // The fingerprint is computed from the updated webApp object, so it reflects the
                // new runAs user.
                result.webAppFingerprint = computeWebAppFingerprint(webApp);
            }
        }
        return result;
    }

    /**
     * Enriches the instance information object with instance contributors
     */
    public void enrichInstanceWithContributors_NT(BusinessAppsController.BusinessAppUIInstance instance) {
        // Contributors are read before the transaction opens; only the public user lookups run
        // inside a read transaction. On failure the error is logged and not rethrown, so
        // instance.contributors may hold only the users added before the failure.
        List<String> contributors = timelineService.getContributors(instance.projectKey);
        try (Transaction ignored = transactionService.beginRead()) {
            for(String contributor : contributors) {
                instance.contributors.add(usersService.getPublicUser(contributor));
            }
        } catch (Exception e) {
            logger.error("Failed to list project contributors", e);
        }

    }

    /**
     * Loads the runAs user and builds an auth context for that user, so the fingerprint is
     * computed as the webapp's run-as identity rather than as the caller.
     */
    private String computeWebAppFingerprint(WebApp webApp) throws IOException, DKUSecurityException {
        UsersDAO.User user = usersDAO.getMandatoryUnsafe(webApp.params.runAs);
        String fingerprint = fingerprintService.computeWebAppFingerprint(webApp, DSSAuthCtx.forUserLogin(user));
        return fingerprint;
    }

    public File getFolder(String businessAppId) {
        return BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId);
    }

    public void checkBusinessAppsAllowedOrThrow() throws LicenseRestrictionException {
        if (!areBusinessAppsAllowed()) {
            throw new LicenseRestrictionException("Your license does not allow you to use Business Applications");
        }
    }

    /**
     * Reads the current feature status from the license enforcement service on every call.
     */
    public boolean areBusinessAppsAllowed() {
        return licenseEnforcementService.getFeaturesStatus().businessAppsAllowed;
    }

    /**
     * A blank id returns a new empty mutable list without opening a transaction. Otherwise
     * retrieveOrBeginRead reuses any transaction already open on this thread or starts a read one.
     */
    List<SerializedProject> listInstancesUnsafe(String businessAppId) throws IOException {
        if(StringUtils.isBlank(businessAppId)) {
            return new ArrayList<>();
        }
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return projectsService.listAllUnsafe()
                    .stream()
                    .filter(sp -> !sp.projectKey.startsWith("__DKU_BUSINESS_APP_UPGRADE_INSTANCE__") && sp.projectType == SerializedProject.ProjectType.BUSINESS_APP && businessAppId.equals(sp.businessAppId))
                    .toList();
        }
    }

    /**
     * A DKUSecurityException is logged as a warning and treated as no privilege, which hides that
     * project from the filtered listing.
     */
    private boolean hasProjectPrivilegeRead(AuthCtx authCtx, SerializedProject sp) {
        try {
            return permissionsService.hasProjectPrivilege(authCtx, sp, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        } catch (DKUSecurityException e) {
            logger.warnV(e, "Unable to determine project privilege for '%s' while listing instances of Business Application. Ignoring it.", sp.projectKey);
            return false;
        }
    }

    /**
     * Shared by the service methods and by the local deletion thread class.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps");
}
