/*
 * Holds the shared service logic for deployments, each of which binds a published item to an
 * infrastructure. It lists and reads deployments filtered by the caller's read permissions, saves
 * and deletes them under deploy permissions, checks governance approval before deploying, and
 * finds, tails, streams and zips per-deployment log files. Subclasses supply the DAOs, the
 * published-item and infra services, status builders and event publishers through abstract hooks.
 * The injected services cover transactions, users, background tasks, deployment actions and update
 * history. Several read paths open short read transactions and then do slower work outside them,
 * and the methods that assert no attached transaction must be called from outside one.
 */
package com.daltetra.dip.deployer.common.deployments;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.deployer.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentAction;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionHandle;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionsService;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.updates.DeploymentUpdateDiff;
import com.daltetra.dip.deployer.common.deployments.actions.updates.DeploymentUpdateService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.gh.GovernIntegrationCodes;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.IOUtils;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceComment;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.google.common.base.MoreObjects;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDeploymentsService<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo, N extends AbstractDeploymentInfra> {

    /**
     * Injected collaborators: the transaction service opens the read and write transactions used
     * below, the future service runs deletion as a tracked task, and the update service holds
     * per-deployment update history and its log files.
     */
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected UsersService usersService;
    @Autowired
    protected GovernIntegrationService governIntegrationService;
    @Autowired
    protected FutureService futureService;
    @Autowired
    protected DeploymentActionsService deploymentActionsService;
    @Autowired
    protected DeploymentUpdateService deploymentUpdateService;

    /**
     * Every method here reaches its DAOs and services through these accessors rather than through
     * fields of its own, so the subclass alone decides which stores back a deployment kind.
     */
    protected abstract DeploymentsDAO<D> getDeploymentDAO();
    protected abstract DeploymentInfrasDAO<N> getInfrasDAO();
    protected abstract AbstractPublishedItemsService<D, I, N> getPublishedItemsService();
    protected abstract AbstractInfrasService<D, I, N> getInfrasService();
    public abstract FileBasedPublishedItemsDAO getPublishedItemsDAO();
    /**
     * Mutable set owned by the subclass; finalizeCreation adds each newly saved deployment id to
     * it, and nothing in this class removes ids from it.
     */
    protected abstract Set<String> getNeverEverDeployedSet();
    /**
     * These hooks are called right after the DAO write: save_Check calls the config-changed hook
     * after saving, and delete_NT_Check calls the deleted hook inside the write transaction before
     * it commits.
     */
    protected abstract void publishDeploymentConfigChangedEventAfterTransaction(String deploymentId, String infraId);
    protected abstract void publishDeploymentDeletedEventAfterTransaction(String deploymentId, String infraId);
    protected abstract void publishDeploymentCopiedEventAfterTransaction(String deploymentId);

    protected abstract AbstractDeploymentBasicInfo getDeploymentBasicInfo(D deploymentConfigSettings) throws IOException;
    protected abstract List<? extends AbstractDeploymentBasicInfo> getDeploymentBasicInfoList(List<D> deployments) throws IOException;

    /**
     * Fills in the display names of the creator and of the last modifier from the last author of
     * the creation tag and of the version tag. A missing tag, a blank author or a user the users
     * service does not return leaves that display name field as it was.
     */
    protected void addAuthorsNames(AbstractDeploymentBasicInfo deploymentBasicInfo) throws IOException {
        if (deploymentBasicInfo.creationTag != null && StringUtils.isNotBlank(deploymentBasicInfo.creationTag.getLastAuthor())) {
            PublicUser pu = this.usersService.getPublicUser(deploymentBasicInfo.creationTag.getLastAuthor());
            if (pu != null) {
                deploymentBasicInfo.createdByDisplayName = pu.displayName;
            }
        }
        if (deploymentBasicInfo.versionTag != null && StringUtils.isNotBlank(deploymentBasicInfo.versionTag.getLastAuthor())) {
            PublicUser pu = this.usersService.getPublicUser(deploymentBasicInfo.versionTag.getLastAuthor());
            if (pu != null) {
                deploymentBasicInfo.lastModifiedByDisplayName = pu.displayName;
            }
        }
    }

    /**
     * Merges the tag lists of all deployments into one set, so a tag shared by several deployments
     * appears once, and deployments with null tags add nothing; no transaction is opened and no
     * permission is checked here.
     */
    public Set<String> listTags() throws IOException {
        Set<String > tags = new HashSet<>();
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.tags != null) {
                tags.addAll(depl.tags);
            }
        }
        return tags;
    }


    /**
     * Builds a light status for each deployment whose published item and infra the caller can both
     * read. The full list is read in one short read transaction, each uncached item or infra
     * lookup opens its own short transaction, and the heavier status building runs with none held.
     */
    public List<AbstractDeploymentLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws IOException {
        List<AbstractDeploymentLightStatus> ret = new ArrayList<>();
        List<D> allDeployments;
        try (Transaction t = transactionService.beginRead()) {
            allDeployments = getDeploymentDAO().listUnsafe();
        }
        // Caches keyed by id, so deployments sharing an item or infra trigger one lookup each; for
        // example, 10 deployments spread over 2 infras load 2 infras, not 10.
        Map<String, PublishedItem> publishedItemMap = new HashMap<>();
        Map<String, AbstractInfraBasicInfo> infraInfoMap = new HashMap<>();
        Map<String, N> infraMap = new HashMap<>();
        for (D deployment : allDeployments) {
            // A failure on one deployment, whether in a lookup, a permission check or status
            // building, is logged with its id and skipped, so one broken entry does not fail the
            // whole listing.
            try {

                String publishedItemId = deployment.getPublishedItemId();
                if (!publishedItemMap.containsKey(publishedItemId)){
                    PublishedItem item;
                    try (Transaction t = transactionService.beginRead()) {
                        item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
                    }
                    publishedItemMap.put(publishedItemId, item);
                }
                N infra;
                // infraInfoMap and infraMap are always filled together in this branch, which is
                // what lets the else branch take the cached infra from infraMap.
                if (!infraInfoMap.containsKey(deployment.infraId)) {
                    try (Transaction t = transactionService.beginRead()) {
                        infra = getInfrasDAO().getMandatoryUnsafe(deployment.infraId);
                        infraInfoMap.put(deployment.infraId, getInfrasService().basicInfoUnsafe(infra));
                        infraMap.put(deployment.infraId, infra);
                    }
                } else {
                    infra = infraMap.get(deployment.infraId);
                }
                PublishedItem publishedItem = publishedItemMap.get(publishedItemId);
                // Deployments whose item or infra is not readable are left out silently instead of
                // raising UnauthorizedException.
                if (AbstractPublishedItemsService.hasReadPermission(publishedItem, authCtx) && AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                    // The package list is fetched for every deployment, including deployments that
                    // share an item already seen; only the item and infra themselves are cached.
                    List<PublishedPackageInfo> publishedPackageInfo = getPublishedItemsService().listPublishedPackages_Check_Unsafe_NT(publishedItemId, authCtx);
                    I publishedItemBI = getPublishedItemsService().basicInfoUnsafe(publishedItem, publishedPackageInfo);
                    AbstractInfraBasicInfo infraBI = infraInfoMap.get(deployment.infraId);
                    // Both flags come from the same item and infra: full deploy needs deploy
                    // permission on both, while the admin flag depends on the infra alone.
                    ret.add(getDeploymentLightStatus_NT(deployment, infraBI, publishedItemBI, publishedPackageInfo, hasFullDeployPermissions(infra, publishedItem, authCtx), AbstractInfrasService.hasAdminPermission(infra, authCtx)));
                }
            } catch (Exception e) {
                getLogger().error("Failed to get deployment light status for " + deployment.id, e);
            }
        }
        return ret;
    }

    protected abstract AbstractDeploymentLightStatus getDeploymentLightStatus_NT(D deploymentConfigSettings, AbstractInfraBasicInfo infraInfo, I publishedItemInfo, List<PublishedPackageInfo> publishedPackages, boolean hasFullDeployPermissions, boolean hasAdminPermission) throws IOException;

    protected abstract AbstractDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception;

    /**
     * Scans all deployments and returns true at the first one whose own
     * hasPublishedItemAndPackageVersion accepts the item and package ids; no permission filtering
     * is done.
     */
    public boolean hasDeploymentForItemAndPackageVersion(String publishedItemId, String packageId) throws IOException {
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.hasPublishedItemAndPackageVersion(publishedItemId, packageId)) return true;
        }
        return false;
    }

    /**
     * Matches on the published item id only, ignoring package versions and permissions, and stops
     * at the first match.
     */
    public boolean hasDeploymentForItem(String publishedItemId) throws IOException {
        for (D depl : this.getDeploymentDAO().listUnsafe()) {
            if (depl.getPublishedItemId().equals(publishedItemId)) return true;
        }
        return false;
    }

    /**
     * Same linear scan keyed by infra id, returning true as soon as any deployment targets that
     * infra.
     */
    public boolean hasDeploymentForInfra(String infraId) throws IOException {
        for (D depl : this.getDeploymentDAO().listUnsafe()) {
            if (depl.infraId.equals(infraId)) return true;
        }
        return false;
    }

    public abstract List<? extends AbstractDeploymentBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException;

    /**
     * Unlike the light-status listing, this loads the item and the infra for every deployment
     * without caching, and any exception from those lookups or checks propagates instead of the
     * deployment being skipped.
     */
    protected List<D> listDeploymentsUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<D> deployments = new ArrayList<>();
        for (D depl: this.getDeploymentDAO().listUnsafe()) {
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
            AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
            if (AbstractInfrasService.hasReadPermission(infra, authCtx) && AbstractPublishedItemsService.hasReadPermission(item, authCtx)) {
                deployments.add(depl);
            }
        }
        return deployments;
    }

    public abstract List<? extends AbstractDeploymentBasicInfo> listBasicInfoForItemUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws IOException;

    /**
     * When the caller cannot read the item, this returns an empty list rather than throwing.
     */
    protected List<D> listLastSuccessfulDeploymentsForItemUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws IOException {
        List<D> deployments = new ArrayList<>();
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
        if (!AbstractPublishedItemsService.hasReadPermission(item, authCtx)) {
            return deployments;
        }
        // Use the settings of the last successful update of each deployment of this item, or the current settings if there is none
        for (D depl: this.getDeploymentDAO().listUnsafe()) {
            // The infra lookup comes before the item filter, so the infra of every deployment is
            // fetched, including deployments of other items.
            AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
            if (depl.getPublishedItemId().equals(publishedItemId) && AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                // The deployment stored with the last successful update replaces the current
                // settings, with its id forced to the current deployment's id so callers can still
                // match it. The admin flag is passed to the update service as in the other update
                // readers, and with no successful update the current settings are used.
                D lastUpdateDeployment = Optional.ofNullable(this.deploymentUpdateService.getLastSuccessfulUpdate(infra, depl, AbstractInfrasService.hasAdminPermission(infra, authCtx)))
                        .map(du -> {
                            // Unchecked cast: the update returns its stored deployment, which this
                            // code treats as this service's type D.
                            D lastDeployment = (D) du.getDeployment();
                            lastDeployment.id = depl.id;
                            return lastDeployment;
                        })
                        .orElse(depl);
                deployments.add(lastUpdateDeployment);
            }
        }
        return deployments;
    }

    protected List<D> listDeploymentsForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException {
        // The infra is fetched and the result discarded, so the lookup's own handling of an
        // unknown infra id applies before any filtering; per deployment, only read permission on
        // the item is then checked.
        getInfrasDAO().getMandatoryUnsafe(infraId);
        List<D> deployments = new ArrayList<>();
        for (D depl: this.getDeploymentDAO().listUnsafe()) {
            if (depl.infraId.equals(infraId)) {
                PublishedItem publishedItem = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
                if (AbstractPublishedItemsService.hasReadPermission(publishedItem, authCtx)) {
                    deployments.add(depl);
                }
            }
        }
        return deployments;
    }

    public abstract List<? extends AbstractDeploymentBasicInfo> listBasicInfoForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException;

    /**
     * Single-deployment version of the light listing. The lookups and the read check run inside
     * one read transaction, so UnauthorizedException comes before any status work; packages and
     * basic infos are built after that transaction closes.
     */
    public AbstractDeploymentLightStatus getLightStatusMandatoryUnsafe_NT_Check(String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D retrievedDeployment;
        N retrievedInfra;
        PublishedItem retrievedPublishedItem;
        try (Transaction t = transactionService.beginRead()) {
            retrievedDeployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            retrievedInfra = getInfrasDAO().getMandatoryUnsafe(retrievedDeployment.infraId);
            retrievedPublishedItem = getPublishedItemsDAO().getMandatoryUnsafe(retrievedDeployment.getPublishedItemId());
            checkReadPermissions(retrievedInfra, retrievedPublishedItem, authCtx);
        }
        List<PublishedPackageInfo> publishedPackageInfo = getPublishedItemsService().listPublishedPackages_Check_Unsafe_NT(retrievedDeployment.getPublishedItemId(), authCtx);
        I publishedItemBI = getPublishedItemsService().basicInfoUnsafe(retrievedPublishedItem, publishedPackageInfo);
        AbstractInfraBasicInfo infraBI = getInfrasService().basicInfoUnsafe(retrievedInfra);
        return getDeploymentLightStatus_NT(retrievedDeployment, infraBI, publishedItemBI, publishedPackageInfo, hasFullDeployPermissions(retrievedInfra, retrievedPublishedItem, authCtx), AbstractInfrasService.hasAdminPermission(retrievedInfra, authCtx));
    }

    /**
     * Same as getSettingsMandatory_Check except that the deployment is loaded with
     * getMandatoryUnsafe instead of getMandatory.
     */
    public D getSettingsMandatoryUnsafe_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D depl = this.getDeploymentDAO().getMandatoryUnsafe(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        checkReadPermissions(infra, item, authCtx);
        return depl;
    }

    /**
     * Used by switchVersion and by the update-history readers; it requires read permission on both
     * the infra and the published item before returning the stored settings.
     */
    public D getSettingsMandatory_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D depl = this.getDeploymentDAO().getMandatory(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        checkReadPermissions(infra, item, authCtx);
        return depl;
    }

    /**
     * Saves first and then records the id as never deployed, so a save that throws leaves the set
     * unchanged.
     */
    protected void finalizeCreation(D deployment) throws IOException {
        this.getDeploymentDAO().save(deployment);
        this.getNeverEverDeployedSet().add(deployment.id);
    }

    /**
     * Read permission is checked when loading, the new package must exist, and the changed
     * settings go through save_Check with verification, which additionally requires deploy
     * permission.
     */
    public void switchVersion(String deploymentId, String packageId, AuthCtx user) throws UnauthorizedException, IOException {
        D deployment = this.getSettingsMandatory_Check(deploymentId, user);
        String publishedItemId = deployment.getPublishedItemId();
        // Existence is judged by the package file on disk; a missing file gives a
        // NotFoundException whose message names the package type, the package id, the item type
        // and the item id.
        if (!this.getPublishedItemsService().publishedPackageFile(publishedItemId, packageId).exists()) {
            throw new NotFoundException(String.format("%s %s does not exist for this published %s %s",
                    this.getPublishedItemsService().getPackageType(), packageId, this.getPublishedItemsService().getType(), publishedItemId));
        }
        deployment.switchVersion(packageId);
        this.save_Check(deployment, user, true);
    }

    protected abstract void additionalSaveSteps(D oldDeployment, D newDeployment) throws IOException;

    protected abstract boolean isDeployed(D existingDeployment) throws IOException;

    /**
     * Persists new settings for an existing deployment. The permission check and verification use
     * the stored old deployment's item and infra, not whatever newDeployment holds, so they
     * reflect the current binding. The creation tag is copied from the old version and the version
     * tag is incremented with the caller's identifier, overwriting the tags that newDeployment
     * carried.
     */
    public void save_Check(D newDeployment, AuthCtx authCtx, boolean shouldVerify) throws UnauthorizedException, IOException {
        D oldDeployment = getDeploymentDAO().getMandatory(newDeployment.id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(oldDeployment.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(oldDeployment.infraId);
        checkDeployPermissions(infra, item, authCtx);
        // shouldVerify lets callers skip field validation; switchVersion passes true. The deployed
        // state of the old settings is passed in, so validation can differ for deployments that
        // have already been deployed.
        if(shouldVerify){
            newDeployment.verifyFields(infra, oldDeployment, isDeployed(oldDeployment));
        }
        // The subclass hook runs after verification but before the tags are set and the save
        // happens, so it sees both versions and can still change newDeployment.
        additionalSaveSteps(oldDeployment, newDeployment);
        newDeployment.creationTag = oldDeployment.creationTag;
        newDeployment.versionTag = VersionTag.increment(oldDeployment.versionTag, authCtx.getIdentifier());
        getDeploymentDAO().save(newDeployment);
        publishDeploymentConfigChangedEventAfterTransaction(newDeployment.id, infra.id);
    }

    /**
     * The default only logs at debug level. delete_NT_Check captures whatever an override throws
     * and handles it according to ignorePreDeleteErrors.
     */
    protected void preDeleteActions_NT(AuthCtx authCtx, N infra, D deployment) throws CodedException, IOException, SQLException, InterruptedException {
        getLogger().debugV("No pre-delete action performed for deployment %s.", deployment.id);
    }

    /**
     * Outcome of a deletion; hasFailure reports that pre-delete actions failed even though the
     * deployment config was removed.
     */
    public static class DeploymentDeletionReport {
        public boolean hasFailure() {
            return withPreDeleteError != null;
        }

        /**
         * Stays null when pre-delete actions succeed; it is set only when they failed and
         * ignorePreDeleteErrors let the deletion go ahead.
         */
        APIError withPreDeleteError = null;
    }

    /**
     * Deletes a deployment as a background task and waits for its result. No transaction may be
     * attached on entry, because the method opens its own read and write transactions. The lookups
     * run in a short read transaction, and deploy permission is checked on the calling thread
     * before the task starts.
     */
    public DeploymentDeletionReport delete_NT_Check(final String deploymentType,
                                                                    final String deploymentId,
                                                                    final AuthCtx authCtx,
                                                                    final boolean ignorePreDeleteErrors) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        D deployment;
        PublishedItem item;
        N infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = getInfrasDAO().getMandatoryUnsafe(deployment.infraId);
        }

        checkDeployPermissions(infra, item, authCtx);

        // The auth context is cast to DSSAuthCtx for the FutureThread constructor, so any other
        // AuthCtx implementation fails here with ClassCastException.
        return futureService.runAndWait(new FutureThread<DeploymentDeletionReport>((DSSAuthCtx) authCtx) {

            // Set at the end of execute and returned by getResult; it stays null if execute
            // throws.
            DeploymentDeletionReport report;
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("delete_deployment", "Delete deployment: " + deploymentId);
            }

            @Override
            public double getDangerosity() {
                return 0;
            }

            @Override
            public DeploymentDeletionReport getResult() {
                return report;
            }

            @Override
            public void execute() throws Exception {
                // The action handle stays open around the pre-delete work and the config deletion,
                // and try-with-resources closes it even when either step throws.
                try (DeploymentActionHandle ignored = deploymentActionsService.deleteDeployment(deployment, infra, this)) {
                    Exception preDeleteError = null;
                    // Pre-delete errors are normalised to CodedException: coded ones are kept as
                    // they are, and any other exception is wrapped with
                    // ERR_API_DEPLOYER_PRE_DELETE_ACTION, so both the thrown API error and the
                    // report carry a code.
                    try {
                        preDeleteActions_NT(authCtx, infra, deployment);
                    } catch (CodedException e) {
                        preDeleteError = e;
                    } catch (Exception e) {
                        preDeleteError = new CodedException(DeployerCodes.ERR_API_DEPLOYER_PRE_DELETE_ACTION,
                                "Error while deleting external resources.", e);
                    }

                    // Without ignorePreDeleteErrors, a pre-delete failure aborts before the config
                    // is removed, so the deployment still exists; with it, the deletion proceeds
                    // and the error goes into the report.
                    if (!ignorePreDeleteErrors && preDeleteError != null) {
                        throw new APIError.APIErrorException(new APIError(preDeleteError, false));
                    }

                    // The deletion, the event hook and the commit share one write transaction
                    // opened as the calling user, and the commit message names the deployment type
                    // and id.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                        getDeploymentDAO().delete(deployment.id);
                        publishDeploymentDeletedEventAfterTransaction(deploymentId, infra.id);
                        t.commitV("Deleted %s deployment: %s", deploymentType, deploymentId);
                    }

                    // The report is built only after a successful commit, so a failed commit
                    // leaves getResult returning null.
                    report = new DeploymentDeletionReport();
                    if (preDeleteError != null) {
                        report.withPreDeleteError = new APIError(preDeleteError, false);
                    }
                }
            }
        }, new TypeToken<FutureResponse<DeploymentDeletionReport>>(){});
    }

    /**
     * The deployment, item and infra are loaded and read permission is checked inside a
     * transaction from retrieveOrBeginRead; the action lookup runs after it closes and receives
     * the caller's context.
     */
    public @Nullable DeploymentAction getLastDeploymentAction_Check(String deploymentId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        D deployment;
        N infra;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            deployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = getInfrasDAO().getMandatoryUnsafe(deployment.infraId);

            checkReadPermissions(infra, item, authCtx);
        }

        return deploymentActionsService.getLastDeploymentActionForUser(authCtx, deployment, infra);
    }

    /**
     * The timestamp arrives as a string and must parse as a long, such as "12345"; anything else,
     * including an empty string or null, becomes IllegalArgumentException with the parse error
     * kept as its cause.
     */
    public FullDeploymentUpdate getDeploymentUpdate_Check_NT(String deploymentId, String startTimestamp, AuthCtx authCtx) throws Exception {
        long timestamp;
        try {
            timestamp = Long.parseLong(startTimestamp);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid timestamp format: " + startTimestamp, e);
        }

        D deployment;
        N infra;
        // Settings and infra are read in one read transaction, and the update service is called
        // after it closes. Admin permission on the infra decides the includesAdminInfo flag passed
        // on.
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getSettingsMandatory_Check(deploymentId, authCtx);
            infra = getInfrasService().getSettingsMandatoryUnsafe(deployment.infraId);
        }
        boolean includesAdminInfo = AbstractInfrasService.hasAdminPermission(infra, authCtx);
        return deploymentUpdateService.getFullUpdate(infra, deployment, timestamp, includesAdminInfo);
    }

    /**
     * Same pattern as getDeploymentUpdate_Check_NT, without a timestamp, asking the update service
     * for the last update and passing the infra admin flag.
     */
    public DeploymentUpdate getLastDeploymentUpdate_Check_NT(String deploymentId, AuthCtx authCtx) throws Exception {
        D deployment;
        N infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getSettingsMandatory_Check(deploymentId, authCtx);
            infra = getInfrasService().getSettingsMandatoryUnsafe(deployment.infraId);
        }
        return deploymentUpdateService.getLastUpdate(infra, deployment, AbstractInfrasService.hasAdminPermission(infra, authCtx));
    }

    /**
     * Unlike the other update readers, this passes no admin flag when listing update heads.
     */
    public List<DeploymentUpdate.Head> listDeploymentUpdateHeads_Check_NT(String deploymentId, AuthCtx authCtx) throws Exception {
        D deployment;
        N infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getSettingsMandatory_Check(deploymentId, authCtx);
            infra = getInfrasService().getSettingsMandatoryUnsafe(deployment.infraId);
        }
        return deploymentUpdateService.listLastUpdatesHeads(infra, deployment);
    }

    /**
     * Follows the same timestamp parsing rules as getDeploymentUpdate_Check_NT and returns the
     * settings diff of the update identified by that timestamp, with the infra admin flag passed
     * on.
     */
    public DeploymentUpdateDiff getUpdateSettingsDiff_Check_NT(String deploymentId, String startTimestamp, AuthCtx authCtx) throws Exception {
        long timestamp;
        try {
            timestamp = Long.parseLong(startTimestamp);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid timestamp format: " + startTimestamp, e);
        }

        D deployment;
        N infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getSettingsMandatory_Check(deploymentId, authCtx);
            infra = getInfrasService().getSettingsMandatoryUnsafe(deployment.infraId);
        }
        return deploymentUpdateService.getUpdateSettingsDiff(infra, deployment, timestamp, AbstractInfrasService.hasAdminPermission(infra, authCtx));
    }

    /**
     * Resolves the deployment to its infra and item, then applies the two-sided deploy check.
     */
    public void checkDeployPermissions(String deploymentId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        D depl = this.getDeploymentDAO().getMandatoryUnsafe(deploymentId);
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        checkDeployPermissions(infra, item, authCtx);
    }

    /**
     * Variant that takes the infra and item ids directly, with no deployment lookup.
     */
    public void checkDeployPermissions(String infraId, String publishedItemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
        checkDeployPermissions(infra, item, authCtx);
    }

    /**
     * The infra is checked first, so a caller lacking both permissions gets the infra message;
     * both failures use the "deployment-action-denied" code.
     */
    protected void checkDeployPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx)
            throws UnauthorizedException {
        if (!AbstractInfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException(
                    "Permission denied: unable to deploy on this infra",
                    "deployment-action-denied");
        if (!AbstractPublishedItemsService.hasDeployPermission(item, authCtx))
            throw new UnauthorizedException(
                    "Permission denied: unable to deploy this published " + getPublishedItemsDAO().getType(),
                    "deployment-action-denied");
    }

    /**
     * Non-throwing counterpart of checkDeployPermissions, used to set the full-deploy flag in
     * light statuses.
     */
    public static boolean hasFullDeployPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx) {
        return AbstractInfrasService.hasDeployPermission(infra, authCtx) && AbstractPublishedItemsService.hasDeployPermission(item, authCtx);
    }

    /**
     * Same order as the deploy check: read permission on the infra first, then on the item, with
     * messages worded for viewing deployments.
     */
    public void checkReadPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx)
            throws UnauthorizedException {
        if (!AbstractInfrasService.hasReadPermission(infra, authCtx))
            throw new UnauthorizedException(
                    "Permission denied: unable to view deployments on this infrastructure",
                    "deployment-action-denied");
        if (!AbstractPublishedItemsService.hasReadPermission(item, authCtx))
            throw new UnauthorizedException(
                    "Permission denied: unable to view deployments of this published " + getPublishedItemsDAO().getType(),
                    "deployment-action-denied");
    }

    /**
     * Used by the log accessors below; passing requires admin permission on the infra.
     */
    public void checkInfraAdminPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx)
            throws UnauthorizedException {
        if (!AbstractInfrasService.hasAdminPermission(infra, authCtx))
            throw new UnauthorizedException(
                    "Permission denied: unable to manage deployments on this infrastructure",
                    "deployment-action-denied");
    }

    /**
     * Validates ids before creation, in order, reporting the first failure. The deployment id must
     * be non-blank, consist only of ASCII letters, digits, underscores, spaces or hyphens, and not
     * be taken already: "my-api_1" passes, while "my.api" fails the pattern. The item and infra
     * ids are only checked for blankness.
     */
    protected void checkIdValidity(String deploymentId, String publishedId, String infraId) throws IOException {
        if (StringUtils.isBlank(deploymentId))
            throw ErrorContext.iae("Deployment ID cannot be empty");
        if (!deploymentId.matches("^[a-zA-Z0-9_ -]+$"))
            throw ErrorContext.iaef("Deployment ID is invalid: %s", deploymentId);
        if (getDeploymentDAO().getOrNullUnsafe(deploymentId) != null)
            throw ErrorContext.iaef("Deployment ID already exists: %s", deploymentId);
        if (StringUtils.isBlank(publishedId))
            throw ErrorContext.iae("Published " + getPublishedItemsDAO().getType() + " ID cannot be empty");
        if (StringUtils.isBlank(infraId))
            throw ErrorContext.iae("Infra ID cannot be empty");
    }

    /**
     * Convenience overload that ignores warnings, so only a PREVENT policy can block here.
     */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds) throws IOException, CodedException {
        doGovernanceCheck_NT(infraBasicInfo, publishedItemId, packageIds, true);
    }

    /**
     * Throws CodedException when governance must block a deployment. It is called with no
     * transaction attached. Govern is queried only when it is enabled and the infra policy is
     * PREVENT, or WARN with warnings not ignored. With WARN and ignoreWarnings true, Govern is
     * never contacted.
     */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId,  List<String> packageIds, boolean ignoreWarnings) throws IOException, CodedException {
        TransactionContext.assertNoAttachedTransaction();
        if (GovernIntegrationService.enabledNoChecks() && (AbstractDeploymentInfra.GovernCheckPolicy.PREVENT.equals(infraBasicInfo.governCheckPolicy) || (AbstractDeploymentInfra.GovernCheckPolicy.WARN.equals(infraBasicInfo.governCheckPolicy) && !ignoreWarnings))) {
            InfoMessage.InfoMessages messages = getGovernanceMessages_NT(infraBasicInfo, publishedItemId, packageIds);
            // Any error blocks, and a warning blocks only when warnings count. For example, WARN
            // with ignoreWarnings false and one REJECTED package gives a WARNING message, so this
            // throws with the combined report.
            if (messages.error || (!ignoreWarnings && messages.warning)) {
                throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, messages.report());
            }
        }
    }

    /**
     * Collects governance messages without throwing on governance outcomes. When Govern is
     * disabled or the infra policy is NO_CHECK, it returns a single info message and queries
     * nothing. Failures to build identifiers or to fetch statuses become messages whose severity
     * follows the policy.
     */
    public InfoMessage.InfoMessages getGovernanceMessages_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds) throws IOException {
        if (!GovernIntegrationService.enabledNoChecks()) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.withInfo(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled.");
            return ret;
        }

        if (AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK.equals(infraBasicInfo.governCheckPolicy)) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.withInfo(DeployerCodes.INFO_DEPLOYER_GOVERNANCE_NO_CHECK_ON_INFRA, "The configuration of this infra allows to deploy without checking the governance status, so no check has been done.");
            return ret;
        }

        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages = new ArrayList<>();

        // A package whose identifiers cannot be built is left out of the query but adds a message,
        // and the loop moves on, so Govern may be asked about fewer packages than were requested.
        for (String packageId : packageIds) {
            try {
                AbstractPublishedPackageInfoForGovernIdentification ppGovern = getPublishedItemsService().getPublishedPackageInfoForGovernIdentification_NT(publishedItemId, packageId);
                publishedPackages.add(ppGovern);
            } catch (CodedException e) {
                InfoMessage.InfoMessages identifiersError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, e.code, "Cannot build item identifiers for Govern: " + ExceptionUtils.getMessageWithCauses(e));
                infoMessages.mergeFrom(identifiersError);
            } catch (Exception e) {
                InfoMessage.InfoMessages identifiersError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, DeployerCodes.ERR_GOVERN_FAILED_ACCESS_ITEM_INFO, "Cannot build item identifiers for Govern: " + ExceptionUtils.getMessageWithCauses(e));
                infoMessages.mergeFrom(identifiersError);
            }
        }

        DSSItemGovernanceStatusList dssItemGovernanceStatusList;
        try {
            // A CodedException from the status call returns the messages gathered so far plus this
            // one; an IOException from it propagates to the caller.
            dssItemGovernanceStatusList = getGovernanceStatus_NT(publishedPackages);
        } catch (CodedException e) {
            InfoMessage.InfoMessages callError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, e.code, "Cannot get governance statuses from Govern: " + ExceptionUtils.getMessageWithCauses(e));
            infoMessages.mergeFrom(callError);
            return infoMessages;
        }

        // Passed on for building artifact links; a null or blank value means messages carry no
        // link.
        @Nullable
        String nodeExternalUrl = GovernIntegrationService.getNodeExternalUrlOrNullIfDisabled();
        InfoMessage.InfoMessages computedMessages = computeInfoMessagesForGovernanceStatus_NT(dssItemGovernanceStatusList, infraBasicInfo, nodeExternalUrl, publishedPackages);
        infoMessages.mergeFrom(computedMessages);

        return infoMessages;
    }

    /**
     * Maps the policy to a severity: PREVENT gives an error, WARN a warning, and any other policy
     * an info.
     */
    private InfoMessage.InfoMessages buildUnexpectedErrorGovernanceMessage(AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy, InfoMessage.MessageCode messageCode, String message) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        switch (governCheckPolicy) {
            case PREVENT:
                infoMessages.withError(messageCode, message);
                break;
            case WARN:
                infoMessages.withWarning(messageCode, message);
                break;
            default:
                infoMessages.withInfo(messageCode, message);
                break;
        }
        return infoMessages;
    }

    protected abstract DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException;

    protected abstract String getPublishedItemType();

    /**
     * Turns each returned status into one message. Non-approved outcomes use the severity set by
     * the policy, while approvals are added at INFO. A policy other than WARN or PREVENT is
     * reported as a configuration error, and no status is examined.
     */
    private InfoMessage.InfoMessages computeInfoMessagesForGovernanceStatus_NT(DSSItemGovernanceStatusList dssItemGovernanceStatusList, AbstractInfraBasicInfo infraBasicInfo, @Nullable String nodeExternalUrl, List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        String itemType = getPublishedItemType();
        InfoMessage.Severity severity;
        String baseErrorMessage;
        if (AbstractDeploymentInfra.GovernCheckPolicy.WARN.equals(infraBasicInfo.governCheckPolicy)) {
            severity = InfoMessage.Severity.WARNING;
            baseErrorMessage = "The " + itemType + " should be approved before being deployed to this infrastructure, but ";
        } else if (AbstractDeploymentInfra.GovernCheckPolicy.PREVENT.equals(infraBasicInfo.governCheckPolicy)) {
            severity = InfoMessage.Severity.ERROR;
            baseErrorMessage = "The " + itemType + " must be approved before being deployed to this infrastructure, but ";
        } else {
            ret.withErrorV(DeployerCodes.ERR_DEPLOYER_GOVERNANCE_INVALID_CONFIGURATION, "Invalid Daltetra Govern policy \"%s\" for infra \"%s\"", infraBasicInfo.governCheckPolicy, infraBasicInfo.id);
            return ret;
        }

        // The checks go from the least to the most information available: null entry, unsupported
        // identifier type, missing status, not governed, no validation status, then the validation
        // status itself. Each failure adds one message and moves on to the next entry.
        for (DSSItemGovernanceStatus dssItemGovernanceStatus : dssItemGovernanceStatusList.dssItemGovernanceStatuses) {
            if (dssItemGovernanceStatus == null) {
                addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, "%s we could not retrieve the governance status.", baseErrorMessage);
                continue;
            }
            // Only saved model version and bundle identifiers are handled; any other type gets a
            // generic message, because no displayable name can be derived for it.
            if (!(dssItemGovernanceStatus.dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) && !(dssItemGovernanceStatus.dssItemIdentifier instanceof DSSBundleIdentifier)) {
                addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, "%s we retrieved an unexpected DSS identifier type.", baseErrorMessage);
                continue;
            }

            String displayableIdentifier;
            if (dssItemGovernanceStatus.dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                // A saved model version gets the most readable name available from the packages; a
                // bundle uses its bundle id directly.
                displayableIdentifier = this.getDisplayableIdentifierForSavedModelVersion(dssItemGovernanceStatus, publishedPackages);
            } else {
                displayableIdentifier = ((DSSBundleIdentifier) dssItemGovernanceStatus.dssItemIdentifier).bundleId;
            }
            if (dssItemGovernanceStatus.governanceStatus == null) {
                addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, "%s we could not retrieve the governance status of %s \"%s\".", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }
            // An item that is not governed, or that has no validation status, is reported at the
            // policy's severity with the status passed along, so the message can still link to the
            // Govern artifact.
            if (!dssItemGovernanceStatus.governanceStatus.governed) {
                addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" is not governed.", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }
            if (dssItemGovernanceStatus.governanceStatus.validationStatus == null) {
                addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" is not approved.", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }

            // Governance comments are joined with ", " into one suffix, and a null comment list
            // counts as empty. With two comments, endOfMessage becomes ": <first>, <second>.";
            // with none, it is just ".".
            String governanceMessage = MoreObjects.firstNonNull(dssItemGovernanceStatus.governanceStatus.governanceComments, new ArrayList<GovernanceComment>()).stream()
                    .map(comment -> String.format("Message from \"%s\" on \"%s\" for %s \"%s\": \"%s\"", comment.user, comment.statusDate, itemType, displayableIdentifier, comment.comment))
                    .collect(Collectors.joining(", "));

            String endOfMessage = (StringUtils.isNotBlank(governanceMessage) ? ": " + governanceMessage : "") + ".";
            // APPROVED is the only status producing the approved code at INFO severity; every
            // other value goes through the invalid-status path at the policy's severity.
            switch (dssItemGovernanceStatus.governanceStatus.validationStatus) {
                case APPROVED:
                    addApprovedGovernanceStatusMessage(nodeExternalUrl, ret, dssItemGovernanceStatus.governanceStatus, "The %s \"%s\" was approved%s", itemType, displayableIdentifier, endOfMessage); break;
                case ABANDONED:
                    addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s the governance status of %s \"%s\" is abandoned%s", baseErrorMessage, itemType, displayableIdentifier, endOfMessage); break;
                case NOT_VALIDATED:
                case IN_VALIDATION:
                    addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" has not been approved yet%s", baseErrorMessage, itemType, displayableIdentifier, endOfMessage); break;
                case NOT_APPLICABLE:
                    addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s the governance configuration of %s \"%s\" does not allow it to be validated%s", baseErrorMessage, itemType, displayableIdentifier, endOfMessage); break;
                case REJECTED:
                    addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s the governance status of %s \"%s\" is rejected%s", baseErrorMessage, itemType, displayableIdentifier, endOfMessage); break;
                default:
                    addInvalidGovernanceStatusMessage(nodeExternalUrl, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s we received an unexpected validation status %s for %s \"%s\"%s", baseErrorMessage, dssItemGovernanceStatus.governanceStatus.validationStatus.toString(), itemType, displayableIdentifier, endOfMessage);
            }
        }

        return ret;
    }

    /**
     * Picks the most readable name for a saved model version. It tries, in order, the original
     * version name of a matching embedded model in an API service package, then the Govern
     * artifact name, and finally the raw full model version id. Packages of other types are not
     * searched.
     */
    private String getDisplayableIdentifierForSavedModelVersion(DSSItemGovernanceStatus dssItemGovernanceStatus, List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) {
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = (DSSSavedModelVersionIdentifier) dssItemGovernanceStatus.dssItemIdentifier;
        String dssItemIdentifierId = dssSavedModelVersionIdentifier.fullModelVersionId;

        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage : publishedPackages) {

            if (publishedPackage instanceof PublishedApiServicePackageInfoForGovernIdentification) {
                PublishedApiServicePackageInfoForGovernIdentification apiPackage = (PublishedApiServicePackageInfoForGovernIdentification) publishedPackage;
                for (EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : apiPackage.embeddedModelVersionIdentifiers) {
                    // Both the model id and the node id must match, and a null version name is
                    // passed over so the search can continue.
                    if (Strings.equals(embeddedModelVersionIdentifier.originalFullModelId, dssItemIdentifierId) && Strings.equals(publishedPackage.originalNodeId, dssSavedModelVersionIdentifier.nodeId) && embeddedModelVersionIdentifier.originalSavedModelVersionName != null) {
                        return embeddedModelVersionIdentifier.originalSavedModelVersionName;
                    }
                }
            }
        }
        if (dssItemGovernanceStatus.governanceStatus != null && dssItemGovernanceStatus.governanceStatus.governArtifactName != null) {
            return dssItemGovernanceStatus.governanceStatus.governArtifactName;
        }
        return dssItemIdentifierId;
    }

    private void addApprovedGovernanceStatusMessage(@Nullable String nodeExternalUrl, InfoMessage.InfoMessages infoMessages, GovernanceStatus governanceStatus, @PrintFormat String message, Object... args) {
        addGovernanceMessage(nodeExternalUrl, infoMessages, InfoMessage.Severity.INFO, DeployerCodes.INFO_DEPLOYER_APPROVED_GOVERNANCE_STATUS, governanceStatus, message, args);
    }

    /**
     * Overload for cases with no status object, which therefore never carry a Govern link.
     */
    private void addInvalidGovernanceStatusMessage(@Nullable String nodeExternalUrl, InfoMessage.InfoMessages infoMessages, InfoMessage.Severity severity, @PrintFormat String message, Object... args) {
        addInvalidGovernanceStatusMessage(nodeExternalUrl, infoMessages, severity, null, message, args);
    }

    private void addInvalidGovernanceStatusMessage(@Nullable String nodeExternalUrl, InfoMessage.InfoMessages infoMessages, InfoMessage.Severity severity, GovernanceStatus governanceStatus, @PrintFormat String message, Object... args) {
        addGovernanceMessage(nodeExternalUrl, infoMessages, severity, DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, governanceStatus, message, args);
    }

    /**
     * Formats the message and attaches a Govern link only when the status has an artifact id and
     * the URL is non-blank. A slash is inserted only when the URL lacks a trailing one, so bases
     * "X" and "X/" with artifact id "a1" both give "X/artifact/a1".
     */
    private void addGovernanceMessage(@Nullable String nodeExternalUrl, InfoMessage.InfoMessages infoMessages, InfoMessage.Severity severity, DeployerCodes deployerCode, GovernanceStatus governanceStatus, @PrintFormat String message, Object... args) {
        InfoMessage infoMessage = new InfoMessage(severity, deployerCode, String.format(message, args));
        if (governanceStatus != null && governanceStatus.governArtifactId != null && StringUtils.isNotBlank(nodeExternalUrl)) {
            String governLink = nodeExternalUrl + (nodeExternalUrl.endsWith("/") ? "" : "/") + "artifact/" + governanceStatus.governArtifactId;
            infoMessage.withGovernLink(governLink);
        }
        infoMessages.addMessage(infoMessage);
    }

    /* ***********
        LOGS
       *********** */

    public List<LogsService.LogDesc> getLogsList_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Listing logs requires admin permission on the infra; read permission is not enough.
        D depl = this.getDeploymentDAO().getMandatory(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        this.checkInfraAdminPermissions(infra, item, authCtx);
        return this.listLogs(depl);
    }

    /**
     * Same admin check as the listing; an unknown log name then surfaces as IOException from
     * getLog.
     */
    public SmartLogTail getLog_Check(String id, String logName, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D depl = this.getDeploymentDAO().getMandatory(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        this.checkInfraAdminPermissions(infra, item, authCtx);
        return this.getLog(depl, logName);
    }

    /**
     * Performs only the lookups and the admin check and returns the deployment; the streaming
     * itself is done by streamLog, which checks nothing.
     */
    public D streamLog_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D depl = this.getDeploymentDAO().getMandatory(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        this.checkInfraAdminPermissions(infra, item, authCtx);
        return depl;
    }

    /**
     * Reads DIP_HOME from the environment on each call and nests the directory by infra type,
     * infra id, item type, item id and deployment id, so the path depends on the deployment's
     * current binding.
     */
    protected File getLogsDir(D depl) {
        return DKUFileUtils.getWithin(new File(System.getenv("DIP_HOME"), "run"), "deployment-logs", getInfrasDAO().getTypeSubdirectoryString(), depl.infraId, getPublishedItemsDAO().getTypeSubdirectoryString(), depl.getPublishedItemId(), depl.id);
    }

    /**
     * Per-endpoint activity file named after the endpoint id with an ".rrd" suffix, placed
     * directly in the deployment's metrics folder.
     */
    public static File getManagedApiEndpointActivityRrd(String deploymentId, String endpointId) {
        return DKUFileUtils.getWithin(getDeployedApiEndpointActivityBaseDir(deploymentId), endpointId + ".rrd");
    }

    /**
     * Under DEPLOYMENTS_SYSTEM_METRICS_PATH, each deployment folder holds its endpoint ".rrd"
     * files directly plus this subfolder, which holds system-metrics.rrd.
     */
    private static final String SYSTEM_METRICS_SUBFOLDER = "system-metrics";
    public static final String DEPLOYMENTS_SYSTEM_METRICS_PATH = "run/endpoint-activity-metrics/deployments";

    public static File getDeploymentSystemMetricRrd(String deploymentId) {
        return DKUFileUtils.getWithin(getDeploymentSystemMetricsBaseDir(deploymentId), SYSTEM_METRICS_SUBFOLDER + ".rrd");
    }

    /**
     * Lists only the ".rrd" files directly inside the deployment's metrics folder, without
     * recursing, so the system-metrics file in its subfolder is excluded. A missing folder gives
     * an empty list; if listFiles returns null, requireNonNull throws.
     */
    public static List<File> listApiEndpointsActivityRrds(@NonNull String deploymentId) {
        Preconditions.checkNotNull(deploymentId, "The deploymentId can not be null.");

        List<File> result = new ArrayList<>();
        File endpointMonitoringDir = getDeployedApiEndpointActivityBaseDir(deploymentId);
        if (endpointMonitoringDir.exists() && endpointMonitoringDir.isDirectory()) {
            Collections.addAll(result, Objects.requireNonNull(endpointMonitoringDir.listFiles(f -> f.getName().endsWith(".rrd"))));
        }
        return result;
    }

    private static File getDeployedApiEndpointActivityBaseDir(String deploymentId) {
        return DKUFileUtils.getWithin(ApplicationConfigurator.getFile(DEPLOYMENTS_SYSTEM_METRICS_PATH), deploymentId);
    }

    public static File getDeploymentSystemMetricsBaseDir(String deploymentId) {
        return DKUFileUtils.getWithin(ApplicationConfigurator.getFile(DEPLOYMENTS_SYSTEM_METRICS_PATH), deploymentId, SYSTEM_METRICS_SUBFOLDER);
    }

    /**
     * Walks at most 5 directory levels, following symbolic links, and collects files through
     * LogFilesVisitor; an IOException is logged, and whatever was collected so far is returned.
     */
    public List<Path> listLogFiles(D depl) {
        File logsDir = this.getLogsDir(depl);
        List<Path> logFiles = new ArrayList<>();
        try {
            if (!logsDir.exists() || !logsDir.isDirectory()) return logFiles;
            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
            Files.walkFileTree(logsDir.toPath(), opts, 5, new LogsService.LogFilesVisitor(logFiles));
        } catch (IOException e) {
            this.getLogger().warn("Listing log files failed", e);
        }
        return logFiles;
    }

    /**
     * Unlike listLogFiles, this uses recursiveListFiles, wraps each file in a LogDesc relative to
     * the logs directory, and lets IOException propagate.
     */
    public List<LogsService.LogDesc> listLogs(D depl) throws IOException {
        List<LogsService.LogDesc> logs = Lists.newArrayList();
        File logsDir = getLogsDir(depl);
        if (logsDir.exists() && logsDir.isDirectory()) {
            for (File logFile : DKUFileUtils.recursiveListFiles(logsDir)) {
                logs.add(new LogsService.LogDesc(logFile, logsDir));
            }
        }
        return logs;
    }

    /**
     * Resolves the name inside the logs directory through DKUApp.getFile and returns null, not an
     * exception, when the file is missing or is a directory; getLog and streamLog turn that null
     * into IOException.
     */
    public File getLogFile(D depl, String logName) throws IOException {
        File logsDir = this.getLogsDir(depl);
        File logFile = DKUApp.getFile(logsDir, logName);
        if (logFile.exists() && logFile.isFile()) {
            return logFile;
        }
        return null;
    }

    /**
     * The name matches the one appendThreadLogsToDeploymentLogFile writes to: "deployment-"
     * followed by the id and ".log".
     */
    public File getDeploymentLogFile(D depl) throws IOException {
        return this.getLogFile(depl, "deployment-" + depl.id + ".log");
    }

    /**
     * Tails the file with a limit of 500, adding a log4j status computer only when the
     * dku.deployer.log4jStatus.enabled parameter is true; that parameter defaults to false.
     */
    public SmartLogTail getLog(D depl, String logName) throws IOException {
        File logFile = getLogFile(depl, logName);
        if (logFile != null) {
            SmartLogTail slt;
            if (DKUApp.getParams().getBoolParam("dku.deployer.log4jStatus.enabled", false)) {
                slt = DKUtils.smartTailFile(logFile, 500, SmartLogTail.log4jStatusComputer());
            } else {
                slt = DKUtils.smartTailFile(logFile, 500);
            }
            return slt;
        } else {
            throw new IOException("Log file " + logName + " doesn't exist");
        }
    }

    /**
     * Sends the file gzip-compressed to the given stream, and throws IOException when the log does
     * not exist.
     */
    public void streamLog(D depl, String logName, OutputStream os) throws IOException {
        File logFile = getLogFile(depl, logName);
        if (logFile != null) {
            this.getLogger().info("Start compressed stream for " + logName);
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file " + logName + " doesn't exist");
        }
    }

    /**
     * Zips every file that listLogFiles finds, with entries named relative to the logs directory.
     */
    public void getAllLogsZip(D depl, final OutputStream os) throws IOException {
        zip(listLogFiles(depl), os, this.getLogsDir(depl));
    }

    /**
     * Each path becomes one entry named by its LogDesc relative to baseFolder, and each entry is
     * closed before the next is opened. Closing the zip stream at the end also closes the given
     * output stream.
     */
    void zip(Iterable<Path> paths, final OutputStream out, File baseFolder) throws IOException {
        this.getLogger().info("Start compressed stream");
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
            for (Path path : paths) {
                this.getLogger().info("Adding " + path.toString());
                File file = path.toFile();
                LogsService.LogDesc desc = new LogsService.LogDesc(file, baseFolder);
                ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
                zos.putArchiveEntry(ae);
                try (FileInputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * Sends the current thread's logs to the file as well. On any failure it logs the error and
     * returns null; callers using try-with-resources then hold a null resource, which Java accepts
     * by skipping its close.
     */
    private AutoClosableAppenderWrapper appendThreadLogsToLogFile(D deployment, File logFile) {
        try {
            return DKUtils.appendCurrentThreadLogsToLogFile(logFile);
        } catch (Exception e) {
            String message = "Error setting saving of log of deployment " + deployment.id;
            if (logFile != null) {
                message += " in " + logFile.getAbsolutePath();
            }
            getLogger().error(message, e);
            return null;
        }
    }

    /**
     * Creates the logs directory first; if that fails, it logs the error and still tries to attach
     * the appender to "deployment-<id>.log" in that directory.
     */
    public AutoClosableAppenderWrapper appendThreadLogsToDeploymentLogFile(D deployment) {
        File logDir = this.getLogsDir(deployment);
        try {
            DKUFileUtils.mkdirs(logDir);
        } catch (IOException e) {
            getLogger().errorV("Error creating log directory %s for deployment %s ", logDir, deployment.id);
        }
        String logName = "deployment-" + deployment.id + ".log";
        return this.appendThreadLogsToLogFile(deployment, new File(logDir, logName));
    }

    /**
     * The log file is chosen by the update service for the deployment's latest update.
     */
    public AutoClosableAppenderWrapper appendThreadLogsToUpdateLogFile(N infra, D deployment) {
        File logFile = this.deploymentUpdateService.getLastUpdateLogsFile(infra, deployment);
        return this.appendThreadLogsToLogFile(deployment, logFile);
    }

    /**
     * Same as the overload above, but the log file is the one the update service keeps for the
     * update started at startTimestamp.
     */
    public AutoClosableAppenderWrapper appendThreadLogsToUpdateLogFile(N infra, D deployment, long startTimestamp) {
        File logFile = this.deploymentUpdateService.getUpdateLogsFile(infra, deployment, startTimestamp);
        return this.appendThreadLogsToLogFile(deployment, logFile);
    }

    /**
     * Logger supplied by the subclass and used for every message in this class.
     */
    protected abstract DKULogger getLogger();
}
