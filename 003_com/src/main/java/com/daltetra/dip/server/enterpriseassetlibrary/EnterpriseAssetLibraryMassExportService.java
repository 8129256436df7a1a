/*
 * Packages every asset collection the user may export into one archive and streams it back over
 * HTTP. The collection ids, a filter built from license and feature flags, and a size cap are all
 * fixed up front and held by a background future thread. FutureService runs that thread while the
 * request waits for its final response. After a success audit event, the exporter sends the
 * archive and deletes it. The export id is the thread's job id, so the archive, the future
 * payload, the audit events and the cleanup after a failure all refer to the same value.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseAssetLibraryMassExportService {
    public static final String EXPORT_ID = "exportId";

    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    @Autowired
    private EnterpriseAssetLibraryExporter enterpriseAssetLibraryExporter;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    private final static Logger logger = Logger.getLogger("dku.enterpriseassetlibrary");

    /**
     * Checks three rules in order and stops at the first that grants access. Global admins and
     * users with the manage permission may export any collection. Anyone may export the shared
     * code samples collection. Otherwise the user needs admin rights on that specific collection.
     */
    private boolean canUserExportEnterpriseAssetCollection(EnterpriseAssetCollection collection, DSSAuthCtx user) throws DKUSecurityException {
        if (user.isAdmin() || user.getPermissions().mayManageEnterpriseAssetLibrary()) {
            return true;
        }
        if (collection.key.isSharedCodeSamplesCollection()) {
            return true;
        }
        return enterpriseAssetLibraryService.getUserPermissionOnCollection(collection, user).admin;
    }

    /**
     * Runs inside a read transaction, which is reused if one is already open. Collections whose
     * permission lookup throws a security exception are left out rather than failing the whole
     * list.
     */
    List<String> listEnterpriseAssetCollectionIdsExportableByUser(DSSAuthCtx user) throws IOException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // The stream's toList() result cannot be modified, so it is copied into an ArrayList
            // to allow the shared collection to be appended below.
            List<String> collectionIds = new ArrayList<>(
                enterpriseAssetLibraryService.listCustomCollections().stream()
                    .filter(
                        collection -> {
                            try {
                                return canUserExportEnterpriseAssetCollection(collection, user);
                            } catch (DKUSecurityException e) {
                                return false;
                            }
                        }
                    ).map(collection -> collection.key.collectionId).toList()
            );
            // The shared code samples collection is looked up on its own by id and, when present
            // and exportable, appended after the custom collections. With no custom collections
            // and no shared collection, the result is an empty list.
            enterpriseAssetLibraryService.getCollection("SHARED_CODE_SAMPLES", user).ifPresent(
                collection -> {
                    try {
                        if (canUserExportEnterpriseAssetCollection(collection, user)) {
                            collectionIds.add(collection.key.collectionId);
                        }
                    } catch (DKUSecurityException ignored1) {}
                }
            );
            return collectionIds;
        }
    }

    /**
     * The collection list and the filter are computed now, at request time, and travel inside the
     * thread. A thread restored from JSON therefore exports the same set under the same rules.
     */
    private EnterpriseAssetLibraryExportFutureThread buildExportFutureThread(DSSAuthCtx user, long maxExportSizeMB) throws IOException {
        List<String> collectionIds = listEnterpriseAssetCollectionIdsExportableByUser(user);
        EnterpriseAssetLibraryExporter.ExportFilter exportFilter = buildExportFilter();
        return new EnterpriseAssetLibraryExportFutureThread(
            user,
            collectionIds,
            exportFilter,
            maxExportSizeMB
        );
    }

    public void exportPublicAndDownload(DSSAuthCtx user, long maxExportSizeMB, HttpServletResponse resp) throws Exception {
        EnterpriseAssetLibraryExportFutureThread futureThread = buildExportFutureThread(user, maxExportSizeMB);
        // The id is read before the future runs so that the failure audit can still name the
        // export when no result comes back.
        String exportId = futureThread.getExportId();
        logger.info(String.format("Starting export of Enterprise Asset Library with exportId %s", exportId));
        FutureResponse<EnterpriseAssetLibraryExportResult> futureResponse = futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<EnterpriseAssetLibraryExportResult>>() {});
        try {
            // Blocks until the future reaches its final state.
            FutureResponse<EnterpriseAssetLibraryExportResult> finalResponse = futureService.waitForFinalResponse(futureResponse);
            EnterpriseAssetLibraryExportResult result = finalResponse.result;
            // A missing result or a blank id is turned into an exception here, so it takes the
            // same failure-audit path as a real error.
            if (result == null || StringUtils.isBlank(result.exportId)) {
                throw new IllegalStateException("Future completed without export result");
            }

            auditTrailService.generic("enterprise-asset-library-export")
                .with(EXPORT_ID, result.exportId)
                .with("exportedCollectionsCount", result.exportedCollectionsCount)
                .emit();

            // Exceptions thrown while sending also reach the catch below.
            enterpriseAssetLibraryExporter.sendExportDataAndDelete(result.exportId, resp);
        } catch (Exception e) {
            auditTrailService.failure("enterprise-asset-library-export", e)
                .with(EXPORT_ID, exportId)
                .emit();
            // The failure is audited and then rethrown unchanged, so the caller sees the original
            // exception.
            throw e;
        }
    }

    private EnterpriseAssetLibraryExporter.ExportFilter buildExportFilter() {
        // The three arguments are positional and must stay in the order the ExportFilter
        // constructor expects: the enterprise-projects license flag, the julia feature flag, then
        // whether streaming is enabled.
        return new EnterpriseAssetLibraryExporter.ExportFilter(
            licenseEnforcementService.getFeaturesStatus().enterpriseProjectsAllowed,
            FeatureFlags.isEnabled("julia"),
            StreamingEndpointService.isStreamingEnabled()
        );
    }

    /**
     * Describes an export job in a form that can be stored as JSON. The static adapter writes and
     * reads the owner, the collection ids, the filter and the size cap. The constructor then
     * re-injects the exporter, because instances are made with new, both here and in the adapter.
     */
    private static class EnterpriseAssetLibraryExportFutureThread extends SimpleFutureThread<EnterpriseAssetLibraryExportResult> {
        @Autowired
        private EnterpriseAssetLibraryExporter enterpriseAssetLibraryExporter;

        private final List<String> collectionIds;

        private final EnterpriseAssetLibraryExporter.ExportFilter exportFilter;

        private final long maxExportSizeMB;

        static {
            // Serialize and deserialize must use the same four keys. Gson's JsonObject.get returns
            // null for an absent key, so a JSON object without maxExportSizeMB fails with a
            // NullPointerException at getAsLong.
            JSON.registerAdapter(
                EnterpriseAssetLibraryExportFutureThread.class,
                new JSON.Adapter<EnterpriseAssetLibraryExportFutureThread>() {
                    @Override
                    public EnterpriseAssetLibraryExportFutureThread deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                        JsonObject jsonObj = jsonElement.getAsJsonObject();

                        DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                        List<String> deserializedCollectionIds = ctx.deserialize(jsonObj.get("collectionIds"), new TypeToken<List<String>>() {}.getType());
                        EnterpriseAssetLibraryExporter.ExportFilter deserializedExportFilter = ctx.deserialize(jsonObj.get("exportFilter"), EnterpriseAssetLibraryExporter.ExportFilter.class);
                        long deserializedMaxExportSizeMB = jsonObj.get("maxExportSizeMB").getAsLong();

                        return new EnterpriseAssetLibraryExportFutureThread(owner, deserializedCollectionIds, deserializedExportFilter, deserializedMaxExportSizeMB);
                    }

                    @Override
                    public JsonElement serialize(EnterpriseAssetLibraryExportFutureThread thread, Type type, JsonSerializationContext ctx) {
                        JsonObject jsonObj = new JsonObject();

                        jsonObj.add("owner", ctx.serialize(thread.owner));
                        jsonObj.add("collectionIds", ctx.serialize(thread.collectionIds));
                        jsonObj.add("exportFilter", ctx.serialize(thread.exportFilter));
                        jsonObj.add("maxExportSizeMB", ctx.serialize(thread.maxExportSizeMB));

                        return jsonObj;
                    }
                }
            );
        }

        private EnterpriseAssetLibraryExportFutureThread(
            AuthCtx user,
            List<String> collectionIds,
            EnterpriseAssetLibraryExporter.ExportFilter exportFilter,
            long maxExportSizeMB
        ) {
            super(user, "eal-export");
            this.collectionIds = collectionIds;
            this.exportFilter = exportFilter;
            this.maxExportSizeMB = maxExportSizeMB;
            // Populates the @Autowired exporter field. Without this the field would stay null,
            // since Spring does not create these instances.
            SpringUtils.getInstance().autowire(this);
        }

        /**
         * The export id is simply the job id assigned by SimpleFutureThread.
         */
        private String getExportId() {
            return jobId;
        }

        @Override
        public FuturePayload getPayload() {
            return buildExportFuturePayload(getExportId());
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        protected EnterpriseAssetLibraryExportResult compute() throws Exception {
            // The total step count depends on how many collections are exported and is taken from
            // the exporter. The first step is marked done before the export begins.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                "Building export",
                EnterpriseAssetLibraryExporter.getExportStepCount(collectionIds.size()),
                FutureProgressState.StateUnit.NONE
            )) {
                FutureProgress.updateState(1);
                return enterpriseAssetLibraryExporter.export(getOwner(), getExportId(), collectionIds, exportFilter, maxExportSizeMB);
            } catch (Exception e) {
                cleanupCreatedArchiveAfterFailure();
                throw e;
            }
        }

        /**
         * A failed cleanup is only logged as a warning. This keeps the export's own exception as
         * the one that propagates.
         */
        private void cleanupCreatedArchiveAfterFailure() {
            try {
                logger.debug(String.format("Cleaning Enterprise Asset Library export %s after future failure", getExportId()));
                EnterpriseAssetLibraryExporter.cleanup(getExportId());
            } catch (IOException cleanupException) {
                logger.warn(String.format("Failed to clean Enterprise Asset Library export %s after future failure", getExportId()), cleanupException);
            }
        }
    }

    /**
     * Stores the export id as an extra on the payload, under the same key the audit events use.
     */
    private static FuturePayload buildExportFuturePayload(String exportId) {
        FuturePayload futurePayload = FuturePayload.newSimple("export_enterprise_asset_library", "Export enterprise asset library");
        futurePayload.withExtra(EXPORT_ID, exportId);
        return futurePayload;
    }
}
