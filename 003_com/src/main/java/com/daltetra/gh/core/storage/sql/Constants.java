/*
 * Holds fixed QueryDSL metadata for the SQL storage layer: which database sequence supplies the
 * ids of which table, and which payload columns (mostly JSON) each table carries. ALL_DB_SEQUENCES
 * pairs each sequence name with its table, its id column and, where one exists, the matching
 * history table and id column. ALL_DB_TABLES lists DBTableWithColumnInfo entries, and each entry's
 * revision columns decide whether isHistoryTable reports it as a history table. The nested holder
 * classes at the end repeat the sequence names as plain String constants, so they and the array
 * literals must be edited together. Everything is built once during class initialisation and never
 * reassigned.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions;
import com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptionsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsLinks;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsWithRelationships;
import com.daltetra.gh.core.storage.sql.model.QCacheBlueprintVersionsBackreferencesDefinitions;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.model.QPluginInstallScriptRun;
import com.daltetra.gh.core.storage.sql.model.QPluginInstallScriptRunHistory;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurationsHistory;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeries;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeadsHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.model.QUploadedFilesHistory;
import com.daltetra.gh.core.storage.sql.model.QUserConfiguration;
import com.daltetra.gh.core.storage.sql.model.QUserConfigurationHistory;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.ComparableExpressionBase;
import com.querydsl.sql.RelationalPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Constants describing the DB sequences and tables.
 */
public class Constants {
    /**
     * Represents the name and table info of a DB sequence.
     *
     * @param name identifier for this sequence
     * @param table the table whose ids come from this sequence
     * @param idColumn the id column of the table
     * @param historyTable the corresponding history table, if any
     * @param historyIdColumn the id column of the history table, if any
     */
    public static record DBSequenceWithTableInfo(
        String name,
        RelationalPath<?> table,
        ComparableExpressionBase<?> idColumn,
        @Nullable RelationalPath<?> historyTable,
        @Nullable ComparableExpressionBase<?> historyIdColumn) {}

    /**
     * Five entries, one per sequence. The first three (artifacts, uploaded files, time series)
     * each name a history table whose id column carries the same id as the main table, so one
     * sequence feeds both. The two history sequences pass null for both history fields because
     * their own tables have no history counterpart. Each name string here must match the constant
     * in Artifact, UploadedFiles, TimeSeries or History below; for example "artifacts_seq" appears
     * both in the first entry and in Artifact.SEQUENCE, and nothing in the code checks that they
     * agree.
     */
    public static final DBSequenceWithTableInfo[] ALL_DB_SEQUENCES = {
        new DBSequenceWithTableInfo(
            "artifacts_seq",
            QArtifacts.artifacts,
            QArtifacts.artifacts.artifactId,
            QArtifactsHistory.artifactsHistory,
            QArtifactsHistory.artifactsHistory.artifactId
        ),
        new DBSequenceWithTableInfo(
            "uploaded_files_seq",
            QUploadedFiles.uploadedFiles,
            QUploadedFiles.uploadedFiles.uploadedFileId,
            QUploadedFilesHistory.uploadedFilesHistory,
            QUploadedFilesHistory.uploadedFilesHistory.uploadedFileId
        ),
        new DBSequenceWithTableInfo(
            "time_series_seq",
            QTimeSeries.timeSeries,
            QTimeSeries.timeSeries.timeSeriesId,
            QTimeSeriesHistory.timeSeriesHistory,
            QTimeSeriesHistory.timeSeriesHistory.timeSeriesId
        ),
        new DBSequenceWithTableInfo(
            "history_actions_seq",
            QHistoryActions.historyActions,
            QHistoryActions.historyActions.historyActionId,
            null,
            null
        ),
        new DBSequenceWithTableInfo(
            "history_revisions_seq",
            Q_historyRevisions.HistoryRevisions,
            Q_historyRevisions.HistoryRevisions._revisionId,
            null,
            null
        )
    };

    /**
     * Represents a DB table and its columns.
     */
    public static class DBTableWithColumnInfo {
        /** the table. */
        public final RelationalPath<?> table;

        /**
         * The columns of the table, {@code null} if none.
         */
        public final @Nullable List<Path<?>> columns;

        /**
         * The revision JSON column of an history table, {@code null} for a regular table.
         */
        public final @Nullable List<Path<?>> revisionColumns;

