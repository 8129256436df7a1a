package com.daltetra.dip.security;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * A reference to either a user (by login) or a group (by name): exactly one of the two is set.
 */
@UIModel
public class UserOrGroupRef {
    public @UINullable String user;
    public @UINullable String group;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserOrGroupRef other = (UserOrGroupRef) o;
        return Objects.equals(user, other.user) && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, group);
    }
}
