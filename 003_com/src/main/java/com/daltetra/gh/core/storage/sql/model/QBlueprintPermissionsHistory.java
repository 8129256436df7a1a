/*
 * Maps blueprint_permissions_history for Querydsl SQL, in the same shape as the artifact history
 * mapping: four _revision columns, then a blueprint id and a permissions JSON column. Field
 * initializers create the typed paths and the primary key on _revisionId. Each constructor then
 * calls addMetadata to bind every path to its column's name, position, JDBC type and size, and all
 * six columns are marked notNull. Because the key is the revision id alone, it does not stop one
 * blueprint id from appearing on many rows.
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
 * QBlueprintPermissionsHistory is a Querydsl query type for QBlueprintPermissionsHistory
 */
public class QBlueprintPermissionsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintPermissionsHistory> {

    private static final long serialVersionUID = -1230123138L;

    /**
     * Shared default instance, aliased by the table name.
     */
    public static final QBlueprintPermissionsHistory blueprintPermissionsHistory = new QBlueprintPermissionsHistory("blueprint_permissions_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintPermissionsBlueprintId = createString("blueprintPermissionsBlueprintId");

    /**
     * Typed as Object, so the column value stays as the driver returns it.
     */
    public final SimplePath<Object> blueprintPermissionsJson = createSimple("blueprintPermissionsJson", Object.class);

    /**
     * Initializers run top to bottom, so this key must stay below _revisionId; placed earlier, it
     * would be built from null.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintPermissionsHistory> blueprintPermissionsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintPermissionsHistory(String variable) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * Lets the caller name both the schema and the table; addMetadata still applies the same
     * column names and positions to whatever table is named.
     */
    public QBlueprintPermissionsHistory(String variable, String schema, String table) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintPermissionsHistory(String variable, String schema) {
        super(QBlueprintPermissionsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_permissions_history");
        addMetadata();
    }

    public QBlueprintPermissionsHistory(Path<? extends QBlueprintPermissionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_permissions_history");
        addMetadata();
    }

    public QBlueprintPermissionsHistory(PathMetadata metadata) {
        super(QBlueprintPermissionsHistory.class, metadata, "public", "blueprint_permissions_history");
        addMetadata();
    }

    /**
     * Positions 1 to 6 are _revision_id, _revision_action_id, _revision_timestamp, _revision_json,
     * blueprint_permissions_blueprint_id and blueprint_permissions_json, an order that differs
     * from the fields above.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Records a TIMESTAMP column with six fractional-second digits, which the path above reads
        // as an OffsetDateTime.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintPermissionsBlueprintId, ColumnMetadata.named("blueprint_permissions_blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintPermissionsJson, ColumnMetadata.named("blueprint_permissions_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
