/*
 * Maps the time series table for Querydsl SQL queries: an id, a timestamp and a payload, all not
 * null. Unlike the history mappings, its primary key combines id and timestamp, so one series
 * holds many rows told apart by time. For example, id "a" at two distinct timestamps gives two
 * different keys, while a second row with the same id and timestamp repeats an existing key.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QTimeSeries extends com.querydsl.sql.RelationalPathBase<QTimeSeries> {

    private static final long serialVersionUID = -709964247;

    /**
     * Shared instance aliased by the table name; other aliases need new instances.
     */
    public static final QTimeSeries timeSeries = new QTimeSeries("time_series");

    public final StringPath timeSeriesId = createString("timeSeriesId");

    public final SimplePath<Object> timeSeriesJson = createSimple("timeSeriesJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> timeSeriesTimestamp = createDateTime("timeSeriesTimestamp", java.time.OffsetDateTime.class);

    /**
     * Key columns are listed id first, then timestamp, matching their positions 1 and 2.
     */
    public final com.querydsl.sql.PrimaryKey<QTimeSeries> timeSeriesPkey = createPrimaryKey(timeSeriesId, timeSeriesTimestamp);

    public QTimeSeries(String variable) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), "public", "time_series");
        addMetadata();
    }

    public QTimeSeries(String variable, String schema, String table) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeries(String variable, String schema) {
        super(QTimeSeries.class, PathMetadataFactory.forVariable(variable), schema, "time_series");
        addMetadata();
    }

    public QTimeSeries(Path<? extends QTimeSeries> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series");
        addMetadata();
    }

    public QTimeSeries(PathMetadata metadata) {
        super(QTimeSeries.class, metadata, "public", "time_series");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(timeSeriesId, ColumnMetadata.named("time_series_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // The payload is index 3 yet is added before the timestamp at index 2. withIndex, not call
        // order, fixes the column positions.
        addMetadata(timeSeriesJson, ColumnMetadata.named("time_series_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(timeSeriesTimestamp, ColumnMetadata.named("time_series_timestamp").withIndex(2).ofType(Types.TIMESTAMP).withSize(26).withDigits(3).notNull());
    }

}
