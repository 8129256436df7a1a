/*
 * Models a users container keyed by role id. accept calls the visitor's overload for this type,
 * and equality and hash both rest on the role id alone, so two containers for one role collapse
 * into one entry in a set.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class RoleUsersContainer extends UsersContainer {
    public static final String TYPE = "role";

    public String roleId;


    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoleUsersContainer)) return false;
        RoleUsersContainer auc = (RoleUsersContainer) o;
        return Objects.equals(roleId, auc.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId);
    }
}
