/*
 * Keeps dashboard thumbnails current by running background screenshot jobs. Insight changes
 * arriving on the pub/sub bus and the public start methods both go through
 * prefetchScreenshotDatas, which reads each dashboard and picks a capture user inside a read
 * transaction, and then through triggerScreenshotCaptureIfNeeded, which schedules a
 * DashboardScreenshotFutureThread. Each thread asks the dashboard export service for a 1920x1080
 * PNG export, waits for it and stores that image, or the first part of a zipped export, as the
 * thumbnail. The currentScreenshots map is keyed by project and dashboard id and guarded by its
 * own monitor. Triggers and running threads share it, so a newer request can abort the older
 * export for the same dashboard, and only the latest job removes the entry when it ends.
 */
package com.daltetra.dip.dashboards.export;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ShortTaskExecutor;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardsScreenshotsService {
    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    protected GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    protected FutureService futureService;

    @Autowired
    protected DashboardsExportService dashboardsExportService;

    /**
     * Opens the read transactions around the dashboard and user lookups.
     */
    @Autowired
    private TransactionService transactionService;

    // Active job tracker for dashboards
    private final Map<String, ScreenshotSlot> currentScreenshots = new HashMap<>();

    private static final DKULogger logger = DKULogger.getLogger(DashboardsScreenshotsService.class);

    /**
     * Runs once after injection. The handler only filters events and hands the work to
     * ShortTaskExecutor, so the publisher never waits on database reads or job scheduling.
     */
    @PostConstruct
    private void subscribeToInsightChanges() {
        pubSub.subscribe("object-change", e -> {
            // The cast assumes every message on the object-change channel is a
            // TaggableObjectChangedEvent; any other type would throw a ClassCastException inside
            // the handler.
            TaggableObjectChangedEvent event = (TaggableObjectChangedEvent) e;
            if (event.objectType == ITaggingService.TaggableType.INSIGHT && shouldRefreshDashboardThumbnails(event.action)) {
                ShortTaskExecutor.submit(() -> {
                    refreshDashboardThumbnailsForInsight(event.projectKey, event.objectId, event.getUserLogin());
                    return null;
                });
            }
        });
    }

    /**
     * True for the five insight actions listed; every other action reaches the default branch and
     * leaves thumbnails alone.
     */
    private boolean shouldRefreshDashboardThumbnails(TaggableObjectChangedEvent.ActionType action) {
        switch (action) {
            case INSIGHT_EDIT:
            case INSIGHT_DELETE:
            case INSIGHT_RENAME:
            case INSIGHT_LISTED:
            case INSIGHT_UNLISTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Finds the dashboards that display the changed insight and forces a new capture for each one.
     * Errors are logged and swallowed because this runs as a background task with no caller to
     * report to.
     */
    private void refreshDashboardThumbnailsForInsight(String projectKey, String insightId, String userIdentifier) {
        try {
            @Nullable AuthCtx user;
            Set<TaggableObjectsService.TaggableObjectRef> dashboardRefs;
            // read from database
            try (Transaction ignored = transactionService.beginRead()) {
                // May be null when the login cannot be turned into a context; the dashboard owner
                // can still be used later as the capture user.
                user = authCtxCreationService.createOrNull(userIdentifier);
                dashboardRefs = dashboardsService.findDashboardsDisplayingInsight(projectKey, insightId).stream().map(Dashboard::getRef).collect(Collectors.toSet());
            }
            logger.infoV("Refresh thumbnails for %s dashboard(s) after insight change: %s.%s", dashboardRefs.size(), projectKey, insightId);
            // Called after the read transaction has closed. startScreenshotCaptures forces the
            // update flag, so the timestamp comparison in prefetchScreenshotData is bypassed and
            // every found dashboard is recaptured.
            startScreenshotCaptures(user, dashboardRefs);
        } catch (Exception e) {
            logger.error("Error occurred while refreshing dashboard thumbnails after insight change", e);
        }
    }

    /**
     * Captures only dashboards whose stored thumbnail is older than the dashboard's last
     * modification, replacing any export already registered for the same dashboard.
     */
    public void startScreenshotCapturesIfNeeded(AuthCtx user, Set<TaggableObjectsService.TaggableObjectRef> objectRefs) throws Exception {
        for (PrefetchedScreenshotData prefetchedData : prefetchScreenshotDatas(user, objectRefs)) {
            triggerScreenshotCaptureIfNeeded(prefetchedData, ScreenshotTriggerPolicy.REPLACE_IF_JOB_RUNNING);
        }
    }

    /**
     * Rebuilds each PrefetchedScreenshotData with thumbnailNeedsUpdate set to true, so capture
     * happens regardless of timestamps. A null user is allowed, and the dashboard owner is then
     * used when a context can be created for it.
     */
    public void startScreenshotCaptures(@Nullable AuthCtx user, Set<TaggableObjectsService.TaggableObjectRef> objectRefs) throws Exception {
        for (PrefetchedScreenshotData prefetchedData : prefetchScreenshotDatas(user, objectRefs)) {
            triggerScreenshotCaptureIfNeeded(
                    new PrefetchedScreenshotData(prefetchedData.objectRef, true, prefetchedData.screenshotAuthCtx),
                    ScreenshotTriggerPolicy.REPLACE_IF_JOB_RUNNING
            );
        }
    }

    public void startScreenshotCaptureIfNeeded(AuthCtx user, TaggableObjectsService.TaggableObjectRef objectRef)
            throws Exception {
        startScreenshotCapturesIfNeeded(user, Set.of(objectRef));
    }

    /**
     * Like startScreenshotCaptureIfNeeded, but once a slot exists for the dashboard nothing new is
     * scheduled and the running job is left alone.
     */
    public void startScreenshotCaptureIfNotAlreadyRunning(AuthCtx user, TaggableObjectsService.TaggableObjectRef objectRef)
            throws Exception {
        for (PrefetchedScreenshotData prefetchedData : prefetchScreenshotDatas(user, Set.of(objectRef))) {
            triggerScreenshotCaptureIfNeeded(prefetchedData, ScreenshotTriggerPolicy.SKIP_IF_RUNNING);
        }
    }

    /**
     * Returns an empty list without opening a transaction when the set is empty, and also when
     * graphics exports are disabled in the general settings. Otherwise it returns one entry per
     * ref, minus refs for which no capture user can be resolved.
     */
    private List<PrefetchedScreenshotData> prefetchScreenshotDatas(@Nullable AuthCtx fallbackAuthCtx, Set<TaggableObjectsService.TaggableObjectRef> objectRefs)
            throws IOException {
        if (objectRefs.isEmpty()) {
            return List.of();
        }

        List<PrefetchedScreenshotData> prefetchedData = new ArrayList<>();
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            if (!generalSettingsDAO.getUnsafe().graphicsExportsEnabled) {
                return List.of();
            }

            for (TaggableObjectsService.TaggableObjectRef objectRef : objectRefs) {
                PrefetchedScreenshotData data = prefetchScreenshotData(fallbackAuthCtx, objectRef);
                if (data != null) {
                    prefetchedData.add(data);
                }
            }
        }
        return prefetchedData;
    }

    @Nullable
    private PrefetchedScreenshotData prefetchScreenshotData(@Nullable AuthCtx fallbackAuthCtx, TaggableObjectsService.TaggableObjectRef objectRef)
            throws IOException {
        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(objectRef.projectKey, objectRef.id);
        long currentThumbnailLastModified =
                imageService.getCapturedObjectThumbnailLastModified(objectRef.projectKey, objectRef.type.name(), objectRef.id);
        AuthCtx screenshotAuthCtx = resolveDashboardThumbnailAuthCtx(fallbackAuthCtx, dashboard);
        if (screenshotAuthCtx == null) {
            logger.warn("Cannot generate thumbnail for dashboard because no user is available: " + objectRef.projectKey + "." + objectRef.id);
            return null;
        }
        // Needs an update when the dashboard has no version tag or was modified after the stored
        // thumbnail. A dashboard modified at 2000 against a thumbnail stamped 1500 gives true;
        // against 2500 it gives false, and equal stamps also give false.
        return new PrefetchedScreenshotData(
                objectRef,
                dashboard.versionTag == null || dashboard.versionTag.getLastModifiedOn() > currentThumbnailLastModified,
                screenshotAuthCtx
        );
    }

    /**
     * Returns early for up-to-date thumbnails. Slot inspection and replacement happen under the
     * lock, while aborting and scheduling happen outside it.
     */
    private void triggerScreenshotCaptureIfNeeded(PrefetchedScreenshotData prefetchedData, ScreenshotTriggerPolicy policy) throws Exception {
        if (!prefetchedData.thumbnailNeedsUpdate) {
            // thumbnail is up-to-date
            return;
        }
        TaggableObjectsService.TaggableObjectRef objectRef = prefetchedData.objectRef;
        String currentDashboardKey = createScreenshotKey(objectRef);
        ScreenshotSlot screenshotSlot;
        String jobIdToAbort = null;

        // Inspect current job
        synchronized (currentScreenshots) {
            screenshotSlot = currentScreenshots.get(currentDashboardKey);
            // With no slot, an empty one is registered before the lock is released, so concurrent
            // triggers for the same dashboard already see a job in progress.
            if (screenshotSlot == null) {
                screenshotSlot = new ScreenshotSlot();
                currentScreenshots.put(currentDashboardKey, screenshotSlot);
            } else if (policy == ScreenshotTriggerPolicy.SKIP_IF_RUNNING || screenshotSlot.jobId == null) {
                return;
            } else {
                // Abort job for same dashboard and schedule new job
                jobIdToAbort = screenshotSlot.jobId;
                // Clearing the id under the lock means the old thread's finally block no longer
                // matches its own id. It therefore leaves the slot in the map, and the new thread
                // reuses it.
                screenshotSlot.jobId = null;
            }
        }

        // Abort outdated job
        if (jobIdToAbort != null) {
            // The abort call is made after the lock is released, so the monitor is not held while
            // calling the future service.
            futureService.abort(jobIdToAbort);
            logger.infoV("Abort existing build of screenshot for: %s", objectRef.id);
        }

        try {
            // The new thread shares the slot object and fills in its export job id once the export
            // has started.
            futureService.runFuture(new DashboardScreenshotFutureThread(prefetchedData.screenshotAuthCtx, objectRef, screenshotSlot),
                    0,
                    new TypeToken<FutureResponse<Void>>() {});
        } catch (Exception e) {
            // If scheduling fails, the slot is dropped only when it is still the mapped one and no
            // export id has been recorded, so a later trigger can create a fresh slot. The
            // exception is then rethrown to the caller.
            synchronized (currentScreenshots) {
                if (currentScreenshots.get(currentDashboardKey) == screenshotSlot && screenshotSlot.jobId == null) {
                    currentScreenshots.remove(currentDashboardKey);
                }
            }
            throw e;
        }
    }

    private String createScreenshotKey(TaggableObjectsService.TaggableObjectRef objectRef) {
        // For project PROJ and dashboard id abc the key is PROJ_abc.
        return objectRef.projectKey + "_" + objectRef.id;
    }

    @Nullable
    private AuthCtx resolveDashboardThumbnailAuthCtx(@Nullable AuthCtx fallbackAuthCtx, Dashboard dashboard) {
        if (dashboard == null || StringUtils.isBlank(dashboard.owner)) {
            return fallbackAuthCtx;
        }
        if (fallbackAuthCtx != null && StringUtils.equals(dashboard.owner, fallbackAuthCtx.getAssociatedDSSUser())) {
            return fallbackAuthCtx;
        }

        AuthCtx ownerAuthCtx = authCtxCreationService.createOrNull(dashboard.owner);
        if (ownerAuthCtx == null) {
            return fallbackAuthCtx;
        }
        if (fallbackAuthCtx != null) {
            ownerAuthCtx.addParent(fallbackAuthCtx);
        }
        return ownerAuthCtx;
    }

    /**
     * REPLACE_IF_JOB_RUNNING aborts the registered export and schedules a new one; SKIP_IF_RUNNING
     * leaves any existing slot in place.
     */
    private enum ScreenshotTriggerPolicy {
        REPLACE_IF_JOB_RUNNING,
        SKIP_IF_RUNNING
    }

    /**
     * Mutable holder shared by a trigger and its thread. jobId is null from scheduling until the
     * export has started, and again after a replacement has taken it; every read and write of it
     * happens while holding currentScreenshots.
     */
    private static final class ScreenshotSlot {
        @Nullable
        String jobId;
    }

    /**
     * Result of the read phase, carried out of the transaction so the trigger step works only on
     * these values.
     */
    private static class PrefetchedScreenshotData {
        private final TaggableObjectsService.TaggableObjectRef objectRef;
        private final boolean thumbnailNeedsUpdate;
        private final AuthCtx screenshotAuthCtx;

        private PrefetchedScreenshotData(TaggableObjectsService.TaggableObjectRef objectRef, boolean thumbnailNeedsUpdate, AuthCtx screenshotAuthCtx) {
            this.objectRef = objectRef;
            this.thumbnailNeedsUpdate = thumbnailNeedsUpdate;
            this.screenshotAuthCtx = screenshotAuthCtx;
        }
    }

    /**
     * Background job performing one capture, running under the context passed to the base class by
     * its constructor.
     */
    private class DashboardScreenshotFutureThread extends SimpleFutureThread<Void> {
        private final TaggableObjectsService.TaggableObjectRef dashboardRef;
        private final ScreenshotSlot screenshotSlot;

        public DashboardScreenshotFutureThread(AuthCtx user, TaggableObjectsService.TaggableObjectRef dashboardRef, ScreenshotSlot screenshotSlot) {
            super(user);
            this.dashboardRef = dashboardRef;
            this.screenshotSlot = screenshotSlot;
        }

        @Override
        public FuturePayload getPayload() {
            // Describes the job to the future service as a generate_dashboard_screenshot action
            // targeting this dashboard.
            FuturePayload fp = new FuturePayload();
            fp.action = "generate_dashboard_screenshot";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(dashboardRef.projectKey, dashboardRef.id, "", "Dashboard"));
            return fp;
        }

        /**
         * Any exception is logged, not thrown, so the job always completes with null. The finally
         * block cleans up the export and removes the slot only if it still belongs to this job.
         */
        @Override
        protected Void compute() throws Exception {
            String currentDashboardKey = createScreenshotKey(dashboardRef);
            String myJobId = null;
            DashboardExport export = null;
            try {
                // Ratio 16:9
                ExportFormat exportFormat = new ExportFormat();
                exportFormat.paperSize = ExportFormat.PaperSize.CUSTOM;
                exportFormat.fileType = ExportFormat.FileType.PNG;
                exportFormat.height = 1080;
                exportFormat.width  = 1920;
                // A single target for this dashboard, using the 16:9 PNG format built above.
                DashboardExport.Target target = new DashboardExport.Target(dashboardRef.id, 0, exportFormat);

                export = new DashboardExport(dashboardRef.projectKey, target);

                // N.B. This is a future that generates a future: export
                FutureResponse<ExportResult> exportFut = dashboardsExportService.export(owner, export);

                // Recording the export id lets a replacing trigger abort this export. It is
                // written under the lock because triggers read it there.
                myJobId = exportFut.jobId;

                // Register the job for eventual cancellation.
                synchronized (currentScreenshots) {
                    screenshotSlot.jobId = myJobId;
                }

                // Wait for screenshot to be exported
                exportFut = futureService.waitForFinalResponse(exportFut);

                // An aborted export, or one without a result, stores nothing and falls through to
                // cleanup.
                if (!exportFut.aborted && exportFut.hasResult) {
                    ExportResult res = exportFut.result;
                    File exportedFile = res.exportFile;

                    // A zip is unpacked into a temporary folder that the try-with-resources block
                    // closes when it ends.
                    if (exportedFile.getName().endsWith(".zip")) {
                        // The result can be a zip file built from multiple parts of the exported dashboard
                        try (AutoDelete tempFolder = DSSTempUtils.getTempFolder(dashboardRef.projectKey + "_screenshots_" + dashboardRef.id)) {
                            ZipUnzipDir.extractFolder(exportedFile, tempFolder);

                            // We must find the first part, whose name ends with _Part-1.png
                            String[] part1found = tempFolder.list((dir, name) -> name.endsWith("_Part-1.png"));

                            // Only the first matching name is used. File.list returns null when
                            // the folder cannot be listed, and that case is handled the same as
                            // finding no match.
                            if (part1found != null && part1found.length > 0) {
                                // The image bytes are stored as the DASHBOARD thumbnail with the
                                // same arguments used on the direct PNG path.
                                imageService.setCapturedThumbnail_NT(dashboardRef.projectKey, "DASHBOARD", dashboardRef.id,
                                        Files.readAllBytes(Paths.get(tempFolder.getPath(), part1found[0])), null, 128);
                                logger.infoV("Thumbnail generated for dashboard: %s", dashboardRef.id);
                            } else {
                                logger.error("Cannot find screenshot part1, thumbnail will be unavailable/outdated");
                            }
                        }
                    } else {
                        // We got a PNG file directly
                        imageService.setCapturedThumbnail_NT(dashboardRef.projectKey, "DASHBOARD", dashboardRef.id,
                                Files.readAllBytes(exportedFile.toPath()), null, 128);
                        logger.infoV("Thumbnail generated for dashboard: %s", dashboardRef.id);
                    }
                }
            } catch (Exception e) {
                logger.error("Error occurred during generation of thumbnail", e);
            } finally {
                // export is set once constructed, even if the export call then failed, so cleanup
                // runs for every attempt past that point. A cleanup failure is logged and does not
                // prevent the slot removal below.
                if (export != null) {
                    try {
                        dashboardsExportService.clean(dashboardRef.projectKey, export.exportId);
                    } catch (IOException e) {
                        logger.error("Error occurred while cleaning dashboard thumbnail export", e);
                    }
                }
                synchronized (currentScreenshots) {
                    // Remove ourself only if we are the latest job
                    if (currentScreenshots.get(currentDashboardKey) == screenshotSlot && ((myJobId != null && myJobId.equals(screenshotSlot.jobId)) || (myJobId == null && screenshotSlot.jobId == null))) {
                        currentScreenshots.remove(currentDashboardKey);
                    }
                }
            }
            return null;
        }
    }
}
