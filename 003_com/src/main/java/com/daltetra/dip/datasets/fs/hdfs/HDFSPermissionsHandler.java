/*
 * Applies HDFS ACLs to the directories of a dataset or managed folder when impersonation is
 * enabled. The constructor reads the object's roots and flags from an HDFSLocatableHandler once,
 * then autowires its services. Each public ACL method returns at once if impersonation is off,
 * takes a named lock built from the object's full name, and gets a non-impersonated FileSystem
 * from the provider, doing nothing if that is null. Gateway ACLs fully replace the ACL of the
 * configured root and, for writable providers, of the directories above it. Data-usability and
 * data-writability ACLs are merged into existing entries through a proxy-user FileSystem for each
 * path's owner, cached in fsCache for this handler's lifetime.
 */
package com.daltetra.dip.datasets.fs.hdfs;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.GroupImpersonationTarget;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.security.UserGroupInformation;
import org.springframework.beans.factory.annotation.Autowired;

public class HDFSPermissionsHandler {
    @Autowired 
    private ProjectsDAO projectsDAO;
    
    /**
     * Resolves project owners and lists all groups, which the admin-group ACL entries come from.
     */
    @Autowired 
    private UsersDAO usersDAO;
    
    /**
     * Its isEnabled() gates every public ACL method; it also maps groups and users to their Hadoop
     * names.
     */
    @Autowired 
    private ImpersonationResolverService impersonationService;
    
    /**
     * Builds an AuthCtx from an owner's login so that owner's Hadoop user can be resolved.
     */
    @Autowired 
    private AuthCtxCreationService authCtxService;

    /**
     * Opens a read transaction for the DAO reads when no transaction is attached to the current
     * thread.
     */
    @Autowired 
    private TransactionService transactionService;

    private final HDFSLocatableHandler handler;
    private final HDFSProvider provider;
    /**
     * Keyed by the Hadoop owner name of a file; each value is a proxy-user FileSystem built once
     * by getFSForUser and reused. Entries are never removed.
     */
    private final Map<String, FileSystem> fsCache = new HashMap<>();
    private final AnyLoc objectLoc;
    /**
     * Top of the path chain whose intermediate directories receive connection-level ACLs.
     */
    private final String connectionRootWithinURIAuthority; 
    /**
     * Directory that receives the gateway ACL and whose contents receive data-usability ACLs.
     */
    private final String configuredRootPathWithinAuthority;
    /**
     * Base of getHDFSPath and the point where the data-writability walk stops.
     */
    private final String effectiveRootPathWithinAuthority;
    /**
     * When true, getHDFSPath ignores its argument and returns the effective root.
     */
    private final boolean singleFile;
    
    
    
