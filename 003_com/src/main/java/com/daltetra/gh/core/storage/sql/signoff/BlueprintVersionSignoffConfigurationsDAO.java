/*
 * Stores blueprint-version sign-off configurations as one JSON document per blueprint version,
 * with revisions in a separate history table. The key is the composite BlueprintVersionId, and
 * every id-based statement filters through equalsBlueprintVersionId on both its columns. The base
 * class calls these hooks for exists, lock, create, save, delete, get and list. It uses the table,
 * column, predicate and JSON-path getters for its own queries. Reads select only the JSON column,
 * which BlueprintVersionSignoffConfigurationsRowMapper parses back into the item.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import java.util.stream.Stream;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.apache.commons.lang3.tuple.Pair;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.Predicate;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionSignoffConfigurationsHistory.blueprintVersionSignoffConfigurationsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.storage.signoff.IBlueprintVersionSignoffConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionSignoffConfigurationsDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersionSignoffConfigurations, BlueprintVersionSignoffConfigurations> implements IBlueprintVersionSignoffConfigurationsDAO {
    @Autowired
    private BlueprintVersionSignoffConfigurationsRowMapper blueprintVersionSignoffConfigurationsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS;
    }

    @Override
    protected BlueprintVersionId getId(BlueprintVersionSignoffConfigurations item) {
        return item.blueprintVersionId;
    }

    @Override
    protected boolean sqlExists(BlueprintVersionId id) {
        // Any returned row means the blueprint version has a configuration; the selected constant
        // itself is ignored.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(blueprintVersionSignoffConfigurations)
                .where(equalsBlueprintVersionId(id));

        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(BlueprintVersionId id) {
        // Takes a row lock that lasts until the enclosing transaction ends. The result is thrown
        // away, and a missing row locks nothing without failing.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(blueprintVersionSignoffConfigurations)
                .where(equalsBlueprintVersionId(id))
                .forUpdate();

        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected BlueprintVersionSignoffConfigurations sqlCreate(BlueprintVersionSignoffConfigurations item) {
        // Only the JSON column is inserted; this statement does not write the blueprint and
        // version id columns. The item is returned only when exactly one row was inserted,
        // otherwise null.
        SQLInsertClause insert = sqlQueryFactory.insert(blueprintVersionSignoffConfigurations)
                .columns(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson)
                .values(toJsonbAsExpression(item));

        return querydslJdbcTemplate.update(insert) == 1 ? item : null;
    }

    @Override
    protected int sqlCreateRevision(BlueprintVersionId id, HistoryRevision revision) {
        // The revision snapshots the JSON stored at call time through a subquery, not the item in
        // memory. The moment of the call relative to a save or delete decides which state ends up
        // in history.
        SQLQuery<Object> selectData = buildSelectQuery().where(equalsBlueprintVersionId(id));

        SQLInsertClause insert = sqlQueryFactory.insert(blueprintVersionSignoffConfigurationsHistory)
                .set(blueprintVersionSignoffConfigurationsHistory._revisionJson, toJsonb(revision))
                .set(blueprintVersionSignoffConfigurationsHistory.blueprintVersionSignoffConfigurationsJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected Pair<BlueprintVersionSignoffConfigurations, BlueprintVersionSignoffConfigurations> sqlSave(BlueprintVersionSignoffConfigurations item) {
        SQLUpdateClause query = sqlQueryFactory.update(blueprintVersionSignoffConfigurations)
                .set(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson, toJsonb(item))
                .where(equalsBlueprintVersionId(item.blueprintVersionId));

        // A count of 0 means no row exists for that blueprint version. Any count other than 1
        // raises IncorrectResultSizeDataAccessException instead of inserting.
        int updated = querydslJdbcTemplate.update(query);
        if (updated != 1) {
            throw new IncorrectResultSizeDataAccessException(1, updated);
        }
        // Only the saved item is known here; no cache event needs the previous one.
        return Pair.of(null, item);
    }

    @Override
    protected int sqlDelete(BlueprintVersionId id) {
        // Returns the number of rows removed, which is 0 when the blueprint version has no
        // configuration.
        SQLDeleteClause query = sqlQueryFactory.delete(blueprintVersionSignoffConfigurations)
                .where(equalsBlueprintVersionId(id));

        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected BlueprintVersionSignoffConfigurations sqlGet(BlueprintVersionId id) {
        // The composite predicate should match at most one row, which the mapper parses from JSON.
        SQLQuery<Object> query = buildSelectQuery().where(equalsBlueprintVersionId(id));
        return querydslJdbcTemplate.queryForObject(query, blueprintVersionSignoffConfigurationsRowMapper);
    }

    @Override
    protected Stream<BlueprintVersionSignoffConfigurations> sqlListStream() {
        // Streams every configuration in the table, for all blueprints and versions, with no
        // ordering.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), blueprintVersionSignoffConfigurationsRowMapper);
    }

    /**
     * Both columns must match. For example, an id with blueprintId b1 and versionId v2 selects
     * only that row, not other versions of b1. A null id throws NullPointerException when its
     * fields are read.
     */
    private BooleanExpression equalsBlueprintVersionId(BlueprintVersionId id) {
        return blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsBlueprintId.eq(id.blueprintId)
                .and(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsVersionId.eq(id.versionId));
    }

    private SQLQuery<Object> buildSelectQuery() {
        // Shared by the get, list and revision queries so that each returns only the JSON column
        // the row mapper expects.
        return sqlQueryFactory.select(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson)
                .from(blueprintVersionSignoffConfigurations);
    }

    @Override
    protected RowMapper<BlueprintVersionSignoffConfigurations> getRowMapper() {
        return blueprintVersionSignoffConfigurationsRowMapper;
    }

    @Override
    protected Class<BlueprintVersionSignoffConfigurations> getItemClass() {
        return BlueprintVersionSignoffConfigurations.class;
    }

    @Override
    protected Class<BlueprintVersionId> getIdClass() {
        return BlueprintVersionId.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // The whole composite id sits under this one JSON field, which holds both blueprintId and
        // versionId.
        return new String[] { "blueprintVersionId" };
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return blueprintVersionSignoffConfigurations;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson;
    }

    @Override
    protected Predicate getIdCondition(BlueprintVersionId id) {
        // Reuses the local composite predicate so base-class queries filter on both id columns
        // exactly as these hooks do.
        return equalsBlueprintVersionId(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return blueprintVersionSignoffConfigurationsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return blueprintVersionSignoffConfigurationsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return blueprintVersionSignoffConfigurationsHistory.blueprintVersionSignoffConfigurationsJson;
    }
}
