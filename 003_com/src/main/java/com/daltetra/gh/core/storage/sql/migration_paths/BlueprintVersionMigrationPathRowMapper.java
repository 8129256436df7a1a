/*
 * Builds a BlueprintVersionMigrationPath from each result row by parsing the text of its JSON
 * column; BlueprintVersionMigrationPathDAO returns it as its row mapper.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one result row into a BlueprintVersionMigrationPath by parsing its JSON column.
 */
@Service
public class BlueprintVersionMigrationPathRowMapper implements RowMapper<BlueprintVersionMigrationPath> {
    /**
     * Taken from the Querydsl column metadata once per instance, so it always names the column
     * registered in the model.
     */
    private final String JSON_COLUMN_NAME = ColumnMetadata.getName(blueprintVersionMigrationPaths.blueprintVersionMigrationPathJson);

    @Override
    public BlueprintVersionMigrationPath mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Each row yields a newly parsed object; rowNum plays no part.
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), BlueprintVersionMigrationPath.class);
    }
}
