/*
 * Hands out new action and revision ids as longs and stores history actions; each call may fail
 * with a data-store error.
 */
package com.daltetra.gh.core.storage.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.history.HistoryAction;

public interface IRevisionDAO {
    long newActionId() throws DataStoreIOException;

    long newRevisionId() throws DataStoreIOException;

    void createHistoryAction(HistoryAction historyAction) throws DataStoreIOException;
}
