/*
 * Summary of a project whose equality and hash code depend only on projectReference, so two
 * summaries with the same reference but different id, numericId or friendlyName are equal.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class ProjectSummary {
    public String id;
    public long numericId;
    public ProjectReference projectReference;
    public String friendlyName;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ProjectSummary that = (ProjectSummary) o;
        return projectReference != null ? projectReference.equals(that.projectReference) : that.projectReference == null;
    }

    @Override
    public int hashCode() {
        return projectReference != null ? projectReference.hashCode() : 0;
    }

    /**
     * Returns a new summary rather than changing this one, with id and the reference built from
     * the same projectId; numericId stays 0 and friendlyName null.
     */
    public ProjectSummary of(String projectId) {
        ProjectSummary result = new ProjectSummary();
        result.id = projectId;
        result.projectReference = ProjectReference.of(projectId);
        return result;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
