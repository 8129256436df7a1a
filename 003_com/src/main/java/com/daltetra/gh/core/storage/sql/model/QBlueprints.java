/*
 * Describes the blueprints table to Querydsl SQL so that queries can refer to its two columns,
 * blueprint_id and blueprint_json, as typed paths. Each constructor passes a schema and table name
 * to RelationalPathBase and then calls addMetadata. That method binds each path to its SQL column
 * name, position, JDBC type and nullability. The shared instance serves ordinary queries, while
 * the other constructors build extra aliases or point at another schema or table. Key objects
 * describe the primary key on blueprint_id and three foreign keys in other tables that reference
 * it.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * Querydsl query type for the blueprints table.
 */
public class QBlueprints extends com.querydsl.sql.RelationalPathBase<QBlueprints> {

    private static final long serialVersionUID = -695515451;

    /**
     * Shared instance whose variable name "blueprints" is the alias queries use; a second alias
     * for a self-join needs a new instance with another variable.
     */
    public static final QBlueprints blueprints = new QBlueprints("blueprints");

    public final StringPath blueprintId = createString("blueprintId");

    /**
     * Typed Object with JDBC type OTHER, so the path offers no string or number operations and
     * callers handle whatever value the driver returns.
     */
    public final SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QBlueprints> blueprintsPkey = createPrimaryKey(blueprintId);

    /**
     * Inverse keys record columns in other tables that reference blueprintId, so those tables can
     * be joined back to this one.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintPermissions> _blueprintPermissionsBlueprintPermissionsBlueprintIdFkey = createInvForeignKey(blueprintId, "blueprint_permissions_blueprint_id");

    public final com.querydsl.sql.ForeignKey<QBlueprintRoleAssignments> _blueprintRoleAssignmentsBlueprintRoleAssignmentsBlueFkey = createInvForeignKey(blueprintId, "blueprint_role_assignments_blueprint_id");

    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> _blueprintVersionsBlueprintVersionBlueprintIdFkey = createInvForeignKey(blueprintId, "blueprint_version_blueprint_id");

    public QBlueprints(String variable) {
        super(QBlueprints.class, PathMetadataFactory.forVariable(variable), "public", "blueprints");
        // Java runs the field initializers right after super returns, so the paths registered here
        // are already non-null.
        addMetadata();
    }

    public QBlueprints(String variable, String schema, String table) {
        super(QBlueprints.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprints(String variable, String schema) {
        super(QBlueprints.class, PathMetadataFactory.forVariable(variable), schema, "blueprints");
        addMetadata();
    }

    public QBlueprints(Path<? extends QBlueprints> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprints");
        addMetadata();
    }

    public QBlueprints(PathMetadata metadata) {
        super(QBlueprints.class, metadata, "public", "blueprints");
        addMetadata();
    }

    public void addMetadata() {
        // The camelCase property names differ from the underscore column names, and this mapping
        // is what renders blueprintId as blueprint_id in SQL; a size of Integer.MAX_VALUE declares
        // no length limit.
        addMetadata(blueprintId, ColumnMetadata.named("blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(2).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
