/*
 * Maps the blueprint_permissions table for Querydsl SQL as a VARCHAR blueprint id and an
 * Object-typed column registered as Types.OTHER. The constructors pick the alias, schema and
 * table. Each of them ends by calling addMetadata, so both paths get their column names,
 * positions, JDBC types and not-null flags.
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
 * QBlueprintPermissions is a Querydsl query type for the blueprint_permissions table.
 */
public class QBlueprintPermissions extends RelationalPathBase<QBlueprintPermissions> {

    private static final long serialVersionUID = 1318791742L;

    /**
     * Default instance aliased by the table name; use another constructor for a second alias in
     * the same query.
     */
    public static final QBlueprintPermissions blueprintPermissions = new QBlueprintPermissions("blueprint_permissions");

    public final StringPath blueprintPermissionsBlueprintId = createString("blueprintPermissionsBlueprintId");

    /**
     * Exposed as Object because the column is Types.OTHER, so Querydsl gives no typed comparison
     * on it.
     */
    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    /**
     * The blueprint id alone is the key, so the table holds at most one row per blueprint id.
     */
    public final PrimaryKey<QBlueprintPermissions> blueprintPermissionsPkey = createPrimaryKey(blueprintPermissionsBlueprintId);

    public QBlueprintPermissions(String variable) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions");
        addMetadata();
    }

    /**
     * Overrides both schema and table name while keeping these column definitions.
     */
    public QBlueprintPermissions(String variable, String schema, String table) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintPermissions(String variable, String schema) {
        super(QBlueprintPermissions.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_permissions");
        addMetadata();
    }

    public QBlueprintPermissions(Path<? extends QBlueprintPermissions> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_permissions");
        addMetadata();
    }

    public QBlueprintPermissions(PathMetadata metadata) {
        super(QBlueprintPermissions.class, metadata, "public", "blueprint_permissions");
        addMetadata();
    }

    /**
     * Column names are snake_case forms of the field names; blueprintPermissionsJson, for example,
     * becomes blueprint_permissions_json at index 2, and both columns are marked notNull.
     */
    public void addMetadata() {
        addMetadata(blueprintPermissionsBlueprintId, ColumnMetadata.named("blueprint_permissions_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
