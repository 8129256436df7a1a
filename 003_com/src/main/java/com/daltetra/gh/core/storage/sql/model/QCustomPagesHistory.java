/*
 * Describes custom_pages_history to Querydsl SQL. The table has four revision columns,
 * _revision_id, _revision_action_id, _revision_timestamp and _revision_json, at positions 1 to 4.
 * They are followed by copies of the custom_pages columns at positions 5 to 7. The constructors
 * set the schema and table name and then call addMetadata, which binds each path to its column,
 * position, JDBC type and nullability. Only _revision_id forms the primary key, so one
 * custom_page_id can occur in many rows.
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

/**
 * Querydsl query type for the custom_pages_history table.
 */
public class QCustomPagesHistory extends com.querydsl.sql.RelationalPathBase<QCustomPagesHistory> {

    private static final long serialVersionUID = -325808186;

    public static final QCustomPagesHistory customPagesHistory = new QCustomPagesHistory("custom_pages_history");

    /**
     * Long path for a BIGINT column declared not null.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as OffsetDateTime, so values carry a zone offset.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath customPageId = createString("customPageId");

    /**
     * Nullable as in custom_pages, so history rows may hold a null index.
     */
    public final NumberPath<Integer> customPageIndex = createNumber("customPageIndex", Integer.class);

    public final SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);

    /**
     * Keyed only by _revisionId; customPageId is not unique here.
     */
    public final com.querydsl.sql.PrimaryKey<QCustomPagesHistory> customPagesHistoryPkey = createPrimaryKey(_revisionId);

    public QCustomPagesHistory(String variable) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), "public", "custom_pages_history");
        addMetadata();
    }

    /**
     * Lets callers target a history table under another schema or name with the same column
     * layout.
     */
    public QCustomPagesHistory(String variable, String schema, String table) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCustomPagesHistory(String variable, String schema) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), schema, "custom_pages_history");
        addMetadata();
    }

    public QCustomPagesHistory(Path<? extends QCustomPagesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "custom_pages_history");
        addMetadata();
    }

    public QCustomPagesHistory(PathMetadata metadata) {
        super(QCustomPagesHistory.class, metadata, "public", "custom_pages_history");
        addMetadata();
    }

    public void addMetadata() {
        // Positions come from withIndex rather than call order, so _revision_action_id is column 2
        // even though it is registered first. Size 19 is the digit count of the largest BIGINT.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Declares a timestamp of size 35 with six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(customPageId, ColumnMetadata.named("custom_page_id").withIndex(5).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        // The only history column without notNull, matching the nullable index in custom_pages.
        addMetadata(customPageIndex, ColumnMetadata.named("custom_page_index").withIndex(6).ofType(Types.INTEGER).withSize(10));
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(7).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
