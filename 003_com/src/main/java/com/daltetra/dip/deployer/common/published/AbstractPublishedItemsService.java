/*
 * Manages published items and the package archives stored under each item's directory, combining
 * permission checks, transactions and a package-info cache. Item metadata is read and written
 * through a DAO supplied by the subclass, while packages are .zip files in a "packages" folder
 * under the item's directory, listed straight from disk. Package info is held in a size-bounded,
 * access-expiring cache keyed by item id and package id, and the key is invalidated whenever that
 * package file is added or deleted. Methods suffixed _NT open their own short transactions and
 * expect none held by the caller, _T methods run inside the caller's transaction, and _Check
 * methods enforce rights through the static has*Permission rules.
 */
package com.daltetra.dip.deployer.common.published;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.AbstractPublishedPackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic over the deployment, item basic-info and infra types so that a subclass wires this
 * shared logic to its matching deployments and infras services.
 */
public abstract class AbstractPublishedItemsService<D extends AbstractDeployment, I extends AbstractPublishedItemBasicInfo, N extends AbstractDeploymentInfra> {

    String DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_MAX_SIZE_CONFIG_KEY = "dku.deployer.publisheditems.maxPublishedItemsPackageInfoMaxSize";
    String DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_EXPIRATION_CONFIG_KEY = "dku.deployer.publisheditems.maxPublishedItemsPackageInfoExpirationMn";
    int DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_MAX_SIZE = 10_000;
    /**
     * 60 * 24 * 365 = 525,600 minutes, passed to getIntParam next to its key in the constructor.
     */
    int DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_EXPIRATION_MN = 60 * 24 * 365; // 1 year


    /**
     * Keys come from publishedItemPackageInfoKey; entries are added only while listing packages,
     * and dropped on publish or delete of that package, on size eviction, or once unread for the
     * expiration period.
     */
    Cache<String, PublishedPackageInfo> publishedItemPackageCache;

    protected abstract AbstractDeploymentsService<D, I, N> getDeploymentsService();

    protected abstract FileBasedPublishedItemsDAO getPublishedItemsDAO();

    protected abstract AbstractInfrasService<D, I, N> getInfrasService();

    @Autowired
    private TransactionService transactionService;

    @Autowired
    protected UsersService usersService;

    /**
     * Reads the cache limits from app params once, at construction. getLogger is called from here,
     * before any subclass field initializers run, so a subclass's getLogger must not rely on its
     * own instance fields.
     */
    public AbstractPublishedItemsService() {
        int maximumSize = DKUApp.getParams().getIntParam(DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_MAX_SIZE_CONFIG_KEY, DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_MAX_SIZE);
        int expirationMn = DKUApp.getParams().getIntParam(DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_EXPIRATION_CONFIG_KEY, DEFAULT_PUBLISHED_ITEM_PACKAGE_INFO_CACHE_EXPIRATION_MN);

        getLogger().info(String.format("Initializing published package item cache with max size %d and expiration %d minutes", maximumSize, expirationMn));

        this.publishedItemPackageCache = CacheBuilder.newBuilder()
                .maximumSize(maximumSize)
                .expireAfterAccess(expirationMn, TimeUnit.MINUTES)
                .build();
    }

    /**
     * No permission check and no transaction handling; the caller is responsible for both.
     */
    public List<PublishedItem> listAllPublishedItems_Uncheck() throws IOException {
        return getPublishedItemsDAO().list();
    }

    public void savePublishedItem_Uncheck(PublishedItem publishedItem) throws IOException {
        getPublishedItemsDAO().save(publishedItem);
    }

    /**
     * Factory for the concrete item type; createPublishedItem_Check fills its id, name, owner and
     * version tags.
     */
    protected abstract PublishedItem newPublishedItem();

