/*
 * Describes blueprints_history to Querydsl SQL. The table has four revision columns, _revision_id,
 * _revision_action_id, _revision_timestamp and _revision_json, followed by the same blueprint_id
 * and blueprint_json columns that blueprints has. The constructors fix the schema and table name
 * and then call addMetadata to bind each path to its column. The primary key is _revision_id
 * alone, so the same blueprint_id may appear in many rows, and no foreign keys are declared.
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
 * Querydsl query type for the blueprints_history table.
 */
public class QBlueprintsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintsHistory> {

    private static final long serialVersionUID = -468058609;

    public static final QBlueprintsHistory blueprintsHistory = new QBlueprintsHistory("blueprints_history");

    /**
     * Long paths match the BIGINT columns registered in addMetadata.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * OffsetDateTime carries a zone offset alongside the instant read from the TIMESTAMP column.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintId = createString("blueprintId");

    public final SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    /**
     * Keyed by revision id only, so rows for one blueprint differ by _revisionId.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintsHistory> blueprintsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintsHistory(String variable) {
        super(QBlueprintsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprints_history");
        addMetadata();
    }

    public QBlueprintsHistory(String variable, String schema, String table) {
        super(QBlueprintsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintsHistory(String variable, String schema) {
        super(QBlueprintsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprints_history");
        addMetadata();
    }

    /**
     * Takes type and metadata from the given path but resets schema and table to public and
     * blueprints_history.
     */
    public QBlueprintsHistory(Path<? extends QBlueprintsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprints_history");
        addMetadata();
    }

    public QBlueprintsHistory(PathMetadata metadata) {
        super(QBlueprintsHistory.class, metadata, "public", "blueprints_history");
        addMetadata();
    }

    public void addMetadata() {
        // Column position comes from withIndex, not from the order of these calls: _revision_id is
        // 1, _revision_action_id 2, _revision_timestamp 3, _revision_json 4, blueprint_id 5 and
        // blueprint_json 6. Size 19 is the digit count of the largest BIGINT, 9223372036854775807.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Size 35 with 6 digits declares a timestamp carrying six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintId, ColumnMetadata.named("blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(6).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
