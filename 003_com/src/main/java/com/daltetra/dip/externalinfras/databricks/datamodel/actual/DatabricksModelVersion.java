/*
 * Identifies a model by name and version. It can be matched field by field against a registered
 * model version or rendered as name-version.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel.actual;

import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;

import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * A Databricks (Unity) model reference (as a model + a version)
 */
public class DatabricksModelVersion {

    public @NonNull String name;
    public @NonNull String version;

    public DatabricksModelVersion(@NonNull String name, @NonNull String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Matches only when both name and version are equal under Objects.equals; if either field
     * differs, the result is false.
     */
    public boolean equalsToRegisteredModelVersion(@NonNull DatabricksRegisteredModelVersion registeredModelVersion) {
        return Objects.equals(registeredModelVersion.name, this.name)
                && Objects.equals(registeredModelVersion.version, this.version);
    }

    @Override
    public String toString() {
        // Joins the two parts with a hyphen, so name churn and version 3 give churn-3.
        return String.format("%s-%s", name, version);
    }
}
