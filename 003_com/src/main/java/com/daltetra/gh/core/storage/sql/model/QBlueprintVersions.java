/*
 * Maps the blueprint_versions table to Querydsl paths: a blueprint id, a version id and a JSON
 * column, with a primary key over the two ids. One outgoing foreign key ties the blueprint id to
 * QBlueprints. Four inverse keys describe tables whose columns reference this key: QArtifacts,
 * QBlueprintVersionSignoffConfigurations, and QBlueprintVersionTraces twice. Each constructor
 * passes alias, schema and table to RelationalPathBase and then calls addMetadata, after the field
 * initializers have built the paths and keys.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersions is a Querydsl query type for QBlueprintVersions
 */
@SuppressWarnings("serial")
public class QBlueprintVersions extends RelationalPathBase<QBlueprintVersions> {

    private static final long serialVersionUID = 755186729;

    /**
     * Shared instance aliased with the table name in schema public; self-joins need a second
     * instance with another variable.
     */
    public static final QBlueprintVersions blueprintVersions = new QBlueprintVersions("blueprint_versions");

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    /**
     * Object-typed because its column is Types.OTHER, which has no standard JDBC Java mapping.
     */
    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    /**
     * The same version id may recur under different blueprint ids, since only the pair must be
     * unique.
     */
    public final PrimaryKey<QBlueprintVersions> blueprintVersionsPkey = createPrimaryKey(blueprintVersionBlueprintId, blueprintVersionVersionId);

    /**
     * A single-column key: blueprintVersionBlueprintId must match blueprint_id in QBlueprints.
     */
    public final ForeignKey<QBlueprints> blueprintVersionsBlueprintVersionBlueprintIdFkey = createForeignKey(blueprintVersionBlueprintId, "blueprint_id");

    /**
     * createInvForeignKey records a key defined on QArtifacts that points here. The lists pair by
     * position, so artifact_blueprint_id matches the blueprint id and artifact_version_id matches
     * the version id.
     */
    public final ForeignKey<QArtifacts> _artifactsArtifactBlueprintIdArtifactVersionIdFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("artifact_blueprint_id", "artifact_version_id"));

    public final ForeignKey<QBlueprintVersionSignoffConfigurations> _blueprintVersionSignoffConBlueprintVersionSignoffCoFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_signoff_configurations_blueprint_id", "blueprint_version_signoff_configurations_version_id"));

    /**
     * Mirror of the QBlueprintVersionTraces key through its origin version id, which may be null
     * in that table.
     */
    public final ForeignKey<QBlueprintVersionTraces> _blueprintVersionTracesBlueprintVersionTraceBlueprinFkey1 = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_trace_blueprint_id", "blueprint_version_trace_origin_version_id"));

    /**
     * Mirror of the QBlueprintVersionTraces key through its own version id, the same columns as
     * that table's primary key.
     */
    public final ForeignKey<QBlueprintVersionTraces> _blueprintVersionTracesBlueprintVersionTraceBlueprintFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_trace_blueprint_id", "blueprint_version_trace_version_id"));

    public QBlueprintVersions(String variable) {
        super(QBlueprintVersions.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_versions");
        addMetadata();
    }

    public QBlueprintVersions(String variable, String schema, String table) {
        super(QBlueprintVersions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersions(String variable, String schema) {
        super(QBlueprintVersions.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_versions");
        addMetadata();
    }

    public QBlueprintVersions(Path<? extends QBlueprintVersions> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_versions");
        addMetadata();
    }

    public QBlueprintVersions(PathMetadata metadata) {
        super(QBlueprintVersions.class, metadata, "public", "blueprint_versions");
        addMetadata();
    }

    /**
     * All three columns are notNull. Size 2147483647 is Integer.MAX_VALUE, recorded for columns
     * with no declared length.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
