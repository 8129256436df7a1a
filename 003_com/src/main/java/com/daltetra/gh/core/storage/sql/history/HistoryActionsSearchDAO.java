/*
 * Runs one PostgreSQL query per search. A CTE unions every history table listed in REVISION_TABLES
 * into one shape (entity type, revision id, action id, revision JSON, entity JSON, entity key),
 * and each history action row gets a JSON array of its revisions built from that union. For each
 * revision, a lateral join finds the latest earlier revision of the same entity type and key,
 * which supplies the before state. Filters are appended as SQL fragments while their values go
 * into a parallel argument list, so the order of appends must match the order of placeholders.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.storage.history.IHistorySearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Searches the history actions, newest first, each with the revisions it made: every revision
 * carries the entity after it ("after") and the entity at its previous revision ("before").
 * The common filters apply to the action; the entity type and id of the search config, its
 * revision id and its operation select the revisions, and an action is kept when one matches.
 */
@Repository
public class HistoryActionsSearchDAO extends AbstractPostgreSQLClient implements IHistorySearchDAO {

    // Entity type, history table, entity JSON column, entity key: one line per revision kind the
    // enriched revisions know.
    private static final String[][] REVISION_TABLES = {
            {"BLUEPRINT", "blueprints_history", "blueprint_json", "blueprint_id"},
            {"BLUEPRINT_VERSION", "blueprint_versions_history", "blueprint_version_json", "blueprint_version_blueprint_id || '/' || blueprint_version_version_id"},
            {"BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS", "blueprint_version_signoff_configurations_history", "blueprint_version_signoff_configurations_json",
                    "blueprint_version_signoff_configurations_blueprint_id || '/' || blueprint_version_signoff_configurations_version_id"},
            {"ARTIFACT", "artifacts_history", "artifact_json", "artifact_id"},
            {"ARTIFACT_SIGNOFFS", "artifact_signoffs_history", "artifact_signoffs_json", "artifact_signoffs_artifact_id"},
            {"UPLOADED_FILE", "uploaded_files_history", "uploaded_file_json", "uploaded_file_id"},
            {"ROLE", "roles_history", "role_json", "role_id"},
            {"BLUEPRINT_ROLE_ASSIGNMENTS", "blueprint_role_assignments_history", "blueprint_role_assignments_json", "blueprint_role_assignments_blueprint_id"},
            {"BLUEPRINT_PERMISSIONS", "blueprint_permissions_history", "blueprint_permissions_json", "blueprint_permissions_blueprint_id"},
            {"CUSTOM_PAGE", "custom_pages_history", "custom_page_json", "custom_page_id"},
            {"GOVERN_CONFIGURATION", "govern_configuration_history", "configuration_item_json", "configuration_item_id"},
            {"TIME_SERIES", "time_series_history", "time_series_json", "time_series_id || '/' || time_series_timestamp"},
            {"REFERENCE_RELATIONSHIP", "reference_relationships_history", "reference_relationship_json",
                    "reference_relationship_artifact_id_from || '/' || reference_relationship_artifact_id_to"},
    };

    /**
     * Receives each result row, with its history_action_json and revisions columns.
     */
    @Autowired
    private EnrichedHistoryActionRowMapper enrichedHistoryActionRowMapper;

