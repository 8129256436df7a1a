/*
 * Identifies a project by its id alone; equality and hash code both use only projectId and treat
 * two null ids as equal.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class ProjectReference {
    public String projectId;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ProjectReference that = (ProjectReference) o;
        return projectId != null ? projectId.equals(that.projectId) : that.projectId == null;
    }

    @Override
    public int hashCode() {
        return projectId != null ? projectId.hashCode() : 0;
    }

    /**
     * Factory that sets the id and nothing else; toString renders the fields as JSON through Gson.
     */
    public static ProjectReference of(String projectId) {
        ProjectReference result = new ProjectReference();
        result.projectId = projectId;
        return result;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
