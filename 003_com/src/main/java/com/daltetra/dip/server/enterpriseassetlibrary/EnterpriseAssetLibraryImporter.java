/*
 * Imports Enterprise Asset Library collections from an uploaded zip archive in three phases:
 * extract and plan, dry-run sanity checks, then apply. processMassImport unzips into a temp
 * folder, lists the collection folders under config/enterprise_asset_library, and turns each one
 * into a CollectionImportPlan whose action depends on whether the id already exists and on the
 * conflict strategy. runSanityChecks validates the extracted file layout, copies every non-skipped
 * collection into a staged id inside a write transaction that cannot commit, and republishes each
 * asset there to validate and count it. applyImport_NT then does the work for real in one
 * committed write transaction, moving data folders and project archives on disk and recording
 * backups in an ImportRollbackState so that a failure can undo the file moves.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO.AssetDetails;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.samples.SnippetsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only instance state is the three autowired collaborators; everything
 * specific to one import is carried in parameters, in ImportExecutionContext and in a fresh
 * ImportRollbackState per apply.
 */
@Service
public class EnterpriseAssetLibraryImporter {

    /**
     * Progress steps that do not depend on the number of collections: one for extraction, listing
     * and planning, and one for sanity checks. getImportStepCount adds one step per plan, matching
     * the single increment per plan made while applying.
     */
    public static final int IMPORT_FIXED_STEP_COUNT = 1 /*unzip+listCollectionsToImport+buildImportPlans*/ + 1 /*runSanityChecks*/;
    /**
     * Prefix of the temp folder the archive is extracted into; the importId is passed with it, so
     * each import extracts into its own folder.
     */
    private static final String MASS_IMPORT_FOLDER_NAME = "enterprise-asset-library-mass-import";
    /**
     * Joined with JSON_FILE_EXTENSION to form collection.json. That file is required in custom
     * collection folders, forbidden in the SHARED_CODE_SAMPLES folder, and is the only non-asset
     * entry allowed at the top of a custom collection.
     */
    private static final String COLLECTION_META_FILE_NAME = "collection";
    private static final String JSON_FILE_EXTENSION = ".json";
    /**
     * Temp folder prefix for the data folders of existing collections that OVERWRITE moves aside.
     * Each backup is created per collection id and restored on rollback or closed after success.
     */
    private static final String OVERWRITE_BACKUP_TEMP_FOLDER = "enterprise-asset-library-mass-import-overwrite-data";
    /**
     * Temp folder prefix for project archives that a MERGE displaces, either the same version
     * being replaced or the older version being superseded. Each backup is created per project id.
     */
    private static final String PROJECT_ARCHIVE_OVERWRITE_BACKUP_TEMP_FOLDER =
            "enterprise-asset-library-mass-import-project-archive-overwrite-data";

    /**
     * Opens the three kinds of transaction used here: a read to list existing collections, a
     * non-committable write for sanity checks, and a committed write, as the DSS identity, for the
     * actual import.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Performs the permission checks, limit checks, publishing and deletions. The same calls are
     * made against staged ids during checks and against real ids during apply.
     */
    @Autowired
    private EnterpriseAssetLibraryCoreOperations enterpriseAssetLibraryCoreOperations;

    @Autowired
    private EnterpriseAssetLibraryDAO enterpriseAssetLibraryDAO;

    /**
     * Builds a forward-slash display path used only in exception messages so that errors point at
     * the location inside the archive. Example: ("c1", "prompts.json") gives
     * "config/enterprise_asset_library/c1/prompts.json", and ("c1", "prompts") gives
     * "config/enterprise_asset_library/c1/prompts".
     */
    private static String buildImportedCollectionConfigPath(String collectionId, String... relativePathElements) {
        StringBuilder path = new StringBuilder("config/")
                .append("enterprise_asset_library")
                .append("/")
                .append(collectionId);
        for (String pathElement : relativePathElements) {
            path.append("/").append(pathElement);
        }
        return path.toString();
    }

    /**
     * Total progress target once the plans are known. Example: 3 plans give 5 steps, namely
     * extraction, sanity checks, and then one per plan during apply, or all three at once when
     * every plan is SKIP.
     */
    static int getImportStepCount(int collectionCount) {
        return collectionCount + IMPORT_FIXED_STEP_COUNT;
    }

    /**
     * Per-collection outcome chosen by buildImportPlans. Sanity checks and apply both branch on
     * it, and SKIP_COLLECTION plans are left out of staging, checks and apply.
     */
    enum CollectionImportAction {
        CREATE_NEW_COLLECTION,
        SKIP_COLLECTION,
        OVERWRITE_COLLECTION,
        MERGE_INTO_EXISTING_COLLECTION
    }

    /**
     * stagedCollectionId has the form "eal_import_<importId>_<importedCollectionId>". The sanity
     * checks use it for every non-skipped plan, and apply uses it as a scratch copy for MERGE and
     * SHARED_CODE_SAMPLES. CREATE and OVERWRITE write straight to the imported id.
     */
    record CollectionImportPlan(
            String importedCollectionId,
            String stagedCollectionId,
            CollectionImportAction action) {}

    /**
     * Undo data for one archive moved in by a merge. targetArchive is the path written. backupRoot
     * holds the displaced archives and is null when nothing had to be displaced.
     * replacedVersionArchive is the older version's archive path, or null when no other version is
     * being replaced.
     */
    record ImportedProjectArchiveRollback(
            File targetArchive,
            @Nullable AutoDelete backupRoot,
            @Nullable File replacedVersionArchive) {}

    /**
     * Collects the on-disk changes that apply makes, in order. After commit,
     * cleanupImportArtifactsAfterSuccess closes the backups; after a failure,
     * rollbackImportArtifacts uses the same lists to undo the moves. It is created per apply call
     * and not shared between imports.
     */
    private static final class ImportRollbackState {
        /**
         * Ids of collections whose data folder was moved into the instance by create or overwrite.
         * An id is added only after its move has returned, and rollback deletes these folders.
         */
        final List<String> importedDataCollectionIds = new ArrayList<>();
        /**
         * Maps a collection id to the temp folder holding its pre-overwrite data folder. Insertion
         * order is kept, so restoring happens in the order the backups were taken.
         */
        final Map<String, AutoDelete> overwrittenCollectionDataBackups = new LinkedHashMap<>();
        /**
         * One entry per project archive moved in by a merge, in move order. It is used for both
         * restore and success cleanup.
         */
        final List<ImportedProjectArchiveRollback> importedProjectArchives = new ArrayList<>();
    }

    /**
     * All inputs to one run. progressState is the enclosing progress, whose target is set once the
     * plan count is known. licenseFeaturesStatus is passed to the creation-limit check and to
     * project operations.
     */
    public record ImportExecutionContext(
            DSSAuthCtx authCtx,
            String importId,
            File uploadedArchiveFile,
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy,
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeaturesStatus,
            FutureProgress.AutocloseableFutureProgressState progressState) {}

    /**
     * Runs extract and plan, then sanity checks, then apply, strictly in that order. The returned
     * counts come from the dry-run sanity checks, not from apply. Any validation error is thrown
     * before apply touches the instance. The extraction folder is closed when the outer try exits,
     * and the uploaded archive is deleted in finally whether the import succeeds or fails, so
     * callers must not reuse that file afterward.
     */
    public EnterpriseAssetLibraryMassImportService.MassImportResult processMassImport(
            ImportExecutionContext importExecutionContext)
            throws Exception {
        // The extraction folder spans the whole method because both the checks and apply read from
        // it. Apply also moves data folders and archives out of it into the instance.
        try (
                AutoDelete extractedArchiveRoot =
                DSSTempUtils.getTempFolder(
                        MASS_IMPORT_FOLDER_NAME,
                        importExecutionContext.importId());
        ) {
            File importedConfigRoot;
            File importedDataRoot;
            List<CollectionImportPlan> collectionImportPlans;
            // Extraction, listing and planning run under one labelled progress state and count as
            // a single step, incremented right after this block.
            try (
                    FutureProgress.AutocloseableFutureProgressState ignored =
                            FutureProgress.pushAutoCloseableState("Extracting archive")) {
                ZipUnzipDir.extractFolder(importExecutionContext.uploadedArchiveFile(), extractedArchiveRoot, false);
                // The layout is fixed: collection configs go under config/enterprise_asset_library
                // and collection data under enterprise_asset_library, both at the archive root.
                // Either may be absent; a missing config root means zero collections.
                importedConfigRoot = new File(
                        extractedArchiveRoot,
                        Paths.get(
                                "config",
                                "enterprise_asset_library").toString());
                importedDataRoot = new File(
                        extractedArchiveRoot,
                        "enterprise_asset_library");

                // Listing validates folder names and each collection.json before planning, so a
                // reserved id or broken metadata fails before existing collections are even read.
                List<String> importedCollectionsIds = listCollectionsToImport(importedConfigRoot,
                                                                              importExecutionContext.authCtx());
                // The existing ids are read in their own read transaction here. Planning sees the
                // instance as it is at this moment, and apply re-checks for an existing target
                // folder later.
                collectionImportPlans = buildImportPlans(
                        importExecutionContext.importId(),
                        importedCollectionsIds,
                        listExistingCollectionIds(),
                        importExecutionContext.conflictResolutionStrategy());
            }
            // The target can only be set now because it depends on the plan count. Example: 2
            // plans give a target of 4.
            importExecutionContext.progressState().setTarget(getImportStepCount(collectionImportPlans.size()));
            FutureProgress.incrementState(1d);
            EnterpriseAssetLibraryMassImportService.MassImportResult result;
            try (
                    FutureProgress.AutocloseableFutureProgressState ignored =
                            FutureProgress.pushAutoCloseableState("Running sanity checks")) {
                // All layout and dry-run checks happen here. If this throws, nothing has been
                // written to the instance and no rollback state exists yet.
                result = runSanityChecks(importExecutionContext, importedConfigRoot, importedDataRoot, collectionImportPlans);
            }
            FutureProgress.incrementState(1d);
            // Reached only after the sanity checks return. Failures raised inside apply are rolled
            // back within applyImport_NT and then propagate, skipping the return of result.
            applyImport_NT(
                    importExecutionContext,
                    importedConfigRoot,
                    importedDataRoot,
                    collectionImportPlans);
            return result;
        } finally {
            try (
                    FutureProgress.AutocloseableFutureProgressState ignored =
                            FutureProgress.pushAutoCloseableState("Cleanup")) {
                // Guarded because the archive file may be null or may already be gone. forceDelete
                // is only reached for an existing file.
                if (importExecutionContext.uploadedArchiveFile() != null && importExecutionContext.uploadedArchiveFile().exists()) {
                    DKUFileUtils.forceDelete(importExecutionContext.uploadedArchiveFile());
                }
            }
        }
    }

    /**
     * Returns the names of the directories directly under the config root, in listFiles order,
     * which File does not guarantee; plain files at that level are ignored. A missing root returns
     * an empty list. Each id is first checked against the reserved ids. SHARED_CODE_SAMPLES must
     * not carry collection.json, while every other folder must have one that parses.
     */
    private List<String> listCollectionsToImport(File importedConfigRoot,
                                                 DSSAuthCtx authCtx) throws CodedException {
        validateImportedConfigRoot(importedConfigRoot);

        List<String> importedCollectionsIds = new ArrayList<>();
        // validateImportedConfigRoot has already rejected an existing non-directory, so null here
        // means the root is missing or unreadable, and the import proceeds with no collections.
        File[] collectionFolders = importedConfigRoot.listFiles();
        if (collectionFolders == null) {
            return importedCollectionsIds;
        }
        for (File collectionFolder : collectionFolders) {
            if (collectionFolder.isDirectory()) {
                String collectionId = collectionFolder.getName();
                validateImportableCollectionId(collectionId);
                if ("SHARED_CODE_SAMPLES".equals(collectionId)) {
                    validateSharedCodeSamplesCollectionFolder(collectionFolder, collectionId);
                } else {
                    validateCollectionMetadata(collectionFolder, collectionId, authCtx);
                }
                importedCollectionsIds.add(collectionId);
            }
        }
        return importedCollectionsIds;
    }

