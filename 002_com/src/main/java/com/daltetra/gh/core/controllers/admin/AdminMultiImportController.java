/*
 * Exposes three admin HTTP endpoints that import exported entities. One takes a single JSON entity
 * in the request; the other two form a pair, where the first unzips an uploaded archive into a
 * temporary folder named by a random id and the second imports every .json file in that folder.
 * Each endpoint looks up the mandatory user inside a short read transaction before doing any work.
 * Every JSON object goes through processJsonObject, which picks current-format or legacy parsing,
 * then has templated ids replaced and settings optionally overridden before the containers go to
 * the multi-export entities service. The upload id is the only state linking the two calls.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.MultiImportSettings;
import com.daltetra.gh.core.models.import_export.TemplateUtils;
import com.daltetra.gh.core.services.import_export.IAdminMultiExportedEntitiesService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.MultiImportException;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AdminMultiImportController extends DIPInternalControllerBase {

    @Autowired private AuditTrailService auditTrailService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private IAdminMultiExportedEntitiesService multiExportedEntitiesService;

    @Autowired private IExportedEntityMigrationService importExportMigrationService;

    /**
     * Imports one entity given inline as JSON, with no upload step; a request with no settings
     * keeps whatever settings were parsed from the entity.
     */
    @AuditedCall({"msgType", "admin-multi-import-run"})
    @RequestMapping(value = "/api/admin/multi-import/import", method = RequestMethod.POST)
    @GovernAction(ActionType.MULTI_IMPORT)
    @ResponseBody
    public InfoMessage.InfoMessages runImport(HttpServletRequest req,
                                              @RequestParam(value = "entity") JsonObject jsonObject,
                                              @RequestParam(name = "settings", required = false) MultiImportSettings importSettings
    ) throws Exception {
        AuthCtx authCtx;
        // The transaction only covers the user lookup and is closed before parsing and import
        // start, so the import does not run inside it.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // A null container, meaning the JSON produced nothing to import, is reported as a
        // warning-severity MultiImportException rather than an empty result.
        MultiExportContainer multiExportContainer = processJsonObject(jsonObject);
        if (multiExportContainer == null) {
            throw new MultiImportException(InfoMessage.Severity.WARNING, "Invalid import format", "No entity found to import");
        }
        // Replace placeholders
        multiExportContainer = TemplateUtils.replaceTemplatedIds(multiExportContainer, ImportSource.API, null);
        // Settings are applied after placeholder replacement, so a supplied settings object
        // replaces the settings on the container that replaceTemplatedIds returned.
        if (importSettings != null) {
            multiExportContainer.settings = importSettings;
        }
        // Wrapped in a one-element list so this path uses the same service call as processZip.
        return multiExportedEntitiesService.importEntitiesByAPI(authCtx, List.of(multiExportContainer));
    }


    /**
     * First half of the two-step import: the returned id is what the caller must later send to
     * processZip as importId, and the permission check happens inside unzipImportUploadStream
     * before anything is written.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/multi-import/upload", method = RequestMethod.POST)
    @ResponseBody
    public Id uploadZip(HttpServletRequest req, @RequestParam("file") MultipartFile filePart) throws IOException, UnauthorizedException {
        try {
            AuthCtx authCtx;
            try(Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The same generated key is used as the folder name under tmp/multi-import, as the
            // audit attribute and as the returned id.
            String importId = SecretKeyGenerator.generate(16);
            try (InputStream inputStream = filePart.getInputStream()) {
                unzipImportUploadStream(authCtx, importId, inputStream);
            }
            auditTrailService.generic("multi-import-upload").with("importId", importId).emit();
            return new Id(importId);
        } catch (Exception e) {
            auditTrailService.failure("multi-import-upload", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/multi-import/run-id", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages processZip(HttpServletRequest req, @RequestParam("importId") String importId,
                                               @RequestParam(name = "settings", required = false) MultiImportSettings importSettings) throws IOException, MultiImportException {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        File importsBaseDir = ApplicationConfigurator.getFile("tmp", "multi-import");
        // A blank or null id yields no folder at all, so it falls into the same "Can't find import
        // id" error as an unknown id.
        File tmpDir = StringUtils.isNotBlank(importId) ? ApplicationConfigurator.getFile("tmp", "multi-import", importId) : null;
        // The id must resolve to a folder directly under the base import folder that exists and is
        // a directory; an id whose canonical location lands anywhere else is rejected before any
        // file is read.
        if (tmpDir == null || !isDirectChildOf(importsBaseDir, tmpDir) || !tmpDir.exists() || !tmpDir.isDirectory()) {
            throw new IOException("Can't find import id " + importId);
        }

        List<MultiExportContainer> mergedMultiExportContainers = new ArrayList<>();
        // Only top-level entries ending in .json are read, and their order follows the filesystem
        // listing. If listFiles returns null, requireNonNull turns that into a
        // NullPointerException.
        for (File file : Objects.requireNonNull(tmpDir.listFiles((dir, name) -> name.endsWith(".json")))) {
            JsonObject jsonObject = JSON.parseFile(file, JsonObject.class);
            MultiExportContainer multiExportContainer = processJsonObject(jsonObject);
            // Files that produce no container are skipped without an error; only when every file
            // is skipped does the empty check below raise one.
            if (multiExportContainer != null) {
                // Replace placeholders
                MultiExportContainer resolvedMultiExportContainer = TemplateUtils.replaceTemplatedIds(multiExportContainer, ImportSource.API, null);
                // As in runImport, the request settings replace the parsed settings only when
                // given.
                if (importSettings != null) {
                    resolvedMultiExportContainer.settings = importSettings;
                }
                mergedMultiExportContainers.add(resolvedMultiExportContainer);
            }
        }
        // The upload folder is removed before the warning, so a call that finds nothing to import
        // also uses up the id.
        if (mergedMultiExportContainers.isEmpty()) {
            DKUFileUtils.deleteDirectory(tmpDir);
            throw new MultiImportException(InfoMessage.Severity.WARNING, "Invalid import format", "No entity found to import");
        }
        // All files of one upload go to the service in a single call, in the order they were
        // listed.
        InfoMessage.InfoMessages infoMessages = multiExportedEntitiesService.importEntitiesByAPI(authCtx, mergedMultiExportContainers);
        // Deletion runs only after the import returns, so a successfully processed id cannot be
        // used again.
        DKUFileUtils.deleteDirectory(tmpDir);
        return infoMessages;
    }

    /**
     * Both paths are made canonical before comparing, so ".." segments and symbolic links are
     * resolved first. A path with no parent, such as a filesystem root, returns false.
     */
    private static boolean isDirectChildOf(File baseDir, File dir) throws IOException {
        File parent = dir.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(baseDir.getCanonicalFile());
    }

    /**
     * MultiExportContainer.matches chooses the parser; anything that does not match is treated as
     * a legacy export, and that parser's result is returned as is, including null.
     */
    private @Nullable MultiExportContainer processJsonObject(JsonObject jsonObject) throws IOException {
        if (MultiExportContainer.matches(jsonObject)) {
            return multiExportedEntitiesService.parseAndMigrateMultiExportContainer(jsonObject);
        }
        return multiExportedEntitiesService.parseAndMigrateLegacyExport(jsonObject);
    }


    /**
     * The permission check runs before the folder is created or written, so an unauthorised caller
     * leaves no files behind.
     */
    private void unzipImportUploadStream(AuthCtx authCtx, String importId, InputStream inputStream) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        File tmpDir = ApplicationConfigurator.getFile("tmp", "multi-import", importId);
        DKUFileUtils.unzipInputStream(tmpDir, inputStream);
    }
}
