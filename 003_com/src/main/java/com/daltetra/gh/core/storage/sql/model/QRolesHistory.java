/*
 * Querydsl SQL mapping of the roles history table: four revision columns followed by a role id and
 * a role payload, all six not null. The primary key is the revision id alone, so the same role id
 * can appear in many rows, one per revision. Every constructor binds the paths to a schema and
 * table and then calls addMetadata. Without that call the paths would carry no column names or
 * types.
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

public class QRolesHistory extends com.querydsl.sql.RelationalPathBase<QRolesHistory> {

    private static final long serialVersionUID = -1909694372;

    /**
     * Shared instance aliased by the table name; a self-join needs a second instance under a
     * different variable.
     */
    public static final QRolesHistory rolesHistory = new QRolesHistory("roles_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath roleId = createString("roleId");

    /**
     * The column's JDBC type is OTHER, so the payload is an untyped Object path. Callers convert
     * whatever value the driver returns.
     */
    public final SimplePath<Object> roleJson = createSimple("roleJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QRolesHistory> rolesHistoryPkey = createPrimaryKey(_revisionId);

    public QRolesHistory(String variable) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), "public", "roles_history");
        addMetadata();
    }

    public QRolesHistory(String variable, String schema, String table) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QRolesHistory(String variable, String schema) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), schema, "roles_history");
        addMetadata();
    }

    /**
     * Reuses the given path's type and metadata as its alias, but always maps to schema "public"
     * and the default table.
     */
    public QRolesHistory(Path<? extends QRolesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "roles_history");
        addMetadata();
    }

    public QRolesHistory(PathMetadata metadata) {
        super(QRolesHistory.class, metadata, "public", "roles_history");
        addMetadata();
    }

    public void addMetadata() {
        // Positions come from withIndex rather than call order. For example, _revision_action_id
        // is index 2 and is added first, and the revision payload at 4 follows the timestamp at 3.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(roleId, ColumnMetadata.named("role_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(roleJson, ColumnMetadata.named("role_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