    /** Does the necessary user right checks. Shouldn't hold any transaction when calling this method */
    public List<I> listPublishedItemBasicInfoUnsafe_NT_Check(AuthCtx authCtx) throws IOException {
        List<I> ret = new ArrayList<>();
        List<PublishedItem> items;
        // The item list is read in a short read transaction that is closed before the loop,
        // because the per-item package listing reaches _NT calls that must not run while a
        // transaction is held.
        try(Transaction t = transactionService.beginRead()) {
            items = getPublishedItemsDAO().listUnsafe();
        }
        for (PublishedItem item : items) {
            // Items the caller cannot read are skipped silently instead of raising
            // UnauthorizedException.
            if (hasReadPermission(item, authCtx)) {
                List<PublishedPackageInfo> packages = listPublishedPackages_Check_Unsafe_NT(item.id, authCtx);
                ret.add(basicInfoUnsafe(item, packages));
            }
        }
        return ret;
    }

    public abstract AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> createItemBasicInfoList();

    /** Does the necessary user right checks. Shouldn't hold any transaction when calling this method */
    public List<AbstractPublishedItemLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws IOException {
        List<AbstractPublishedItemLightStatus> ret = new ArrayList<>();
        List<PublishedItem> retrievedItem;
        // Same pattern as the basic-info listing: read under a transaction, then release it before
        // getLightStatus, which opens its own.
        try(Transaction t =  transactionService.beginRead()) {
            // fetch all published items
            retrievedItem = getPublishedItemsDAO().listUnsafe();
        }

        for (PublishedItem item : retrievedItem) {
            if (hasReadPermission(item, authCtx)) {
                ret.add(getLightStatus(authCtx, item));
            }
        }
        return ret;
    }

    /** Does the necessary user right checks. Shouldn't hold any transaction when calling this method */
    public AbstractPublishedItemLightStatus getPublishedItemLightStatusUnsafe_NT_Check(String itemId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        PublishedItem item;
        try(Transaction t = transactionService.beginRead()){
            // Throws UnauthorizedException when the caller lacks read permission; the transaction
            // is closed before getLightStatus opens a new one.
            item = getPublishedItemWithReadPermissionCheck_T(itemId, authCtx);
        }

        return getLightStatus(authCtx, item);

    }

