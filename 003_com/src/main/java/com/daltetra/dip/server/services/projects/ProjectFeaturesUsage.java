/*
 * A mutable value holder keyed by project: a project key plus four feature flags, with a copy
 * constructor and value equality over all five fields.
 */
package com.daltetra.dip.server.services.projects;

import java.util.Objects;

/**
 * Which kinds of data and features a project uses, as seen from its datasets: geographic, time,
 * natural-language data, image views.
 */
public class ProjectFeaturesUsage {
    public String projectKey;
    public boolean hasGeoData;
    public boolean hasTimeData;
    public boolean hasNLData;
    public boolean hasImageView;

    /**
     * The flags start false, so a new instance means no feature has been seen yet.
     */
    public ProjectFeaturesUsage(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Copies all five fields; they are a String and booleans, so later changes to other do not
     * reach this copy.
     */
    public ProjectFeaturesUsage(ProjectFeaturesUsage other) {
        this.projectKey = other.projectKey;
        this.hasGeoData = other.hasGeoData;
        this.hasTimeData = other.hasTimeData;
        this.hasNLData = other.hasNLData;
        this.hasImageView = other.hasImageView;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProjectFeaturesUsage)) return false;
        ProjectFeaturesUsage other = (ProjectFeaturesUsage) o;
        // Objects.equals lets two null project keys match, and hashCode hashes the same five
        // fields, so equal objects always hash alike.
        return Objects.equals(projectKey, other.projectKey) && hasGeoData == other.hasGeoData && hasTimeData == other.hasTimeData
                && hasNLData == other.hasNLData && hasImageView == other.hasImageView;
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectKey, hasGeoData, hasTimeData, hasNLData, hasImageView);
    }
}
