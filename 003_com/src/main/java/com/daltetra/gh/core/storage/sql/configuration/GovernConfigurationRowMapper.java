package com.daltetra.gh.core.storage.sql.configuration;

import static com.daltetra.gh.core.storage.sql.model.QGovernConfiguration.governConfiguration;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a GovernConfiguration (of the subclass its type names) by parsing its
 * JSON column.
 */
@Service
public class GovernConfigurationRowMapper implements RowMapper<GovernConfiguration> {
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(governConfiguration.configurationItemJson);

    @Override
    public GovernConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), GovernConfiguration.class);
    }
}
