/*
 * Spring controller that serves the /api/dashboards endpoints: listing, reading, saving, copying,
 * exporting and downloading dashboards, pinning tiles to several dashboards, making dashboards
 * public or private, copying pages, and reporting missing reader authorizations. Almost every
 * handler opens a read or write transaction in try-with-resources, resolves the user, checks a
 * project privilege, hands the work to the dashboard services and writes JSON to the response.
 * Write handlers commit with a descriptive message and often emit audit trail events after the
 * commit. Who may edit a given dashboard depends on the project's permissions version and is
 * decided in canEditDashboard. Several handlers capture data inside the transaction and enrich it
 * with interests, timelines or navigator info after it closes.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.DashboardsUtils;
import com.daltetra.dip.dashboards.DashboardsUtils.PinningOrder;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Dashboard.DashboardListItem;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.TagFilterUtils.TagFilter;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.FilteredTaggableItems;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSummary;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.UsersService.UIUser;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Request handlers write their output straight to the HttpServletResponse through writeJSON or
 * writeFileForDownload and return void, so nothing here depends on Spring view resolution.
 */
@Controller
public class DashboardsController extends DIPInternalControllerBase {
    @Autowired
    private DashboardsService dashboardsService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private InterestsService interestsService;
    
    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    
    @Autowired
    private NavigatorService navigatorService;

    @Autowired
    private UsersService usersService;
    
    @Autowired
    private TimelinesService timelinesService;
    
    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private AuditTrailService auditTrailService;
    
    @Autowired
    private InsightsService insightsService;
    
    @Autowired
    private DashboardsExportService dashboardsExportService;
    
    @AuditedCall({"msgType", "dashboards-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/dashboards/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The read transaction spans authentication, the privilege check and the listing, and
        // try-with-resources closes it even when the check throws.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            writeJSON(resp, dashboardsService.listDashboards(user, projectKey));
        }
    }

    /**
     * Wrapper for list of dashboards that are editable by the user
     */
    public static class EditableDashboardList {
        public List<Dashboard> dashboards = Lists.newArrayList();
        /**
         * Holds the size of the whole project list, taken before the editability filter, so a
         * client can tell that some dashboards were left out because the user cannot edit them.
         */
        public int allDashboardsCount = 0;
    }
    
