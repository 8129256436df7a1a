/*
 * Collects the display strings for one field value of an artifact. The caller builds one visitor
 * per value, lets the field definition dispatch to the visit overload that matches its type, and
 * then reads exportFieldValues. Reference and uploaded-file fields look each id up through their
 * service. Plain fields use String.valueOf.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The display values of one field of an artifact: one entry per value of a list field. A
 * referenced artifact and an uploaded file read as "ID: name", as in the attachments section.
 */
class FieldDefinitionExportVisitor extends HierarchicalFieldDefinitionVisitor {
    /**
     * Only ever appended to, never cleared, so a reused visitor would mix in the entries of an
     * earlier field.
     */
    public final List<String> exportFieldValues = new ArrayList<>();

    private final Object fieldValue;
    private final UIArtifact uiArtifact;
    private final IArtifactsService artifactsService;
    private final IUploadedFilesService uploadedFilesService;
    private final AuthCtx authCtx;

    FieldDefinitionExportVisitor(Object fieldValue, UIArtifact uiArtifact, IArtifactsService artifactsService,
                                 IUploadedFilesService uploadedFilesService, AuthCtx authCtx) {
        this.fieldValue = fieldValue;
        this.uiArtifact = uiArtifact;
        this.artifactsService = artifactsService;
        this.uploadedFilesService = uploadedFilesService;
        this.authCtx = authCtx;
    }

    /**
     * A null value gives no entries, a collection is walked as it is, and any other object counts
     * as one value; for example ["a","b"] gives two entries and "x" gives one.
     */
    private Collection<?> values() {
        if (fieldValue == null) return Collections.emptyList();
        return fieldValue instanceof Collection ? (Collection<?>) fieldValue : Collections.singletonList(fieldValue);
    }

    @Override
    public void visit(FieldDefinition fieldDefinition, String fieldId) {
        for (Object value : values()) {
            // String.valueOf means a number 3 reads as "3" and an enum reads as its toString.
            exportFieldValues.add(String.valueOf(value));
        }
    }

    @Override
    public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
        for (Object value : values()) {
            String artifactId = String.valueOf(value);
            // An artifact "a1" named "Model" reads as "a1: Model".
            try {
                exportFieldValues.add(artifactId + ": " + artifactsService.getArtifact(authCtx, artifactId).artifact.name);
            } catch (DKUSecurityException e) {
                // A denied lookup becomes a placeholder entry, and the loop goes on with the
                // remaining ids.
                exportFieldValues.add("Access denied (" + artifactId + ")");
            } catch (IOException e) {
                // The override declares no checked exceptions, so an IOException is wrapped and
                // ends the whole visit.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void visit(UploadedFileFieldDefinition fieldDefinition, String fieldId) {
        for (Object value : values()) {
            String fileId = String.valueOf(value);
            try {
                // A file "f9" named "report.pdf" reads as "f9: report.pdf"; a denied lookup gets
                // the same placeholder as a reference.
                exportFieldValues.add(fileId + ": " + uploadedFilesService.getUploadedFileDesc(authCtx, fileId).name);
            } catch (DKUSecurityException e) {
                exportFieldValues.add("Access denied (" + fileId + ")");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
