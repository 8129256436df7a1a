/*
 * Shared request handling for one deployer's three resource kinds: published items with their
 * packages, deployment infrastructures, and deployments. The concrete subclass supplies the typed
 * service for each kind and decides which license flag enables it. Most handlers open a
 * transaction, resolve the mandatory user from the request inside it, call a service method with
 * that user and write the result as JSON. Handlers whose service call carries the NT marker
 * resolve the user in a short transaction and make the call after it has closed. Writes run in UI
 * write transactions, committed with a message naming the deployment or published item type, and
 * save handlers also emit audit events.
 */
package com.daltetra.dip.server.apideployer;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.published.AbstractPublishedItemsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

abstract class AbstractDeployerController<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo> extends DIPInternalControllerBase {

	@Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    MetaAuthService metaAuthService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Set once by the constructor; used as given in license errors and commit messages, and
     * lowercased as the prefix of audit event names.
     */
    private final String deploymentType;

    /**
     * Assigned in init from the published items service, so it stays null until bean
     * initialisation has run; commit messages and audit names built before then would contain
     * null.
     */
    private String publishedItemType;

    /**
     * Handlers call these getters on every use instead of caching the services, so whatever the
     * subclass returns is always the one used.
     */
    abstract AbstractDeploymentsService<D, I> getDeploymentsService();
    abstract AbstractPublishedItemsService<I> getPublishedItemsService();
    abstract AbstractInfrasService getInfrasService();