    /**
     * In LEGACY projects a user may edit a dashboard only if they own it or hold
     * MODERATE_DASHBOARDS. Objects.equals makes a null owner simply not match. For example, owner
     * "alice" and user "bob" without the moderate privilege gives false. Other permissions
     * versions always return true, so the caller's project-level check is the only gate.
     */
    private boolean canEditDashboard(AuthCtx user, String projectKey, SerializedProject.PermissionsVersion permissionsVersion, Dashboard dashboard) throws Exception {
        if (permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
            return Objects.equals(dashboard.owner, user.getIdentifier())
                    || permissionsService.hasProjectPrivilege(user, projectKey, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
        } else {
            // Outside legacy permissions, all dashboards are editable
            return true;
        }
    }
    
    /**
     * Turns a false result from canEditDashboard into an UnauthorizedException whose message names
     * projectKey.id and whose code is "cant-edit-dashboard". Callers rely on it throwing before
     * they change anything.
     */
    private void checkCanEditDashboard(AuthCtx user, String projectKey, SerializedProject.PermissionsVersion permissionsVersion, Dashboard dashboard) throws Exception {
        if (!canEditDashboard(user, projectKey, permissionsVersion, dashboard)) {
            throw new UnauthorizedException("You cannot edit dashboard " + dashboard.projectKey + "." + dashboard.id + ".", "cant-edit-dashboard");
        }
    }

    /**
     * List dashboards in project that can be edited by the user.
     */
    @AuditedCall({"msgType", "dashboards-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/dashboards/list-editable")
    public void listEditable(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            EditableDashboardList ret =  new EditableDashboardList();
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
            // The project's dashboards are loaded without per-object filtering. The
            // READ_DASHBOARDS check above and canEditDashboard below decide what is returned.
            List<Dashboard> allDashboards = dashboardsService.listUnsafe(projectKey);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // The count is set before filtering. In a non-LEGACY project every dashboard passes,
            // so the list length equals allDashboardsCount.
            ret.allDashboardsCount = allDashboards.size();
            for (Dashboard dashboard : allDashboards) {
                if (canEditDashboard(user, projectKey, project.permissionsVersion, dashboard)) {
                    ret.dashboards.add(dashboard);
                }
            }         
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value = {"msgType", "dashboards-read-meta", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dashboardId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // This overload takes the raw request and resolves the user itself, unlike the other
            // read handlers, which pass an AuthCtx they already hold.
            projectsService.checkReadDashboardPerm(req, projectKey, TaggableType.DASHBOARD, dashboardId);
            writeJSON(resp, dashboardsService.getMandatoryUnsafe(projectKey, dashboardId));
        }
    }

    @AuditedCall(value = {"msgType", "dashboards-read-meta", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dashboardId) throws Exception {
        // Declared outside the try so the post-transaction enrichment and the response write can
        // use what was read inside it.
        AuthCtx u;
        NavigatorService.DashboardFullInfo info;

        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(u, projectKey, TaggableType.DASHBOARD, dashboardId);
            info = navigatorService.getDashboardFullInfo(u, projectKey, dashboardId);
        }

        // Runs after the read transaction is closed, on the info object and user captured inside
        // it.
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }

    @AuditedCall(value = {"msgType", "dashboards-read-meta", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String dashboardId) throws Exception {
        Dashboard.DashboardSummary summary = new Dashboard.DashboardSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(authCtx, projectKey, TaggableType.DASHBOARD, dashboardId);
            Dashboard dashboard = dashboardsService.getMandatoryUnsafe(projectKey, dashboardId);
            // The owner lookup may return null, for example when the owner is unknown, and the
            // display name is then left null rather than failing the request.
            UIUser owner = usersService.getUserOrNull_NoLeak(dashboard.owner);
            summary.object = dashboard;
            summary.ownerDisplayName = owner == null ? null : owner.displayName;
        }
        // The timeline and interest lookups run after the transaction has closed and work on the
        // dashboard object captured inside it.
        summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
        writeJSON(resp, summary);
    }

    @AuditedCall({"msgType", "dashboards-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/dashboards/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam(required = false) String tagFilter) throws Exception {

        FilteredTaggableItems<DashboardListItem> heads = new FilteredTaggableItems<>();
        // The tag filter is optional and is parsed once before the loop, then applied to each
        // visible dashboard.
        TagFilter tf = JSON.parse(tagFilter, TagFilter.class);

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);

            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            List<Dashboard> dashboards = dashboardsService.listUnsafe(projectKey);
            for (Dashboard dashboard : dashboards) {
                // Dashboards the user may not see are skipped without touching filteredOut, so the
                // count only reports tag mismatches. For example, with 5 dashboards, 1 hidden and
                // 2 not matching the tags, the response has 2 items and filteredOut is 2.
                if (!dashboardsService.isDashboardReturned(dashboard, user, project.permissionsVersion)) {
                    continue;
                }

                if (!TagFilterUtils.matches(tf, dashboard)) {
                    heads.filteredOut++;
                    continue;
                }

                DashboardListItem listItem = new DashboardListItem(dashboard);
                // Each list item carries a flag for missing reader authorizations, the owner's
                // display name and edition info taken from the dashboard's tags.
                listItem.hasMissingReaderAuthorizations = dashboardsService.hasMissingReaderAuthorizations(dashboard);

                UIUser owner = usersService.getUserOrNull_NoLeak(listItem.owner);
                listItem.ownerDisplayName = owner != null ? owner.displayName : null;
                taggableObjectsService.setEditionInfoFromTags(dashboard, listItem);
                heads.items.add(listItem);
            }
        }
        // Interests are added to the collected heads after the read transaction has closed, keyed
        // by the associated user and the project.
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    @AuditedCall({"msgType", "dashboards-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/dashboards/list-summaries")
    public void listSummaries(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey) throws Exception {

        List<TaggableObjectSummary> summaries = new ArrayList<>();
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);

            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            List<Dashboard> dashboards = dashboardsService.listUnsafe(projectKey);
            for (Dashboard dashboard : dashboards) {
                // Applies the same visibility rule as listHeads but no tag filter. Each summary
                // carries only the dashboard, and interests are added after the transaction.
                if (!dashboardsService.isDashboardReturned(dashboard, user, project.permissionsVersion)) {
                    continue;
                }

                TaggableObjectSummary summary = new TaggableObjectSummary();
                summary.object = dashboard;
                summaries.add(summary);
            }
        }

        interestsService.enrichSummaries(user.getAssociatedDSSUser(), projectKey, summaries);
        writeJSON(resp, summaries);
    }

    @AuditInline
    @RequestMapping("/api/dashboards/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String dashboardData,
            @RequestParam(required = false) String commitMessage) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The dashboard, including its projectKey, comes entirely from the request body, so
            // the project and its privilege check come from that body rather than from a separate
            // parameter.
            Dashboard dashboard = JSON.parse(dashboardData, Dashboard.class);
            AuthCtx user = authService.getMandatoryUser(req);
            SerializedProject project = projectsService.getMandatoryUnsafe(dashboard.projectKey);

            projectsService.checkPerm(user, project.projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            Dashboard existing = null;
            // An existing dashboard is looked up only when the request carries an id. With a blank
            // id, existing stays null and the request is handled as a creation.
            if (!StringUtils.isBlank(dashboard.id)) {
                existing = dashboardsService.getMandatoryUnsafe(dashboard.projectKey, dashboard.id);
            }
            if (existing == null) {
                // new dashboard
                dashboard.owner = t.getUser().getIdentifier();
                // For a new dashboard the owner is forced to the transaction user and a fresh id
                // is generated, overriding any owner or id sent by the client.
                dashboard.id = dashboardsService.generateUniqueId(dashboard.projectKey);
            } else {
                // existing dashboard
                if (!StringUtils.equals(existing.owner, dashboard.owner)) {
                    // Changing the owner of a dashboard requires project admin permissions
                    projectsService.checkPerm(user, project.projectKey, ProjectLevelPrivilegeType.ADMIN);
                }
                // These checks run in order, and each can throw before anything is saved: first
                // the admin check for an owner change, then, in LEGACY projects, the moderator
                // check.
                if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                    // in legacy mode, changing the listed flag or editing a dashboard not owned
                    // by the user requires moderator permissions
                    boolean changedProperties = (existing.listed != dashboard.listed || !StringUtils.equals(existing.owner, user.getIdentifier()));
                    if (changedProperties) {
                        projectsService.checkPerm(user, project.projectKey, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
                    }
                }
                // A blank owner in the request keeps the stored owner. A different owner is only
                // kept once the admin check above has passed.
                if (StringUtils.isBlank(dashboard.owner)) {
                    dashboard.owner = existing.owner;
                }
            }

            // The second argument tells the service whether this is a creation, matching the
            // existing == null branch above.
            dashboardsService.save(dashboard, existing == null);
            // The response carries the dashboard as saved, including any generated id and the
            // owner resolved above, and it is written before the commit.
            writeJSON(resp, dashboard);

            // A caller-supplied commit message replaces the default "Saved dashboard name
            // (project.id)" message.
            if (StringUtils.isNotBlank(commitMessage)) {
                t.commit(commitMessage, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            } else{
                t.commit(String.format("Saved dashboard %s (%s.%s)", dashboard.name, dashboard.projectKey, dashboard.id), 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            }
            
            // The audit event type follows the same creation test as above: dashboard-create for
            // new dashboards, dashboard-save otherwise.
            if (existing == null) {
                auditTrailService.generic("dashboard-create")
                    .with("projectKey", dashboard.projectKey)
                    .with("dashboardId", dashboard.id)
                    .with("dashboardName", dashboard.name)
                    .emit();
            } else {
                auditTrailService.generic("dashboard-save")
                    .with("projectKey", dashboard.projectKey)
                    .with("dashboardId", dashboard.id)
                    .with("dashboardName", dashboard.name)
                    .emit();
            }
        }
    }

    @AuditInline
    @RequestMapping("/api/dashboards/copy")
    public void copy(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam String projectKey,
                     @RequestParam String dashboardId,
                     @RequestParam String name,
                     @RequestParam boolean deepCopy) throws Exception {

        // Declared outside the transaction so the copy can be written to the response after the
        // write transaction has closed.
        Dashboard dashboardCopy;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            // The service creates the copy, named with the given name, in the same project. The
            // deepCopy flag is passed through unchanged.
            dashboardCopy = dashboardsService.copy(projectKey, dashboardId, name, deepCopy);
            t.commitV(
                    "Copying dashboard %s.%s into %s (%s.%s)",
                    projectKey, dashboardId,
                    name, projectKey, dashboardCopy.id);
            // The audit event for a copy is logged as a creation and records both the source
            // dashboard and the new one.
            auditTrailService.generic("dashboard-create")
                    .with("fromDashboardProjectKey", projectKey)
                    .with("fromDashboardId", dashboardId)
                    .with("projectKey", dashboardCopy.projectKey)
                    .with("dashboardId", dashboardCopy.id)
                    .with("dashboardName", dashboardCopy.name)
                    .emit();
        }
        writeJSON(resp, dashboardCopy);
    }

    @AuditedCall(value = {"msgType", "dashboards-export", "projectKey", "${projectKey}", "exportFormat", "${exportFormat}", "dashboards", "${dashboards}"})
    @RequestMapping(value = "/api/dashboards/export", method = RequestMethod.POST)
    public void export(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey,
                       @RequestParam String exportFormat,
                       @RequestParam String dashboards) throws Exception {
        AuthCtx user;
        // The read transaction covers only authentication and the READ_DASHBOARDS check. Parsing
        // and starting the export run after it closes.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        ExportFormat format = JSON.parse(exportFormat, ExportFormat.class);
        // The TypeToken lets the JSON parser build a typed List of export targets instead of raw
        // maps.
        List<DashboardExport.Target> dashboardList = JSON.parse(dashboards, new TypeToken<List<DashboardExport.Target>>() {
        });

        DashboardExport export = new DashboardExport(projectKey, format, dashboardList);

        FutureResponse<ExportResult> futureResponse = dashboardsExportService.export(user, export);
        // The response is the future returned by the export service, serialized as JSON, not the
        // export result itself.
        writeJSON(resp, futureResponse);
    }

    @AuditedCall(value = {"msgType", "dashboards-download-export", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/dashboards/download-export", method = RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String exportId) throws Exception {
        File file;
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved with the NoXSRF variant, unlike the other handlers, and this
            // endpoint is mapped to GET.
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS);

            file = dashboardsExportService.getExportFile(user, projectKey, exportId);
        }
        // The download audit event is emitted before the file is streamed, so it is recorded even
        // if writing the file then fails.
        auditTrailService.generic("dashboard-export-download")
                .with("ProjectKey", projectKey)
                .with("ExportId", exportId)
                .emit();
        // The MIME type is probed from the file, with a fallback when probing gives nothing
        // usable, and the file's own name is used as the download name.
        String mimeType = DKUtils.probeContentTypeWithFallback(file);
        writeFileForDownload(resp, file, mimeType, file.getName());

        // The export is cleaned only after the file has been written. If writeFileForDownload
        // throws, this line is not reached.
        dashboardsExportService.clean(projectKey, exportId);
    }