    @Override
    public Stream<EnrichedHistoryAction> searchHistoryActionsStream(HistorySearchConfig searchConfig, @Nullable Long afterActionId) {
        List<String> unions = new ArrayList<>();
        for (String[] t : REVISION_TABLES) {
            // Every branch must yield the same six columns in the same order for UNION ALL to
            // work; the key expression t[3] joins composite keys with '/', so blueprint b1 version
            // v2 gives "b1/v2", the same form that key() builds.
            unions.add("SELECT '" + t[0] + "' AS et, _revision_id AS rid, _revision_action_id AS aid, _revision_json AS rj, " + t[2] + " AS js, " + t[3] + " AS k FROM " + t[1]);
        }
        List<Object> revisionArgs = new ArrayList<>();
        StringBuilder revisionFilter = new StringBuilder();
        // Null means no entity filter, so revisions of every type stay in play; TIME_SERIES and
        // REFERENCE_RELATIONSHIP have no branch in entityOf and are reached only this way.
        String[] entity = entityOf(searchConfig);
        if (entity != null) {
            revisionFilter.append(" AND r.et = ?");
            revisionArgs.add(entity[0]);
            // A null key keeps the type filter alone, matching every entity of that type.
            if (entity[1] != null) {
                revisionFilter.append(" AND r.k = ?");
                revisionArgs.add(entity[1]);
            }
        }
        if (searchConfig.revisionId != null) {
            revisionFilter.append(" AND r.rid = ?");
            revisionArgs.add(searchConfig.revisionId);
        }
        if (searchConfig.operation != null) {
            // Compares the operation field of the revision JSON as text.
            revisionFilter.append(" AND r.rj->>'operation' = ?");
            revisionArgs.add(searchConfig.operation);
        }

        // The revision arguments come first because the revision filter is first used inside the
        // correlated subquery in the select list, ahead of any WHERE placeholder.
        List<Object> args = new ArrayList<>(revisionArgs);
        // WHERE true lets every later filter start with AND. The subquery aggregates the action's
        // matching revisions ordered by revision id. When the entity has no earlier revision,
        // 'before' is null and 'previousRevision' is 0. COALESCE turns an action with no matching
        // revision into an empty array rather than null.
        StringBuilder sql = new StringBuilder("WITH revs AS (" + String.join(" UNION ALL ", unions) + ")"
                + " SELECT a.history_action_json, COALESCE((SELECT json_agg(json_build_object('entityType', r.et, 'historyRevision', r.rj,"
                + " 'after', r.js, 'before', p.js, 'previousRevision', COALESCE(p.rid, 0)) ORDER BY r.rid)"
                + " FROM revs r LEFT JOIN LATERAL (SELECT q.rid, q.js FROM revs q WHERE q.et = r.et AND q.k = r.k AND q.rid < r.rid ORDER BY q.rid DESC LIMIT 1) p ON true"
                + " WHERE r.aid = a.history_action_id" + revisionFilter + "), '[]') AS revisions"
                + " FROM history_actions a WHERE true");
        // With a revision filter, an action is kept only if at least one of its revisions passes
        // it. The same fragment appears a second time, so its arguments are added again: a
        // blueprint search for b1 gives the args BLUEPRINT, b1, BLUEPRINT, b1 before any action
        // filter.
        if (revisionFilter.length() > 0) {
            sql.append(" AND EXISTS (SELECT 1 FROM revs r WHERE r.aid = a.history_action_id").append(revisionFilter).append(")");
            args.addAll(revisionArgs);
        }
        if (searchConfig.actionId != null) {
            sql.append(" AND a.history_action_id = ?");
            args.add(searchConfig.actionId);
        }
        if (searchConfig.actionAfterDate != null) {
            // Both date bounds are inclusive and compare against the timestamp field of the action
            // JSON, cast to bigint.
            sql.append(" AND (a.history_action_json->>'timestamp')::bigint >= ?");
            args.add(searchConfig.actionAfterDate);
        }
        if (searchConfig.actionBeforeDate != null) {
            sql.append(" AND (a.history_action_json->>'timestamp')::bigint <= ?");
            args.add(searchConfig.actionBeforeDate);
        }
        if (searchConfig.user != null) {
            sql.append(" AND a.history_action_user = ?");
            args.add(searchConfig.user);
        }
        if (searchConfig.actionType != null) {
            sql.append(" AND a.history_action_json->>'type' = ?");
            args.add(searchConfig.actionType);
        }
        if (afterActionId != null) {
            // Keyset paging: rows are ordered by descending id, so passing the last id of one page
            // returns the next, older page.
            sql.append(" AND a.history_action_id < ?");
            args.add(afterActionId);
        }
        sql.append(" ORDER BY a.history_action_id DESC");
        return querydslJdbcTemplate.queryForStream(sql.toString(), enrichedHistoryActionRowMapper, args.toArray());
    }

    /**
     * The entity type and key that a search config selects; null for all entities, a null key for
     * every entity of the type.
     */
    private static String @Nullable [] entityOf(HistorySearchConfig c) {
        // The checks run in this order and the first matching subtype wins; any config not listed
        // here gives null, and so no entity filter.
        if (c instanceof HistorySearchConfig.BlueprintHistorySearchConfig b) return new String[] {"BLUEPRINT", b.blueprintId};
        // The key is built with key() so it has the same blueprintId/versionId form as the SQL key
        // expression.
        if (c instanceof HistorySearchConfig.BlueprintVersionHistorySearchConfig b) return new String[] {"BLUEPRINT_VERSION", key(b.blueprintVersionId)};
        if (c instanceof HistorySearchConfig.BlueprintVersionSignoffConfigurationsHistorySearchConfig b) {
            return new String[] {"BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS", key(b.blueprintVersionId)};
        }
        if (c instanceof HistorySearchConfig.ArtifactHistorySearchConfig a) return new String[] {"ARTIFACT", a.artifactId};
        if (c instanceof HistorySearchConfig.ArtifactSignoffHistorySearchConfig a) return new String[] {"ARTIFACT_SIGNOFFS", a.artifactId};
        if (c instanceof HistorySearchConfig.UploadedFileHistorySearchConfig u) return new String[] {"UPLOADED_FILE", u.uploadedFileId};
        if (c instanceof HistorySearchConfig.RoleHistorySearchConfig r) return new String[] {"ROLE", r.roleId};
        if (c instanceof HistorySearchConfig.BlueprintRoleAssignmentsHistorySearchConfig b) return new String[] {"BLUEPRINT_ROLE_ASSIGNMENTS", b.blueprintId};
        if (c instanceof HistorySearchConfig.BlueprintPermissionsHistorySearchConfig b) return new String[] {"BLUEPRINT_PERMISSIONS", b.blueprintId};
        if (c instanceof HistorySearchConfig.CustomPageHistorySearchConfig p) return new String[] {"CUSTOM_PAGE", p.customPageId};
        if (c instanceof HistorySearchConfig.GovernConfigurationSearchConfig g) return new String[] {"GOVERN_CONFIGURATION", g.governConfigurationId};
        return null;
    }

    private static @Nullable String key(@Nullable BlueprintVersionId id) {
        // A null id yields a null key, which the search reads as every entity of that type.
        return id == null ? null : id.blueprintId + "/" + id.versionId;
    }
}