    /**
     * Produces one plan per imported id, in input order. SHARED_CODE_SAMPLES always counts as
     * existing: ABORT throws, SKIP skips, and both OVERWRITE and MERGE become
     * MERGE_INTO_EXISTING_COLLECTION. Any other id that is new becomes CREATE whatever the
     * strategy. Example: imported [A, B], existing {A, SHARED_CODE_SAMPLES} and strategy SKIP give
     * A=SKIP_COLLECTION and B=CREATE_NEW_COLLECTION. ABORT fails on the first clash found.
     */
    List<CollectionImportPlan> buildImportPlans(
            String importId,
            List<String> importedCollectionsIds,
            Set<String> existingCollectionIds,
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy)
            throws CodedException {
        List<CollectionImportPlan> collectionImportPlans = new ArrayList<>();
        for (String importedCollectionId : importedCollectionsIds) {
            if ("SHARED_CODE_SAMPLES".equals(importedCollectionId)) {
                // Holds when existingCollectionIds comes from listExistingCollectionIds, which
                // always adds this id. The assert only runs when assertions are enabled.
                assert existingCollectionIds.contains(importedCollectionId);
                if (
                        conflictResolutionStrategy
                        == EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy.ABORT) {
                    throw new CodedException(
                            EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                            "Collection " + importedCollectionId + " already exists"
                    );
                }
                // OVERWRITE and MERGE both map to a merge here. The strategy itself is passed down
                // separately, and syncSharedCodeSamples deletes the existing shared samples first
                // only for OVERWRITE.
                CollectionImportAction importAction =
                        conflictResolutionStrategy
                        == EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy.SKIP
                        ? CollectionImportAction.SKIP_COLLECTION
                        : CollectionImportAction.MERGE_INTO_EXISTING_COLLECTION;
                collectionImportPlans.add(
                        new CollectionImportPlan(
                                importedCollectionId,
                                buildStagedCollectionId(importId, importedCollectionId),
                                importAction));
                continue;
            }
            final CollectionImportAction action;
            // A plan is only a conflict when the id is already on the instance; new ids are
            // created even under ABORT.
            if (existingCollectionIds.contains(importedCollectionId)) {
                switch (conflictResolutionStrategy) {
                    case ABORT:
                        throw new CodedException(
                                EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                                "Collection " + importedCollectionId + " already exists");
                    case SKIP:
                        action = CollectionImportAction.SKIP_COLLECTION;
                        break;
                    case OVERWRITE:
                        action = CollectionImportAction.OVERWRITE_COLLECTION;
                        break;
                    case MERGE:
                        action = CollectionImportAction.MERGE_INTO_EXISTING_COLLECTION;
                        break;
                    // Reached for any strategy value not handled above. It is an
                    // IllegalStateException rather than a CodedException, so it does not carry an
                    // import error code.
                    default:
                        throw new IllegalStateException(
                                "Unsupported conflict resolution strategy " + conflictResolutionStrategy);
                }
            } else {
                // A new id is always created, regardless of the strategy.
                action = CollectionImportAction.CREATE_NEW_COLLECTION;
            }
            collectionImportPlans.add(
                    new CollectionImportPlan(
                            importedCollectionId,
                            buildStagedCollectionId(importId, importedCollectionId),
                            action));
        }
        return collectionImportPlans;
    }

    /**
     * The staged id embeds the importId, so different imports stage into different folders.
     * Example: importId "42" and collection "sales" give "eal_import_42_sales" under
     * enterprise_asset_library.
     */
    private String buildStagedCollectionId(String importId, String importedCollectionId) {
        return "eal_import_" + importId + "_" + importedCollectionId;
    }

    /**
     * A missing root is accepted and leads to zero collections; only an existing path that is not
     * a directory is rejected.
     */
    private void validateImportedConfigRoot(File importedConfigRoot) throws CodedException {
        if (!importedConfigRoot.exists()) {
            return;
        }
        if (!importedConfigRoot.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Archive must contain a folder /config/enterprise_asset_library");
        }
    }

    /**
     * Reserved ids that cannot come from an archive. The comparison is exact and case-sensitive,
     * so "daltetra" passes this check.
     */
    private void validateImportableCollectionId(String collectionId) throws CodedException {
        if (
                "DALTETRA".equals(collectionId)
                || "MY_ASSETS".equals(collectionId)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Archive contains forbidden collection id: " + collectionId);
        }
    }

