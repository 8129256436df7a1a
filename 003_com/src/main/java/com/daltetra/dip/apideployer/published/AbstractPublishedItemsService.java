/*
 * Manages published items and the zip package archives stored for each of them. Item records go
 * through the subclass's file-based DAO, and each item's packages are files under a per-item
 * "packages" directory. Methods marked _NT open their own read or write transactions through the
 * injected TransactionService. Methods marked _T, and the create and save methods, run inside a
 * transaction the caller already holds, taking the write transaction from TransactionContext.
 * Access is decided by platform admin status, item ownership or per-group permission flags, while
 * subclasses supply the DAO, the related services, type names and result objects.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.deployments.AbstractPublishedPackageInfoForGovernIdentification;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPublishedItemsService<I extends AbstractPublishedItemBasicInfo> {
	
	/**
	 * Opens the read transactions for _NT methods and the write transactions run as the logged-in
	 * user for automatic creation and deletion.
	 */
	@Autowired
	private TransactionService transactionService;
	
	protected abstract AbstractDeploymentsService<? extends AbstractDeployment, I> getDeploymentsService();
	
	protected abstract FileBasedPublishedItemsDAO getPublishedItemsDAO();
	
	protected abstract AbstractInfrasService getInfrasService();
	
	// Unchecked
	
	public List<PublishedItem> listAllPublishedItems_Uncheck() throws IOException {
		// Does no permission filtering and opens no transaction;
		// removeGroupFromPermissions_Uncheck uses it to walk every item.
		return getPublishedItemsDAO().list();
	}
	
	public void savePublishedItem_Uncheck(PublishedItem publishedItem) throws IOException {
		getPublishedItemsDAO().save(publishedItem);
	}

	protected abstract PublishedItem newPublishedItem();
	
	// Listing
	
	// Without transaction, checks read permission
	public List<I> listPublishedItemBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
		final List<I> ret = new ArrayList<>();
		// An item is kept only when the caller passes hasReadPermission, and the subclass then
		// turns it into its basic-info form.
		for(PublishedItem item: getPublishedItemsDAO().listUnsafe()) {
			if(hasReadPermission(item, authCtx)) {
				ret.add(basicInfoUnsafe(item));
			}
		}
		return ret;
	}
	
	public abstract AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> createItemBasicInfoList();
	
	// No transaction
	public AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> listPublishedItemBasicInfoUnsafeWithVersions_NT_Check(AuthCtx authCtx) throws IOException, UnauthorizedException {
		AbstractPublishedItemBasicInfo.PublishedItemBasicInfoList<I> list = createItemBasicInfoList();
		// Only the item listing runs inside this read transaction. Package ids are gathered after
		// it closes, because listPublishedPackages_Check_NT is an _NT method that scans each
		// item's packages directory.
		try (final Transaction t = transactionService.beginRead()) {
			list.setItems(listPublishedItemBasicInfoUnsafe_Check(authCtx));
		}
		for(I basicInfo: list.getItems()) {
			for(PublishedPackageInfo v: listPublishedPackages_Check_NT(basicInfo.id, authCtx)) {
				basicInfo.addPackageId(v.id);
			}
		}
		return list;
	}
	
	public List<AbstractPublishedItemLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws UnauthorizedException, IOException {
		List<AbstractPublishedItemLightStatus> ret = new ArrayList<>();
		List<PublishedItem> retrievedItem;
		// The items are read under a short transaction and then handled after it closes, because
		// getLightStatus opens read transactions of its own.
		try (final Transaction t = transactionService.beginRead()) {
			retrievedItem = getPublishedItemsDAO().listUnsafe();
		}
		for(PublishedItem item: retrievedItem) {
			if(hasReadPermission(item, authCtx)) {
				ret.add(getLightStatus(authCtx,item));
			}
		}
		return ret;
	}
	
	public AbstractPublishedItemLightStatus getPublishedItemLightStatusUnsafe_NT_Check(String itemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		PublishedItem item;
		try (final Transaction t = transactionService.beginRead()) {
			// Throws UnauthorizedException when the caller lacks read permission on the item, so
			// getLightStatus is never reached in that case.
			item = getPublishedItemWithReadPermissionCheck_T(itemId, authCtx);
		}
		return getLightStatus(authCtx,item);
	}
	
	abstract AbstractPublishedItemLightStatus createItemLightStatus(List<PublishedPackageInfo> packages,
			List<AbstractDeploymentBasicInfo> deployBasicInfos, List<AbstractInfraBasicInfo> infraBasicInfos,
			PublishedItem item, boolean hasAdminPermission, boolean hasDeployPermission, boolean hasWritePermission) throws IOException;
	
	/**
	 * Lists packages outside any transaction, then reads the item's deployments and all visible
	 * infras inside one read transaction, keeping only the infras that a deployment points at. For
	 * example, deployments on infras A, A and B give the id set {A, B}, so an infra listing of A,
	 * B and C yields A and B. The three permission flags are computed from the item as loaded.
	 */
	private AbstractPublishedItemLightStatus getLightStatus(AuthCtx authCtx, PublishedItem item) throws UnauthorizedException, IOException {
		List<PublishedPackageInfo> packages = listPublishedPackages_Check_NT(item.id, authCtx);
		List<AbstractDeploymentBasicInfo> deployments;
		List<AbstractInfraBasicInfo> infras = new ArrayList<>();
		try (final Transaction t = transactionService.beginRead()) {
			deployments = getDeploymentsService().listBasicInfoForItemUnsafe_Check(item.id, authCtx);
			Set<String> infraIds = new HashSet<>();
			for(AbstractDeploymentBasicInfo deplBI: deployments) {
				infraIds.add(deplBI.infraId);
			}
			for(AbstractInfraBasicInfo infraBI: getInfrasService().listBasicInfoUnsafe_Check(authCtx)) {
				if(infraIds.contains(infraBI.id)) {
					infras.add(infraBI);
				}
			}
		}
		return createItemLightStatus(packages, deployments, infras, item,
				hasAdminPermission(item, authCtx), hasDeployPermission(item, authCtx), hasWritePermission(item, authCtx));
	}
	
	
	// CRUD
	
	public PublishedItem getPublishedItemSettingsMandatoryUnsafe_Check(String itemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// Reading settings needs admin-level access: a platform admin, the owner, or a group with
		// the admin flag. It runs in the caller's transaction.
		PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(itemId);
		checkAdminPermission(item, authCtx);
		return item;
	}
	
	protected abstract boolean hasCreatePermission(AuthCtx authCtx);
	
	public void createPublishedItem_Check(String publishedItemId, String publishedItemLabel, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// The caller must already hold a write transaction, whose user stamps the creation tag.
		// The create permission, id format, label and uniqueness checks all run before anything is
		// saved.
		RWTransactionRef t = TransactionContext.retrieveWrite();
		if(!hasCreatePermission(authCtx)) {
			throw new UnauthorizedException("You cannot create a published " + getType(), getExceptionTypePrefix() + "action-denied");
		}
		
		checkIdValidity(publishedItemId);
		if (StringUtils.isBlank(publishedItemLabel)) {
			throw ErrorContext.iae("Published " + getType() + " label cannot be empty");
		}
		// An existing record with the same id makes creation fail instead of overwriting it.
		if (getPublishedItemsDAO().getOrNullUnsafe(publishedItemId) != null) {
			throw ErrorContext.iaef("Duplicate published %s id: %s", getType(), publishedItemId);
		}
		
		PublishedItem item = newPublishedItem();
		item.id = publishedItemId;
		item.name = publishedItemLabel;
		// The owner comes from the auth context, while the tags come from the transaction's user.
		// createIfNecessary_NT_Check opens that transaction as the logged-in user.
		item.owner = authCtx.getIdentifier();
		item.creationTag = new VersionTag(t.getUser().getIdentifier());
		// A new item starts with its version tag equal to its creation tag.
		item.versionTag = item.creationTag;
		getPublishedItemsDAO().save(item);
	}

	
	public void savePublishedItem_Check(PublishedItem item, AuthCtx authCtx) throws UnauthorizedException, IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		
		// Permission is checked against the stored copy, so changes to owner or permissions in the
		// submitted item do not decide whether the save is allowed.
		PublishedItem retrievedItem = getPublishedItemsDAO().getMandatoryUnsafe(item.id);
		checkAdminPermission(retrievedItem, authCtx);
		
		// The stored creation tag replaces whatever the caller sent. The version tag is
		// incremented from the submitted item's tag and stamped with the transaction user.
		item.creationTag = retrievedItem.creationTag;
		item.versionTag = VersionTag.increment(item.versionTag, t.getUser().getIdentifier());
		
		getPublishedItemsDAO().save(item);
	}
	
	// No transaction
	public void deletePublishedItem_NT_Check(String publishedItemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		
		// Step 1: check
		boolean hasDeployments;
		// Ownership and the deployment check happen under a read transaction. The item's directory
		// is then removed outside any transaction, and only after that is the DAO record deleted
		// and committed in a write transaction.
		try (final Transaction t = transactionService.beginRead()) {
			PublishedItem retrievedItem = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
			checkAdminPermission(retrievedItem, authCtx);
			hasDeployments = getDeploymentsService().hasDeploymentForItem(retrievedItem.id);
		}
		// An item that still has deployments is refused before any file or record is touched.
		if (hasDeployments) {
			throw ErrorContext.iae("Cannot delete published " + getType() + " that still has deployments");
		}
		
		// Step 2: delete files
		DKUFileUtils.deleteDirectory(publishedItemsDir(publishedItemId));
		
		// Step 3: delete transaction
		try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			getPublishedItemsDAO().delete(publishedItemId);
			t.commitV("Deleted published %s: %s", getType(), publishedItemId);
		}
	}
	
	public abstract I basicInfoUnsafe(PublishedItem projectItem) throws IOException;
	
	/**
	 * Strips every permission entry for the named group from all items and saves only the items
	 * that changed. It opens no transaction and checks no permission, and removing entries through
	 * the ListIterator avoids a ConcurrentModificationException.
	 */
	public void removeGroupFromPermissions_Uncheck(String groupName) throws IOException {
		for(PublishedItem item: listAllPublishedItems_Uncheck()) {
			boolean changed = false;
			ListIterator<PublishedItem.PermissionItem> it = item.permissions.listIterator();
			while(it.hasNext()) {
				PublishedItem.PermissionItem pi = it.next();
				if(pi.group.equals(groupName)) {
					it.remove();
					changed = true;
				}
			}
			if(changed) {
				getLogger().info("Changed permissions of published " + getType() + " " + item.id);
				savePublishedItem_Uncheck(item);
			}
		}
	}
	
	// Package from DSS
	
	private boolean createIfNecessary_NT_Check(String publishedItemId, AuthCtx authCtx) throws IOException, UnauthorizedException {
		// Looks the item up and, if it is missing, creates it with its id as the label in a write
		// transaction as the caller, then re-reads the created record. Write permission is checked
		// in both cases; a new item passes because its owner is the caller. It returns true only
		// when the item was created here.
		final boolean created;
		PublishedItem item;
		try(final Transaction t = transactionService.beginRead()) {
			item = getPublishedItemsDAO().getOrNullUnsafe(publishedItemId);
		}
		if(item == null) {
			created = true;
			try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
				createPublishedItem_Check(publishedItemId, publishedItemId, authCtx);
				t.commitV("Automatically created published %s: %s", getType(), publishedItemId);
			}
			try(final Transaction t = transactionService.beginRead()) {
				item = getPublishedItemsDAO().getMandatoryUnsafe(publishedItemId);
			}
		} else {
			created = false;
		}
		if (!hasWritePermission(item, authCtx)) {
			throw new UnauthorizedException("You cannot edit this published " + getType(), getExceptionTypePrefix() + "access-denied");
		}
		return created;
	}
	
	/**
	 * All four permission checks pass for platform admins and owners. For group entries, any flag
	 * grants read, write or admin grants write, deploy or admin grants deploy, and only admin
	 * grants admin. For example, a group holding only the deploy flag gives read and deploy but
	 * not write or admin.
	 */
	public static boolean hasReadPermission(PublishedItem publishedItem, AuthCtx authCtx) {
		if(authCtx.isAdmin()) {
			return true;
		}
		if(authCtx.getIdentifier().equals(publishedItem.owner)) {
			return true;
		}
		for(PublishedItem.PermissionItem pi: publishedItem.permissions) {
			if((pi.read || pi.write || pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Write access for groups comes from the write or admin flag.
	 */
	private static boolean hasWritePermission(PublishedItem publishedItem, AuthCtx authCtx) {
		if(authCtx.isAdmin()) {
			return true;
		}
		if(authCtx.getIdentifier().equals(publishedItem.owner)) {
			return true;
		}
		for(PublishedItem.PermissionItem pi: publishedItem.permissions) {
			if((pi.write || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deploy access for groups comes from the deploy or admin flag, not from write.
	 */
	public static boolean hasDeployPermission(PublishedItem publishedItem, AuthCtx authCtx) {
		if(authCtx.isAdmin()) {
			return true;
		}
		if(authCtx.getIdentifier().equals(publishedItem.owner)) {
			return true;
		}
		for(PublishedItem.PermissionItem pi: publishedItem.permissions) {
			if((pi.deploy || pi.admin) && authCtx.getGroupsIfRelevant().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the group admin flag counts here, apart from platform admin status and ownership.
	 */
	private static boolean hasAdminPermission(PublishedItem item, AuthCtx authCtx) {
		if(authCtx.isAdmin()) {
			return true;
		}
		if(authCtx.getIdentifier().equals(item.owner)) {
			return true;
		}
		for(PublishedItem.PermissionItem pi: item.permissions) {
			if(pi.admin && authCtx.getGroupsIfRelevant().contains(pi.group)) {
				return true;
			}
		}
		return false;
	}
	
	public PublishedItem getPublishedItemWithWritePermissionCheck_T(String itemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// Runs inside the caller's transaction and returns the loaded item only after the write
		// check passes.
		PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(itemId);
		if (!hasWritePermission(item, authCtx)) {
			throw new UnauthorizedException("You cannot edit this published " + getType(), getExceptionTypePrefix() + "-action-denied");
		}
		return item;
	}
	
	public PublishedItem getPublishedItemWithReadPermissionCheck_T(String itemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(itemId);
		if (!hasReadPermission(item, authCtx)) {
			throw new UnauthorizedException("You cannot read this published " + getType(), getExceptionTypePrefix() + "-action-denied");
		}
		return item;
	}
	
	boolean publishPackageFromTempArchive_NT_Check(String publishedItemId, String packageId, final File tempPackageArchive, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// Ensures the item exists and the caller can write to it before touching the file system.
		// It refuses to overwrite an existing package, moves the temporary archive into place and
		// returns whether the item was created.
		boolean ret = createIfNecessary_NT_Check(publishedItemId, authCtx);
		
		File publishedPackageArchive = publishedPackageFile_MustNotExist(publishedItemId, packageId);

		// Move the file to the final destination
		FileUtils.moveFile(tempPackageArchive, publishedPackageArchive);
		
		// The moved file can keep the temporary file's timestamp, so it is reset to the publish
		// time. A failure to do so is only logged.
		if (!publishedPackageArchive.setLastModified(System.currentTimeMillis())) {
			getLogger().warnV("Could not change last modified date of %s %s", getPackageType(), publishedPackageArchive.getAbsolutePath());
		}
		
		return ret;
	}
	
	/**
	 * Needs write permission on the item, an existing package file, and no deployment using that
	 * package. Each check raises an error before the file is force-deleted.
	 */
	public void deletePackage_NT_Check(String publishedItemId, String packageId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		
		// Step 1: check
		try(final Transaction t = transactionService.beginRead()) {
			getPublishedItemWithWritePermissionCheck_T(publishedItemId, authCtx);
		}
		File publishedPckFile = publishedPackageFile(publishedItemId, packageId);
		if (!publishedPckFile.exists()) {
			throw ErrorContext.iaef("%s %s does not exist for this published %s %s",getPackageType(), packageId, getType(), publishedItemId);
		}
		try(final Transaction t = transactionService.beginRead()) {
			if (getDeploymentsService().hasDeploymentForItemAndPackageVersion(publishedItemId, packageId)) {
				throw ErrorContext.iaef("Cannot delete a %s that is used in a deployment", getPackageType());
			}
		}
		// Step 2: delete file
		DKUFileUtils.forceDelete(publishedPckFile);
	}
	
	protected PublishedPackageInfo getPublishedPackageMandatory_Check_NT(String publishedItemId,  String packageId,  AuthCtx authCtx) throws UnauthorizedException, IOException {
		// Turns a null from the subclass lookup into a NotFoundException.
		PublishedPackageInfo pck = getPublishedPackageOrNull_Check_NT(publishedItemId, packageId, authCtx);
		if (pck == null) {
			throw new NotFoundException(String.format("%s %s does not exist for this published %s %s",getPackageType(), packageId, getType(), publishedItemId));
		}
		return pck;
	}
	
	public List<PublishedPackageInfo> listPublishedPackages_Check_NT(String publishedItemId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		// A missing packages directory yields an empty list, not an error.
		File pckFolder = publishedPackagesDir(publishedItemId);
		List<PublishedPackageInfo> ret = new ArrayList<>();
		if (!pckFolder.isDirectory()) {
			return ret;
		}
		for (File zipFile : pckFolder.listFiles()) {
			String fileName = zipFile.getName();
			// Only .zip files are treated as packages. Removing the subclass prefix and the
			// extension undoes packageFilename, so with a prefix of "p_" the file "p_v3.zip" gives
			// the id "v3". Ids for which the subclass returns null are skipped.
			if (fileName.endsWith(".zip")) {
				// Strip the filename prefix and the .zip extension to get the package id
				String packageId = fileName.replace(packageFilenamePrefix(), "").replace(".zip", "");
				PublishedPackageInfo pkg = getPublishedPackageOrNull_Check_NT(publishedItemId, packageId, authCtx);
				if (pkg != null) {
					ret.add(pkg);
				}
			}
		}
		// Sorts by publishedOn in ascending order, so the oldest package comes first.
		Collections.sort(ret, new Comparator<PublishedPackageInfo>() {
			public int compare(PublishedPackageInfo pp1, PublishedPackageInfo pp2) {
				return Long.compare(pp1.publishedOn, pp2.publishedOn);
			}
		});
		return ret;
	}
	
	protected abstract PublishedPackageInfo getPublishedPackageOrNull_Check_NT(String publishedItemId, String packageId, AuthCtx authCtx) throws UnauthorizedException, IOException;
	
	/**
	 * Checks read permission under its own read transaction, then returns null instead of throwing
	 * when the archive is absent.
	 */
	File getPublishedPackageFileOrNull_Check_NT(String publishedItemId, String packageId, AuthCtx authCtx) throws UnauthorizedException, IOException {
		try(final Transaction t = transactionService.beginRead()) {
			getPublishedItemWithReadPermissionCheck_T(publishedItemId, authCtx);
		}
		File file = publishedPackageFile(publishedItemId, packageId);
		if (!file.exists()) {
			return null;
		}
		return file;
	}
	
	/**
	 * Checks no permission, and isFile means a directory at this path also counts as not found.
	 */
	public File getPublishedPackageFileMandatory(String publishedItemId, String packageId) throws NotFoundException {
		File f = publishedPackageFile(publishedItemId, packageId);
		if (!f.isFile()) {
			throw new NotFoundException("Package " + f + " does not exist");
		}
		return f;
	}
	
	public abstract AbstractPublishedPackageInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(String publishedItemId, String packageId) throws CodedException, IOException;
	
	
	private void checkAdminPermission(PublishedItem item, AuthCtx authCtx) throws UnauthorizedException {
		if (!hasAdminPermission(item, authCtx)) {
			throw new UnauthorizedException("You cannot manage this published " + getType(), getExceptionTypePrefix() + "-action-denied");
		}
	}
	
	/**
	 * Allows only letters, digits, underscore, space and hyphen, so "my api-1" is accepted while
	 * "a.b" and anything containing "/" is rejected. This keeps the id a single directory name.
	 */
	private static void checkIdValidity(String id) {
		if (StringUtils.isBlank(id)) {
			throw ErrorContext.iae("Published item id cannot be empty");
		}
		if (!id.matches("^[A-Za-z0-9_ -]+$")) {
			throw ErrorContext.iaef("Published item id is invalid: %s", id);
		}
	}
	
	// Internals
	
	public abstract String getType();
	
	public abstract String getPackageType();
	
	protected abstract String packageFilenamePrefix();
	
	/**
	 * Resolves to the deployer directory, then the type subdirectory, then the item id. A blank id
	 * fails Preconditions with an IllegalArgumentException.
	 */
	private File publishedItemsDir(String publishedItemId) {
		Preconditions.checkArgument(StringUtils.isNotBlank(publishedItemId), "Published " + getType() + " id is not specified");
		return ApplicationConfigurator.getFile(getPublishedItemsDAO().getDeployerDirectoryString(), getPublishedItemsDAO().getTypeSubdirectoryString(), publishedItemId);
	}
	
	File publishedPackagesDir(final String publishedItemId) {
		// Package archives sit in a "packages" subdirectory of the item's directory, which
		// deleteItem removes along with everything else.
		return ApplicationConfigurator.getFile(publishedItemsDir(publishedItemId), "packages");
	}
	
	private String packageFilename(final String id) {
		// Builds the file name as prefix plus id plus ".zip", which is the exact reverse of the id
		// parsing in listPublishedPackages_Check_NT.
		return packageFilenamePrefix() + id + ".zip";
	}
	
	private File publishedPackageFile_MustNotExist(String publishedItemId, String packageId) {
		File file = publishedPackageFile(publishedItemId, packageId);
		if (file.exists()) {
			throw ErrorContext.iaef("%s %s already exists for this published %s %s", getPackageType(), packageId, getType(), publishedItemId);
		}
		return file;
	}
	
	public File publishedPackageFile(String publishedItemId, String id) {
		// A blank package id is rejected here, before any path is built.
		Preconditions.checkArgument(StringUtils.isNotBlank(id), "Id is not specified");
		return ApplicationConfigurator.getFile(publishedPackagesDir(publishedItemId), packageFilename(id));
	}
	
	
	protected abstract String getExceptionTypePrefix();
	
	protected abstract DKULogger getLogger();
}
