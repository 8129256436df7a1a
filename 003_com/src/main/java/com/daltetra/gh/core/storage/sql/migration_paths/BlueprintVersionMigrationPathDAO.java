/*
 * Wires blueprint version migration paths into the generic item DAO. The overrides give the base
 * class the entity type, the injected row mapper, the current table and its history table with
 * their JSON columns, and the way to find and type the string id. getId reads the id from the
 * item, getIdCondition matches it against the id column, and getJsonPathForId points at the same
 * id inside the JSON, so all three must stay in agreement.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Blueprint version migration paths keyed by their id, stored as JSON in the
 * blueprint_version_migration_paths table, with revisions in
 * blueprint_version_migration_paths_history.
 */
@Repository
public class BlueprintVersionMigrationPathDAO extends AbstractItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath> implements IBlueprintVersionMigrationPathDAO {

    /**
     * Field-injected by Spring and returned as is by getRowMapper; it parses the JSON column of
     * the current table.
     */
    @Autowired
    private BlueprintVersionMigrationPathRowMapper blueprintVersionMigrationPathRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_MIGRATION_PATH;
    }

    @Override
    protected RowMapper<BlueprintVersionMigrationPath> getRowMapper() {
        return blueprintVersionMigrationPathRowMapper;
    }

    @Override
    protected String getId(BlueprintVersionMigrationPath item) {
        return item.id;
    }

    @Override
    protected Class<BlueprintVersionMigrationPath> getItemClass() {
        return BlueprintVersionMigrationPath.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return blueprintVersionMigrationPaths;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return blueprintVersionMigrationPaths.blueprintVersionMigrationPathJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        // Equality on the migration path id column of the current table.
        return blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return blueprintVersionMigrationPathsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        // Revision metadata column, kept apart from the migration path JSON that
        // getHistoryJsonColumnPath names.
        return blueprintVersionMigrationPathsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return blueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathJson;
    }

    @Override
    protected Class<String> getIdClass() {
        // Must match the first type parameter, String.
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // A one-step JSON path, the key "id".
        return new String[] { "id" };
    }
}
