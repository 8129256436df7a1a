/*
 * Shared HTTP handler logic for one kind of deployer, generic over its deployment, published-item
 * info and infra types. Subclasses supply three services (deployments, published items, infras)
 * plus a license flag and an infra parser. Nearly every handler first resolves the caller from the
 * request inside a transaction and then delegates to one of those services. The result is written
 * back as JSON. Write handlers open a UI write transaction, commit it with a descriptive message
 * and, for saves, emit audit events on success or failure. `init` must run after injection,
 * because the published item type it caches is used in commit messages and audit keys.
 */
package com.daltetra.dip.server.deployer;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionsService;
import com.daltetra.dip.deployer.common.deployments.actions.updates.DeploymentUpdateService;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The type parameters tie together deployments (D), published item basic info (I) and infra
 * settings (N), so the three abstract service getters must agree on them.
 */
abstract class AbstractDeployerController<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo, N extends AbstractDeploymentInfra> extends DIPInternalControllerBase {
    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private DeploymentHooksService deploymentHooksService;

    @Autowired
    private DeploymentActionsService deploymentActionsService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Autowired
    private DeploymentUpdateService deploymentUpdateService;

    /**
     * Set once by the subclass constructor. It appears in the license error text and in commit
     * messages, and in lowercased form it prefixes audit event names.
     */
    private final String deploymentType;
    /**
     * Stays null until `init` runs; `createPublished` and `savePublished` read it for commit
     * messages and audit keys.
     */
    private String publishedItemType;

    /**
     * Passes when the subclass reports the feature flag, or when the licensing status marks an
     * enterprise trial. For example, with the flag false and the trial false it throws
     * "<deploymentType> deployer is not available in your license". With either one true it
     * returns normally.
     */
    void checkLicense() throws LicenseRestrictionException {
        LicenseStatusService.LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures = licenseEnforcementService.getFeaturesStatus();
        if(!hasLicenseFlag(licenseFeatures) && !licenseStatus.ceEntrepriseTrial) {
            throw new LicenseRestrictionException(deploymentType + " deployer is not available in your license");
        }
    }

    /**
     * Only the project standards flag decides the outcome; the licensing status fetched first does
     * not affect the result.
     */
    void checkProjectStandardsLicense() throws LicenseRestrictionException {
        licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures = licenseEnforcementService.getFeaturesStatus();
        if(!licenseFeatures.projectStandardsAllowed) {
            throw new LicenseRestrictionException("Project Standards is not available in your license");
        }
    }

