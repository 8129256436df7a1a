/*
 * Describes the artifacts SQL table for Querydsl queries: four not-null columns, a primary key on
 * artifact_id, a two-column foreign key to blueprint versions, and inverse foreign keys from the
 * tables whose columns point at artifact_id. Queries can use the static artifacts instance, or
 * build their own alias, schema or table through the constructors. Every constructor ends by
 * calling addMetadata, which attaches column names, positions and SQL types to the path fields.
 * Fields are initialized before the constructor body runs, so they exist by then.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QArtifacts is a Querydsl query type for QArtifacts
 */
public class QArtifacts extends com.querydsl.sql.RelationalPathBase<QArtifacts> {

    private static final long serialVersionUID = -1425755716;

    /**
     * Shared default instance with alias "artifacts" in schema "public".
     */
    public static final QArtifacts artifacts = new QArtifacts("artifacts");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * The JSON column is typed Object here and registered as Types.OTHER, so no specific Java type
     * is fixed for it.
     */
    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final com.querydsl.sql.PrimaryKey<QArtifacts> artifactsPkey = createPrimaryKey(artifactId);

    /**
     * Local columns pair with foreign columns by position: artifactBlueprintId with
     * blueprint_version_blueprint_id, and artifactVersionId with blueprint_version_version_id.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> artifactsArtifactBlueprintIdArtifactVersionIdFkey = createForeignKey(Arrays.asList(artifactBlueprintId, artifactVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * Each inverse key names the column in the other table that refers to artifact_id.
     */
    public final com.querydsl.sql.ForeignKey<QArtifactSubscriptions> _artifactSubscriptionsArtifactSubscriptionArtifactIdFkey = createInvForeignKey(artifactId, "artifact_subscription_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGlobalApiKeyMappings> _globalApiKeyMappingsGlobalApiKeyMappingArtifactIFkey = createInvForeignKey(artifactId, "global_api_key_mapping_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGroupMappings> _groupMappingsGroupMappingArtifactIdFkey = createInvForeignKey(artifactId, "group_mapping_artifact_id");

    /**
     * Reference relationships refer to an artifact twice: once on the "to" side here and once on
     * the "from" side below.
     */
    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifact_fkey1 = createInvForeignKey(artifactId, "reference_relationship_artifact_id_to");

    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifactIFkey = createInvForeignKey(artifactId, "reference_relationship_artifact_id_from");

    public final com.querydsl.sql.ForeignKey<QSignoffs> _signoffsSignoffArtifactIdFkey = createInvForeignKey(artifactId, "signoff_artifact_id");

    public final com.querydsl.sql.ForeignKey<QTimeSeriesRelationships> _timeSeriesRelationshipsTimeSeriesRelationshipArtifaFkey = createInvForeignKey(artifactId, "time_series_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUploadedFileRelationships> _uploadedFileRelationshipsUploadedFileRelationshipArFkey = createInvForeignKey(artifactId, "uploaded_file_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUserMappings> _userMappingsUserMappingArtifactIdFkey = createInvForeignKey(artifactId, "user_mapping_artifact_id");

    /**
     * Uses the default schema "public" and table "artifacts" under the given alias.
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

    /**
     * Takes type and metadata from an existing path, keeping the default schema and table.
     */
    public QArtifacts(Path<? extends QArtifacts> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts");
        addMetadata();
    }

    public QArtifacts(PathMetadata metadata) {
        super(QArtifacts.class, metadata, "public", "artifacts");
        addMetadata();
    }

    /**
     * The index gives each column's position: artifact_id 1, blueprint id 2, version id 3 and JSON
     * 4. The size 2147483647 is Integer.MAX_VALUE, and every column is marked not null.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
