/*
 * Persists blueprints through a generic item-based DAO, storing Blueprint items but reading
 * EnrichedBlueprint values. The overrides supply the blueprint table, its JSON and history
 * columns, the id type and the id lookup. Reads start from a base query that joins each
 * blueprint's role assignments and permissions. lockBlueprintsTable lets callers take an exclusive
 * lock on the table.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory.blueprintsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintDAO extends AbstractItemBasedDAO<String, Blueprint, EnrichedBlueprint> implements IBlueprintDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.blueprints");

    @Autowired
    private EnrichedBlueprintRowMapper enrichedBlueprintRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT;
    }

    @Override
    protected RowMapper<EnrichedBlueprint> getRowMapper() {
        return enrichedBlueprintRowMapper;
    }

    @Override
    protected String getId(Blueprint item) {
        return item.id;
    }

    @Override
    protected Class<Blueprint> getItemClass() {
        return Blueprint.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return blueprints;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return blueprints.blueprintJson;
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return blueprintsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return blueprintsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return blueprintsHistory.blueprintJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * Names the id property inside the stored JSON, the same field getId reads from the item.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"id"};
    }

    /**
     * Matches rows on the blueprint id column, the same value held by the JSON id property.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return blueprints.blueprintId.eq(id);
    }

    /**
     * PostgreSQL's EXCLUSIVE mode blocks other writers but still lets plain reads through. The
     * lock holds until the current transaction ends, so this must run inside a transaction;
     * outside one, PostgreSQL refuses LOCK TABLE.
     */
    @Override
    public void lockBlueprintsTable() throws IOException {
        try {
            querydslJdbcTemplate.execute("LOCK TABLE "+blueprints.getTableName()+" IN EXCLUSIVE MODE");
        } catch (DataAccessException e) {
            // Database access failures are logged and rethrown as DataStoreIOException, so callers
            // see a storage error, not a Spring exception.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Left joins keep a blueprint that has no role assignments or permissions, with nulls in those
     * columns. A blueprint with 2 assignment rows and 3 permission rows yields 2 × 3 = 6 result
     * rows, all handed to the row mapper.
     */
    @Override
    protected SQLQuery<?> buildBaseSelectQuery() {
        return sqlQueryFactory.from(blueprints)
                .leftJoin(blueprintRoleAssignments)
                    .on(blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(blueprints.blueprintId))
                .leftJoin(blueprintPermissions)
                    .on(blueprintPermissions.blueprintPermissionsBlueprintId.eq(blueprints.blueprintId))
                .select(
                        blueprints.blueprintJson,
                        blueprintRoleAssignments.blueprintRoleAssignmentsJson,
                        blueprintPermissions.blueprintPermissionsJson);
    }
}
