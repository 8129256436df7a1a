/*
 * Pairs a Unix group with the Hadoop group used for impersonation.
 */
package com.daltetra.dip.security.impersonation;

import org.apache.commons.lang.StringUtils;

public class GroupImpersonationTarget {
    public String unixGroup;
    public String hadoopGroup;

    public GroupImpersonationTarget() {
    }

    public GroupImpersonationTarget(String unixGroup, String hadoopGroup) {
        this.unixGroup = unixGroup;
        // A null, empty or whitespace-only Hadoop group falls back to the Unix group.
        this.hadoopGroup = StringUtils.isBlank(hadoopGroup) ? unixGroup : hadoopGroup;
    }
}
