/*
 * Stores roles through the shared item-based DAO, keyed by a string role id. The overrides name
 * the entity type, the row mapper, the current and history tables with their JSON columns, and how
 * the id is read, matched and located in the JSON. No query of its own is added.
 */
package com.daltetra.gh.core.storage.sql.roles;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDAO extends AbstractItemBasedDAO<String, Role, Role> implements IRoleDAO {

    @Autowired
    private RoleRowMapper roleRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ROLE;
    }

    @Override
    protected RowMapper<Role> getRowMapper() {
        return roleRowMapper;
    }

    /**
     * item.id, the JSON property id from getJsonPathForId and the roleId column from
     * getIdCondition all name the same key. Changing one of them alone makes them disagree.
     */
    @Override
    protected String getId(Role item) {
        return item.id;
    }

    @Override
    protected Class<Role> getItemClass() {
        return Role.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QRoles.roles;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QRoles.roles.roleJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return QRoles.roles.roleId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QRolesHistory.rolesHistory;
    }

    /**
     * Revision metadata of the history row, distinct from the role JSON returned by
     * getHistoryJsonColumnPath.
     */
    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QRolesHistory.rolesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QRolesHistory.rolesHistory.roleJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "id" };
    }
}
