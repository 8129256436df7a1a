/*
 * Immutable GCP project value that satisfies VertexAINamedResource: getId returns id and
 * getFullName returns the full name given to the constructor, kept in the name field; displayName
 * is not marked non-null.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class GCPProject implements VertexAINamedResource {
    public final String displayName;

    public final @NonNull String id;
    public final @NonNull String name;
    public final boolean isDefault;

    public GCPProject(String displayName, @NonNull String id, @NonNull String fullName, boolean isDefault) {
        this.displayName = displayName;
        this.id = id;
        this.name = fullName;
        this.isDefault = isDefault;
    }

    @Override
    public @NonNull String getFullName() {
        return name;
    }

    @Override
    public @NonNull String getId() {
        return id;
    }
}