    @AuditInline
    @RequestMapping("/api/dashboards/multi-pin")
    public void multiPin(HttpServletRequest req,
                         HttpServletResponse resp,
                         @RequestParam String projectKey,
                         @RequestParam String insightId,
                         @RequestParam String tileData,
                         @RequestParam String pinningOrdersData,
                         @RequestParam boolean pointerMode) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);

            projectsService.checkPerm(user, project.projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // Each pinning order names one target dashboard. The same tile is pinned to every
            // target.
            DashboardsUtils.PinningOrder[] pinningOrdersList = JSON.parse(pinningOrdersData, DashboardsUtils.PinningOrder[].class);
            Tile tile = JSON.parse(tileData, Tile.class);

            // In LEGACY projects every target is checked before any tile is added, so one
            // dashboard the user cannot edit rejects the whole request with nothing pinned. Other
            // versions skip this loop and rely on WRITE_DASHBOARDS alone.
            if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                // in legacy mode, dashboards not owned by the current user are only
                // editable by moderators
                for (DashboardsUtils.PinningOrder pinningOrder : pinningOrdersList) {
                    Dashboard dashboard = dashboardsService.getMandatoryUnsafe(projectKey, pinningOrder.dashboardId);
                    checkCanEditDashboard(user, projectKey, project.permissionsVersion, dashboard);
                }
            }
            // Builds the list of target dashboard ids used only in the commit message.
            String displayableDashboardsIds = DashboardsUtils.getMultiPinDashboardsId(projectKey, pinningOrdersList, true);
            String commitMessage;
            // Insight tiles need the insight, looked up by the insightId parameter, along with
            // pointerMode and the user. Other tile types use the service overload that takes only
            // the order, the tile and the project key.
            if (tile.tileType == Tile.TileType.INSIGHT) {
                Insight insight = insightsService.getMandatory(projectKey, insightId);
                for (PinningOrder pinningOrder : pinningOrdersList) {
                    dashboardsService.addToDashboard(insight, pinningOrder, tile, pointerMode, user);
                }
                // The commit message wording follows pointerMode and names the insight by the
                // tile's insightId.
                commitMessage = String.format((pointerMode ? "Added" : "Duplicated and added") + " insight %s to dashboards %s", projectKey + "." + tile.insightId, displayableDashboardsIds);
            } else {
                for (PinningOrder pinningOrder : pinningOrdersList) {
                    dashboardsService.addToDashboard(pinningOrder, tile, projectKey);
                }
                commitMessage = String.format("Duplicated and added non insight tiles to dashboards %s", displayableDashboardsIds);
            }

            t.commitV(commitMessage);
            
            // audit the publication to each target dashboard
            for(PinningOrder o : pinningOrdersList)
                auditTrailService.generic("dashboard-publish")
                    .with("projectKey", projectKey)
                    .with("dashboardId", o.dashboardId).emit();
        }
    }

    /**
     * Makes one or more dashboards public or private.
     */
    @AuditedCall(value = {"msgType", "dashboard-set-promoted", "projectKey", "${projectKey}", "dashboardIds", "${dashboardIds}", "promoted", "${listed}"})
    @RequestMapping("/api/dashboards/make-listed")
    public void makeListed(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String dashboardIds,
                           @RequestParam boolean listed) throws Exception {
        // The id list is parsed before the write transaction opens, so malformed JSON fails before
        // any transaction starts.
        String[] dashboardIdList = JSON.parse(dashboardIds, String[].class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);

            // LEGACY projects require MODERATE_DASHBOARDS to change visibility. Other versions
            // accept WRITE_DASHBOARDS. The check applies to the whole project, not to each
            // dashboard.
            if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
            } else {
                projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            }

            for (String dashboardId : dashboardIdList) {
                dashboardsService.makeListed(projectKey, dashboardId, listed);
            }
            String listedLabel = listed ? "public" : "private";
            // For example, two ids with listed=true give "Made 2 dashboards public in project P: "
            // followed by the raw JSON id list as sent by the client.
            String dashboardLabel = dashboardIdList.length > 1 ? "dashboards" : "dashboard";
            t.commitV("Made %d %s %s in project %s: %s",
                    dashboardIdList.length,
                    dashboardLabel,
                    listedLabel,
                    projectKey,
                    dashboardIds);
        }
    }

    @AuditedCall(value = {"msgType", "dashboard-read-meta", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/get-enriched-page")
    public void getEnrichedPage(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String dashboardId,
                                @RequestParam int pageIdx) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(user, projectKey, TaggableType.DASHBOARD, dashboardId);

            // pageIdx indexes the dashboard's pages list, so an index outside the list makes
            // List.get throw IndexOutOfBoundsException. The page is then fetched by its id.
            String pageId = dashboardsService.getMandatory(projectKey, dashboardId).pages.get(pageIdx).id;
            writeJSON(resp, dashboardsService.getEnrichedPageForUser(projectKey, dashboardId, pageId, null, user));
        }
    }

    @AuditedCall(value = {"msgType", "dashboard-copy-page", "projectKey", "${projectKey}", "sourceDashboardId", "${sourceDashboardId}", "page", "${page}", "targetedDashboardId", "${targetedDashboardId}", "copyPageName", "${copyPageName}", "pointerMode", "${pointerMode}"})
    @RequestMapping("/api/dashboards/copy-page")
    public void copyPage(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey,
                         @RequestParam String sourceDashboardId,
                         @RequestParam String pageData,
                         @RequestParam String targetedDashboardId,
                         @RequestParam String copyPageName,
                         @RequestParam boolean pointerMode) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // Only the target dashboard is checked for editability. The source dashboard id
            // appears only in the commit message.
            Dashboard dashboard = dashboardsService.getMandatoryUnsafe(projectKey, targetedDashboardId);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            checkCanEditDashboard(user, projectKey, project.permissionsVersion, dashboard);

            // The page to copy is taken from the request body rather than loaded from the source
            // dashboard.
            DashboardPage page = JSON.parse(pageData, DashboardPage.class);
            // The service returns the id of the new page, which is used in the commit message and
            // returned as the JSON response.
            String copyPageId = dashboardsService.copyPage(projectKey, page, targetedDashboardId, copyPageName, pointerMode, user.getIdentifier());

            t.commitV("Copying dashboard page %s from dashboard %s.%s to dashboard %s.%s, new page's id is %s", page.id, projectKey, sourceDashboardId, projectKey, targetedDashboardId, copyPageId);

            writeJSON(resp, copyPageId);
        }
    }

    @AuditedCall(value = {"msgType", "dashboard-get-missing-reader-authorizations", "projectKey", "${projectKey}", "dashboardIds", "${dashboardIds}"})
    @RequestMapping("/api/dashboards/get-missing-reader-authorizations")
    public void getMissingReaderAuthorizations(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String projectKey,
                                               @RequestParam String dashboardIds) throws Exception {
        // Merges missing authorizations across all requested dashboards, keyed by the hash code of
        // each object reference.
        Map<Integer, ReaderAuthorization> missingReaderAuthorizationsMap = new HashMap<>();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            String[] dashboardIdList = JSON.parse(dashboardIds, String[].class);
            for (String dashboardId : dashboardIdList) {
                Dashboard dashboard = dashboardsService.getMandatoryUnsafe(projectKey, dashboardId);

                // The current user must hold WRITE_DASHBOARDS on the project. Each requested
                // dashboard's missing reader authorizations are fetched and merged into the map.
                Set<ReaderAuthorization> missingReaderAuthorizations = dashboardsService.getMissingReaderAuthorizations(dashboard);
                for (ReaderAuthorization mra : missingReaderAuthorizations) {
                    // The key is taken from the raw reference before it is enriched, so later raw
                    // references to the same object land on the same entry.
                    Integer key = mra.objectRef.hashCode();
                    ReaderAuthorization mergeMra = missingReaderAuthorizationsMap.get(key);
                    // On a repeat, the modes are added to the entry already stored. For example,
                    // dashboards A and B both missing object X, with mode sets {m1} and {m2},
                    // yield a single X entry holding both modes.
                    if (mergeMra != null) {
                        mergeMra.modes.addAll(mra.modes);
                    } else {
                        // Only the first occurrence of an object is enriched and stored. Later
                        // duplicates contribute only their modes.
                        mra.objectRef = taggableObjectsReadService.enrichSmartObjectRef(mra.objectRef, projectKey);
                        missingReaderAuthorizationsMap.put(key, mra);
                    }
                }
            }
        }

        // Only the merged authorizations are returned. The hash keys are not part of the response.
        writeJSON(resp, missingReaderAuthorizationsMap.values());
    }

    private static Logger logger = Logger.getLogger("dku.dashboard.controller");
}
