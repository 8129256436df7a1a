/*
 * Describes the roles table to Querydsl as a text key column and a JSON payload column, with the
 * key as primary key. Every constructor passes alias, schema and table to RelationalPathBase and
 * then calls addMetadata, which binds each path field to its SQL column name, position and type.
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
 * QRoles is a Querydsl query type for the roles table.
 */
public class QRoles extends RelationalPathBase<QRoles> {

    private static final long serialVersionUID = 1995541272L;

    /**
     * Shared instance with alias roles in schema public; RoleRowMapper reads its roleJson path to
     * find the JSON column name.
     */
    public static final QRoles roles = new QRoles("roles");

    public final StringPath roleId = createString("roleId");

    public final SimplePath<Object> roleJson = createSimple("roleJson", Object.class);

    /**
     * Must stay below roleId because field initializers run top to bottom; placed above it, the
     * key would be built from a null path.
     */
    public final PrimaryKey<QRoles> rolesPkey = createPrimaryKey(roleId);

    public QRoles(String variable) {
        super(QRoles.class, PathMetadataFactory.forVariable(variable), "public", "roles");
        addMetadata();
    }

    public QRoles(String variable, String schema, String table) {
        super(QRoles.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QRoles(String variable, String schema) {
        super(QRoles.class, PathMetadataFactory.forVariable(variable), schema, "roles");
        addMetadata();
    }

    public QRoles(Path<? extends QRoles> path) {
        super(path.getType(), path.getMetadata(), "public", "roles");
        addMetadata();
    }

    public QRoles(PathMetadata metadata) {
        super(QRoles.class, metadata, "public", "roles");
        addMetadata();
    }

    /**
     * Runs after the field initializers, so both paths already exist; 2147483647 is
     * Integer.MAX_VALUE, and the JSON column is typed Types.OTHER.
     */
    public void addMetadata() {
        addMetadata(roleId, ColumnMetadata.named("role_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(roleJson, ColumnMetadata.named("role_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
