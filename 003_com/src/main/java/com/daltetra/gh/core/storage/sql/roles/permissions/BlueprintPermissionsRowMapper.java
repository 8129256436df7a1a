/*
 * Spring RowMapper that builds a BlueprintPermissions by parsing the text of a row's JSON column;
 * BlueprintPermissionsDAO hands it out as its row mapper.
 */
package com.daltetra.gh.core.storage.sql.roles.permissions;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a BlueprintPermissions by parsing its JSON column.
 */
@Service
public class BlueprintPermissionsRowMapper implements RowMapper<BlueprintPermissions> {
    /**
     * Resolved once per mapper from the QBlueprintPermissions metadata; the result set must
     * contain a column with that label.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(blueprintPermissions.blueprintPermissionsJson);

    @Override
    public BlueprintPermissions mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), BlueprintPermissions.class);
    }
}
