package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.storage.sql.StreamJdbcTemplate;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.springframework.jdbc.InvalidResultSetAccessException;

/**
 * Emits one EnrichedHistoryAction per history action id, built from all rows of that id. Rows of
 * one action must be adjacent in the result set, or the action is split into several emitted
 * actions.
 */
public class HistoryActionResultSetSpliterator extends StreamJdbcTemplate.ResultSetSpliterator<EnrichedHistoryAction> {
    private EnrichedHistoryAction currentAction;
    private boolean exhausted;

    protected HistoryActionResultSetSpliterator(ResultSet rs) {
        super(rs);
    }

    @Override
    public boolean tryAdvance(Consumer<? super EnrichedHistoryAction> consumer) {
        try {
            if (exhausted) {
                return false;
            }
            // Fetch rows until an action is complete or the rows are exhausted
            while (true) {
                EnrichedHistoryAction actionToEmit = null;
                // Each iteration reads one row; a finished action is emitted only once the first row of the
                // next id is read.
                boolean hasNext = rs.next();
                if (hasNext) {
                    long id = rs.getLong(ColumnMetadata.getName(QHistoryActions.historyActions.historyActionId));
                    // Consecutive rows of one action are grouped; the previous action is emitted when a new id starts
                    if (currentAction == null || currentAction.historyAction.id != id) {
                        actionToEmit = currentAction;
                        currentAction = new EnrichedHistoryAction();
                        currentAction.historyAction = JSON.parse(rs.getString(ColumnMetadata.getName(QHistoryActions.historyActions.historyActionJson)), HistoryAction.class);
                    }
                    currentAction.historyRevisions.add(JSON.parse(rs.getString("revision_entity_json"), EnrichedHistoryRevision.class));
                } else {
                    // End of rows: the action still being built is emitted here, or nothing if there
                    // were no rows.
                    actionToEmit = currentAction;
                    currentAction = null;
                    exhausted = true;
                }

                if (actionToEmit != null) {
                    consumer.accept(actionToEmit);
                    // Returns true only after the consumer received an action.
                    return true;
                }
                if (!hasNext) {
                    return false;
                }
            }
        } catch (SQLException ex) {
            throw new InvalidResultSetAccessException(ex);
        }
    }
}
