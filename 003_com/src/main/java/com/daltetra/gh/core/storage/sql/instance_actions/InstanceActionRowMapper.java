/*
 * Maps each result row to an InstanceAction by parsing the instance action JSON column;
 * InstanceActionDAO hands it to its base class as the row mapper.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import static com.daltetra.gh.core.storage.sql.model.QInstanceActions.instanceActions;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into an InstanceAction by parsing its JSON column.
 */
@Service
public class InstanceActionRowMapper implements RowMapper<InstanceAction> {
    /**
     * Resolved once per instance from the column metadata, so the lookup by name in each row needs
     * no hard-coded column name.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(instanceActions.instanceActionJson);

    @Override
    public InstanceAction mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), InstanceAction.class);
    }
}
