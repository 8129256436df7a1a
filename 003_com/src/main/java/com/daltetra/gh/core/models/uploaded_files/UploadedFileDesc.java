package com.daltetra.gh.core.models.uploaded_files;

import com.daltetra.gh.core.models.relationships.RelationshipEntity;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The description of an uploaded file, stored as JSON beside its data: its id, its file name and
 * the identifier of the user who uploaded it.
 */
@UIModel
public class UploadedFileDesc implements RelationshipEntity {
    public String id;
    public String name;
    public @Nullable String owner;
    /**
     * The MIME type the file is served with.
     */
    public @Nullable String type;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public @Nullable String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadedFileDesc that = (UploadedFileDesc) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(owner, that.owner) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, owner, type);
    }
}
