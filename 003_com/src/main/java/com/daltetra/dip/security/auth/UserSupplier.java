package com.daltetra.dip.security.auth;

import java.util.Collection;

/**
 * A source of users (directory, identity provider...) that users can be provisioned and
 * synchronized from.
 */
public interface UserSupplier {
    UserSupplierSettings getUserSupplierSettings();

    /**
     * The profile of users to whom no group mapping gives one.
     */
    String getDefaultProfile();

    UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException, ServerAuthenticationFailure;

    boolean canSyncOnDemand();

    boolean canFetchUsers();

    Collection<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure;

    boolean canFetchGroups();

    Collection<String> fetchGroups() throws ServerAuthenticationFailure;
}
