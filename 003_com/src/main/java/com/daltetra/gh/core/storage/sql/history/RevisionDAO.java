/*
 * Hands out history ids from Postgres sequences and inserts history action rows. Every public
 * method is marked @GHMandatoryTransaction. Each id is drawn with nextval, so callers obtain
 * action and revision ids before writing rows that carry them. Database access errors while
 * drawing ids are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.history.IRevisionDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * {@link IRevisionDAO} implementation for a Postgres database.
 */
@Repository
public class RevisionDAO extends AbstractPostgreSQLClient implements IRevisionDAO {

    /**
     * One static logger shared by all instances, under the "gh.storage.revisions" category.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.revisions");

    /**
     * {@inheritDoc}
     */
    @Override
    @GHMandatoryTransaction
    public long newActionId() throws DataStoreIOException {
        // Action and revision ids come from two separate sequences, so their values are unrelated
        // to each other.
        return newId("history_actions_seq");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @GHMandatoryTransaction
    public long newRevisionId() throws DataStoreIOException {
        return newId("history_revisions_seq");
    }

    @Override
    @GHMandatoryTransaction
    public void createHistoryAction(HistoryAction historyAction) throws DataStoreIOException {
        // Only the JSON column is given. Any update count other than 1 is turned into a
        // DataStoreIOException that names the action id.
        SQLInsertClause query = sqlQueryFactory
                .insert(QHistoryActions.historyActions)
                .columns(QHistoryActions.historyActions.historyActionJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(historyAction));
        if (querydslJdbcTemplate.update(query) != 1) {
            throw new DataStoreIOException("Cannot create history action " + historyAction.id);
        }
    }

    /**
     * Runs SELECT nextval(sequenceName). A Postgres sequence value is consumed even if the
     * transaction later rolls back, so ids can have gaps. Only DataAccessException is caught here;
     * it is logged and then wrapped.
     */
    private long newId(String sequenceName) throws DataStoreIOException {
        try {
            SQLQuery<Long> sqlQuery = sqlQueryFactory.select(SQLExpressions.nextval(sequenceName));
            return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

}
