/*
 * Maps the blueprint_version_migration_paths table for Querydsl SQL as a string id column and an
 * Object-typed column, both marked not null. There is only the single-variable constructor, so
 * every instance uses the public schema and this table name. That constructor calls addMetadata to
 * register the two columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintVersionMigrationPaths is a Querydsl query type for the blueprint_version_migration_paths table.
 */
public class QBlueprintVersionMigrationPaths extends RelationalPathBase<QBlueprintVersionMigrationPaths> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance whose alias equals the table name.
     */
    public static final QBlueprintVersionMigrationPaths blueprintVersionMigrationPaths = new QBlueprintVersionMigrationPaths("blueprint_version_migration_paths");

    public final StringPath blueprintVersionMigrationPathId = createString("blueprintVersionMigrationPathId");

    public final SimplePath<Object> blueprintVersionMigrationPathJson = createSimple("blueprintVersionMigrationPathJson", Object.class);

    /**
     * Keyed by the migration path id alone, so each id appears in at most one row.
     */
    public final PrimaryKey<QBlueprintVersionMigrationPaths> blueprintVersionMigrationPathsPkey = createPrimaryKey(blueprintVersionMigrationPathId);

    public QBlueprintVersionMigrationPaths(String variable) {
        super(QBlueprintVersionMigrationPaths.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths");
        addMetadata();
    }

    /**
     * Index 1 is the VARCHAR id and index 2 the Types.OTHER column; both carry notNull and size
     * 2147483647.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionMigrationPathId, ColumnMetadata.named("blueprint_version_migration_path_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationPathJson, ColumnMetadata.named("blueprint_version_migration_path_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