    /**
     * The SHARED_CODE_SAMPLES folder has no collection.json of its own; its presence is treated as
     * a layout error rather than being ignored.
     */
    private void validateSharedCodeSamplesCollectionFolder(File collectionFolder, String collectionId) throws CodedException {
        File collectionMetadataFile = new File(collectionFolder, COLLECTION_META_FILE_NAME + JSON_FILE_EXTENSION);
        if (collectionMetadataFile.exists()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection folder " + collectionId + " must not contain " + COLLECTION_META_FILE_NAME
                            + JSON_FILE_EXTENSION);
        }
    }

    /**
     * Requires collection.json to be a regular file that parses as EnterpriseAssetCollection, and
     * wraps any parse failure as an invalid-layout error with the cause attached. The parsed
     * object then gets a key and its transient fields initialised, so that step also runs against
     * the archive content. The object is not kept afterward.
     */
    private void validateCollectionMetadata(File collectionFolder, String collectionId, DSSAuthCtx authCtx) throws CodedException {
        File collectionFile = new File(collectionFolder, COLLECTION_META_FILE_NAME + JSON_FILE_EXTENSION);
        if (!collectionFile.isFile()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection folder " + collectionId + " is missing " + COLLECTION_META_FILE_NAME
                            + JSON_FILE_EXTENSION);
        }
        EnterpriseAssetCollection collection;
        try {
            collection = JSON.parseFile(collectionFile, EnterpriseAssetCollection.class);
        } catch (Exception e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Metadata file is invalid for collection " + collectionId,
                    e);
        }
        // The key comes from the folder name and the importing user's context, not from anything
        // inside the file.
        collection.key = CollectionKey.newCollectionKey(collectionId, authCtx);
        collection.initializeFileTransientFields();
    }

    /**
     * Runs in two stages: file layout checks on the extracted folders with no transaction, then a
     * dry-run publish of each non-skipped collection under its staged id inside the transaction
     * below. Skipped collections are still layout-checked because the id list comes from every
     * plan. Returns counts per asset kind, including importId. Skipped plans add nothing to the
     * counts.
     */
    private EnterpriseAssetLibraryMassImportService.MassImportResult runSanityChecks(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            List<CollectionImportPlan> collectionImportPlans) throws Exception {
        List<String> importedCollectionsIds = collectionImportPlans.stream()
                .map(CollectionImportPlan::importedCollectionId)
                .toList();
        // Returns the ids whose projects.json index is non-empty. The data-root check needs this
        // to decide which data folders are legitimate.
        Set<String> collectionsWithProjectsMetadata =
                validateCollectionsLayoutFromImportedConfig(
                        importedConfigRoot,
                        importedDataRoot,
                        importedCollectionsIds,
                        importExecutionContext.authCtx());
        validateDataRootConsistency(
                importedDataRoot,
                importedCollectionsIds,
                collectionsWithProjectsMetadata);

        // Only CREATE adds a collection; OVERWRITE replaces one, and MERGE and SKIP add none. Only
        // CREATE plans therefore count toward the creation limit. Example: plans [CREATE,
        // OVERWRITE, CREATE] give 2.
        int createdCollectionsCount =
                (int) collectionImportPlans.stream()
                .filter(plan -> plan.action() == CollectionImportAction.CREATE_NEW_COLLECTION)
                .count();
        EnterpriseAssetLibraryMassImportService.MassImportResult result =
                new EnterpriseAssetLibraryMassImportService.MassImportResult();
        result.importId = importExecutionContext.importId();
        // Checks run on staged copies inside a transaction that is never committed
        try (RWTransaction ignored = transactionService.beginNonCommittableWriteAsLoggedInUser(importExecutionContext.authCtx())) {
            // Checked before the empty-plan shortcut, so it is evaluated even with zero plans,
            // where the count passed is 0.
            enterpriseAssetLibraryCoreOperations.checkCollectionCreationLimitOrThrow(
                    createdCollectionsCount,
                    importExecutionContext.licenseFeaturesStatus());
            // With no plans the result carries only importId and zero counts, and no staging
            // happens.
            if (collectionImportPlans.isEmpty()) {
                return result;
            }
            // Staging must come first because the per-plan checks read each collection back
            // through the DAO under its staged key from this transaction.
            stageImportedConfigFilesForSanityChecks(importedConfigRoot, collectionImportPlans);
            for (CollectionImportPlan collectionImportPlan : collectionImportPlans) {
                runCollectionSanityChecks(
                        importExecutionContext,
                        importedConfigRoot,
                        importedDataRoot,
                        collectionImportPlan,
                        result);
            }
            return result;
        }
    }

    /**
     * The data root is optional. When present it must be a directory whose children are all
     * directories named after imported collections that have a non-empty projects index. Example:
     * a data folder "X" fails if X is not among the imported ids, and also fails if X is imported
     * but its projects.json is absent or empty.
     */
    private void validateDataRootConsistency(
            File importedDataRoot,
            List<String> importedCollectionsIds,
            Set<String> collectionsWithProjectsMetadata) throws CodedException {
        if (!importedDataRoot.exists()) {
            return;
        }
        if (!importedDataRoot.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Archive path /enterprise_asset_library exists but is not a directory");
        }

        File[] dataCollectionFolders = importedDataRoot.listFiles();
        if (dataCollectionFolders == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read /enterprise_asset_library folder");
        }

        // A data root with subfolders when no collection has projects fails here with one
        // archive-wide message, before the per-folder loop. An empty data root passes.
        boolean collectionDataContainsFolders =
                Arrays.stream(dataCollectionFolders).anyMatch(File::isDirectory);
        if (collectionsWithProjectsMetadata.isEmpty() && collectionDataContainsFolders) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Archive contains data inside /enterprise_asset_library"
                            + " but no projects metadata is defined in any collection");
        }

        Set<String> importedCollectionsSet = new HashSet<>(importedCollectionsIds);
        for (File dataCollectionFolder : dataCollectionFolders) {
            if (!dataCollectionFolder.isDirectory()) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Data folder contains a non-directory entry: " + dataCollectionFolder.getPath());
            }
            String collectionId = dataCollectionFolder.getName();
            if (!importedCollectionsSet.contains(collectionId)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Data folder contains collection " + collectionId
                                + " but metadata is missing under /config/enterprise_asset_library");
            }
            if (!collectionsWithProjectsMetadata.contains(collectionId)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Data folder exists for collection " + collectionId
                                + " but no projects metadata is defined for it");
            }
        }
    }

    /**
     * Copies each non-skipped collection's config folder from the extracted archive to
     * enterprise_asset_library/<stagedId> in the write transaction taken from TransactionContext.
     * It must therefore run inside the transaction opened in runSanityChecks, and the staged
     * copies exist only in that transaction.
     */
    private void stageImportedConfigFilesForSanityChecks(
            File importedConfigRoot,
            List<CollectionImportPlan> collectionImportPlans) throws Exception {
        NativeFS sourceConfigFS = NativeFS.from(importedConfigRoot).build();
        RWTransactionRef writeTransaction = TransactionContext.retrieveWrite();
        for (CollectionImportPlan collectionImportPlan : collectionImportPlans) {
            if (collectionImportPlan.action() == CollectionImportAction.SKIP_COLLECTION) {
                continue;
            }
            FSUtils.newRecursiveCopy()
                    .from(sourceConfigFS, collectionImportPlan.importedCollectionId())
                    .to(writeTransaction, new RelFile(new String[]{
                            "enterprise_asset_library",
                            collectionImportPlan.stagedCollectionId()}))
                    .run();
        }
    }

    /**
     * For SHARED_CODE_SAMPLES, counts one collection and adds the number of samples
     * syncSharedCodeSamples writes. For other collections, loads the staged collection, validates
     * its metadata and permissions unless merging, checks that the data folder matches the
     * projects config, and then republishes each asset kind under the staged id, adding the
     * returned counts. A merge does not apply the imported collection.json to the target, which is
     * why that validation is skipped for it.
     */
    private void runCollectionSanityChecks(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            EnterpriseAssetLibraryMassImportService.MassImportResult result) throws Exception {
        if (collectionImportPlan.action() == CollectionImportAction.SKIP_COLLECTION) {
            return;
        }
        if ("SHARED_CODE_SAMPLES".equals(collectionImportPlan.importedCollectionId())) {
            // syncSharedCodeSamples writes into the real SHARED_CODE_SAMPLES collection, and for
            // OVERWRITE deletes its samples first. During checks this all happens inside the
            // non-committable transaction.
            CollectionKey stagedCollectionKey =
                    CollectionKey.newCollectionKey(collectionImportPlan.stagedCollectionId(), importExecutionContext.authCtx());
            result.importedCollectionsCount++;
            result.importedCodeSamplesCount +=
                    runSharedCodeSamplesSanityChecks(
                            importExecutionContext.authCtx(),
                            stagedCollectionKey,
                            importExecutionContext.conflictResolutionStrategy());
            return;
        }

        CollectionKey stagedCollectionKey =
                CollectionKey.newCollectionKey(collectionImportPlan.stagedCollectionId(), importExecutionContext.authCtx());
        EnterpriseAssetCollection collection =
                enterpriseAssetLibraryDAO.getCollectionOrNull(stagedCollectionKey, true);
        // Null means the DAO could not produce a collection from the staged copy, and it is
        // reported as missing metadata for the imported id.
        if (collection == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Metadata is missing for collection " + collectionImportPlan.importedCollectionId());
        }
        if (collectionImportPlan.action() != CollectionImportAction.MERGE_INTO_EXISTING_COLLECTION) {
            enterpriseAssetLibraryCoreOperations.validateCollectionMetadata(collection.getMetadata());
            enterpriseAssetLibraryCoreOperations.validateCollectionPermissions(collection.permissions);
        }
        // Counted before the asset checks. If a later check throws, the exception propagates and
        // the partially filled result is never returned.
        result.importedCollectionsCount++;
        // Re-checks data against projects config per collection. A projects config folder with
        // entries and no data folder fails here even if projects.json is empty.
        validateCollectionDataFolderForProjects(importedConfigRoot, importedDataRoot, collectionImportPlan.importedCollectionId());
        result.importedProjectsCount +=
                runProjectSanityChecks(
                        importExecutionContext,
                        importedDataRoot,
                        collectionImportPlan,
                        stagedCollectionKey);
        result.importedPromptsCount +=
                runPromptSanityChecks(
                        importExecutionContext.authCtx(),
                        collectionImportPlan,
                        stagedCollectionKey);
        result.importedPromptTemplatesCount +=
                runPromptTemplateSanityChecks(
                        importExecutionContext.authCtx(),
                        collectionImportPlan,
                        stagedCollectionKey);
        result.importedEmailTemplatesCount +=
                runEmailTemplateSanityChecks(
                        importExecutionContext.authCtx(),
                        collectionImportPlan,
                        stagedCollectionKey);
        result.importedCodeSamplesCount +=
                runCodeSampleSanityChecks(
                        importExecutionContext.authCtx(),
                        collectionImportPlan,
                        stagedCollectionKey);
        result.importedStarterCodeTemplatesCount +=
                runStarterCodeTemplateSanityChecks(
                        importExecutionContext.authCtx(),
                        stagedCollectionKey);
    }

    /**
     * The collection's data path must be a directory if it exists. It must also exist when
     * projects.json is present and the projects config folder has at least one entry. A collection
     * with projects.json but an empty or missing projects folder may omit its data folder.
     */
    private void validateCollectionDataFolderForProjects(
            File importedConfigRoot,
            File importedDataRoot,
            String importedCollectionId) throws CodedException {
        File sourceCollectionData = new File(importedDataRoot, importedCollectionId);
        if (sourceCollectionData.exists() && !sourceCollectionData.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection data path is not a directory for collection " + importedCollectionId);
        }
        if (!sourceCollectionData.exists() && collectionHasProjectsMetadataWithContent(importedConfigRoot, importedCollectionId)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection data folder is missing for collection " + importedCollectionId);
        }
    }

    /**
     * For each project listed under the staged key: checks mandatory fields, requires
     * data/<collection>/projects/<id>/<version>.zip in the extracted archive, and publishes the
     * project into the staged collection. Returns how many were processed; any failure throws
     * instead of being counted.
     */
    private int runProjectSanityChecks(
            ImportExecutionContext importExecutionContext,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterpriseProject> projectsById =
                enterpriseAssetLibraryDAO.listProjects(collectionKey, true);
        int importedProjectsCount = 0;
        for (EnterpriseProject project : projectsById.values()) {
            EnterpriseAssetLibraryService.checkMandatoryProjectFields(project);
            ensureProjectArchiveExists(
                    importedDataRoot,
                    collectionImportPlan.importedCollectionId(),
                    project.id,
                    project.version);
            enterpriseAssetLibraryCoreOperations.publishProject(
                    collectionImportPlan.stagedCollectionId(),
                    importExecutionContext.authCtx(),
                    project,
                    importExecutionContext.licenseFeaturesStatus());
            importedProjectsCount++;
        }
        return importedProjectsCount;
    }

    /**
     * Republishes every staged prompt into the staged collection so the core publishing checks run
     * on it, and returns the number processed. Prompt templates and email templates below follow
     * the same pattern.
     */
    private int runPromptSanityChecks(
            DSSAuthCtx authCtx,
            CollectionImportPlan collectionImportPlan,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterprisePrompt> promptsById = enterpriseAssetLibraryDAO.listPrompts(collectionKey, true);
        int importedPromptsCount = 0;
        for (EnterprisePrompt prompt : promptsById.values()) {
            enterpriseAssetLibraryCoreOperations.publishPrompt(
                    collectionImportPlan.stagedCollectionId(),
                    authCtx,
                    prompt);
            importedPromptsCount++;
        }
        return importedPromptsCount;
    }

    private int runPromptTemplateSanityChecks(
            DSSAuthCtx authCtx,
            CollectionImportPlan collectionImportPlan,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterprisePromptTemplate> promptTemplatesById = enterpriseAssetLibraryDAO.listPromptTemplates(collectionKey, true);
        int importedPromptTemplatesCount = 0;
        for (EnterprisePromptTemplate promptTemplate : promptTemplatesById.values()) {
            enterpriseAssetLibraryCoreOperations.publishPromptTemplate(
                    collectionImportPlan.stagedCollectionId(),
                    authCtx,
                    promptTemplate);
            importedPromptTemplatesCount++;
        }
        return importedPromptTemplatesCount;
    }

    private int runEmailTemplateSanityChecks(
            DSSAuthCtx authCtx,
            CollectionImportPlan collectionImportPlan,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterpriseEmailTemplate> emailTemplatesById = enterpriseAssetLibraryDAO.listEmailTemplates(collectionKey, true);
        int importedEmailTemplatesCount = 0;
        for (EnterpriseEmailTemplate emailTemplate : emailTemplatesById.values()) {
            enterpriseAssetLibraryCoreOperations.publishEmailTemplate(
                    collectionImportPlan.stagedCollectionId(),
                    authCtx,
                    emailTemplate);
            importedEmailTemplatesCount++;
        }
        return importedEmailTemplatesCount;
    }

    /**
     * Code samples go through saveCodeSample with their own snippet type and category. Unlike the
     * other kinds, no version tags are initialised here.
     */
    private int runCodeSampleSanityChecks(
            DSSAuthCtx authCtx,
            CollectionImportPlan collectionImportPlan,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterpriseCodeSample> codeSamplesById = enterpriseAssetLibraryDAO.listCodeSamples(collectionKey);
        int importedCodeSamplesCount = 0;
        for (EnterpriseCodeSample codeSample : codeSamplesById.values()) {
            enterpriseAssetLibraryCoreOperations.saveCodeSample(
                    collectionImportPlan.stagedCollectionId(),
                    codeSample,
                    codeSample.snippetType,
                    codeSample.category,
                    authCtx);
            importedCodeSamplesCount++;
        }
        return importedCodeSamplesCount;
    }

    /**
     * Each template is validated for publication, given version tags for the importing user, and
     * written directly through the DAO under the staged key. The returned size equals the number
     * processed, because any failure throws out of the loop.
     */
    private int runStarterCodeTemplateSanityChecks(
            DSSAuthCtx authCtx,
            CollectionKey collectionKey) throws Exception {
        Map<String, EnterpriseStarterCodeTemplate> starterCodeTemplatesById =
                enterpriseAssetLibraryDAO.listStarterCodeTemplates(collectionKey);
        for (EnterpriseStarterCodeTemplate starterCodeTemplate : starterCodeTemplatesById.values()) {
            enterpriseAssetLibraryCoreOperations.validateStarterCodeTemplateForPublication(starterCodeTemplate);
            starterCodeTemplate.initializeVersionTags(authCtx);
            enterpriseAssetLibraryDAO.publishStarterCodeTemplate(collectionKey, starterCodeTemplate);
        }
        return starterCodeTemplatesById.size();
    }

    /**
     * Uses the same routine as apply. During checks it therefore already deletes, for OVERWRITE,
     * and writes shared samples, inside the non-committable transaction. SKIP plans never reach
     * this point, because runCollectionSanityChecks returns first.
     */
    private int runSharedCodeSamplesSanityChecks(
            DSSAuthCtx authCtx,
            CollectionKey stagedCollectionKey,
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy) throws Exception {
        return syncSharedCodeSamples(authCtx, stagedCollectionKey, conflictResolutionStrategy);
    }

    /**
     * Returns true only when projects.json is a regular file and the projects config folder is a
     * directory with at least one entry. A missing projects.json or folder returns false; a
     * non-directory or unreadable folder throws. Example: projects.json present with an empty
     * projects folder gives false.
     */
    private boolean collectionHasProjectsMetadataWithContent(File importedConfigRoot, String importedCollectionId) throws CodedException {
        File collectionFolder = new File(importedConfigRoot, importedCollectionId);
        File projectsMetadataFile = new File(collectionFolder, "projects.json");
        File projectsFolder = new File(collectionFolder, "projects");
        if (!projectsMetadataFile.isFile()) {
            return false;
        }
        if (!projectsFolder.exists()) {
            return false;
        }
        if (!projectsFolder.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Projects path is not a directory for collection "
                            + importedCollectionId + ": " + projectsFolder.getPath());
        }
        File[] projectsFolderChildren = projectsFolder.listFiles();
        if (projectsFolderChildren == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read projects folder for collection "
                            + importedCollectionId + ": " + projectsFolder.getPath());
        }
        return projectsFolderChildren.length > 0;
    }

    /**
     * For each imported id, including skipped ones, gets the asset types the collection key
     * supports and rejects unexpected top-level entries. It then validates each supported kind's
     * index and folder. Projects are handled differently because their result is collected: an id
     * is added when its projects index has at least one entry.
     */
    private Set<String> validateCollectionsLayoutFromImportedConfig(
            File importedConfigRoot,
            File importedDataRoot,
            List<String> importedCollectionsIds,
            DSSAuthCtx authCtx) throws Exception {
        Set<String> collectionsWithProjectsMetadata = new HashSet<>();
        for (String importedCollectionId : importedCollectionsIds) {
            File collectionFolder = new File(importedConfigRoot, importedCollectionId);
            CollectionKey collectionKey = CollectionKey.newCollectionKey(importedCollectionId, authCtx);
            List<SupportedEnterpriseAssetType> supportedAssetTypes =
                    EnterpriseAssetCollection.getSupportedAssetTypes(collectionKey);

            validateCollectionContainsOnlySupportedEntries(
                    collectionFolder,
                    importedDataRoot,
                    importedCollectionId,
                    collectionKey,
                    supportedAssetTypes);

            for (SupportedEnterpriseAssetType supportedAssetType : supportedAssetTypes) {
                switch (supportedAssetType) {
                    case PROJECT -> {
                        if (isProjectsLayoutValid(collectionFolder, importedDataRoot, importedCollectionId)) {
                            collectionsWithProjectsMetadata.add(importedCollectionId);
                        }
                    }
                    case PROMPT -> {
                        validatePromptsLayout(collectionFolder, importedCollectionId);
                    }
                    case PROMPT_TEMPLATE -> {
                        validatePromptTemplatesLayout(collectionFolder, importedCollectionId);
                    }
                    case EMAIL_TEMPLATE -> {
                        validateEmailTemplatesLayout(collectionFolder, importedCollectionId);
                    }
                    case CODE_SAMPLE -> {
                        validateCodeSamplesLayout(collectionFolder, importedCollectionId);
                    }
                    case STARTER_CODE_TEMPLATE -> {
                        validateStarterCodeTemplatesLayout(collectionFolder, importedCollectionId);
                    }
                }
            }
        }
        return collectionsWithProjectsMetadata;
    }

    /**
     * The allowed top-level names are collection.json (except for the shared code samples
     * collection) plus "<kind>" and "<kind>.json" for each supported type. Example: a collection
     * supporting only PROMPT may contain collection.json, prompts and prompts.json, so a projects
     * folder there fails. A data folder under the data root is rejected unless PROJECT is
     * supported.
     */
    private void validateCollectionContainsOnlySupportedEntries(
            File collectionFolder,
            File importedDataRoot,
            String importedCollectionId,
            CollectionKey collectionKey,
            List<SupportedEnterpriseAssetType> supportedAssetTypes) throws CodedException {
        File importedCollectionDataFolder =
                new File(importedDataRoot, importedCollectionId);
        if (
                importedCollectionDataFolder.exists()
                && !supportedAssetTypes.contains(SupportedEnterpriseAssetType.PROJECT)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection " + importedCollectionId + " must not contain data under /enterprise_asset_library");
        }

        Set<String> supportedEntries = new HashSet<>();
        if (!collectionKey.isSharedCodeSamplesCollection()) {
            supportedEntries.add(COLLECTION_META_FILE_NAME + JSON_FILE_EXTENSION);
        }
        for (SupportedEnterpriseAssetType supportedAssetType : supportedAssetTypes) {
            supportedEntries.addAll(getSupportedCollectionEntryNames(supportedAssetType));
        }

        File[] collectionEntries = collectionFolder.listFiles();
        // The folder was a directory when listed, so null here indicates an I/O problem and is
        // reported as unreadable.
        if (collectionEntries == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read collection folder " + importedCollectionId);
        }
        for (File collectionEntry : collectionEntries) {
            if (!supportedEntries.contains(collectionEntry.getName())) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Collection " + importedCollectionId + " contains an unsupported entry: "
                                + collectionEntry.getPath());
            }
        }
    }

    /**
     * The folder and index names for each type. The folder name matches the one passed to
     * readRawMetadata and validateAssetsFolderContainsOnlyIndexedEntries for that kind. As a
     * switch expression over an enum with no default, it must cover every constant to compile.
     */
    private List<String> getSupportedCollectionEntryNames(SupportedEnterpriseAssetType supportedAssetType) {
        return switch (supportedAssetType) {
            case PROJECT -> List.of(
                    "projects",
                    "projects.json");
            case PROMPT -> List.of(
                    "prompts",
                    "prompts.json");
            case PROMPT_TEMPLATE -> List.of(
                    "prompt-templates",
                    "prompt-templates.json");
            case EMAIL_TEMPLATE -> List.of(
                    "email-templates",
                    "email-templates.json");
            case CODE_SAMPLE -> List.of(
                    "code-samples",
                    "code-samples.json");
            case STARTER_CODE_TEMPLATE -> List.of(
                    "starter-code-templates",
                    "starter-code-templates.json");
        };
    }

    /**
     * Reads projects.json as id to version. It requires the projects config folder to hold only
     * indexed id folders. For each entry it requires projects/<id>/<version>.json, whose id and
     * version match, and a data archive at <data>/<collection>/projects/<id>/<version>.zip.
     * Finally it checks the data side in reverse. Invalid layouts throw; false only means the
     * index is absent or empty.
     */
    private boolean isProjectsLayoutValid(
            File collectionFolder,
            File importedDataRoot,
            String importedCollectionId)
            throws Exception {
        Map<String, String> projectsMetadataIndex = readStringVersionMetadata(collectionFolder, "projects");
        // Each id becomes a one-element path, so anything under projects/<id> is accepted,
        // including files for versions other than the indexed one.
        validateAssetsFolderContainsOnlyIndexedEntries(
                collectionFolder,
                "projects",
                projectsMetadataIndex.keySet().stream().map(List::of).toList());
        for (Map.Entry<String, String> projectEntry : projectsMetadataIndex.entrySet()) {
            String projectId = projectEntry.getKey();
            String projectVersion = projectEntry.getValue();
            // Example: the index {"p1": "3"} leads to the config file projects/p1/3.json and,
            // below, to the archive projects/p1/3.zip under the collection's data folder.
            File projectDefinitionFile =
                    new File(Paths.get(
                            collectionFolder.getPath(),
                            "projects",
                            projectId,
                            projectVersion + JSON_FILE_EXTENSION).toString());
            EnterpriseProject projectDefinition = parseAssetDefinition(
                    projectDefinitionFile,
                    EnterpriseProject.class,
                    "Project definition file is missing for collection=" + importedCollectionId
                            + " id=" + projectId + " version=" + projectVersion);
            if (
                    !Objects.equals(projectDefinition.id, projectId)
                            || !Objects.equals(projectDefinition.version, projectVersion)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Project definition mismatch for collection=" + importedCollectionId
                                + " id=" + projectId
                                + " version=" + projectVersion
                                + " path=" + projectDefinitionFile.getPath());
            }

            // The data archive is checked here, next to its definition, so a missing zip is
            // reported with the same collection, id and version as the definition.
            File projectArchive = new File(Paths.get(
                    importedDataRoot.getPath(),
                    importedCollectionId,
                    "projects",
                    projectId,
                    projectVersion + ".zip"
            ).toString());
            if (!projectArchive.isFile()) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Missing project archive for collection=" + importedCollectionId
                                + " id=" + projectId
                                + " version=" + projectVersion
                                + " path=" + projectArchive.getPath());
            }
            if (
                    !Objects.equals(projectDefinition.id, projectId)
                            || !Objects.equals(projectDefinition.version, projectVersion)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Project metadata mismatch for collection=" + importedCollectionId
                                + " id=" + projectId
                                + " version=" + projectVersion);
            }
        }
        // Reverse direction: every project folder on the data side must have an index entry. This
        // runs once, after all indexed entries have passed.
        validateProjectArchivesAreReferenced(
                importedDataRoot,
                importedCollectionId,
                projectsMetadataIndex);
        return !projectsMetadataIndex.isEmpty();
    }

    /**
     * A missing projects data folder is allowed only when the index is empty. Otherwise each
     * subfolder must be indexed and hold only .zip files, at least one; plain files directly under
     * the projects data root are skipped. Other versions' zips in an indexed project folder are
     * accepted here, since only the indexed version's zip was required earlier.
     */
    private void validateProjectArchivesAreReferenced(
            File importedDataRoot,
            String importedCollectionId,
            Map<String, String> projectsMetadataIndex) throws CodedException {
        File importedProjectsDataRoot = new File(Paths.get(
                importedDataRoot.getPath(),
                importedCollectionId,
                "projects").toString());
        if (!importedProjectsDataRoot.exists()) {
            if (!projectsMetadataIndex.isEmpty()) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Projects metadata exists but projects data folder is missing for collection="
                                + importedCollectionId + " path=" + importedProjectsDataRoot.getPath());
            }
            return;
        }
        if (!importedProjectsDataRoot.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Projects data path is not a directory for collection="
                            + importedCollectionId + " path=" + importedProjectsDataRoot.getPath());
        }
        File[] projectDataFolders = importedProjectsDataRoot.listFiles();
        if (projectDataFolders == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read projects data folder for collection="
                            + importedCollectionId + " path=" + importedProjectsDataRoot.getPath());
        }
        for (File projectDataFolder : projectDataFolders) {
            if (!projectDataFolder.isDirectory()) {
                continue;
            }
            final String projectId = projectDataFolder.getName();
            validateProjectDataFolderEntries(
                    importedCollectionId,
                    projectDataFolder,
                    projectId);
            final String indexedVersion = projectsMetadataIndex.get(projectId);
            if (indexedVersion == null) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Project data folder has no matching metadata entry for collection="
                                + importedCollectionId + " id=" + projectId
                                + " path=" + projectDataFolder.getPath());
            }
        }
    }

    /**
     * Every entry must be a non-directory whose name ends in ".zip". Any subfolder or other file
     * fails, and an empty folder fails through hasZipArchive staying false.
     */
    private void validateProjectDataFolderEntries(
            String importedCollectionId,
            File projectDataFolder,
            String projectId) throws CodedException {
        File[] folderEntries = projectDataFolder.listFiles();
        if (folderEntries == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read project data folder for collection="
                            + importedCollectionId + " id=" + projectId
                            + " path=" + projectDataFolder.getPath());
        }
        boolean hasZipArchive = false;
        for (File entry : folderEntries) {
            if (entry.isDirectory() || !entry.getName().endsWith(".zip")) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Project data folder contains an invalid archive entry for collection="
                                + importedCollectionId + " id=" + projectId
                                + " path=" + entry.getPath());
            }
            hasZipArchive = true;
        }
        if (!hasZipArchive) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Project data folder should contain at least one archive for collection="
                            + importedCollectionId + " id=" + projectId
                            + " path=" + projectDataFolder.getPath());
        }
    }

    /**
     * Prompts, prompt templates and email templates share one index shape, id to version string,
     * and one definition path, <folder>/<id>/<version>.json. Each one delegates with its folder
     * name and the label used in messages.
     */
    private void validatePromptsLayout(File collectionFolder, String importedCollectionId) throws Exception {
        validateVersionedAssetLayout(
                collectionFolder,
                importedCollectionId,
                "prompts",
                EnterprisePrompt.class,
                "Prompt");
    }

    private void validatePromptTemplatesLayout(File collectionFolder, String importedCollectionId) throws Exception {
        validateVersionedAssetLayout(
                collectionFolder,
                importedCollectionId,
                "prompt-templates",
                EnterprisePromptTemplate.class,
                "Prompt template");
    }

    private void validateEmailTemplatesLayout(File collectionFolder, String importedCollectionId) throws Exception {
        validateVersionedAssetLayout(
                collectionFolder,
                importedCollectionId,
                "email-templates",
                EnterpriseEmailTemplate.class,
                "Email template");
    }

    /**
     * Reads the string id-to-version index and restricts the asset folder to indexed id folders.
     * It requires each <id>/<version>.json to parse as assetClass with the same id and version.
     * Example: index {"a": "1"} with a.json at a/1.json declaring version "2" fails with a
     * definition mismatch.
     */
    private <T extends EnterpriseAsset> void validateVersionedAssetLayout(
            File collectionFolder,
            String importedCollectionId,
            String assetsFolderName,
            Class<T> assetClass,
            String assetLabel) throws Exception {
        Map<String, String> assetsMetadataMap = readStringVersionMetadata(collectionFolder, assetsFolderName);
        validateAssetsFolderContainsOnlyIndexedEntries(
                collectionFolder,
                assetsFolderName,
                assetsMetadataMap.keySet().stream().map(List::of).toList());
        for (Map.Entry<String, String> assetEntry : assetsMetadataMap.entrySet()) {
            String assetId = assetEntry.getKey();
            String assetVersion = assetEntry.getValue();
            File assetDefinitionFile =
                    new File(Paths.get(
                            collectionFolder.getPath(),
                            assetsFolderName,
                            assetId,
                            assetVersion + JSON_FILE_EXTENSION).toString());
            T assetDefinition = parseAssetDefinition(
                    assetDefinitionFile,
                    assetClass,
                    assetLabel + " definition file is missing for collection=" + importedCollectionId
                            + " id=" + assetId + " version=" + assetVersion);
            if (
                    !Objects.equals(assetDefinition.getId(), assetId)
                            || !Objects.equals(assetDefinition.getVersion(), assetVersion)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        assetLabel + " definition mismatch for collection=" + importedCollectionId
                                + " id=" + assetId
                                + " version=" + assetVersion
                                + " path=" + assetDefinitionFile.getPath());
            }
        }
    }

    /**
     * The code samples index maps id to an object holding a type and a version. Each entry needs
     * the directory code-samples/<type>/<id>/<version> containing a meta.json that parses as a
     * snippet. Its id may be absent, but if present it must equal the index id. Example: {"s1":
     * {"type": "python", "version": "2"}} requires code-samples/python/s1/2/meta.json.
     */
    private void validateCodeSamplesLayout(File collectionFolder, String importedCollectionId) throws Exception {
        Map<String, AssetDetails> codeSamplesIndex =
                readCodeSamplesMetadata(collectionFolder);
        // Indexed paths are three levels deep, [type, id, version]. With s1 indexed at version 2,
        // an extra folder python/s1/1 is neither inside nor above python/s1/2, so it is rejected
        // as unindexed.
        validateAssetsFolderContainsOnlyIndexedEntries(
                collectionFolder,
                "code-samples",
                codeSamplesIndex.entrySet().stream()
                .map(entry -> List.of(
                        entry.getValue().type(),
                        entry.getKey(),
                        entry.getValue().version()))
                .toList());
        for (Map.Entry<String, AssetDetails> codeSampleEntry : codeSamplesIndex.entrySet()) {
            String codeSampleId = codeSampleEntry.getKey();
            AssetDetails assetDetails = codeSampleEntry.getValue();
            File codeSampleFolder =
                    new File(Paths.get(
                            collectionFolder.getPath(),
                            "code-samples",
                            assetDetails.type(),
                            codeSampleId,
                            assetDetails.version()).toString());
            if (!codeSampleFolder.exists() || !codeSampleFolder.isDirectory()) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Code sample folder is missing for collection=" + importedCollectionId
                                + " id=" + codeSampleId + " type=" + assetDetails.type()
                                + " version=" + assetDetails.version()
                                + " path=" + codeSampleFolder.getPath());
            }
            File codeSampleMetaFile = new File(codeSampleFolder, "meta.json");
            SnippetsDAO.Snippet codeSampleMeta = parseAssetDefinition(
                    codeSampleMetaFile,
                    SnippetsDAO.Snippet.class,
                    "Code sample metadata file is missing for collection=" + importedCollectionId
                            + " id=" + codeSampleId + " type=" + assetDetails.type()
                            + " version=" + assetDetails.version());
            if (
                    codeSampleMeta.id != null
                            && !Objects.equals(codeSampleMeta.id, codeSampleId)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Code sample metadata id mismatch for collection=" + importedCollectionId
                                + " id=" + codeSampleId
                                + " type=" + assetDetails.type()
                                + " version=" + assetDetails.version()
                                + " path=" + codeSampleMetaFile.getPath());
            }
        }
    }

    /**
     * The index gives [type name, subtype, id, version] paths under starter-code-templates. Each
     * template is read back through the files-based DAO reader relative to the collection folder.
     * A null result, or any CodedException, becomes an invalid-layout error naming the template's
     * config path.
     */
    private void validateStarterCodeTemplatesLayout(File collectionFolder, String importedCollectionId) throws Exception {
        Map<String, EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails> starterCodeTemplatesIndex =
                readStarterCodeTemplatesMetadata(collectionFolder);
        validateAssetsFolderContainsOnlyIndexedEntries(
                collectionFolder,
                "starter-code-templates",
                starterCodeTemplatesIndex.entrySet().stream()
                        .map(
                                entry -> List.of(
                                        entry.getValue().type().getName(),
                                        entry.getValue().subtype(),
                                        entry.getKey(),
                                        entry.getValue().version()))
                        .toList());
        // Rooted at the collection folder, so the RelFile built below starts with
        // starter-code-templates rather than with the collection id.
        NativeFS collectionFileSystem = NativeFS.from(collectionFolder).build();
        for (Map.Entry<String, EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails> entry :
                starterCodeTemplatesIndex.entrySet()) {
            String starterCodeTemplateId = entry.getKey();
            EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails details = entry.getValue();
            RelFile starterCodeTemplateFolder = new RelFile(
                    new String[]{
                            "starter-code-templates",
                            details.type().getName(),
                            details.subtype(),
                            starterCodeTemplateId,
                            details.version()});
            String starterCodeTemplateConfigPath =
                    buildImportedCollectionConfigPath(importedCollectionId, starterCodeTemplateFolder.getElements());
            try {
                EnterpriseStarterCodeTemplate starterCodeTemplate =
                        FilesBasedEnterpriseAssetLibraryDAO.readStarterCodeTemplateFromFileSystem(
                                starterCodeTemplateId,
                                details,
                                collectionFileSystem,
                                starterCodeTemplateFolder);
                if (starterCodeTemplate == null) {
                    throw new CodedException(
                            EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                            "Starter code template definition is invalid for collection=" + importedCollectionId
                                    + " id=" + starterCodeTemplateId
                                    + " path=" + starterCodeTemplateConfigPath);
                }
            } catch (CodedException e) {
                // The null case thrown just above is caught by this same handler. Errors that
                // already carry the layout code are rethrown as they are, so they are not wrapped
                // twice; other codes are wrapped with the cause attached.
                if (EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT.equals(e.getCode())) {
                    throw e;
                }
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Starter code template definition is invalid for collection=" + importedCollectionId
                                + " id=" + starterCodeTemplateId
                                + " path=" + starterCodeTemplateConfigPath,
                        e);
            }
        }
    }

    /**
     * Walks every entry under <collection>/<assetsFolder> recursively. An entry is accepted only
     * if RelFile.isAncestorOf places it inside an indexed directory or above one. Example: with
     * [python, s1, 2] indexed, "python" and "python/s1" pass as ancestors and
     * "python/s1/2/meta.json" passes as a descendant, while "python/other" fails. A missing folder
     * passes.
     */
    private void validateAssetsFolderContainsOnlyIndexedEntries(
            File collectionFolder,
            String assetsFolderName,
            List<List<String>> indexedDirectories)
            throws CodedException {
        // The collection id is taken from the folder name and is used only to build the paths
        // shown in messages.
        String importedCollectionId = collectionFolder.getName();
        String assetsConfigPath =
                buildImportedCollectionConfigPath(importedCollectionId, assetsFolderName);
        final List<RelFile> indexedAssetDirectories;
        try {
            // Converted before the existence check, so an index with a component RelFile rejects
            // fails even when the asset folder is absent. The error names the index file.
            indexedAssetDirectories = indexedDirectories.stream().map(RelFile::new).toList();
        } catch (IllegalArgumentException e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Asset index contains an invalid path component: " + assetsConfigPath + ".json",
                    e);
        }
        File assetsFolder = new File(collectionFolder, assetsFolderName);
        if (!assetsFolder.exists()) {
            return;
        }
        if (!assetsFolder.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Assets folder path is not a directory: " + assetsConfigPath);
        }
        try {
            NativeFS assetsFileSystem = NativeFS.from(assetsFolder).build();
            for (RelFile entry : assetsFileSystem.listRecursive(RelFile.root())) {
                // The listing includes the root itself, which no indexed directory is above, so it
                // is skipped.
                if (entry.isRoot()) {
                    continue;
                }
                boolean belongsToIndexedDirectory =
                        indexedAssetDirectories.stream()
                                .anyMatch(indexedDirectory -> indexedDirectory.isAncestorOf(entry)
                                        || entry.isAncestorOf(indexedDirectory));
                if (!belongsToIndexedDirectory) {
                    throw new CodedException(
                            EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                            "Assets folder contains an unindexed entry: "
                                    + assetsConfigPath + "/" + String.join("/", entry.getElements()));
                }
            }
        } catch (IOException e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Unable to read assets folder: " + assetsConfigPath,
                    e);
        }
    }

    /**
     * Separates a missing definition, reported with the caller's message and the path, from
     * unparsable content, reported generically with the cause attached. Both use the
     * invalid-layout code.
     */
    private <T> T parseAssetDefinition(
            File definitionFile,
            Class<T> assetClass,
            String missingErrorMessage) throws Exception {
        if (!definitionFile.isFile()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    missingErrorMessage + " path = " + definitionFile.getPath());
        }
        try {
            return JSON.parseFile(definitionFile, assetClass);
        } catch (Exception e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Invalid metadata file path = " + definitionFile.getPath(),
                    e);
        }
    }

    /**
     * Converts the raw index into an id-to-version map in file order. Any value that is not a JSON
     * string fails, naming the id and the index path. Example: {"p1": "2", "p2": 3} fails on p2.
     */
    private Map<String, String> readStringVersionMetadata(
            File collectionFolder,
            String assetsFolderName)
            throws Exception {
        Map<String, Object> rawMetadata = readRawMetadata(collectionFolder, assetsFolderName);
        String collectionId = collectionFolder.getName();
        String metadataConfigPath =
                buildImportedCollectionConfigPath(collectionId, assetsFolderName + ".json");
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawMetadata.entrySet()) {
            String assetId = entry.getKey();
            Object rawVersion = entry.getValue();
            if (rawVersion instanceof String version) {
                result.put(assetId, version);
                continue;
            }
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Invalid " + assetsFolderName + " metadata value for collection=" + collectionId
                            + " id=" + assetId + " path=" + metadataConfigPath);
        }
        return result;
    }

    /**
     * Each index value must be a JSON object whose "version" and "type" are both strings. Anything
     * else fails for that id. The result keeps file order and is keyed by code sample id.
     */
    private Map<String, AssetDetails> readCodeSamplesMetadata(File collectionFolder)
            throws Exception {
        Map<String, Object> rawMetadata =
                readRawMetadata(collectionFolder, "code-samples");
        String collectionId = collectionFolder.getName();
        String metadataConfigPath =
                buildImportedCollectionConfigPath(collectionId, "code-samples.json");
        Map<String, AssetDetails> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawMetadata.entrySet()) {
            String codeSampleId = entry.getKey();
            if (!(entry.getValue() instanceof Map<?, ?> rawEntryMap)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Invalid code sample metadata value for collection=" + collectionId
                                + " id=" + codeSampleId + " path=" + metadataConfigPath);
            }
            Object versionObject = rawEntryMap.get("version");
            Object typeObject = rawEntryMap.get("type");
            if (!(versionObject instanceof String version) || !(typeObject instanceof String type)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Invalid code sample metadata details for collection=" + collectionId
                                + " id=" + codeSampleId + " path=" + metadataConfigPath);
            }
            result.put(codeSampleId, new AssetDetails(version, type));
        }
        return result;
    }

    /**
     * Each raw value is re-serialised to JSON and parsed into the raw-details type, so parse
     * errors become layout errors. It then rejects null details, a blank version or subtype, an id
     * or version that RelFile does not accept as a name, a null type, or a subtype the type does
     * not support. Id, version, type and subtype all become path components later.
     */
    private Map<String, EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails> readStarterCodeTemplatesMetadata(
            File collectionFolder) throws Exception {
        Map<String, Object> rawMetadata =
                readRawMetadata(collectionFolder, "starter-code-templates");
        String collectionId = collectionFolder.getName();
        Map<String, EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails> result = new LinkedHashMap<>();
        String indexConfigPath =
                buildImportedCollectionConfigPath(collectionId, "starter-code-templates.json");
        for (Map.Entry<String, Object> entry : rawMetadata.entrySet()) {
            EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateRawDetails rawDetails;
            try {
                rawDetails = JSON.parse(
                        JSON.json(entry.getValue()),
                        EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateRawDetails.class);
            } catch (RuntimeException e) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Invalid starter code template metadata for collection=" + collectionId
                                + " id=" + entry.getKey() + " path=" + indexConfigPath,
                        e);
            }
            EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails details =
                    rawDetails == null ? null : rawDetails.toTypedDetails();
            if (
                    details == null
                    || StringUtils.isBlank(details.version())
                    || !RelFile.isValidName(entry.getKey())
                    || !RelFile.isValidName(details.version())
                    || details.type() == null
                    || StringUtils.isBlank(details.subtype())
                    || !details.type().supports(details.subtype())) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Invalid starter code template metadata for collection=" + collectionId
                                + " id=" + entry.getKey() + " path=" + indexConfigPath);
            }
            result.put(entry.getKey(), details);
        }
        return result;
    }

    /**
     * The index <folder>.json is optional only when the matching asset folder is missing or empty;
     * both cases return an empty map. An asset folder with content but no index fails. A present
     * index must be a regular file parsing to a JSON object with string keys. Example: a prompts
     * folder with one subfolder and no prompts.json gives "Missing metadata file".
     */
    private Map<String, Object> readRawMetadata(File collectionFolder, String assetsFolderName) throws Exception {
        String collectionId = collectionFolder.getName();
        File metadataFile = new File(collectionFolder, assetsFolderName + ".json");
        File assetsFolder = new File(collectionFolder, assetsFolderName);
        String metadataConfigPath =
                buildImportedCollectionConfigPath(collectionId, assetsFolderName + ".json");
        String assetsConfigPath =
                buildImportedCollectionConfigPath(collectionId, assetsFolderName);
        if (!metadataFile.exists()) {
            if (!assetsFolder.exists()) {
                return new LinkedHashMap<>();
            }
            if (!assetsFolder.isDirectory()) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Assets folder path is not a directory for collection=" + collectionId
                                + " assetsFolder=" + assetsFolderName
                                + " path=" + assetsConfigPath);
            }
            File[] folderChildren = assetsFolder.listFiles();
            if (folderChildren == null) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Unable to read assets folder for collection=" + collectionId
                                + " assetsFolder=" + assetsFolderName
                                + " path=" + assetsConfigPath);
            }
            if (folderChildren.length > 0) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Missing metadata file for collection=" + collectionId
                                + " assetsFolder=" + assetsFolderName
                                + " metadataPath=" + metadataConfigPath
                                + " while folder contains assets path=" + assetsConfigPath
                );
            }
            return new LinkedHashMap<>();
        }
        if (!metadataFile.isFile()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Metadata path is not a file: " + metadataConfigPath);
        }

        Map<?, ?> parsedMetadata;
        try {
            // Parsed as a LinkedHashMap so that entry order follows the file. All later validation
            // therefore reports the first bad entry in file order.
            parsedMetadata = JSON.parseFile(metadataFile, LinkedHashMap.class);
        } catch (Exception e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Metadata file is invalid: " + metadataConfigPath,
                    e);
        }
        Map<String, Object> metadataMap = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : parsedMetadata.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                        "Metadata file has a non-string key: " + metadataConfigPath);
            }
            metadataMap.put(key, entry.getValue());
        }
        return metadataMap;
    }

    /**
     * Reads the custom collections' ids inside a read transaction and always adds
     * SHARED_CODE_SAMPLES, so planning treats that id as existing and never as a new collection.
     */
    private Set<String> listExistingCollectionIds() throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            Set<String> existingCollectionIds =
                    enterpriseAssetLibraryCoreOperations.listCustomCollections()
                    .stream()
                    .map(col -> col.key.collectionId)
                    .collect(Collectors.toSet());
            // Without this, buildImportPlans' assert could fail for a shared code samples folder
            // in the archive.
            existingCollectionIds.add("SHARED_CODE_SAMPLES");
            return existingCollectionIds;
        }
    }

    /**
     * The path matches the one isProjectsLayoutValid checked. It is checked again here for each
     * project the DAO lists from the staged copy, and the message uses "project=".
     */
    private void ensureProjectArchiveExists(
            File importedDataRoot,
            String collectionId,
            String projectId,
            String version) throws CodedException {
        File archive =
                new File(
                        Paths.get(
                                importedDataRoot.getPath(),
                                collectionId,
                                "projects",
                                projectId,
                                version + ".zip").toString());
        if (!archive.isFile()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Missing project archive for collection=" + collectionId
                            + " project=" + projectId + " version=" + version);
        }
    }

    /**
     * If every plan is SKIP, it logs and advances progress by the plan count without opening a
     * transaction. This also covers an empty list, because allMatch is true on empty, giving an
     * increment of 0. Otherwise it applies all plans in one transaction and then closes the
     * backups. On failure it undoes the file moves; if the undo also fails, a rollback-failed
     * error is thrown with the undo failure as cause and the original suppressed.
     */
    private void applyImport_NT(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            List<CollectionImportPlan> collectionImportPlans)
            throws Exception {
        if (collectionImportPlans.stream().allMatch(plan -> plan.action() == CollectionImportAction.SKIP_COLLECTION)) {
            logger.debug("Skipping import of %d collections because all collections are marked as SKIP".formatted(collectionImportPlans.size()));
            FutureProgress.incrementState(collectionImportPlans.size());
            return;
        }

        // Created outside applyImportInTransaction so the recorded moves are still available after
        // that method's transaction block has exited with an exception.
        ImportRollbackState rollbackState = new ImportRollbackState();
        try {
            applyImportInTransaction(
                    importExecutionContext,
                    importedConfigRoot,
                    importedDataRoot,
                    collectionImportPlans,
                    rollbackState);
            // Runs only after commit has returned, so backups are closed only once the config
            // changes are committed.
            cleanupImportArtifactsAfterSuccess(rollbackState);
        } catch (Exception e) {
            // Rollback only covers the file moves recorded in rollbackState; the config writes
            // rely on the commit never having been reached.
            Exception rollbackException = rollbackImportArtifacts(rollbackState);
            if (rollbackException != null) {
                CodedException codedRollbackException = new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_ROLLBACK_FAILED,
                        "Mass import failed and rollback could not be completed",
                        rollbackException);
                codedRollbackException.addSuppressed(e);
                throw codedRollbackException;
            }
            // With a complete rollback the caller sees the original failure unchanged.
            throw e;
        }
    }

    /**
     * One write transaction covers all plans, and commit happens only after every plan has
     * succeeded. A failure in any plan therefore leaves earlier plans' config writes uncommitted,
     * while their file moves sit in rollbackState. Progress advances once per plan, including SKIP
     * plans.
     */
    private void applyImportInTransaction(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            List<CollectionImportPlan> collectionImportPlans,
            ImportRollbackState rollbackState) throws Exception {
        try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
            for (CollectionImportPlan collectionImportPlan : collectionImportPlans) {
                applyCollectionImport(
                        importExecutionContext,
                        importedConfigRoot,
                        importedDataRoot,
                        collectionImportPlan,
                        transaction,
                        rollbackState);
                FutureProgress.incrementState(1d);
            }
            transaction.commit("Mass import of Enterprise Asset Library configuration");
        }
    }

    /**
     * Dispatches one plan. SKIP returns at once. SHARED_CODE_SAMPLES is handled before the switch
     * because its action is MERGE but it needs its own procedure. The default branch covers any
     * action not listed, since SKIP has already returned.
     */
    private void applyCollectionImport(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            RWTransactionRef transaction,
            ImportRollbackState rollbackState) throws Exception {
        if (collectionImportPlan.action() == CollectionImportAction.SKIP_COLLECTION) {
            return;
        }
        if ("SHARED_CODE_SAMPLES".equals(collectionImportPlan.importedCollectionId())) {
            applySharedCodeSamplesImport(
                    importExecutionContext.authCtx(),
                    importedConfigRoot,
                    collectionImportPlan,
                    transaction,
                    importExecutionContext.conflictResolutionStrategy());
            return;
        }
        switch (collectionImportPlan.action()) {
            case CREATE_NEW_COLLECTION -> applyCreateCollection(
                    importExecutionContext.authCtx(),
                    importedConfigRoot,
                    importedDataRoot,
                    collectionImportPlan,
                    transaction,
                    rollbackState.importedDataCollectionIds);
            case OVERWRITE_COLLECTION -> applyOverwriteCollection(
                    importExecutionContext.authCtx(),
                    importedConfigRoot,
                    importedDataRoot,
                    collectionImportPlan,
                    transaction,
                    rollbackState.importedDataCollectionIds,
                    rollbackState.overwrittenCollectionDataBackups);
            case MERGE_INTO_EXISTING_COLLECTION -> applyMergeIntoExistingCollection(
                    importExecutionContext,
                    importedConfigRoot,
                    importedDataRoot,
                    collectionImportPlan,
                    transaction,
                    rollbackState.importedProjectArchives);
            default -> throw new IllegalStateException(
                    "Unsupported collection import action " + collectionImportPlan.action());
        }
    }

    /**
     * Checks that SHARED_CODE_SAMPLES allows updates, copies the archive's shared folder to the
     * staged id (failing if that folder already exists), and syncs the samples into the real
     * collection. The staged folder is deleted in finally, within the same transaction, so it is
     * not part of what gets committed.
     */
    private void applySharedCodeSamplesImport(
            DSSAuthCtx authCtx,
            File importedConfigRoot,
            CollectionImportPlan collectionImportPlan,
            RWTransactionRef writeTransaction,
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy)
            throws Exception {
        enterpriseAssetLibraryCoreOperations.checkCollectionAllowsAssetsUpdate(
                "SHARED_CODE_SAMPLES",
                authCtx);
        copyCollectionConfigToInstance(
                importedConfigRoot,
                collectionImportPlan.importedCollectionId(),
                collectionImportPlan.stagedCollectionId(),
                writeTransaction);
        CollectionKey stagedCollectionKey =
                CollectionKey.newCollectionKey(collectionImportPlan.stagedCollectionId(), authCtx);
        try {
            syncSharedCodeSamples(authCtx, stagedCollectionKey, conflictResolutionStrategy);
        } finally {
            writeTransaction.deleteDirectory(new RelFile(new String[]{
                    "enterprise_asset_library",
                    collectionImportPlan.stagedCollectionId()}));
        }
    }

    /**
     * Shared by the sanity checks and apply. ABORT cannot arrive here in normal flow, because
     * buildImportPlans throws first, so it is reported as an illegal state. SKIP writes nothing
     * and returns 0. For OVERWRITE every existing shared sample is deleted before saving. Each
     * staged sample is deep-copied and saved into SHARED_CODE_SAMPLES. Example: 4 staged samples
     * return 4, however many were deleted.
     */
    private int syncSharedCodeSamples(
            DSSAuthCtx authCtx,
            CollectionKey stagedCollectionKey,
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy)
            throws Exception {
        if (conflictResolutionStrategy == EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy.ABORT) {
            throw new IllegalStateException(
                    "ABORT should already have been handled at collection level for SHARED_CODE_SAMPLES");
        }
        if (conflictResolutionStrategy == EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy.SKIP) {
            return 0;
        }
        // Loaded from the staged key before any deletion, so both the loop and the returned count
        // reflect only the archive's samples.
        List<EnterpriseCodeSample> importedCodeSamples =
                new ArrayList<>(enterpriseAssetLibraryDAO.listCodeSamples(stagedCollectionKey).values());
        if (conflictResolutionStrategy == EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy.OVERWRITE) {
            deleteAllSharedCodeSamples(authCtx);
        }
        for (EnterpriseCodeSample importedCodeSample : importedCodeSamples) {
            // saveCodeSample receives a deep copy rather than the object listed by the DAO.
            // requireNonNull turns a null copy into an immediate failure.
            EnterpriseCodeSample codeSampleToPublish = Objects.requireNonNull(JSON.deepCopy(importedCodeSample));
            enterpriseAssetLibraryCoreOperations.saveCodeSample(
                    "SHARED_CODE_SAMPLES",
                    codeSampleToPublish,
                    codeSampleToPublish.snippetType,
                    codeSampleToPublish.category,
                    authCtx);
        }
        return importedCodeSamples.size();
    }

    /**
     * Lists the instance's shared samples for this user and deletes each one by id and snippet
     * type through the core operations, so every deletion goes through the same checks as a normal
     * delete.
     */
    private void deleteAllSharedCodeSamples(DSSAuthCtx authCtx) throws Exception {
        List<EnterpriseCodeSample> existingSharedCodeSamples =
                enterpriseAssetLibraryDAO.listSharedCodeSamples(authCtx);
        for (EnterpriseCodeSample existingCodeSample : existingSharedCodeSamples) {
            enterpriseAssetLibraryCoreOperations.deleteCodeSample(
                    "SHARED_CODE_SAMPLES",
                    authCtx,
                    existingCodeSample.id,
                    existingCodeSample.snippetType);
        }
    }

    /**
     * After a successful commit the moved-in files stay, and only the temp backups are closed:
     * merge archive backups first, then overwritten data folders.
     */
    private void cleanupImportArtifactsAfterSuccess(ImportRollbackState rollbackState) {
        cleanupImportedProjectArchiveBackups(rollbackState.importedProjectArchives);
        cleanupOverwrittenCollectionDataBackups(rollbackState.overwrittenCollectionDataBackups);
    }

    /**
     * Undoes the file moves in a fixed order. First it deletes the data folders moved in by create
     * or overwrite, then it restores the merge archives, then it moves overwritten data folders
     * back. Every step runs even if an earlier one failed. The first failure is returned with the
     * later ones suppressed, and null means everything was undone.
     */
    private Exception rollbackImportArtifacts(ImportRollbackState rollbackState) {
        Exception rollbackException = null;
        rollbackException = collectRollbackFailure(rollbackException, () -> rollbackImportedCollectionDataFolders(rollbackState.importedDataCollectionIds));
        rollbackException = collectRollbackFailure(rollbackException, () -> rollbackImportedProjectArchives(rollbackState.importedProjectArchives));
        rollbackException = collectRollbackFailure(rollbackException, () -> restoreOverwrittenCollectionDataFolders(rollbackState.overwrittenCollectionDataBackups));
        return rollbackException;
    }

    /**
     * Runs one rollback step and folds its failure into the running result. The first failure
     * becomes the result and later ones are suppressed onto it. Example: step 1 succeeds, step 2
     * throws A and step 3 throws B, so A is returned with B suppressed.
     */
    private Exception collectRollbackFailure(
            @Nullable Exception currentException,
            ExceptionUtils.ThrowingRunnable<Exception> rollbackStep) {
        try {
            rollbackStep.run();
            return currentException;
        } catch (Exception cleanupException) {
            if (currentException == null) {
                return cleanupException;
            }
            currentException.addSuppressed(cleanupException);
            return currentException;
        }
    }

    /**
     * Copies the config under the imported id, which fails if that folder already exists in the
     * transaction. It then stamps the collection's assets with a version tag for the importing
     * identity and moves the data folder in. The id is recorded only after the move returns, so a
     * failed move leaves nothing for rollback to delete.
     */
    private void applyCreateCollection(
            DSSAuthCtx authCtx,
            File importedConfigRoot,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            RWTransactionRef writeTransaction,
            List<String> importedDataCollectionIds) throws Exception {
        copyCollectionConfigToInstance(
                importedConfigRoot,
                collectionImportPlan.importedCollectionId(),
                collectionImportPlan.importedCollectionId(),
                writeTransaction);
        this.enterpriseAssetLibraryDAO.updateCollectionAssetVersionTags(
                CollectionKey.newCollectionKey(collectionImportPlan.importedCollectionId(), authCtx),
                new VersionTag(authCtx.getIdentifier()));
        moveCollectionDataToInstance(
                importedDataRoot,
                collectionImportPlan.importedCollectionId());
        importedDataCollectionIds.add(collectionImportPlan.importedCollectionId());
    }

    /**
     * Checks that deletion is allowed, moves the existing data folder to a temp backup, deletes
     * the collection, and then performs the same steps as a create. The copy throws if
     * enterprise_asset_library/<id> still exists in the transaction, so it must follow
     * deleteCollection. The backup is recorded before the new data is moved in, so rollback can
     * restore it even when a later step fails.
     */
    private void applyOverwriteCollection(
            DSSAuthCtx authCtx,
            File importedConfigRoot,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            RWTransactionRef writeTransaction,
            List<String> importedDataCollectionIds,
            Map<String, AutoDelete> overwrittenCollectionDataBackups) throws Exception {
        enterpriseAssetLibraryCoreOperations.checkCollectionAllowsDeletion(
                collectionImportPlan.importedCollectionId(), authCtx);
        backupExistingCollectionData(
                collectionImportPlan.importedCollectionId(),
                overwrittenCollectionDataBackups);
        enterpriseAssetLibraryCoreOperations.deleteCollection(
                CollectionKey.newCollectionKey(collectionImportPlan.importedCollectionId(), authCtx));

        copyCollectionConfigToInstance(
                importedConfigRoot,
                collectionImportPlan.importedCollectionId(),
                collectionImportPlan.importedCollectionId(),
                writeTransaction);
        this.enterpriseAssetLibraryDAO.updateCollectionAssetVersionTags(
                CollectionKey.newCollectionKey(collectionImportPlan.importedCollectionId(), authCtx),
                new VersionTag(authCtx.getIdentifier()));
        moveCollectionDataToInstance(
                importedDataRoot,
                collectionImportPlan.importedCollectionId());
        importedDataCollectionIds.add(collectionImportPlan.importedCollectionId());
    }

    /**
     * Stages the imported config and republishes each asset kind from the staged key into the
     * target. For projects, the archive is moved in first, then the project is published, then a
     * different existing version is deleted. Example: target p1 v1 with archive p1 v2 moves v2.zip
     * in while backing up v1.zip, publishes v2 and deletes v1. For the same version, the existing
     * archive is backed up and replaced.
     */
    private void applyMergeIntoExistingCollection(
            ImportExecutionContext importExecutionContext,
            File importedConfigRoot,
            File importedDataRoot,
            CollectionImportPlan collectionImportPlan,
            RWTransactionRef writeTransaction,
            List<ImportedProjectArchiveRollback> importedProjectArchives) throws Exception {
        enterpriseAssetLibraryCoreOperations.checkCollectionAllowsAssetsUpdate(
                collectionImportPlan.importedCollectionId(),
                importExecutionContext.authCtx());
        copyCollectionConfigToInstance(
                importedConfigRoot,
                collectionImportPlan.importedCollectionId(),
                collectionImportPlan.stagedCollectionId(),
                writeTransaction);
        CollectionKey stagedCollectionKey =
                CollectionKey.newCollectionKey(collectionImportPlan.stagedCollectionId(), importExecutionContext.authCtx());
        CollectionKey targetCollectionKey =
                CollectionKey.newCollectionKey(collectionImportPlan.importedCollectionId(), importExecutionContext.authCtx());

        Map<String, EnterpriseProject> existingProjectsById =
                enterpriseAssetLibraryCoreOperations.getProjects(
                collectionImportPlan.importedCollectionId(),
                importExecutionContext.authCtx(),
                importExecutionContext.licenseFeaturesStatus());
        for (EnterpriseProject importedProject : enterpriseAssetLibraryDAO.listProjects(stagedCollectionKey, false).values()) {
            EnterpriseProject existingProject = existingProjectsById.get(importedProject.id);
            // Non-null only when the target already has the project under a different version; a
            // same-version import replaces the archive in place instead.
            String replacedProjectVersion =
                    existingProject != null
                            && !Objects.equals(existingProject.version, importedProject.version)
                    ? existingProject.version
                    : null;
            moveProjectArchiveToInstance(
                    importedDataRoot,
                    collectionImportPlan.importedCollectionId(),
                    importedProject,
                    replacedProjectVersion,
                    importExecutionContext.authCtx(),
                    importedProjectArchives,
                    importExecutionContext.licenseFeaturesStatus());
            // Tags are set just before publishing, after the archive move, so a failed move leaves
            // the staged object untagged.
            importedProject.initializeVersionTags(importExecutionContext.authCtx());
            enterpriseAssetLibraryCoreOperations.publishProject(targetCollectionKey, importedProject, importExecutionContext.licenseFeaturesStatus());
            // The old version is deleted only after the new one is published, so the project
            // always has at least one published version.
            if (replacedProjectVersion != null) {
                enterpriseAssetLibraryCoreOperations.deleteProjectVersion(
                        collectionImportPlan.importedCollectionId(),
                        importExecutionContext.authCtx(),
                        importedProject.id,
                        replacedProjectVersion,
                        importExecutionContext.licenseFeaturesStatus());
            }
        }

        for (EnterprisePrompt importedPrompt : enterpriseAssetLibraryDAO.listPrompts(stagedCollectionKey, false).values()) {
            importedPrompt.initializeVersionTags(importExecutionContext.authCtx());
            enterpriseAssetLibraryCoreOperations.publishPrompt(targetCollectionKey, importedPrompt);
        }

        for (EnterprisePromptTemplate importedPromptTemplate : enterpriseAssetLibraryDAO.listPromptTemplates(stagedCollectionKey, false).values()) {
            importedPromptTemplate.initializeVersionTags(importExecutionContext.authCtx());
            enterpriseAssetLibraryCoreOperations.publishPromptTemplate(targetCollectionKey, importedPromptTemplate);
        }

        for (EnterpriseEmailTemplate importedEmailTemplate : enterpriseAssetLibraryDAO.listEmailTemplates(stagedCollectionKey, false).values()) {
            importedEmailTemplate.initializeVersionTags(importExecutionContext.authCtx());
            enterpriseAssetLibraryCoreOperations.publishEmailTemplate(targetCollectionKey, importedEmailTemplate);
        }

        // Code samples are saved into the target by id with their own type and category and no
        // version-tag step. A sample with an existing id follows whatever saveCodeSample does on a
        // clash.
        for (EnterpriseCodeSample importedCodeSample : enterpriseAssetLibraryDAO.listCodeSamples(stagedCollectionKey).values()) {
            enterpriseAssetLibraryCoreOperations.saveCodeSample(
                    collectionImportPlan.importedCollectionId(),
                    importedCodeSample,
                    importedCodeSample.snippetType,
                    importedCodeSample.category,
                    importExecutionContext.authCtx());
        }

        // Listed once before the loop, so lookups reflect the target as it was before this merge.
        // An existing template is passed to the core publish alongside the imported one; a new one
        // is written through the DAO.
        Map<String, EnterpriseStarterCodeTemplate> targetStarterCodeTemplatesById =
                enterpriseAssetLibraryDAO.listStarterCodeTemplates(targetCollectionKey);
        for (EnterpriseStarterCodeTemplate importedStarterCodeTemplate :
                enterpriseAssetLibraryDAO.listStarterCodeTemplates(stagedCollectionKey).values()) {
            EnterpriseStarterCodeTemplate existingStarterCodeTemplate =
                    targetStarterCodeTemplatesById.get(importedStarterCodeTemplate.id);
            importedStarterCodeTemplate.initializeVersionTags(importExecutionContext.authCtx());
            if (existingStarterCodeTemplate != null) {
                enterpriseAssetLibraryCoreOperations.publishStarterCodeTemplate(
                        targetCollectionKey,
                        importedStarterCodeTemplate,
                        existingStarterCodeTemplate);
            } else {
                enterpriseAssetLibraryDAO.publishStarterCodeTemplate(targetCollectionKey, importedStarterCodeTemplate);
            }
        }

        // Reached only when every asset published. On an exception the staged folder stays in the
        // transaction, which is then never committed.
        writeTransaction.deleteDirectory(new RelFile(new String[]{
                "enterprise_asset_library",
                collectionImportPlan.stagedCollectionId()}));
    }

    /**
     * Refuses an existing target folder with ERR_MASS_IMPORT_FAILED. This catches a collection or
     * staged folder that appeared after planning, and an OVERWRITE whose deletion left the folder
     * in place.
     */
    private void copyCollectionConfigToInstance(
            File importedConfigRoot,
            String sourceCollectionId,
            String targetCollectionId,
            RWTransactionRef writeTransaction)
            throws Exception {
        NativeFS sourceConfigFS = NativeFS.from(importedConfigRoot).build();
        RelFile targetCollectionFolder = new RelFile(new String[]{"enterprise_asset_library", targetCollectionId});
        if (writeTransaction.exists(targetCollectionFolder)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                    "Collection " + targetCollectionId + " already exists");
        }
        FSUtils.newRecursiveCopy()
                .from(sourceConfigFS, sourceCollectionId)
                .to(writeTransaction, targetCollectionFolder)
                .run();
    }

    /**
     * Creates the instance data base folder even when there is nothing to move. A missing source
     * is accepted, covering collections without project data. A non-directory source, or an
     * existing target, fails. ATOMIC_MOVE makes Files.move throw rather than fall back to copying
     * when the move cannot be atomic, such as across file stores, and that is reported as
     * ERR_MASS_IMPORT_FAILED.
     */
    private void moveCollectionDataToInstance(File importedDataRoot, String importedCollectionId)
            throws Exception {
        File targetBaseFolder = DKUApp.getFile("enterprise_asset_library");
        try {
            Files.createDirectories(targetBaseFolder.toPath());
        } catch (IOException e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                    "Unable to create target base folder for collection data: " + targetBaseFolder.getAbsolutePath(),
                    e);
        }
        File sourceCollectionData = new File(importedDataRoot, importedCollectionId);
        if (!sourceCollectionData.exists()) {
            return;
        }
        if (!sourceCollectionData.isDirectory()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Collection data path is not a directory for collection " + importedCollectionId);
        }
        File targetCollectionData = new File(targetBaseFolder, importedCollectionId);
        // For OVERWRITE the previous folder was already moved to a backup, so an existing target
        // here means something else occupies the path, and the import stops rather than merging
        // folders.
        if (targetCollectionData.exists()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                    "Collection data folder already exists for " + importedCollectionId);
        }
        try {
            logger.debug("Moving collection data with atomic move");
            Files.move(sourceCollectionData.toPath(), targetCollectionData.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_FAILED,
                    "Failed to move collection data for " + importedCollectionId,
                    e);
        }
    }

    /**
     * Deletes every recorded data folder that still exists. It continues past failures and
     * rethrows the first one with the rest suppressed, so one stuck folder does not stop the
     * others from being removed.
     */
    private void rollbackImportedCollectionDataFolders(List<String> importedCollectionDataIds) throws Exception {
        File targetBaseFolder = DKUApp.getFile("enterprise_asset_library");
        Exception rollbackException = null;
        for (String importedCollectionId : importedCollectionDataIds) {
            File targetCollectionData = new File(targetBaseFolder, importedCollectionId);
            if (!targetCollectionData.exists()) {
                continue;
            }
            try {
                DKUFileUtils.forceDelete(targetCollectionData);
            } catch (Exception e) {
                if (rollbackException == null) {
                    rollbackException = e;
                } else {
                    rollbackException.addSuppressed(e);
                }
            }
        }
        if (rollbackException != null) {
            throw rollbackException;
        }
    }

    /**
     * The source archive must exist in the extracted data, and the target path comes from the core
     * operations, with parent folders created. An existing target archive is moved to a temp
     * backup, and so is the replaced version's archive when it exists and is a different file. The
     * source is then moved atomically and recorded. On failure, any backups are moved back and the
     * temp folder is closed before rethrowing.
     */
    void moveProjectArchiveToInstance(
            File importedDataRoot,
            String collectionId,
            EnterpriseProject project,
            @Nullable String replacedProjectVersion,
            DSSAuthCtx authCtx,
            List<ImportedProjectArchiveRollback> importedProjectArchives,
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeaturesStatus
    )
            throws Exception {
        File sourceArchive = new File(Paths.get(
                importedDataRoot.getPath(),
                collectionId,
                "projects",
                project.id,
                project.version + ".zip"
        ).toString());
        if (!sourceArchive.isFile()) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT,
                    "Missing project archive for collection=" + collectionId
                            + " project=" + project.id + " version=" + project.version);
        }
        File targetArchive =
                enterpriseAssetLibraryCoreOperations.getProjectArchiveFile(
                collectionId,
                authCtx,
                project.id,
                project.version,
                licenseFeaturesStatus);
        Files.createDirectories(targetArchive.toPath().getParent());
        // Decided before any move, because the moves below change what exists. An existing target
        // means the same version is being replaced.
        boolean shouldBackupTargetArchive = targetArchive.exists();
        File replacedVersionArchive = null;
        boolean shouldBackupReplacedVersionArchive = false;
        if (replacedProjectVersion != null) {
            replacedVersionArchive =
                    enterpriseAssetLibraryCoreOperations.getProjectArchiveFile(
                    collectionId,
                    authCtx,
                    project.id,
                    replacedProjectVersion,
                    licenseFeaturesStatus);
            // Skipped when it resolves to the same file as targetArchive, which the first backup
            // has already moved.
            shouldBackupReplacedVersionArchive =
                    !replacedVersionArchive.equals(targetArchive)
                            && replacedVersionArchive.exists();
        }
        AutoDelete backupRoot = null;
        try {
            // The temp folder is created only when something must be displaced. A null backupRoot
            // in the record tells rollback that the archive had no predecessor.
            if (shouldBackupTargetArchive || shouldBackupReplacedVersionArchive) {
                backupRoot =
                        DSSTempUtils.getTempFolder(
                                PROJECT_ARCHIVE_OVERWRITE_BACKUP_TEMP_FOLDER,
                                project.id);
            }
            if (shouldBackupTargetArchive) {
                backupProjectArchive(targetArchive, backupRoot);
            }
            if (shouldBackupReplacedVersionArchive) {
                backupProjectArchive(replacedVersionArchive, backupRoot);
            }
            Files.move(sourceArchive.toPath(), targetArchive.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // Recorded only after the move succeeds, so rollback never deletes an archive that
            // this import did not place.
            importedProjectArchives.add(
                    new ImportedProjectArchiveRollback(
                            targetArchive,
                            backupRoot,
                            replacedVersionArchive));
        } catch (Exception e) {
            // With no backup there is nothing to restore. The failed move leaves the target
            // absent, and no rollback entry is recorded for it.
            if (backupRoot != null) {
                try {
                    restoreBackedUpProjectArchives(targetArchive, backupRoot, replacedVersionArchive);
                } catch (Exception restoreException) {
                    e.addSuppressed(restoreException);
                } finally {
                    backupRoot.close();
                }
            }
            throw e;
        }
    }

    /**
     * Undoes each recorded archive in list order, continuing after failures. The first failure is
     * thrown with the others suppressed.
     */
    void rollbackImportedProjectArchives(List<ImportedProjectArchiveRollback> importedProjectArchives) throws Exception {
        Exception rollbackException = null;
        for (ImportedProjectArchiveRollback importedProjectArchive : importedProjectArchives) {
            rollbackException = collectRollbackFailure(
                    rollbackException,
                    () -> rollbackImportedProjectArchive(importedProjectArchive));
        }
        if (rollbackException != null) {
            throw rollbackException;
        }
    }

    /**
     * Deletes the imported archive, then moves any backups back and closes their temp folder. With
     * no backup, the archive was new, so the project folder is also removed if the deletion left
     * it empty.
     */
    private void rollbackImportedProjectArchive(ImportedProjectArchiveRollback importedProjectArchive) throws Exception {
        File targetArchive = importedProjectArchive.targetArchive();
        AutoDelete backupRoot = importedProjectArchive.backupRoot();
        if (targetArchive.exists()) {
            DKUFileUtils.forceDelete(targetArchive);
        }
        if (backupRoot != null) {
            restoreBackedUpProjectArchives(targetArchive, backupRoot, importedProjectArchive.replacedVersionArchive());
            backupRoot.close();
            return;
        }
        cleanupCreatedProjectFolderIfEmpty(targetArchive);
    }

    /**
     * Removes the parent only when it is an existing, empty directory. A folder still holding
     * other versions' archives is kept.
     */
    private void cleanupCreatedProjectFolderIfEmpty(File targetArchive) throws IOException {
        File parentFolder = targetArchive.getParentFile();
        if (parentFolder == null || !parentFolder.exists() || !parentFolder.isDirectory()) {
            return;
        }
        String[] parentEntries = parentFolder.list();
        if (parentEntries != null && parentEntries.length == 0) {
            DKUFileUtils.forceDelete(parentFolder);
        }
    }

    /**
     * After success, closes each temp folder that holds displaced archives; entries without a
     * backup have nothing to close.
     */
    private void cleanupImportedProjectArchiveBackups(List<ImportedProjectArchiveRollback> importedProjectArchives) {
        for (ImportedProjectArchiveRollback importedProjectArchive : importedProjectArchives) {
            if (importedProjectArchive.backupRoot() != null) {
                importedProjectArchive.backupRoot().close();
            }
        }
    }

    /**
     * Moves rather than copies, so the original path is empty until it is restored. Backups sit
     * flat under backupRoot by file name, which is how restoreBackedUpProjectArchives finds them.
     */
    private void backupProjectArchive(File archiveToBackup, AutoDelete backupRoot) throws IOException {
        File backupArchive = new File(backupRoot, archiveToBackup.getName());
        Files.move(archiveToBackup.toPath(), backupArchive.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Each archive is moved back only if its backup exists, which handles the case where only one
     * of the two was backed up. Callers make sure the target path is free first: rollback deletes
     * the imported archive, and a failed import move never created it.
     */
    private void restoreBackedUpProjectArchives(
            File targetArchive,
            AutoDelete backupRoot,
            @Nullable File replacedVersionArchive) throws IOException {
        File targetArchiveBackup = new File(backupRoot, targetArchive.getName());
        if (targetArchiveBackup.exists()) {
            Files.move(targetArchiveBackup.toPath(), targetArchive.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        if (replacedVersionArchive != null) {
            File replacedVersionBackup = new File(backupRoot, replacedVersionArchive.getName());
            if (replacedVersionBackup.exists()) {
                Files.move(replacedVersionBackup.toPath(), replacedVersionArchive.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        }
    }

    /**
     * Does nothing when the collection has no data folder, and then nothing is recorded, so
     * rollback restores nothing for it. If the move to the temp folder fails, the folder is closed
     * before rethrowing. The backup is recorded only after a successful move.
     */
    private void backupExistingCollectionData(String collectionId, Map<String, AutoDelete> overwrittenCollectionDataBackups) throws Exception {
        File targetCollectionData = DKUApp.getFile(new String[]{
                "enterprise_asset_library",
                collectionId
        });
        if (!targetCollectionData.exists()) {
            return;
        }
        final AutoDelete backupRoot = DSSTempUtils.getTempFolder(
                OVERWRITE_BACKUP_TEMP_FOLDER,
                collectionId);
        final File backupCollectionData = new File(backupRoot, collectionId);
        try {
            Files.move(targetCollectionData.toPath(), backupCollectionData.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            backupRoot.close();
            throw e;
        }
        overwrittenCollectionDataBackups.put(collectionId, backupRoot);
    }

    /**
     * For each backup, removes whatever now sits at the collection's data path, moves the backup
     * back, and closes the temp folder. A failure for one collection is collected and the loop
     * continues; the first failure is rethrown with later ones suppressed.
     */
    private void restoreOverwrittenCollectionDataFolders(Map<String, AutoDelete> overwrittenCollectionDataBackups)
            throws Exception {
        Exception rollbackException = null;
        for (Map.Entry<String, AutoDelete> overwrittenCollectionDataBackup : overwrittenCollectionDataBackups.entrySet()) {
            String collectionId = overwrittenCollectionDataBackup.getKey();
            AutoDelete backupRoot = overwrittenCollectionDataBackup.getValue();
            File backupCollectionData = new File(backupRoot, collectionId);
            File targetCollectionData = DKUApp.getFile(new String[]{
                    "enterprise_asset_library",
                    collectionId
            });
            try {
                if (targetCollectionData.exists()) {
                    DKUFileUtils.forceDelete(targetCollectionData);
                }
                if (backupCollectionData.exists()) {
                    Files.move(backupCollectionData.toPath(), targetCollectionData.toPath(), StandardCopyOption.ATOMIC_MOVE);
                }
                backupRoot.close();
            } catch (Exception e) {
                if (rollbackException == null) {
                    rollbackException = e;
                } else {
                    rollbackException.addSuppressed(e);
                }
            }
        }
        if (rollbackException != null) {
            throw rollbackException;
        }
    }

    /**
     * After success, closes every overwrite backup temp folder; the new data folders moved in by
     * the import stay in place.
     */
    private void cleanupOverwrittenCollectionDataBackups(Map<String, AutoDelete> overwrittenCollectionDataBackups) {
        for (AutoDelete backupRoot : overwrittenCollectionDataBackups.values()) {
            backupRoot.close();
        }
    }

    /**
     * Named logger shared under "dku.enterpriseassetlibrary" rather than one named after this
     * class. It is used here for debug messages while applying.
     */
    private static final Logger logger = Logger.getLogger("dku.enterpriseassetlibrary");
}
