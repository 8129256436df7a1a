/*
 * Maps artifacts_with_external_fields_and_attachments for Querydsl SQL: four typed paths over the
 * artifact id, blueprint id, version id and JSON, each bound to its column by addMetadata when a
 * constructor runs. Unlike the other mappings here, it declares no primary or foreign key and
 * marks no column notNull. Code built on this metadata must therefore allow a null in any column
 * and cannot look up a key for this relation.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QArtifactsWithExternalFieldsAndAttachments is a Querydsl query type for QArtifactsWithExternalFieldsAndAttachments
 */
public class QArtifactsWithExternalFieldsAndAttachments extends com.querydsl.sql.RelationalPathBase<QArtifactsWithExternalFieldsAndAttachments> {

    private static final long serialVersionUID = 391764639L;

    /**
     * Shared instance whose alias is the relation's own name.
     */
    public static final QArtifactsWithExternalFieldsAndAttachments artifactsWithExternalFieldsAndAttachments = new QArtifactsWithExternalFieldsAndAttachments("artifacts_with_external_fields_and_attachments");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * Typed as Object, so the driver's value passes through unconverted.
     */
    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public QArtifactsWithExternalFieldsAndAttachments(String variable) {
        super(QArtifactsWithExternalFieldsAndAttachments.class, PathMetadataFactory.forVariable(variable), "public", "artifacts_with_external_fields_and_attachments");
        addMetadata();
    }

    public QArtifactsWithExternalFieldsAndAttachments(String variable, String schema, String table) {
        super(QArtifactsWithExternalFieldsAndAttachments.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactsWithExternalFieldsAndAttachments(String variable, String schema) {
        super(QArtifactsWithExternalFieldsAndAttachments.class, PathMetadataFactory.forVariable(variable), schema, "artifacts_with_external_fields_and_attachments");
        addMetadata();
    }

    /**
     * Reuses the given path's type and metadata, but the schema and table are always public and
     * artifacts_with_external_fields_and_attachments.
     */
    public QArtifactsWithExternalFieldsAndAttachments(Path<? extends QArtifactsWithExternalFieldsAndAttachments> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts_with_external_fields_and_attachments");
        addMetadata();
    }

    public QArtifactsWithExternalFieldsAndAttachments(PathMetadata metadata) {
        super(QArtifactsWithExternalFieldsAndAttachments.class, metadata, "public", "artifacts_with_external_fields_and_attachments");
        addMetadata();
    }

    /**
     * Positions 1 to 4 run artifact_id, artifact_blueprint_id, artifact_version_id, artifact_json,
     * which differs from the field order above. With no notNull call, ColumnMetadata keeps its
     * default and records each column as nullable.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
