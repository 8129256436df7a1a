package com.daltetra.dip.security.auth;

import java.util.List;
import java.util.Set;

/**
 * The settings of a source of users (SSO, directory...): whether it is on, how and when the users
 * it knows are provisioned and synchronized, and how their groups map to profiles.
 */
public interface UserSupplierSettings {
    boolean isEnabled();

    boolean isUsersAutoProvisioningAtLoginTimeEnabled();

    boolean isUsersAutoSyncAtLoginTimeEnabled();

    boolean isOnDemandUsersSyncEnabled();

    boolean isOnDemandUsersProvisioningEnabled();

    String getDefaultUserProfile();

    /**
     * Suppliers are tried in increasing order.
     */
    Integer getOrder();

    UserSourceType getUserSourceType();

    List<GroupProfile> getProfileMappings();

    /**
     * Empty when any group is authorized.
     */
    Set<String> getAuthorizedGroups();

    List<UserRemappingRule> getUserRemappingRules();
}
