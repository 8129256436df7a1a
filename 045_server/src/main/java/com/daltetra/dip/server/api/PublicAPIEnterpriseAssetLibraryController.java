/*
 * Serves public REST endpoints for an enterprise asset library. They list the collections and
 * prompts the caller may read, create, update, fetch and delete prompts in one collection, export
 * the library into the HTTP response, and start an asynchronous mass import from an uploaded
 * archive. Each handler resolves the caller's auth context inside a transaction from
 * TransactionService and checks permissions through the library services before delegating the
 * work. Handlers that change prompts commit their write transaction with a descriptive message.
 * Export and import read their archive size limit from a configuration property through
 * getConfiguredArchiveMaxSizeMB.
 */
package com.daltetra.dip.server.api;

import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetCollectionDetails;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassExportService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassImportService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassImportService.MassImportResult;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePrompt;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePromptWithCollectionId;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC controller whose handlers are each tagged with an AuditedCall message type; "${...}"
 * entries in those tags name request parameters or path variables to include in the audit record.
 */
@Controller
public class PublicAPIEnterpriseAssetLibraryController extends PublicAPIControllerBase {

    /**
     * Configuration key for the export size limit in megabytes; it is passed by name to
     * getConfiguredArchiveMaxSizeMB.
     */
    private static final String EAL_EXPORT_MAX_SIZE_MB_PROPERTY = "dku.enterpriseassetlibrary.export.maxSizeMB";
    /**
     * Configuration key for the import size limit in megabytes; its name also appears in the error
     * message when an upload is too large.
     */
    private static final String EAL_IMPORT_MAX_SIZE_MB_PROPERTY = "dku.enterpriseassetlibrary.import.maxSizeMB";
    /**
     * Fallback limit used for either property when it is not configured: 20,000 MB.
     */
    private static final long DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB = 20_000L;
    /**
     * 1,048,576 bytes; declared long so that multiplying a long megabyte count by it stays in long
     * arithmetic.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;

    /**
     * Opens the read or write transactions that every handler runs its auth lookup and permission
     * checks in.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;

    @Autowired private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    @Autowired private EnterpriseAssetLibraryMassExportService enterpriseAssetLibraryMassExportService;
    @Autowired private EnterpriseAssetLibraryMassImportService enterpriseAssetLibraryMassImportService;

    /**
     * Returned by the import endpoint: importId is the generated key that also names the temporary
     * archive file, and future is whatever startMassImport returns for tracking the background
     * import.
     */
    public static class StartMassImportResponse {
        public String importId;
        public FutureResponse<MassImportResult> future;
    }