    protected abstract AbstractPublishedItemLightStatus createItemLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, PublishedItem item, boolean hasAdmin, boolean hasDeploy, boolean hasWrite) throws IOException;

    /**
     * Lists packages first, outside any transaction, then reads deployments and infras together in
     * one read transaction, and finally computes the permission flags passed to the subclass
     * factory.
     */
    private AbstractPublishedItemLightStatus getLightStatus(AuthCtx authCtx, PublishedItem item) throws IOException {
        List<PublishedPackageInfo> packages = listPublishedPackages_Check_Unsafe_NT(item.id, authCtx);
        List<AbstractInfraBasicInfo> infras = new ArrayList<>();
        List<? extends AbstractDeploymentBasicInfo> deployments;

        try(Transaction t =  transactionService.beginRead()) {
            deployments = getDeploymentsService().listBasicInfoForItemUnsafe_Check(item.id, authCtx);

            // deployment infra usage
            Set<String> infraIds = new HashSet<>();
            // Collects the infra ids used by this item's deployments; duplicates collapse, so
            // deployments on infras A, A and B give {A, B}.
            for (AbstractDeploymentBasicInfo deplBI : deployments) {
                infraIds.add(deplBI.infraId);
            }
            // Keeps only the infras the caller can see that are used by a deployment: with used
            // ids {A, B} and visible infras A, B, C, the result is A and B.
            for (AbstractInfraBasicInfo infraBI : getInfrasService().listBasicInfoUnsafe_Check(authCtx)) {
                if (infraIds.contains(infraBI.id)) {
                    infras.add(infraBI);
                }
            }
        }

        return createItemLightStatus(
                packages,
                deployments,
                infras,
                item,
                hasAdminPermission(item, authCtx),
                hasDeployPermission(item, authCtx),
                hasWritePermission(item, authCtx)
        );
    }

    /**
     * Settings need admin permission, not just read; no transaction is opened here, so the caller
     * must hold one for the DAO read.
     */
    public PublishedItem getPublishedItemSettingsMandatoryUnsafe_Check(String itemId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(itemId);
        checkAdminPermission(item, authCtx);
        return item;
    }

    public abstract boolean hasCreatePermission(AuthCtx authCtx);

    public void checkCreatePermission(AuthCtx authCtx) throws UnauthorizedException {
        if (!hasCreatePermission(authCtx)) {
            throw new UnauthorizedException("You cannot create a published " + getType(), getExceptionTypePrefix() + "action-denied");
        }
    }

    /**
     * Must run inside the caller's write transaction, which this method does not commit. Checks
     * run in order: create permission, id format, non-blank label, then id uniqueness.
     */
    public void createPublishedItem_Check(String publishedItemId, String publishedItemLabel, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        RWTransactionRef t = TransactionContext.retrieveWrite();

        checkCreatePermission(authCtx);
        checkIdValidity(publishedItemId);

        if (StringUtils.isBlank(publishedItemLabel)) {
            throw ErrorContext.iae("Published " + getType() + " label cannot be empty");
        }

        if (getPublishedItemsDAO().getOrNullUnsafe(publishedItemId) != null) {
            throw ErrorContext.iaef("Duplicate published %s id: %s", getType(), publishedItemId);
        }

        PublishedItem item = newPublishedItem();
        item.id = publishedItemId;
        item.name = publishedItemLabel;
        // The owner is the caller's identifier, which by itself gives the caller every permission
        // on the new item.
        item.owner = authCtx.getIdentifier();
        item.creationTag = new VersionTag(t.getUser().getIdentifier());
        // A new item's version tag is the same object as its creation tag.
        item.versionTag = item.creationTag;

        getPublishedItemsDAO().save(item);
    }

    /**
     * Needs the caller's write transaction. The admin check uses the stored copy, so permissions
     * in the incoming item cannot grant rights to the caller who submits them.
     */
    public void savePublishedItem_Check(PublishedItem item, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        RWTransactionRef t = TransactionContext.retrieveWrite();

        PublishedItem retrievedItem = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(item.id);
        checkAdminPermission(retrievedItem, authCtx);

        // The creation tag always comes from the stored copy, and the version tag is incremented
        // from the one the caller sent.
        item.creationTag = retrievedItem.creationTag;
        item.versionTag = VersionTag.increment(item.versionTag, t.getUser().getIdentifier());
        getPublishedItemsDAO().save(item);
    }

    /** Does the necessary user right checks. Shouldn't hold any transaction when calling this method */
    public void deletePublishedItem_NT_Check(String publishedItemId, AuthCtx authCtx) throws UnauthorizedException, IOException {

        boolean hasDeployments;
        // Permission and deployment checks share one read transaction, released before the
        // filesystem work below.
        try(Transaction t = transactionService.beginRead()) {

            // check admin permission on the item and look for its deployments
            PublishedItem retrievedItem = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
            checkAdminPermission(retrievedItem, authCtx);
            hasDeployments = getDeploymentsService().hasDeploymentForItem(retrievedItem.id);
        }

        if (hasDeployments) {
            throw ErrorContext.iae("Cannot delete published " + getType() + " that still has deployments");
        }

        // The item directory, packages included, is removed before the metadata; if this deletion
        // throws, the metadata stays in place.
        DKUFileUtils.deleteDirectory(publishedItemsDir(publishedItemId));

        // The metadata delete gets its own write transaction, committed with a message naming the
        // item type and id.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            getPublishedItemsDAO().delete(publishedItemId);
            t.commitV("Deleted published %s: %s", getType(), publishedItemId);
        }
    }

    public abstract I basicInfoUnsafe(PublishedItem item, List<PublishedPackageInfo> packages) throws IOException;

    /** Removes the specified group from all permissions.
     * Could be very expensive */
    public void removeGroupFromPermissions_Uncheck(String groupName) throws IOException {
        // Every item is scanned. A ListIterator allows removing entries during the walk, and only
        // items that actually lost an entry are saved and logged.
        for (PublishedItem item : listAllPublishedItems_Uncheck()) {
            boolean changed = false;
            for (ListIterator<PublishedItem.PermissionItem> it = item.permissions.listIterator(); it.hasNext(); ) {
                PublishedItem.PermissionItem pi = it.next();
                if (pi.group.equals(groupName)) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                getLogger().info("Changed permissions of published " + getType() + " " + item.id);
                savePublishedItem_Uncheck(item);
            }
        }
    }

    /**
     * Reads the item in one transaction and, if it is missing, creates it in a separate write
     * transaction with its id doubling as its label, then rereads it. The write check applies to
     * existing and new items alike. Returns true only when the item was created here.
     */
    private boolean createIfNecessary_NT_Check(String publishedItemId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        boolean created = false;
        PublishedItem item ;
        try(Transaction t = transactionService.beginRead()){
            item = (PublishedItem) getPublishedItemsDAO().getOrNullUnsafe(publishedItemId);
        }
        if (item == null) {
            created = true;
            try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)){
                createPublishedItem_Check(publishedItemId, publishedItemId, authCtx);
                t.commitV("Automatically created published %s: %s", getType(), publishedItemId);
            }
            try(Transaction t = transactionService.beginRead()){
                item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
            }
        }
        if (!hasWritePermission(item, authCtx)) {
            throw new UnauthorizedException("You cannot edit this published " + getType(),
                    getExceptionTypePrefix() + "access-denied");
        }
        return created;
    }

    /**
     * Global admins and the owner always pass. Otherwise any permission entry for one of the
     * caller's groups with any flag set grants read; a group with only deploy=true can read the
     * item.
     */
    public static boolean hasReadPermission(PublishedItem publishedItem, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        if (authCtx.getIdentifier().equals(publishedItem.owner)) {
            return true;
        }
        for (PublishedItem.PermissionItem pi : publishedItem.permissions) {
            if (!(pi.read || pi.write || pi.deploy || pi.admin)) {
                continue;
            }
            if (authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * As for read, but only entries with write or admin count; admin implies write.
     */
    private static boolean hasWritePermission(PublishedItem publishedItem, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        if (authCtx.getIdentifier().equals(publishedItem.owner)) {
            return true;
        }
        for (PublishedItem.PermissionItem pi : publishedItem.permissions) {
            if (!(pi.write || pi.admin)) {
                continue;
            }
            if (authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only entries with deploy or admin count; write alone does not grant deploy.
     */
    public static boolean hasDeployPermission(PublishedItem publishedItem, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        if (authCtx.getIdentifier().equals(publishedItem.owner)) {
            return true;
        }
        for (PublishedItem.PermissionItem pi : publishedItem.permissions) {
            if (!(pi.deploy || pi.admin)) {
                continue;
            }
            if (authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only entries with the admin flag count, so admin is the strongest flag and implies all the
     * others.
     */
    private static boolean hasAdminPermission(PublishedItem item, AuthCtx authCtx) {
        if (authCtx.isAdmin()) {
            return true;
        }
        if (authCtx.getIdentifier().equals(item.owner)) {
            return true;
        }
        for (PublishedItem.PermissionItem pi : item.permissions) {
            if (!pi.admin) {
                continue;
            }
            if (authCtx.getGroupsIfRelevant().contains(pi.group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs in the caller's transaction. Throws UnauthorizedException unless hasWritePermission
     * passes for the stored item.
     */
    public PublishedItem getPublishedItemWithWritePermissionCheck_T(String itemId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {
        PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(itemId);
        if (!hasWritePermission(item, authCtx)) {
            throw new UnauthorizedException("You cannot edit this published " + getType(), getExceptionTypePrefix() + "-action-denied");
        }
        return item;
    }

    /**
     * Same as the write variant but with the read rule, so any permission flag for one of the
     * caller's groups is enough.
     */
    public PublishedItem getPublishedItemWithReadPermissionCheck_T(String itemId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {
        PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(itemId);
        if (!hasReadPermission(item, authCtx)) {
            throw new UnauthorizedException("You cannot read this published " + getType(), getExceptionTypePrefix() + "-action-denied");
        }
        return item;
    }

    /**
     * Maps project-level permissions to published-item permissions. A null or empty input yields
     * an immutable empty list. Null entries, entries with an empty group, entries with none of the
     * three relevant flags, and entries whose group is missing or cannot be loaded are skipped
     * with a log line.
     */
    protected List<PublishedItem.PermissionItem> computeInitialPermissionsFromCoreGroupPermissions(@Nullable List<SerializedProject.PermissionItem> corePermissions) {
        if (CollectionUtils.isEmpty(corePermissions)) {
            return List.of();
        }
        List<PublishedItem.PermissionItem> permissions = new ArrayList<>();
        for (SerializedProject.PermissionItem corePermission : corePermissions) {
            if (corePermission == null) {
                continue;
            }
            // Serialized only so the log lines below can show the source entry.
            String permissionJSON = JSON.json(corePermission);

            if (StringUtils.isEmpty(corePermission.group)) {
                getLogger().debugV("Not propagating permission item %s because group is empty.", permissionJSON);
                continue;
            }
            if (!(corePermission.readProjectContent || corePermission.writeProjectContent || corePermission.admin)) {
                getLogger().debugV("No useful permission to propagate in permission item %s.", permissionJSON);
                continue;
            }
            // corePermission.group may not exist, so check the group actually exists.
            try {
                if (null == usersService.getGroup(corePermission.group)) {
                    getLogger().warn("Group " + corePermission.group + " not found. Not considering permission " + permissionJSON + ".");
                    continue;
                }
            } catch (IOException ioe) {
                getLogger().error("Could not retrieve group " + corePermission.group + ". Not considering permission " + permissionJSON + ".", ioe);
                continue;
            }
            PublishedItem.PermissionItem newItem = new PublishedItem.PermissionItem();
            newItem.group = corePermission.group;
            // Read content gives read; write content gives read and write; admin gives read,
            // write, deploy and admin. For example, writeProjectContent alone maps to read=true,
            // write=true, deploy=false, admin=false.
            newItem.read = corePermission.readProjectContent || corePermission.writeProjectContent || corePermission.admin;
            newItem.write = corePermission.writeProjectContent || corePermission.admin;
            newItem.deploy = corePermission.admin;
            newItem.admin = corePermission.admin;
            String publishedPermissionJSON = JSON.json(newItem);
            getLogger().debugV("Propagating permission item %s as %s.", permissionJSON, publishedPermissionJSON);
            permissions.add(newItem);
        }
        return permissions;
    }

    /**
     * Ensures the item exists and is writable, refuses to overwrite an existing package file,
     * moves the temp archive into place, touches its modification time and drops any cached info.
     * Returns true when the item had to be created.
     */
    protected boolean publishPackageFromTempArchive_NT_Check(String publishedItemId, String packageId, File tempPackageArchive, AuthCtx authCtx)
            throws UnauthorizedException, IOException {
        // create if necessary: hold no tx during call
        boolean ret = createIfNecessary_NT_Check(publishedItemId, authCtx);
        // Republishing an existing package id fails here, before the temp archive is moved.
        File publishedPackageArchive = publishedPackageFile_MustNotExist(publishedItemId, packageId);
        FileUtils.moveFile(tempPackageArchive, publishedPackageArchive);
        // A failed timestamp update is only logged; the publish still succeeds.
        if (!publishedPackageArchive.setLastModified(System.currentTimeMillis())) {
            getLogger().warnV("Could not change last modified date of %s %s", getPackageType(), publishedPackageArchive.getAbsolutePath());
        }

        // invalidate cache
        String cacheKey = publishedItemPackageInfoKey(publishedItemId, packageId);
        // Any cached info for this key is dropped so the next listing rebuilds it from the new
        // archive.
        publishedItemPackageCache.invalidate(cacheKey);
        return ret;
    }

    /**
     * Needs write permission. Refuses a missing package or one still used by a deployment, then
     * deletes the file and its cache entry.
     */
    public void deletePackage_NT_Check(String publishedItemId, String packageId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        try(Transaction t = transactionService.beginRead()){
            getPublishedItemWithWritePermissionCheck_T(publishedItemId, authCtx);
        }
        File publishedPckFile = publishedPackageFile(publishedItemId, packageId);
        if (!publishedPckFile.exists()) {
            throw ErrorContext.iaef("%s %s does not exist for this published %s %s", getPackageType(), packageId, getType(), publishedItemId);
        }

        try(Transaction t = transactionService.beginRead()){
            // Checked in its own read transaction, after the file existence check and before the
            // delete.
            if (getDeploymentsService().hasDeploymentForItemAndPackageVersion(publishedItemId, packageId)) {
                throw ErrorContext.iaef("Cannot delete a %s that is used in a deployment", getPackageType());
            }
        }

        DKUFileUtils.forceDelete(publishedPckFile);

        // invalidate cache
        String cacheKey = publishedItemPackageInfoKey(publishedItemId, packageId);
        publishedItemPackageCache.invalidate(cacheKey);
    }

    private String publishedItemPackageInfoKey(String publishedItemId, String packageId) {
        // For item "churn" and package "v1" the key is "churn__cache__v1".
        return String.format("%s__cache__%s", publishedItemId, packageId);
    }

    /**
     * A missing packages folder gives an empty list. Only .zip files are considered; each package
     * id is the file name with the prefix and ".zip" removed. Info is taken from the cache or
     * built by the subclass. Packages whose info cannot be built are logged and omitted, and the
     * result is sorted oldest first by publishedOn.
     */
    public List<PublishedPackageInfo> listPublishedPackages_Check_Unsafe_NT(String publishedItemId, AuthCtx authCtx) {
        File pckFolder = publishedPackagesDir(publishedItemId);
        List<PublishedPackageInfo> ret = new ArrayList<>();
        if (!pckFolder.isDirectory()) {
            return ret;
        }
        for (File zipFile : pckFolder.listFiles()) {
            String fileName = zipFile.getName();
            if (fileName.endsWith(".zip")) {
                // String.replace removes every occurrence: with prefix "p_", file "p_v2.zip" gives
                // package id "v2".
                String packageId = fileName.replace(packageFilenamePrefix(), "").replace(".zip", "");
                String cacheKey = publishedItemPackageInfoKey(publishedItemId, packageId);
                PublishedPackageInfo pkg = publishedItemPackageCache.getIfPresent(cacheKey);
                if (null == pkg) {
                    try {
                        pkg = getPublishedPackageOrNull_Check_NT(publishedItemId, packageId, authCtx);
                        // the cache does not accept null values
                        if (pkg != null) {
                            publishedItemPackageCache.put(cacheKey, pkg);
                        }
                    } catch (Exception e) {
                        getLogger().warn(String.format("Published package %s %s could not be retrieved", publishedItemId, packageId), e);
                    }
                }
                if (pkg != null) {
                    ret.add(pkg);
                }
            }
        }

        ret.sort(Comparator.comparingLong(pp -> pp.publishedOn));

        return ret;
    }

    /**
     * Uses isFile, so a directory at the package path also raises NotFoundException.
     */
    public File getPublishedPackageFileMandatory(String publishedItemId, String packageId) throws NotFoundException {
        File f = publishedPackageFile(publishedItemId, packageId);
        if (!f.isFile()) {
            throw new NotFoundException("Package " + f + " does not exist");
        }
        return f;
    }

    private void checkAdminPermission(PublishedItem item, AuthCtx authCtx) throws UnauthorizedException {
        if (!hasAdminPermission(item, authCtx)) {
            throw new UnauthorizedException("You cannot manage this published " + getType(), getExceptionTypePrefix() + "-action-denied");
        }
    }

    /**
     * Blank ids get their own message before the pattern check. Allowed characters are letters,
     * digits, underscore, space and hyphen, so "my model-1" passes and "a/b" fails; the id also
     * becomes a directory name.
     */
    private static void checkIdValidity(String id) {
        if (StringUtils.isBlank(id)) {
            throw ErrorContext.iae("Published item id cannot be empty");
        }
        if (!id.matches("^[A-Za-z0-9_ -]+$")) {
            throw ErrorContext.iaef("Published item id is invalid: %s", id);
        }
    }

    public File getPublishedPackageFileMandatory_Check(String publishedItemId, String packageId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {
        // The read check runs in a transaction obtained through retrieveOrBeginRead, and the file
        // lookup runs after it is closed.
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            getPublishedItemWithReadPermissionCheck_T(publishedItemId, authCtx);
        }
        return getPublishedPackageFileMandatory(publishedItemId, packageId);
    }

    public abstract PublishedPackageInfo getPublishedPackageOrNull_Check_NT(String publishedItemId, String packageId, AuthCtx authCtx)
            throws UnauthorizedException, IOException;

    /**
     * Throws when the caller cannot read the item, but returns null when the package file is
     * absent.
     */
    protected File getPublishedPackageFileOrNull_Check_NT(String publishedItemId, String packageId, AuthCtx authCtx)
            throws UnauthorizedException, IOException {

        try(Transaction t = transactionService.beginRead()) {
            getPublishedItemWithReadPermissionCheck_T(publishedItemId, authCtx);
        }

        File file = publishedPackageFile(publishedItemId, packageId);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Path lookup only, with no permission check and no transaction.
     */
    protected File getPublishedPackageFileOrNull(String publishedItemId, String packageId) {
        File file = publishedPackageFile(publishedItemId, packageId);
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    public abstract AbstractPublishedPackageInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(String publishedItemId,
                                                                                                                           String packageId) throws CodedException, IOException;

    public abstract String getType();

    public abstract String getPackageType();

    /**
     * Used both to build package file names and to strip them back to ids while listing, so the
     * two stay consistent.
     */
    protected abstract String packageFilenamePrefix();

    //// Paths

    private File publishedItemsDir(String publishedItemId) {
        // Throws IllegalArgumentException for a blank id, so a blank id can never resolve to the
        // type's parent directory.
        Preconditions.checkArgument(StringUtils.isNotBlank(publishedItemId), "Published " + getType() + " id is not specified");
        // Path is deployer directory, then the DAO's type subdirectory, then the item id.
        return DKUApp.getFile(getPublishedItemsDAO().getDeployerDirectoryString(), getPublishedItemsDAO().getTypeSubdirectoryString(), publishedItemId);
    }

    protected File publishedPackagesDir(String publishedItemId) {
        // Every package archive of an item lives in this "packages" subfolder.
        return DKUApp.getFile(publishedItemsDir(publishedItemId), "packages");
    }

    private String packageFilename(String id) {
        // Package id "v1" with prefix "p_" becomes "p_v1.zip".
        return packageFilenamePrefix() + id + ".zip";
    }

    private File publishedPackageFile_MustNotExist(String publishedItemId, String packageId) {
        // Publishing calls this so that an existing archive is never replaced.
        File file = publishedPackageFile(publishedItemId, packageId);
        if (file.exists()) {
            throw ErrorContext.iaef("%s %s already exists for this published %s %s", getPackageType(), packageId, getType(), publishedItemId);
        }
        return file;
    }

    public File publishedPackageFile(String publishedItemId, String id) {
        // Blank package ids are rejected here with IllegalArgumentException, before the path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Id is not specified");
        return DKUApp.getFile(publishedPackagesDir(publishedItemId), packageFilename(id));
    }

    /**
     * Prepended to the error codes passed to UnauthorizedException throughout this class.
     */
    protected abstract String getExceptionTypePrefix();

    protected abstract DKULogger getLogger();
}
