/*
 * Carries a group id and its user relations. build copies a non-null relations list into a new
 * ArrayList, so later changes to the caller's list do not reach this object; a null list leaves
 * the empty default.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class SignoffUsersGroupDetails {

    public String id;
    public List<SignoffUsersContainerRelation> usersRelations = new ArrayList<>();

    public static SignoffUsersGroupDetails build(String id, @Nullable List<SignoffUsersContainerRelation> usersRelations) {
        SignoffUsersGroupDetails signoffUsersGroupDetails = new SignoffUsersGroupDetails();
        signoffUsersGroupDetails.id = id;
        // The copy is shallow: the relation objects themselves are shared with the caller.
        if (usersRelations != null) {
            signoffUsersGroupDetails.usersRelations = new ArrayList<>(usersRelations);
        }
        return signoffUsersGroupDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUsersGroupDetails that = (SignoffUsersGroupDetails) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(usersRelations, that.usersRelations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, usersRelations);
    }
}
