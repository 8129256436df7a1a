/*
 * Stores blueprint version traces through AbstractItemBasedDAO. The overrides give the base class
 * the trace and history tables, their JSON columns, the row mapper, and how to match a trace by
 * its two-part id. listByOriginVersion adds a query of its own. The injected row mapper serves
 * both the base class and that query.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory.blueprintVersionTracesHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * One trace per blueprint version, keyed by the (blueprintId, versionId) pair and stored as JSON,
 * with revisions in the history table.
 */
@Repository
public class BlueprintVersionTraceDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersionTrace, BlueprintVersionTrace> implements IBlueprintVersionTraceDAO {

    @Autowired
    private BlueprintVersionTraceRowMapper blueprintVersionTraceRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_TRACE;
    }

    @Override
    protected RowMapper<BlueprintVersionTrace> getRowMapper() {
        return blueprintVersionTraceRowMapper;
    }

    @Override
    protected BlueprintVersionId getId(BlueprintVersionTrace item) {
        // The id is read from the trace's own blueprintVersionId field, which is the same field
        // getJsonPathForId names inside the stored JSON.
        return item.blueprintVersionId;
    }

    @Override
    protected Class<BlueprintVersionTrace> getItemClass() {
        return BlueprintVersionTrace.class;
    }

    @Override
    protected Class<BlueprintVersionId> getIdClass() {
        return BlueprintVersionId.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "blueprintVersionId" };
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return blueprintVersionTraces;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return blueprintVersionTraces.blueprintVersionTraceJson;
    }

    @Override
    protected Predicate getIdCondition(BlueprintVersionId id) {
        // Both columns must match, so the id (bp1, v2) selects only the row whose blueprint id is
        // bp1 and whose version id is v2, and no other version of bp1.
        return blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(id.blueprintId)
                .and(blueprintVersionTraces.blueprintVersionTraceVersionId.eq(id.versionId));
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return blueprintVersionTracesHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        // History rows keep the revision metadata and the item JSON in separate columns, and these
        // two getters tell them apart.
        return blueprintVersionTracesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return blueprintVersionTracesHistory.blueprintVersionTraceJson;
    }

    @Override
    public List<BlueprintVersionTrace> listByOriginVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            return querydslJdbcTemplate.query(buildBaseSelectQuery()
                    .where(blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(blueprintVersionId.blueprintId)
                            .and(blueprintVersionTraces.blueprintVersionTraceOriginVersionId.eq(blueprintVersionId.versionId))),
                    blueprintVersionTraceRowMapper);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
