/*
 * Binds instance actions to the generic item DAO. Each override hands the base class one fixed
 * piece of table wiring: the entity type, the row mapper, the current and history tables with
 * their JSON columns, the id condition and the id type. Items are keyed by a string id, which
 * getId reads from the item and getIdCondition matches against the instance_action_id column.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import static com.daltetra.gh.core.storage.sql.model.QInstanceActions.instanceActions;
import static com.daltetra.gh.core.storage.sql.model.QInstanceActionsHistory.instanceActionsHistory;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Instance actions keyed by their id, stored as JSON in the instance_actions table, with revisions in
 * instance_actions_history.
 */
@Repository
public class InstanceActionDAO extends AbstractItemBasedDAO<String, InstanceAction, InstanceAction> implements IInstanceActionDAO {

    /**
     * Injected by Spring; getRowMapper returns this same instance.
     */
    @Autowired
    private InstanceActionRowMapper instanceActionRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ACTION;
    }

    @Override
    protected RowMapper<InstanceAction> getRowMapper() {
        return instanceActionRowMapper;
    }

    @Override
    protected String getId(InstanceAction item) {
        return item.id;
    }

    @Override
    protected Class<InstanceAction> getItemClass() {
        return InstanceAction.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return instanceActions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return instanceActions.instanceActionJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        // Must agree with getId: a stored item found by this predicate has to carry the id that
        // getId returns.
        return instanceActions.instanceActionId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return instanceActionsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        // History rows keep the revision metadata JSON in _revision_json, beside the item JSON
        // named by getHistoryJsonColumnPath.
        return instanceActionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return instanceActionsHistory.instanceActionJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // A one-step JSON path, the key "id", pointing at the same id inside the stored JSON.
        return new String[] { "id" };
    }
}
