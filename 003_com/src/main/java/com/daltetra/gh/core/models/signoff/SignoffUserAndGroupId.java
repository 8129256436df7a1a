package com.daltetra.gh.core.models.signoff;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A user designated by login, and the feedback group through which they take part in a signoff
 * (null when they are not reached through a group).
 */
@UIModel
public class SignoffUserAndGroupId {
    public String userLogin;
    public @Nullable String groupId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffUserAndGroupId that = (SignoffUserAndGroupId) o;
        return Objects.equals(userLogin, that.userLogin) && Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userLogin, groupId);
    }
}
