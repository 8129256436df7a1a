/*
 * Validates dashboard export requests, enriches them and runs them as background export futures on
 * top of BaseExportService. Each request's targets are checked for read permission. Each dashboard
 * is then loaded and its slide index and format are range-checked, which yields a
 * DashboardEnrichedExport that carries a per-dashboard URL. While the export script runs, an
 * access context keyed by project and export id records the owner, a hash of the internal API key
 * and the target dashboard ids, so hasExportScopedProjectAccess can admit requests made with that
 * key. The context is removed once the script ends, whether it succeeds or throws.
 */
package com.daltetra.dip.dashboards.export;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.execution.DashboardEnrichedExport;
import com.daltetra.dip.dashboards.export.execution.DashboardExportPostProcessor;
import com.daltetra.dip.dashboards.export.execution.DashboardExportScriptRunner;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardsExportService extends BaseExportService<DashboardExport, ExportFormat, DashboardEnrichedExport> {

    /**
     * Shared by every export thread that this service starts, so it must stay a concurrent map.
     * Entries live only while an export script runs, and a second export with the same project and
     * export id overwrites the first entry.
     */
    private final Map<String, ExportAccessContext> exportAccessContexts = new ConcurrentHashMap<>();

    /**
     * Pairs a trigger fire with a JSON object of variables; the no-argument constructor leaves
     * both fields null.
     */
    public static class ScenarioContext {
        public TriggerFire trigger;
        public JsonObject variables;

        public ScenarioContext() {

        }

        public ScenarioContext(TriggerFire trigger, JsonObject variables) {
            this.trigger = trigger;
            this.variables = variables;
        }
    }

    /**
     * Grants access only when the API key and export id are both non-blank, a live context exists
     * for the project and export, the caller's associated identifier equals the owner, the key
     * verifies against the stored hash, and the dashboard is one of the export's targets. For
     * example, an export e1 in project P covering d1 and d2 admits d2 but refuses d3.
     */
    public boolean hasExportScopedProjectAccess(AuthCtx user, String apiKey, String projectKey, String dashboardId, String exportId) {
        if (StringUtils.isBlank(apiKey) || StringUtils.isBlank(exportId)) {
            return false;
        }
        ExportAccessContext context = exportAccessContexts.get(exportAccessContextKey(projectKey, exportId));
        return context != null
                && StringUtils.equals(context.owner, user.getAssociatedDSSUserOrIdentifier())
                && HashUtils.verifySha256(apiKey, context.apiKeyHash)
                && context.dashboardIds.contains(dashboardId);
    }

    /**
     * Keeps the dashboard ids as they are when the script starts, and stores only the hash
     * returned by HashUtils.sha256WithSalt, never the raw key.
     */
    private void registerExportAccessContext(AuthCtx user, DashboardEnrichedExport export, InternalAPIKeysService.APIKey apiKey) {
        List<String> dashboardIds = export.dashboards.stream().map(t -> t.dashboardId).toList();
        exportAccessContexts.put(exportAccessContextKey(export.projectKey, export.exportId),
                new ExportAccessContext(user.getAssociatedDSSUserOrIdentifier(), HashUtils.sha256WithSalt(apiKey.key), dashboardIds));
    }

    private void removeExportAccessContext(DashboardEnrichedExport export) {
        exportAccessContexts.remove(exportAccessContextKey(export.projectKey, export.exportId));
    }

    /**
     * Builds the map key by joining the two values with a colon, so project P and export e1 give
     * "P:e1".
     */
    private static String exportAccessContextKey(String projectKey, String exportId) {
        return projectKey + ":" + exportId;
    }

    /**
     * Holds who started an export, which key hash it was given and which dashboards it may reach;
     * all fields are final and are set once.
     */
    private static class ExportAccessContext {
        private final String owner;
        private final String apiKeyHash;
        private final List<String> dashboardIds;

        private ExportAccessContext(String owner, String apiKeyHash, List<String> dashboardIds) {
            this.owner = owner;
            this.apiKeyHash = apiKeyHash;
            this.dashboardIds = dashboardIds;
        }
    }

    /**
     * Enriches the request with READ_DASHBOARDS as the expected privilege before wrapping it in a
     * dashboard-specific future thread.
     */
    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, DashboardExport export) throws IOException, DKUSecurityException {
        return new DashboardExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
    }

    /**
     * Rejects a null or empty target list, null targets and blank dashboard ids, then checks read
     * permission on each dashboard in turn, so the first failing dashboard stops the loop.
     */
    @Override
    protected void checkExportPermission(AuthCtx user, DashboardExport export, Privileges.ProjectLevelPrivilegeType expectedPrivilege)
            throws DKUSecurityException {
        Preconditions.checkArgument(export.dashboards != null && !export.dashboards.isEmpty(), "At least one dashboard target must be specified");

        for (DashboardExport.Target t : export.dashboards) {
            Preconditions.checkArgument(t != null && !StringUtils.isBlank(t.dashboardId), "All dashboard targets must contains a valid dashboard Id.");
            projectsService.checkReadDashboardPerm(user, export.projectKey, ITaggingService.TaggableType.DASHBOARD, t.dashboardId);
        }
    }

    /**
     * Enriches targets in request order, and any missing dashboard or bad target aborts the whole
     * export. The export-level format goes through the same screen width and height ranges as each
     * target's format.
     */
    @Override
    protected DashboardEnrichedExport checkAndEnrichExport(DashboardExport export, HrefContext hrefContext, boolean browserSandBoxing)
            throws IOException {
        Preconditions.checkArgument(!export.dashboards.isEmpty(), "At least one dashboard target must be to be specified");

        List<DashboardEnrichedExport.EnrichedDashboardExportTarget> dashboardExportItems = new ArrayList<>();
        for (DashboardExport.Target t : export.dashboards) {
            dashboardExportItems.add(checkAndEnrichDashboardTarget(export.projectKey, t, hrefContext, export));
        }

        return new DashboardEnrichedExport(export.exportId, export.projectKey,
                checkAndEnrichExportFormat(export.format, DashboardExport.SCREEN_RANGE_W, DashboardExport.SCREEN_RANGE_H), dashboardExportItems,
                browserSandBoxing, export.context);
    }

    /**
     * When width or height is missing, the base class handles the format. Otherwise paper size and
     * file type are required, both dimensions must lie within the given ranges, and orientation is
     * derived from them: 1920×1080 gives LANDSCAPE, while 800×800 gives PORTRAIT because the test
     * is strictly greater.
     */
    @Override
    public ExportFormat checkAndEnrichExportFormat(ExportFormat f, Range<Integer> wRange, Range<Integer> hRange) {

        if (f.width == null || f.height == null) {
            return super.checkAndEnrichExportFormat(f, wRange, hRange);
        }

        Preconditions.checkNotNull(f.paperSize, "Paper size must be specified (A4, US_LETTER, SCREEN_16_9, CUSTOM)");
        Preconditions.checkNotNull(f.fileType, "File type must specified (PDF, JPEG, PNG)");

        // Builds a fresh format from newExportFormat and copies only the checked fields into it,
        // so the caller's object is never modified.
        ExportFormat result = newExportFormat();
        result.paperSize = f.paperSize;
        result.fileType = f.fileType;

        Preconditions.checkArgument(wRange.contains(f.width), "Specified width is out of range: " + f.width + ". Acceptable range:" + wRange);
        Preconditions.checkArgument(hRange.contains(f.height), "Specified height is out of range: " + f.height + ". Acceptable range:" + hRange);

        result.width = f.width;
        result.height = f.height;

        result.orientation = f.width > f.height ? ExportFormat.Orientation.LANDSCAPE : ExportFormat.Orientation.PORTRAIT;

        return result;
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    /**
     * Turns one request target into an enriched target that holds the loaded dashboard, its URL
     * and a checked format.
     */
    private DashboardEnrichedExport.EnrichedDashboardExportTarget checkAndEnrichDashboardTarget(String projectKey, DashboardExport.Target dashboardTarget, HrefContext hrefContext, DashboardExport export)
            throws IOException {
        /*
         * Target dashboard must exist.
         */
        Preconditions.checkArgument(!StringUtils.isBlank(dashboardTarget.dashboardId), "All dashboard targets must contains a valid dashboard Id.");

        Dashboard dashboard = dashboardsService.getOrNullUnsafe(projectKey, dashboardTarget.dashboardId);

        if (dashboard == null) {
            throw new NotFoundException("Dashboard " + projectKey + "." + dashboardTarget.dashboardId + " does not exist.");
        }

        // A null slide index is accepted. Otherwise it must be a valid page position, so a
        // dashboard with three pages accepts 0, 1 or 2.
        Preconditions.checkArgument(dashboardTarget.slideIndex == null || 0 <= dashboardTarget.slideIndex && dashboardTarget.slideIndex < dashboard.pages.size(),
                "Specified slide index is out of range.");

        Preconditions.checkArgument(dashboardTarget.exportFormat != null, "exportFormat is undefined.");

        DashboardEnrichedExport.EnrichedDashboardExportTarget target = new DashboardEnrichedExport.EnrichedDashboardExportTarget();
        target.dashboardId = dashboardTarget.dashboardId;
        target.slideIndex = dashboardTarget.slideIndex;
        target.dashboard = dashboard;
        // The export id is passed into the URL that HrefContext builds, alongside the dashboard's
        // own project key and id.
        target.url = hrefContext.dashboard(dashboard.projectKey, dashboard.id, true, export.exportId);
        target.filtersBySlide = dashboardTarget.filtersBySlide;

        target.exportFormat = checkAndEnrichExportFormat(dashboardTarget.exportFormat, DashboardExport.SCREEN_RANGE_W, DashboardExport.SCREEN_RANGE_H);

        return target;
    }

    private class DashboardExportFutureThread extends ExportFutureThread {

        public DashboardExportFutureThread(AuthCtx owner, DashboardEnrichedExport export) {
            super(owner, export);
        }

        /**
         * Reports the target count only when there is more than one dashboard and returns -1
         * otherwise, so one target gives -1 and three give 3.
         */
        @Override
        protected int getExportTargetCount() {
            int size = ((DashboardEnrichedExport) export).dashboards.size();
            if (size > 1) {
                return size;
            } else {
                return -1;
            }
        }

        @Override
        protected String getTitle() {
            return "Exporting dashboard";
        }

        /**
         * The order matters. The scenario context, if present, is written first, and the access
         * context is registered before the runner starts so that requests made with this key can
         * pass hasExportScopedProjectAccess. The finally block removes the context even when the
         * script throws or is interrupted, so the key stops granting access once the script is
         * done.
         */
        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, final FutureProgressState progressState) throws IOException, InterruptedException {
            DashboardEnrichedExport dashboardEnrichedExport = (DashboardEnrichedExport) export;

            if (dashboardEnrichedExport.context != null) {
                // The scenario file goes into the parent of the raw export directory, not into the
                // raw directory itself.
                JSON.prettyToFile(dashboardEnrichedExport.context, new File(rawExportDirectory.getParent(), SCENARIO_RUN_FILE));
            }
            registerExportAccessContext(getOwner(), dashboardEnrichedExport, key);
            try {
                new DashboardExportScriptRunner(dashboardEnrichedExport, rawExportDirectory, key, progressState).execute();
            } finally {
                removeExportAccessContext(dashboardEnrichedExport);
            }
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // Delegates to the post-processor over the raw, post-process and final directories,
            // and returns whatever file it produces.
            return new DashboardExportPostProcessor((DashboardEnrichedExport) export, rawExportDirectory, postProcessDirectory, finalExportDirectory).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // Uses the export-level file type, not the formats of the individual targets.
            return buildExportFuturePayload("dashboard", export.format.fileType.toString());
        }

    }

    @Autowired
    private DashboardsService dashboardsService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * File name given to the scenario context JSON written beside the raw export directory.
     */
    public static final String SCENARIO_RUN_FILE = "scenario-run.json";
}
