/*
 * Describes the signoffs_history table to Querydsl, where each row is one revision. A row is keyed
 * by a BIGINT revision id and holds an action id, a timestamp with time zone and a JSON revision
 * column, then a copy of the signoff's artifact id, step id and JSON. Unlike in the signoffs
 * table, the copied columns may be null, while the four revision columns may not. Constructors set
 * alias, schema and table and then call addMetadata.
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
 * Querydsl query type for the signoffs_history table.
 */
public class QSignoffsHistory extends RelationalPathBase<QSignoffsHistory> {

    private static final long serialVersionUID = 1L;

    public static final QSignoffsHistory signoffsHistory = new QSignoffsHistory("signoffs_history");

    /**
     * Primary key of the history table, read as a Long; the signoff's own key pair is not part of
     * the key, so the same pair can occur in many rows.
     */
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    /**
     * Read as OffsetDateTime so the zone offset of the TIMESTAMP_WITH_TIMEZONE column is kept.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final StringPath signoffArtifactId = createString("signoffArtifactId");

    public final StringPath signoffStepId = createString("signoffStepId");

    public final SimplePath<Object> signoffJson = createSimple("signoffJson", Object.class);

    /**
     * Only the revision id forms the key; it must be declared after _revisionId for the path to be
     * set.
     */
    public final PrimaryKey<QSignoffsHistory> signoffsHistoryPkey = createPrimaryKey(_revisionId);

    public QSignoffsHistory(String variable) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), "public", "signoffs_history");
        addMetadata();
    }

    public QSignoffsHistory(String variable, String schema, String table) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffsHistory(String variable, String schema) {
        super(QSignoffsHistory.class, PathMetadataFactory.forVariable(variable), schema, "signoffs_history");
        addMetadata();
    }

    public QSignoffsHistory(Path<? extends QSignoffsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "signoffs_history");
        addMetadata();
    }

    public QSignoffsHistory(PathMetadata metadata) {
        super(QSignoffsHistory.class, metadata, "public", "signoffs_history");
        addMetadata();
    }

    /**
     * Indexes 1 to 7 give the column order, revision columns first; size 19 is the decimal digit
     * count of a BIGINT, and digits 6 sets the fractional-second precision of the timestamp.
     */
    public void addMetadata() {
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP_WITH_TIMEZONE).withSize(35).withDigits(6).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // From here on there is no notNull, so a revision row may lack the signoff fields.
        addMetadata(signoffArtifactId, ColumnMetadata.named("signoff_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffStepId, ColumnMetadata.named("signoff_step_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffJson, ColumnMetadata.named("signoff_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
    }
}
