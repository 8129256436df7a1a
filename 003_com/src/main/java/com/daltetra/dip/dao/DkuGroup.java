package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Set;

/**
 * A group of users, possibly mapped to groups of an external user source.
 */
public interface DkuGroup {
    public String getName();

    public String getDescription();

    /**
     * @return a new set of the names of the external groups mapped to this group, which the
     *         caller may change
     */
    public Set<String> getExternalGroupNames();

    public UserSourceType getUserSourceType();
}
