/*
 * Serves the HTTP endpoints for dashboard insights: listing them, reading one, copying, saving,
 * creating and pinning, changing listed state, reporting missing reader authorizations and serving
 * static-file content. Most handlers follow the same pattern. They open a read transaction or a UI
 * write transaction, resolve the mandatory user, check project or dashboard privileges, delegate
 * to the insights, dashboards or navigator services, and then write the result as JSON. Work on
 * timelines, interests and navigator enrichment runs after the transaction has closed. Save and
 * create-and-pin emit their own audit events on success and on failure, while the other handlers
 * rely on their audit annotation.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.DashboardsUtils;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;
import com.daltetra.dip.dashboards.model.ui.EnrichedDashboardPage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.EncodedContent;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring controller whose public handler methods are mapped to paths under
 * /api/dashboards/insights; each handler writes its response through writeJSON or straight to the
 * servlet output stream.
 */
@Controller
public class InsightsController extends DIPInternalControllerBase {

    /**
     * Spring injects these collaborators, and no handler reassigns them, so every request shares
     * the same instances.
     */
    @Autowired private InsightsService insightsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private InterestsService interestsService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private UsersService usersService;
    @Autowired private TimelinesService timelinesService;

    @Autowired private AuditTrailService auditTrailService;

    /**
     * With a dashboardId, access is checked on that dashboard plus the dashboards license, and the
     * dashboards service supplies the insights. Without one, the caller needs READ_DASHBOARDS on
     * the project, and the full project list is filtered to insights the user is aware of.
     */
    @AuditedCall({"msgType", "insight-list", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/insights/list")
    public void list(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required=false) String dashboardId) throws Exception {
        List<Insight> insights;
        // The list is built inside the read transaction and serialized after it closes.
        try(Transaction t = transactionService.beginRead()){
            AuthCtx user = authService.getMandatoryUser(req);
            if (dashboardId != null) {
                projectsService.checkReadDashboardPerm(user, projectKey, ITaggingService.TaggableType.DASHBOARD, dashboardId);
                licenseEnforcementService.checkReadDashboardsAllowed(user);
                insights = dashboardsService.getInsightsForDashboard(projectKey, dashboardId, user);
            } else {
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                List<Insight> allInsights = insightsService.listUnsafe(projectKey);
                // Sized to the unfiltered count, which is an upper bound on how many insights pass
                // the filter.
                insights = new ArrayList<>(allInsights.size());
                for (Insight insight : allInsights) {
                    if (insightsService.isUserAwareOfInsight(insight, user)) {
                        insights.add(insight);
                    }
                }
            }
        }
        writeJSON(resp, insights);
    }

    /**
     * Runs the same dashboard read and license checks as list with a dashboardId, then returns the
     * access-state map that the dashboards service builds for that dashboard.
     */
    @AuditedCall({"msgType", "insight-access-state", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping("/api/dashboards/insights/access-state")
    public void accessState(HttpServletRequest req, HttpServletResponse resp,
                      @RequestParam String projectKey,
                      @RequestParam String dashboardId) throws Exception {
        Map<String, EnrichedDashboardPage.InsightAccessState> accessStates;
        try(Transaction t = transactionService.beginRead()){
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(user, projectKey, ITaggingService.TaggableType.DASHBOARD, dashboardId);
            licenseEnforcementService.checkReadDashboardsAllowed(user);
            accessStates = dashboardsService.getInsightAccessStatesForDashboard(projectKey, dashboardId);
        }
        writeJSON(resp, accessStates);
    }

    /**
     * Response body for listWithAccessInfo; insightAccessData is keyed by insight id and holds one
     * entry for each insight in the list.
     */
    public class InsightListWithAccessStates {
        List<Insight> insights = new ArrayList<>();
        Map<String, EnrichedDashboardPage.InsightAccessState> insightAccessData = new HashMap<>();
    }

    /**
     * Filters with isVisibleToUser and hasInsightReadPermission together, which differs from the
     * isUserAwareOfInsight filter used by list. Each kept insight also gets its access state
     * recorded under its id.
     */
    @AuditedCall({"msgType", "insight-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/dashboards/insights/list-with-access-state")
    public void listWithAccessInfo(HttpServletRequest req, HttpServletResponse resp,
                  @RequestParam String projectKey) throws Exception {

        InsightListWithAccessStates ret = new InsightListWithAccessStates();

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            List<Insight> allInsights = insightsService.listUnsafe(projectKey);
            for (Insight insight : allInsights) {
                if (insightsService.isVisibleToUser(insight, user) &&
                    insightsService.hasInsightReadPermission(user, insight)) {
                    ret.insights.add(insight);
                    ret.insightAccessData.put(insight.id, insightsService.getInsightAccessState(insight));
                }
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Builds lightweight list items for the insights the user can see that match the optional tag
     * filter. Each item is enriched with access state, owner display name, edition info, and the
     * dashboards that pin or link to it.
     */
    @AuditedCall({"msgType", "insight-list", "projectKey", "${projectKey}", "tagFilter", "${tagFilter}"})
    @RequestMapping("/api/dashboards/insights/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam(required=false) String tagFilter) throws Exception {
        TaggableObjectsService.FilteredTaggableItems<Insight.InsightListItem> heads = new TaggableObjectsService.FilteredTaggableItems<Insight.InsightListItem>();
        // Parsed before the transaction opens; the parsed filter is handed to
        // TagFilterUtils.matches for each visible insight.
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);
        // Declared outside the transaction so the interests enrichment after the transaction can
        // still use it.
        AuthCtx user;

        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

            // Indexes the built list items by insight id for the dashboard scan below. Only
            // insights that passed both visibility and the tag filter are in it, so tiles that
            // point at other insights are ignored.
            Map<String, Insight.InsightListItem> dic = new HashMap<>();

            for (Insight insight : insightsService.listUnsafe(projectKey)) {
                // Any exception while building one item is logged at info level and that insight
                // is skipped, so one bad insight does not fail the whole listing.
                try {
                    if (insightsService.isVisibleToUser(insight, user)) {
                        if (!TagFilterUtils.matches(tf, insight)) {
                            // Counts only insights that were visible but rejected by the tag
                            // filter; invisible insights are not counted anywhere.
                            heads.filteredOut ++;
                        } else {
                            Insight.InsightListItem listItem = new Insight.InsightListItem(insight);
                            listItem.accessState = insightsService.getInsightAccessState(insight);
                            // The owner display name stays null when no user is found for the
                            // owner identifier.
                            UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(listItem.owner);
                            listItem.ownerDisplayName = owner != null ? owner.displayName : null;
                            taggableObjectsService.setEditionInfoFromTags(insight, listItem);
                            heads.items.add(listItem);
                            dic.put(insight.id, listItem);
                        }
                    }
                } catch(Exception e) {
                    logger.info("Failed to read insight", e);
                }
            }
            // Annotate insight list items with the dashboards they're pinned on or linked from
            for (Dashboard dashboard : dashboardsService.listUnsafe(projectKey)) {
                // Walks every tile of every page of every dashboard in the project, using the list
                // each page returns from getFlattenedTileList.
                for (DashboardPage page : dashboard.pages) {
                    for (Tile tile : page.getFlattenedTileList()) {
                        // An INSIGHT tile counts as pinning its insight on this dashboard; listed
                        // dashboards are also recorded in a separate list.
                        if (tile.tileType == Tile.TileType.INSIGHT) {
                            Insight.InsightListItem insight = dic.get(tile.insightId);
                            if (insight != null) {
                                insight.dashboardsIdsPinnedOn.add(dashboard.id);
                                if (dashboard.listed)
                                    insight.listedDashboardsIdsPinnedOn.add(dashboard.id);
                            }
                        }
                        // A tile whose click action opens another insight counts as linking to
                        // that target. Example: an insight pinned on listed dashboard A and
                        // targeted by a click action on unlisted dashboard B ends with pinnedOn
                        // [A], listedPinnedOn [A], linkedFrom [B] and listedLinkedFrom empty.
                        if (tile instanceof InsightTile) {
                            InsightTile insightTile = (InsightTile) tile;
                            if (insightTile.getClickAction() == InsightTile.TileClickAction.OPEN_OTHER_INSIGHT) {
                                Insight.InsightListItem insight = dic.get(insightTile.getTargetInsightId());
                                if (insight != null) {
                                    insight.dashboardsIdsLinkedFrom.add(dashboard.id);
                                    if (dashboard.listed)
                                        insight.listedDashboardsIdsLinkedFrom.add(dashboard.id);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Outside of transaction
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
        // The response carries the items together with the filteredOut count.
        writeJSON(resp, heads);
    }

    /**
     * Access is checked in two stages. The first is dashboard read permission on a reference to
     * the insight id; the second is the insight-level read permission on the loaded insight, and a
     * failure there throws SecurityException.
     */
    @AuditedCall({"msgType", "insight-read-meta", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping("/api/dashboards/insights/get")
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightId) throws Exception {

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, new SmartObjectRef(ITaggingService.TaggableType.INSIGHT, insightId), projectKey);
            // Loaded between the two checks, because the second check needs the insight object
            // itself.
            Insight insight =  insightsService.getMandatoryUnsafe(projectKey, insightId);
            if(!insightsService.hasInsightReadPermission(user, insight)) {
                throw new SecurityException("You do not have the required permissions to access this insight");
            }
            // Unlike most handlers here, the JSON is written while the read transaction is still
            // open.
            writeJSON(resp, insight);
        }
    }

    /**
     * The permission check and the core full-info lookup run in the read transaction. The
     * navigator then adds further info using the same user after the transaction closes.
     */
    @AuditedCall({"msgType", "insight-read-meta", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping("/api/dashboards/insights/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightId) throws Exception {

        // Both are declared outside the transaction because addInfo_NT and writeJSON use them
        // after it closes.
        AuthCtx u;
        NavigatorService.InsightFullInfo info;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(u, new SmartObjectRef(ITaggingService.TaggableType.INSIGHT, insightId), projectKey);
            info = navigatorService.getInsightFullInfo(projectKey, insightId, u);
        }
        // Outside of the project transaction
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }


    /**
     * Response pair holding the insight metadata and the payload string that the insights service
     * returns for it.
     */
    static class InsightWithPayload {
        Insight insight;
        String payload;
    }
    /**
     * Runs the same two-stage permission check as get, and additionally returns the insight's
     * payload.
     */
    @AuditedCall({"msgType", "insight-read-meta", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping("/api/dashboards/insights/get-with-payload")
    public void getWithPayload(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightId) throws Exception {

        InsightWithPayload insightWithPayload;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, new SmartObjectRef(ITaggingService.TaggableType.INSIGHT, insightId), projectKey);
            insightWithPayload = new InsightWithPayload();
            insightWithPayload.insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
            if(!insightsService.hasInsightReadPermission(user, insightWithPayload.insight)) {
                throw new SecurityException("You do not have the required permissions to access this insight");
            }
            // The payload is fetched only after both permission checks have passed.
            insightWithPayload.payload = insightsService.getPayload(insightWithPayload.insight);
        }
        writeJSON(resp, insightWithPayload);
    }

    /**
     * Returns the insight together with its timeline and interest data, in a generic
     * taggable-object summary.
     */
    @AuditedCall({"msgType", "insight-read-meta", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping("/api/dashboards/insights/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightId) throws Exception {

        TaggableObjectsService.TaggableObjectSummary summary = new TaggableObjectsService.TaggableObjectSummary();
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(authCtx, new SmartObjectRef(ITaggingService.TaggableType.INSIGHT, insightId), projectKey);
            summary.object = insightsService.getMandatoryUnsafe(projectKey, insightId);
            // The cast is needed because the summary field is not typed as Insight; the object
            // assigned just above is always one.
            if(!insightsService.hasInsightReadPermission(authCtx, (Insight) summary.object)) {
                throw new SecurityException("You do not have the required permissions to access this insight");
            }
        }
        // Avoid reading timelines in project transaction
        summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        // Interest data is read for the authenticated user after the transaction, through a method
        // whose name marks it as not failing.
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);

        writeJSON(resp, summary);
    }

    /**
     * insightIds and names are JSON string arrays matched by index; the optional dashboardId is
     * passed to each copy unchanged.
     */
    @AuditedCall({"msgType", "insight-copy", "projectKey", "${projectKey}", "insightIds", "${insightIds}", "names", "${names}"})
        @RequestMapping("/api/dashboards/insights/copy")
    public void copy(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightIds,
            @RequestParam String names,
            @RequestParam(required = false) String dashboardId) throws Exception {

        List<Insight> insightCopyList = new ArrayList<Insight>();

        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            String[] insightIdList = JSON.parse(insightIds, String[].class);
            String[] insightNameList = JSON.parse(names, String[].class);
            // Element i of the ids is copied under element i of the names. Example: ids ["a","b"]
            // with names ["A2","B2"] copy a as A2 and b as B2 in the same transaction.
            for (int i = 0; i < insightNameList.length; i++) {
                String insightId = insightIdList[i];
                String insightName = insightNameList[i];
                Insight insightCopy = insightsService.copy(projectKey, insightId, insightName, dashboardId, user.getIdentifier());
                insightCopyList.add(insightCopy);
            }
            // A single commit covers all copies; its message reports how many were made.
            t.commitV("Copying %s insights in project %s.", insightCopyList.size(), projectKey);
        }
        // The response is the list of new insight objects, in request order.
        writeJSON(resp, insightCopyList);
    }

    /**
     * Creates or updates an insight from JSON. Privilege checks depend on whether the insight
     * already exists, whether the owner field changed, and whether the project uses the legacy
     * permissions model.
     */
    @AuditInline
    @RequestMapping("/api/dashboards/insights/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String insightData,
            @RequestParam(required=false) String commitMessage,
            @RequestParam(required=false) String payload) throws Exception {

        // Parsed before the try, so the failure audit in the catch can still read the project key
        // and id.
        Insight insight = JSON.parse(insightData, Insight.class);
        try {
            try(RWTransaction t = transactionService.beginWriteForUI(req)){
                AuthCtx user = authService.getMandatoryUser(req);
                // The project is resolved from the insight's own projectKey, not from a request
                // parameter.
                SerializedProject project = projectsService.getMandatoryUnsafe(insight.projectKey);
                projectsService.checkPerm(user, project.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

                // A blank id means creation; a non-blank id must name an insight that already
                // exists, because getMandatoryUnsafe is used.
                Insight existing = StringUtils.isBlank(insight.id) ? null : insightsService.getMandatoryUnsafe(insight.projectKey, insight.id);

                // Stays empty for updates, so the response body is the new id only when an insight
                // was created.
                String insightId = "";
                if (existing == null) {
                    insightsService.setIdAndOwnerOnNewInsight(insight, user);
                    insightId = insight.id;
                } else {
                    // A request whose owner differs from the stored owner requires ADMIN on the
                    // project.
                    if (!StringUtils.equals(existing.owner, insight.owner)) {
                        projectsService.checkPerm(user, project.projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
                    }
                    // Under legacy permissions, editing an insight owned by someone else, or
                    // changing its listed flag, requires MODERATE_DASHBOARDS.
                    if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                        if (!StringUtils.equals(existing.owner, user.getIdentifier()) || existing.listed != insight.listed) {
                            projectsService.checkPerm(user, project.projectKey, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
                        }
                    }
                    // The stored owner is copied onto the incoming insight before it is saved.
                    insight.owner = existing.owner;
                }

                // The second argument tells the service whether this save creates the insight.
                insightsService.save(insight, existing == null, payload);
                // The response body is written before the transaction commits.
                writeJSON(resp, insightId);

                if(StringUtils.isNotBlank(commitMessage)) {
                    // A non-blank commitMessage replaces the default message, which names the
                    // insight and its project-qualified id.
                    t.commit(commitMessage, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
                } else {
                    t.commit(String.format("Saved insight %s (%s.%s)", insight.name, insight.projectKey, insight.id),
                            0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
                }

                // The success audit is emitted only after the commit call returns.
                auditTrailService.generic("insight-save")
                .with("projectKey", insight.projectKey)
                .with("insightId", insight.id)
                .emit();
            }

        } catch (Exception e) {
            // Every failure, including permission denials and commit errors, is audited with the
            // parsed project key and id and then rethrown unchanged.
            auditTrailService.failure("insight-save", e)
            .with("projectKey", insight.projectKey)
            .with("insightId", insight.id)
            .emit();
            throw e;
        }
    }

    /**
     * Saves each incoming insight once per pinning order and places the matching tile on that
     * order's dashboard. With no pinning orders, each insight is saved once on its own. The
     * response lists the created ids for each input insight.
     */
    @AuditInline
    @RequestMapping("/api/dashboards/insights/create-and-pin")
    public void createAndPin(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightData,
            @RequestParam String tileData,
            @RequestParam String pinningOrdersData,
            @RequestParam(required = false) String payloadsData) throws Exception {

        // Outer index follows the input insights; each inner list holds the ids created for that
        // insight, in pinning-order sequence.
        List<ArrayList<String>> insightIds = new ArrayList<>();

        Insight[] insightList = JSON.parse(insightData, Insight[].class);
        // Without payloadsData, a null-filled array of the same length is used so payloads[i] can
        // always be read.
        String[] payloads = null;
        if(StringUtils.isNotBlank(payloadsData)) {
            payloads = JSON.parse(payloadsData, String[].class);
        }else {
            payloads = new String[insightList.length];
        }
        String displayableInsightsIds = "";
        StringBuilder sb = new StringBuilder();
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            DashboardsUtils.PinningOrder[] pinningOrdersList = JSON.parse(pinningOrdersData, DashboardsUtils.PinningOrder[].class);
            // tileData is indexed first by pinning order, then by insight, which matches the
            // tileList[k][i] lookup below.
            Tile[][] tileList = JSON.parse(tileData, Tile[][].class);
            // WRITE_DASHBOARDS is checked both on the project of the first insight and on the
            // projectKey parameter.
            SerializedProject project = projectsService.getMandatoryUnsafe(insightList[0].projectKey);
            projectsService.checkPerm(user, project.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            for(int i = 0; i < insightList.length; i++) {
                insightIds.add(new ArrayList<String>());
                for(int k = 0; k < pinningOrdersList.length; k++) {
                    // The same insight object is saved again under a new id for each pinning order
                    Insight insight = insightList[i];
                    // Example: 2 insights and 3 pinning orders save 6 insights and add 6 tiles,
                    // and the response holds two inner lists of 3 ids each.
                    Tile tile = tileList[k][i];
                    String payload = payloads[i];
                    // Clearing the id makes setIdAndOwnerOnNewInsight assign a fresh id on each
                    // pass, and the tile takes that id before it is added.
                    insight.dashboardCreationId = pinningOrdersList[k].dashboardId;
                    insight.id = null;
                    insightsService.setIdAndOwnerOnNewInsight(insight, user);
                    insightsService.save(insight, true, payload);
                    tile.insightId = insight.id;
                    dashboardsService.addToDashboard(pinningOrdersList[k], tile, projectKey);
                    insightIds.get(i).add(insight.id);
                }
                // in case we have top level objects (pinningOrder === []) they are created here
                if(pinningOrdersList.length == 0) {
                    insightsService.setIdAndOwnerOnNewInsight(insightList[i], user);
                    insightsService.save(insightList[i], true, payloads[i]);
                    insightIds.get(i).add(insightList[i].id);
                }
                // Each entry built from the insight's name and created ids is followed by ", ", so
                // the joined string ends with that separator.
                sb.append( DashboardsUtils.getMultiPinInsightsId(projectKey, insightList[i].name, insightIds.get(i))+", ");
            }
            // The commit message names dashboards when pinning happened; otherwise it names the
            // project.
            if(pinningOrdersList.length > 0) {
                String displayableDashboardsIds = DashboardsUtils.getMultiPinDashboardsId(projectKey, pinningOrdersList, false);
                displayableInsightsIds = sb.toString();
                t.commitV("Saved and pinned insights %s on dashboards %s", displayableInsightsIds, displayableDashboardsIds);
            } else {
                displayableInsightsIds = sb.toString();
                t.commitV("Created insights from top level objects %s on project %s", displayableInsightsIds, projectKey);
            }

            // The success audit uses the id last assigned to the final insight in the input array.
            auditTrailService.generic("insight-pin")
            .with("projectKey", insightList[0].projectKey)
            .with("insightId", insightList[insightList.length - 1].id)
            .emit();
        } catch (Exception e) {
            // The failure is audited with the first insight's project and id as they stand at that
            // point, then rethrown.
            auditTrailService.failure("insight-pin", e)
            .with("projectKey", insightList[0].projectKey)
            .with("insightId", insightList[0].id)
            .emit();
            throw e; 
        }
        // The nested id lists are written after the transaction has closed.
        writeJSON(resp, insightIds);
    }
    /**
     * Sets the same listed flag on every given insight and emits one audit event for each.
     */
    @AuditInline
    @RequestMapping("/api/dashboards/insights/make-listed")
    public void makeListed(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightIds,
            @RequestParam boolean listed) throws Exception {
        String[] insightIdList = JSON.parse(insightIds, String[].class);

        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // Legacy projects require MODERATE_DASHBOARDS for this change; all others require
            // WRITE_DASHBOARDS.
            projectsService.checkPerm(user, projectKey, project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);

            // Each insight is changed and audited in turn, and a single commit at the end covers
            // all of them.
            for (String insightId : insightIdList) {
                insightsService.makeListed(projectKey, insightId, listed);

                auditTrailService.generic("insight-make-listed")
                .with("projectKey", projectKey)
                .with("insightId", insightId)
                .emit();
            }

            // Example: three ids with listed true give "Made 3 insights public in project P: "
            // followed by the raw JSON array from the request.
            String listedLabel = listed ? "public" : "private";
            String insightLabel = insightIdList.length > 1 ? "insights" : "insight";
            t.commitV("Made %d %s %s in project %s: %s", insightIdList.length, insightLabel, listedLabel, projectKey, insightIds);

        }
    }

    /**
     * Collects the reader authorizations that the given insights lack, merging duplicates across
     * insights. Any insight the user cannot read aborts the whole request with SecurityException.
     */
    @AuditInline
    @RequestMapping("/api/dashboards/insights/get-missing-reader-authorizations")
    public void getMissingReaderAuthorizations(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightIds) throws Exception {

        List<SerializedProject.ReaderAuthorization> ret;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

            String[] insightIdList = JSON.parse(insightIds, String[].class);
            Map<Integer, SerializedProject.ReaderAuthorization> missingReaderAuthorizationsMap = new HashMap<>();
            for (String insightId : insightIdList) {
                Insight insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
                if(!insightsService.hasInsightReadPermission(user, insight)) {
                    throw new SecurityException("You do not have the permission to view this insight");
                }
                List<SerializedProject.ReaderAuthorization> missingReaderAuthorizations = insightsService.getMissingReaderAuthorizations(insight);
                for (SerializedProject.ReaderAuthorization mra : missingReaderAuthorizations) {
                        // Entries are grouped by the hashCode of their object reference. The first
                        // entry for a key is enriched and kept, and later entries only add their
                        // modes to it. Example: insights X and Y both missing authorization on the
                        // same reference with modes READ and RUN yield one entry carrying both
                        // modes.
                        Integer key = mra.objectRef.hashCode();
                    SerializedProject.ReaderAuthorization mergeMra = missingReaderAuthorizationsMap.get(key);
                    if (mergeMra != null) {
                        mergeMra.modes.addAll(mra.modes);
                    } else {
                        // Enrichment runs once per key, and only on the entry that is kept.
                        mra.objectRef = taggableObjectsReadService.enrichSmartObjectRef(mra.objectRef, projectKey);
                        missingReaderAuthorizationsMap.put(key, mra);
                    }
                }

                // One read-meta audit event is emitted for each insight processed.
                auditTrailService.generic("insight-read-meta")
                .with("projectKey", projectKey)
                .with("insightId", insightId)
                .emit();
            }
            // One entry per distinct reference hash, in HashMap iteration order.
            ret = new ArrayList<>(missingReaderAuthorizationsMap.values());
        }
        writeJSON(resp, ret);
    }

    /**
     * Serves the stored file of a static-file insight. It streams the file as an attachment when
     * download is true; otherwise it buffers the bytes and returns them with their content type as
     * JSON.
     */
    @AuditedCall({"msgType", "insight-view", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping(value = "/api/dashboards/insights/view-static-file", method = {RequestMethod.GET})
    public void viewStaticFile(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String insightId,
            @RequestParam(required=false, defaultValue="false") boolean download) throws Exception {

        Insight insight;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = null;
            if(download) {
                // Downloads are plain GET requests, so the XSRF check is skipped
                user = authService.getMandatoryUserNoXSRF(req);
            } else {
                user = authService.getMandatoryUser(req);
            }
            insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
            if(!insightsService.hasInsightReadPermission(user, insight)) {
                throw new SecurityException("You do not have the required permissions to access this insight");
            }
            // Only insights whose type is "static_file" are accepted; the params cast below relies
            // on this check.
            if(!"static_file".equals(insight.type)) {
                throw ErrorContext.iae("This insight is not a static file");
            }
        }
        byte[] content;
        String contentType;
        // The content is streamed after the read transaction has closed.
        try(InputStream is = insightsService.streamStaticContent(insight)) {
            StaticFileInsightMeta.StaticFileInsightParams params = (StaticFileInsightMeta.StaticFileInsightParams) insight.params;
            if(download) {
                // In the download path the bytes go straight to the servlet output stream with an
                // attachment header named after the insight, and no JSON is written.
                ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, insight.getDisplayName());
                IOUtils.copy(is, resp.getOutputStream());
                return;
            }
            // In the inline path the whole file is held in memory before it is encoded.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.copy(is, bos);
            content = bos.toByteArray();
            contentType = params.contentType;
        } catch(FileNotFoundException e) {
            logger.error("Static insight data not found", e);
            content = "File not found.".getBytes();
            contentType = "text/html";
        }
        writeJSON(resp, new EncodedContent(content, contentType));
    }

    /**
     * Shared by the listing and static-file handlers for their error and info logging.
     */
    private static final Logger logger = Logger.getLogger("dku.insights.controller");
}
