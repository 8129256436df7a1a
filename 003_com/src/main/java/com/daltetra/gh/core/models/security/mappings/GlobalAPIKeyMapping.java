/*
 * A pair linking a global API key id to an artifact id, filled by build. Equality and hash take
 * both fields, so two mappings of one key to different artifacts are unequal and both stay in a
 * hash set.
 */
package com.daltetra.gh.core.models.security.mappings;

import java.util.Objects;

/**
 * Links a global API key id to the system artifact that stands for it.
 */
public class GlobalAPIKeyMapping {
    public String apiKeyId;
    public String artifactId;

    public static GlobalAPIKeyMapping build(String apiKeyId, String artifactId) {
        GlobalAPIKeyMapping mapping = new GlobalAPIKeyMapping();
        mapping.apiKeyId = apiKeyId;
        mapping.artifactId = artifactId;
        return mapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlobalAPIKeyMapping that = (GlobalAPIKeyMapping) o;
        return Objects.equals(apiKeyId, that.apiKeyId) && Objects.equals(artifactId, that.artifactId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiKeyId, artifactId);
    }
}
