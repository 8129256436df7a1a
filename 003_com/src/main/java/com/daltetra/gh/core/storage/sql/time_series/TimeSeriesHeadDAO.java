/*
 * Stores time series heads as JSON rows in PostgreSQL through Querydsl and keeps a history table
 * alongside: each write to the heads table is paired with a history insert that carries a revision
 * from the history data service. Ids come from a database sequence, and reads parse the stored
 * JSON back through the shared row mapper. Lookups by id, by id list and by owner all query the
 * same heads table. Spring data access errors are logged and rethrown as DataStoreIOException, and
 * a missing head on a single read becomes NotFoundException.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import static com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads.timeSeriesHeads;
import static com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeadsHistory.timeSeriesHeadsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesHead;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class TimeSeriesHeadDAO extends AbstractPostgreSQLClient implements ITimeSeriesHeadDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.time-series-head");

    /**
     * Supplies the revision JSON written next to every head insert or owner removal in the history
     * table.
     */
    @Autowired
    private IHistoryDataService historyDataService;

    @Override
    public String newId() throws IOException {
        try {
            // Each call draws the next value of time_series_seq, so successive ids differ, and the
            // number is returned as a decimal string: 42 becomes "42".
            SQLQuery<Long> sqlQuery = this.sqlQueryFactory.select(SQLExpressions.nextval("time_series_seq"));
            long seq = this.querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
            return Long.toString(seq);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }

    }

    @Override
    public boolean exists(String id) throws IOException {
        try {
            // Selecting a constant avoids loading the JSON; presence is decided only by whether
            // any row comes back, not by the value read.
            SQLQuery<Integer> query = this.sqlQueryFactory.select(Expressions.constant(1)) //
                    .from(timeSeriesHeads)
                    .where(timeSeriesHeads.timeSeriesHeadId.eq(id));
            return !(this.querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty());

        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void create(TimeSeriesHead timeSeriesHead) throws IOException {
        try {
            // add the new time series head
            SQLInsertClause insertQuery = this.sqlQueryFactory.insert(timeSeriesHeads)
                    .set(timeSeriesHeads.timeSeriesHeadJson, QueryBuilderUtils.toJsonb(timeSeriesHead));
            this.querydslJdbcTemplate.update(insertQuery);

            // The history row copies the same JSON under an ADD revision, so history records the
            // head as it was first stored.
            HistoryRevision revision = historyDataService.createRevision(RevisionType.ADD, EntityType.TIME_SERIES_HEAD);
            SQLInsertClause insertHistoryQuery = this.sqlQueryFactory.insert(timeSeriesHeadsHistory)
                    .set(timeSeriesHeadsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                    .set(timeSeriesHeadsHistory.timeSeriesHeadJson, QueryBuilderUtils.toJsonb(timeSeriesHead));
            this.querydslJdbcTemplate.update(insertHistoryQuery);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }

    }

    @Override
    public TimeSeriesHead get(String id) throws IOException {
        try {
            SQLQuery<?> query = this.sqlQueryFactory.select(timeSeriesHeads.timeSeriesHeadJson) //
                    .from(timeSeriesHeads)
                    .where(timeSeriesHeads.timeSeriesHeadId.eq(id));
            // queryForObject expects exactly one row; zero rows raise
            // IncorrectResultSizeDataAccessException, handled below.
            return this.querydslJdbcTemplate.queryForObject(query, new TimeSeriesHeadRowMapper());
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new NotFoundException("Time Series Head does not exist: " + id);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Stream<TimeSeriesHead> listTimeSeriesHeadStream(List<String> timeSeriesHeads) throws IOException {
        try {
            // Fetches only the heads whose id is in the given list; ids with no row are simply
            // absent from the stream, and repeating an id in the list does not repeat its head.
            SQLQuery<?> query = this.sqlQueryFactory.select(
                            com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson) //
                    .from(com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads.timeSeriesHeads)
                    .where(com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.in(timeSeriesHeads));

            // The stream is returned unconsumed and rows are mapped as the caller reads them;
            // deleteOwnersFromTimeSeriesHeads closes its own stream of this kind with
            // try-with-resources.
            return this.querydslJdbcTemplate.queryForStream(query, new TimeSeriesHeadRowMapper());
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Shared by get and listTimeSeriesHeadStream: each row must carry the head JSON column, which
     * is read by its column name and parsed into a TimeSeriesHead.
     */
    public static class TimeSeriesHeadRowMapper implements RowMapper<TimeSeriesHead> {
        @Override
        public TimeSeriesHead mapRow(ResultSet rs, int rowNum) throws SQLException {
            return JSON.parse(rs.getString(ColumnMetadata.getName(timeSeriesHeads.timeSeriesHeadJson)), TimeSeriesHead.class);
        }
    }

    @Override
    public void deleteOwnersFromTimeSeriesHeads(String owner) throws IOException {
        try {
            // Finds heads whose JSON owner field equals the given owner; only their ids are read
            // here, because the JSON itself is changed in SQL below.
            SQLQuery<String> query = this.sqlQueryFactory
                .select(timeSeriesHeads.timeSeriesHeadId)
                .from(timeSeriesHeads)
                .where(QueryBuilderUtils.jsonString(timeSeriesHeads.timeSeriesHeadJson, "owner").eq(owner));

            // Try-with-resources closes the id stream after the loop, whether the loop ends
            // normally or through an exception thrown from the lambda.
            try (Stream<String> queryStream = this.querydslJdbcTemplate.queryForStream(query, (rs, num) -> rs.getString(ColumnMetadata.getName(timeSeriesHeads.timeSeriesHeadId)))) {
                // One update clause and one insert clause are reused for all ids, and each id adds
                // one batch entry to both, so the two batches always stay the same length.
                SQLUpdateClause update = this.sqlQueryFactory.update(timeSeriesHeads);
                SQLInsertClause insertHistory = this.sqlQueryFactory.insert(timeSeriesHeadsHistory);
                // The lambda cannot assign a local variable, so this flag records whether any id
                // was seen; it keeps empty batches from being executed when no head has this
                // owner.
                AtomicBoolean hasAtLeastOneMatch = new AtomicBoolean(false);

                queryStream.forEach(id -> {
                    hasAtLeastOneMatch.set(true);

                    // remove the 'owner' key from the stored JSON
                    update.set(
                            Collections.singletonList(timeSeriesHeads.timeSeriesHeadJson),
                            Collections.singletonList(Expressions.template(Object.class, "{0} - 'owner'", timeSeriesHeads.timeSeriesHeadJson))
                    )
                    .where(timeSeriesHeads.timeSeriesHeadId.eq(id)).addBatch();

                    // This query is embedded in the history insert as a subquery rather than run
                    // now, so it reads the stored JSON only when the insert batch executes.
                    SQLQuery<Object> getNewJson = this.sqlQueryFactory.select(timeSeriesHeads.timeSeriesHeadJson)
                            .from(timeSeriesHeads)
                            .where(timeSeriesHeads.timeSeriesHeadId.eq(id));

                    // createRevision throws a checked IOException, which the lambda cannot throw,
                    // so it is wrapped in UncheckedIOException and unwrapped by the outer catch.
                    try {
                        HistoryRevision historyRevision = historyDataService.createRevision(RevisionType.UPDATE, EntityType.TIME_SERIES_HEAD);
                        insertHistory
                                .set(timeSeriesHeadsHistory.timeSeriesHeadJson, (Object) getNewJson)
                                .set(timeSeriesHeadsHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
                                .addBatch();

                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });

                // The update batch runs first, so each history subquery then reads the JSON with
                // owner already removed and the history row shows the head after the change.
                if (hasAtLeastOneMatch.get()) {
                    this.querydslJdbcTemplate.batchUpdate(update);
                    this.querydslJdbcTemplate.batchUpdate(insertHistory);
                }
            }

        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        } catch(UncheckedIOException uncheckedIOException) {
            // Restores the IOException from createRevision, so callers see the checked exception
            // the method declares instead of the wrapper.
            throw uncheckedIOException.getCause();
        }


    }
}
