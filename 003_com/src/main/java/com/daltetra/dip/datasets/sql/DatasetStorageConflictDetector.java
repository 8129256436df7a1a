/*
 * Finds datasets in one project that point at the same storage: the same SQL table or the same
 * file path on the same connection. Each dataset is reduced to a storage identifier record, built
 * after expanding project variables and normalizing paths. Two datasets conflict when their
 * identifiers are equal. findConflictsFor checks one dataset against the others and reports the
 * first match. findAllConflictsForProject groups every dataset by identifier and reports groups
 * that involve a managed dataset. Both return an empty result when the global property or the
 * project setting disables the check. Datasets that are neither SQL tables nor file based never
 * conflict.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Detects datasets of a given project that share the same storage on the same connection:
 *  - the same SQL table, for SQL table datasets.
 *  - the same file path, for file-based datasets.
 */
public class DatasetStorageConflictDetector {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private VariablesService variablesService;
    @Autowired private ProjectsService projectsService;

    private final String projectKey;
    /**
     * Variables are resolved once at construction, so every later call expands table names and
     * paths with the same project variables.
     */
    private final VariablesContext vc;

    public DatasetStorageConflictDetector(String projectKey) {
        // Autowiring must come before the variablesService call below, which would otherwise read
        // a field that is still null.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
        vc = variablesService.getForProject(projectKey);
    }

    public DatasetConflictsCheckResult findConflictsFor(SerializedDataset dataset) throws IOException {
        if (shouldSkipConflicts()) {
            return DatasetConflictsCheckResult.noDuplicate();
        }

        // A null identifier means the dataset kind is not checked, so it cannot conflict with
        // anything.
        DatasetStorageIdentifier id = getIdentifierFor(dataset);
        if (id == null) {
            return DatasetConflictsCheckResult.noDuplicate();
        }

        for (SerializedDataset other : datasetsDAO.listUnsafe(projectKey)) {
            try {
                // Skips the dataset itself, by comparing other's id with the dataset's name. Also
                // skips any dataset on another connection before building its identifier, so
                // params of unrelated datasets are not parsed.
                if (other.getId().equals(dataset.name) || !Objects.equals(other.getParams().getConnection(), id.connection())) {
                    continue;
                }

                // Record equality compares the connection and every component, so a table
                // identifier never equals a path identifier. The loop returns on the first hit, so
                // at most one duplicate is reported.
                if (Objects.equals(id, getIdentifierFor(other))) {
                    return DatasetConflictsCheckResult.withDuplicate(id, other.name);
                }
            } catch (Exception e) {
                logger.warn("Unable to read dataset config for " + other.getFullName(), e);
            }
        }

        return DatasetConflictsCheckResult.noDuplicate();
    }

    public ProjectConflictsCheckResult findAllConflictsForProject() throws IOException {
        if (shouldSkipConflicts()) {
            return new ProjectConflictsCheckResult(0, Collections.emptyList());
        }

        Map<DatasetStorageIdentifier, ProjectConflictsCheckHit> idToDatasets = new HashMap<>();

        for (SerializedDataset dataset : datasetsDAO.listUnsafe(projectKey)) {
            try {
                DatasetStorageIdentifier id = getIdentifierFor(dataset);
                if (id == null) {
                    continue;
                }
                // Datasets are grouped by identifier; the hit is created the first time an
                // identifier is seen, and its two lists then collect managed and unmanaged dataset
                // ids.
                var hit = idToDatasets.computeIfAbsent(id, key -> new ProjectConflictsCheckHit(id.kind(), id.connection(), id.conflictingLabel(), new ArrayList<>(), new ArrayList<>()));
                if (dataset.managed) {
                    hit.managedDatasetsName.add(dataset.getId());
                } else {
                    hit.notManagedDatasetNames.add(dataset.getId());
                }
            } catch (Exception e) {
                logger.warn("Unable to read storage for dataset " + dataset.getFullName(), e);
            }
        }

        // A group is reported only when it holds two or more datasets and at least one of them is
        // managed, so conflicts among unmanaged datasets alone are left out.
        List<ProjectConflictsCheckHit> result = idToDatasets.values().stream()
            .filter(hit -> hit.managedDatasetsName.size() + hit.notManagedDatasetNames.size() > 1 && !hit.managedDatasetsName.isEmpty())
            .toList();

        // Sums managed datasets across reported groups: one group with managed [m1, m2] plus
        // unmanaged [u1] and another with managed [m3] plus unmanaged [u2] give 3.
        int totalManagedWithIssue = result.stream().map(cnt -> cnt.managedDatasetsName.size()).reduce(0, Integer::sum);

        return new ProjectConflictsCheckResult(totalManagedWithIssue, result);
    }

    private boolean shouldSkipConflicts() throws IOException {
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        // The global property is checked first; if it is false, the project's own setting decides,
        // fetched again on every call.
        return DKUApp.getProperty("dku.datasets.managed.skipStorageConflictCheck", false) || project.settings.connectionValidationChecks.skipStorageConflictCheck;
    }

