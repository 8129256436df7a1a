/*
 * Querydsl model of the artifact_role_assignments table: one row per artifact, keyed by the
 * artifact id, with the assignments stored as a JSON value. Every constructor ends in addMetadata,
 * so each instance, whether the shared one or an alias, knows the SQL names and types of both
 * columns. The path-based and metadata-based constructors keep the public schema and the fixed
 * table name.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactRoleAssignments is a Querydsl query type for the artifact_role_assignments table.
 */
public class QArtifactRoleAssignments extends RelationalPathBase<QArtifactRoleAssignments> {

    private static final long serialVersionUID = 280004157L;

    /**
     * Default instance whose alias is the table name.
     */
    public static final QArtifactRoleAssignments artifactRoleAssignments = new QArtifactRoleAssignments("artifact_role_assignments");

    public final StringPath artifactRoleAssignmentsArtifactId = createString("artifactRoleAssignmentsArtifactId");

    /**
     * Typed as Object because the column is registered with the OTHER SQL type.
     */
    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    /**
     * Single-column key: at most one assignments row per artifact.
     */
    public final PrimaryKey<QArtifactRoleAssignments> artifactRoleAssignmentsPkey = createPrimaryKey(artifactRoleAssignmentsArtifactId);

    public QArtifactRoleAssignments(String variable) {
        super(QArtifactRoleAssignments.class, PathMetadataFactory.forVariable(variable), "public", "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(String variable, String schema, String table) {
        super(QArtifactRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactRoleAssignments(String variable, String schema) {
        super(QArtifactRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(Path<? extends QArtifactRoleAssignments> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(PathMetadata metadata) {
        super(QArtifactRoleAssignments.class, metadata, "public", "artifact_role_assignments");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(artifactRoleAssignmentsArtifactId, ColumnMetadata.named("artifact_role_assignments_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // Both columns are not null; the size 2147483647, the largest int, marks values with no
        // declared length.
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
