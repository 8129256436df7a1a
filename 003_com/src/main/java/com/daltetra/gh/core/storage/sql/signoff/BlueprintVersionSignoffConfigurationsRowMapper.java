/*
 * Maps each row to a BlueprintVersionSignoffConfigurations by parsing the text of the JSON column.
 * The column is found by the name QueryDSL records for it, resolved once per mapper instance. The
 * rowNum argument plays no part, so each row maps independently of its position.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionSignoffConfigurationsRowMapper implements RowMapper<BlueprintVersionSignoffConfigurations> {
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson);

    @Override
    public BlueprintVersionSignoffConfigurations mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), BlueprintVersionSignoffConfigurations.class);
    }
}
