/*
 * Stores and reads the datapoints of time series in a SQL table through Querydsl queries run by
 * the inherited querydslJdbcTemplate and sqlQueryFactory. get and delete share one filter from
 * inRange: a series id plus optional inclusive bounds in epoch milliseconds, turned into UTC
 * date-times by toDateTime. get reads back only the JSON column and turns each row into a
 * datapoint with TimeSeriesRowMapper. push works one datapoint at a time: it counts the rows at
 * the same series id and timestamp, then inserts, replaces or leaves the row. Spring
 * DataAccessException from any query is rethrown as DataStoreIOException, which the IOException in
 * the signatures covers.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import static com.daltetra.gh.core.storage.sql.model.QTimeSeries.timeSeries;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesDAO;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * One row per datapoint: the series id and timestamp as columns (read from the JSON), the datapoint
 * as JSON.
 */
@Repository
public class TimeSeriesDAO extends AbstractPostgreSQLClient implements ITimeSeriesDAO {

    @Autowired
    private TimeSeriesRowMapper timeSeriesRowMapper;

    /**
     * A null bound adds no condition, so with both null the filter matches the whole series. For
     * example, min=1000 and max=2000 keep the timestamps from 1970-01-01T00:00:01Z to
     * 1970-01-01T00:00:02Z, both ends included.
     */
    private static BooleanExpression inRange(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) {
        BooleanExpression condition = timeSeries.timeSeriesId.eq(timeSeriesId);
        if (timestampMin != null) {
            condition = condition.and(timeSeries.timeSeriesTimestamp.goe(toDateTime(timestampMin)));
        }
        if (timestampMax != null) {
            condition = condition.and(timeSeries.timeSeriesTimestamp.loe(toDateTime(timestampMax)));
        }
        return condition;
    }

    /**
     * Epoch milliseconds become a UTC OffsetDateTime so that they can be compared with the
     * timestamp column. For example, 0 gives 1970-01-01T00:00Z and 1500 gives
     * 1970-01-01T00:00:01.500Z.
     */
    private static OffsetDateTime toDateTime(long timestamp) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
    }

    @Override
    public List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException {
        try {
            // Only the JSON column is selected, because the row mapper reads nothing else. The
            // ascending order on the timestamp column gives the oldest datapoint first.
            return querydslJdbcTemplate.query(sqlQueryFactory.select(timeSeries.timeSeriesJson).from(timeSeries)
                    .where(inRange(timeSeriesId, timestampMin, timestampMax))
                    .orderBy(timeSeries.timeSeriesTimestamp.asc()), timeSeriesRowMapper);
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void push(Collection<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException {
        try {
            for (TimeSeriesDatapoint datapoint : datapoints) {
                BooleanExpression sameTimestamp = timeSeries.timeSeriesId.eq(datapoint.timeSeriesId)
                        .and(timeSeries.timeSeriesTimestamp.eq(toDateTime(datapoint.timestamp)));
                // The count query returns one row even when nothing matches, so the Long it yields
                // can be compared with 0. Any count above 0 means that a datapoint already sits at
                // this series id and timestamp.
                boolean exists = querydslJdbcTemplate.queryForObject(sqlQueryFactory.select(timeSeries.timeSeriesId.count()).from(timeSeries).where(sameTimestamp), Long.class) > 0;
                if (!exists) {
                    // Only the JSON column is written by this insert.
                    querydslJdbcTemplate.update(sqlQueryFactory.insert(timeSeries).columns(timeSeries.timeSeriesJson)
                            .values(QueryBuilderUtils.toJsonbAsExpression(datapoint)));
                } else if (upsert) {
                    // With upsert, the JSON of every row that matches the same series id and
                    // timestamp is replaced. Without upsert, a datapoint whose timestamp is
                    // already taken is skipped and raises no error.
                    querydslJdbcTemplate.update(sqlQueryFactory.update(timeSeries)
                            .set(timeSeries.timeSeriesJson, QueryBuilderUtils.toJsonb(datapoint)).where(sameTimestamp));
                }
            }
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException {
        try {
            // Removes every row that the inRange filter matches. With both bounds null, this
            // deletes the whole series.
            querydslJdbcTemplate.update(sqlQueryFactory.delete(timeSeries).where(inRange(timeSeriesId, timestampMin, timestampMax)));
        } catch (DataAccessException e) {
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
