/*
 * Builds the list of HDFS access ACL entries for a connection-level path, using either the cluster
 * chosen for a project or the global cluster. Each public entry point collects the names of every
 * group known to the users DAO, then resolves the Hadoop login user's short name and the cluster
 * settings. A shared builder turns these into entries. Configured extra Impala and Hive users get
 * read-execute, and each Hadoop group that a known group maps to gets execute. The login user and
 * the owner get full rights, while the owning group and others get none.
 */
package com.daltetra.dip.datasets.fs.hdfs;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.Group;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.GroupImpersonationTarget;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.security.UserGroupInformation;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.dip.datasets.fs.hdfs.ACLUtils.acl;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.hadoop.fs.permission.AclEntryScope.ACCESS;
import static org.apache.hadoop.fs.permission.AclEntryType.GROUP;
import static org.apache.hadoop.fs.permission.AclEntryType.MASK;
import static org.apache.hadoop.fs.permission.AclEntryType.OTHER;
import static org.apache.hadoop.fs.permission.AclEntryType.USER;
import static org.apache.hadoop.fs.permission.FsAction.ALL;
import static org.apache.hadoop.fs.permission.FsAction.EXECUTE;
import static org.apache.hadoop.fs.permission.FsAction.NONE;
import static org.apache.hadoop.fs.permission.FsAction.READ_EXECUTE;

public class HDFSPermissionsUtils {
	
	public HDFSPermissionsUtils() {
		SpringUtils.getInstance().autowire(this);
	}
	
	@Autowired private TransactionService transactionService;
	@Autowired private UsersDAO usersDAO;
	@Autowired private ImpersonationResolverService impersonationService;
	/**
	 * Group names are read inside a transaction: one already attached to the thread is reused,
	 * otherwise a read transaction is opened and closed by try-with-resources before the ACL is
	 * built, so cluster selection and impersonation lookups run after it closes. The HashSet
	 * collapses duplicate names.
	 */
	public List<AclEntry> getConnectionLevelACL(AuthCtx authCtx, String projectKey) throws IOException, InterruptedException, DKUSecurityException {
		Set<String> groupNames = new HashSet<>();
		if (TransactionContext.hasAttachedTransaction()) {
			for(Group g : usersDAO.listGroupsUnsafe()) {
	            groupNames.add(g.name);
	        }
		} else {
			try (Transaction t = transactionService.beginRead()) {
				for(Group g : usersDAO.listGroupsUnsafe()) {
		            groupNames.add(g.name);
		        }
			}
		}
		return getConnectionLevelACL_(authCtx, projectKey, groupNames);
	}
    /**
     * checkNotNull throws NullPointerException if the login user has no short name; the cluster is
     * the one selected for this project.
     */
    private List<AclEntry> getConnectionLevelACL_(AuthCtx authCtx, String projectKey, Set<String> groupNames) throws IOException, InterruptedException, DKUSecurityException {
		String dssUserHadoopName = checkNotNull(UserGroupInformation.getLoginUser().getShortUserName());
		ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
		return getConnectionLevelACLForClusterSettings(groupNames, dssUserHadoopName, clusterSettings);
	}
	
	/**
	 * Same group collection as the project variant, but the ACL is built against the global
	 * cluster selection instead of a project's cluster.
	 */
	public List<AclEntry> getConnectionLevelACL(AuthCtx authCtx) throws IOException, InterruptedException, DKUSecurityException {
		Set<String> groupNames = new HashSet<>();
		if (TransactionContext.hasAttachedTransaction()) {
			for(Group g : usersDAO.listGroupsUnsafe()) {
	            groupNames.add(g.name);
	        }
		} else {
			try (Transaction t = transactionService.beginRead()) {
				for(Group g : usersDAO.listGroupsUnsafe()) {
		            groupNames.add(g.name);
		        }
			}
		}
		return getConnectionLevelACL_(authCtx, groupNames);
	}
    private List<AclEntry> getConnectionLevelACL_(AuthCtx authCtx, Set<String> groupNames) throws IOException, InterruptedException, DKUSecurityException {
		String dssUserHadoopName = checkNotNull(UserGroupInformation.getLoginUser().getShortUserName());
		ClusterSettings clusterSettings = new ClusterSelector().selectGlobal(authCtx);
		return getConnectionLevelACLForClusterSettings(groupNames, dssUserHadoopName, clusterSettings);
	}
	/**
	 * Entry order matters: only the entries added before dedupACLs go through it, and the unnamed
	 * group, other and mask entries are appended afterwards.
	 */
	private List<AclEntry> getConnectionLevelACLForClusterSettings(Set<String> groupNames, String dssUserHadoopName,
			ClusterSettings clusterSettings) throws DKUSecurityException {
		List<AclEntry> acls = new ArrayList<>();
		HiveSettings hiveSettings = clusterSettings.getHiveSettings();
		ImpalaSettings impalaSettings = clusterSettings.getImpalaSettings();
		clusterSettings.getSparkSettings();
		
		// The Impala extra user is granted only when Impala is enabled and the name is not blank
		// (null, empty or whitespace); the Hive extra user below needs only a non-blank name.
		if (impalaSettings.enabled && !StringUtils.isBlank(impalaSettings.additionalUserToGrantAccessToWhenImpersonating)) {
			acls.add(acl(ACCESS, USER, impalaSettings.additionalUserToGrantAccessToWhenImpersonating, READ_EXECUTE));
		}
		
		if (!StringUtils.isBlank(hiveSettings.additionalUserToGrantAccessToWhenImpersonating)) {
			acls.add(acl(ACCESS, USER, hiveSettings.additionalUserToGrantAccessToWhenImpersonating, READ_EXECUTE));
		}
		
		// Groups without a Hadoop mapping (null target) are skipped, and the set merges groups
		// sharing a target: if "analysts" and "data" both map to "hadoop_users", one execute entry
		// results.
		Set<String> impersonatedGroups = new HashSet<>();
		for (String groupName : groupNames) {
			GroupImpersonationTarget groupImpersonationTarget = impersonationService.getHadoopGroupOrNull(groupName);
			if (groupImpersonationTarget != null) {
				impersonatedGroups.add(groupImpersonationTarget.hadoopGroup);
			}

		}

		for (String impersonatedGroup : impersonatedGroups) {
			// Execute alone lets these groups traverse the directory without listing or reading
			// it.
			acls.add(acl(ACCESS, GROUP, impersonatedGroup, EXECUTE));
		}
		
		// Full rights for the Hadoop user the process runs as, then for the unnamed user entry,
		// which in HDFS ACLs stands for the owner.
		acls.add(acl(ACCESS, USER, dssUserHadoopName, ALL));
        acls.add(acl(ACCESS, USER, null, ALL));
        ACLUtils.dedupACLs(acls);
        // The owning group and others get no rights, so access beyond the owner comes only from
        // the named entries above.
        acls.add(acl(ACCESS, GROUP, null, NONE));
        acls.add(acl(ACCESS, OTHER, null, NONE));
        // Under POSIX ACL rules, the mask caps the effective rights of named user and group
        // entries; it is set to full access so each entry keeps the rights it names.
        acls.add(acl(ACCESS, MASK, null, ALL));
        return acls;
	}

}
