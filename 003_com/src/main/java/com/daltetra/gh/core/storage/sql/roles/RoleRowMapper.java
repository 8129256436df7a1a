/*
 * Spring RowMapper that rebuilds a Role from the role_json column of a roles row, read as a string
 * and parsed as JSON.
 */
package com.daltetra.gh.core.storage.sql.roles;

import static com.daltetra.gh.core.storage.sql.model.QRoles.roles;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.Role;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a Role by parsing its JSON column.
 */
@Service
public class RoleRowMapper implements RowMapper<Role> {
    /**
     * Column name taken from the QRoles metadata, so a rename there carries over to this mapper.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(roles.roleJson);

    @Override
    public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), Role.class);
    }
}
