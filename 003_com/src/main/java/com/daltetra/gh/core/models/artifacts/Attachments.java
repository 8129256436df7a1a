package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The attachments of an artifact: references to other artifacts (by artifact id) and uploaded
 * files (by uploaded file id).
 */
@UIModel
public class Attachments {
    public List<String> references = new ArrayList<>();
    public List<String> files = new ArrayList<>();

    public void accept(IArtifactVisitor artifactVisitor) {
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Attachments that = (Attachments) o;
        return Objects.equals(references, that.references) && Objects.equals(files, that.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(references, files);
    }
}
