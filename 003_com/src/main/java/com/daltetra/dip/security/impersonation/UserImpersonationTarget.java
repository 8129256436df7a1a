/*
 * Holds the Unix and Hadoop user names that an impersonated action should run as. Equality and
 * hashing use both names, so instances can serve as map keys.
 */
package com.daltetra.dip.security.impersonation;

import org.apache.commons.lang.StringUtils;

public class UserImpersonationTarget {
    public String unixUser;
    public String hadoopUser;

    // For Jackson
    public UserImpersonationTarget() {}

    public UserImpersonationTarget(String unixUser, String hadoopUser) {
        this.unixUser = unixUser;
        // A null, empty or whitespace-only Hadoop user falls back to the Unix user. For example,
        // ("alice", " ") gives hadoopUser "alice". The no-argument constructor does not apply this
        // fallback.
        this.hadoopUser = StringUtils.isBlank(hadoopUser) ? unixUser : hadoopUser;
    }

    @Override
    public String toString() {
        return "{unix:" + unixUser + ", hadoop:" + hadoopUser + "}";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields contribute 0, which matches equals treating two null names as equal.
        result = prime * result
                + ((hadoopUser == null) ? 0 : hadoopUser.hashCode());
        result = prime * result + ((unixUser == null) ? 0 : unixUser.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserImpersonationTarget other = (UserImpersonationTarget) obj;
        // StringUtils.equals is null-safe, so a pair of null names compares as equal.
        return StringUtils.equals(unixUser, other.unixUser) &&
            StringUtils.equals(hadoopUser, other.hadoopUser);
    }

}