    private @Nullable DatasetStorageIdentifier getIdentifierFor(SerializedDataset dataset) {
        if (DatasetInspector.isSQLTable(dataset)) {
            AbstractSQLDatasetHandler.AbstractSQLConfig sqlParams = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            // Catalog, schema and table are expanded with project variables before comparison, so
            // a name written through a variable and the same name written literally can still
            // match.
            return new DatasetTableIdentifier(
                sqlParams.getConnection(),
                vc.expandAllowUnresolved(sqlParams.catalog),
                vc.expandAllowUnresolved(sqlParams.schema),
                vc.expandAllowUnresolved(sqlParams.table)
            );
        } else if (DatasetInspector.isFS(dataset)) {
            AbstractFSDatasetHandler.AbstractFSConfig fsParams = dataset.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class);
            String expandedPath = vc.expandAllowUnresolved(fsParams.path);
            // A null path stays null; otherwise it is canonicalized and given a leading separator
            // with no trailing one, so different spellings of one path produce the same
            // identifier.
            String normalizedPath = expandedPath == null ? null : PathUtils.makeLeadingNoTrailing(PathUtils.canonical(expandedPath));
            return new DatasetPathIdentifier(
                fsParams.getConnection(),
                normalizedPath
            );
        } else {
            return null;
        }
    }

    /**
     * Implementations are records, and findAllConflictsForProject relies on their value-based
     * equals and hashCode to use them as map keys.
     */
    private interface DatasetStorageIdentifier {
        String connection();
        ConflictKind kind();
        String conflictingLabel();
    }

    private record DatasetTableIdentifier(String connection, String catalog, String schema, String table) implements DatasetStorageIdentifier {
        @Override
        public ConflictKind kind() {
            return ConflictKind.SQL_TABLE;
        }
        @Override
        public String conflictingLabel() {
            // Builds a dotted label for messages: catalog c, no schema, table t gives c..t; schema
            // s alone gives s.t; neither gives just t.
            StringBuilder sb = new StringBuilder();
            if (catalog != null) {
                sb.append(catalog).append(".").append(schema != null ? schema : "").append(".");
            } else if (schema != null) {
                sb.append(schema).append(".");
            }
            sb.append(table);

            return sb.toString();
        }
    }

    private record DatasetPathIdentifier(String connection, String path) implements DatasetStorageIdentifier {
        @Override
        public ConflictKind kind() {
            return ConflictKind.FS_PATH;
        }
        @Override
        public String conflictingLabel() {
            return path;
        }
    }

    public enum ConflictKind {
        SQL_TABLE,
        FS_PATH,
    }

    public record ProjectConflictsCheckResult(int totalManagedWithIssue, List<ProjectConflictsCheckHit> duplicates) {}
    /**
     * The two name lists hold dataset ids, split by each dataset's managed flag.
     */
    public record ProjectConflictsCheckHit(ConflictKind kind, String connection, String conflictingLabel, List<String> managedDatasetsName, List<String> notManagedDatasetNames) {}

    public record DatasetConflictsCheckResult(boolean hasDuplicate,
                                              @Nullable ConflictKind kind,
                                              @Nullable String conflictingLabel,
                                              @Nullable String duplicateName) {
        /**
         * Factories are private, so results are built only by the detector, and a duplicate result
         * takes its kind and label from the shared identifier.
         */
        private static DatasetConflictsCheckResult noDuplicate() {
            return new DatasetConflictsCheckResult(false, null, null, null);
        }

        private static DatasetConflictsCheckResult withDuplicate(DatasetStorageIdentifier id, String duplicateName) {
            return new DatasetConflictsCheckResult(true, id.kind(), id.conflictingLabel(), duplicateName);
        }

        public InfoMessage.InfoMessages toInfoMessages() {
            // A result without a duplicate, or without a kind, gives an empty message set;
            // otherwise a single warning names the conflicting table or path and the other
            // dataset.
            if (hasDuplicate && kind != null) {
                return switch (kind) {
                    case SQL_TABLE -> new InfoMessage.InfoMessages().withWarningV(
                        DatasetCodes.WARN_SQL_TABLE_NAME_CONFLICTS_WITH_OTHER_DATASET,
                        "Table '%s' conflicts with the table used by the dataset '%s'. This may result in unexpected behavior or data loss.",
                        conflictingLabel, duplicateName
                    );
                    case FS_PATH -> new InfoMessage.InfoMessages().withWarningV(
                        DatasetCodes.WARN_FS_PATH_CONFLICTS_WITH_OTHER_DATASET,
                        "File path '%s' conflicts with the file path used by the dataset '%s'. This may result in unexpected behavior or data loss.",
                        conflictingLabel, duplicateName
                    );
                };
            } else {
                return new InfoMessage.InfoMessages();
            }
        }
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.DatasetStorageConflictDetector");
}
