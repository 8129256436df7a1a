/*
 * A pair of a user login and an artifact id, made by build. Equality and hash cover both fields,
 * and Objects.equals lets either field be null, with two nulls counting as equal.
 */
package com.daltetra.gh.core.models.security.mappings;

import java.util.Objects;

/**
 * Links a user login to the system artifact that stands for it.
 */
public class UserMapping {
    public String userLogin;
    public String artifactId;

    public static UserMapping build(String userLogin, String artifactId) {
        UserMapping mapping = new UserMapping();
        mapping.userLogin = userLogin;
        mapping.artifactId = artifactId;
        return mapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserMapping that = (UserMapping) o;
        return Objects.equals(userLogin, that.userLogin) && Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userLogin, artifactId);
    }
}
