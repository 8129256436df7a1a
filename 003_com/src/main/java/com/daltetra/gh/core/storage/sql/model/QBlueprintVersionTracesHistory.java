/*
 * Maps the blueprint_version_traces_history table to Querydsl paths: four revision columns
 * followed by the four trace columns of blueprint_version_traces. The primary key covers only
 * _revisionId, and no foreign keys are declared, so joins from this table need explicit
 * conditions. Each constructor passes alias, schema and table to RelationalPathBase and then calls
 * addMetadata. Because field initializers run before that call, every column path is already set
 * when its metadata is attached.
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
 * QBlueprintVersionTracesHistory is a Querydsl query type for QBlueprintVersionTracesHistory
 */
@SuppressWarnings("serial")
public class QBlueprintVersionTracesHistory extends RelationalPathBase<QBlueprintVersionTracesHistory> {

    /**
     * Serialization version of this path type; changing it stops older serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = -621737092;

    /**
     * Shared instance aliased with the table name in schema public; queries that use this table
     * twice need a second instance.
     */
    public static final QBlueprintVersionTracesHistory blueprintVersionTracesHistory = new QBlueprintVersionTracesHistory("blueprint_version_traces_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Object-typed because its column is Types.OTHER, which has no standard JDBC Java mapping.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Read as an OffsetDateTime; its column metadata records 6 fractional-second digits.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionTraceBlueprintId = createString("blueprintVersionTraceBlueprintId");

    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    /**
     * Nullable here, as in the traces table, so revision rows may store no origin version id.
     */
    public final StringPath blueprintVersionTraceOriginVersionId = createString("blueprintVersionTraceOriginVersionId");

    public final StringPath blueprintVersionTraceVersionId = createString("blueprintVersionTraceVersionId");

    /**
     * Keyed by revision id alone, so one blueprint id and version id pair may occur in any number
     * of rows.
     */
    public final PrimaryKey<QBlueprintVersionTracesHistory> blueprintVersionTracesHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintVersionTracesHistory(String variable) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces_history");
        addMetadata();
    }

    /**
     * Retargets the same columns at another schema and table, whose column names must match those
     * in addMetadata.
     */
    public QBlueprintVersionTracesHistory(String variable, String schema, String table) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionTracesHistory(String variable, String schema) {
        super(QBlueprintVersionTracesHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_traces_history");
        addMetadata();
    }

    public QBlueprintVersionTracesHistory(Path<? extends QBlueprintVersionTracesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_traces_history");
        addMetadata();
    }

    public QBlueprintVersionTracesHistory(PathMetadata metadata) {
        super(QBlueprintVersionTracesHistory.class, metadata, "public", "blueprint_version_traces_history");
        addMetadata();
    }

    /**
     * Trace columns sit at the trace table's positions plus four: blueprint id 1 becomes 5,
     * version id 2 becomes 6, origin 3 becomes 7 and JSON 4 becomes 8. All columns but the origin
     * version id are notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionTraceBlueprintId, ColumnMetadata.named("blueprint_version_trace_blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceOriginVersionId, ColumnMetadata.named("blueprint_version_trace_origin_version_id").withIndex(7).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionTraceVersionId, ColumnMetadata.named("blueprint_version_trace_version_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
