/*
 * Builds a zip archive of chosen enterprise asset library collections in a temporary location,
 * then streams it to an HTTP client and deletes the export directory. export first clears and
 * recreates the export directory, then opens a size-monitored zip stream. Inside a read
 * transaction it plans each collection and writes its config entries. It then writes each planned
 * collection's project data and finally an export manifest at the archive root. An ExportFilter
 * decides whether projects and julia or ksql assets are kept; when either language is off, the
 * code-samples and starter-code-templates metadata JSON files are rewritten with only the kept
 * entries instead of being copied. sendExportDataAndDelete must be called later with the same
 * exportId.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.samples.SnippetType;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.mail.internet.ContentDisposition;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetLibraryExporter {

    /**
     * Steps added to the per-collection steps in getExportStepCount; for example, 4 collections
     * give 4 + 3 = 7. The export path itself increments progress once per collection, once after
     * the manifest and once when building the result.
     */
    public static final int EXPORT_FIXED_STEP_COUNT = 3;
    private static final Logger logger = Logger.getLogger("dku.enterpriseassetlibrary");
    private static final String TEMP_EXPORT_FOLDER = "enterprise-asset-library-export";
    private static final String EXPORT_FILENAME = "enterprise-asset-library-export.zip";
    private static final String EXPORT_MANIFEST_FILENAME = "export-manifest.json";
    private static final int EXPORT_FORMAT_VERSION = 1;
    private static final String JSON_EXTENSION = ".json";

    /**
     * Used to resolve collection config folders and to open the read transaction that surrounds
     * planning.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Source of the shared code samples, which are listed per user rather than copied from disk.
     */
    @Autowired
    private EnterpriseAssetLibraryDAO enterpriseAssetLibraryDAO;

    /**
     * Three independent flags for optional content. The no-arg constructor leaves every flag
     * false, which excludes projects and both julia and ksql assets.
     */
    public static class ExportFilter {

        public static final String JULIA_SNIPPET_TYPE = "julia";

        public static final String KSQL_SNIPPET_TYPE = "ksql";

        private boolean exportProjects;
        private boolean exportJuliaAssets;
        private boolean exportKsqlAssets;

        public ExportFilter() {
        }

        public ExportFilter(boolean exportProjects, boolean exportJuliaAssets, boolean exportKsqlAssets) {
            this.exportProjects = exportProjects;
            this.exportJuliaAssets = exportJuliaAssets;
            this.exportKsqlAssets = exportKsqlAssets;
        }

        public boolean exportProjects() {
            return exportProjects;
        }

        public boolean exportJuliaAssets() {
            return exportJuliaAssets;
        }

        public boolean exportKsqlAssets() {
            return exportKsqlAssets;
        }

        /**
         * True as soon as at least one language is disabled: julia on and ksql off gives true,
         * both on gives false, so the metadata file is then copied unchanged. The starter-template
         * variant below uses the same condition.
         */
        boolean shouldRewriteCodeSamplesMetadata() {
            return !exportJuliaAssets || !exportKsqlAssets;
        }

        boolean shouldRewriteStarterCodeTemplatesMetadata() {
            return !exportJuliaAssets || !exportKsqlAssets;
        }
    }

    /**
     * Outcome of the planning phase for one collection. dataZipPath is null when the collection
     * has no data folder to copy, as for shared code samples. hasExportedConfig records whether
     * any config was written.
     */
    private record CollectionExportPlan(CollectionKey collectionKey,
                                        String dataZipPath,
                                        boolean hasExportedConfig) {

    }

    /**
     * Writes the whole archive for exportId and returns how many collections ended up in it.
     * Collections whose config directory and project data are both absent are left out of the
     * count and out of the manifest.
     */
    public EnterpriseAssetLibraryExportResult export(DSSAuthCtx user, String exportId, List<String> collectionIds,
                                                     ExportFilter exportFilter, long maxExportSizeMB) throws Exception {
        logger.debug(String.format("Preparing Enterprise Asset Library export %s with %d collections", exportId, collectionIds.size()));

        // Runs before the archive stream is opened so that leftovers from an earlier run with the
        // same exportId are deleted first.
        prepareExportDirectory(exportId);

        // Try-with-resources closes these in reverse order: the zip builder first, then the
        // monitored stream, then the file stream. The size limit passed in applies to everything
        // the builder writes.
        try (
                FileOutputStream fileOutputStream = new FileOutputStream(getExportArchiveFile(exportId));
                ExportToStream.MonitoredOutputStream outputStream = new ExportToStream.MonitoredOutputStream(fileOutputStream, maxExportSizeMB);
                ZipUnzipDir.ZipBuilder zipBuilder = ZipUnzipDir.zipBuilder(outputStream);
        ) {
            List<CollectionExportPlan> collectionExportPlans;
            // The read transaction covers only planning, which resolves collection folders through
            // transactionService and already writes config entries into the zip. The data copy
            // that follows runs outside it.
            try (Transaction ignored = transactionService.beginRead()) {
                collectionExportPlans = planCollectionsExport(zipBuilder, user, collectionIds, exportFilter);
            }

            // Returns only the ids of collections that contributed config or data, keeping the
            // order of collectionIds.
            List<String> includedCollections = writePlannedCollectionDataToArchive(zipBuilder, collectionExportPlans, exportFilter);

            // The manifest is written last so that it can list exactly the collections that were
            // included.
            writeMetadata(zipBuilder, user, includedCollections);

            logger.debug(String.format("Enterprise Asset Library export %s prepared with collections %s", exportId, includedCollections));

            return buildExportResult(exportId, includedCollections.size());
        }
    }

    /**
     * Deleting before mkdirs ensures the directory starts empty even when exportId is reused.
     */
    private void prepareExportDirectory(String exportId) throws IOException {
        logger.debug(String.format("Creating Enterprise Asset Library export directory for exportId %s", exportId));
        cleanup(exportId);
        DKUFileUtils.mkdirs(getExportDirectory(exportId));
    }

    private List<CollectionExportPlan> planCollectionsExport(ZipUnzipDir.ZipBuilder zipBuilder,
                                                             DSSAuthCtx user,
                                                             List<String> collectionIds,
                                                             ExportFilter exportFilter) throws IOException {
        List<CollectionExportPlan> collectionExportPlans = new ArrayList<>();
        for (String collectionId : collectionIds) {
            collectionExportPlans.add(planCollectionExport(zipBuilder, user, collectionId, exportFilter));
        }
        return collectionExportPlans;
    }

    /**
     * Total progress steps to announce for an export of collectionCount collections.
     */
    public static int getExportStepCount(int collectionCount) {
        return collectionCount + EXPORT_FIXED_STEP_COUNT;
    }

    /**
     * The literal id SHARED_CODE_SAMPLES is routed to its own branch, and every other id is
     * treated as a custom collection. For id "abc" the config goes under
     * "config/enterprise_asset_library/abc/" and the data under "enterprise_asset_library/abc/".
     */
    private CollectionExportPlan planCollectionExport(ZipUnzipDir.ZipBuilder zipBuilder,
                                                      DSSAuthCtx user,
                                                      String collectionId,
                                                      ExportFilter exportFilter) throws IOException {
        if ("SHARED_CODE_SAMPLES".equals(collectionId)) {
            return planSharedCodeSamplesCollectionExport(zipBuilder, user, exportFilter);
        }

        CollectionKey collectionKey = CollectionKey.newCustomCollectionKey(collectionId);
        RelFile collectionFolder = FilesBasedEnterpriseAssetLibraryDAO.getCollectionFolder(collectionKey);

        logger.debug(String.format("Adding Enterprise Asset Library collection %s to export archive", collectionId));

        File configDirectory = transactionService.resolve(collectionFolder);
        // The trailing slash is appended and platform separators are replaced so that zip entry
        // names always use forward slashes, even where File.separator is a backslash.
        String configZipPath = (Paths.get("config", "enterprise_asset_library", collectionId) + "/").replace(File.separator, "/");
        String dataZipPath = (Paths.get("enterprise_asset_library", collectionId) + "/").replace(File.separator, "/");
        // Config is copied into the archive here, during planning, while the read transaction is
        // open.
        boolean hasExportedConfig = copyCollectionConfig(zipBuilder, configDirectory, configZipPath, exportFilter);
        return new CollectionExportPlan(collectionKey, dataZipPath, hasExportedConfig);
    }

    /**
     * The shared code samples collection is handled differently from the other collections:
     * <ul>
     *   <li>The code samples are listed through the DAO and their definitions, including variations, are written explicitly to the archive.</li>
     *   <li>There is no data folder to export for this collection.</li>
     * </ul>
     */
    private CollectionExportPlan planSharedCodeSamplesCollectionExport(ZipUnzipDir.ZipBuilder zipBuilder,
                                                                       DSSAuthCtx user,
                                                                       ExportFilter exportFilter) throws IOException {
        logger.debug("Adding Enterprise Asset Library collection SHARED_CODE_SAMPLES to export archive");

        // The config path is built from collectionKey.collectionId instead of a literal, so it
        // follows whatever id the key carries.
        CollectionKey collectionKey = CollectionKey.newSharedCodeSamplesCollectionKey();
        String configZipPath = (Paths.get("config", "enterprise_asset_library", collectionKey.collectionId) + "/").replace(File.separator, "/");
        boolean hasExportedConfig = copySharedCodeSamplesCollectionConfig(zipBuilder, user, configZipPath, exportFilter);
        // A null data path tells writePlannedCollectionDataToArchive to skip the data copy for
        // this collection.
        return new CollectionExportPlan(collectionKey, null, hasExportedConfig);
    }

    /**
     * Processes plans in their given order. A collection is reported as included when its config
     * or its data was written, and every plan advances progress by one step whether it was
     * included or not.
     */
    private List<String> writePlannedCollectionDataToArchive(ZipUnzipDir.ZipBuilder zipBuilder,
                                                             List<CollectionExportPlan> collectionExportPlans,
                                                             ExportFilter exportFilter) throws IOException, InterruptedException {
        List<String> includedCollections = new ArrayList<>();
        for (CollectionExportPlan collectionExportPlan : collectionExportPlans) {
            boolean hasExportedData = false;
            if (collectionExportPlan.dataZipPath() != null) {
                // The data folder is resolved through DKUApp.getFile from the collection folder's
                // path elements, not through transactionService as the config folder is.
                File dataDirectory = DKUApp.getFile(FilesBasedEnterpriseAssetLibraryDAO.getCollectionFolder(collectionExportPlan.collectionKey()).getElements());
                hasExportedData = copyCollectionData(zipBuilder, dataDirectory, collectionExportPlan.dataZipPath(), exportFilter);
            }
            if (collectionExportPlan.hasExportedConfig() || hasExportedData) {
                includedCollections.add(collectionExportPlan.collectionKey().collectionId);
            }
            FutureProgress.incrementState(1.0);
        }
        return includedCollections;
    }

    /**
     * Always returns true, so the shared collection is always reported as included, even when no
     * code sample passes the language filter.
     */
    private boolean copySharedCodeSamplesCollectionConfig(ZipUnzipDir.ZipBuilder zipBuilder,
                                                          DSSAuthCtx user,
                                                          String configZipPath,
                                                          ExportFilter exportFilter) throws IOException {
        List<EnterpriseCodeSample> sharedCodeSamples = getSharedCodeSamplesForExport(user, exportFilter);
        // code-samples.json is written even when there are no code samples
        addFilteredMetadataFile(zipBuilder, configZipPath, "code-samples", buildCodeSamplesMetadata(sharedCodeSamples));

        for (EnterpriseCodeSample codeSample : sharedCodeSamples) {
            addCodeSampleDefinitionToArchive(zipBuilder, configZipPath, codeSample);
        }
        return true;
    }

    /**
     * Returns false only when the collection's config directory does not exist. Otherwise it
     * computes filtered metadata where a rewrite is needed, copies the directory through a path
     * filter, and then appends the rewritten metadata files. Example: with julia off and
     * code-samples.json holding a julia entry and a python entry, the folder is copied without its
     * code-samples/julia/ subtree and code-samples.json is rewritten with only the python entry.
     */
    private boolean copyCollectionConfig(ZipUnzipDir.ZipBuilder zipBuilder,
                                         File configDirectory,
                                         String configZipPath,
                                         ExportFilter exportFilter) throws IOException {
        if (!configDirectory.exists()) {
            return false;
        }

        boolean rewriteCodeSamplesMetadata = exportFilter.shouldRewriteCodeSamplesMetadata();
        Map<String, Object> filteredCodeSamplesMetadata = Map.of();
        if (rewriteCodeSamplesMetadata) {
            filteredCodeSamplesMetadata = getFilteredCodeSamplesMetadata(configDirectory, exportFilter);
        }
        // When no rewrite is needed the map stays empty, so this flag is false. It is only ever
        // read together with the rewrite flag.
        boolean hasIncludedCodeSamples = !filteredCodeSamplesMetadata.isEmpty();
        boolean rewriteStarterCodeTemplatesMetadata = exportFilter.shouldRewriteStarterCodeTemplatesMetadata();
        Map<String, Object> filteredStarterCodeTemplatesMetadata = Map.of();
        if (rewriteStarterCodeTemplatesMetadata) {
            filteredStarterCodeTemplatesMetadata = getFilteredStarterCodeTemplatesMetadata(configDirectory, exportFilter);
        }
        boolean hasIncludedStarterCodeTemplates = !filteredStarterCodeTemplatesMetadata.isEmpty();
        Predicate<String> filterWithCollectionMetadata = buildCollectionPathFilter(exportFilter,
                rewriteCodeSamplesMetadata,
                hasIncludedCodeSamples,
                rewriteStarterCodeTemplatesMetadata,
                hasIncludedStarterCodeTemplates);
        // The method reference adapts the Predicate to the filter type addDirectory expects. Every
        // entry path under the config directory must pass the combined rules.
        zipBuilder.addDirectory(configZipPath, configDirectory, true, filterWithCollectionMetadata::test,
                null, new ZipUnzipDir.DefaultFileInputStreamProvider());

        // The original metadata file was blocked by the path filter. When nothing survives
        // filtering, no metadata file is written and the asset folder itself was blocked.
        if (rewriteCodeSamplesMetadata && hasIncludedCodeSamples) {
            addFilteredMetadataFile(zipBuilder, configZipPath, "code-samples", filteredCodeSamplesMetadata);
        }

        if (rewriteStarterCodeTemplatesMetadata && hasIncludedStarterCodeTemplates) {
            addFilteredMetadataFile(zipBuilder, configZipPath, "starter-code-templates", filteredStarterCodeTemplatesMetadata);
        }
        return true;
    }

    /**
     * Copies only the projects subfolder of a collection's data directory, and only when projects
     * are enabled and that folder exists. In that case it returns true, otherwise false.
     */
    private boolean copyCollectionData(ZipUnzipDir.ZipBuilder zipBuilder,
                                       File dataDirectory,
                                       String dataZipPath,
                                       ExportFilter exportFilter) throws IOException {
        File projectsDataDirectory = new File(dataDirectory, "projects");
        if (exportFilter.exportProjects() && projectsDataDirectory.isDirectory()) {
            // The rewrite flags are false, so no metadata rules apply to data. Hidden segments and
            // the disabled-language rules are still blocked, and the projects rule is not added
            // because projects are enabled on this path.
            Predicate<String> filter = buildCollectionPathFilter(exportFilter, false, true, false, true);
            zipBuilder.addDirectory(dataZipPath + "projects/",
                    projectsDataDirectory,
                    true,
                    filter::test,
                    null,
                    new ZipUnzipDir.DefaultFileInputStreamProvider());
            return true;
        }
        return false;
    }

    /**
     * Collects independent block rules; a path is accepted only when no rule matches. The
     * hidden-segment rule is always added, so the list is never empty.
     */
    private Predicate<String> buildCollectionPathFilter(ExportFilter exportFilter,
                                                        boolean rewriteCodeSamplesMetadata,
                                                        boolean hasIncludedCodeSamples,
                                                        boolean rewriteStarterCodeTemplatesMetadata,
                                                        boolean hasIncludedStarterCodeTemplates) {
        List<Predicate<String>> blockedPathRules = new ArrayList<>();

        if (!exportFilter.exportProjects()) {
            // Blocks both the projects.json file and anything beneath a projects folder.
            blockedPathRules.add(path -> path.endsWith("/projects" + JSON_EXTENSION)
                    || path.contains("/projects/"));
        }

        blockedPathRules.add(this::containsHiddenPathSegment);

        // When filtering left no code sample, the whole code-samples folder is dropped, along with
        // any of its contents.
        if (rewriteCodeSamplesMetadata && !hasIncludedCodeSamples) {
            blockedPathRules.add(path -> path.endsWith("/code-samples")
                    || path.endsWith("/code-samples/")
                    || path.contains("/code-samples/"));
        }

        // Whenever a rewrite happens, the original code-samples.json is blocked, because the
        // filtered version is appended after the directory copy, or omitted when empty.
        if (rewriteCodeSamplesMetadata) {
            blockedPathRules.add(path -> path.endsWith("/code-samples" + JSON_EXTENSION));
        }

        if (rewriteStarterCodeTemplatesMetadata && !hasIncludedStarterCodeTemplates) {
            blockedPathRules.add(path -> path.endsWith("/starter-code-templates")
                    || path.endsWith("/starter-code-templates/")
                    || path.contains("/starter-code-templates/"));
        }

        if (rewriteStarterCodeTemplatesMetadata) {
            blockedPathRules.add(path -> path.endsWith("/starter-code-templates" + JSON_EXTENSION));
        }

        // Code sample paths are matched case-sensitively on a /code-samples/julia/ segment.
        // Starter templates use a segment check that ignores case.
        if (!exportFilter.exportJuliaAssets()) {
            blockedPathRules.add(path -> path.contains("/code-samples/" + ExportFilter.JULIA_SNIPPET_TYPE + "/"));
            blockedPathRules.add(path -> containsStarterCodeTemplateSubtype(path, ExportFilter.JULIA_SNIPPET_TYPE));
        }

        if (!exportFilter.exportKsqlAssets()) {
            blockedPathRules.add(path -> path.contains("/code-samples/" + ExportFilter.KSQL_SNIPPET_TYPE + "/"));
            blockedPathRules.add(path -> containsStarterCodeTemplateSubtype(path, ExportFilter.KSQL_SNIPPET_TYPE));
        }

        return path -> blockedPathRules.stream().noneMatch(rule -> rule.test(path));
    }

    /**
     * Matches when the segment two positions after a starter-code-templates segment equals
     * subtype, ignoring case. For "c/starter-code-templates/t/Julia/a.py" the segments are [c,
     * starter-code-templates, t, Julia, a.py]; at i = 1, segments[3] is "Julia", which matches
     * "julia". The bound i + 2 < length keeps that index in range.
     */
    private boolean containsStarterCodeTemplateSubtype(String path, String subtype) {
        String[] segments = path.split("/");
        for (int i = 0; i + 2 < segments.length; i++) {
            if ("starter-code-templates".equals(segments[i]) && subtype.equalsIgnoreCase(segments[i + 2])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A segment counts as hidden when it starts with a dot and has more than one character:
     * "a/.git/x" matches, a lone "." does not, and ".." does.
     */
    private boolean containsHiddenPathSegment(String path) {
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (segment.startsWith(".") && segment.length() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the map as pretty JSON to configZipPath + assetFolderName + ".json", for example
     * "config/enterprise_asset_library/abc/code-samples.json". A null serialization result aborts
     * the export with IllegalStateException.
     */
    private void addFilteredMetadataFile(ZipUnzipDir.ZipBuilder zipBuilder,
                                         String configZipPath,
                                         String assetFolderName,
                                         Map<String, Object> filteredMetadata) throws IOException {
        String filteredMetadataJson = JSON.pretty(filteredMetadata);
        if (filteredMetadataJson == null) {
            throw new IllegalStateException("Unable to serialize Enterprise Asset Library metadata for " + assetFolderName);
        }

        String zipPath = configZipPath + assetFolderName + JSON_EXTENSION;
        zipBuilder.addFile(zipPath, new ByteArrayInputStream(filteredMetadataJson.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> getFilteredCodeSamplesMetadata(File configDirectory, ExportFilter exportFilter) throws IOException {
        return getFilteredMetadata(configDirectory, "code-samples", (entryValue) -> shouldKeepCodeSampleEntry(entryValue, exportFilter));
    }

    private Map<String, Object> getFilteredStarterCodeTemplatesMetadata(File configDirectory, ExportFilter exportFilter) throws IOException {
        return getFilteredMetadata(configDirectory, "starter-code-templates", (entryValue) -> shouldKeepStarterCodeTemplateEntry(entryValue, exportFilter));
    }

    /**
     * Returns an empty map when the metadata file is missing, holds no string keys, or has no
     * entry that passes entryFilter. Callers read an empty result as nothing included. Entries
     * with non-string keys are dropped, and LinkedHashMap keeps the file's key order.
     */
    private Map<String, Object> getFilteredMetadata(File configDirectory,
                                                    String assetFolderName,
                                                    Predicate<Object> entryFilter) throws IOException {
        File metadataFile = new File(configDirectory, assetFolderName + JSON_EXTENSION);
        if (!metadataFile.isFile()) {
            return Map.of();
        }

        Map<?, ?> parsedMetadata = JSON.parseFile(metadataFile, Map.class);
        Map<String, Object> rawMetadata = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : parsedMetadata.entrySet()) {
            if (entry.getKey() instanceof String key) {
                rawMetadata.put(key, entry.getValue());
            }
        }

        if (rawMetadata.isEmpty()) {
            return Map.of();
        }

        Map<String, Object> filteredMetadata = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawMetadata.entrySet()) {
            if (entryFilter.test(entry.getValue())) {
                filteredMetadata.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredMetadata;
    }

    /**
     * Maps each sample id to its version and type. A later sample with the same id replaces an
     * earlier one, and Map.of rejects null values, so a null version or type throws.
     */
    private Map<String, Object> buildCodeSamplesMetadata(List<EnterpriseCodeSample> sharedCodeSamples) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        for (EnterpriseCodeSample codeSample : sharedCodeSamples) {
            metadata.put(codeSample.id, Map.of("version", codeSample.getVersion(), "type", codeSample.snippetType));
        }
        return metadata;
    }

    /**
     * Keeps only samples whose snippet type passes isLanguageExportEnabled. Other languages always
     * pass.
     */
    private List<EnterpriseCodeSample> getSharedCodeSamplesForExport(DSSAuthCtx user, ExportFilter exportFilter) throws IOException {
        return enterpriseAssetLibraryDAO.listSharedCodeSamples(user).stream()
                .filter(codeSample -> isLanguageExportEnabled(codeSample.snippetType, exportFilter))
                .toList();
    }

    /**
     * Writes one sample under config/.../code-samples/<type name>/<id>/<version>/. meta.json is
     * always written; description.md and documentation.md are written only when present; each
     * variation goes to variations/<fileName>. All text is UTF-8.
     */
    private void addCodeSampleDefinitionToArchive(ZipUnzipDir.ZipBuilder zipBuilder,
                                                  String configZipPath,
                                                  EnterpriseCodeSample codeSample) throws IOException {
        SnippetType snippetType = SnippetType.getSnippetTypeByName(codeSample.snippetType);
        // The folder uses the SnippetType's own name rather than the raw snippetType string.
        String codeSampleFolderZipPath = (Paths.get(
                configZipPath,
                "code-samples",
                snippetType.getName(),
                codeSample.id,
                codeSample.getVersion()) + "/").replace(File.separator, "/");
        FilesBasedEnterpriseAssetLibraryDAO.StoredCodeSampleDefinition storedCodeSampleDefinition =
                FilesBasedEnterpriseAssetLibraryDAO.buildStoredCodeSampleDefinition(codeSample, snippetType);

        String codeSampleJson = JSON.pretty(storedCodeSampleDefinition.metadata());
        if (codeSampleJson == null) {
            throw new IllegalStateException("Unable to serialize Enterprise Asset Library code sample");
        }

        zipBuilder.addFile(codeSampleFolderZipPath + "meta.json", new ByteArrayInputStream(codeSampleJson.getBytes(StandardCharsets.UTF_8)));
        if (storedCodeSampleDefinition.description() != null) {
            zipBuilder.addFile(codeSampleFolderZipPath + "description.md", new ByteArrayInputStream(storedCodeSampleDefinition.description().getBytes(StandardCharsets.UTF_8)));
        }
        if (storedCodeSampleDefinition.documentation() != null) {
            zipBuilder.addFile(codeSampleFolderZipPath + "documentation.md", new ByteArrayInputStream(storedCodeSampleDefinition.documentation().getBytes(StandardCharsets.UTF_8)));
        }
        for (FilesBasedEnterpriseAssetLibraryDAO.StoredCodeSampleVariationFile variation : storedCodeSampleDefinition.variationFiles()) {
            zipBuilder.addFile(codeSampleFolderZipPath + "variations/" + variation.fileName(),
                    new ByteArrayInputStream(variation.content().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Drops an entry only when it is a map whose "type" is a string naming a disabled language.
     * Non-map entries and entries without a string type are kept.
     */
    private boolean shouldKeepCodeSampleEntry(Object entryValue, ExportFilter exportFilter) {
        if (entryValue instanceof Map<?, ?> metadataEntry) {
            Object typeValue = metadataEntry.get("type");
            if (typeValue instanceof String codeSampleType) {
                return isLanguageExportEnabled(codeSampleType, exportFilter);
            }
            return true;
        }
        return true;
    }

    /**
     * Same rule as for code samples, but it reads the "subtype" key.
     */
    private boolean shouldKeepStarterCodeTemplateEntry(Object entryValue, ExportFilter exportFilter) {
        if (entryValue instanceof Map<?, ?> metadataEntry) {
            Object subtypeValue = metadataEntry.get("subtype");
            if (subtypeValue instanceof String subtype) {
                return isLanguageExportEnabled(subtype, exportFilter);
            }
            return true;
        }
        return true;
    }

    /**
     * Only julia and ksql can be disabled, and both are compared ignoring case: "KSQL" with ksql
     * off gives false, "python" always gives true. A null language never equals either name, so it
     * counts as enabled.
     */
    private boolean isLanguageExportEnabled(String language, ExportFilter exportFilter) {
        if (!exportFilter.exportJuliaAssets() && ExportFilter.JULIA_SNIPPET_TYPE.equalsIgnoreCase(language)) {
            return false;
        }
        return exportFilter.exportKsqlAssets() || !ExportFilter.KSQL_SNIPPET_TYPE.equalsIgnoreCase(language);
    }

    /**
     * Serialized through its public fields as the archive's export-manifest.json.
     */
    static class ExportMetadata {
        public int exportFormatVersion;
        public String generatedWithDSSVersion;
        public String generatedWithDSSConfVersion;
        public String exportTimestamp;
        public String exportedBy;
        public List<String> includedCollections = new ArrayList<>();
    }

    /**
     * The manifest sits at the archive root, next to the config and enterprise_asset_library
     * trees, and writing it counts one progress step.
     */
    private void writeMetadata(ZipUnzipDir.ZipBuilder zipBuilder, DSSAuthCtx user, List<String> includedCollections) throws IOException, InterruptedException {
        logger.debug(String.format("Adding Enterprise Asset Library export metadata for %d collections", includedCollections.size()));

        ExportMetadata metadata = buildExportMetadata(user, includedCollections);

        String metadataJson = JSON.pretty(metadata);
        if (metadataJson == null) {
            throw new IllegalStateException("Unable to serialize Enterprise Asset Library export metadata");
        }

        zipBuilder.addFile(EXPORT_MANIFEST_FILENAME, new ByteArrayInputStream(metadataJson.getBytes(StandardCharsets.UTF_8)));
        FutureProgress.incrementState(1.0);
    }

    /**
     * The timestamp is local time in ISO format, and exportedBy is the requesting user's
     * identifier.
     */
    private ExportMetadata buildExportMetadata(DSSAuthCtx user, List<String> includedCollections) {
        ExportMetadata metadata = new ExportMetadata();
        metadata.exportFormatVersion = EXPORT_FORMAT_VERSION;
        metadata.generatedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
        metadata.generatedWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
        metadata.exportTimestamp = DKUDateUtils.isoFormatLocalNow();
        metadata.exportedBy = user.getIdentifier();
        metadata.includedCollections = includedCollections;
        return metadata;
    }

    /**
     * Also counts the final progress step of the export.
     */
    private static EnterpriseAssetLibraryExportResult buildExportResult(String exportId, int exportedCollectionsCount) throws InterruptedException {
        EnterpriseAssetLibraryExportResult result = new EnterpriseAssetLibraryExportResult();
        result.exportId = exportId;
        result.exportedCollectionsCount = exportedCollectionsCount;
        FutureProgress.incrementState(1.0);
        return result;
    }

    /**
     * Streams the archive written by export for the same exportId as a zip attachment. The export
     * directory is removed in the finally block whether the file is missing, the copy fails, or
     * the download succeeds.
     */
    public void sendExportDataAndDelete(String exportId, HttpServletResponse resp)
            throws IOException, CodedException {
        try {
            File exportFile = getExportArchiveFile(exportId);
            // A missing archive, for example when no export ran for this id, is reported as a
            // coded error rather than as an empty response.
            if (!exportFile.isFile()) {
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_MASS_EXPORT_FILE_NOT_FOUND,
                        "Enterprise asset library export file is missing for exportId " + exportId);
            }

            logger.debug(String.format("Sending Enterprise Asset Library export %s (%d bytes)", exportId, exportFile.length()));

            // Status and headers are set before any body byte is copied, because the servlet
            // response cannot change them once the body has started.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/zip");
            ContentDisposition contentDisposition = new ContentDisposition();
            contentDisposition.setDisposition("attachment");
            contentDisposition.setParameter("filename", EXPORT_FILENAME);
            resp.setHeader("Content-Disposition", contentDisposition.toString());
            // The length is taken from the archive file on disk, which matches the bytes streamed
            // below.
            resp.setHeader("Content-Length", String.valueOf(exportFile.length()));

            try (FileInputStream inputStream = new FileInputStream(exportFile)) {
                IOUtils.copy(inputStream, resp.getOutputStream());
            }
        } finally {
            logger.debug(String.format("Cleaning Enterprise Asset Library export %s after download", exportId));
            cleanup(exportId);
        }
    }

    /**
     * Export working directory for one id, under tmp/enterprise-asset-library-export/. This is
     * what cleanup deletes.
     */
    static File getExportDirectory(String exportId) {
        return DKUApp.getFile("tmp", TEMP_EXPORT_FOLDER, exportId);
    }

    /**
     * The archive file is obtained through DSSTempUtils, keyed on the export folder name and the
     * exportId, with a zip extension.
     */
    static File getExportArchiveFile(String exportId) throws IOException {
        return DSSTempUtils.getTempFileWithSpecificName(
                Paths.get(TEMP_EXPORT_FOLDER, exportId).toString(),
                TEMP_EXPORT_FOLDER,
                "zip");
    }

    /**
     * Deletes the whole export directory for exportId. It runs both before a new export and after
     * a download.
     */
    static void cleanup(String exportId) throws IOException {
        DKUFileUtils.deleteDirectory(getExportDirectory(exportId));
    }
}
