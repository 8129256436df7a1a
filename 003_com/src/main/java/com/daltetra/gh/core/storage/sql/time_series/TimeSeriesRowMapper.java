/*
 * TimeSeriesDAO.get selects only the JSON column and hands each row to this mapper, which returns
 * the parsed datapoint as the list item.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import static com.daltetra.gh.core.storage.sql.model.QTimeSeries.timeSeries;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one row of the time_series table into a TimeSeriesDatapoint by parsing its JSON column.
 */
@Service
public class TimeSeriesRowMapper implements RowMapper<TimeSeriesDatapoint> {
    /**
     * The column name comes from the Querydsl path metadata rather than from a literal. The column
     * is read by name, so any query using this mapper must select it.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(timeSeries.timeSeriesJson);

    @Override
    public TimeSeriesDatapoint mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), TimeSeriesDatapoint.class);
    }
}
