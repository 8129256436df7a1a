/*
 * Stores Govern configuration items through AbstractItemBasedDAO, supplying its tables, JSON
 * columns, row mapper and a single-column id condition. sqlCreate and sqlCreateRevision are
 * overridden so that the id column is filled alongside the JSON, in both the item table and its
 * history.
 */
package com.daltetra.gh.core.storage.sql.configuration;

import static com.daltetra.gh.core.storage.sql.model.QGovernConfiguration.governConfiguration;
import static com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory.governConfigurationHistory;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * One row per configuration item, keyed by the item's type, which is also written in its own
 * column (as the migrations do), in the item table and in the history.
 */
@Repository
public class GovernConfigurationDAO extends AbstractItemBasedDAO<String, GovernConfiguration, GovernConfiguration> implements IGovernConfigurationDAO {

    @Autowired
    private GovernConfigurationRowMapper governConfigurationRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.GOVERN_CONFIGURATION;
    }

    @Override
    protected RowMapper<GovernConfiguration> getRowMapper() {
        return governConfigurationRowMapper;
    }

    @Override
    protected String getId(GovernConfiguration item) {
        // The id comes from the item's getId, the same value DBDumpDAO uses for the row it writes.
        // getJsonPathForId names the type field as the id's place inside the stored JSON.
        return item.getId();
    }

    @Override
    protected Class<GovernConfiguration> getItemClass() {
        return GovernConfiguration.class;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "type" };
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return governConfiguration;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return governConfiguration.configurationItemJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        // A single column holds the id, so one equality selects the row.
        return governConfiguration.configurationItemId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return governConfigurationHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return governConfigurationHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return governConfigurationHistory.configurationItemJson;
    }

    @Override
    protected GovernConfiguration sqlCreate(GovernConfiguration item) {
        // Writes the id column and the item as jsonb in one insert, then returns the item as
        // given.
        querydslJdbcTemplate.update(sqlQueryFactory.insert(governConfiguration)
                .columns(governConfiguration.configurationItemId, governConfiguration.configurationItemJson)
                .values(item.getId(), QueryBuilderUtils.toJsonbAsExpression(item)));
        return item;
    }

    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // The history row's item JSON is copied by a subquery from the item's current row, not
        // from an argument, so it records whatever that row holds when this runs; with no such
        // row, the column gets null. Returns the number of rows inserted.
        return querydslJdbcTemplate.update(sqlQueryFactory.insert(governConfigurationHistory)
                .set(governConfigurationHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(governConfigurationHistory.configurationItemId, id)
                .set(governConfigurationHistory.configurationItemJson, (Object) sqlQueryFactory.select(governConfiguration.configurationItemJson)
                        .from(governConfiguration).where(getIdCondition(id))));
    }
}
