/*
 * Shared service logic for deployments that pair a published item with an infra, parameterized by
 * the deployment config type and the published item basic info type. Subclasses supply the DAOs,
 * the published items service, event publishing, logging, light status building and the governance
 * status call, and this class builds the listing, lookup, save, delete and version switch flows on
 * top of them. Most entry points load a deployment, then its infra and published item, and gate
 * the result on read or deploy permission for both. The governance path turns the infra's check
 * policy and the statuses returned for each package into info messages, and can turn those into a
 * CodedException that blocks a deployment.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.infra.DeploymentInfrasDAO;
import com.daltetra.dip.apideployer.published.AbstractPublishedItemsService;
import com.daltetra.dip.apideployer.published.FileBasedPublishedItemsDAO;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationCodes;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceComment;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.ValidationStatus;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDeploymentsService<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo>  {

    /**
     * Opens the read transactions used by the light status methods; most other methods here open
     * none and run in whatever transaction context their caller has.
     */
    @Autowired
    protected TransactionService transactionService;

    /**
     * Resolves user identifiers from version tags into public users whose display names are copied
     * onto basic infos.
     */
    @Autowired
    private UsersService usersService;

    /**
     * Source of the governance node reference; its enabled flag switches the whole governance
     * check path on or off, and its external URL is used to build artifact links.
     */
    @Autowired
    protected GovernIntegrationService governIntegrationService;

    /**
     * DAO for the deployments themselves; every listing method scans its full list and filters in
     * memory.
     */
    protected abstract DeploymentsDAO<D> getDeploymentDAO();

    /**
     * Infra lookups here go through this DAO, and their results feed the infra read and deploy
     * permission checks.
     */
    protected abstract DeploymentInfrasDAO getInfrasDAO();
    /**
     * Builds published item basic infos, lists published packages, locates package files and
     * builds the per-package identifiers sent to the governance status call.
     */
    protected abstract AbstractPublishedItemsService<I> getPublishedItemsService();
    /**
     * Used for published item lookups by id and for the item type word inserted into user facing
     * error messages.
     */
    protected abstract FileBasedPublishedItemsDAO getPublishedItemsDAO();
    /**
     * finalizeCreation adds each newly saved deployment id to this set.
     */
    protected abstract Set<String> getNeverEverDeployedSet();

    /**
     * Called by save_Check right after the DAO save, with the saved deployment's id.
     */
    protected abstract void publishDeploymentChangedEventAfterTransaction(String newDeployment);
    protected abstract void publishDeploymentDeletedEventAfterTransaction(String deploymentId);
    protected abstract void publishDeploymentCopiedEventAfterTransaction(String newDeploymentId);

    // I assume we have read rights on the deployment
    AbstractDeploymentBasicInfo getDeploymentBasicInfoWithEnrichedDisplayNames(AbstractDeployment deployment) throws IOException {
        AbstractDeploymentBasicInfo deploymentBasicInfo = deployment.basicInfoUnsafe();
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
        if (deploymentBasicInfo instanceof AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo) {
            AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo projectDeploymentBasicInfo = (AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo)deploymentBasicInfo;
            if (projectDeploymentBasicInfo.deploymentTag != null && StringUtils.isNotBlank(projectDeploymentBasicInfo.deploymentTag.getLastAuthor())) {
                PublicUser pu = this.usersService.getPublicUser(projectDeploymentBasicInfo.deploymentTag.getLastAuthor());
                if (pu != null) {
                    projectDeploymentBasicInfo.deployedByDisplayName = pu.displayName;
                }
                // The deployedAs lookup is only reached when the deployment tag itself has a
                // non-blank author; the stored property value is turned into a user identifier
                // with toString.
                if (projectDeploymentBasicInfo.deploymentTag.getExtendedProperties().containsKey("deployedAsUser")) {
                    PublicUser puAs = this.usersService.getPublicUser(projectDeploymentBasicInfo.deploymentTag.getExtendedProperties().get("deployedAsUser").toString());
                    if (puAs != null) {
                        projectDeploymentBasicInfo.deployedAsDisplayName = puAs.displayName;
                    }
                }
            }
        }
        return deploymentBasicInfo;
    }


    /**
     * Returns the union of tags over all deployments, so a tag used by several deployments appears
     * once and deployments whose tag collection is null add nothing. No permission filter is
     * applied, so tags of deployments the caller cannot read are included.
     */
    public Set<String> listTags() throws IOException {
        Set<String> tags = new HashSet<>();
        for (D depl : this.getDeploymentDAO().listUnsafe()) {
            if (depl.tags != null) {
                tags.addAll(depl.tags);
            }
        }
        return tags;
    }

    /**
     * Builds light statuses for every deployment whose published item and infra the caller can
     * read. The deployment list is read in one short transaction; each item or infra is then
     * fetched in its own read transaction the first time its id appears and cached in the local
     * maps, so ten deployments sharing one infra trigger a single infra lookup. Package lists are
     * still fetched once per visible deployment.
     */
    public List<AbstractDeploymentLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws IOException {
        List<AbstractDeploymentLightStatus> ret = new ArrayList<>();

        List<D> allDeployments;
        try (Transaction t = this.transactionService.beginRead()) {
            allDeployments = this.getDeploymentDAO().listUnsafe();
        }

        Map<String, PublishedItem> publishedItemMap = new HashMap<>();
        Map<String, AbstractInfraBasicInfo> infraInfoMap = new HashMap<>();
        Map<String, AbstractDeploymentInfra> infraMap = new HashMap<>();
        for (D deployment : allDeployments) {

            // Any exception for one deployment, including a missing item or infra, an unreadable
            // package list or a failing status build, is logged and only that deployment is
            // dropped, so one broken entry does not fail the whole listing.
            try {
                String publishedItemId = deployment.getPublishedItemId();
                if (!publishedItemMap.containsKey(publishedItemId)) {
                    //TODO optimize this by fetching published items as a map
                    try (Transaction t = this.transactionService.beginRead()) {
                        PublishedItem item = this.getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
                        // The map is filled only after a successful lookup, so if the fetch
                        // throws, a later deployment with the same item id tries the lookup again.
                        publishedItemMap.put(publishedItemId, item);
                    }
                }

                if (!infraInfoMap.containsKey(deployment.infraId)) {
                    //TODO optimize this by fetching infras as a map
                    try (Transaction t = this.transactionService.beginRead()) {
                        AbstractDeploymentInfra infra = this.getInfrasDAO().getMandatoryUnsafe(deployment.infraId);
                        infraInfoMap.put(deployment.infraId, AbstractInfrasService.basicInfoUnsafe(infra));
                        // The raw infra is kept alongside its basic info because the permission
                        // check needs the infra object, while the light status is built from the
                        // basic info.
                        infraMap.put(deployment.infraId, infra);
                    }
                }

                PublishedItem publishedItem = publishedItemMap.get(publishedItemId);

                //TODO optimize this by checking permissions on the whole set at the end
                if (AbstractPublishedItemsService.hasReadPermission(publishedItem, authCtx)
                        && AbstractInfrasService.hasReadPermission(infraMap.get(deployment.infraId), authCtx)) {
                    I publishedItemBI = this.getPublishedItemsService().basicInfoUnsafe(publishedItem);
                    List<PublishedPackageInfo> publishedPackageInfo = this.getPublishedItemsService().listPublishedPackages_Check_NT(publishedItemId, authCtx);
                    AbstractInfraBasicInfo infraBI = infraInfoMap.get(deployment.infraId);
                    ret.add(getDeploymentLightStatus_NT(deployment, infraBI, publishedItemBI, publishedPackageInfo));
                }

            } catch (Exception e) {
                this.getLogger().error("Failed to get deployment light status for " + deployment.id, e);
            }

        }
        return ret;
    }

    /**
     * Built by the subclass from the deployment, the infra and item basic infos, and the item's
     * published packages; callers reach it only after both read permissions have passed.
     */
    abstract AbstractDeploymentLightStatus getDeploymentLightStatus_NT(D deployment, AbstractInfraBasicInfo infraBasicInfo, I publishedItemBasicInfo, List<PublishedPackageInfo> publishedPackageInfo) throws IOException;

    /**
     * No permission check happens in this class for this entry point; it is left entirely to the
     * subclass, as the suffix on the name does not enforce anything by itself.
     */
    public abstract FutureResponse<?> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception;

    /**
     * Linear scan that stops at the first deployment the deployment itself reports as using this
     * item and package; answers false when no deployments exist. Permissions are not considered.
     */
    public boolean hasDeploymentForItemAndPackageVersion(String publishedItemId, String packageId) throws IOException {
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.hasPublishedItemAndPackageVersion(publishedItemId, packageId)) return true;
        }
        return false;
    }

    /**
     * True as soon as any deployment references the published item id, whatever package version it
     * uses; the comparison is exact string equality.
     */
    public boolean hasDeploymentForItem(String publishedItemId) throws IOException {
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.getPublishedItemId().equals(publishedItemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan keyed on the infra id, for example to tell whether an infra still has deployments
     * attached.
     */
    public boolean hasDeploymentForInfra(String infraId) throws IOException {
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.infraId.equals(infraId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a deployment only when both its infra and its published item are readable by the
     * caller. Unlike the light status listing there is no per-deployment catch, so a failing item
     * or infra lookup or display name lookup ends the whole call with that exception.
     */
    public  List<AbstractDeploymentBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<AbstractDeploymentBasicInfo> deployments = new ArrayList<>();
        for (D depl : getDeploymentDAO().listUnsafe()) {
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
            AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
            if (AbstractInfrasService.hasReadPermission(infra, authCtx) && AbstractPublishedItemsService.hasReadPermission(item, authCtx)) {
                deployments.add(getDeploymentBasicInfoWithEnrichedDisplayNames(depl));
            }
        }
        return deployments;
    }

    /**
     * The item permission is checked once up front: an unreadable item gives an empty list without
     * touching any deployment, while a readable one still filters each deployment by its own infra
     * permission.
     */
    public List<AbstractDeploymentBasicInfo> listBasicInfoForItemUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws IOException {
        List<AbstractDeploymentBasicInfo> deployments = new ArrayList<>();
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
        if (!AbstractPublishedItemsService.hasReadPermission(item, authCtx)) {
            // not granted access to the item
            return deployments;
        }
        for (D depl : getDeploymentDAO().listUnsafe()) {
            // The infra is fetched before the item id is compared, so it is loaded for every
            // deployment, not only for those of the requested item, and a failing lookup of any
            // infra propagates.
            AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
            if (depl.getPublishedItemId().equals(publishedItemId) && AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                deployments.add(getDeploymentBasicInfoWithEnrichedDisplayNames(depl));
            }
        }
        return deployments;
    }

    /**
     * Infra read permission is checked once; an unreadable infra yields an empty list. The
     * published item's read permission is checked per deployment.
     */
    public List<AbstractDeploymentBasicInfo> listBasicInfoForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException {
        // Filled only with deployments on this infra whose published item the caller can also
        // read.
        List<AbstractDeploymentBasicInfo> deployments = new ArrayList<>();
        // ensures the infra exists
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) {
            // not granted access to the infra
            return deployments;
        }
        // Item lookups happen only for deployments whose infra id matches, so deployments on other
        // infras are never loaded beyond the list itself.
        for (D depl : getDeploymentDAO().listUnsafe()) {
            if (depl.infraId.equals(infraId)) {
                PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
                if (AbstractPublishedItemsService.hasReadPermission(item, authCtx)) {
                    deployments.add(getDeploymentBasicInfoWithEnrichedDisplayNames(depl));
                }
            }
        }
        return deployments;
    }

    /**
     * Loads the deployment, infra and item and checks read permission inside one read transaction,
     * which the try-with-resources closes even when the check throws UnauthorizedException. The
     * package listing and the status build run after the transaction is closed.
     */
    public AbstractDeploymentLightStatus getLightStatusMandatoryUnsafe_NT_Check(String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D retrievedDeployment;
        AbstractDeploymentInfra retrievedInfra;
        PublishedItem retrievedPublishedItem;
        try (Transaction t = transactionService.beginRead()) {
            retrievedDeployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            retrievedInfra = getInfrasDAO().getMandatoryUnsafe(retrievedDeployment.infraId);
            retrievedPublishedItem = getPublishedItemsDAO().getMandatoryUnsafe(retrievedDeployment.getPublishedItemId());
            checkReadPermissions(retrievedInfra, retrievedPublishedItem, authCtx);
        }

        // At this point both read permissions have passed; an unreadable infra or item has already
        // raised UnauthorizedException with the matching message.
        I publishedItemBI = this.getPublishedItemsService().basicInfoUnsafe(retrievedPublishedItem);
        List<PublishedPackageInfo> publishedPackageInfo = this.getPublishedItemsService().listPublishedPackages_Check_NT(retrievedDeployment.getPublishedItemId(), authCtx);
        AbstractInfraBasicInfo infraBI = AbstractInfrasService.basicInfoUnsafe(retrievedInfra);
        return getDeploymentLightStatus_NT(retrievedDeployment, infraBI, publishedItemBI, publishedPackageInfo);
    }

    /**
     * Returns the stored deployment only when its infra and item are both readable;
     * checkReadPermissions tests the infra first, so a caller denied on both gets the infra
     * message.
     */
    public D getSettingsMandatoryUnsafe_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D depl = getDeploymentDAO().getMandatoryUnsafe(id);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        checkReadPermissions(infra, item, authCtx);
        return depl;
    }

    /**
     * Same checks as getSettingsMandatoryUnsafe_Check, except that the deployment is read with the
     * DAO's getMandatory instead of getMandatoryUnsafe.
     */
    public D getSettingsMandatory_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        // check that the item and infra are viewable
        D depl = getDeploymentDAO().getMandatory(id);

        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        checkReadPermissions(infra, item, authCtx);
        return depl;
    }

    /**
     * Stores a newly built deployment and records its id in the subclass's never-deployed set. No
     * permission check, id validation or event happens here, so subclasses are expected to have
     * done checkIdValidity and checkDeployPermissions before calling it.
     */
    protected void finalizeCreation(D deployment) throws IOException {
        this.getDeploymentDAO().save(deployment);
        this.getNeverEverDeployedSet().add(deployment.id);
    }

    /**
     * Needs read permission to load the deployment and then deploy permission through save_Check,
     * so a reader without deploy rights fails only at the save. The package file must exist first;
     * otherwise a NotFoundException names the package type, package id, item type and item id.
     */
    public void switchVersion(String deploymentId, String packageId, AuthCtx user) throws UnauthorizedException, IOException {
        D deployment = getSettingsMandatory_Check(deploymentId, user);
        String publishedItemId = deployment.getPublishedItemId();
        if (!this.getPublishedItemsService().publishedPackageFile(publishedItemId, packageId).exists()) {
            throw new NotFoundException(String.format("%s %s does not exist for this published %s %s", this.getPublishedItemsService().getPackageType(), packageId, this.getPublishedItemsService().getType(), publishedItemId));
        }

        // The change is made on the loaded object, which save_Check then compares with the stored
        // version, stamps with a new version tag and saves.
        deployment.switchVersion(packageId);
        save_Check(deployment, user);
    }

    /**
     * Throws an illegal argument error naming the field when the two values differ; Objects.equals
     * treats two nulls as equal and null versus a value as different. For example,
     * verifyField("a", "b", "infra") reports that the infra cannot be modified, with old value a
     * and new value b.
     */
    void verifyField(String oldField, String newField, String fieldName) {
        //Null safe equals
        if(!Objects.equals(oldField, newField)){
            throw ErrorContext.iaef("The %s of a deployment cannot be modified (old value: %s, new value: %s)", fieldName, oldField, newField);
        }
    }

    /**
     * Subclasses compare the stored and incoming deployments here, typically through verifyField,
     * and throw to reject the save before anything is written.
     */
    abstract void verifyImmutableFieldsAreNotChanging(D oldDeployment, D newDeployment);

    /**
     * Runs after the immutable field check and before the tags are set and the deployment saved,
     * so any exception here also aborts the save.
     */
    abstract void additionalSaveSteps(D deployment) throws IOException;

    /**
     * Permissions are checked against the infra and item of the stored deployment, not those named
     * by the incoming object; the immutable field check then runs. The creation tag is copied from
     * the stored version so the caller cannot change it, and the version tag is incremented from
     * the stored one with the caller's identifier as author. The change event is published only
     * after the save succeeds.
     */
    public void save_Check(D newDeployment, AuthCtx authCtx) throws UnauthorizedException, IOException {
        D oldDeployment = getDeploymentDAO().getMandatory(newDeployment.id);

        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(oldDeployment.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(oldDeployment.infraId);
        checkDeployPermissions(infra, item, authCtx);

        verifyImmutableFieldsAreNotChanging(oldDeployment, newDeployment);
        additionalSaveSteps(newDeployment);

        newDeployment.creationTag = oldDeployment.creationTag;
        newDeployment.versionTag = VersionTag.increment(oldDeployment.versionTag, authCtx.getIdentifier());

        getDeploymentDAO().save(newDeployment);
        publishDeploymentChangedEventAfterTransaction(newDeployment.id);
    }

    /**
     * Deleting requires deploy permission on both the infra and the item, the same as saving; the
     * deleted event is published only after the DAO delete returns.
     */
    public void delete_Check(String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        AbstractDeployment deployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(deployment.infraId);
        checkDeployPermissions(infra, item, authCtx);
        getDeploymentDAO().delete(deployment.id);
        publishDeploymentDeletedEventAfterTransaction(deploymentId);
    }

    /**
     * Resolves the deployment's infra and item and applies the deploy permission check, throwing
     * UnauthorizedException when either is denied.
     */
    public void checkDeployPermissions(String deploymentId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        D depl = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(depl.infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(depl.getPublishedItemId());
        checkDeployPermissions(infra, item, authCtx);
    }

    /**
     * Lets a caller check deploy rights on an infra and item pair before any deployment exists,
     * for instance ahead of creating one.
     */
    public void checkDeployPermissions(String infraId, String publishedItemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
        checkDeployPermissions(infra, item, authCtx);
    }

    /**
     * The infra is tested first, so when both are denied only the infra message is raised; both
     * failures carry the same "deployment-action-denied" code.
     */
    void checkDeployPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx) throws UnauthorizedException {
        if (!AbstractInfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "deployment-action-denied");
        if (!AbstractPublishedItemsService.hasDeployPermission(item, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published " + getPublishedItemsDAO().getType(), "deployment-action-denied");
    }

    /**
     * Mirror of the deploy check using read permission; the infra is again tested first, and the
     * item message includes the published item type from the DAO.
     */
    public void checkReadPermissions(AbstractDeploymentInfra infra, PublishedItem item, AuthCtx authCtx) throws UnauthorizedException {
        if (!AbstractInfrasService.hasReadPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to view deployments on this infrastructure", "deployment-action-denied");
        if (!AbstractPublishedItemsService.hasReadPermission(item, authCtx))
            throw new UnauthorizedException("Permission denied: unable to view deployments of this published " + getPublishedItemsDAO().getType(), "deployment-action-denied");
    }

    /**
     * Only the first failing rule is reported, in this order: blank deployment id, id with
     * characters outside letters, digits, underscore, space and hyphen, id already used by a
     * stored deployment, blank published item id, blank infra id. For example "my dep-1" passes
     * the pattern while "my.dep" fails it. The item and infra ids are only checked for blankness,
     * not for existence.
     */
    void checkIdValidity(String deploymentId, String publishedItemId, String infraId) throws IOException {
        if (StringUtils.isBlank(deploymentId)) {
            throw ErrorContext.iae("Deployment ID cannot be empty");
        } else if (!deploymentId.matches("^[a-zA-Z0-9_ -]+$")) {
            throw ErrorContext.iaef("Deployment ID is invalid: %s", deploymentId);
        } else if (getDeploymentDAO().getOrNullUnsafe(deploymentId) != null) {
            throw ErrorContext.iaef("Deployment ID already exists: %s", deploymentId);
        } else if (StringUtils.isBlank(publishedItemId)) {
            throw ErrorContext.iae("Published " + getPublishedItemsDAO().getType() + " ID cannot be empty");
        } else if (StringUtils.isBlank(infraId)) {
            throw ErrorContext.iae("Infra ID cannot be empty");
        }
    }

    /**
     * Defaults ignoreWarnings to true, so only error-level governance results can block.
     */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds) throws IOException, CodedException, UnauthorizedException {
        doGovernanceCheck_NT(infraBasicInfo, publishedItemId, packageIds, true);
    }

    /**
     * With ignoreWarnings set, a WARN infra skips the check entirely and a PREVENT infra blocks
     * only on error messages. With ignoreWarnings cleared, both WARN and PREVENT infras are
     * checked and any error or warning blocks. Other policies and a disabled integration never
     * block. The blocking CodedException carries the full message report.
     */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds, boolean ignoreWarnings) throws IOException, CodedException, UnauthorizedException{
        // Must be called outside any attached transaction; the assertion enforces this before the
        // governance reference is read.
        TransactionContext.assertNoAttachedTransaction();
        if (!this.governIntegrationService.getGovernRefAutoTXN().enabled) return;
        if (AbstractDeploymentInfra.GovernCheckPolicy.PREVENT.equals(infraBasicInfo.governCheckPolicy)
                || AbstractDeploymentInfra.GovernCheckPolicy.WARN.equals(infraBasicInfo.governCheckPolicy) && !ignoreWarnings) {
            InfoMessage.InfoMessages messages = getGovernanceMessages_NT(publishedItemId, infraBasicInfo, packageIds);
            if (messages.error || !ignoreWarnings && messages.warning) {
                throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, messages.report());
            }
        }
    }

    /**
     * Public entry returning the messages instead of throwing. When the integration is disabled it
     * answers with a single info message; otherwise it delegates to the private builder.
     */
    public InfoMessage.InfoMessages getGovernanceMessages_NT(AbstractInfraBasicInfo infraBasicInfo, String publishedItemId, List<String> packageIds, AuthCtx authCtx) throws IOException, CodedException, UnauthorizedException {
        if (!this.governIntegrationService.getGovernRefAutoTXN().enabled) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.withInfo(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "The Daltetra Govern integration is disabled.");
            return ret;
        }
        return getGovernanceMessages_NT(publishedItemId, infraBasicInfo, packageIds);
    }

    /**
     * Builds the message list from the infra policy and the governance statuses of the given
     * packages. A disabled integration or a NO_CHECK infra gives one info message and skips all
     * lookups.
     */
    private InfoMessage.InfoMessages getGovernanceMessages_NT(String publishedItemId, AbstractInfraBasicInfo infraBasicInfo, List<String> packageIds) throws IOException {
        GeneralSettingsDAO.NodeRef governRef = this.governIntegrationService.getGovernRefAutoTXN();
        if (!governRef.enabled)  {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.withInfo(GovernIntegrationCodes.ERR_GOVERN_DISABLED,"The Daltetra Govern integration is disabled.");
            return ret;
        } else if (AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK.equals(infraBasicInfo.governCheckPolicy)) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.withInfo(DeployerCodes.INFO_DEPLOYER_GOVERNANCE_NO_CHECK_ON_INFRA,"The configuration of this infra allows to deploy without checking the governance status, so no check has been done.");
            return ret;
        }
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages = new ArrayList<>();
        // A package whose identifiers cannot be built is left out of the status request and
        // reported instead with the severity the policy maps to; a CodedException keeps its own
        // code, while any other exception uses the item info access code. The loop goes on, so
        // remaining packages are still checked.
        for(String packageId : packageIds) {
            try {
                AbstractPublishedPackageInfoForGovernIdentification ppGovern = this.getPublishedItemsService().getPublishedPackageInfoForGovernIdentification_NT(publishedItemId, packageId);
                publishedPackages.add(ppGovern);
            } catch (CodedException e) {
                InfoMessage.InfoMessages identifiersError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, e.code, "Cannot build item identifiers for Govern: " + ExceptionUtils.getMessageWithCauses(e), e);
                infoMessages.mergeFrom(identifiersError);
            } catch (Exception e) {
                InfoMessage.InfoMessages identifiersError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, DeployerCodes.ERR_GOVERN_FAILED_ACCESS_ITEM_INFO, "Cannot build item identifiers for Govern: " + ExceptionUtils.getMessageWithCauses(e), e);
                infoMessages.mergeFrom(identifiersError);
            }
        }
        DSSItemGovernanceStatusList dssItemGovernanceStatusList;
        try {
            // Only packages whose identifiers were built are sent, which can be an empty list. A
            // CodedException from the call is reported and ends the method with the messages
            // gathered so far; other IOExceptions propagate to the caller.
            dssItemGovernanceStatusList = getGovernanceStatus_NT(publishedPackages);
        } catch (CodedException e) {
            InfoMessage.InfoMessages callError = buildUnexpectedErrorGovernanceMessage(infraBasicInfo.governCheckPolicy, e.code, "Cannot get governance statuses from Govern: " + ExceptionUtils.getMessageWithCauses(e), e);
            infoMessages.mergeFrom(callError);
            return infoMessages;
        }
        InfoMessage.InfoMessages computedMessages = computeInfoMessagesForGovernanceStatus_NT(dssItemGovernanceStatusList, infraBasicInfo, governRef, publishedPackages);
        infoMessages.mergeFrom(computedMessages);
        return infoMessages;
    }

    /**
     * Maps the policy to a severity for unexpected failures: PREVENT gives an error, WARN gives a
     * warning, and any other policy gives an info message, which under doGovernanceCheck_NT cannot
     * block.
     */
    private InfoMessage.InfoMessages buildUnexpectedErrorGovernanceMessage(AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy, InfoMessage.MessageCode messageCode, String message, Exception e) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        switch (governCheckPolicy) {
            case PREVENT:
                infoMessages.withErrorV(messageCode, message, e);
                break;
            case WARN:
                infoMessages.withWarningV(messageCode, message, e);
                break;
            default:
                infoMessages.withInfo(messageCode, message);
                break;
        }
        return infoMessages;
    }

    /**
     * Subclass call that fetches one governance status per package identifier; the result list is
     * read entry by entry, with null entries expected when a status could not be retrieved.
     */
    protected abstract DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException;

    protected abstract String getPublishedItemType();

    /**
     * WARN maps to warning severity and PREVENT to error severity, and the matching sentence
     * prefix is placed in front of every status message. Any other policy, including a null one,
     * yields one error saying the configuration is invalid and no per-item messages.
     */
    private InfoMessage.InfoMessages computeInfoMessagesForGovernanceStatus_NT(DSSItemGovernanceStatusList dssItemGovernanceStatusList, AbstractInfraBasicInfo infraBasicInfo, GeneralSettingsDAO.NodeRef governRef, List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        InfoMessage.Severity severity;
        String baseErrorMessage;

        String itemType = getPublishedItemType();
        if (AbstractDeploymentInfra.GovernCheckPolicy.WARN.equals(infraBasicInfo.governCheckPolicy)) {
            severity = InfoMessage.Severity.WARNING;
            baseErrorMessage = "The " + itemType + " should be approved before being deployed to this infrastructure, but ";
        } else if (AbstractDeploymentInfra.GovernCheckPolicy.PREVENT.equals(infraBasicInfo.governCheckPolicy)) {
            severity = InfoMessage.Severity.ERROR;
            baseErrorMessage = "The " + itemType + " must be approved before being deployed to this infrastructure, but ";
        } else {
            ret.withErrorV(DeployerCodes.INFO_DEPLOYER_GOVERNANCE_INVALID_CONFIGURATION, "Invalid Daltetra Govern policy \"%s\" for infra \"%s\"", infraBasicInfo.governCheckPolicy, infraBasicInfo.id);
            return ret;
        }

        // Each status entry produces exactly one status message, and its comments then add one
        // message each. A null entry, an identifier that is neither a saved model version nor a
        // bundle, or a missing governance status produce a message with the policy severity and
        // skip the rest of the checks.
        for (DSSItemGovernanceStatus dssItemGovernanceStatus : dssItemGovernanceStatusList.dssItemGovernanceStatuses) {
            if (dssItemGovernanceStatus == null) {
                addGovernanceMessage(governRef, ret, severity, "%s we could not retrieve the governance status.", baseErrorMessage);
                continue;
            }

            if (!(dssItemGovernanceStatus.dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) && !(dssItemGovernanceStatus.dssItemIdentifier instanceof DSSBundleIdentifier)) {
                addGovernanceMessage(governRef, ret, severity, "%s we retrieved an unexpected DSS identifier type.", baseErrorMessage);
                continue;
            }

            // Saved model versions are shown through the name lookup below; bundles are shown by
            // their bundle id.
            String displayableIdentifier;
            if (dssItemGovernanceStatus.dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                displayableIdentifier = getDisplayableIdentifierForSavedModelVersion(dssItemGovernanceStatus, publishedPackages);
            } else {
                displayableIdentifier = ((DSSBundleIdentifier) dssItemGovernanceStatus.dssItemIdentifier).bundleId;
            }

            if (dssItemGovernanceStatus.governanceStatus == null) {
                addGovernanceMessage(governRef, ret, severity, "%s we could not retrieve the governance status of %s \"%s\".", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }

            // An item that is not governed is reported with the policy severity even though a
            // governance status was returned; its validation status is not examined.
            if (!dssItemGovernanceStatus.governanceStatus.governed) {
                addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" is not governed.", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }

            // A governed item without a validation status is treated as not approved.
            if (dssItemGovernanceStatus.governanceStatus.validationStatus == null) {
                addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" is not approved.", baseErrorMessage, itemType, displayableIdentifier);
                continue;
            }

            // Only APPROVED is downgraded to info severity; every other validation status,
            // including unknown ones in the default branch, uses the policy severity and so can
            // block under doGovernanceCheck_NT.
            switch (dssItemGovernanceStatus.governanceStatus.validationStatus) {
                case NOT_APPLICABLE:
                    addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s the governance configuration of  %s \"%s\" does not allow it to be validated.", baseErrorMessage, itemType, displayableIdentifier);
                    break;
                case REJECTED:
                    addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s the governance status of  %s \"%s\" is rejected.", baseErrorMessage, itemType, displayableIdentifier);
                    break;
                case NOT_VALIDATED:
                case IN_VALIDATION:
                    addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s  %s \"%s\" has not been approved yet.", baseErrorMessage, itemType, displayableIdentifier);
                    break;
                case APPROVED:
                    addGovernanceMessage(governRef, ret, InfoMessage.Severity.INFO, dssItemGovernanceStatus.governanceStatus, "%s %s \"%s\" was approved.", baseErrorMessage, itemType, displayableIdentifier);
                    break;
                case ABANDONED:
                    addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s  %s \"%s\" is abandoned.", baseErrorMessage, itemType, displayableIdentifier);
                    break;
                default:
                    addGovernanceMessage(governRef, ret, severity, dssItemGovernanceStatus.governanceStatus, "%s we received an unexpected validation status %s for  %s \"%s\".", baseErrorMessage, dssItemGovernanceStatus.governanceStatus.validationStatus.toString(), itemType, displayableIdentifier);
            }

            // Each governance comment becomes its own message showing author, date, item and text;
            // comments are info level when the item is approved and take the policy severity
            // otherwise, so a rejection comment on a PREVENT infra is an error.
            if (CollectionUtils.isNotEmpty(dssItemGovernanceStatus.governanceStatus.governanceComments)) {
                for (GovernanceComment comment : dssItemGovernanceStatus.governanceStatus.governanceComments) {
                    addGovernanceMessage(governRef, ret, dssItemGovernanceStatus.governanceStatus.validationStatus == ValidationStatus.APPROVED ? InfoMessage.Severity.INFO : severity, "Message from \"%s\" on \"%s\" for  %s \"%s\": \"%s\"", comment.user, comment.statusDate, itemType, displayableIdentifier, comment.comment);
                }
            }
        }

        return ret;
    }

	/* we look for the model version. If we find it, we return its original saved model version name */
    private String getDisplayableIdentifierForSavedModelVersion(DSSItemGovernanceStatus dssItemGovernanceStatus, List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) {
        // The first embedded model version in an API service package whose original full model id
        // matches the identifier, whose package original node id matches the identifier's node,
        // and which has a non-null original name wins. Without such a match, the artifact name
        // from the governance status is used, and failing that the raw full model version id.
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = (DSSSavedModelVersionIdentifier) dssItemGovernanceStatus.dssItemIdentifier;
        String dssItemIdentifierId = dssSavedModelVersionIdentifier.fullModelVersionId;
        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            // Packages of other types carry no embedded model version identifiers, so they are
            // skipped by this lookup.
            if (publishedPackage instanceof PublishedApiServicePackageInfoForGovernIdentification) {
                PublishedApiServicePackageInfoForGovernIdentification apiPackage = (PublishedApiServicePackageInfoForGovernIdentification)publishedPackage;
                for (EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : apiPackage.embeddedModelVersionIdentifiers) {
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

    /**
     * Variant without a governance status, so the resulting message carries no artifact link.
     */
    private void addGovernanceMessage(GeneralSettingsDAO.NodeRef governRef, InfoMessage.InfoMessages infoMessages, InfoMessage.Severity severity, String message, Object... args) {
        addGovernanceMessage(governRef, infoMessages, severity, null, message, args);
    }

    /**
     * Every message uses the invalid governance status code whatever its severity, including info
     * messages for approved items. When the status has an artifact id, a link is added by joining
     * the node external URL, a slash only if the URL does not already end with one, "artifact/"
     * and the id, so both base and base/ give base/artifact/7 for artifact 7.
     */
    private void addGovernanceMessage(GeneralSettingsDAO.NodeRef governRef, InfoMessage.InfoMessages infoMessages, InfoMessage.Severity severity, GovernanceStatus governanceStatus, String message, Object... args) {
        InfoMessage infoMessage = new InfoMessage(severity, DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS,String.format(message, args));
        if (governanceStatus != null && governanceStatus.governArtifactId != null) {
            String governLink = governRef.nodeExternalUrl + (governRef.nodeExternalUrl.endsWith("/") ? "" : "/") + "artifact/" + governanceStatus.governArtifactId;
            infoMessage.withGovernLink(governLink);
        }
        infoMessages.addMessage(infoMessage);
    }

    /**
     * Used by listLightStatusUnsafe_NT_Check to record the deployments it drops from the listing.
     */
    protected abstract DKULogger getLogger();

}
