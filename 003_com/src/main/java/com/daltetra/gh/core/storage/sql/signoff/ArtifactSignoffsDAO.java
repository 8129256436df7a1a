/*
 * Persists artifact sign-off records as one JSON document per artifact, keyed by artifact id, with
 * revisions kept in a separate history table. The base class drives the work through the
 * overridden hooks. The exists, lock, create, save, delete, get and list hooks each run one
 * statement. The table, column, id-condition and JSON-path getters tell the base class where items
 * and history live. Reads select only the JSON column and hand it to ArtifactSignoffsRowMapper, so
 * the stored document is the whole item.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import java.util.stream.Stream;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.apache.commons.lang3.tuple.Pair;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.Predicate;
import static com.daltetra.gh.core.storage.sql.model.QArtifactSignoffs.artifactSignoffs;
import static com.daltetra.gh.core.storage.sql.model.QArtifactSignoffsHistory.artifactSignoffsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castColumnToString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.storage.signoff.IArtifactSignoffsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactSignoffsDAO extends AbstractItemBasedDAO<String, ArtifactSignoffs, ArtifactSignoffs> implements IArtifactSignoffsDAO {
    /**
     * Used only by the token search, to record database failures before rethrowing them.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-signoffs");

    @Autowired
    private ArtifactSignoffsRowMapper artifactSignoffsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ARTIFACT_SIGNOFFS;
    }

    @Override
    protected String getId(ArtifactSignoffs item) {
        return item.artifactId;
    }

    @Override
    protected boolean sqlExists(String id) {
        // The selected constant is never inspected; the item exists when at least one row comes
        // back.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(artifactSignoffs)
                .where(artifactSignoffs.artifactSignoffsArtifactId.eq(id));

        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        // FOR UPDATE locks the matching row until the enclosing transaction ends, so the lock only
        // holds other writers back inside a transaction. The rows read are discarded, and an id
        // with no row locks nothing and raises no error here.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(artifactSignoffs)
                .where(artifactSignoffs.artifactSignoffsArtifactId.eq(id))
                .forUpdate();

        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected ArtifactSignoffs sqlCreate(ArtifactSignoffs item) {
        // Only the JSON column is written; this statement does not set the artifact id column that
        // every WHERE clause filters on. The item is returned only when exactly one row was
        // inserted, otherwise null.
        SQLInsertClause insert = sqlQueryFactory.insert(artifactSignoffs)
                .columns(artifactSignoffs.artifactSignoffsJson)
                .values(toJsonbAsExpression(item));

        return querydslJdbcTemplate.update(insert) == 1 ? item : null;
    }

    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // The history row copies, through a subquery, whatever JSON is stored for the id at call
        // time. Calling it before or after a save or delete therefore decides whether the old or
        // the new state is recorded.
        SQLQuery<Object> selectData = buildSelectQuery().where(artifactSignoffs.artifactSignoffsArtifactId.eq(id));

        SQLInsertClause insert = sqlQueryFactory.insert(artifactSignoffsHistory)
                .set(artifactSignoffsHistory._revisionJson, toJsonb(revision))
                .set(artifactSignoffsHistory.artifactSignoffsJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected Pair<ArtifactSignoffs, ArtifactSignoffs> sqlSave(ArtifactSignoffs item) {
        SQLUpdateClause query = sqlQueryFactory.update(artifactSignoffs)
                .set(artifactSignoffs.artifactSignoffsJson, toJsonb(item))
                .where(artifactSignoffs.artifactSignoffsArtifactId.eq(item.artifactId));

        // An updated count of 0 means no row exists for item.artifactId. Any count other than 1
        // fails rather than creating the row.
        int updated = querydslJdbcTemplate.update(query);
        if (updated != 1) {
            throw new IncorrectResultSizeDataAccessException(1, updated);
        }
        // Only the saved item is known here; no cache event needs the previous one.
        return Pair.of(null, item);
    }

    @Override
    protected int sqlDelete(String id) {
        // Returns the deleted row count, which is 0 for an unknown id, and leaves it to the caller
        // to treat that as an error or not.
        SQLDeleteClause query = sqlQueryFactory.delete(artifactSignoffs)
                .where(artifactSignoffs.artifactSignoffsArtifactId.eq(id));

        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected ArtifactSignoffs sqlGet(String id) {
        // At most one row per id is expected; the row mapper turns its JSON into the item.
        SQLQuery<Object> query = buildSelectQuery().where(artifactSignoffs.artifactSignoffsArtifactId.eq(id));
        return querydslJdbcTemplate.queryForObject(query, artifactSignoffsRowMapper);
    }

    @Override
    protected Stream<ArtifactSignoffs> sqlListStream() {
        // Streams every stored record, with no filter or ordering, through the same row mapper.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), artifactSignoffsRowMapper);
    }

    @Override
    public List<ArtifactSignoffs> listByJsonContainingJsonToken(String token) throws DataStoreIOException {
        try {
            // The JSON is cast to text and searched for the token wrapped in double quotes. For
            // example, token abc matches the JSON string "abc" as a key or a value, but not
            // "xabc". A DataAccessException is logged and rethrown as DataStoreIOException.
            SQLQuery<Object> query = sqlQueryFactory.select(artifactSignoffs.artifactSignoffsJson)
                    .from(artifactSignoffs)
                    .where(castColumnToString(artifactSignoffs.artifactSignoffsJson).contains(String.format("\"%s\"", token)));

            return querydslJdbcTemplate.query(query, artifactSignoffsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Shared by the get, list and revision queries so that they all return the single JSON column
     * the row mapper reads.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory.select(artifactSignoffs.artifactSignoffsJson)
                .from(artifactSignoffs);
    }

    @Override
    protected RowMapper<ArtifactSignoffs> getRowMapper() {
        return artifactSignoffsRowMapper;
    }

    @Override
    protected Class<ArtifactSignoffs> getItemClass() {
        return ArtifactSignoffs.class;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // The top-level JSON field holding the id, the same field that getId reads from the item.
        return new String[] { "artifactId" };
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return artifactSignoffs;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return artifactSignoffs.artifactSignoffsJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        // The same predicate the local queries use, so the base class's own queries match rows the
        // same way.
        return artifactSignoffs.artifactSignoffsArtifactId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return artifactSignoffsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return artifactSignoffsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return artifactSignoffsHistory.artifactSignoffsJson;
    }
}
