/*
 * Serves admin endpoints that clear the model cache, report its details, import zipped models,
 * delete one model and export one as a zip, all through ModelCacheService. Every handler first
 * checks inside a short read transaction that the caller is an administrator, and that transaction
 * is closed before any cache work starts. Clear, details and import keep the caller's AuthCtx,
 * hand the work to futureService.runFuture as a SimpleFutureThread and return a FutureResponse at
 * once. Delete and export call the service on the request thread. Import unzips the uploads on the
 * request thread into temporary folders, which the background task then imports and closes one by
 * one.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AdminModelCacheController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ModelCacheService modelCacheService;

    @Autowired
    private FutureService futureService;

    @AuditedCall({"msgType", "admin-clear-model-cache"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/model-cache", method = RequestMethod.DELETE)
    public FutureResponse<Void> clearCache(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;

        // The read transaction only spans the user lookup and the admin check; the AuthCtx taken
        // here is passed to the background task so the cache work runs for this caller after the
        // transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        // The anonymous TypeToken keeps the full generic type FutureResponse<Void>, which a class
        // literal would lose to erasure.
        return futureService.runFuture(
            new SimpleFutureThread<Void>(authCtx) {
                @Override
                protected Void compute() throws Exception {
                    modelCacheService.clear();
                    return null;
                }

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("clear-model-cache", "Clear model cache");
                }
            },
            0L,
            new TypeToken<FutureResponse<Void>>() {}
        );
    }

    @AuditedCall({"msgType", "admin-model-cache-get-details"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/model-cache-details", produces = "application/json", method = RequestMethod.GET)
    public FutureResponse<ModelCacheService.ModelCacheDetails> getModelCacheDetails(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        return futureService.runFuture(
            new SimpleFutureThread<ModelCacheService.ModelCacheDetails>(authCtx, "model-cache-details") {
                @Override
                protected ModelCacheService.ModelCacheDetails compute() throws Exception {
                    return modelCacheService.getCacheDetails();
                }

                @Override
                public FuturePayload getPayload() {
                    // Unlike clearCache, no payload is given for this future.
                    return null;
                }
            },
            0L,
            new TypeToken<FutureResponse<ModelCacheService.ModelCacheDetails>>() {}
        );
    }


    @AuditedCall({"msgType", "admin-import-model-cache"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/model-cache", produces = "application/json", method = RequestMethod.POST)
    public FutureResponse<ModelCacheService.ModelImportResult> importModel(
            HttpServletRequest req,
            @RequestParam List<MultipartFile> files
    ) throws Exception {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        // One result object is shared by every archive: importModel receives it on each call and
        // adds to it, and the future returns it once all folders are processed.
        ModelCacheService.ModelImportResult importResult = new ModelCacheService.ModelImportResult();
        List<AutoDelete> modelsToImport = new ArrayList<>();
        for (MultipartFile modelArchive : files) {
            try (InputStream modelArchiveInputStream = modelArchive.getInputStream()) {
                // Each upload gets its own fresh temporary folder under the model-import prefix
                // with a generated suffix, so archives in one request are extracted into separate
                // places.
                AutoDelete extractedDir = DSSTempUtils.getTempFolder("model-import", SecretKeyGenerator.generate(16));
                // The folder is recorded before unzipping so that a failed or partial extraction
                // is still cleaned up by the catch below.
                modelsToImport.add(extractedDir);
                logger.info("Extracting archive to: " + extractedDir.getAbsolutePath());
                DKUFileUtils.unzipInputStream(extractedDir, modelArchiveInputStream);
            } catch (Exception e) {
                logger.error("Failed during model extraction", e);
                // On any failure, every folder created so far is closed and the error is rethrown,
                // so no import future is started; this includes folders from archives that
                // extracted fine. An empty files list skips the loop, and the future then returns
                // an empty result.
                modelsToImport.forEach(AutoDelete::close);
                throw e;
            }
        }

        return futureService.runFuture(
            new SimpleFutureThread<ModelCacheService.ModelImportResult>(authCtx) {
                @Override
                protected ModelCacheService.ModelImportResult compute() {
                    for (AutoDelete modelToImport : modelsToImport) {
                        modelCacheService.importModel(authCtx, modelToImport, importResult);
                        // Each folder is closed as soon as its own import returns, not at the end
                        // of the loop.
                        modelToImport.close();
                    }
                    return importResult;
                }

                @Override
                public FuturePayload getPayload() {
                    return null;
                }
            },
            0L,
            new TypeToken<FutureResponse<ModelCacheService.ModelImportResult>>() {}
        );
    }

    @AuditedCall({"msgType", "admin-model-cache-delete-model"})
    @ResponseBody
    @RequestMapping(value = "/api/admin/model-cache/delete-model", produces = "application/json", method = RequestMethod.GET)
    public void deleteModel(HttpServletRequest req, @RequestParam String modelKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        ModelCacheService.ModelStorageDefinition modelDefinition = new ModelCacheService.ModelStorageDefinition(modelKey);

        modelCacheService.deleteModel(modelDefinition);
    }

    @AuditedCall({"msgType", "admin-model-cache-export-model"})
    @RequestMapping(value = "/api/admin/model-cache/export", method = RequestMethod.GET)
    public void exportModel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF admin check, as the profile download in AdminProfilingController
            // does.
            authService.failIfNotAdminNoXSRF(req);
        }

        ModelCacheService.ModelStorageDefinition modelDefinition = new ModelCacheService.ModelStorageDefinition(modelKey);

        // A model that is not downloaded gives a 404 with a plain-text message and no zip.
        if (!modelCacheService.modelIsDownloaded(modelDefinition)) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // The message echoes the request parameter, so it must not be rendered as HTML
            resp.setContentType("text/plain");
            resp.getWriter().write("Model '" + modelKey + "' not found.");
            return;
        }

        resp.setContentType("application/zip");
        // The download name is the model's folder name plus .zip; a folder named m1 gives m1.zip.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + modelDefinition.getFolderName() + ".zip\"");
        // Type, header and status are set before the body is written, since a servlet response
        // cannot change them once output is committed.
        resp.setStatus(HttpServletResponse.SC_OK);

        // The zip is written through a buffer straight into the response stream.
        modelCacheService.zipModelToStream(modelDefinition, new BufferedOutputStream(resp.getOutputStream()));
    }

}
