package com.daltetra.gh.core.models.security;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

/**
 * Designates users: one user, a group, the holders of a role or a global API key. The JSON
 * "type" value selects the concrete subclass.
 */
@PolyJSON({
        @Mapping(value = UserUsersContainer.class, type = UserUsersContainer.TYPE),
        @Mapping(value = GroupUsersContainer.class, type = GroupUsersContainer.TYPE),
        @Mapping(value = RoleUsersContainer.class, type = RoleUsersContainer.TYPE),
        @Mapping(value = GlobalAPIKeyUsersContainer.class, type = GlobalAPIKeyUsersContainer.TYPE)
})
public abstract class UsersContainer {
    public abstract void accept(IUsersContainerVisitor usersContainerVisitor);
}
