/*
 * Visits an artifact's field definitions and attachments and turns each stored reference, uploaded
 * file and time-series field value into relationship objects, gathering them into one
 * CollectorResult. Per-field work goes to a field-specific collector built from the artifact id
 * and field id, and each relationship is paired with its field definition. Each visited field of
 * these kinds, and each backreference field, is recorded in transientFieldIds. Attachments yield
 * relationships paired with a null definition, each tagged with its position in its attachment
 * list.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;

import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RelationshipsCollector implements IEnrichedArtifactVisitor {
    private final Artifact artifact;
    /**
     * Accumulates across every visit call on this instance; nothing here clears it.
     */
    public final CollectorResult result;

    public RelationshipsCollector(Artifact artifact) {
        this.result = new CollectorResult();
        this.artifact = artifact;
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        var collector = new ReferencesRelationshipFieldCollector(this.artifact.id, fieldId);
        // The field-specific collector reads the raw value stored under this field id on the
        // artifact.
        collector.visit(artifact.fields.get(fieldId));
        // The definition travels with each relationship so later validation can use it, for
        // example the allowedBlueprints check in ReferenceRelationshipHandler.
        collector.relationships.forEach(relationship -> this.result.references.add(Pair.of(relationship, fieldDefinition)));
        // The field id is recorded even when the field produced no relationships.
        this.result.transientFieldIds.add(fieldId);
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        var collector = new UploadedFilesRelationshipFieldCollector(this.artifact.id, fieldId);
        collector.visit(artifact.fields.get(fieldId));
        collector.relationships.forEach(relationship -> this.result.uploadedFiles.add(Pair.of(relationship, fieldDefinition)));
        this.result.transientFieldIds.add(fieldId);
    }

    @Override
    public void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        var collector = new TimeSeriesRelationshipFieldCollector(this.artifact.id, fieldId);
        collector.visit(artifact.fields.get(fieldId));
        collector.relationships.forEach(relationship -> this.result.timeSeries.add(Pair.of(relationship, fieldDefinition)));
        this.result.transientFieldIds.add(fieldId);
    }

    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        // Backreference fields yield no relationships here; they are only marked as transient.
        this.result.transientFieldIds.add(fieldId);
    }

    @Override
    public void visit(Attachments attachments) {
        if (CollectionUtils.isNotEmpty(attachments.references)) {
            // An index-based loop keeps each entry's original position for the relationship data.
            IntStream.range(0, attachments.references.size()).forEach(i -> {
                String fieldValue = attachments.references.get(i);
                // Blank entries are skipped without shifting indexes, so references ["a", "", "b"]
                // give relationships with indexes 0 and 2.
                if (StringUtils.isBlank(fieldValue)) {
                    return;
                }

                var relationshipData = new AttachmentRelationshipData();
                relationshipData.index = i;

                var referenceRelationship = new ReferenceRelationship();
                referenceRelationship.artifactIdFrom = artifact.id;
                referenceRelationship.artifactIdTo = fieldValue;
                referenceRelationship.relationshipData = relationshipData;

                // A null definition means ReferenceRelationshipHandler checks only that the target
                // exists and skips any allowedBlueprints check.
                this.result.references.add(Pair.of(referenceRelationship, null));
            });
        }
        if (CollectionUtils.isNotEmpty(attachments.files)) {
            IntStream.range(0, attachments.files.size()).forEach(i -> {
                String fieldValue = attachments.files.get(i);
                if (StringUtils.isBlank(fieldValue)) {
                    return;
                }

                var relationshipData = new AttachmentRelationshipData();
                relationshipData.index = i;

                var uploadedFileRelationship = new UploadedFileRelationship();
                // Uploaded file relationships link the artifact to a file id through their own
                // pair of fields, not the from/to fields used for references.
                uploadedFileRelationship.artifactId = artifact.id;
                uploadedFileRelationship.uploadedFileId = fieldValue;
                uploadedFileRelationship.relationshipData = relationshipData;

                // The definition is null here as well; uploaded file validation checks only
                // uniqueness and does not read it.
                this.result.uploadedFiles.add(Pair.of(uploadedFileRelationship, null));
            });
        }
    }


}
