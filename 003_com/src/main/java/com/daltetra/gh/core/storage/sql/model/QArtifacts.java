/*
 * Querydsl mapping of the public.artifacts table: artifact id, blueprint id, version id and the
 * artifact JSON, all non-null. The artifact id is the primary key. The blueprint and version ids
 * together reference a blueprint version. Eight inverse foreign keys record the tables whose
 * columns point back at artifact_id. The constructors only vary alias, schema and table, and each
 * one registers the same column metadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.util.Arrays;

/**
 * QArtifacts is a Querydsl query type for QArtifacts
 */
public class QArtifacts extends RelationalPathBase<QArtifacts> {

    private static final long serialVersionUID = -1425755716;

    /**
     * Default instance aliased "artifacts", used as the table reference in queries.
     */
    public static final QArtifacts artifacts = new QArtifacts("artifacts");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    /**
     * The artifact id alone identifies an artifact row.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifacts> artifactsPkey = createPrimaryKey(artifactId);

    /**
     * Composite key: the two local columns and the two remote column names are matched by list
     * position, so both lists must keep the same order.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> artifactsArtifactBlueprintIdArtifactVersionIdFkey = createForeignKey(Arrays.asList(artifactBlueprintId, artifactVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * The inverse keys below are references from other tables to artifact_id, each identified by
     * the referencing column's name.
     */
    public final com.querydsl.sql.ForeignKey<QArtifactSignoffs> _artifactSignoffsArtifactSignoffsArtifactIdFkey = createInvForeignKey(artifactId, "artifact_signoffs_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGlobalApiKeyMappings> _globalApiKeyMappingsGlobalApiKeyMappingArtifactIdFkey = createInvForeignKey(artifactId, "global_api_key_mapping_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGroupMappings> _groupMappingsGroupMappingArtifactIdFkey = createInvForeignKey(artifactId, "group_mapping_artifact_id");

    /**
     * Reference relationships point at artifacts twice, through a "to" column and a "from" column,
     * so there are two inverse keys.
     */
    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifactIFkey1 = createInvForeignKey(artifactId, "reference_relationship_artifact_id_to");

    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifactIdFkey = createInvForeignKey(artifactId, "reference_relationship_artifact_id_from");

    public final com.querydsl.sql.ForeignKey<QTimeSeriesRelationships> _timeSeriesRelationshipsTimeSeriesRelationshipArtifacFkey = createInvForeignKey(artifactId, "time_series_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUploadedFileRelationships> _uploadedFileRelationshipsUploadedFileRelationshipArtFkey = createInvForeignKey(artifactId, "uploaded_file_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUserMappings> _userMappingsUserMappingArtifactIdFkey = createInvForeignKey(artifactId, "user_mapping_artifact_id");

    /**
     * Constructors without a schema argument default to "public".
     */
    public QArtifacts(String variable) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), "public", "artifacts");
        addMetadata();
    }

    public QArtifacts(String variable, String schema, String table) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifacts(String variable, String schema) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), schema, "artifacts");
        addMetadata();
    }

    public QArtifacts(Path<? extends QArtifacts> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts");
        addMetadata();
    }

    public QArtifacts(PathMetadata metadata) {
        super(QArtifacts.class, metadata, "public", "artifacts");
        addMetadata();
    }

    /**
     * Positions: id 1, blueprint id 2, version id 3, JSON 4. The JSON column uses Types.OTHER, and
     * a size of Integer.MAX_VALUE marks unbounded text.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
