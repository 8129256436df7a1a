/*
 * Maps the blueprint_version_traces table to Querydsl paths: four columns, a primary key over
 * blueprint id and version id, and two foreign keys into QBlueprintVersions. Field initializers
 * build the paths and then the keys that reuse them. Java forbids initializers from reading fields
 * declared further down, so the key fields must stay below the column fields. Each constructor
 * passes alias, schema and table to RelationalPathBase, then calls addMetadata to record each
 * column's name, position, JDBC type, size and nullability.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionTraces is a Querydsl query type for QBlueprintVersionTraces
 */
@SuppressWarnings("serial")
public class QBlueprintVersionTraces extends RelationalPathBase<QBlueprintVersionTraces> {

    private static final long serialVersionUID = -148452872;

    /**
     * Shared instance aliased with the table name in schema public; self-joins need a second
     * instance with another variable.
     */
    public static final QBlueprintVersionTraces blueprintVersionTraces = new QBlueprintVersionTraces("blueprint_version_traces");

    public final StringPath blueprintVersionTraceBlueprintId = createString("blueprintVersionTraceBlueprintId");

    /**
     * Object-typed because its column is Types.OTHER, which has no standard JDBC Java mapping.
     */
    public final SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath blueprintVersionTraceOriginVersionId = createString("blueprintVersionTraceOriginVersionId");

    public final StringPath blueprintVersionTraceVersionId = createString("blueprintVersionTraceVersionId");

    /**
     * Allows at most one row for each blueprint id and version id pair.
     */
    public final PrimaryKey<QBlueprintVersionTraces> blueprintVersionTracesPkey = createPrimaryKey(blueprintVersionTraceBlueprintId, blueprintVersionTraceVersionId);

    /**
     * The two lists pair up by position: blueprintVersionTraceBlueprintId matches
     * blueprint_version_blueprint_id, and the origin version id matches
     * blueprint_version_version_id.
     */
    public final ForeignKey<QBlueprintVersions> blueprintVersionTracesBlueprintVersionTraceBlueprinFkey1 = createForeignKey(java.util.Arrays.asList(blueprintVersionTraceBlueprintId, blueprintVersionTraceOriginVersionId), java.util.Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * Same target table as the key above, but through the row's own version id. Its columns equal
     * the primary key, so each QBlueprintVersions row has at most one trace row here.
     */
    public final ForeignKey<QBlueprintVersions> blueprintVersionTracesBlueprintVersionTraceBlueprintFkey = createForeignKey(java.util.Arrays.asList(blueprintVersionTraceBlueprintId, blueprintVersionTraceVersionId), java.util.Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    public QBlueprintVersionTraces(String variable) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_traces");
        addMetadata();
    }

    public QBlueprintVersionTraces(String variable, String schema, String table) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionTraces(String variable, String schema) {
        super(QBlueprintVersionTraces.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_traces");
        addMetadata();
    }

    /**
     * Reuses an existing path's type and metadata, so the new instance shares that path's alias.
     */
    public QBlueprintVersionTraces(Path<? extends QBlueprintVersionTraces> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_traces");
        addMetadata();
    }

    public QBlueprintVersionTraces(PathMetadata metadata) {
        super(QBlueprintVersionTraces.class, metadata, "public", "blueprint_version_traces");
        addMetadata();
    }

    /**
     * The origin version id, at position 3, is the only column without notNull, so reads of it may
     * return null.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionTraceBlueprintId, ColumnMetadata.named("blueprint_version_trace_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceOriginVersionId, ColumnMetadata.named("blueprint_version_trace_origin_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionTraceVersionId, ColumnMetadata.named("blueprint_version_trace_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
