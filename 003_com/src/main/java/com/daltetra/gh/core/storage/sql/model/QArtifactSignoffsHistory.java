/*
 * Querydsl mapping of public.artifact_signoffs_history, which stores signoff snapshots. Each row
 * carries revision columns (id, action id, timestamp, revision JSON) plus a copy of the signoff's
 * artifact id and JSON. Only the revision id is a key, and no foreign key is declared, so an
 * artifact can have any number of history rows. The constructors only vary alias, schema and
 * table, and each one registers the same column metadata.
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
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactSignoffsHistory is a Querydsl query type for QArtifactSignoffsHistory
 */
public class QArtifactSignoffsHistory extends RelationalPathBase<QArtifactSignoffsHistory> {

    private static final long serialVersionUID = -1350270308;

    /**
     * Default instance named after the table, used as the table reference in queries.
     */
    public static final QArtifactSignoffsHistory artifactSignoffsHistory = new QArtifactSignoffsHistory("artifact_signoffs_history");

    /**
     * Action id that a revision belongs to, stored as a plain column with no declared foreign key.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Timestamp with offset, mapped to java.time.OffsetDateTime.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    /**
     * Copied signoff columns, mirroring the names and types of the live signoff table.
     */
    public final StringPath artifactSignoffsArtifactId = createString("artifactSignoffsArtifactId");

    public final SimplePath<Object> artifactSignoffsJson = createSimple("artifactSignoffsJson", Object.class);

    /**
     * The key is the revision id alone, so repeated snapshots of one artifact id do not conflict.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactSignoffsHistory> artifactSignoffsHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * Constructors without a schema argument default to "public".
     */
    public QArtifactSignoffsHistory(String variable) {
        super(QArtifactSignoffsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_signoffs_history");
        addMetadata();
    }

    public QArtifactSignoffsHistory(String variable, String schema, String table) {
        super(QArtifactSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactSignoffsHistory(String variable, String schema) {
        super(QArtifactSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifact_signoffs_history");
        addMetadata();
    }

    public QArtifactSignoffsHistory(Path<? extends QArtifactSignoffsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_signoffs_history");
        addMetadata();
    }

    public QArtifactSignoffsHistory(PathMetadata metadata) {
        super(QArtifactSignoffsHistory.class, metadata, "public", "artifact_signoffs_history");
        addMetadata();
    }

    /**
     * withIndex gives the column positions (revision id 1, action id 2, timestamp 3, revision JSON
     * 4, artifact id 5, signoff JSON 6), which differ from the order of the calls here.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Digits 6 records six fractional-second digits, that is, microsecond precision.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(artifactSignoffsArtifactId, ColumnMetadata.named("artifact_signoffs_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactSignoffsJson, ColumnMetadata.named("artifact_signoffs_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
