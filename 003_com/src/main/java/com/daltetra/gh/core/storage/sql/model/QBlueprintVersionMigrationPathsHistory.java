/*
 * Maps blueprint_version_migration_paths_history for Querydsl SQL as four _revision columns
 * followed by the same id and Object columns as blueprint_version_migration_paths. The key is only
 * _revisionId, so one migration path id can appear in many rows. The lone constructor fixes the
 * public schema and this table name. It then calls addMetadata, which relies on the field
 * initializers having already run.
 */
package com.daltetra.gh.core.storage.sql.model;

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
 * QBlueprintVersionMigrationPathsHistory is a Querydsl query type for the blueprint_version_migration_paths_history table.
 */
public class QBlueprintVersionMigrationPathsHistory extends RelationalPathBase<QBlueprintVersionMigrationPathsHistory> {

    private static final long serialVersionUID = 1L;

    public static final QBlueprintVersionMigrationPathsHistory blueprintVersionMigrationPathsHistory = new QBlueprintVersionMigrationPathsHistory("blueprint_version_migration_paths_history");

    /**
     * Fields are declared in a different order from the column positions; SQL order comes from
     * withIndex, so _revisionId is column 1 even though _revisionActionId is declared first.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Object-typed because the column is Types.OTHER; no typed operators are available on it.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionMigrationPathId = createString("blueprintVersionMigrationPathId");

    public final SimplePath<Object> blueprintVersionMigrationPathJson = createSimple("blueprintVersionMigrationPathJson", Object.class);

    /**
     * Primary key on _revisionId only; the migration path id is not part of it.
     */
    public final PrimaryKey<QBlueprintVersionMigrationPathsHistory> blueprintVersionMigrationPathsHistoryPkey = createPrimaryKey(_revisionId);

    public QBlueprintVersionMigrationPathsHistory(String variable) {
        super(QBlueprintVersionMigrationPathsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths_history");
        addMetadata();
    }

    /**
     * All six columns are registered notNull, including the migration path id and its Object
     * column.
     */
    public void addMetadata() {
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        // Registered as TIMESTAMP with 6 fractional digits, while the Java side is an
        // OffsetDateTime path.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Same column names and types as in the current-state table, so the two tables can be
        // compared or copied column for column.
        addMetadata(blueprintVersionMigrationPathId, ColumnMetadata.named("blueprint_version_migration_path_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationPathJson, ColumnMetadata.named("blueprint_version_migration_path_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