        /**
         * Convenience constructor for the common case of at most one payload column and at most
         * one revision column. It delegates to the list constructor so both forms end up with the
         * same field layout. For example, the artifacts entry passes artifactJson and null, which
         * becomes columns = [artifactJson] and revisionColumns = null.
         */
        public DBTableWithColumnInfo(final RelationalPath<?> table,
                final @Nullable Path<?> column,
                final @Nullable Path<?> revisionColumn
        ) {
            // The null checks are required because List.of rejects null elements and would throw
            // NullPointerException. A null argument therefore stays null instead of becoming an
            // empty list. This matters to isHistoryTable, which treats null and empty lists the
            // same way, and to any reader of columns that tests for null before iterating.
            this(table, column == null ? null : List.of(column), revisionColumn == null ? null : List.of(revisionColumn));
        }

        /**
         * General constructor for tables with several payload columns, such as the
         * reference-relationship history table or the cache tables. The lists are stored as given,
         * so the caller decides their mutability; every call in this file passes List.of results
         * or null. Either list may be null: the history revisions table has no payload columns,
         * and regular tables have no revision columns.
         */
        public DBTableWithColumnInfo(final RelationalPath<?> table,
                final @Nullable List<Path<?>> columns,
                final @Nullable List<Path<?>> revisionColumns
        ) {
            // table is the only argument that every entry in ALL_DB_TABLES sets to a non-null
            // value.
            this.table = table;
            // Null here means the table has no payload columns listed. The history revisions table
            // is the one entry built that way, and it still counts as a history table through its
            // revision column.
            this.columns = columns;
            // Null or empty here makes isHistoryTable return false. That is how every regular
            // table and cache table is marked.
            this.revisionColumns = revisionColumns;
        }

        /**
         * Classifies an entry by its revision columns alone and ignores the table name and the
         * columns list. For example, the artifacts entry has revisionColumns null and yields
         * false. The artifacts history entry has [_revisionJson] and yields true. The history
         * revisions table has null payload columns but [_revisionJson] and also yields true.
         */
        public boolean isHistoryTable() {
            // The null test must come first; calling isEmpty on a null list would throw. An empty
            // list, which no entry here uses, would also count as a regular table.
            return revisionColumns != null && !revisionColumns.isEmpty();
        }
    }