    /**
     * Lets the subclass choose which entry of the license features status enables this deployer;
     * checkLicense combines the answer with the enterprise trial flag.
     */
    abstract boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseStatus);

    /**
     * Throws instead of returning a result. In this class only createPublished calls it, and it
     * does so before opening any transaction, so an unlicensed create never touches stored data.
     */
    void checkLicense() throws LicenseRestrictionException {
        // Allowed if the license has the deployer flag, or if the platform is on an enterprise trial
        LicenseStatusService.LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures = licenseEnforcementService.getFeaturesStatus();
        if (!(this.hasLicenseFlag(licenseFeatures) || licenseStatus.ceEntrepriseTrial)) {
            throw new LicenseRestrictionException(deploymentType + " deployer is not available in your license");
        }
    }

    AbstractDeployerController(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    @PostConstruct
    public void init() {
        // Runs after dependency injection, when the subclass's published items service can be
        // reached through the abstract getter.
        this.publishedItemType = getPublishedItemsService().getType();
    }

    // Published items
    void listPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The user is resolved inside a read transaction that closes before the NT light status
        // call, so that call runs outside any transaction opened here.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        writeJSON(resp, getPublishedItemsService().listLightStatusUnsafe_NT_Check(user));
    }

    void listPublishedBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The list object comes from the service so that its item type matches I; the items are
        // set inside the read transaction and their package ids are added after it closes.
        AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> list = getPublishedItemsService().createItemBasicInfoList();
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            list.setItems(getPublishedItemsService().listPublishedItemBasicInfoUnsafe_Check(authCtx));
        }
        // One package listing per published item, made outside the transaction with the same auth
        // context; cost grows with the item count, and an empty item list writes the list without
        // further calls.
        for (I basicInfo : list.getItems()) {
            for (final PublishedPackageInfo packageInfo : getPublishedItemsService().listPublishedPackages_Check_NT(basicInfo.id, authCtx))
                basicInfo.addPackageId(packageInfo.id);
        }
        writeJSON(resp, list);
    }

    void getPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, getPublishedItemsService().getPublishedItemLightStatusUnsafe_NT_Check(itemId, user));
    }

    void getPublishedSettings(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        PublishedItem item;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Both the user check and the settings lookup run in the same read transaction, so an
            // unauthenticated request fails before any item is read.
            item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(itemId, user);
        }
        writeJSON(resp, item);
    }

    void createPublished(HttpServletRequest req, HttpServletResponse resp, String itemId, String label) throws Exception {
        // The license check runs first so that creation is refused before a write transaction or
        // the user lookup begins.
        checkLicense();
        PublishedItem item;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            getPublishedItemsService().createPublishedItem_Check(itemId, label, user);
            // Settings are read back inside the same transaction, before the commit, so the
            // response shows the stored form of the new item.
            item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(itemId, user);
            t.commitV("Created published %s: %s", publishedItemType, itemId);
        }
        writeJSON(resp, item);
    }

    @AuditInline
    void savePublished(HttpServletRequest req, HttpServletResponse resp, String item) throws Exception {
        // Parsing happens outside the audited try block, so malformed JSON throws without a
        // failure audit event; parsedItem must exist for the catch block to report its id.
        final PublishedItem parsedItem = JSON.parse(item, PublishedItem.class);
        try {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx user = authService.getMandatoryUser(req);
                getPublishedItemsService().savePublishedItem_Check(parsedItem, user);
                t.commitV("Updated published %s permissions: %s", publishedItemType, parsedItem.id);
                // The event name joins the lowercased deployment type, the word deployer and the
                // item type: a deployment type "Foo" and item type "bar" give
                // "foodeployer-bar-save". The success event is emitted only after the commit has
                // succeeded.
                auditTrailService.generic(String.format("%sdeployer-%s-save", deploymentType.toLowerCase(), publishedItemType))
                        .with(publishedItemType + "Id", parsedItem.id)
                        .emit();
            }
        } catch (final Exception ex) {
            // Covers failures from opening the transaction, the user check, the save, the commit
            // and the success audit, then rethrows the same exception so the caller still sees the
            // error.
            auditTrailService.failure(String.format("%sdeployer-%s-save", deploymentType.toLowerCase(), publishedItemType), ex)
                    .with(publishedItemType + "Id", parsedItem.id)
                    .emit();
            throw ex;
        }
    }

    void deletePublished(HttpServletRequest req, HttpServletResponse resp, String itemId) throws Exception {
        AuthCtx user;
        // The write transaction is used only to resolve the user and is closed without a commit
        // before the NT deletion runs.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
        }
        getPublishedItemsService().deletePublishedItem_NT_Check(itemId, user);
    }

    void deletePackage(HttpServletRequest req, HttpServletResponse resp, String itemId, String versionId) throws Exception {
        AuthCtx user;
        // As with deletePublished, the transaction only resolves the user; the NT package deletion
        // and its permission check happen after it closes.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        getPublishedItemsService().deletePackage_NT_Check(itemId, versionId, user);
    }

    // Infra
    void listInfrasLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<InfraLightStatus> infras;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Both the user lookup and the light status listing share one read transaction, unlike
            // the NT handlers above.
            infras = getInfrasService().listLightStatusUnsafe_Check(user);
        }
        writeJSON(resp, infras);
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

    void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        AbstractDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infra = getInfrasService().getSettingsMandatoryUnsafe_Check(infraId, user);
            // Only API infrastructures get this node logging check, and it runs while the read
            // transaction is still open, before the settings are serialised.
            if (infra instanceof AbstractAPIDeploymentInfra) {
                final AbstractAPIDeploymentInfra apiInfra = (AbstractAPIDeploymentInfra) infra;
                apiInfra.getNodeLogging().checkNodesDirectoryLogManaged();
            }
        }
        writeJSON(resp, infra);
    }

    @AuditInline
    void saveInfra(HttpServletRequest req, HttpServletResponse resp, String infra) throws Exception {
        // The JSON is parsed against the abstract infra type and the commit message names the type
        // reported by JSON.getType; as in savePublished, a parse failure is not audited.
        final AbstractDeploymentInfra depInfra = JSON.parse(infra,  AbstractDeploymentInfra.class);
        try {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx user = authService.getMandatoryUser(req);
                getInfrasService().save_Check(depInfra, user);
                t.commitV("Updated %s infra: %s", JSON.getType(depInfra), depInfra.id);
                auditTrailService.generic(String.format("%sdeployer-infra-save", deploymentType.toLowerCase()))
                        .with("infraId", depInfra.id)
                        .emit();
            }
        } catch (final Exception ex) {
            // The failure event uses the same name as the success event, with the infra id
            // attached, and the exception is rethrown unchanged.
            auditTrailService.failure(String.format("%sdeployer-infra-save", deploymentType.toLowerCase()), ex)
                    .with("infraId", depInfra.id)
                    .emit();
            throw ex;
        }
    }

    void deleteInfra(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The checked settings lookup comes first because delete takes no user, so the
            // permission check for the deletion rests on this lookup.
            final AbstractDeploymentInfra infra = getInfrasService().getSettingsMandatoryUnsafe_Check(infraId, user);
            getInfrasService().delete(infra);
            // The message uses the infra id from the request and the type of the loaded object.
            t.commitV("Deleted %s infra: %s", JSON.getType(infra), infraId);
        }
    }

    // Deployments
    void listDeploymentsTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is discarded; the call only requires an authenticated user, and
            // listTags is not given one.
            authService.getMandatoryUser(req);
            tags = getDeploymentsService().listTags();
        }
        writeJSON(resp, tags);
    }

    void listDeploymentsBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AbstractDeploymentBasicInfo.DeploymentBasicInfoList ret = new AbstractDeploymentBasicInfo.DeploymentBasicInfoList();
        try (Transaction t = transactionService.beginRead()) {
           AuthCtx user = authService.getMandatoryUser(req);
           ret.deployments = getDeploymentsService().listBasicInfoUnsafe_Check(user);
        }
        writeJSON(resp, ret);
    }

    void listDeploymentsLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved in a read transaction that closes before the NT light status
            // listing runs.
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

    void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        D ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            ret = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            // Mirrors getInfraSettings: API service deployments run the node logging check inside
            // the open transaction before being written out.
            if (ret instanceof AbstractAPIServiceDeployment) {
                final AbstractAPIServiceDeployment apiDeployment = (AbstractAPIServiceDeployment) ret;
                apiDeployment.getNodeLogging().checkNodesDirectoryLogManaged();
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Resolves which package version to deploy. With a blank default it picks the last package
     * listed, or null when the item has none; with a non-blank default it returns that value only
     * if a package with that exact id exists.
     */
    protected String getPackageVersion(AuthCtx user, String publishedItemId, String defaultPackageVersion) throws UnauthorizedException, IOException {
        // The package listing is an NT call, so callers may use this method outside a transaction.
        final List<PublishedPackageInfo> packages = getPublishedItemsService().listPublishedPackages_Check_NT(publishedItemId, user);
        String packageVersion = null;
        if (StringUtils.isBlank(defaultPackageVersion)) {
            if (packages.isEmpty()) {
                return null;
            } else {
                // Relies on the order of the service's list: for packages listed as v1, v2, v3 and
                // a blank default, the result is "v3".
                packageVersion = packages.get(packages.size() - 1).id;
            }
        } else if (StringUtils.isNotBlank(defaultPackageVersion)) {
            boolean pckFound = false;
            for (final PublishedPackageInfo pck : packages) {
                if (pck.id.equals(defaultPackageVersion)) {
                    pckFound = true;
                    break;
                }
            }
            // A default of "v9" when only v1 and v2 exist throws NotFoundException instead of
            // falling back to the latest package.
            if (!pckFound) {
                throw new NotFoundException("Published package not found: " + defaultPackageVersion);
            } else {
                packageVersion = defaultPackageVersion;
            }
        }

        return packageVersion;
    }

    /**
     * The caller owns the open write transaction. The steps run in order save, commit, audit, so
     * the success event is emitted only once the commit has gone through; if the save throws,
     * nothing is committed or audited here.
     */
    void saveAndCommit(AuthCtx user, D updatedDepl, RWTransaction t) throws Exception {
        getDeploymentsService().save_Check(updatedDepl, user);
        t.commitV("Updated %s deployment: %s", deploymentType, updatedDepl.id);
        auditTrailService.generic(String.format("%sdeployer-deployment-save", deploymentType.toLowerCase()))
                .with("deploymentId", updatedDepl.id)
                .emit();
    }

    @AuditInline
    void saveDeployment(HttpServletRequest req, HttpServletResponse resp, AuthCtx user, D updatedDepl, AbstractInfraBasicInfo infraBasicInfo,
            String publishedItemId, List<String> versionIds) throws Exception {
        // The governance check runs before any transaction opens, so a rejected deployment never
        // starts a write; the user comes from the caller rather than from the request.
        getDeploymentsService().doGovernanceCheck_NT(infraBasicInfo, publishedItemId, versionIds);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            saveAndCommit(user, updatedDepl, t);
        }
        D ret;
        // A fresh read transaction after the commit returns the deployment as it was stored, not
        // the object that was submitted.
        try (Transaction t = transactionService.beginRead()) {
            ret = getDeploymentsService().getSettingsMandatoryUnsafe_Check(updatedDepl.id, user);
        }
        writeJSON(resp, ret);
    }

    void switchVersion(HttpServletRequest req, HttpServletResponse resp, AuthCtx user, String deploymentId, String packageId, AbstractInfraBasicInfo infraBasicInfo, String publishedItemId) throws Exception {
        // The single target package is wrapped in a one-element list so the same governance check
        // used for saves can be applied.
        getDeploymentsService().doGovernanceCheck_NT(infraBasicInfo, publishedItemId, Collections.singletonList(packageId));
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getDeploymentsService().switchVersion(deploymentId, packageId, user);
            // The commit message uses the package type from the published items service, not the
            // deployment type.
            t.commitV("Switch %s of deployment %s to %s", getPublishedItemsService().getPackageType(), deploymentId, packageId);
        }
    }

    void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The user check, the checked deletion and the commit share one write transaction, so
            // a failed check leaves nothing committed.
            AuthCtx user = authService.getMandatoryUser(req);
            getDeploymentsService().delete_Check(deploymentId, user);
            t.commitV("Deleted %s deployment: %s", deploymentType, deploymentId);
        }
    }
}
