/*
 * Querydsl model of artifact_role_assignments_history. Each row is one revision, keyed by its own
 * revision id, and carries the acting history action id, a timestamp with time zone, the revision
 * JSON, and a copy of the artifact id and assignments JSON. The four revision columns are not
 * null, while the two entity columns may be null. Every constructor calls addMetadata, so the
 * column names and types are registered on any alias.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Querydsl query type for the artifact_role_assignments_history table.
 */
public class QArtifactRoleAssignmentsHistory extends RelationalPathBase<QArtifactRoleAssignmentsHistory> {

    private static final long serialVersionUID = 1L;

    public static final QArtifactRoleAssignmentsHistory artifactRoleAssignmentsHistory = new QArtifactRoleAssignmentsHistory("artifact_role_assignments_history");

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * The id of the history action that made this revision.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    /**
     * Revision metadata as JSON, separate from the entity JSON held in
     * artifactRoleAssignmentsJson.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final StringPath artifactRoleAssignmentsArtifactId = createString("artifactRoleAssignmentsArtifactId");

    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    /**
     * The key is the revision id alone, so one artifact can have any number of history rows.
     */
    public final PrimaryKey<QArtifactRoleAssignmentsHistory> artifactRoleAssignmentsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactRoleAssignmentsHistory(String variable) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * Lets the same columns be used against another schema and table name.
     */
    public QArtifactRoleAssignmentsHistory(String variable, String schema, String table) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactRoleAssignmentsHistory(String variable, String schema) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * Builds an alias from an existing path while keeping the public schema and the default table
     * name.
     */
    public QArtifactRoleAssignmentsHistory(Path<? extends QArtifactRoleAssignmentsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_role_assignments_history");
        addMetadata();
    }

    public QArtifactRoleAssignmentsHistory(PathMetadata metadata) {
        super(QArtifactRoleAssignmentsHistory.class, metadata, "public", "artifact_role_assignments_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        // Stored with time zone and six fractional digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP_WITH_TIMEZONE).withSize(35).withDigits(6).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The entity columns have no not-null flag, so a revision row may carry null for the
        // artifact id or the JSON.
        addMetadata(artifactRoleAssignmentsArtifactId, ColumnMetadata.named("artifact_role_assignments_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
    }
}