    /**
     * Roughly in alphabetical order, the history revisions table comes first, then mostly a main
     * table followed directly by its history table. Each history entry names its own JSON column
     * plus _revisionJson. Several tables have no history partner: the schema version table, the
     * history actions table and the three cache tables. The schema version entry lists a version
     * column rather than a JSON column. The reference-relationship history entry lists two payload
     * columns, its JSON plus the previous target artifact id. The cache entries list their plain
     * columns (ids, field ids, list indexes, reference types) with null revision columns, so they
     * are never reported as history tables. Adding a new table usually means adding its entry, and
     * its history entry if one exists, here.
     */
    public static final DBTableWithColumnInfo[] ALL_DB_TABLES = {
        new DBTableWithColumnInfo(Q_historyRevisions.HistoryRevisions,
            null, Q_historyRevisions.HistoryRevisions._revisionJson
        ),
        new DBTableWithColumnInfo(QArtifactGovernanceSettings.artifactGovernanceSettings,
            QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson, null
        ),
        new DBTableWithColumnInfo(QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory,
            QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson,
            QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QArtifactRoleAssignments.artifactRoleAssignments,
            QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson, null
        ),
        new DBTableWithColumnInfo(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory,
            QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson,
            QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QArtifacts.artifacts,
            QArtifacts.artifacts.artifactJson, null
        ),
        new DBTableWithColumnInfo(QArtifactsHistory.artifactsHistory,
            QArtifactsHistory.artifactsHistory.artifactJson,
            QArtifactsHistory.artifactsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QArtifactSubscriptions.artifactSubscriptions,
            QArtifactSubscriptions.artifactSubscriptions.artifactSubscriptionJson, null
        ),
        new DBTableWithColumnInfo(QArtifactSubscriptionsHistory.artifactSubscriptionsHistory,
            QArtifactSubscriptionsHistory.artifactSubscriptionsHistory.artifactSubscriptionJson,
            QArtifactSubscriptionsHistory.artifactSubscriptionsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprintPermissions.blueprintPermissions,
            QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintPermissionsHistory.blueprintPermissionsHistory,
            QBlueprintPermissionsHistory.blueprintPermissionsHistory.blueprintPermissionsJson,
            QBlueprintPermissionsHistory.blueprintPermissionsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprintRoleAssignments.blueprintRoleAssignments,
            QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory,
            QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson,
            QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprints.blueprints,
            QBlueprints.blueprints.blueprintJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintsHistory.blueprintsHistory,
            QBlueprintsHistory.blueprintsHistory.blueprintJson,
            QBlueprintsHistory.blueprintsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths,
            QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory,
            QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory.blueprintVersionMigrationJson,
            QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprintVersions.blueprintVersions,
            QBlueprintVersions.blueprintVersions.blueprintVersionJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintVersionsHistory.blueprintVersionsHistory,
            QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson,
            QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QBlueprintVersionTraces.blueprintVersionTraces,
            QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson, null
        ),
        new DBTableWithColumnInfo(QBlueprintVersionTracesHistory.blueprintVersionTracesHistory,
            QBlueprintVersionTracesHistory.blueprintVersionTracesHistory.blueprintVersionTraceJson,
            QBlueprintVersionTracesHistory.blueprintVersionTracesHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QCustomPages.customPages,
            QCustomPages.customPages.customPageJson, null
        ),
        new DBTableWithColumnInfo(QCustomPagesHistory.customPagesHistory,
            QCustomPagesHistory.customPagesHistory.customPageJson,
            QCustomPagesHistory.customPagesHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QGlobalApiKeyMappings.globalApiKeyMappings,
            QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingJson, null
        ),
        new DBTableWithColumnInfo(QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory,
            QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory.globalApiKeyMappingJson,
            QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QGovernConfiguration.governConfiguration,
            QGovernConfiguration.governConfiguration.configurationItemJson, null
        ),
        new DBTableWithColumnInfo(QGovernConfigurationHistory.governConfigurationHistory,
            QGovernConfigurationHistory.governConfigurationHistory.configurationItemJson,
            QGovernConfigurationHistory.governConfigurationHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QGovernSchemaVersion.governSchemaVersion,
            QGovernSchemaVersion.governSchemaVersion.version, null
        ),
        new DBTableWithColumnInfo(QGroupMappings.groupMappings,
            QGroupMappings.groupMappings.groupMappingJson, null
        ),
        new DBTableWithColumnInfo(QGroupMappingsHistory.groupMappingsHistory,
            QGroupMappingsHistory.groupMappingsHistory.groupMappingJson,
            QGroupMappingsHistory.groupMappingsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QHistoryActions.historyActions,
            QHistoryActions.historyActions.historyActionJson, null
        ),
        new DBTableWithColumnInfo(QReferenceRelationships.referenceRelationships,
            QReferenceRelationships.referenceRelationships.referenceRelationshipJson, null
        ),
        new DBTableWithColumnInfo(QReferenceRelationshipsHistory.referenceRelationshipsHistory,
            List.of(
                QReferenceRelationshipsHistory.referenceRelationshipsHistory.referenceRelationshipJson,
                QReferenceRelationshipsHistory.referenceRelationshipsHistory.referenceRelationshipPreviousArtifactIdTo
            ), List.of(
                QReferenceRelationshipsHistory.referenceRelationshipsHistory._revisionJson
            )
        ),
        new DBTableWithColumnInfo(QRoles.roles,
            QRoles.roles.roleJson, null
        ),
        new DBTableWithColumnInfo(QRolesHistory.rolesHistory,
            QRolesHistory.rolesHistory.roleJson,
            QRolesHistory.rolesHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QSignoffConfigurations.signoffConfigurations,
            QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson, null
        ),
        new DBTableWithColumnInfo(QSignoffConfigurationsHistory.signoffConfigurationsHistory,
            QSignoffConfigurationsHistory.signoffConfigurationsHistory.signoffConfigurationJson,
            QSignoffConfigurationsHistory.signoffConfigurationsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QSignoffs.signoffs,
            QSignoffs.signoffs.signoffJson, null
        ),
        new DBTableWithColumnInfo(QSignoffsHistory.signoffsHistory,
            QSignoffsHistory.signoffsHistory.signoffJson,
            QSignoffsHistory.signoffsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QTimeSeries.timeSeries,
            QTimeSeries.timeSeries.timeSeriesJson, null
        ),
        new DBTableWithColumnInfo(QTimeSeriesHistory.timeSeriesHistory,
            QTimeSeriesHistory.timeSeriesHistory.timeSeriesJson,
            QTimeSeriesHistory.timeSeriesHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QTimeSeriesHeads.timeSeriesHeads,
            QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson, null
        ),
        new DBTableWithColumnInfo(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory,
            QTimeSeriesHeadsHistory.timeSeriesHeadsHistory.timeSeriesHeadJson,
            QTimeSeriesHeadsHistory.timeSeriesHeadsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QTimeSeriesRelationships.timeSeriesRelationships,
            QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipJson, null
        ),
        new DBTableWithColumnInfo(QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory,
            QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory.timeSeriesRelationshipJson,
            QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QUploadedFileRelationships.uploadedFileRelationships,
            QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipJson, null
        ),
        new DBTableWithColumnInfo(QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory,
            QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory.uploadedFileRelationshipJson,
            QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QUploadedFiles.uploadedFiles,
            QUploadedFiles.uploadedFiles.uploadedFileJson, null
        ),
        new DBTableWithColumnInfo(QUploadedFilesHistory.uploadedFilesHistory,
            QUploadedFilesHistory.uploadedFilesHistory.uploadedFileJson,
            QUploadedFilesHistory.uploadedFilesHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QUserConfiguration.userConfiguration,
            QUserConfiguration.userConfiguration.userConfigurationJson, null
        ),
        new DBTableWithColumnInfo(QUserConfigurationHistory.userConfigurationHistory,
            QUserConfigurationHistory.userConfigurationHistory.userConfigurationJson,
            QUserConfigurationHistory.userConfigurationHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QUserMappings.userMappings,
            QUserMappings.userMappings.userMappingJson, null
        ),
        new DBTableWithColumnInfo(QUserMappingsHistory.userMappingsHistory,
            QUserMappingsHistory.userMappingsHistory.userMappingJson,
            QUserMappingsHistory.userMappingsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QActions.actions,
            QActions.actions.actionJson, null
        ),
        new DBTableWithColumnInfo(QActionsHistory.actionsHistory,
            QActionsHistory.actionsHistory.actionJson,
            QActionsHistory.actionsHistory._revisionJson
        ),
        new DBTableWithColumnInfo(QCacheArtifactsLinks.cacheArtifactsLinks,
            List.of(
                QCacheArtifactsLinks.cacheArtifactsLinks.sourceArtifactId,
                QCacheArtifactsLinks.cacheArtifactsLinks.sourceFieldId,
                QCacheArtifactsLinks.cacheArtifactsLinks.targetArtifactId,
                QCacheArtifactsLinks.cacheArtifactsLinks.listIndex,
                QCacheArtifactsLinks.cacheArtifactsLinks.refType,
                QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginFieldId,
                QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginListIndex
            ), null
        ),
        new DBTableWithColumnInfo(QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions,
            List.of(
                QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionBlueprintId,
                QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefBlueprintVersionVersionId,
                QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.backrefFieldId,
                QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refBlueprintId,
                QCacheBlueprintVersionsBackreferencesDefinitions.cacheBlueprintVersionsBackreferencesDefinitions.refFieldId
            ), null
        ),
        new DBTableWithColumnInfo(QCacheArtifactsWithRelationships.cacheArtifactsWithRelationships,
            List.of(
                QCacheArtifactsWithRelationships.cacheArtifactsWithRelationships.artifactJson
            ), null
        ),
        new DBTableWithColumnInfo(QPluginInstallScriptRun.pluginInstallScriptRun,
            QPluginInstallScriptRun.pluginInstallScriptRun.pluginInstallScriptRunJson, null
        ),
        new DBTableWithColumnInfo(QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory,
            QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory.pluginInstallScriptRunJson,
            QPluginInstallScriptRunHistory.pluginInstallScriptRunHistory._revisionJson
        )
    };

