/*
 * Reads metadata out of project bundle zip archives and reads a project's active-bundle.json file
 * through a transaction. The nested classes carry what the archive readers find: two-way summaries
 * fill a shared BundleInfoBase, and the single-entry readers return plain values, an empty
 * JsonObject or an empty list when the entry yields null. Every reader that returns a bundle id
 * derives it from the archive file name before opening the zip. Each active-bundle lookup comes in
 * a pair: the public wrapper reuses a transaction already attached to the current context or opens
 * a read transaction from the Spring TransactionService bean, then calls its Internal variant with
 * that transaction.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projects.importexport.model.BundleChangelog;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.ImportedBundleState;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CommonBundleUtils {
    /**
     * Lifecycle value held in ExportedBundleSummary.state; none of the shown methods set or read
     * it.
     */
    public enum BundleState {
        BUILDING, BUILT, FAILED, ABORTED
    }

    /**
     * Common fields filled by getDetailsFromArchive and summarizeFromArchive; each field backed by
     * an optional archive entry stays at its prior value when that entry is absent.
     */
    @UIModel public static class BundleInfoBase {
        public String bundleId;
        public BundleContentSummary contentSummary;
        /**
         * When set, contentSummary and (in getDetailsFromArchive) projectStandardsSkipped are
         * copied from this object.
         */
        public ExportedProject exportManifest; // From manifest file in the archive (can be null if unavailable or
                                               // corrupt)
        public @Nullable ProjectStandardsRunReport projectStandardsRunReport;
        public @Nullable Boolean projectStandardsSkipped;

        /**
         * Starts as an empty list so it stays non-null when badges.json is absent or parses to
         * null; a successful read replaces it with the parsed list.
         */
        public List<TypeBadge> typeBadges = new ArrayList<>();

        // Always available
        public long sizeInBytes; // Disk usage of the bundle archive
    }

    /**
     * Package-private fields and constructor, so only code in this package can create or fill it.
     */
    public static class PublishedBundleState {
        long publishedOn;
        String publishedBy;
        String publishedProjectKey;

        PublishedBundleState() {}
    }

    public static class ExportedBundleSummary extends BundleInfoBase {
        public BundleState state;
        FutureHistoryService.FutureHistoryItem futureItem;
        PublishedBundleState publishedBundleState;
    }

    static class ImportedBundle extends BundleInfoBase {
        ImportedBundleState importState;
        ActiveBundleState activeState;
    }

    /**
     * Returned by getDetailsFromArchive, which adds the parsed changelog.json to the base fields.
     */
    @UIModel public static class BundleDetails extends BundleInfoBase {
        public BundleChangelog changelog;
    }

    public static class BundleInfoList {
        public List<BundleInfoBase> bundles = new ArrayList<BundleInfoBase>();
    }
    
    /**
     * Derives the bundle id first, so an unusable file name throws IOException before the zip is
     * opened. Each of changelog.json, the project standards report, badges.json and
     * export-manifest.json is optional; a missing entry leaves its field at the default.
     */
    public static BundleDetails getDetailsFromArchive(File archive) throws IOException {
        BundleDetails ret = new BundleDetails();
        ret.bundleId = bundleIdFromArchiveName(archive);
        try (ZipFile zipFile = new ZipFile(archive)) {
            // Metadata
            ZipEntry changelogEntry = zipFile.getEntry("changelog.json");
            if (changelogEntry != null) {
                ret.changelog = JSON.parse(zipFile.getInputStream(changelogEntry), BundleChangelog.class);
            }
            ZipEntry projectStandardsRunReportEntry = zipFile.getEntry("project-standards-bundle-report.json");
            if (projectStandardsRunReportEntry != null) {
                ret.projectStandardsRunReport = JSON.parse(zipFile.getInputStream(projectStandardsRunReportEntry),
                        ProjectStandardsRunReport.class);
            }
            // Type Badges
            ZipEntry badgesEntry = zipFile.getEntry("project_config/badges.json");
            if (badgesEntry != null) {
                ProjectBadges projectBadges = JSON.parse(zipFile.getInputStream(badgesEntry), ProjectBadges.class);
                if (projectBadges != null) {
                    ret.typeBadges = projectBadges.typeBadges.list();
                }
            }
            // Export manifest
            ZipEntry manifestEntry = zipFile.getEntry("export-manifest.json");
            if (manifestEntry != null) {
                ret.exportManifest = JSON.parse(zipFile.getInputStream(manifestEntry), ExportedProject.class);
                // contentSummary is the same object as the manifest's actualContent, so datasets
                // appended to the manifest below also show up in contentSummary.
                ret.contentSummary = ret.exportManifest.actualContent;
                ret.projectStandardsSkipped = ret.exportManifest.projectStandardsSkipped;
                // Include editable datasets in bundle before 13.1 were not summarized in the manifest; go fetch them
                // from the archive
                if (Integer.parseInt(ret.exportManifest.generatedWithDSSConfVersion.substring(0, 3)) < 131) {
                    Enumeration<? extends ZipEntry> e = zipFile.entries();
                    while (e.hasMoreElements()) {
                        ZipEntry entry = e.nextElement();
                        String entryName = entry.getName();
                        // Matches inline dataset data files, e.g.
                        // "project_config/datasets/sales.data" gives name "sales" from the base
                        // name without extension.
                        if (entryName.startsWith("project_config/datasets/") && entryName.endsWith(".data")) {
                            BundleContentSummary.IncludedDataset editableDataset = new BundleContentSummary.IncludedDataset();
                            editableDataset.name = FilenameUtils.getBaseName(entryName);
                            editableDataset.type = "Inline";
                            editableDataset.usedTransferMethod = ProjectExportOptions.DatasetDataTransferMethod.INLINE;
                            // getSize is the uncompressed size, or -1 when the zip does not record
                            // it; the matching .changes entry's size is added when that entry
                            // exists.
                            editableDataset.size = entry.getSize();
                            ZipEntry changesEntry = zipFile.getEntry("project_config/datasets/" + editableDataset.name + ".changes");
                            if (changesEntry != null) {
                                editableDataset.size += changesEntry.getSize();
                            }
                            // Appends to the manifest's list, which contentSummary shares, so one
                            // add updates both.
                            ret.exportManifest.actualContent.includedDatasets.add(editableDataset);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Lighter than getDetailsFromArchive: an instance method that reads only the manifest, the
     * standards report and badges, skipping the changelog, projectStandardsSkipped and the
     * old-version dataset scan. It also sets sizeInBytes from the file length, and fields of ret
     * whose entry is missing keep whatever the caller put there.
     */
    public void summarizeFromArchive(File archive, BundleInfoBase ret) throws IOException {
        ret.bundleId = bundleIdFromArchiveName(archive);
        ret.sizeInBytes = archive.length();
        try (ZipFile zipFile = new ZipFile(archive)) {
            // Export manifest
            ZipEntry manifestEntry = zipFile.getEntry("export-manifest.json");
            if (manifestEntry != null) {
                ret.exportManifest = JSON.parse(zipFile.getInputStream(manifestEntry), ExportedProject.class);
                ret.contentSummary = ret.exportManifest.actualContent;
            } 
            // Metadata
            ZipEntry projectStandardsRunReportEntry = zipFile.getEntry("project-standards-bundle-report.json");
            if (projectStandardsRunReportEntry != null) {
                ret.projectStandardsRunReport = JSON.parse(zipFile.getInputStream(projectStandardsRunReportEntry), ProjectStandardsRunReport.class);
            }
            // Type Badges
            ZipEntry badgesEntry = zipFile.getEntry("project_config/badges.json");
            if (badgesEntry != null) {
                ProjectBadges projectBadges = JSON.parse(zipFile.getInputStream(badgesEntry), ProjectBadges.class);
                if (projectBadges != null) {
                    ret.typeBadges = projectBadges.typeBadges.list();
                }
            }
        }
    }
    
    /**
     * Callers never get null: a null read of variables.json becomes a fresh empty JsonObject.
     */
    public static JsonObject getProjectVariablesFromArchive(File archive) throws IOException {
        JsonObject projectVariables = ZipUtils.readFileContentJSON(archive, "project_config/variables.json", JsonObject.class);
        if (projectVariables == null) {
            return new JsonObject();
        } else {
            return projectVariables;
        }
    }

    /**
     * Maps each saved model id to the version ids present as directories in the archive;
     * HashMultimap keeps one copy of a repeated id/version pair.
     */
    public static HashMultimap<String, String> getIncludedSavedModelVersionsInArchive(File bundleArchive) throws IOException {
        HashMultimap<String, String> smVersionMap = HashMultimap.create();
        try (ZipFile zipFile = new ZipFile(bundleArchive)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Only directory entries under saved_models/ are considered; files inside version
                // folders are ignored.
                if (!(entry.isDirectory() && entryName.startsWith("saved_models/"))) {
                    continue;
                }
                // "saved_models/id/versions/version_id"
                String[] entryPart = entryName.split("/");
                if (entryPart.length == 4 && entryPart[2].equals("versions")) {
                        String smId = entryPart[1];
                        String version = entryPart[3];
                        smVersionMap.put(smId, version);
                }
            }
        }
        return smVersionMap;
    }

    /**
     * A null read of the saved model config becomes an empty JsonObject rather than null.
     */
    public static JsonObject getSavedModelConfigFromArchive(File archive, String smId) throws IOException {
        JsonObject smConfig =  ZipUtils.readFileContentJSON(archive, "project_config/saved_models/" + smId + ".json", JsonObject.class);
        if (smConfig == null) {
            return new JsonObject();
        }
        return smConfig;
    }

    /**
     * Parses every JSON file under project_config/scenarios/ in zip entry order.
     */
    public static List<Scenario> getScenariosFromArchive(File archive) throws IOException {
        List<Scenario> scenarios = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                if (entryName.startsWith("project_config/scenarios/") && entryName.endsWith(".json")) {
                    Scenario scenario = JSON.parse(zipFile.getInputStream(entry), Scenario.class);
                    // The id comes from the entry path, overriding any id in the JSON:
                    // "project_config/scenarios/DAILY.json" gives "DAILY".
                    scenario.setId(StringUtils.substringBetween(entryName, "project_config/scenarios/", ".json"));
                    scenarios.add(scenario);
                }
            }
        }
        return scenarios;
    }

    /**
     * Returns the parsed project's own tags list, or an immutable empty list when params.json
     * yields null or has no tags.
     */
    public static List<String> getProjectTagsFromArchive(File archive) throws IOException {
        SerializedProject project = ZipUtils.readFileContentJSON(archive, "project_config/params.json", SerializedProject.class);
        if (project != null && project.tags != null) {
            return project.tags;
        }
        return Collections.emptyList();
    }
    
    /**
     * Immutable empty list when badges.json yields null; otherwise the parsed typeBadges list.
     */
    public static List<TypeBadge> getTypeBadgesFromArchive(File archive) throws IOException {
        ProjectBadges badges = ZipUtils.readFileContentJSON(archive, "project_config/badges.json", ProjectBadges.class);
        if (badges == null) {
            return Collections.emptyList();
        }
        return badges.typeBadges.list();
    }

    /**
     * Splits the file name on "-", drops the first three chunks and rejoins the rest. E.g.
     * "a-b-c-v1-2.zip" gives chunks [a, b, c, v1, 2.zip], joined "v1-2.zip", returned "v1-2";
     * fewer than four chunks throws IOException.
     */
    private static String bundleIdFromArchiveName(File archive) throws IOException {
        String[] fileNameChunks = archive.getName().split("-");
        if (fileNameChunks.length < 4) {
            throw new IOException("Invalid bundle name " + archive);
        }

        String bundleId = StringUtils.join(ArrayUtils.subarray(fileNameChunks, 3, fileNameChunks.length), "-");
        // replace removes every ".zip" occurrence, not only a trailing one.
        return bundleId.replace(".zip", "");
    }

    /**
     * Returns whether active-bundle.json exists
     */
    public static boolean hasActiveBundle(String projectKey) throws TransactionContextError, IOException {
        // Reusing the attached read transaction avoids opening a second one; otherwise the
        // try-with-resources closes the new transaction after the result is computed.
        if (TransactionContext.hasAttachedTransaction()) {
            return hasActiveBundleInternal(TransactionContext.retrieveRead(), projectKey);
        } else {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            try (Transaction t = transactionService.beginRead()) {
                return hasActiveBundleInternal(t, projectKey);
            }
        }
    }

    public static boolean hasActiveBundleInternal(TransactionRef t, String projectKey) throws TransactionContextError, IOException {
        // The file checked is projects/<projectKey>/active-bundle.json, relative to the
        // transaction's root.
        RelFile rf = new RelFile("projects", projectKey, "active-bundle.json");
        return t.isFile(rf);
    }

    /**
     * @throws IllegalArgumentException if no active bundle
     */
    public static String getActiveBundleId(String projectKey) throws TransactionContextError, IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return getActiveBundleIdInternal(TransactionContext.retrieveRead(), projectKey);
        } else {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            try (Transaction t = transactionService.beginRead()) {
                return getActiveBundleIdInternal(t, projectKey);
            }
        }
    }

    /**
     * Same file as hasActiveBundleInternal; when it exists the stored bundleId is returned as
     * read, which may be null if the JSON lacks it.
     */
    public static String getActiveBundleIdInternal(TransactionRef t, String projectKey) throws TransactionContextError, IOException {
        String bundleId = null;

        RelFile rf = new RelFile("projects", projectKey, "active-bundle.json");
        if (t.isFile(rf)) {
            bundleId = t.readObjectUnsafe(rf, ActiveBundleState.class).bundleId;
            return bundleId;
        }
        // A missing file is reported by exception rather than a null return, so callers that may
        // lack an active bundle should check hasActiveBundle first.
        throw new IllegalArgumentException("Could not determine active bundle id for " + projectKey + ": " + rf);
    }

    /**
     * Same transaction handling as getActiveBundleId, returning the whole parsed state instead of
     * just its id.
     */
    public static ActiveBundleState getActiveBundleState(String projectKey) throws TransactionContextError, IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return getActiveBundleStateInternal(TransactionContext.retrieveRead(), projectKey);
        } else {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            try (Transaction t = transactionService.beginRead()) {
                return getActiveBundleStateInternal(t, projectKey);
            }
        }
    }

    /**
     * Returns the parsed ActiveBundleState and throws IllegalArgumentException when
     * active-bundle.json is absent.
     */
    public static ActiveBundleState getActiveBundleStateInternal(TransactionRef t, String projectKey)
            throws TransactionContextError, IOException {
        ActiveBundleState bundleState = null;

        RelFile rf = new RelFile("projects", projectKey, "active-bundle.json");
        if (t.isFile(rf)) {
            bundleState = t.readObjectUnsafe(rf, ActiveBundleState.class);
            return bundleState;
        }
        throw new IllegalArgumentException("Could not determine active bundle id for " + projectKey + ": " + rf);
    }
    
}
