/*
 * Maps blueprint_role_assignments_history, whose last two columns repeat the
 * blueprint_role_assignments id and JSON columns at positions 5 and 6, behind four _revision
 * columns. Field initializers create the paths and the primary key on _revisionId, and each
 * constructor then calls addMetadata to bind the paths to named, typed, non-null columns. Unlike
 * the blueprint_role_assignments mapping, it declares no foreign key. Since only the revision id
 * is the key, the same blueprint id can appear on many rows.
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
 * QBlueprintRoleAssignmentsHistory is a Querydsl query type for QBlueprintRoleAssignmentsHistory
 */
public class QBlueprintRoleAssignmentsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintRoleAssignmentsHistory> {

    private static final long serialVersionUID = 1901020818L;

    /**
     * Shared instance aliased by the table name; self-joins need a second instance with another
     * variable.
     */
    public static final QBlueprintRoleAssignmentsHistory blueprintRoleAssignmentsHistory = new QBlueprintRoleAssignmentsHistory("blueprint_role_assignments_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as Object, so the value stays as the driver returns it.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintRoleAssignmentsBlueprintId = createString("blueprintRoleAssignmentsBlueprintId");

    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    /**
     * Initializers run in declaration order, so this key must stay after _revisionId.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintRoleAssignmentsHistory> blueprintRoleAssignmentsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintRoleAssignmentsHistory(String variable) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(String variable, String schema, String table) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(String variable, String schema) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_role_assignments_history");
        addMetadata();
    }

    /**
     * Uses the given path's type and metadata, with the schema and table fixed to public and
     * blueprint_role_assignments_history.
     */
    public QBlueprintRoleAssignmentsHistory(Path<? extends QBlueprintRoleAssignmentsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(PathMetadata metadata) {
        super(QBlueprintRoleAssignmentsHistory.class, metadata, "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    /**
     * Positions run _revision_id 1, _revision_action_id 2, _revision_timestamp 3, _revision_json
     * 4, then the blueprint id 5 and the JSON 6, an order that differs from the fields above. The
     * method runs after all field initializers, so none of these paths is null.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Records six fractional-second digits for the timestamp, which is read as an
        // OffsetDateTime.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintRoleAssignmentsBlueprintId, ColumnMetadata.named("blueprint_role_assignments_blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
