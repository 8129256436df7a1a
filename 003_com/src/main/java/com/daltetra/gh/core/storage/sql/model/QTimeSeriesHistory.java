/*
 * Querydsl SQL mapping of the time series history table: four revision columns followed by a copy
 * of a series entry's id, timestamp and payload. The primary key is the revision id alone rather
 * than id plus timestamp as in the live table. The same series entry can therefore appear in
 * several rows, one per revision. The copied payload is the only nullable column. Constructors
 * bind the paths to a schema and table and then register column metadata through addMetadata.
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

public class QTimeSeriesHistory extends com.querydsl.sql.RelationalPathBase<QTimeSeriesHistory> {

    private static final long serialVersionUID = 2050367019;

    /**
     * Shared instance aliased by the table name; a self-join needs a second instance.
     */
    public static final QTimeSeriesHistory timeSeriesHistory = new QTimeSeriesHistory("time_series_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath timeSeriesId = createString("timeSeriesId");

    public final SimplePath<Object> timeSeriesJson = createSimple("timeSeriesJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> timeSeriesTimestamp = createDateTime("timeSeriesTimestamp", java.time.OffsetDateTime.class);

    /**
     * The revision id alone identifies a row. To find every revision of one entry, filter on
     * timeSeriesId and timeSeriesTimestamp together.
     */
    public final com.querydsl.sql.PrimaryKey<QTimeSeriesHistory> timeSeriesHistoryPkey = createPrimaryKey(_revisionId);

    public QTimeSeriesHistory(String variable) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(String variable, String schema, String table) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHistory(String variable, String schema) {
        super(QTimeSeriesHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(Path<? extends QTimeSeriesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series_history");
        addMetadata();
    }

    public QTimeSeriesHistory(PathMetadata metadata) {
        super(QTimeSeriesHistory.class, metadata, "public", "time_series_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(timeSeriesId, ColumnMetadata.named("time_series_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // Unlike time_series_json in the live table, this column has no notNull, so readers must
        // allow a null payload.
        addMetadata(timeSeriesJson, ColumnMetadata.named("time_series_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
        // Same size 26 and three fractional digits as the live table's timestamp. The revision
        // timestamp in this row uses size 35 with six digits, so the two timestamp columns are
        // declared with different precision.
        addMetadata(timeSeriesTimestamp, ColumnMetadata.named("time_series_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(26).withDigits(3).notNull());
    }

}
