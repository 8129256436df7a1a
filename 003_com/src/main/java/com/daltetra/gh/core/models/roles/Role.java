package com.daltetra.gh.core.models.roles;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A role that blueprint role assignments give to users, groups and API keys. It is stored as JSON
 * keyed by id.
 */
@UIModel
public class Role {
    public String id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Role role = (Role) o;
        return Objects.equals(id, role.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
