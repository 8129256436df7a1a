/*
 * Refreshes webapp thumbnails in the background. A public entry point first gathers everything it
 * needs in one read transaction: whether graphics exports are enabled, whether the stored
 * thumbnail is older than the webapp's version tag, the webapp itself and the auth context to
 * capture as. It then checks that any backend is ready and claims a per-webapp slot in
 * currentScreenshots under that map's lock. A future thread runs a 1920x1080 PNG export through
 * WebAppsExportService and records the export job id in the slot. When the job finishes, the
 * thread stores the image as the thumbnail, cleans the export and frees the slot only if it still
 * owns it. The two entry points differ only in whether a running job is aborted and replaced or
 * left alone.
 */
package com.daltetra.dip.webapps.export;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.export.model.WebAppExport;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebAppScreenshotsService {
    @Autowired private WebAppsService webAppsService;
    @Autowired private ImageService imageService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected FutureService futureService;
    @Autowired private WebAppsExportService webAppsExportService;
    @Autowired private TransactionService transactionService;

    /**
     * jobId stays null from slot creation until the future thread learns its export job id. It is
     * also reset to null when a newer trigger takes the slot over. All reads and writes happen
     * while holding the currentScreenshots lock.
     */
    private static final class ScreenshotSlot {
        @Nullable String jobId;
    }
    /**
     * Keyed by createScreenshotKey, so there is at most one slot per webapp. The plain HashMap is
     * guarded by synchronizing on the map itself everywhere it is touched.
     */
    private final Map<String, ScreenshotSlot> currentScreenshots = new HashMap<>();
    
    /**
     * REPLACE_IF_JOB_RUNNING aborts a known running export and starts a new one in the same slot.
     * SKIP_IF_RUNNING returns as soon as any slot exists for the webapp.
     */
    private enum ScreenshotTriggerPolicy {
        REPLACE_IF_JOB_RUNNING,
        SKIP_IF_RUNNING
    }

    /**
     * Holds everything read inside the read transaction, so the trigger step can run after that
     * transaction has closed.
     */
    private static class PrefetchedScreenshotData {
        private final TaggableObjectsService.TaggableObjectRef objectRef;
        private final boolean thumbnailNeedsUpdate;
        private final WebApp webApp;
        private final AuthCtx screenshotAuthCtx;

        private PrefetchedScreenshotData(TaggableObjectsService.TaggableObjectRef objectRef,
                                         boolean thumbnailNeedsUpdate,
                                         WebApp webApp,
                                         AuthCtx screenshotAuthCtx) {
            this.objectRef = objectRef;
            this.thumbnailNeedsUpdate = thumbnailNeedsUpdate;
            this.webApp = webApp;
            this.screenshotAuthCtx = screenshotAuthCtx;
        }
    }

    public void startScreenshotCaptureIfNeeded(AuthCtx user, TaggableObjectsService.TaggableObjectRef objectRef) throws Exception {
        // The caller must not hold a transaction. prefetchScreenshotData opens its own read
        // transaction, and the abort and future launch in the trigger step run outside any
        // transaction.
        TransactionContext.assertNoAttachedTransaction();
        triggerScreenshotCaptureIfNeeded(
            prefetchScreenshotData(user, objectRef),
            ScreenshotTriggerPolicy.REPLACE_IF_JOB_RUNNING
        );
    }

    public void startScreenshotCaptureIfNotAlreadyRunning(AuthCtx user, TaggableObjectsService.TaggableObjectRef objectRef) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        triggerScreenshotCaptureIfNeeded(
            prefetchScreenshotData(user, objectRef),
            ScreenshotTriggerPolicy.SKIP_IF_RUNNING
        );
    }

    private PrefetchedScreenshotData prefetchScreenshotData(AuthCtx fallbackAuthCtx, TaggableObjectsService.TaggableObjectRef objectRef) throws IOException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // Returns null when graphics exports are disabled; triggerScreenshotCaptureIfNeeded
            // treats null as nothing to do.
            if (!generalSettingsDAO.getUnsafe().graphicsExportsEnabled) {
                return null;
            }

            long currentThumbnailLastModified = imageService.getCapturedObjectThumbnailLastModified(
                objectRef.projectKey,
                objectRef.type.name(),
                objectRef.id
            );
            WebApp webApp = webAppsService.getMandatoryUnsafe(objectRef.projectKey, objectRef.id);

            // A thumbnail needs updating when the webapp has no version tag, or was modified after
            // the thumbnail was captured. For example, a thumbnail at 1000 and a tag at 1500 give
            // true, while a tag at 900 or 1000 gives false.
            return new PrefetchedScreenshotData(
                objectRef,
                webApp.versionTag == null || webApp.versionTag.getLastModifiedOn() > currentThumbnailLastModified,
                webApp,
                resolveWebAppThumbnailAuthCtx(fallbackAuthCtx, webApp)
            );
        }
    }

    private void triggerScreenshotCaptureIfNeeded(PrefetchedScreenshotData prefetchedData,
                                                  ScreenshotTriggerPolicy policy) throws Exception {
        // Nothing starts when exports are off, the thumbnail is current, or the webapp's backend
        // is enabled but not ready.
        if (prefetchedData == null
                || !prefetchedData.thumbnailNeedsUpdate
                || !isScreenshotAllowed(prefetchedData.webApp)) {
            return;
        }

        TaggableObjectsService.TaggableObjectRef objectRef = prefetchedData.objectRef;
        String currentWebAppKey = createScreenshotKey(objectRef);
        String jobIdToAbort = null;
        ScreenshotSlot screenshotSlot;

        // if there is no job already running for this webapp, create a new job for the screenshot
        // if there is already a job running, abort it and start a new one (unless the policy says to skip)
        synchronized (currentScreenshots) {
            // There are four cases. An unknown key gets a fresh slot. An existing slot under
            // SKIP_IF_RUNNING returns. An existing slot with a null jobId also returns, even under
            // REPLACE, because its job id is not known yet and it cannot be aborted. Otherwise the
            // slot's job is aborted and the slot is reused.
            screenshotSlot = currentScreenshots.get(currentWebAppKey);
            if (screenshotSlot == null) {
                screenshotSlot = new ScreenshotSlot();
                currentScreenshots.put(currentWebAppKey, screenshotSlot);
            } else if (policy == ScreenshotTriggerPolicy.SKIP_IF_RUNNING || screenshotSlot.jobId == null) {
                return;
            } else {
                jobIdToAbort = screenshotSlot.jobId;
                // Once jobId is cleared, the old thread's finally block sees that its own job id
                // no longer matches, so it leaves the slot for the new thread.
                screenshotSlot.jobId = null; // release slot to the new job being started
            }
        }

        if (jobIdToAbort != null) {
            // The abort runs outside the lock so other triggers are not blocked on the future
            // service.
            futureService.abort(jobIdToAbort);
            logger.infoV("Abort existing build of screenshot for: %s", objectRef.id);
        }

        try {
            // The thread receives the same slot object it will later compare against the map, so
            // it can tell whether it still owns the entry.
            futureService.runFuture(
                new WebAppScreenshotFutureThread(prefetchedData.screenshotAuthCtx, objectRef, screenshotSlot),
                0,
                new TypeToken<FutureResponse<Void>>() {}
            );
        } catch (Exception e) {
            // If the future cannot be started, the slot is removed only while it is still mapped
            // and no thread has recorded a job id in it. This keeps a slot that a running thread
            // has claimed.
            synchronized (currentScreenshots) {
                if (currentScreenshots.get(currentWebAppKey) == screenshotSlot && screenshotSlot.jobId == null) {
                    currentScreenshots.remove(currentWebAppKey);
                }
            }
            throw e;
        }
    }

    /**
     * A webapp without a backend can always be captured. Otherwise the handler judges readiness
     * from the current backend state, and an IOException counts as not started.
     */
    private boolean isScreenshotAllowed(WebApp webApp) throws Exception {
        if (!webApp.params.isBackendEnabled()) {
            return true;
        }
        WebAppBackendInstance.BackendState backendState = webAppsService.getBackendState(webApp, false);
        try {
            return WebAppHandler.buildHandler(webApp).backendReady(backendState, 0);
        } catch (IOException e) {
            logger.infoV("Skipping screenshot generation for webapp %s because backend is not started", webApp.getFullId());
            return false;
        }
    }

    /**
     * For example, project "P" and webapp "abc" give "P_abc".
     */
    private String createScreenshotKey(TaggableObjectsService.TaggableObjectRef objectRef) {
        return objectRef.projectKey + "_" + objectRef.id;
    }

    /**
     * The identifier is the webapp's runAs value when it is not blank, otherwise the version tag's
     * last author. If that identifier matches the caller's user, the caller's context is reused.
     * Otherwise a new context is created with the caller's context added as its parent. A null
     * webapp, a blank identifier or a failed creation all fall back to the caller's context.
     */
    private AuthCtx resolveWebAppThumbnailAuthCtx(AuthCtx fallbackAuthCtx, WebApp webApp) {
        if (webApp != null) {
            String runAs = webApp.params != null ? webApp.params.runAs : null;
            String authCtxIdentifier = StringUtils.defaultIfBlank(runAs,
                    webApp.versionTag != null ? webApp.versionTag.getLastAuthor() : null);
            if (StringUtils.isNotBlank(authCtxIdentifier)) {
                if (StringUtils.equals(authCtxIdentifier, fallbackAuthCtx.getAssociatedDSSUser())) {
                    return fallbackAuthCtx;
                }
                AuthCtx runAsAuthCtx = authCtxCreationService.createOrNull(authCtxIdentifier);
                if (runAsAuthCtx != null) {
                    runAsAuthCtx.addParent(fallbackAuthCtx);
                    return runAsAuthCtx;
                }
            }
        }
        return fallbackAuthCtx;
    }

    /**
     * Background job for one webapp. It owns the slot it was given until another trigger clears or
     * overwrites that slot's jobId.
     */
    private class WebAppScreenshotFutureThread extends SimpleFutureThread<Void> {
        private final TaggableObjectsService.TaggableObjectRef webAppRef;
        private final ScreenshotSlot screenshotSlot;

        private WebAppScreenshotFutureThread(AuthCtx user, TaggableObjectsService.TaggableObjectRef webAppRef, ScreenshotSlot screenshotSlot) {
            super(user);
            this.webAppRef = webAppRef;
            this.screenshotSlot = screenshotSlot;
        }

        @Override
        protected Void compute() throws Exception {
            String currentWebAppKey = createScreenshotKey(webAppRef);
            String myJobId = null;
            WebAppExport export = null;
            try {
                // The size is fixed at 1920x1080 PNG on a custom paper size, independent of any
                // user export settings.
                ExportFormat exportFormat = new ExportFormat();
                exportFormat.paperSize = ExportFormat.PaperSize.CUSTOM;
                exportFormat.fileType = ExportFormat.FileType.PNG;
                exportFormat.height = 1080;
                exportFormat.width = 1920;
                export = new WebAppExport(webAppRef.projectKey, webAppRef.id, exportFormat);
                // The export starts as its own future under this thread's owner. Its job id is
                // what lets a later REPLACE trigger abort it.
                FutureResponse<ExportResult> exportResponse = webAppsExportService.export(owner, export);
                myJobId = exportResponse.jobId;
                synchronized (currentScreenshots) {
                    // Written under the lock so triggerScreenshotCaptureIfNeeded sees either null
                    // or this job's id, never a torn state.
                    screenshotSlot.jobId = myJobId; // A screenshot for this slot is being created
                }
                // An aborted response, or one without a result, leaves the existing thumbnail
                // untouched.
                exportResponse = futureService.waitForFinalResponse(exportResponse);
                if (!exportResponse.aborted && exportResponse.hasResult) {
                    imageService.setCapturedThumbnail_NT(
                        webAppRef.projectKey,
                        "WEB_APP",
                        webAppRef.id,
                        Files.readAllBytes(exportResponse.result.exportFile.toPath()),
                        null,
                        128);
                    logger.infoV("Thumbnail generated for webapp: %s", webAppRef.id);
                }
            } catch (Exception e) {
                // Errors are logged rather than rethrown, so compute still returns null and the
                // finally block always runs.
                logger.error("Error occurred during generation of webapp thumbnail", e);
            } finally {
                // The export is cleaned whether or not the thumbnail was stored, but only once the
                // export object was built.
                if (export != null) {
                    try {
                        webAppsExportService.clean(webAppRef.projectKey, export.exportId);
                    } catch (IOException e) {
                        logger.error("Error occurred while cleaning webapp thumbnail export", e);
                    }
                }
                synchronized (currentScreenshots) {
                    // The slot is removed only when it is still mapped and this thread's job id
                    // matches the slot's, or neither was ever set. For example, if a REPLACE
                    // trigger cleared the slot's jobId while this thread held "j1", the ids differ
                    // and the slot stays for the newer job.
                    if (currentScreenshots.get(currentWebAppKey) == screenshotSlot
                            && ((myJobId != null && myJobId.equals(screenshotSlot.jobId))
                            || (myJobId == null && screenshotSlot.jobId == null))) {
                        // If the current screenshot slot belongs to this job, then remove it
                        currentScreenshots.remove(currentWebAppKey);
                    }
                }
            }
            return null;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "generate_webapp_screenshot";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(webAppRef.projectKey, webAppRef.id, "", WebApp.class.getSimpleName()));
            return fp;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(WebAppScreenshotsService.class);
}
