/*
 * Spring RowMapper that reads the JSON column of a blueprint role assignments row as text and
 * parses it into a BlueprintRoleAssignments. Any other columns in the row are ignored.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a BlueprintRoleAssignments by parsing its JSON column.
 */
@Service
public class BlueprintRoleAssignmentsRowMapper implements RowMapper<BlueprintRoleAssignments> {
    /**
     * The name comes from the query type's column metadata, so queries must return that column
     * under its own name, not under an alias.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(blueprintRoleAssignments.blueprintRoleAssignmentsJson);

    @Override
    public BlueprintRoleAssignments mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), BlueprintRoleAssignments.class);
    }
}
