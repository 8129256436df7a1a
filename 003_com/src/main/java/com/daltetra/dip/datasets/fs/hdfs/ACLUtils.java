/*
 * Collapses HDFS ACL entries so that each scope, type and name combination keeps a single entry.
 * The entry kept is the one whose permission has the fewest denied bits. acl() is a one-call
 * builder for entries of the kind this dedup compares.
 */
package com.daltetra.dip.datasets.fs.hdfs;

import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsAction;

public class ACLUtils {
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.hdfs.permissions");

    public static AclEntry acl(AclEntryScope scope, AclEntryType type, String name, FsAction perm) {
        return new AclEntry.Builder().setScope(scope).setType(type).setName(name).setPermission(perm).build();
    }

    /**
     * Compares permissions by counting '-' in their symbols. For example, rwx has 0 and r-x has 1,
     * so rwx is stronger. A tie returns false, so r-- and -wx count as equal.
     */
    private static boolean strongerThan(AclEntry a, AclEntry b) {
        int rejectsInA = StringUtils.countMatches(a.getPermission().SYMBOL, "-");
        int rejectsInB = StringUtils.countMatches(b.getPermission().SYMBOL, "-");
        return rejectsInA < rejectsInB;
    }

    /**
     * The list must be mutable, and every entry must carry a permission. On a tie, a later
     * duplicate replaces the earlier one. The rebuilt list follows HashMap order, not input order.
     */
    public static void dedupACLs(List<AclEntry> list) {
        logger.info("Deduping ACLs: " + StringUtils.join(list, ","));
        Map<String, AclEntry> map = new HashMap<>();
        for (AclEntry entry : list) {
            // A default-scope user entry named u1 gets the key "default:USER:u1", and an
            // access-scope one gets "USER:u1". A null name adds the text "null".
            String key = entry.getScope() == AclEntryScope.DEFAULT ? "default:" : "";
            key += entry.getType() != null ? entry.getType() : "";
            key += ":" + entry.getName();
            AclEntry prev = map.get(key);
            if (prev != null && strongerThan(prev, entry))  {
                logger.info(" Removing " + entry + " because " + prev + " is stronger");
            } else {
                map.put(key, entry);
            }
        }
        list.clear();
        list.addAll(map.values());
    }
}