    @AuditedCall(value = {"msgType", "enterprise-asset-library-list-collections"})
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections", method = GET)
    public @ResponseBody List<EnterpriseAssetCollectionDetails> listCollections(
            HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        // A read transaction is held for the whole listing, including the per-collection
        // permission checks.
        try (Transaction t = transactionService.beginRead()) {
            var authCtx = authService.getTicketOrKey(req);
            return enterpriseAssetLibraryService.listCollections(authCtx)
                    .stream()
                    .filter(collection -> {
                        // A permission check that throws counts as no access, so one failing
                        // collection is left out instead of failing the whole list.
                        try {
                            return enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(
                                    collection.key, authCtx);
                        } catch (Exception ignored) {
                            return false;
                        }
                    })
                    .map(collection -> {
                        // Only the collection id and display name are exposed to API callers.
                        EnterpriseAssetCollectionDetails collectionDetails = new EnterpriseAssetCollectionDetails();
                        collectionDetails.id = collection.key.collectionId;
                        collectionDetails.name = collection.displayName;
                        return collectionDetails;
                    }).toList();
        }
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-list-prompts",
            "restrictCollections", "${restrictCollections}"
    })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/prompts", method = GET)
    public @ResponseBody List<EnterprisePromptWithCollectionId> listPrompts(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) List<String> restrictCollections) throws Exception {
        // Prompts are gathered collection by collection inside one read transaction.
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            return enterpriseAssetLibraryService.listCollections(authCtx)
                    .stream()
                    .filter(collection -> {
                        try {
                            boolean hasReadPermission = enterpriseAssetLibraryService
                                    .hasReadPermissionOnEnterpriseAssetCollection(collection.key, authCtx);
                            // A missing or empty restrictCollections means no restriction. For
                            // example, restrictCollections=[a] keeps collection a only if it is
                            // also readable, and drops every other collection.
                            if (restrictCollections == null || restrictCollections.isEmpty()) {
                                return hasReadPermission;
                            }

                            return hasReadPermission && restrictCollections.contains(collection.key.collectionId);
                        } catch (Exception ignored) {
                            return false;
                        }
                    })
                    .flatMap(collection -> {
                        // If loading or enriching one collection's prompts throws, that collection
                        // contributes no prompts and the rest are still returned.
                        try {
                            // Copies the map values into a new list before passing them to the
                            // enrichment call.
                            List<EnterprisePrompt> prompts = new ArrayList<>(enterpriseAssetLibraryService
                                    .getPrompts(collection.key)
                                    .values());
                            // The list is replaced by the enriched copy returned for this caller,
                            // so callers get prompts carrying their own interest data.
                            prompts = enterpriseAssetLibraryService.copyAndEnrichPromptsWithUserInterests(authCtx, prompts, collection.getId());
                            // Each prompt is wrapped with its collection id so callers can tell
                            // which collection it came from in the flattened result.
                            return prompts.stream()
                                    .map(prompt -> new EnterprisePromptWithCollectionId(collection.key.collectionId, prompt));
                        } catch (Exception ignored) {
                            return Stream.empty();
                        }
                    })
                    .toList();
        }
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-create-prompt",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections/{collectionId}/prompts", method = POST)
    public @ResponseBody void createPrompt(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestBody EnterprisePrompt prompt,
            @PathVariable String collectionId) throws IOException, DKUSecurityException, CodedException {
        // The write transaction also supplies the acting user, so permission checks and the commit
        // refer to the same caller.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            var user = t.getUser();
            // Both checks run before anything is written; if either throws, the commit is never
            // reached.
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            // The server always assigns the id, overwriting any id sent in the request body, using
            // a 16-length generated key.
            prompt.id = SecretKeyGenerator.generate(16);
            enterpriseAssetLibraryService.publishPrompt(collectionId, user, prompt);

            // 201 is set before the commit; the body carrying the new id is written only after the
            // transaction block has closed.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            t.commit("Added prompt " + prompt.id + " to the Enterprise Asset Collection " + collectionId);
        }

        // Returns the generated id so the client can address the prompt in later update, get or
        // delete calls.
        writeJSON(resp, new Id(prompt.id));
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-update-prompt",
            "collectionId", "${collectionId}",
            "promptId", "${promptId}"
    })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method = PUT)
    public @ResponseBody ResponseMessage updatePrompt(
            HttpServletRequest req,
            @RequestBody EnterprisePrompt prompt,
            @PathVariable String collectionId,
            @PathVariable String promptId) throws IOException, DKUSecurityException, CodedException {
        // Same order as creation: write permission, then the collection's update allowance, then
        // the change, then the commit.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            var user = t.getUser();
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            // The id from the URL path wins over any id in the request body.
            prompt.id = promptId;
            enterpriseAssetLibraryService.updatePrompt(collectionId, user, prompt);
            t.commit("Updated prompt " + promptId + " in the Enterprise Asset Collection " + collectionId);
        }

        // The confirmation is built only after a successful commit, since any exception above
        // skips this line.
        return new ResponseMessage("Updated prompt " + promptId + " in the Enterprise Asset Collection " + collectionId);
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-prompt",
            "collectionId", "${collectionId}",
            "promptId", "${promptId}"
    })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method = GET)
    public @ResponseBody EnterprisePrompt getPrompt(
            HttpServletRequest req,
            @PathVariable String collectionId,
            @PathVariable String promptId) throws IOException, DKUSecurityException, CodedException {
        // Only read permission is checked here; the assets-update check applies only to handlers
        // that change prompts.
        try (Transaction ignored = transactionService.beginRead()) {
            var user = authService.getTicketOrKey(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);

            return enterpriseAssetLibraryService.getPrompt(collectionId, user, promptId);
        }
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-prompt",
            "collectionId", "${collectionId}",
            "promptId", "${promptId}"
    })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method = DELETE)
    public @ResponseBody ResponseMessage deletePrompt(
            HttpServletRequest req,
            @PathVariable String collectionId,
            @PathVariable String promptId) throws IOException, DKUSecurityException, CodedException {
        // Deletion follows the same checks as creation and update before calling the service.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            var user = t.getUser();
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            // The commit below runs only if this delete call returns without throwing.
            enterpriseAssetLibraryService.deletePrompt(collectionId, user, promptId);
            t.commit("Removed prompt " + promptId + " from the Enterprise Asset Collection " + collectionId);
        }

        return new ResponseMessage("Removed prompt " + promptId + " from the Enterprise Asset Collection " + collectionId);
    }

    @AuditedCall(value = {"msgType", "enterprise-asset-library-export"})
    @RequestMapping(value = "/publicapi/enterprise-asset-library/export", method = POST)
    public void export(
            HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        // The auth context is resolved in a short read transaction that is closed before the
        // export starts.
        DSSAuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getTicketOrKey(req);
        }
        // The export runs outside any transaction opened here and writes its output straight into
        // the HTTP response, capped by the export size property.
        enterpriseAssetLibraryMassExportService.exportPublicAndDownload(user, getConfiguredArchiveMaxSizeMB(EAL_EXPORT_MAX_SIZE_MB_PROPERTY), resp);
    }

    @AuditedCall(value = {"msgType", "enterprise-asset-library-mass-import"})
    @RequestMapping(value = "/publicapi/enterprise-asset-library/import", method = POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public @ResponseBody StartMassImportResponse importEnterpriseAssetLibrary(
            HttpServletRequest req,
            @RequestParam("file") MultipartFile filePart,
            @RequestParam(required = false, defaultValue = "MERGE") ImportConflictResolutionStrategy conflictResolutionStrategy) throws Exception {
        DSSAuthCtx authCtx;
        // Mass import permission is checked before the uploaded file is inspected or copied.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            enterpriseAssetLibraryMassImportService.checkCanMassImport(authCtx);
        }

        // A missing or zero-length upload is rejected before any temporary file is created.
        if (filePart == null || filePart.isEmpty()) {
            throw new IllegalArgumentException("No archive file provided for Enterprise Asset Library mass import");
        }

        final var maxInputSizeMB = getConfiguredArchiveMaxSizeMB(EAL_IMPORT_MAX_SIZE_MB_PROPERTY);
        // With the default limit this is 20,000 × 1,048,576 = 20,971,520,000 bytes;
        // getConfiguredArchiveMaxSizeMB caps the megabyte value so this product cannot overflow.
        final var maxInputSizeBytes = maxInputSizeMB * BYTES_PER_MB;
        // The comparison is strict, so a file of exactly the limit is accepted.
        if (filePart.getSize() > maxInputSizeBytes) {
            throw new IllegalArgumentException(String.format(
                    "Cannot import Enterprise Asset Library archive %s because its size exceeds the %d MB limit controlled by %s",
                    filePart.getOriginalFilename(), maxInputSizeMB, EAL_IMPORT_MAX_SIZE_MB_PROPERTY));
        }

        // One generated key both names the temporary archive file and is returned to the client as
        // the import id.
        final var importId = SecretKeyGenerator.generate(16);
        final var uploadedArchiveFile = enterpriseAssetLibraryService.getTemporaryArchiveFile(importId);
        // If copying or starting the import throws, the partially written temporary file is
        // deleted and the exception rethrown. On success the file is left in place and handed to
        // startMassImport.
        try {
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), uploadedArchiveFile);
            final var response = new StartMassImportResponse();
            response.importId = importId;
            response.future = enterpriseAssetLibraryMassImportService.startMassImport(authCtx, importId, uploadedArchiveFile, conflictResolutionStrategy);
            return response;
        } catch (Exception e) {
            FileUtils.deleteQuietly(uploadedArchiveFile);
            throw e;
        }
    }

    /**
     * Reads the property as a string with the default as fallback, parses it as a long, and
     * rejects non-numeric, zero, negative and overflow-prone values with IllegalArgumentException.
     * The returned value is in megabytes; callers convert to bytes themselves.
     */
    private long getConfiguredArchiveMaxSizeMB(String propertyKey) {
        final var configuredMaxInputSizeMB = DKUApp.getProperty(propertyKey, Long.toString(DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB));
        final long maxInputSizeMB;
        try {
            // A value such as "20GB" or "1.5" fails parsing and is rethrown as
            // IllegalArgumentException, with the NumberFormatException as its cause.
            maxInputSizeMB = Long.parseLong(configuredMaxInputSizeMB);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: expected an integer number of megabytes, but got '%s'",
                    propertyKey, configuredMaxInputSizeMB), e);
        }
        // Zero is rejected along with negatives, so a limit can never block every upload or be
        // negative.
        if (maxInputSizeMB <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: expected a positive integer number of megabytes, but got '%s'",
                    propertyKey, configuredMaxInputSizeMB));
        }
        // Keeps the conversion to bytes from overflowing
        if (maxInputSizeMB > (Long.MAX_VALUE / BYTES_PER_MB)) {
            // The largest accepted value is Long.MAX_VALUE / 1,048,576 = 8,796,093,022,207 MB;
            // anything above it is rejected here.
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: value '%s' is too large",
                    propertyKey, configuredMaxInputSizeMB));
        }
        // Returned in megabytes: the import handler multiplies it by BYTES_PER_MB, and the export
        // handler passes it on unchanged.
        return maxInputSizeMB;
    }
}
