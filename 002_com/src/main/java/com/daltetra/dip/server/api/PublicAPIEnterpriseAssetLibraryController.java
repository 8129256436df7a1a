/*
 * Serves the public HTTP API of the enterprise asset library: listing and deleting collections,
 * listing prompts and email templates across readable collections, creating, reading, updating and
 * deleting single prompts, reading single email templates, and mass export and import of archives.
 * Each handler resolves the caller inside a read or write transaction. It then runs permission and
 * collection-state checks through the library service before touching data. Write handlers commit
 * with a message naming the affected ids. Engagement enrichment of listed or fetched assets runs
 * after the read transaction has closed, using the auth context captured inside it. Export and
 * import archive sizes are bounded by megabyte limits read from application properties through one
 * validating helper.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetCollectionDetails;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetEngagementService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassExportService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryMassImportService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseEmailTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseEmailTemplateWithCollectionId;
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

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIEnterpriseAssetLibraryController extends PublicAPIControllerBase {
    /**
     * Property keys holding the export and import archive limits in megabytes; when a property is
     * unset, getConfiguredArchiveMaxSizeMB falls back to DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB for it.
     */
    private static final String EAL_EXPORT_MAX_SIZE_MB_PROPERTY = "dku.enterpriseassetlibrary.export.maxSizeMB";
    private static final String EAL_IMPORT_MAX_SIZE_MB_PROPERTY = "dku.enterpriseassetlibrary.import.maxSizeMB";

    // Very large default limit of about 20GB
    private static final long DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB = 20000;
    /**
     * 1024 * 1024 = 1,048,576 bytes. The int product fits without overflow and is widened to long,
     * so multiplying it by a validated megabyte count stays within long range.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    @Autowired
    private EnterpriseAssetEngagementService enterpriseAssetEngagementService;
    @Autowired
    private EnterpriseAssetLibraryMassExportService enterpriseAssetLibraryMassExportService;
    @Autowired
    private EnterpriseAssetLibraryMassImportService enterpriseAssetLibraryMassImportService;

    /**
     * Returns the id and display name of each collection the caller can read. A collection whose
     * permission check throws is treated as unreadable and dropped, rather than failing the whole
     * request.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-list-collections"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections", method=RequestMethod.GET)
    public @ResponseBody List<EnterpriseAssetCollectionDetails> listCollections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The read transaction spans both the permission filtering and the mapping, because
        // toList() consumes the whole stream before the try block closes it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return enterpriseAssetLibraryService.listCollections(authCtx).stream()
                    .filter((x) -> {
                        try {
                            return enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(x.key, authCtx);
                        } catch (Exception e) {
                            return false;
                        }
                    }).map((x) -> {
                        EnterpriseAssetCollectionDetails details = new EnterpriseAssetCollectionDetails();
                        details.id = x.key.collectionId;
                        details.name = x.displayName;
                        return details;
                    }).toList();
        }
    }

    @AuditedCall({"msgType", "enterprise-asset-library-delete-collection", "collectionId", "${collectionId}"})
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections/{collectionId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deleteCollection(
            HttpServletRequest req,
            @PathVariable String collectionId
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The write transaction already carries the authenticated user, so the caller is taken
            // from it instead of being resolved again from the request.
            DSSAuthCtx authCtx = (DSSAuthCtx) t.getUser();
            // Admin permission and the collection's deletion policy are both checked first, so an
            // exception from either check leaves the method before deleteCollection runs.
            enterpriseAssetLibraryService.checkAdminPermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsDeletion(collectionId, authCtx);
            enterpriseAssetLibraryService.deleteCollection(collectionId, authCtx);
            t.commit("Deleted Enterprise Asset Collection " + collectionId);
        }
        return new ResponseMessage("Deleted Enterprise Asset Collection " + collectionId);
    }

    /**
     * Flattens the prompts of readable collections into one list, each tagged with its collection
     * id. When restrictCollections is null or empty, every readable collection is included;
     * otherwise only readable ones whose id is listed. For example, with restrictCollections=[a]
     * and readable collections a and b, only a's prompts are returned. Unlike listEmailTemplates,
     * no supported-asset-type filter is applied here.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-list-prompts", "restrictCollections", "${restrictCollections}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/prompts", method=RequestMethod.GET)
    public @ResponseBody List<EnterprisePromptWithCollectionId> listPrompts(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) List<String> restrictCollections
    ) throws Exception {
        // Declared outside the try block so they remain usable for enrichment after the read
        // transaction has closed.
        DSSAuthCtx authCtx;
        List<EnterprisePromptWithCollectionId> prompts;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            prompts = enterpriseAssetLibraryService.listCollections(authCtx).stream()
                    .filter((x) -> {
                        try {
                            boolean hasReadPermission = enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(x.key, authCtx);
                            if (restrictCollections != null && !restrictCollections.isEmpty()) {
                                return hasReadPermission && restrictCollections.contains(x.key.collectionId);
                            } else {
                                return hasReadPermission;
                            }
                        } catch (Exception e) {
                            // A collection whose permission check fails with an exception is
                            // excluded from the listing.
                            return false;
                        }
                    })
                    .flatMap((x) -> {
                        try {
                            return enterpriseAssetLibraryService.getPrompts(x.key).values().stream()
                                    .map(prompt -> new EnterprisePromptWithCollectionId(x.key.collectionId, prompt));
                        } catch (Exception e) {
                            // A collection whose prompts cannot be loaded contributes nothing,
                            // instead of failing the whole listing.
                            return Stream.empty();
                        }
                    }).toList();
        }
        // Runs outside the read transaction. Its return value is not used, so the list returned is
        // the same one passed in here.
        enterpriseAssetEngagementService.enrichPromptsWithCollectionIds(authCtx, prompts);
        return prompts;
    }

    /**
     * Follows the same flow as listPrompts, with one extra condition: a collection whose
     * supportedAssetTypes lacks EMAIL_TEMPLATE is skipped, even when it is readable and named in
     * restrictCollections.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-list-email-templates", "restrictCollections", "${restrictCollections}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/email-templates", method=RequestMethod.GET)
    public @ResponseBody List<EnterpriseEmailTemplateWithCollectionId> listEmailTemplates(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) List<String> restrictCollections
    ) throws Exception {
        DSSAuthCtx authCtx;
        List<EnterpriseEmailTemplateWithCollectionId> emailTemplates;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            emailTemplates = enterpriseAssetLibraryService.listCollections(authCtx).stream()
                    .filter((x) -> {
                        try {
                            boolean hasReadPermission = enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(x.key, authCtx);
                            boolean supportsEmailTemplates = x.supportedAssetTypes.contains(SupportedEnterpriseAssetType.EMAIL_TEMPLATE);
                            if (restrictCollections != null && !restrictCollections.isEmpty()) {
                                return hasReadPermission && supportsEmailTemplates && restrictCollections.contains(x.key.collectionId);
                            } else {
                                return hasReadPermission && supportsEmailTemplates;
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    .flatMap((x) -> {
                        try {
                            return enterpriseAssetLibraryService.getEmailTemplates(x.key).values().stream()
                                    .map(emailTemplate -> new EnterpriseEmailTemplateWithCollectionId(x.key.collectionId, emailTemplate));
                        } catch (Exception e) {
                            return Stream.empty();
                        }
                    }).toList();
        }
        enterpriseAssetEngagementService.enrichEmailTemplatesWithCollectionIds(authCtx, emailTemplates);
        return emailTemplates;
    }

    /**
     * Reply of the mass import endpoint: the generated import id, which also names the temporary
     * archive file, and the future response returned by startMassImport for that import.
     */
    public static class StartMassImportResponse {
        public String importId;
        public FutureResponse<EnterpriseAssetLibraryMassImportService.MassImportResult> future;
    }

    /**
     * Creates a prompt after checking write permission and the collection's asset-update policy.
     * Status 201 is set inside the transaction, and the new id is written as JSON only after the
     * transaction has closed.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-create-prompt", "collectionId", "${collectionId}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections/{collectionId}/prompts", method=RequestMethod.POST)
    public @ResponseBody void createPrompt(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestBody EnterprisePrompt prompt,
            @PathVariable String collectionId
    ) throws IOException, DKUSecurityException, CodedException {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx user = t.getUser();
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            // Overwrites any id sent in the request body, so each created prompt receives a
            // freshly generated one.
            prompt.id = SecretKeyGenerator.generate(16);
            enterpriseAssetLibraryService.publishPrompt(collectionId, user, prompt);
            resp.setStatus(HttpServletResponse.SC_CREATED);
            t.commit(String.format(
                    "Added prompt %s to the Enterprise Asset Collection %s",
                    prompt.id, collectionId
            ));
        }

        writeJSON(resp, new Id(prompt.id)); // For convenience, write out the ID so the client can know which ID to use for further updates.
    }

    /**
     * Updates a prompt under the same write-permission and update-policy checks as createPrompt.
     * The promptId from the path replaces whatever id the body holds, so the URL decides which
     * prompt is changed.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-update-prompt", "collectionId", "${collectionId}", "promptId", "${promptId}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method=RequestMethod.PUT)
    public @ResponseBody ResponseMessage updatePrompt(
            HttpServletRequest req,
            @RequestBody EnterprisePrompt prompt,
            @PathVariable String collectionId,
            @PathVariable String promptId
    ) throws IOException, DKUSecurityException, CodedException {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx user = t.getUser();
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            prompt.id = promptId;
            enterpriseAssetLibraryService.updatePrompt(collectionId, user, prompt);
            t.commit(String.format(
                    "Updated prompt %s in the Enterprise Asset Collection %s",
                    promptId, collectionId
            ));
        }

        return new ResponseMessage(String.format(
                "Updated prompt %s in the Enterprise Asset Collection %s",
                promptId, collectionId
        ));
    }

    /**
     * Reads one prompt after checking read permission and that the collection supports prompts,
     * failing with ERR_INVALID_FIELD otherwise. The fetched prompt is then passed to the
     * engagement service as a one-element list.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-get-prompt", "collectionId", "${collectionId}", "promptId", "${promptId}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method=RequestMethod.GET)
    public @ResponseBody EnterprisePrompt getPrompt(
            HttpServletRequest req,
            @PathVariable String collectionId,
            @PathVariable String promptId
    ) throws IOException, DKUSecurityException, CodedException {
        DSSAuthCtx user;
        EnterprisePrompt prompt;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getTicketOrKey(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            if (!enterpriseAssetLibraryService.supportsAssetType(collectionId, user, SupportedEnterpriseAssetType.PROMPT)) {
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                        String.format("Enterprise Asset Collection %s does not support asset type prompt", collectionId));
            }

            prompt = enterpriseAssetLibraryService.getPrompt(collectionId, user, promptId);
        }
        // Runs after the read transaction has closed. get(0) takes the entry for the single prompt
        // passed in, and the cast restores the declared return type.
        return (EnterprisePrompt) enterpriseAssetEngagementService.copyAndEnrichPrompts(
                user, List.of(prompt), collectionId
        ).get(0);
    }

    /**
     * Email-template counterpart of getPrompt: a read-permission check, an EMAIL_TEMPLATE support
     * check and the fetch all happen inside the read transaction, and enrichment follows after it
     * closes.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-get-email-template", "collectionId", "${collectionId}", "emailTemplateId", "${emailTemplateId}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections/{collectionId}/email-templates/{emailTemplateId}", method=RequestMethod.GET)
    public @ResponseBody EnterpriseEmailTemplate getEmailTemplate(
            HttpServletRequest req,
            @PathVariable String collectionId,
            @PathVariable String emailTemplateId
    ) throws IOException, DKUSecurityException, CodedException {
        DSSAuthCtx user;
        EnterpriseEmailTemplate emailTemplate;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getTicketOrKey(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            if (!enterpriseAssetLibraryService.supportsAssetType(collectionId, user, SupportedEnterpriseAssetType.EMAIL_TEMPLATE)) {
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                        String.format("Enterprise Asset Collection %s does not support asset type email template", collectionId));
            }

            emailTemplate = enterpriseAssetLibraryService.getEmailTemplate(collectionId, user, emailTemplateId);
        }
        return (EnterpriseEmailTemplate) enterpriseAssetEngagementService.copyAndEnrichEmailTemplates(
                user, List.of(emailTemplate), collectionId
        ).get(0);
    }

    /**
     * Deletes a prompt under the same write-permission and update-policy checks as creation and
     * update. The confirmation message is returned only once the commit has run and the
     * transaction has closed.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-delete-prompt", "collectionId", "${collectionId}", "promptId", "${promptId}"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/collections/{collectionId}/prompts/{promptId}", method=RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deletePrompt(
            HttpServletRequest req,
            @PathVariable String collectionId,
            @PathVariable String promptId
    ) throws IOException, DKUSecurityException, CodedException {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx user = t.getUser();
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, (DSSAuthCtx) user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);

            enterpriseAssetLibraryService.deletePrompt(collectionId, user, promptId);
            t.commit(String.format(
                "Removed prompt %s from the Enterprise Asset Collection %s",
                promptId, collectionId
            ));
        }

        return new ResponseMessage(String.format(
            "Removed prompt %s from the Enterprise Asset Collection %s",
            promptId, collectionId
        ));

    }

    /**
     * Writes an export archive of the library to the response. Only the caller's identity is
     * resolved inside the read transaction; the export runs after it has closed.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-export"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/export", method=RequestMethod.POST)
    public void export(
            HttpServletRequest req,
            HttpServletResponse resp
    ) throws Exception {
        DSSAuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getTicketOrKey(req);
        }
        // The size limit is evaluated as an argument, so a malformed export property throws before
        // any export begins.
        enterpriseAssetLibraryMassExportService.exportPublicAndDownload(
                user,
                getConfiguredArchiveMaxSizeMB(EAL_EXPORT_MAX_SIZE_MB_PROPERTY),
                resp
        );
    }

    /**
     * Starts a mass import from an uploaded archive. The caller must be allowed to mass import,
     * the file must be present and non-empty, and its size must not exceed the import limit. Only
     * after these checks is the file copied to a temporary file keyed by a new import id and
     * handed to startMassImport. conflictResolutionStrategy defaults to MERGE when omitted.
     */
    @AuditedCall({"msgType", "enterprise-asset-library-mass-import"})
    @RequestMapping(value="/publicapi/enterprise-asset-library/import", method=RequestMethod.POST, consumes = "multipart/form-data")
    public @ResponseBody StartMassImportResponse importEnterpriseAssetLibrary(
            HttpServletRequest req,
            @RequestParam("file") MultipartFile filePart,
            @RequestParam(required = false, defaultValue = "MERGE")
            EnterpriseAssetLibraryMassImportService.ImportConflictResolutionStrategy conflictResolutionStrategy
    ) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            enterpriseAssetLibraryMassImportService.checkCanMassImport(authCtx);
        }

        // Checked after the permission check, so a caller without mass-import rights gets the
        // permission error even when no file is sent.
        if (filePart == null || filePart.isEmpty()) {
            throw new IllegalArgumentException("No archive file provided for Enterprise Asset Library mass import");
        }

        long maxInputSizeMB = getConfiguredArchiveMaxSizeMB(EAL_IMPORT_MAX_SIZE_MB_PROPERTY);
        // This cannot overflow, because the helper rejects values above Long.MAX_VALUE /
        // BYTES_PER_MB. With the default 20000 MB, the limit is 20000 * 1,048,576 = 20,971,520,000
        // bytes.
        long maxInputSizeBytes = maxInputSizeMB * BYTES_PER_MB;
        // Compares against the size reported by the multipart part; a file of exactly the limit is
        // accepted.
        if (filePart.getSize() > maxInputSizeBytes) {
            throw new IllegalArgumentException(String.format(
                    "Cannot import Enterprise Asset Library archive %s because its size exceeds the %d MB limit controlled by %s",
                    filePart.getOriginalFilename(),
                    maxInputSizeMB,
                    EAL_IMPORT_MAX_SIZE_MB_PROPERTY
            ));
        }

        String importId = SecretKeyGenerator.generate(16);
        File uploadedArchiveFile = enterpriseAssetLibraryService.getTemporaryArchiveFile(importId);
        // If the copy or the import start throws, the temporary file is deleted and the exception
        // rethrown, so a failed start leaves no archive behind. On success, the file stays in
        // place for the import that was started.
        try {
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), uploadedArchiveFile);
            StartMassImportResponse response = new StartMassImportResponse();
            response.importId = importId;
            response.future = enterpriseAssetLibraryMassImportService.startMassImport(
                    authCtx,
                    importId,
                    uploadedArchiveFile,
                    conflictResolutionStrategy
            );
            return response;
        } catch (Exception e) {
            FileUtils.deleteQuietly(uploadedArchiveFile);
            throw e;
        }
    }

    /**
     * Reads a megabyte limit from the given property, defaulting to
     * DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB. Non-integer, zero, negative or too-large values are
     * rejected with an IllegalArgumentException naming the property. For example, '1.5' fails
     * parsing, '0' and '-5' fail the positivity check, and '20000' is returned unchanged.
     */
    private long getConfiguredArchiveMaxSizeMB(String propertyKey) {
        String configuredMaxInputSizeMB = DKUApp.getProperty(propertyKey, Long.toString(DEFAULT_EAL_ARCHIVE_MAX_SIZE_MB));
        long maxInputSizeMB;
        try {
            maxInputSizeMB = Long.parseLong(configuredMaxInputSizeMB);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: expected an integer number of megabytes, but got '%s'",
                    propertyKey, configuredMaxInputSizeMB
            ), e);
        }
        if (maxInputSizeMB <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: expected a positive integer number of megabytes, but got '%s'",
                    propertyKey, configuredMaxInputSizeMB
            ));
        }
        // Guarantees that the value times BYTES_PER_MB fits in a long. The cut-off is
        // Long.MAX_VALUE / 1,048,576, about 8.8 trillion MB.
        if (maxInputSizeMB > Long.MAX_VALUE / BYTES_PER_MB) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value for %s: value '%s' is too large",
                    propertyKey, configuredMaxInputSizeMB
            ));
        }
        return maxInputSizeMB;
    }
}
