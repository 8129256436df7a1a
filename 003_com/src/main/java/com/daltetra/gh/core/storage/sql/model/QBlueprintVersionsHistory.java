/*
 * Maps the blueprint_versions_history table to Querydsl paths: four revision columns followed by
 * the three columns of blueprint_versions. The primary key covers only _revisionId, and no foreign
 * keys are declared, so queries must write their own join conditions. Each constructor passes
 * alias, schema and table to RelationalPathBase and then calls addMetadata. Field initializers run
 * first, so every path exists before its metadata is attached.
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
 * QBlueprintVersionsHistory is a Querydsl query type for QBlueprintVersionsHistory
 */
@SuppressWarnings("serial")
public class QBlueprintVersionsHistory extends RelationalPathBase<QBlueprintVersionsHistory> {

    /**
     * Serialization version of this path type; changing it stops older serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = -1112936405;

    /**
     * Shared instance aliased with the table name in schema public; a second alias needs a
     * separate instance.
     */
    public static final QBlueprintVersionsHistory blueprintVersionsHistory = new QBlueprintVersionsHistory("blueprint_versions_history");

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

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    /**
     * Keyed by revision id alone, unlike blueprint_versions, so a blueprint id and version id pair
     * may repeat across rows.
     */
    public final PrimaryKey<QBlueprintVersionsHistory> blueprintVersionsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintVersionsHistory(String variable) {
        super(QBlueprintVersionsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_versions_history");
        addMetadata();
    }

    /**
     * Retargets the same columns at another schema and table, whose column names must match those
     * in addMetadata.
     */
    public QBlueprintVersionsHistory(String variable, String schema, String table) {
        super(QBlueprintVersionsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionsHistory(String variable, String schema) {
        super(QBlueprintVersionsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_versions_history");
        addMetadata();
    }

    public QBlueprintVersionsHistory(Path<? extends QBlueprintVersionsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_versions_history");
        addMetadata();
    }

    public QBlueprintVersionsHistory(PathMetadata metadata) {
        super(QBlueprintVersionsHistory.class, metadata, "public", "blueprint_versions_history");
        addMetadata();
    }

    /**
     * Version columns sit at their blueprint_versions positions plus four: blueprint id 1 becomes
     * 5, version id 2 becomes 6 and JSON 3 becomes 7. All seven columns are notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
