/*
 * Stores the role assignments attached to a blueprint through the shared item-based DAO, keyed by
 * blueprint id. The overrides give the base class the entity type, the row mapper, the current and
 * history tables with their JSON columns, and how the id is read from an item, located in its JSON
 * and matched in SQL. No query of its own is added.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintRoleAssignmentsDAO
        extends AbstractItemBasedDAO<String, BlueprintRoleAssignments, BlueprintRoleAssignments>
        implements IBlueprintRoleAssignmentsDAO {

    @Autowired
    private BlueprintRoleAssignmentsRowMapper blueprintRoleAssignmentsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_ROLE_ASSIGNMENTS;
    }

    @Override
    protected RowMapper<BlueprintRoleAssignments> getRowMapper() {
        return blueprintRoleAssignmentsRowMapper;
    }

    /**
     * The id is the blueprint's id, held in blueprintId. getJsonPathForId and getIdCondition refer
     * to the same value, as the JSON property blueprintId and as the blueprint id column, so all
     * three must change together.
     */
    @Override
    protected String getId(BlueprintRoleAssignments item) {
        return item.blueprintId;
    }

    @Override
    protected Class<BlueprintRoleAssignments> getItemClass() {
        return BlueprintRoleAssignments.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintRoleAssignments.blueprintRoleAssignments;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        // Equality on the blueprint id column, so a lookup by id finds the assignments record for
        // exactly that blueprint.
        return QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        // Revision metadata column, separate from the assignments JSON returned by
        // getHistoryJsonColumnPath.
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "blueprintId" };
    }
}
