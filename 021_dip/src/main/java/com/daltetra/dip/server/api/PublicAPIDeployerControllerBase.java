/*
 * Serves the public REST endpoints for one kind of deployer, generic over its deployment,
 * published item and infrastructure types. Subclasses supply the three services and the license
 * flag, and pass the two type labels to the constructor. Each endpoint resolves the caller,
 * delegates to a service and writes the result as JSON. Some reads resolve the caller in a short
 * read transaction and then call a `_NT` service method after it has closed; the rest keep the
 * transaction open through the service call and the write. Writes run in a transaction from
 * `beginWriteForAPI`, act as `t.getUser()` and commit with a message naming the type label and id.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PublicAPIDeployerControllerBase<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo, N extends AbstractDeploymentInfra> extends PublicAPIControllerBase {

    @Autowired protected TransactionService transactionService;
    @Autowired protected MetaAuthService authService;
    @Autowired protected FutureService futureService;
    @Autowired protected AuditTrailService auditTrailService;

    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    /**
     * Label for the deployment kind; it appears in the license error text and, lowercased, as the
     * prefix of audit event names.
     */
    private final String deploymentType;
    /**
     * Label for the published item kind, used lowercased in commit messages and audit event names
     * and as written in the audit field key. For example, labels "X" and "Item" give the event
     * "xdeployer-item-create" and the key "publishedItemId".
     */
    private final String publishedItemType;

    abstract AbstractDeploymentsService<D, I, N> getDeploymentsService();
    abstract AbstractPublishedItemsService<D, I, N> getPublishedItemsService();
    abstract AbstractInfrasService<D, I, N> getInfrasService();
    /**
     * Reports whether the features from `LicenseEnforcementService` enable this deployer;
     * `checkLicense` combines it with the trial status.
     */
    abstract boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures);

    /**
     * Passes if the feature flag is set or `ceEntrepriseTrial` is true, and throws
     * `LicenseRestrictionException` only when both are false. Only `createItem` calls it here.
     */
    void checkLicense() throws LicenseRestrictionException {
        LicenseStatusService.LicensingStatus licenseStatus = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures = licenseEnforcementService.getFeaturesStatus();

        if (!hasLicenseFlag(licenseFeatures) && !licenseStatus.ceEntrepriseTrial) {
            throw new LicenseRestrictionException(deploymentType + " Deployer is not available in your license");
        }
    }

    PublicAPIDeployerControllerBase(String deploymentType, String publishedItemType) {
        this.deploymentType = deploymentType;
        this.publishedItemType = publishedItemType;
    }

    // Deployments
    void listDeployments(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // The read transaction covers only caller resolution; it is closed before the `_NT`
        // service call below runs.
        try (Transaction t=transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getDeploymentsService().listLightStatusUnsafe_NT_Check(authCtx));
    }

    void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t=transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getDeploymentsService().getLightStatusMandatoryUnsafe_NT_Check(deploymentId, authCtx));
    }

    void deleteDeployment(HttpServletRequest req, String deploymentId) throws Exception {
        // The user is resolved without a transaction; the deletion opens its own.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        getDeploymentsService().delete_NT_Check(deploymentType, deploymentId, authCtx, false);
    }

    void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        // The service call and the JSON write run inside the read transaction, since this settings
        // method has no `_NT` suffix.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, authCtx));
        }
    }

    // Published items
    void listItems(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getPublishedItemsService().listLightStatusUnsafe_NT_Check(authCtx));
    }

    @AuditInline
    void createItem(HttpServletRequest req, HttpServletResponse resp, String publishedItemId) throws Exception {
        // Runs before the `try`, so a license refusal throws without emitting the failure audit
        // event.
        checkLicense();
        PublishedItem item;
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                // The same id is passed for both string arguments.
                getPublishedItemsService().createPublishedItem_Check(publishedItemId, publishedItemId, t.getUser());
                // The stored settings are read back in the same transaction, before the commit, so
                // the response reflects what was created.
                item = getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(publishedItemId, t.getUser());
                // The success audit event is emitted only after the commit returns, still inside
                // the transaction block.
                t.commitV("Created published %s: %s", publishedItemType.toLowerCase(), publishedItemId);
                auditTrailService.generic(
                        String.format("%sdeployer-%s-create", deploymentType.toLowerCase(), publishedItemType.toLowerCase()))
                        .with(String.format("published%sId", publishedItemType), publishedItemId)
                        .emit();
            }
        } catch (Exception e) {
            // Catches failures from creation, read-back, commit or the success audit, records a
            // failure event under the same name and id field, and rethrows the original exception.
            auditTrailService.failure(
                    String.format("%sdeployer-%s-create", deploymentType.toLowerCase(), publishedItemType.toLowerCase()),
                    e)
                    .with(String.format("published%sId", publishedItemType), publishedItemId)
                    .emit();
            throw e;
        }
        // Written after the transaction has closed, using the object read inside it.
        writeJSON(resp, item);
    }

    /**
     * Unlike the other endpoints, this one takes an already-resolved caller rather than a request,
     * and it opens no transaction itself.
     */
    void deleteItem(AuthCtx user, String publishedItemId) throws Exception {
        getPublishedItemsService().deletePublishedItem_NT_Check(publishedItemId, user);
    }

    void getItemLightStatus(HttpServletRequest req, HttpServletResponse resp, String publishedItemId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t=transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, getPublishedItemsService().getPublishedItemLightStatusUnsafe_NT_Check(publishedItemId, authCtx));
    }

    void getItemSettings(HttpServletRequest req, HttpServletResponse resp, String publishedItemId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getPublishedItemsService().getPublishedItemSettingsMandatoryUnsafe_Check(publishedItemId, authCtx));
        }
    }

    void saveItemSettings(HttpServletRequest req, HttpServletResponse resp, String publishedItemId) throws Exception {
        // The body is parsed before the write transaction opens. The service receives the parsed
        // object, and the path id appears only in the commit message.
        PublishedItem d = getRequestBodyAs(req, PublishedItem.class);
        try (RWTransaction t= transactionService.beginWriteForAPI(req)) {
            getPublishedItemsService().savePublishedItem_Check(d, t.getUser());
            t.commitV("Updated settings of published %s: %s ", publishedItemType.toLowerCase(), publishedItemId);
        }
    }

    // Infrastructures
    void listInfras(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The infrastructure reads have no `_NT` variants, so all three keep the read
            // transaction open while they write JSON.
            writeJSON(resp, getInfrasService().listLightStatusUnsafe_Check(authCtx));
        }
    }

    void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getInfrasService().getSettingsMandatoryUnsafe_CheckAdminAndHooks(infraId, authCtx));
        }
    }

    void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            writeJSON(resp, getInfrasService().getLightStatusUnsafe_Check(infraId, authCtx));
        }
    }

    void saveInfraSettings(HttpServletRequest req, HttpServletResponse resp, String infraId) throws Exception {
        // The body is deserialized as the abstract infra type and cast to `N`. Because generics
        // are erased, the cast checks nothing at runtime.
        @SuppressWarnings("unchecked")
        N infra = (N) getRequestBodyAs(req, AbstractDeploymentInfra.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            getInfrasService().save_Check(infra, t.getUser(), true);
            // `JSON.getType(infra)` supplies the infra's type label for the commit message.
            t.commitV("Updated settings of %s infra %s", JSON.getType(infra), infraId);
        }
    }

    void deleteInfra(HttpServletRequest req, String infraId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The infra is loaded through the admin-checked settings call, and that loaded object,
            // not the id, is what gets deleted. This means the permission check runs first, and
            // `delete` receives no user.
            AbstractDeploymentInfra infra = getInfrasService().getSettingsMandatoryUnsafe_CheckAdmin(infraId, t.getUser());
            getInfrasService().delete(infra);
            t.commitV("Deleted %s infra: %s", JSON.getType(infra), infraId);
        }
    }
}
