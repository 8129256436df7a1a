/*
 * Describes one entry of a workspace directory listing, bound to snake_case JSON keys. Equality
 * and hashing use only objectId, while the natural ordering sorts by path, so sorting and equality
 * follow different fields.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class DatabricksWorkspaceDirectoryObject implements Comparable<DatabricksWorkspaceDirectoryObject> {

    @SerializedName("object_type")
    public Type objectType;
    public String path;
    @SerializedName("object_id")
    public String objectId;
    @SerializedName("resource_id")
    public String resourceId;

    public enum Type {
        NOTEBOOK,
        MLFLOW_EXPERIMENT,
        DIRECTORY,
        LIBRARY,
        FILE,
        REPO,
        DASHBOARD
    }

    /**
     * Two objects with the same objectId are equal even if their path or type differs, and two
     * with a null objectId are equal as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DatabricksWorkspaceDirectoryObject that = (DatabricksWorkspaceDirectoryObject) o;
        return Objects.equals(objectId, that.objectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId);
    }

    /**
     * Orders by path through String.compareTo, so both objects must have a non-null path or a
     * NullPointerException is thrown.
     */
    @Override
    public int compareTo(@NonNull DatabricksWorkspaceDirectoryObject o) {
        return this.path.compareTo(o.path);
    }

}
