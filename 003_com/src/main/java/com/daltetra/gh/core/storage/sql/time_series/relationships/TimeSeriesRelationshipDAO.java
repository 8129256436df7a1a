/*
 * Binds the generic SQL relationship DAO to time series by naming the relationship, time series
 * and history tables. It also names the key columns that link a relationship to its time series
 * and artifact, the JSON column, and the row mapper. It decides what each revision writes to
 * history. It picks the cache event that a create, update or delete raises, keyed in each case by
 * the relationship's artifact id.
 */
package com.daltetra.gh.core.storage.sql.time_series.relationships;

import static com.daltetra.gh.core.storage.sql.model.QTimeSeries.timeSeries;
import static com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships.timeSeriesRelationships;
import static com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class TimeSeriesRelationshipDAO extends AbstractSQLRelationshipDAO<TimeSeriesRelationship> implements ITimeSeriesRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.time-series.relationships");

    /**
     * Injected as a bean, and the same mapper is handed to the base class on every getRowMapper
     * call.
     */
    @Autowired
    private TimeSeriesRelationshipsRowMapper timeSeriesRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.TIME_SERIES_RELATIONSHIP;
    }

    /**
     * The pair holds the relationship before the change on the left and after it on the right. A
     * DELETE records the left, and every other operation records the right. Deleting relationship
     * A stores A's JSON, while updating A to B stores B's.
     */
    @Override
    protected void sqlCreateRevision(Pair<TimeSeriesRelationship, TimeSeriesRelationship> timeSeriesRelationship, HistoryRevision revision) throws DataStoreIOException {
        // store the deleted item in history for delete operations, the future item for other operations
        TimeSeriesRelationship relationship = (revision.operation == RevisionType.DELETE) ? timeSeriesRelationship.getLeft() : timeSeriesRelationship.getRight();

        // add the new model of the relationship to the history
        SQLInsertClause insertHistory = this.sqlQueryFactory.insert(timeSeriesRelationshipsHistory)
                .set(timeSeriesRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(timeSeriesRelationshipsHistory.timeSeriesRelationshipJson, QueryBuilderUtils.toJsonb(relationship));

        // Exactly one row must be inserted; any other count is raised as DataStoreIOException, so
        // an insert that writes nothing is reported instead of ignored.
        int ret = this.querydslJdbcTemplate.update(insertHistory);
        if (ret != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return timeSeriesRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return timeSeries;
    }

    /**
     * getEntityKey and getRelationshipEntityKey are the matching time series id columns on the
     * time series table and on the relationship table respectively.
     */
    @Override
    protected StringExpression getEntityKey() {
        return timeSeries.timeSeriesId;
    }

    @Override
    protected StringExpression getRelationshipEntityKey() {
        return timeSeriesRelationships.timeSeriesRelationshipTimeSeriesId;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return timeSeriesRelationships.timeSeriesRelationshipArtifactId;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return timeSeriesRelationships.timeSeriesRelationshipJson;
    }

    @Override
    protected RowMapper<TimeSeriesRelationship> getRowMapper() {
        return timeSeriesRelationshipsRowMapper;
    }

    @Override
    protected CacheEvent getCreateCacheEvent(TimeSeriesRelationship item) {
        return new CacheEvent.TimeseriesRelationshipsCacheEvent(item.artifactId);
    }

    /**
     * An update raises the event for the new item's artifact only; the old item's artifact id is
     * not used, so if the two differ only the new artifact is signalled.
     */
    @Override
    protected CacheEvent getUpdateCacheEvent(TimeSeriesRelationship oldItem, TimeSeriesRelationship newItem) {
        return new CacheEvent.TimeseriesRelationshipsCacheEvent(newItem.artifactId);
    }

    @Override
    protected CacheEvent getDeleteCacheEvent(TimeSeriesRelationship item) {
        return new CacheEvent.TimeseriesRelationshipsCacheEvent(item.artifactId);
    }
}