    /**
     * Holds the artifact sequence name as a String constant for code that needs only the name. Its
     * value duplicates the name in the first ALL_DB_SEQUENCES entry, so a rename must change both
     * places.
     */
    public static class Artifact {
        /**
         * Must stay equal to the name paired with the artifacts table and its history id column in
         * ALL_DB_SEQUENCES.
         */
        public static final String SEQUENCE = "artifacts_seq";
    }
    /**
     * Holds the uploaded-files sequence name as a String constant, matching the second
     * ALL_DB_SEQUENCES entry.
     */
    public static class UploadedFiles {
        /**
         * Must stay equal to the name paired with the uploaded files table and its history table
         * in ALL_DB_SEQUENCES.
         */
        public static final String SEQUENCE = "uploaded_files_seq";
    }
    /**
     * Holds the time-series sequence name as a String constant, matching the third
     * ALL_DB_SEQUENCES entry.
     */
    public static class TimeSeries {
        /**
         * Must stay equal to the name paired with the time series table and its history table in
         * ALL_DB_SEQUENCES.
         */
        public static final String SEQUENCE = "time_series_seq";
    }
    /**
     * Groups the two sequence names used by the history tables themselves. Neither of these tables
     * has a history counterpart, which is why their ALL_DB_SEQUENCES entries carry null history
     * fields.
     */
    public static class History {
        /**
         * Matches the sequence that ALL_DB_SEQUENCES ties to the history actions id column.
         */
        public static final String ACTIONS_SEQUENCE = "history_actions_seq";
        /**
         * Matches the sequence that ALL_DB_SEQUENCES ties to the revision id column of the history
         * revisions table. That table is also the first entry in ALL_DB_TABLES.
         */
        public static final String REVISIONS_SEQUENCE = "history_revisions_seq";
    }
}
