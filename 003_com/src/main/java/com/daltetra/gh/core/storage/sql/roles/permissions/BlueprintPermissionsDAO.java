package com.daltetra.gh.core.storage.sql.roles.permissions;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * One permissions document per blueprint, keyed by the blueprint id and stored as JSON, with
 * revisions in the history table.
 */
@Repository
public class BlueprintPermissionsDAO
        extends AbstractItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions>
        implements IBlueprintPermissionsDAO {

    @Autowired
    private BlueprintPermissionsRowMapper blueprintPermissionsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_PERMISSIONS;
    }

    @Override
    protected RowMapper<BlueprintPermissions> getRowMapper() {
        return blueprintPermissionsRowMapper;
    }

    @Override
    protected String getId(BlueprintPermissions item) {
        return item.blueprintId;
    }

    @Override
    protected Class<BlueprintPermissions> getItemClass() {
        return BlueprintPermissions.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QBlueprintPermissions.blueprintPermissions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson;
    }

    /**
     * The key column is blueprintPermissionsBlueprintId. It must hold the same value as the
     * JSON "blueprintId" field.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QBlueprintPermissionsHistory.blueprintPermissionsHistory.blueprintPermissionsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * The key here is "blueprintId", not "id". It must name the field getId reads
     * (item.blueprintId), so the stored JSON and the in-memory id stay the same value.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "blueprintId" };
    }
}