    /**
     * All roots and flags are read from the handler once here, so later calls use these values and
     * not fresh ones from the handler.
     */
    public HDFSPermissionsHandler(HDFSLocatableHandler handler) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        this.handler = handler;
        this.provider = handler.getHDFSProvider();
        this.objectLoc = handler.getLoc();
        this.connectionRootWithinURIAuthority = handler.getConnectionRootWithinURIAuthority();
        this.configuredRootPathWithinAuthority = handler.getConfiguredRootPathWithinAuthority();
        this.effectiveRootPathWithinAuthority = handler.getEffectiveRootWithinAuthority();
        this.singleFile = handler.isSingleFile();
        SpringUtils.getInstance().autowire(this);
    }
    
    
    
    /**
     * Wraps the dataset handler in an HDFSLocatableHandler and delegates to the main constructor.
     */
    public HDFSPermissionsHandler(HDFSDatasetHandler handler) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        this(new HDFSLocatableHandler(handler));
    }
    
    /**
     * Same as the dataset constructor, for a managed folder.
     */
    public HDFSPermissionsHandler(ManagedFolderHandler handler) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        this(new HDFSLocatableHandler(handler));
    }
    
   
    
    /**
     * Resolves a path inside the object against the effective root with PathUtils.concatLNT. For a
     * single-file object, getHDFSPath("x") returns the effective root itself, because the whole
     * object is that one file.
     */
    public Path getHDFSPath(String pathInDataset) throws IOException, InterruptedException, DKUSecurityException {
        final String fsPath = singleFile ? effectiveRootPathWithinAuthority : 
            PathUtils.concatLNT(effectiveRootPathWithinAuthority, pathInDataset);        
        logger.info("make HDFS path for pathInDataset=" + pathInDataset + " out=" + fsPath);
        return new Path(fsPath);
    }

    
    
    /**
     * Applies the gateway ACL only if the configured root already exists as a directory; a missing
     * root, or one that is a file, leaves HDFS untouched. Uses the same lock name as the other ACL
     * methods in this class.
     */
    public void setGatewayACLNoCreate(AuthCtx authCtx) throws IOException, InterruptedException, DKUSecurityException {
        if (!impersonationService.isEnabled()) {
            return;
        }
        
        logger.info("Setting gateway ACL (no-create): " + objectLoc.getFullName());
        
        String lockName = "datasets.hdfs.permissions." + objectLoc.getFullName();
        try(AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            
            // A null FileSystem means the provider gives no ACL-synchronization FileSystem, and
            // the whole method becomes a no-op.
            final FileSystem niFS = provider.getFSForAclSynchronizationMode();  // non-impersonated
            if(niFS != null) {
                final Path configuredRootPath = new Path(configuredRootPathWithinAuthority);
                if(niFS.isDirectory(configuredRootPath)) {
                    setGatewayACLOnExistingFolder(authCtx, niFS, configuredRootPath);
                } else {
                    // No directory yet, do nothing        
                }            
            }
        }
    }
    
    
    
    /**
     * Same as setGatewayACLNoCreate, except that a configured root that is not a directory is
     * first created with mkdirs and then receives the gateway ACL.
     */
    public void setGatewayACLCreate(AuthCtx authCtx) throws IOException, InterruptedException, DKUSecurityException {
        if (!impersonationService.isEnabled()) {
            return;
        }
        
        logger.info("Setting gateway ACL (create): " + objectLoc.getFullName());

        String lockName = "datasets.hdfs.permissions." + objectLoc.getFullName();
        try(AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            
            final FileSystem niFS = provider.getFSForAclSynchronizationMode();  // non-impersonated
            if(niFS != null) {
                final Path configuredRootPath = new Path(configuredRootPathWithinAuthority);
                if(niFS.isDirectory(configuredRootPath)) {
                    setGatewayACLOnExistingFolder(authCtx, niFS, configuredRootPath);
                } else {
                    logger.info("Set gateway ACL: mkdir " + configuredRootPath);
                    // A false result from mkdirs is turned into an IOException; the
                    // try-with-resources still releases the named lock.
                    if(!niFS.mkdirs(configuredRootPath)) {
                        throw new IOException("Failed to mkdir " + configuredRootPath);
                    }
                    setGatewayACLOnExistingFolder(authCtx, niFS, configuredRootPath);
                }
            }            
        }
    }

    /* Helpers */
    
    private void setGatewayACLOnExistingFolder(AuthCtx authCtx, final FileSystem niFS, final Path configuredRootPath) throws IOException, DKUSecurityException, InterruptedException {
        // The list can name the same Hadoop group twice, for example a group with WRITE_CONF on
        // the project that is also an admin group, hence the dedup before it is applied.
        List<AclEntry> gatewayACLs = getGatewayACLElements(authCtx);                    
        ACLUtils.dedupACLs(gatewayACLs);

        logger.info("Setting Gateway ACLs  on:" + configuredRootPath + " -> " + StringUtils.join(gatewayACLs, ","));
        // setAcl replaces the whole ACL of the configured root, unlike the modifyAclEntries merge
        // used by the data-usability and data-writability methods. It runs as the non-impersonated
        // user, not as the path owner.
        niFS.setAcl(configuredRootPath, gatewayACLs);
        
        // Only for writable providers do the directories between the connection root and the
        // configured root receive the connection-level ACL. It is recomputed for each path, is not
        // deduplicated, and replaces each directory's ACL.
        if(provider.allowsWrite()) {
            for (final Path hdfsPath : getHDFSPathsBetweenConnectionRootAndDatasetConfiguredRoot()) {
                // and add x for write
                HDFSPermissionsUtils utils = new HDFSPermissionsUtils();
                gatewayACLs = utils.getConnectionLevelACL(authCtx, objectLoc.getProjectKey());
                logger.info("Setting connection-level ACLs on:" + hdfsPath + " -> " + StringUtils.join(gatewayACLs, ","));
                niFS.setAcl(hdfsPath, gatewayACLs);
            }
        }
    }
    

    /**
     * Delegates with this handler's own connection root and configured root.
     */
    public List<Path> getHDFSPathsBetweenConnectionRootAndDatasetConfiguredRoot() throws IOException, InterruptedException, DKUSecurityException {
        return buildHDFSPathsBetweenConnectionRootAndDatasetConfiguredRoot(connectionRootWithinURIAuthority, configuredRootPathWithinAuthority);
    }
    
    /**
     * Example: connection root "/c" and configured root "/c/proj/ds" leave "/proj/ds", which
     * splits into ["proj","ds"]. The last chunk is dropped, so the result is ["/c/proj"]. The
     * connection root and the configured root are never in the list, and a configured root that
     * does not start with the connection root gives an empty list.
     */
    public static List<Path> buildHDFSPathsBetweenConnectionRootAndDatasetConfiguredRoot(
            String connectionRootWithinURIAuthority, String configuredRootPathWithinAuthority) 
            throws IOException, InterruptedException, DKUSecurityException {
        final List<Path> ret = new ArrayList<>();
        Path p = new Path(connectionRootWithinURIAuthority);
        if(configuredRootPathWithinAuthority.startsWith(connectionRootWithinURIAuthority)) {
            final String[] chunks = StringUtils.splitByWholeSeparator(configuredRootPathWithinAuthority.substring(connectionRootWithinURIAuthority.length()), "/");
            logger.info("connectionRoot=" + connectionRootWithinURIAuthority + " configured=" + configuredRootPathWithinAuthority + " chunks=" + StringUtils.join(chunks, "--"));
            // With one chunk or none, the configured root sits directly under the connection root,
            // so there is no intermediate directory.
            if(chunks.length > 1) {
                for(final Object chunk : Arrays.copyOfRange(chunks, 0, chunks.length-1)) {
                    logger.info("Path = " + p + " chunk=" + chunk);
                    p = new Path(p, (String)chunk);
                    ret.add(p);
                }                
            }
        }
        return ret;
    }
    

    /**
     * Builds the gateway list in order: project-derived group and user entries, the DSS login user
     * with rwx, the Impala and Hive service users when set, then the unnamed owner, other and
     * group entries. Duplicates are left for the caller's dedup.
     */
    private List<AclEntry> getGatewayACLElements(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The short name of the process login user is the Hadoop identity DSS runs as;
        // Validate.notNull throws IllegalArgumentException if it is null.
        final String dssUserHadoopName = UserGroupInformation.getLoginUser().getShortUserName();
        Validate.notNull(dssUserHadoopName);
        
        List<AclEntry> acls = getGroupACLEntries();
        
        // X-bit on DSS to be able to create/delete HDFS
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, dssUserHadoopName, FsAction.ALL));
        
        // Cluster settings are chosen for the object's project using the caller's AuthCtx.
        final ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, objectLoc.getProjectKey());
        final HiveSettings hiveSettings = clusterSettings.getHiveSettings();
        final ImpalaSettings impalaSettings = clusterSettings.getImpalaSettings();

        // The Impala user is added only when Impala is enabled and its user name is not blank. The
        // Hive user below needs only a non-blank name.
        if(impalaSettings.enabled) {
            if(!StringUtils.isBlank(impalaSettings.additionalUserToGrantAccessToWhenImpersonating)) {
                acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, impalaSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
            }
        }

        if(!StringUtils.isBlank(hiveSettings.additionalUserToGrantAccessToWhenImpersonating)) {
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, hiveSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
        }

        // full access for the owning user
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, null, FsAction.ALL));

        // remove all access for other and other groups
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.OTHER, null, FsAction.NONE));
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, null, FsAction.NONE));

        return acls;
    }
    
    
    
    private List<AclEntry> getGroupACLEntries() throws IOException, DKUSecurityException {
        // Reuses a transaction already attached to the thread; otherwise opens a read transaction
        // that closes when the entries have been built.
        if (TransactionContext.hasAttachedTransaction()) {
            return getGroupACLEntriesT();
        }
        try (Transaction t = transactionService.beginRead()) {
            return getGroupACLEntriesT();
        }
    }

    /**
     * Must run inside a transaction. Collects entries in stages: project groups with WRITE_CONF
     * get rwx and with READ_CONF r-x, the project owner rwx, dashboard-reader groups r-x, groups
     * and owners of recipient projects r-x, and admin groups rwx.
     */
    private List<AclEntry> getGroupACLEntriesT() throws IOException, DKUSecurityException  {
        List<AclEntry> ret = new ArrayList<>();

        // Precondition: the object's project exists, since sp is used below without a null check.
        final SerializedProject sp = projectsDAO.getOrNullUnsafe(objectLoc.getProjectKey());
        
        // Holds DSS group names, not Hadoop names, that got rwx through WRITE_CONF; later compared
        // with the DSS groups of recipient-project owners.
        final Set<String> fullAccessGroups = Sets.newHashSet();
        
        // groups with write-conf get rwx, groups with read-conf get r-x
        for (SerializedProject.PermissionItem pi : sp.permissions) {
            // Null permission items and items without a group cannot map to a Hadoop group and are
            // skipped.
            if (pi == null || pi.group == null) {
                continue;
            }
            // WRITE_CONF is tested first, so a group that also has READ_CONF gets only the rwx
            // entry from this loop.
            if(PermissionsService.permissionItemIncludes(pi, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                // full access
                final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(pi.group);
                if (itarget == null) {
                    // This is ok: the rule just does not match anything any more
                    logger.warn("No group rule matching '" + pi.group + "'. No ACL set for group.");
                    continue;
                }
                fullAccessGroups.add(pi.group);
                ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.ALL));
                
            } else if(PermissionsService.permissionItemIncludes(pi, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                // limited access
                final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(pi.group);
                if (itarget == null) {
                    // This is ok: the rule just does not match anything any more
                    logger.warn("No group rule matching '" + pi.group + "'. No ACL set for group.");
                    continue;
                }
                ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.READ_EXECUTE));
            }
        }
        
        // owner should get full access permissions
        final UsersDAO.User owner = usersDAO.getOrNullUnsafe(sp.owner);
        // A project owner with no user record gets no entry. Otherwise the owner's impersonated
        // Hadoop user for this project gets rwx.
        if (owner != null) {
            AuthCtx ownerAuthCtx = authCtxService.create(owner.login);
            final UserImpersonationTarget utarget = impersonationService.getTargetUser(sp.projectKey, ownerAuthCtx);
            ret.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, utarget.hadoopUser, FsAction.ALL));
        }
        
        
        // group that can read the dashboards of the current project get r-x
        final SmartObjectRef sor = SmartObjectRef.fromResolved(handler.getObjectType(), objectLoc.getProjectKey(), objectLoc.getId(), objectLoc.getProjectKey());
        // Only when the project's dashboard authorizations grant READ on this exact object,
        // referenced within its own project, do groups with READ_DASHBOARDS get r-x.
        if (sp.dashboardAuthorizations.hasObjectAuthorization(sor, SerializedProject.ReaderAuthorization.Mode.READ)) {
            for (SerializedProject.PermissionItem pi : sp.permissions) {
                if (pi == null || pi.group == null) {
                    continue;
                }
                if (PermissionsService.permissionItemIncludes(pi, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                    final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(pi.group);
                    if (itarget == null) {
                        // This is ok: the rule just does not match anything any more
                        logger.warn("No group rule matching '" + pi.group + "'. No ACL set for group.");
                        continue;
                    }
                    ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.READ_EXECUTE));
                }
            }
        }
        
        
        // recipient projects (exposed datasets / folders) that can read the projects have rx access in the source UIF
        for (ExposedObject ec : sp.exposedObjects.objects) {
            // Exposure entries are matched on local name alone; the object type is not compared
            // and is used only in the warning.
            if (ec.localName.equals(objectLoc.getId())) {
                for (ExposedObject.Rule rule : ec.rules) {
                    final SerializedProject targetProject = projectsDAO.getOrNullUnsafe(rule.targetProject);
                    // An exposure rule that points to a project that no longer exists is logged
                    // and skipped, so the other rules still produce entries.
                    if (targetProject == null) {
                        logger.warnV("Object %s (%s) is exposed to project %s which does not exist - ignoring ACLs",
                                ec.localName, ec.type, rule.targetProject);
                        continue;
                    }
                    
                    for (SerializedProject.PermissionItem pi : targetProject.permissions) {
                        if (pi == null || pi.group == null) {
                            continue;
                        }
                        // In the recipient project, groups holding READ_CONF get r-x on the source
                        // object's directory.
                        if (PermissionsService.permissionItemIncludes(pi, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                            final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(pi.group);
                            if (itarget == null) {
                                // This is ok: the rule just does not match anything any more
                                logger.warn("No group rule matching '" + pi.group + "'. No ACL set for group.");
                                continue;
                            }
                            ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.READ_EXECUTE));
                        }
                    }
                    
                    // owner should get r-x permissions
                    final UsersDAO.User owner1 = usersDAO.getOrNullUnsafe(targetProject.owner);
                    if (owner1 != null) {
                        // Example: if the source project gives WRITE_CONF to "analysts" and the
                        // recipient owner's groups are ["analysts","x"], the intersection is
                        // {"analysts"}, so no user entry is added. Under POSIX ACL rules, a named
                        // user entry is matched before group entries and would cut that owner down
                        // to r-x.
                        final Set<String> userFullAccessGroups = Sets.intersection(fullAccessGroups, Sets.newHashSet(owner1.groups));
                        if (!userFullAccessGroups.isEmpty()) {
                            logger.info("Not restricting user '" + owner1.login + "' to only r-x because it has WRITE_CONF via : " + Joiner.on(", ").join(userFullAccessGroups));
                        } else {
                            AuthCtx ownerAuthCtx = authCtxService.create(owner1.login);
                            // The owner's Hadoop user is resolved against the source project key,
                            // not the recipient project's.
                            final UserImpersonationTarget utarget = impersonationService.getTargetUser(sp.projectKey, ownerAuthCtx);
                            ret.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, utarget.hadoopUser, FsAction.READ_EXECUTE));
                        }
                    }
                    
                    
                    // group that can read the dashboards of the current recipient project get r-x
                    final SmartObjectRef sor1 = SmartObjectRef.fromResolved(handler.getObjectType(), objectLoc.getProjectKey(), objectLoc.getId(), targetProject.projectKey);
                    // The object reference here names the recipient project, so this tests the
                    // recipient's dashboard authorizations for the shared object.
                    if (targetProject.dashboardAuthorizations.hasObjectAuthorization(sor1, SerializedProject.ReaderAuthorization.Mode.READ)) {
                        for (SerializedProject.PermissionItem pi : targetProject.permissions) {
                            if (pi == null || pi.group == null) {
                                continue;
                            }
                            if (PermissionsService.permissionItemIncludes(pi, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                                final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(pi.group);
                                if (itarget == null) {
                                    // This is ok: the rule just does not match anything any more
                                    logger.warn("No group rule matching '" + pi.group + "'. No ACL set for group.");
                                    continue;
                                }
                                ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.READ_EXECUTE));
                            }
                        }
                    }
                }
            }
        }
        
        // administrators get full acces (so that they can delete them)
        for (UsersDAO.Group g : usersDAO.listGroupsUnsafe()) {
            // Every DSS admin group gets rwx, whether or not it appears in the project
            // permissions.
            if (g.isAdmin()) {
                final GroupImpersonationTarget itarget = impersonationService.getHadoopGroupOrNull(g.name);
                if (itarget == null) {
                    // This is ok: the rule just does not match anything any more
                    logger.warn("No group rule matching '" + g.name + "'. No ACL set for group.");
                    continue;
                }
                ret.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, itarget.hadoopGroup, FsAction.ALL));
            }
        }
        
        // May hold the same group or user more than once with different actions;
        // getGatewayACLElements' caller dedups.
        return ret;
    }
    
    /**
     * Merges data-usability ACLs into every descendant of the configured root, but not into the
     * root itself. A root that is not yet a directory leaves HDFS untouched.
     */
    public void setDataUsabilityAndDeletabilityACL(AuthCtx authCtx) throws IOException, InterruptedException, DKUSecurityException {
        if (!impersonationService.isEnabled()) {
            return;
        }
        logger.info("Setting dataset-wide data-usability ACL: " + objectLoc.getFullName());
        
        String lockName = "datasets.hdfs.permissions." + objectLoc.getFullName();
        try(AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            
            final FileSystem niFS = provider.getFSForAclSynchronizationMode();  // non-impersonated
            if(niFS != null) {
                final Path configuredRootPath = new Path(configuredRootPathWithinAuthority);
                if(niFS.isDirectory(configuredRootPath)) {
                    setDataUsabilityAndDeletabilityACLRecursivelyOnChildren(authCtx, niFS, configuredRootPath);
                } else {
                    // No directory yet, do nothing            
                }            
            }
        }
    }
    
    
    
    /**
     * First updates only the immediate children of the configured root, then the partition
     * directory and its whole subtree. Unlike the whole-object variant there is no directory
     * check, so a missing configured root makes listStatus throw.
     */
    public void setDataUsabilityAndDeletabilityACL(AuthCtx authCtx, Partition partition) throws IOException, InterruptedException, DKUSecurityException {
        if (!impersonationService.isEnabled()) {
            return;
        }
        logger.info("Setting partition-wide data-usability ACL: " + objectLoc.getFullName() + "partition=" + partition);
        
        String lockName = "datasets.hdfs.permissions." + objectLoc.getFullName();
        try(AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            
            final FileSystem niFS = provider.getFSForAclSynchronizationMode();  // non-impersonated
            if(niFS != null) {
                // First ensure the dir itself has the proper ACLs
                final Path configuredRootPath = new Path(configuredRootPathWithinAuthority);
                setDataUsabilityAndDeletabilityACLSingleDir(authCtx, niFS, configuredRootPath);
                    
                // Then handle children deep stuff
                final Path partitionPath = getHDFSPath(handler.getPartitionRelPath(partition)); 
                // The partition path comes from the effective root via getHDFSPath, while the
                // first step above used the configured root.
                logger.info("Doing partition-specific set data-usability ACL on " + partitionPath);
                setDataUsabilityAndDeletabilityACLRecursivelyIncludingItself(authCtx, niFS, partitionPath);
            }            
        }
    }
    
    /**
     * Directories get r-x for the owning group and other plus rwx for the DSS user; files get r
     * for group and other plus rw for the DSS user. The Hive user gets rwx on both when the Hive
     * setting asks for it. Entries are merged, not replaced.
     */
    private void setDataUsabilityAndDeletabilityACLSinglePath(AuthCtx authCtx, final FileSystem niFS, FileStatus stat) throws IOException, DKUSecurityException, InterruptedException {
        final String dssUserHadoopName = UserGroupInformation.getLoginUser().getShortUserName();
        Validate.notNull(dssUserHadoopName);

        List<AclEntry> acls = new ArrayList<>();
        // Cluster settings are selected again for every path this method visits.
        final HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, objectLoc.getProjectKey()).getHiveSettings();
        
        final boolean addHiveWriteACL = hiveSettings.addWriteACLOnDataUsabilityACL; 

        if(stat.isDirectory()) {
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, null, FsAction.READ_EXECUTE));
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.OTHER, null, FsAction.READ_EXECUTE));
            // X-bit on DSS to be able to create/delete HDFS
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, dssUserHadoopName, FsAction.ALL));

            if(addHiveWriteACL && !StringUtils.isBlank(hiveSettings.additionalUserToGrantAccessToWhenImpersonating)) {
                acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, hiveSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
            }

        } else {
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, null, FsAction.READ));
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.OTHER, null, FsAction.READ));
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, dssUserHadoopName, FsAction.READ_WRITE));

            if(addHiveWriteACL && !StringUtils.isBlank(hiveSettings.additionalUserToGrantAccessToWhenImpersonating)) {
                acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, hiveSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
            }
        }

        ACLUtils.dedupACLs(acls);
        logger.info("Set data-usability ACL path=" + stat.getPath() + " set ACLs: " + StringUtils.join(acls, ","));
        // The change is made as the path's owner through a proxy-user FileSystem, since HDFS lets
        // only the owner or a superuser change a path's ACL.
        final String owner = stat.getOwner();
        final FileSystem fs = getFSForUser(owner);
        fs.modifyAclEntries(stat.getPath(), acls);
    }

    /**
     * Depth-first: each child receives its ACL before its own children are visited; the path
     * passed in is not modified.
     */
    private void setDataUsabilityAndDeletabilityACLRecursivelyOnChildren(AuthCtx authCtx, final FileSystem niFS, Path path) throws IOException, DKUSecurityException, InterruptedException {
        logger.info("Set data-usability ACL (recursive-on-children) path=" + path);
        for(final FileStatus stat : niFS.listStatus(path)) { 
            setDataUsabilityAndDeletabilityACLSinglePath(authCtx, niFS, stat);
            if(stat.isDirectory()) {
                setDataUsabilityAndDeletabilityACLRecursivelyOnChildren(authCtx, niFS, stat.getPath());
            }
        }
    }
    
    private void setDataUsabilityAndDeletabilityACLRecursivelyIncludingItself(AuthCtx authCtx, final FileSystem niFS, Path path) throws IOException, DKUSecurityException, InterruptedException {
        logger.info("Set data-usability ACL (recursive-including) path=" + path);
        // Does nothing when the path is missing or is a plain file. Otherwise it is the same as
        // updating the path itself and then calling
        // setDataUsabilityAndDeletabilityACLRecursivelyOnChildren on it.
        if(niFS.isDirectory(path)) {
            final FileStatus itselfStat = niFS.getFileStatus(path);
            setDataUsabilityAndDeletabilityACLSinglePath(authCtx, niFS, itselfStat);
            
            for(final FileStatus stat : niFS.listStatus(path)) { 
                setDataUsabilityAndDeletabilityACLSinglePath(authCtx, niFS, stat);
                if(stat.isDirectory()) {
                    setDataUsabilityAndDeletabilityACLRecursivelyOnChildren(authCtx, niFS, stat.getPath());
                }
            }
       } 
    }
    
    /**
     * Visits one level only: the directory's direct children, without descending and without
     * touching the directory itself.
     */
    private void setDataUsabilityAndDeletabilityACLSingleDir(AuthCtx authCtx, final FileSystem niFS, Path path) throws IOException, DKUSecurityException, InterruptedException {
        logger.info("Set data-usability ACL (single-dir) path=" + path);
        for(final FileStatus stat : niFS.listStatus(path)) { 
            setDataUsabilityAndDeletabilityACLSinglePath(authCtx, niFS, stat);
        }
    }
    
    
    
    
    
    /**
     * Walks up from the partition path to the effective root, applying the writability ACL to each
     * parent. Example: root "/r/ds" and partition "/r/ds/a/b" update "/r/ds/a", then "/r/ds", then
     * stop; "/r/ds/a/b" itself is not changed. A partition path equal to the root returns at once
     * with no change.
     */
    public void setDataWritabilityACL(AuthCtx authCtx, final Partition partition) throws Exception {
        if (!impersonationService.isEnabled()) {
            return;
        }
        logger.info("Setting partition-wide data-writability ACL: " + objectLoc.getFullName() + "partition=" + partition);
        
        String lockName = "datasets.hdfs.permissions." + objectLoc.getFullName();
        try(AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            
            final FileSystem niFS = provider.getFSForAclSynchronizationMode();  // non-impersonated
            if(niFS != null) {                
                final Path effectiveRootPath = new Path(effectiveRootPathWithinAuthority);                
                final Path partitionPath = getHDFSPath(handler.getPartitionRelPath(partition));
                
                Path currentPath = partitionPath;
                while(true) {
                    // Paths are compared by their string form, so the partition path must be built
                    // from the same effective-root string as effectiveRootPath.
                    if(currentPath.toString().equals(effectiveRootPath.toString())) {
                        // we have done the current folder. We stop now (if effectiveroot!=config root, just fix effectiveroot)
                        return;
                    }
                    logger.info("Current path= " + currentPath + "  effective=" + effectiveRootPath);
                    
                    currentPath = currentPath.getParent();
                    
                    // The parent is taken before applying, which is why the starting partition
                    // directory itself is never updated.
                    this.setDataWritabilityACLOnFolder(niFS, authCtx, currentPath);

                    // if we just updated the effective root (not only the config name, then we stop)
                    if(currentPath.toString().equals(effectiveRootPath.toString())) {
                        logger.info("Reached and handled configuredRootPath:" + effectiveRootPath + ", stopping");
                        return;
                    }

                    // A parent that no longer starts with the effective root means the walk has
                    // left the object's tree; it stops with an IOException.
                    if(!currentPath.toString().startsWith(effectiveRootPath.toString())) {   // sanity check
                        throw new IOException("Not in dataset anymore ??? currentPath=" + currentPath + " effectiveRootPath=" + effectiveRootPath);
                    }
                }
            }
        }
    }

    
    /**
     * Paths that are not directories are skipped. The caller's impersonated Hadoop user, from
     * authCtx rather than the path owner, gets rwx along with the DSS user and the Impala and Hive
     * service users. The entries are merged as the path's owner.
     */
    private void setDataWritabilityACLOnFolder(final FileSystem niFS, final AuthCtx authCtx, Path path) throws Exception {
        final String dssUserHadoopName = UserGroupInformation.getLoginUser().getShortUserName();
        Validate.notNull(dssUserHadoopName);
        logger.info("Set data-writability ACL folder=" + path);
        // isDirectory is false for a missing path too, so absent parents are skipped rather than
        // failing.
        if(!niFS.isDirectory(path)) {
            logger.info("Path " + path + " is not a directory, bailing out");
            return;
        }
        final FileStatus stat = niFS.getFileStatus(path);

        final UserImpersonationTarget utarget = impersonationService.getTargetUser(objectLoc.getProjectKey(), authCtx);
        
        List<AclEntry> acls = new ArrayList<>();
        
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.GROUP, null, FsAction.READ_EXECUTE));
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.OTHER, null, FsAction.READ_EXECUTE));
        // X-bit on DSS to be able to create/delete HDFS
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, dssUserHadoopName, FsAction.ALL));
        acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, utarget.hadoopUser, FsAction.ALL));

        final ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, objectLoc.getProjectKey());
        final HiveSettings hiveSettings = clusterSettings.getHiveSettings();
        final ImpalaSettings impalaSettings = clusterSettings.getImpalaSettings();
        
        if(impalaSettings.enabled) {
            if(!StringUtils.isBlank(impalaSettings.additionalUserToGrantAccessToWhenImpersonating)) {
                acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, impalaSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
            }
        }
        
        if(!StringUtils.isBlank(hiveSettings.additionalUserToGrantAccessToWhenImpersonating)) {
            acls.add(acl(AclEntryScope.ACCESS, AclEntryType.USER, hiveSettings.additionalUserToGrantAccessToWhenImpersonating, FsAction.ALL));
        }
            
        ACLUtils.dedupACLs(acls);
        logger.info(" --> modify ACL: " + StringUtils.join(acls, ","));
        final String owner = stat.getOwner();
        final FileSystem fs = getFSForUser(owner);
        fs.modifyAclEntries(stat.getPath(), acls);
    }

    /*
     *  Helpers
     */
    
    private AclEntry acl(AclEntryScope accessAclEntryScope, AclEntryType aclEntryType, String ugiName, FsAction action) {
        return ACLUtils.acl(accessAclEntryScope, aclEntryType, ugiName, action);
    }
    
    
    /**
     * On a cache miss, creates a proxy UGI for the user on top of the login user and loads a
     * FileSystem for the handler's root URI and extra configuration. The login user must be
     * allowed by Hadoop to impersonate that user.
     */
    private FileSystem getFSForUser(String user) throws IOException, InterruptedException {
        FileSystem fs = fsCache.get(user);
        if (fs == null) {
            final UserGroupInformation ugi = UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
            fs = HadoopLoader.getFSForUGI(handler.getRootPathUri(), handler.getFSExtraConf(), ugi);            
            fsCache.put(user, fs);
        }
        return fs;
    }
    
    
    

    /**
     * Static, because the static path builder logs through it as well.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.hdfs.permissions");
}
