/*
 * Imports exported entities, either from a single JSON body or from a zip uploaded in two steps.
 * For a zip, the client first calls the upload endpoint. That call extracts the archive into
 * tmp/multi-import/<importId> and returns the generated id. The client then calls run-id with that
 * id, which parses every top-level .json file there, imports them together and deletes the
 * directory. Both paths send each JSON object through processJsonObject and then through
 * TemplateUtils.replaceTemplatedIds. They optionally swap in the request's import settings before
 * handing a list of containers to IAdminMultiExportedEntitiesService.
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

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminMultiExportedEntitiesService multiExportedEntitiesService;

    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    /**
     * If parsing the body yields null, the handler returns a warning message rather than an error,
     * so the client gets a normal response with nothing imported.
     */
    @AuditedCall({"msgType", "admin-multi-import-run"})
    @RequestMapping(value = "/api/admin/multi-import/import", method = RequestMethod.POST)
    @GovernAction(ActionType.MULTI_IMPORT)
    @ResponseBody
    public InfoMessage.InfoMessages runImport(HttpServletRequest req, @RequestParam("entity") JsonObject jsonObject,
                                  @RequestParam(name = "settings", required = false) MultiImportSettings importSettings) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        MultiExportContainer multiExportContainer = processJsonObject(jsonObject);
        if (multiExportContainer == null) {
            InfoMessage.InfoMessages msg = new InfoMessage.InfoMessages();
            msg.addMessage(InfoMessage.warning("No entity found for import"));
            return msg;
        }
        // Templated ids are resolved, with ImportSource.API and a null third argument, before
        // settings are applied. Settings given in the request therefore replace whatever the
        // parsed container carried, and the parsed settings stay when none are given.
        MultiExportContainer resolved = TemplateUtils.replaceTemplatedIds(multiExportContainer, ImportSource.API, null);
        if (importSettings != null) {
            resolved.settings = importSettings;
        }
        // The single container is wrapped in a one-element list because the service takes a batch.
        // processZip uses the same call with one entry per usable file.
        return multiExportedEntitiesService.importEntitiesByAPI(authCtx, List.of(resolved));
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/multi-import/upload", method = RequestMethod.POST)
    @ResponseBody
    public Id uploadZip(HttpServletRequest req, @RequestParam("file") MultipartFile filePart) throws IOException, UnauthorizedException {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The import id is generated here rather than taken from the client, and it names the
            // extraction directory. The client must pass it back to run-id to trigger the import.
            String importId = SecretKeyGenerator.generate(16);
            try (InputStream inputStream = filePart.getInputStream()) {
                // The permission check inside unzipImportUploadStream runs before anything is
                // written. A caller who fails checkIsGovernArchitect gets UnauthorizedException,
                // which the catch below audits and rethrows.
                unzipImportUploadStream(authCtx, importId, inputStream);
            }
            auditTrailService.generic("multi-import-upload")
                    .with("importId", importId)
                    .emit();
            return new Id(importId);
        } catch (Exception e) {
            auditTrailService.failure("multi-import-upload", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/multi-import/run-id", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages processZip(HttpServletRequest req,
                                   @RequestParam("importId") String importId,
                                   @RequestParam(name = "settings", required = false) MultiImportSettings importSettings) throws IOException, MultiImportException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // A blank id, or one rejected by resolveImportDir, leaves tmpDir null and falls through to
        // the IOException at the end. That is the same error as for a directory that does not
        // exist.
        File tmpDir = StringUtils.isNotBlank(importId) ? resolveImportDir(importId) : null;
        if (tmpDir != null && tmpDir.exists() && tmpDir.isDirectory()) {
            // If the directory listing fails, requireNonNull in the loop throws
            // NullPointerException. listFiles gives no fixed order, so containers are merged in
            // whatever order it returns.
            List<MultiExportContainer> mergedMultiExportContainers = new ArrayList<>();
            // List all json files in the directory
            for (File file : Objects.requireNonNull(tmpDir.listFiles((dir, name) -> name.endsWith(".json")))) {
                JsonObject jsonObject = JSON.parseFile(file, JsonObject.class);
                MultiExportContainer multiExportContainer = processJsonObject(jsonObject);
                // Files whose parse yields null are skipped without a message. A directory with no
                // usable file still calls the import, with an empty list.
                if (multiExportContainer != null) {
                    MultiExportContainer resolvedMultiExportContainer = TemplateUtils.replaceTemplatedIds(multiExportContainer, ImportSource.API, null);
                    // As in runImport, the request settings replace the parsed settings only when
                    // given.
                    if (importSettings != null) {
                        resolvedMultiExportContainer.settings = importSettings;
                    }
                    mergedMultiExportContainers.add(resolvedMultiExportContainer);
                }
            }
            InfoMessage.InfoMessages infoMessages = multiExportedEntitiesService.importEntitiesByAPI(authCtx, mergedMultiExportContainers);
            // The directory is removed only after the import returns. If importEntitiesByAPI
            // throws, this line is skipped and the extracted files stay on disk.
            DKUFileUtils.deleteDirectory(tmpDir);
            return infoMessages;
        }
        throw new IOException("Can't find import id " + importId);
    }

    /**
     * Both paths are made canonical so that "..", "." and symbolic links are resolved before the
     * comparison, and the result must lie strictly below the base. For example, "abc" gives
     * tmp/multi-import/abc and is returned. ".." resolves to tmp and fails startsWith, and "."
     * resolves to the base itself and fails the equals test. Path.startsWith compares whole name
     * elements, so a sibling such as multi-import2 does not count as inside.
     */
    private static @Nullable File resolveImportDir(String importId) throws IOException {
        File baseDir = ApplicationConfigurator.getFile(new String[]{"tmp", "multi-import"}).getCanonicalFile();
        File importDir = ApplicationConfigurator.getFile(new String[]{"tmp", "multi-import", importId}).getCanonicalFile();
        if (importDir.equals(baseDir) || !importDir.toPath().startsWith(baseDir.toPath())) {
            return null;
        }
        return importDir;
    }

    /**
     * MultiExportContainer.matches decides the format: a match is parsed as a current container,
     * and anything else as a legacy export. The result is nullable, and both callers skip null.
     */
    private @Nullable MultiExportContainer processJsonObject(JsonObject jsonObject) throws IOException {
        MultiExportContainer multiExportContainer;
        if (MultiExportContainer.matches(jsonObject)) {
            multiExportContainer = multiExportedEntitiesService.parseAndMigrateMultiExportContainer(jsonObject);
        } else {
            multiExportContainer = multiExportedEntitiesService.parseAndMigrateLegacyExport(jsonObject);
        }
        return multiExportContainer;
    }

    /**
     * The directory here is not canonicalised, because the only caller is uploadZip and it always
     * passes the server-generated id.
     */
    private void unzipImportUploadStream(AuthCtx authCtx, String importId, InputStream inputStream) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        File tmpDir = ApplicationConfigurator.getFile(new String[]{"tmp", "multi-import", importId});
        DKUFileUtils.unzipInputStream(tmpDir, inputStream);
    }
}