    /**
     * Subclass hooks that supply the concrete services and the license flag for this deployer
     * kind.
     */
    abstract AbstractDeploymentsService<D, I, N> getDeploymentsService();
    abstract AbstractPublishedItemsService<D, I, N> getPublishedItemsService();
    abstract AbstractInfrasService<D, I,N> getInfrasService();
    abstract boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features);

    AbstractDeployerController(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    /**
     * Runs after field injection, so the published items service is available to report its type.
     */
    @PostConstruct
    public void init() {
        publishedItemType = getPublishedItemsService().getType();
    }

    /**
     * The read transaction covers only user resolution; the listing call runs after it is closed.
     */
    void listPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, getPublishedItemsService().listLightStatusUnsafe_NT_Check(user));
    }

    /**
     * The list wrapper comes from the service so its concrete type matches I; items are filled
     * after the transaction closes.
     */
    void listPublishedBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> list = getPublishedItemsService().createItemBasicInfoList();
        list.setItems(getPublishedItemsService().listPublishedItemBasicInfoUnsafe_NT_Check(authCtx));
        writeJSON(resp, list);
    }

    void getPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, getPublishedItemsService().getPublishedItemLightStatusUnsafe_NT_Check(itemId, user));
    }

    /**
     * Both the user lookup and the settings fetch happen inside the same read transaction; only
     * serialization happens after it.
     */
    void getPublishedSettings(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        final PublishedItem item;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(itemId, user);
        }
        writeJSON(resp, item);
    }

    void getLogsList(HttpServletRequest req, HttpServletResponse resp, String id) throws Exception {
        List<LogsService.LogDesc> logs;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            logs = getDeploymentsService().getLogsList_Check(id, user);
        }
        writeJSON(resp, logs);
    }

    void getLog(HttpServletRequest req, HttpServletResponse resp, String id, String logName) throws Exception {
        SmartLogTail log;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            log = getDeploymentsService().getLog_Check(id, logName, user);
        }
        writeJSON(resp, log);
    }

    /**
     * Uses the no-XSRF user lookup. The access check returns the deployment inside the
     * transaction, and the log is then streamed to the response after it closes, so the
     * transaction is not held during the stream.
     */
    void streamLog(HttpServletRequest req, HttpServletResponse resp, String id, String logName) throws Exception {
        final D depl;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            depl = getDeploymentsService().streamLog_Check(id, user);
        }
        getDeploymentsService().streamLog(depl, logName, resp.getOutputStream());
    }

    /**
     * The attachment header is set before any check, and the filename is the deployment id plus
     * "-logs.zip". For example, id "d1" gives `attachment; filename="d1-logs.zip"`. Unlike
     * `streamLog`, this also requires an admin user.
     */
    public void getAllLogsZip(HttpServletRequest req, HttpServletResponse resp, String id) throws Exception {
        String dlName = id + "-logs.zip";
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        resp.setHeader("Content-Disposition", cd);
        final D depl;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            authService.failIfNotAdmin(user);
            depl = getDeploymentsService().streamLog_Check(id, user);
        }
        getDeploymentsService().getAllLogsZip(depl, resp.getOutputStream());
    }

    /**
     * Unlike most handlers here, the JSON is written while the read transaction is still open.
     */
    void getLastDeploymentAction(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 String deploymentId) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            writeJSON(resp, getDeploymentsService().getLastDeploymentAction_Check(deploymentId, user));
        }
    }

    /**
     * `startTimestamp` is passed through as a string; parsing and validation are left to the
     * deployments service.
     */
    void getDeploymentUpdate(HttpServletRequest req,
                             HttpServletResponse resp,
                             String deploymentId,
                             String startTimestamp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        writeJSON(resp, getDeploymentsService().getDeploymentUpdate_Check_NT(deploymentId, startTimestamp, authCtx));
    }

    void listDeploymentUpdateHeads(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        writeJSON(resp, getDeploymentsService().listDeploymentUpdateHeads_Check_NT(deploymentId, authCtx));
    }


    void getUpdateSettingsDiff(HttpServletRequest req,
                               HttpServletResponse resp,
                               String deploymentId,
                               String startTimestamp) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        writeJSON(resp, getDeploymentsService().getUpdateSettingsDiff_Check_NT(deploymentId, startTimestamp, authCtx));
    }

    /**
     * Access is checked through the deployment lookup. The infra is then loaded by the
     * deployment's `infraId` without a user argument. `jobId` may be null and is passed on
     * unchanged.
     */
    void peekDeploymentActionProgress(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      String deploymentId,
                                      @Nullable String jobId) throws Exception {
        AuthCtx user;
        AbstractDeployment deployment;
        AbstractDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUserNoXSRF(req);
            deployment = getDeploymentsService().getSettingsMandatory_Check(deploymentId, user);
            infra = getInfrasService().getSettingsMandatoryUnsafe(deployment.infraId);
        }
        writeJSON(resp, deploymentActionsService.peekDeploymentActionProgress(user, deployment, infra, jobId));
    }

    /**
     * The deploy permission check runs before the settings fetch, both in one read transaction.
     * The abort itself runs after the transaction closes, and no response body is written.
     */
    void abortDeploymentAction(HttpServletRequest req, String deploymentId) throws Exception {
        AuthCtx user;
        AbstractDeployment deployment;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUserNoXSRF(req);
            getDeploymentsService().checkDeployPermissions(deploymentId, user);
            deployment = getDeploymentsService().getSettingsMandatory_Check(deploymentId, user);
        }
        deploymentActionsService.abortDeploymentAction(user, deployment);
    }

    /**
     * The license check runs before any transaction is opened. The item is created and then read
     * back in the same write transaction, so the JSON reflects the stored settings rather than the
     * request arguments.
     */
    void createPublished(HttpServletRequest req, HttpServletResponse resp, String itemId, String label) throws Exception {
        checkLicense();
        final PublishedItem item;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            getPublishedItemsService().createPublishedItem_Check(itemId, label, user);
            item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(itemId, user);
            t.commitV("Created published %s: %s", publishedItemType, itemId);
        }
        writeJSON(resp, item);
    }


    /**
     * Parsing happens outside the try block. A malformed body therefore throws before any
     * transaction is opened, and no failure audit event is emitted for it.
     */
    @AuditInline
    void savePublished(HttpServletRequest req, HttpServletResponse resp, String item) throws Exception {
        PublishedItem parsedItem = JSON.parse(item, PublishedItem.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            getPublishedItemsService().savePublishedItem_Check(parsedItem, user);
            // The success audit event is emitted only after the commit returns. With a
            // deploymentType of "Foo", the event name is "foodeployer-<publishedItemType>-save",
            // and the id key is "<publishedItemType>Id".
            t.commitV("Updated published %s permissions: %s", publishedItemType, parsedItem.id);
            auditTrailService.generic(deploymentType.toLowerCase() + "deployer-" + publishedItemType + "-save")
                    .with(publishedItemType + "Id", parsedItem.id)
                    .emit();
        } catch (Exception e) {
            // This catch also sees exceptions from the transaction's close, since it belongs to
            // the try-with-resources statement. The failure audit uses the same event name and id
            // key as the success path, and the exception is rethrown afterwards.
            auditTrailService.failure(deploymentType.toLowerCase() + "deployer-" + publishedItemType + "-save", e)
                    .with(publishedItemType + "Id", parsedItem.id)
                    .emit();
            throw e;
        }

    }

    /**
     * The write transaction is only used to resolve the user; the deletion runs after it is
     * closed, and nothing is written to the response.
     */
    void deletePublished(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        AuthCtx user;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
        }
        getPublishedItemsService().deletePublishedItem_NT_Check(itemId, user);
    }

    /**
     * Same pattern as `deletePublished`, but with a read transaction: the user is resolved first,
     * then the package deletion runs outside the transaction.
     */
    void deletePackage(HttpServletRequest req, HttpServletResponse resp, String itemId, String versionId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        getPublishedItemsService().deletePackage_NT_Check(itemId, versionId, user);
    }

    void listInfrasLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<InfraLightStatus> infras;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infras = getInfrasService().listLightStatusUnsafe_Check(user);
        }
        writeJSON(resp, infras);
    }

    void checkInfraStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The status check runs after the read transaction has closed.
        writeJSON(resp, getInfrasService().checkInfraStatus_Check_NT(user, infraId));
    }


    void listInfrasBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AbstractInfraBasicInfo.DeploymentInfraBasicInfoList list = new AbstractInfraBasicInfo.DeploymentInfraBasicInfoList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            list.infras = getInfrasService().listBasicInfoUnsafe_Check(user);
        }
        writeJSON(resp, list);
    }


    void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        InfraLightStatus infra;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infra = getInfrasService().getLightStatusUnsafe_Check(infraId, user);
        }
        writeJSON(resp, infra);
    }

    /**
     * For API infras that have node logging configured, `checkNodesDirectoryLogManaged` is called
     * on it inside the transaction, before the settings are serialized.
     */
    void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        AbstractDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infra = getInfrasService().getSettingsMandatoryUnsafe_CheckAdminAndHooks(infraId, user);
            if (infra instanceof AbstractAPIDeploymentInfra) {
                AbstractAPIDeploymentInfra apiInfra = (AbstractAPIDeploymentInfra) infra;
                if (apiInfra.getNodeLogging() != null) {
                    apiInfra.getNodeLogging().checkNodesDirectoryLogManaged();
                }
            }
        }
        writeJSON(resp, infra);
    }

    /**
     * Converts the raw request body into the subclass's concrete infra type; `saveInfra` calls it
     * before opening any transaction.
     */
    protected abstract N getInfra(String infra);

    /**
     * Flow: parse, then save with the checks inside a write transaction, then commit and audit.
     * After that, only for users allowed to run code, Python compile results are added to the
     * report and written. Other users receive no response body.
     */
    @AuditInline
    void saveInfra(HttpServletRequest req, HttpServletResponse resp, String infra) throws Exception {
        // A parse failure here happens outside the try, so it is neither audited nor wrapped in a
        // transaction.
        N depInfra = getInfra(infra);
        InfoMessage.InfoMessages report = new InfoMessage.InfoMessages();
        AuthCtx user;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
            getInfrasService().save_Check(depInfra, user, true);
            // The run-as check happens only when the caller may run code and a hook user name is
            // set. A problem there adds a warning to the report instead of aborting the save.
            if (user.isSafeCodeAllowed() && !StringUtils.isEmpty(depInfra.deploymentHookSettings.runHooksAsUser)) {
                checkHooksRunAsUser(report, depInfra, user);
            }
            t.commitV("Updated %s infra: %s", JSON.getType(depInfra), depInfra.id);
            auditTrailService.generic(deploymentType.toLowerCase() + "deployer-infra-save")
                    .with("infraId", depInfra.id)
                    .emit();
        } catch (Exception e) {
            // Covers failures from the save, the run-as check, the commit and the transaction
            // close; the exception is rethrown after auditing.
            auditTrailService.failure(deploymentType.toLowerCase() + "deployer-infra-save", e)
                    .with("infraId", depInfra.id)
                    .emit();
            throw e;
        }

        // The report may already hold the run-as warning from inside the transaction; compile
        // messages are merged into it before it is written.
        if (user.isSafeCodeAllowed()) {
            report.mergeFrom(deploymentHooksService.checkPythonCompile(depInfra));
            writeJSON(resp, report);
        }
    }

    /**
     * Only `UnauthorizedException` is turned into a warning, using the
     * `WARN_DEPLOYMENT_HOOK_RUN_AS` code. Any other exception propagates into `saveInfra`'s catch,
     * which emits a failure audit.
     */
    private void checkHooksRunAsUser(InfoMessage.InfoMessages report, N depInfra, AuthCtx user) throws IOException {
        try {
            deploymentHooksService.getHooksRunningUser_Check(user, depInfra);
        } catch (UnauthorizedException e) {
            report.withWarning(DeployerCodes.WARN_DEPLOYMENT_HOOK_RUN_AS, "The user defined to run hooks does not have the permission to run code.");
        }
    }

    /**
     * The admin-checked lookup must succeed before deletion. The commit message names the infra's
     * JSON type and id, and no response body is written.
     */
    void deleteInfra(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            AbstractDeploymentInfra infra = getInfrasService().getSettingsMandatoryUnsafe_CheckAdmin(infraId, user);
            getInfrasService().delete(infra);
            t.commitV("Deleted %s infra: %s", JSON.getType(infra), infraId);
        }
    }
    
    void listDeploymentsTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is not used; the call matters only for its side effects.
            authService.getMandatoryUser(req);
            tags = getDeploymentsService().listTags();
        }
        writeJSON(resp, tags);
    }

    void listDeploymentsBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final AbstractDeploymentBasicInfo.DeploymentBasicInfoList ret = new AbstractDeploymentBasicInfo.DeploymentBasicInfoList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            ret.deployments = getDeploymentsService().listBasicInfoUnsafe_Check(user);
        }
        writeJSON(resp, ret);
    }

    void listDeploymentsLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, getDeploymentsService().listLightStatusUnsafe_NT_Check(user));
    }

    void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, getDeploymentsService().getLightStatusMandatoryUnsafe_NT_Check(deploymentId, user));
    }

    /**
     * For API service deployments, node logging is checked and auth keys are decrypted while the
     * read transaction is open, so the JSON carries the decrypted keys.
     */
    void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        D ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            ret = getDeploymentsService().getSettingsMandatory_Check(deploymentId, user);
            if (ret instanceof AbstractAPIServiceDeployment) {
                ((AbstractAPIServiceDeployment) ret).getNodeLogging().checkNodesDirectoryLogManaged();
                ((AbstractAPIServiceDeployment) ret).auth.decryptKeysIfEncrypted(passwordEncryptionService);
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Resolves a package from the published item's list. An empty list throws NotFoundException. A
     * blank version picks the last entry; otherwise the first entry with a matching id is
     * returned. For example, with packages [a, b, c], a blank version yields c, "b" yields b, and
     * "z" throws "Published package not found: z". Each entry is cast, so a list holding another
     * subtype throws ClassCastException.
     */
    protected @NonNull PublishedApiServicePackageInfo getPackage(AuthCtx user, String publishedItemId, String defaultPackageVersion) throws IOException {
        List<PublishedPackageInfo> packages = getPublishedItemsService().listPublishedPackages_Check_Unsafe_NT(publishedItemId, user);
        if (packages.isEmpty()) {
            throw new NotFoundException("No package found in published service " + publishedItemId);
        }
        if (StringUtils.isBlank(defaultPackageVersion)) {
            return (PublishedApiServicePackageInfo) packages.get(packages.size() - 1);
        } else {
            for (PublishedPackageInfo pck : packages) {
                if (pck.id.equals(defaultPackageVersion)) {
                    return (PublishedApiServicePackageInfo) pck;
                }
            }
        }
        throw new NotFoundException("Published package not found: " + defaultPackageVersion);
    }

    /**
     * The caller owns the open write transaction. This saves, commits and emits the success audit;
     * it emits no failure audit itself.
     */
    void saveAndCommit(AuthCtx user, D updatedDepl, RWTransaction t) throws Exception {
        getDeploymentsService().save_Check(updatedDepl, user, true);
        t.commitV("Updated %s deployment: %s", deploymentType, updatedDepl.id);
        auditTrailService.generic(deploymentType.toLowerCase() + "deployer-deployment-save")
                .with("deploymentId", updatedDepl.id)
                .emit();

    }

    /**
     * The governance check runs before any write transaction, so a rejection throws without
     * saving. The save commits in its own write transaction. The deployment is then read back in a
     * separate read transaction, so the response reflects the committed state, with API service
     * keys decrypted.
     */
    @AuditInline
    void saveDeployment(HttpServletRequest req, HttpServletResponse resp,
                        AuthCtx user,
                        D updatedDepl,
                        AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> versionIds) throws Exception {
        getDeploymentsService().doGovernanceCheck_NT(infraBasicInfo, publishedItemId, versionIds);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            saveAndCommit(user, updatedDepl, t);
        }
        D ret;
        try (Transaction t = transactionService.beginRead()) {
            ret = getDeploymentsService().getSettingsMandatory_Check(updatedDepl.id, user);
            if (ret instanceof AbstractAPIServiceDeployment) {
                ((AbstractAPIServiceDeployment) ret).auth.decryptKeysIfEncrypted(passwordEncryptionService);
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Governance is checked for just the target package, wrapped as a one-element list. The commit
     * message uses the published items service's package type, e.g. "Switch <packageType> of
     * deployment d1 to p2".
     */
    void switchVersion(HttpServletRequest req, HttpServletResponse resp, AuthCtx user, String deploymentId, String packageId, AbstractInfraBasicInfo infraBasicInfo, String publishedItemId) throws Exception {
        getDeploymentsService().doGovernanceCheck_NT(infraBasicInfo, publishedItemId, Collections.singletonList(packageId));
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getDeploymentsService().switchVersion(deploymentId, packageId, user);
            t.commitV("Switch %s of deployment %s to %s", getPublishedItemsService().getPackageType(), deploymentId, packageId);
        }
    }

    /**
     * The user is resolved in a read transaction, and deletion runs after it closes.
     * `ignorePreDeleteErrors` is passed through unchanged.
     */
    void deleteDeployment(HttpServletRequest req, HttpServletResponse resp,
                          String deploymentId, boolean ignorePreDeleteErrors) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        AbstractDeploymentsService.DeploymentDeletionReport ret = getDeploymentsService().delete_NT_Check(deploymentType, deploymentId, user, ignorePreDeleteErrors);
        // A body is written only when the deletion report has a failure; a clean deletion returns
        // no content.
        if (ret.hasFailure()) {
            writeJSON(resp, ret);
        }
    }
}
