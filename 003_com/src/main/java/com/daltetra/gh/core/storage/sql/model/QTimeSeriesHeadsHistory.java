/*
 * Describes the SQL table time_series_heads_history to Querydsl so that queries against it can be
 * built with typed column paths. Each column is a public path field. addMetadata attaches to each
 * path its SQL column name, position, JDBC type, size and nullability. Every constructor binds the
 * paths to a schema and table name and then calls addMetadata, so any instance, including the
 * shared static one, carries the same column mapping.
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
import java.time.OffsetDateTime;

/**
 * QTimeSeriesHeadsHistory is a Querydsl query type for QTimeSeriesHeadsHistory
 */
public class QTimeSeriesHeadsHistory extends RelationalPathBase<QTimeSeriesHeadsHistory> {

    private static final long serialVersionUID = 172343114;

    /**
     * Shared instance whose query variable is the table name. A query that needs the table twice,
     * such as a self-join, needs a second instance built with another variable.
     */
    public static final QTimeSeriesHeadsHistory timeSeriesHeadsHistory = new QTimeSeriesHeadsHistory("time_series_heads_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * The JSON-holding columns are typed as plain Object paths because their JDBC type is OTHER;
     * nothing here interprets their contents.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", OffsetDateTime.class);

    public final StringPath timeSeriesHeadId = createString("timeSeriesHeadId");

    public final SimplePath<Object> timeSeriesHeadJson = createSimple("timeSeriesHeadJson", Object.class);

    /**
     * The primary key covers _revisionId alone and does not include timeSeriesHeadId.
     */
    public final PrimaryKey<QTimeSeriesHeadsHistory> timeSeriesHeadsHistoryPkey = createPrimaryKey(_revisionId);

    public QTimeSeriesHeadsHistory(String variable) {
        // The schema defaults to public and the table to time_series_heads_history; only the
        // three-argument constructor overrides both.
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_heads_history");
        addMetadata();
    }

    public QTimeSeriesHeadsHistory(String variable, String schema, String table) {
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHeadsHistory(String variable, String schema) {
        super(QTimeSeriesHeadsHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_heads_history");
        addMetadata();
    }

    public QTimeSeriesHeadsHistory(Path<? extends QTimeSeriesHeadsHistory> path) {
        // Takes its Java type from the given path rather than from this class.
        super(path.getType(), path.getMetadata(), "public", "time_series_heads_history");
        addMetadata();
    }

    public QTimeSeriesHeadsHistory(PathMetadata metadata) {
        super(QTimeSeriesHeadsHistory.class, metadata, "public", "time_series_heads_history");
        addMetadata();
    }

    /**
     * withIndex gives each column's position in the table, which differs from the order the fields
     * are declared in: _revision_id is first. Size 19 is the digit count of the largest signed
     * 64-bit value. 2147483647 is Integer.MAX_VALUE, used for the text and JSON columns. The
     * timestamp keeps 6 fractional digits, that is microseconds. Every column is marked notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(timeSeriesHeadId, ColumnMetadata.named("time_series_head_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesHeadJson, ColumnMetadata.named("time_series_head_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
