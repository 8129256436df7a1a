/*
 * Turns the JSON text of the time series relationship column into a TimeSeriesRelationship for
 * Spring JDBC queries that return rows of the time series relationships table.
 */
package com.daltetra.gh.core.storage.sql.time_series.relationships;

import static com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships.timeSeriesRelationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a TimeSeriesRelationship by parsing its JSON column.
 */
@Service
public class TimeSeriesRelationshipsRowMapper implements RowMapper<TimeSeriesRelationship> {
    /**
     * The name is taken from the generated Querydsl path, so a rename in the model carries through
     * here. A result set without this column makes getString throw SQLException.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(timeSeriesRelationships.timeSeriesRelationshipJson);

    @Override
    public TimeSeriesRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), TimeSeriesRelationship.class);
    }
}
