package com.daltetra.dip.security.auth;

import java.util.Set;

/**
 * The users a user source listed for a query, and the filters of the query that the source could
 * not apply.
 */
public class FetchedUsersResponse {
    public final Set<ExternalUser> users;
    public final Set<String> unusedFilters;

    public FetchedUsersResponse(Set<ExternalUser> users, Set<String> unusedFilters) {
        this.users = users;
        this.unusedFilters = unusedFilters;
    }
}
