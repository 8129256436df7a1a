/*
 * Turns one history query row into an EnrichedHistoryAction. The action JSON is taken from the
 * history actions table's JSON column, and a list of enriched revisions is taken from a column
 * labelled "revisions". Both are parsed with the JSON utility and combined through
 * EnrichedHistoryAction.build.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.google.gson.reflect.TypeToken;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Maps an SQL row to an {@link EnrichedHistoryAction}.
 */
@Service
public class EnrichedHistoryActionRowMapper implements RowMapper<EnrichedHistoryAction> {

    /**
     * {@inheritDoc}
     */
    @Override
    public EnrichedHistoryAction mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The action column label is read from the Querydsl column metadata, so it follows the
        // mapped column name. "revisions" has to be an alias in the query, holding a JSON array.
        // The Gson TypeToken supplies the parameterized List<EnrichedHistoryRevision> type,
        // because a plain List.class would lose the element type.
        EnrichedHistoryAction eha = EnrichedHistoryAction.build(
            JSON.parse(rs.getString(ColumnMetadata.getName(QHistoryActions.historyActions.historyActionJson)), HistoryAction.class),
            JSON.<List<EnrichedHistoryRevision>>parse(rs.getString("revisions"), TypeToken.getParameterized(List.class, EnrichedHistoryRevision.class).getType())
        );
        return eha;
    }
}
