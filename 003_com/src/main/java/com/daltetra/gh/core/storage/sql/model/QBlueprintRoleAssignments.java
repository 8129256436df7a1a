/*
 * Maps blueprint_role_assignments for Querydsl SQL: rows keyed by
 * blueprint_role_assignments_blueprint_id, each carrying one JSON column. The same column is
 * declared as a foreign key to the blueprint_id column of the table mapped by QBlueprints, which
 * ties each row to a blueprint. Constructors set the alias, schema and table, and addMetadata then
 * binds both paths to non-null columns.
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
 * QBlueprintRoleAssignments is a Querydsl query type for QBlueprintRoleAssignments
 */
public class QBlueprintRoleAssignments extends com.querydsl.sql.RelationalPathBase<QBlueprintRoleAssignments> {

    private static final long serialVersionUID = -98616414L;

    public static final QBlueprintRoleAssignments blueprintRoleAssignments = new QBlueprintRoleAssignments("blueprint_role_assignments");

    public final StringPath blueprintRoleAssignmentsBlueprintId = createString("blueprintRoleAssignmentsBlueprintId");

    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    /**
     * Single-column key, so each blueprint id occurs at most once here; in the history mapping, by
     * contrast, the revision id is the key and a blueprint id can repeat.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintRoleAssignments> blueprintRoleAssignmentsPkey = createPrimaryKey(blueprintRoleAssignmentsBlueprintId);

    /**
     * The referenced column is named by the string blueprint_id in the table mapped by
     * QBlueprints. This key is declared after the id path, so it is not built from null.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprints> blueprintRoleAssignmentsBlueprintRoleAssignmentsBlueFkey = createForeignKey(blueprintRoleAssignmentsBlueprintId, "blueprint_id");

    public QBlueprintRoleAssignments(String variable) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments");
        addMetadata();
    }

    public QBlueprintRoleAssignments(String variable, String schema, String table) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintRoleAssignments(String variable, String schema) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_role_assignments");
        addMetadata();
    }

    public QBlueprintRoleAssignments(Path<? extends QBlueprintRoleAssignments> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_role_assignments");
        addMetadata();
    }

    public QBlueprintRoleAssignments(PathMetadata metadata) {
        super(QBlueprintRoleAssignments.class, metadata, "public", "blueprint_role_assignments");
        addMetadata();
    }

    /**
     * Both columns are notNull, with the id at position 1 and the JSON at position 2.
     */
    public void addMetadata() {
        addMetadata(blueprintRoleAssignmentsBlueprintId, ColumnMetadata.named("blueprint_role_assignments_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
