/*
 * Builds an EnrichedBlueprint from three JSON columns of a row, read by name: the blueprint
 * itself, plus its optional role assignments and permissions.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one row of BlueprintDAO's base query (blueprint, role assignments and permissions JSON
 * columns) into an EnrichedBlueprint. The left-joined columns may be null.
 */
@Service
public class EnrichedBlueprintRowMapper implements RowMapper<EnrichedBlueprint> {

    @Override
    public EnrichedBlueprint mapRow(ResultSet rs, int rowNum) throws SQLException {
        EnrichedBlueprint enrichedBlueprint = new EnrichedBlueprint();
        // The blueprint column is parsed without a null check, unlike the two joined columns
        // below.
        enrichedBlueprint.blueprint = JSON.parse(rs.getString(ColumnMetadata.getName(blueprints.blueprintJson)), Blueprint.class);
        enrichedBlueprint.blueprintRoleAssignments = parseOrNull(rs.getString(ColumnMetadata.getName(blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class);
        enrichedBlueprint.blueprintPermissions = parseOrNull(rs.getString(ColumnMetadata.getName(blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class);
        return enrichedBlueprint;
    }

    /**
     * Returns null for a null column, which is what a left join gives when the blueprint has no
     * such row, and otherwise parses the JSON. It is package-private so that
     * EnrichedBlueprintVersionRowMapper can reuse it.
     */
    static <T> T parseOrNull(String json, Class<T> clazz) {
        return json == null ? null : JSON.parse(json, clazz);
    }
}
