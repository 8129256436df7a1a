/*
 * Maps each result row to a BlueprintVersionTrace by parsing the text of the trace JSON column.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a BlueprintVersionTrace by parsing its JSON column.
 */
@Service
public class BlueprintVersionTraceRowMapper implements RowMapper<BlueprintVersionTrace> {
    /**
     * Resolved from the Querydsl model when the mapper is built, so queries that join other tables
     * still find the trace column by name.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(blueprintVersionTraces.blueprintVersionTraceJson);

    @Override
    public BlueprintVersionTrace mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), BlueprintVersionTrace.class);
    }
}
