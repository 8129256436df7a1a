/*
 * Querydsl SQL mapping of the history table for reference relationships. Four revision columns
 * (id, action id, timestamp, revision payload) are followed by a copy of the relationship's
 * source, target and payload, plus two nullable extras. Constructors bind the paths to a schema
 * and table, then addMetadata registers each column. The primary key is the revision id alone, so
 * one relationship can recur across many rows. Unlike the live relationships mapping, this one
 * declares no foreign keys to artifacts, so no join path to QArtifacts is described here.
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

import java.sql.Types;

public class QReferenceRelationshipsHistory extends com.querydsl.sql.RelationalPathBase<QReferenceRelationshipsHistory> {

    private static final long serialVersionUID = -1492433889;

    /**
     * Shared instance aliased by the table name; self-joins need a second instance with its own
     * variable.
     */
    public static final QReferenceRelationshipsHistory referenceRelationshipsHistory = new QReferenceRelationshipsHistory("reference_relationships_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath referenceRelationshipArtifactIdFrom = createString("referenceRelationshipArtifactIdFrom");

    public final StringPath referenceRelationshipArtifactIdTo = createString("referenceRelationshipArtifactIdTo");

    /**
     * On an update that changes the target, the target before the update.
     */
    public final StringPath referenceRelationshipPreviousArtifactIdTo = createString("referenceRelationshipPreviousArtifactIdTo");

    public final SimplePath<Object> referenceRelationshipJson = createSimple("referenceRelationshipJson", Object.class);

    public final SimplePath<Object> referenceRelationshipJsonData = createSimple("referenceRelationshipJsonData", Object.class);

    /**
     * A single-column key, so two rows for the same source and target are told apart only by their
     * revision id.
     */
    public final com.querydsl.sql.PrimaryKey<QReferenceRelationshipsHistory> referenceRelationshipsHistoryPkey = createPrimaryKey(_revisionId);

    public QReferenceRelationshipsHistory(String variable) {
        super(QReferenceRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "reference_relationships_history");
        addMetadata();
    }

    /**
     * The only constructor that can point these column paths at a table with another name. It
     * still registers the same column metadata.
     */
    public QReferenceRelationshipsHistory(String variable, String schema, String table) {
        super(QReferenceRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QReferenceRelationshipsHistory(String variable, String schema) {
        super(QReferenceRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, "reference_relationships_history");
        addMetadata();
    }

    public QReferenceRelationshipsHistory(Path<? extends QReferenceRelationshipsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "reference_relationships_history");
        addMetadata();
    }

    public QReferenceRelationshipsHistory(PathMetadata metadata) {
        super(QReferenceRelationshipsHistory.class, metadata, "public", "reference_relationships_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // Column indexes do not follow field order. The data payload sits at 7, before the main
        // payload at 8, and the previous target comes last at 9. Code that reads results by
        // position must follow these indexes.
        addMetadata(referenceRelationshipArtifactIdFrom, ColumnMetadata.named("reference_relationship_artifact_id_from").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipArtifactIdTo, ColumnMetadata.named("reference_relationship_artifact_id_to").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipJson, ColumnMetadata.named("reference_relationship_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647).notNull());
        // This column and the next lack notNull and are the only nullable columns in this table,
        // so readers must handle null in both.
        addMetadata(referenceRelationshipJsonData, ColumnMetadata.named("reference_relationship_json_data").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(referenceRelationshipPreviousArtifactIdTo, ColumnMetadata.named("reference_relationship_previous_artifact_id_to").withIndex(9).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
