/*
 * Stores relationships of type T as JSON rows in a SQL relationship table through QueryDSL, and
 * pairs every write with history revisions and cache recomputation events. Subclasses supply the
 * table, key columns, JSON column, row mapper, entity type, revision persistence and cache event
 * builders. Each write runs its SQL batch, records one revision per relationship and then
 * propagates cache events, except delete, which records revisions before removing rows. Every
 * DataAccessException is logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.IRelationshipDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.collect.Lists;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractSQLRelationshipDAO<T extends Relationship> extends AbstractPostgreSQLClient
    implements IRelationshipDAO<T> {

    /**
     * Creates one HistoryRevision per written relationship; the subclass then stores it through
     * sqlCreateRevision.
     */
    @Autowired
    protected IHistoryDataService historyDataService;
    /**
     * Receives one CacheEvents batch per successful write call.
     */
    @Autowired
    private IGovernCacheRecomputationService governCacheRecomputationService;

    /**
     * Locks the relationship rows of the given artifact with a SELECT ... FOR UPDATE query.
     * The lock only holds within the surrounding transaction.
     */
    @Override
    public void lockRelationshipsForArtifactId(String sqlEntityId) throws IOException {
        // Selects a constant because only the row locks matter, not the row contents.
        SQLQuery<Integer> sqlQuery = this.sqlQueryFactory
            .select(Expressions.constant(1))
            .from(this.getRelationshipTable())
            .where(this.getArtifactIdKey().eq(sqlEntityId))
            .forUpdate();

        try {
            // The result list is discarded; running the query is what takes the locks.
            this.querydslJdbcTemplate.queryForList(sqlQuery);
        } catch (DataAccessException e) {
            this.getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<T> getRelationshipsForArtifactId(String sqlEntityId) throws IOException {
        SQLQuery<?> sqlQuery = this.sqlQueryFactory
            .select(this.getRelationshipJson())
            .from(this.getRelationshipTable())
            .where(this.getArtifactIdKey().eq(sqlEntityId));

        try {
            return this.querydslJdbcTemplate.query(sqlQuery, this.getRowMapper());
        } catch (DataAccessException e) {
            this.getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void createRelationships(List<T> relationshipList) throws IOException {
        // A null or empty list returns before any SQL, revision or cache event.
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        try {
            SQLInsertClause sqlInsertClause = this.sqlQueryFactory.insert(this.getRelationshipTable());

            // Each relationship is serialized whole into the JSON column, one batch entry per row,
            // so a single batchUpdate inserts them all.
            relationshipList.forEach(r -> sqlInsertClause
                .set(this.getRelationshipJson(), QueryBuilderUtils.toJsonb(r))
                .addBatch());

            this.querydslJdbcTemplate.batchUpdate(sqlInsertClause);

            // A null left side marks an addition with no previous state.
            this.createRevision(relationshipList
                .stream()
                .map(r -> new ImmutablePair<T, T>(null, r))
                .toList(), RevisionType.ADD);

            // Runs only after the insert and all revisions succeed, since any exception above
            // skips it.
            this.propagateCacheForAddRevision(relationshipList);
        } catch (DataAccessException e) {
            this.getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void saveRelationships(List<Pair<T, T>> relationshipList) throws IOException {
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        try {
            // Each pair's existing row is matched by the right side's artifact id and by its
            // relationshipData JSON field, not by the full JSON.
            SQLDeleteClause sqlDeleteClause = this.sqlQueryFactory.delete(this.getRelationshipTable());

            relationshipList.forEach(r -> sqlDeleteClause
                .where(this.getArtifactIdKey()
                    .eq(r.getRight().getArtifactId())
                    .and(QueryBuilderUtils
                        .jsonObject(this.getRelationshipJson(), "relationshipData")
                        .eq(QueryBuilderUtils.toJsonbAsExpression(r.getRight().relationshipData))))
                .addBatch());

            // The right side of each pair is the new state that is written back.
            SQLInsertClause sqlInsertClause = this.sqlQueryFactory.insert(this.getRelationshipTable());

            relationshipList.forEach(r -> sqlInsertClause
                .set(this.getRelationshipJson(), QueryBuilderUtils.toJsonb(r.getRight()))
                .addBatch());

            // Delete runs before insert so a matched row is replaced rather than duplicated; both
            // batches are built first and executed in this order.
            this.querydslJdbcTemplate.batchUpdate(sqlDeleteClause);
            this.querydslJdbcTemplate.batchUpdate(sqlInsertClause);

            // Pairs pass through unchanged: left is the previous state, right the new one.
            this.createRevision(relationshipList, RevisionType.UPDATE);

            this.propagateCacheForUpdateRevision(relationshipList);
        } catch (DataAccessException e) {
            this.getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteRelationships(List<T> relationshipList) throws IOException {
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        try {
            // Revisions are recorded before deletion, so an exception from revision creation
            // leaves the rows in place.
            this.createRevision(relationshipList
                .stream()
                .map(r -> new ImmutablePair<T, T>(r, null))
                .toList(), RevisionType.DELETE);

            SQLDeleteClause sqlDeleteClause = this.sqlQueryFactory.delete(this.getRelationshipTable());

            // Matches on the artifact id plus equality of the whole JSON column with the
            // serialized relationship, so only rows with identical content are removed.
            relationshipList.forEach(r -> sqlDeleteClause
                .where(this.getArtifactIdKey()
                    .eq(r.getArtifactId())
                    .and(this.getRelationshipJson()
                        .eq(QueryBuilderUtils.toJsonbAsExpression(r))))
                .addBatch());

            this.querydslJdbcTemplate.batchUpdate(sqlDeleteClause);

            this.propagateCacheForDeleteRevision(relationshipList);
        } catch (DataAccessException e) {
            this.getLogger().error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<T> getRelationships(List<String> relationshipEntityIds) throws IOException {
        List<T> relationships = new ArrayList<>();
        // The HashSet drops duplicate ids, so each row is fetched once; result order does not
        // follow the input order.
        List<String> uniqueRelationshipEntityIds = new ArrayList<>(new HashSet<>(relationshipEntityIds));

        // Query the ids in batches of 250
        for (List<String> partitionedRelationshipEntityIds : Lists.partition(uniqueRelationshipEntityIds, 250)) {
            // For example, 600 unique ids run as three queries of 250, 250 and 100 ids, and the
            // results are appended in that order.
            SQLQuery<?> sqlQuery = this.sqlQueryFactory
                .select(this.getRelationshipJson())
                .from(this.getRelationshipTable())
                .where(this.getRelationshipEntityKey().in(partitionedRelationshipEntityIds));

            try {
                relationships.addAll(this.querydslJdbcTemplate.query(sqlQuery, this.getRowMapper()));
            } catch (DataAccessException e) {
                this.getLogger().error("Cannot reach Daltetra Govern database", e);
                // An exception in any batch discards the relationships gathered from earlier
                // batches.
                throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
            }
        }

        return relationships;
    }

    /**
     * Each pair gets its own revision of the given type, created for the subclass entity type and
     * then persisted with the pair.
     */
    private void createRevision(List<? extends Pair<T, T>> relationshipList, RevisionType revisionType)
        throws IOException {
        for (Pair<T, T> relationship : relationshipList) {
            HistoryRevision historyRevision = this.historyDataService.createRevision(revisionType, this.getEntityType());
            this.sqlCreateRevision(relationship, historyRevision);
        }
    }

    /**
     * The subclass turns each added relationship into a create event, and all events go out in one
     * call.
     */
    private void propagateCacheForAddRevision(List<T> relationshipList) throws IOException {
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        CacheEvents cacheEvents = CacheEvents.of(relationshipList
            .stream()
            .map(this::getCreateCacheEvent)
            .toList());

        this.governCacheRecomputationService.propagate(cacheEvents);
    }

    /**
     * Update events receive the previous state first and the new state second.
     */
    private void propagateCacheForUpdateRevision(List<Pair<T, T>> relationshipList) throws IOException {
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        CacheEvents cacheEvents = CacheEvents.of(relationshipList
            .stream()
            .map(r -> this.getUpdateCacheEvent(r.getLeft(), r.getRight()))
            .toList());

        this.governCacheRecomputationService.propagate(cacheEvents);
    }

    /**
     * Delete events are built from the relationships as passed in, after their rows are removed.
     */
    private void propagateCacheForDeleteRevision(List<T> relationshipList) throws IOException {
        if (CollectionUtils.isEmpty(relationshipList)) {
            return;
        }

        CacheEvents cacheEvents = CacheEvents.of(relationshipList
            .stream()
            .map(this::getDeleteCacheEvent)
            .toList());

        this.governCacheRecomputationService.propagate(cacheEvents);
    }

    protected abstract DKULogger getLogger();

    protected abstract RelationalPath<?> getRelationshipTable();

    protected abstract RelationalPath<?> getEntityTable();

    protected abstract StringExpression getEntityKey();

    /**
     * Column matched against the ids given to getRelationships.
     */
    protected abstract StringExpression getRelationshipEntityKey();

    /**
     * Column filtered by the lock, read, update and delete queries.
     */
    protected abstract StringExpression getArtifactIdKey();

    /**
     * Column holding the whole relationship as JSON, read by the row mapper and written by insert.
     */
    protected abstract SimplePath<Object> getRelationshipJson();

    protected abstract RowMapper<T> getRowMapper();

    protected abstract EntityType getEntityType();

    /**
     * Receives pairs with a null left side for additions, both sides for updates and a null right
     * side for deletions.
     */
    protected abstract void sqlCreateRevision(Pair<T, T> relationship, HistoryRevision historyRevision)
        throws DataStoreIOException;

    protected abstract CacheEvent getCreateCacheEvent(T r);

    /**
     * r1 is the previous state and r2 the new state, taken from a pair's left and right.
     */
    protected abstract CacheEvent getUpdateCacheEvent(T r1, T r2);

    protected abstract CacheEvent getDeleteCacheEvent(T r);
}
