/*
 * Describes the time_series_heads table to Querydsl as a text primary key plus a JSON column. Each
 * constructor hands alias, schema and table to RelationalPathBase and then calls addMetadata,
 * which registers the column names, positions and SQL types on the two path fields.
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
 * QTimeSeriesHeads is a Querydsl query type for the time_series_heads table.
 */
public class QTimeSeriesHeads extends RelationalPathBase<QTimeSeriesHeads> {

    private static final long serialVersionUID = 1902598464L;

    /**
     * Default instance with alias time_series_heads in schema public, meant for static import.
     */
    public static final QTimeSeriesHeads timeSeriesHeads = new QTimeSeriesHeads("time_series_heads");

    public final StringPath timeSeriesHeadId = createString("timeSeriesHeadId");

    public final SimplePath<Object> timeSeriesHeadJson = createSimple("timeSeriesHeadJson", Object.class);

    /**
     * Single-column key; it must follow timeSeriesHeadId, since field initializers run in order
     * and an earlier position would see a null path.
     */
    public final PrimaryKey<QTimeSeriesHeads> timeSeriesHeadsPkey = createPrimaryKey(timeSeriesHeadId);

    public QTimeSeriesHeads(String variable) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), "public", "time_series_heads");
        addMetadata();
    }

    /**
     * Lets callers point the same columns at another schema and table name.
     */
    public QTimeSeriesHeads(String variable, String schema, String table) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QTimeSeriesHeads(String variable, String schema) {
        super(QTimeSeriesHeads.class, PathMetadataFactory.forVariable(variable), schema, "time_series_heads");
        addMetadata();
    }

    public QTimeSeriesHeads(Path<? extends QTimeSeriesHeads> path) {
        super(path.getType(), path.getMetadata(), "public", "time_series_heads");
        addMetadata();
    }

    public QTimeSeriesHeads(PathMetadata metadata) {
        super(QTimeSeriesHeads.class, metadata, "public", "time_series_heads");
        addMetadata();
    }

    /**
     * Both columns are NOT NULL; the JSON column uses Types.OTHER with Integer.MAX_VALUE as its
     * size.
     */
    public void addMetadata() {
        addMetadata(timeSeriesHeadId, ColumnMetadata.named("time_series_head_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(timeSeriesHeadJson, ColumnMetadata.named("time_series_head_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
