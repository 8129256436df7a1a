/*
 * Starts an asset library import from an uploaded archive as a background future and returns the
 * future's first response without waiting for the result. The request is audited, the current
 * license feature status is captured, and all inputs go into a thread that FutureService runs. At
 * execution time the thread checks the owner's permission again, then passes everything, including
 * its progress state, to the importer. After the run it clears transaction caches for the two
 * asset paths. The thread's fields survive a JSON round trip through a registered adapter.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetLibraryMassImportService {
    private final static String IMPORT_ID_FIELD_NAME = "importId";

    @Autowired
    private FutureService futureService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Stored in the thread's JSON by name() and restored with valueOf. Renaming a constant
     * therefore breaks stored threads, and an unknown name throws IllegalArgumentException.
     */
    public enum ImportConflictResolutionStrategy {
        ABORT,
        SKIP,
        OVERWRITE,
        MERGE,
    }

    /**
     * Holds the counts per asset kind, filled in by the importer and returned as the future's
     * result.
     */
    public static class MassImportResult {
        public String importId;
        public int importedCollectionsCount;
        public int importedProjectsCount;
        public int importedPromptsCount;
        public int importedPromptTemplatesCount;
        public int importedEmailTemplatesCount;
        public int importedCodeSamplesCount;
        public int importedStarterCodeTemplatesCount;
    }

    public FutureResponse<MassImportResult> startMassImport(
        DSSAuthCtx authCtx,
        String importId,
        File uploadedArchiveFile,
        ImportConflictResolutionStrategy conflictResolutionStrategy
    ) throws Exception {
        // The request is audited before the try, so the strategy must be non-null. A null strategy
        // fails at name() with a NullPointerException and emits no failure event.
        auditTrailService.generic("enterprise-asset-library-mass-import")
            .with(IMPORT_ID_FIELD_NAME, importId)
            .with("conflictResolutionStrategy", conflictResolutionStrategy.name())
            .emit();
        try {
            // The license status is captured once, here, and serialized with the thread. The
            // import uses the features allowed when it was requested.
            LicenseFeaturesStatus licenseFeaturesStatus = licenseEnforcementService.getFeaturesStatus();
            MassImportFutureThread futureThread = new MassImportFutureThread(
                authCtx,
                importId,
                uploadedArchiveFile,
                conflictResolutionStrategy,
                licenseFeaturesStatus
            );
            // Unlike the export service, this method does not call waitForFinalResponse. The catch
            // below therefore only sees failures that occur while building or submitting the
            // future.
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<MassImportResult>>() {});
        } catch (Exception e) {
            auditTrailService.failure("enterprise-asset-library-import", e)
                .with(IMPORT_ID_FIELD_NAME, importId)
                .emit();
            throw e;
        }
    }

    /**
     * A public entry point to the same rule the thread applies at execution time, so callers can
     * reject a user before starting an import.
     */
    public void checkCanMassImport(DSSAuthCtx authCtx) throws DKUSecurityException {
        checkCanMassImportOrThrow(authCtx);
    }

    /**
     * Carries one import job. The adapter stores the owner, the import id, the archive path, the
     * strategy name and the license status. The constructor re-injects the importer and the
     * transaction service, because instances are made with new, both here and in the adapter.
     */
    private static class MassImportFutureThread extends SimpleFutureThread<MassImportResult> {
        @Autowired
        private EnterpriseAssetLibraryImporter enterpriseAssetLibraryImporter;

        @Autowired
        private TransactionService transactionService;

        private final String importId;

        private final File uploadedArchiveFile;

        private final ImportConflictResolutionStrategy conflictResolutionStrategy;

        private final LicenseFeaturesStatus licenseFeaturesStatus;

        static {
            JSON.registerAdapter(
                MassImportFutureThread.class,
                new JSON.Adapter<MassImportFutureThread>() {
                    @Override
                    public MassImportFutureThread deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                        JsonObject jsonObj = jsonElement.getAsJsonObject();

                        DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                        String deserializedImportId = jsonObj.get(IMPORT_ID_FIELD_NAME).getAsString();
                        // The file was stored by absolute path, so the restored File does not
                        // depend on the working directory at the time it is deserialized.
                        File deserializedUploadedArchiveFile = new File(jsonObj.get("uploadedArchiveFile").getAsString());
                        ImportConflictResolutionStrategy deserializedConflictResolutionStrategy = ImportConflictResolutionStrategy.valueOf(jsonObj.get("conflictResolutionStrategy").getAsString());
                        LicenseFeaturesStatus deserializedLicenseFeaturesStatus = ctx.deserialize(jsonObj.get("licenseFeaturesStatus"), LicenseFeaturesStatus.class);

                        return new MassImportFutureThread(
                            owner,
                            deserializedImportId,
                            deserializedUploadedArchiveFile,
                            deserializedConflictResolutionStrategy,
                            deserializedLicenseFeaturesStatus
                        );
                    }

                    @Override
                    public JsonElement serialize(MassImportFutureThread thread, Type type, JsonSerializationContext ctx) {
                        JsonObject jsonObj = new JsonObject();

                        jsonObj.add("owner", ctx.serialize(thread.owner));
                        jsonObj.addProperty(IMPORT_ID_FIELD_NAME, thread.importId);
                        jsonObj.addProperty("uploadedArchiveFile", thread.uploadedArchiveFile.getAbsolutePath());
                        jsonObj.addProperty("conflictResolutionStrategy", thread.conflictResolutionStrategy.name());
                        jsonObj.add("licenseFeaturesStatus", ctx.serialize(thread.licenseFeaturesStatus));

                        return jsonObj;
                    }
                }
            );
        }

        private MassImportFutureThread(
            DSSAuthCtx owner,
            String importId,
            File uploadedArchiveFile,
            ImportConflictResolutionStrategy conflictResolutionStrategy,
            LicenseFeaturesStatus licenseFeaturesStatus
        ) {
            super(owner, "eal-import");
            this.importId = importId;
            this.uploadedArchiveFile = uploadedArchiveFile;
            this.conflictResolutionStrategy = conflictResolutionStrategy;
            this.licenseFeaturesStatus = licenseFeaturesStatus;
            // Fills both @Autowired fields, which would otherwise stay null, since Spring does not
            // create these instances.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public FuturePayload getPayload() {
            return buildImportFuturePayload(importId);
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        protected MassImportResult compute() throws Exception {
            // The progress state spans two steps and is passed to the importer through the
            // execution context, so the importer can advance it.
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(
                "Building import",
                2,
                FutureProgressState.StateUnit.NONE
            )) {
                // Permission is checked again on the owner held by the thread, at the moment the
                // job runs, before any import work starts.
                checkCanMassImportOrThrow(getOwner());
                return enterpriseAssetLibraryImporter.processMassImport(
                    new EnterpriseAssetLibraryImporter.ImportExecutionContext(
                        getOwner(),
                        importId,
                        uploadedArchiveFile,
                        conflictResolutionStrategy,
                        licenseFeaturesStatus,
                        state
                    )
                );
            }
        }

        @Override
        public void postRunCleanup() {
            // Drops cached state for the enterprise_asset_library and code-snippets paths, so
            // later reads do not serve contents cached before the import.
            transactionService.invalidateCache(RelFile.fromPath("enterprise_asset_library"));
            transactionService.invalidateCache(RelFile.fromPath("code-snippets"));
        }
    }

    /**
     * Stores the import id as a payload extra, under the same key used in the audit events and in
     * the thread's JSON.
     */
    private static FuturePayload buildImportFuturePayload(String importId) {
        return FuturePayload.newSimple("enterprise_asset_library_mass_import", "Import Enterprise Asset Library archive")
            .withExtra(IMPORT_ID_FIELD_NAME, importId);
    }

    /**
     * Only global admins or holders of the manage permission pass. Unlike export, there is no
     * per-collection route, and the exception carries the library's unauthorized-action code.
     */
    private static void checkCanMassImportOrThrow(DSSAuthCtx authCtx) throws DKUSecurityException {
        if (!authCtx.isAdmin() && !authCtx.getPermissions().mayManageEnterpriseAssetLibrary()) {
            throw new DKUSecurityException("Please make sure you are a DSS admin or have the \"Manage Enterprise Asset Library\" permission")
                .withCode(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_LIBRARY_ACTION_UNAUTHORIZED);
        }
    }
}
