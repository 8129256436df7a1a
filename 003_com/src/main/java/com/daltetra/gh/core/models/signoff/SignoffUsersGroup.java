/*
 * A feedback group with an id, a title and its users, compared on all three. accept forwards the
 * visitor to each user before the group itself.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named group of users asked for feedback in a signoff configuration.
 */
public class SignoffUsersGroup {
    public String id;
    public String title;
    /**
     * List order matters to equals and hashCode, and it sets the order in which accept visits the
     * users.
     */
    public List<SignoffUser> users = new ArrayList<>();

    /**
     * Visits each user, then this group.
     */
    public void accept(ISignoffConfigurationVisitor visitor) {
        users.forEach(user -> user.accept(visitor));
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUsersGroup that = (SignoffUsersGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, users);
    }
}
