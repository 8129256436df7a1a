/*
 * Models a users container identified by group name. It hands itself to a visitor and is equal to
 * another group container only on the name, and hashCode is built from that same single field.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class GroupUsersContainer extends UsersContainer {
    public static final String TYPE = "group";

    public String groupName;


    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupUsersContainer)) return false;
        GroupUsersContainer guc = (GroupUsersContainer) o;
        // Objects.equals treats two null group names as equal.
        return Objects.equals(groupName, guc.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName);
    }
}
