/*
 * Pairs a users container with the users it resolves to. build copies the given list, so later
 * changes to the caller's list do not reach the relation, and a null list fails there. Equality
 * and hash cover both fields, with the users compared in order, so the same users in another order
 * make a different relation.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One users container of a sign-off feedback group (a user, a group, a role or an API key) with
 * the users it stands for.
 */
@UIModel
public class SignoffUsersContainerRelation {

    public UsersContainer usersContainer;
    public List<UserUsersContainer> users = new ArrayList<>();

    public static SignoffUsersContainerRelation build(UsersContainer usersContainer, List<UserUsersContainer> users) {
        SignoffUsersContainerRelation relation = new SignoffUsersContainerRelation();
        relation.usersContainer = usersContainer;
        relation.users = new ArrayList<>(users);
        return relation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUsersContainerRelation that = (SignoffUsersContainerRelation) o;
        return Objects.equals(usersContainer, that.usersContainer) && Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersContainer, users);
    }
}
