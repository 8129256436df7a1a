/*
 * Wraps a users container with who added it, when, and an optional delegated flag. accept visits
 * the container before the user itself. updateAddedBy stamps addedOn with the current time on
 * every call, even when addedBy is null.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class SignoffUser {

    public @Nullable String addedBy;
    public @Nullable String addedOn;
    /**
     * Boxed Boolean, so it can be null as well as true or false, and equals tells all three apart.
     */
    public @Nullable Boolean delegated;
    public UsersContainer usersContainer;

    public void accept(ISignoffConfigurationVisitor visitor) {
        usersContainer.accept(visitor);
        visitor.visit(this);
    }

    public void updateAddedBy(@Nullable String addedBy) {
        this.addedBy = addedBy;
        this.addedOn = DateUtils.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUser that = (SignoffUser) o;
        return Objects.equals(addedBy, that.addedBy) &&
            Objects.equals(addedOn, that.addedOn) &&
            Objects.equals(delegated, that.delegated) &&
            Objects.equals(usersContainer, that.usersContainer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addedBy, addedOn, delegated, usersContainer);
    }
}
