/*
 * Builds an EnrichedBlueprintVersion from six JSON columns of one row. Each column is read by name
 * and passed through parseOrNull, so any of them may be absent and then comes out as null.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.blueprints.EnrichedBlueprintRowMapper.parseOrNull;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersions.blueprintVersions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Turns one row of BlueprintVersionDAO's enriched query (blueprint, version, trace, sign-off
 * configurations, role assignments and permissions JSON columns) into an EnrichedBlueprintVersion.
 * The left-joined columns may be null.
 */
@Service
public class EnrichedBlueprintVersionRowMapper implements RowMapper<EnrichedBlueprintVersion> {

    @Override
    public EnrichedBlueprintVersion mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The sign-off configurations are parsed first because they are used twice: their holders
        // give the list passed to build, and the whole object is set on the result afterwards.
        BlueprintVersionSignoffConfigurations signoffs = parseOrNull(rs.getString(ColumnMetadata.getName(blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson)), BlueprintVersionSignoffConfigurations.class);
        // The last argument lists each holder's signoffConfiguration in holder order, so holders
        // [h1, h2] give [h1.signoffConfiguration, h2.signoffConfiguration]. With a null sign-off
        // column it is null rather than an empty list, and Stream.toList makes the list
        // unmodifiable.
        EnrichedBlueprintVersion enrichedBlueprintVersion = EnrichedBlueprintVersion.build(
                parseOrNull(rs.getString(ColumnMetadata.getName(blueprints.blueprintJson)), Blueprint.class),
                parseOrNull(rs.getString(ColumnMetadata.getName(blueprintVersions.blueprintVersionJson)), BlueprintVersion.class),
                parseOrNull(rs.getString(ColumnMetadata.getName(blueprintVersionTraces.blueprintVersionTraceJson)), BlueprintVersionTrace.class),
                parseOrNull(rs.getString(ColumnMetadata.getName(blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class),
                parseOrNull(rs.getString(ColumnMetadata.getName(blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class),
                signoffs == null ? null : signoffs.signoffConfigurationHolders.stream().map(h -> h.signoffConfiguration).toList());
        // None of build's arguments carries the whole sign-off object, so it is set here on the
        // built result.
        enrichedBlueprintVersion.blueprintVersionSignoffConfigurations = signoffs;
        return enrichedBlueprintVersion;
    }
}
