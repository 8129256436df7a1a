/*
 * HTTP endpoints for report snapshots: start creating one, list them for one report or for every
 * readable report in a project, view a stored output, fetch snapshot metadata, and download a
 * snapshot file. Each handler runs its permission checks and object lookups inside a read
 * transaction and closes it before calling the snapshot service's _NT methods or touching files.
 * Results go back through writeJSON, except download, which hands a file to writeFileForDownload.
 * The parseFormat and parseTimestamp helpers turn malformed input into ErrorContext.iaef errors.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.report.ReportInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportSnapshot;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.reports.ReportsSnapshotsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.CallUsedByDashboard;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.EncodedContent;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReportsSnapshotsController extends DIPInternalControllerBase {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ReportsSnapshotsService reportsSnapshotsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private ReportsService reportsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    /**
     * Message returned by view as a text/html body, inside a normal JSON reply, when no snapshot
     * output can be found.
     */
    private static String EXPORT_NOT_FOUND = "Export not found.";

    @AuditedCall({"msgType", "report-snapshot-create", "projectKey", "${projectKey}", "reportId", "${reportId}"})
    @RequestMapping("/api/reports/snapshots/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam String reportId) throws Exception {
        AuthCtx authCtx;
        Report report;
        String script;

        // The report and its script are read in the same transaction, and startCreate runs only
        // after that transaction has closed. The JSON reply is whatever startCreate returns.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            // reportId may be a smart id that names another project, so both lookups use the key
            // resolved into loc rather than the raw projectKey.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, reportId);
            report = reportsService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            script = reportsService.getScript(loc.getProjectKey(), loc.getId());
        }
        writeJSON(resp, reportsSnapshotsService.startCreate(report, script, authCtx));
    }

    @AuditedCall({"msgType", "report-snapshot-list", "projectKey", "${projectKey}", "reportId", "${reportId}"})
    @RequestMapping("/api/reports/snapshots/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam String reportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }
        // Runs outside the transaction, with the raw projectKey and reportId passed through
        // unresolved.
        List<ReportSnapshot> list = reportsSnapshotsService.listSorted_NT(projectKey, reportId);
        writeJSON(resp, list);
    }

    @AuditedCall({"msgType", "reports-list"})
    @RequestMapping("/api/reports/snapshots/list-for-all")
    public void listForAll(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // Keyed by each report's smart id, so the client can match snapshot lists to reports
        // without knowing their project keys.
        Map<String, List<ReportSnapshot>> snapshotsMap = new HashMap<>();
        AuthCtx user;
        List<AccessibleObjectsService.AccessibleObject> list;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            // Only reports the user may read are returned, so the map never gains entries for
            // reports hidden from this user.
            list = accessibleObjectsService.listAccessibleObjectsUnsafe(user, projectKey, ITaggingService.TaggableType.REPORT, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        // Enriches the list after the transaction has closed, before the per-report snapshot
        // lookups run.
        accessibleObjectsService.addKernelSpecInfo_NT(user,list);
        for (AccessibleObjectsService.AccessibleObject object : list) {
            // Each report's lookup uses its own project key and id, not the request's projectKey.
            snapshotsMap.put(object.smartId, reportsSnapshotsService.listSorted_NT(object.projectKey, object.id));
        }
        writeJSON(resp, snapshotsMap);
    }

    @CallUsedByDashboard
    @AuditedCall({"msgType", "report-snapshot-view", "projectKey", "${projectKey}", "reportId", "${id}"})
    @RequestMapping("/api/reports/snapshots/view")
    public void view(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String id,
                                @RequestParam String timestamp,
                                @RequestParam String format) throws Exception {
        // id is parsed as a report smart name, so the project used below is
        // ref.getProjectKey(projectKey) and not necessarily the request's projectKey.
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.REPORT, id);

        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
        }

        // A blank format becomes null here and is filled in from files already on disk; a
        // non-blank, unknown format fails in parseFormat.
        Report.ReportOutputFormat viewFormat = StringUtils.isBlank(format) ? null : parseFormat(format);
        // A non-numeric timestamp such as "abc" throws from parseTimestamp before any file is
        // looked up.
        Long t = parseTimestamp(timestamp);

        ReportSnapshot snapshot = new ReportSnapshot(ref.getProjectKey(projectKey), ref.objectId, t);
        if(viewFormat == null){
            viewFormat = reportsSnapshotsService.findExistingFormatForBackwardsCompatibility(snapshot);
        }
        // Still null means no stored output in any known format, so the client gets the not-found
        // body instead of an HTTP error.
        if(viewFormat == null){
            logger.warn("Report snapshot not found");
            writeJSON(resp, getViewJSONError(EXPORT_NOT_FOUND));
            return;
        }
        logger.info("Get report snapshot for timestamp " + t);

        File viewFile = reportsSnapshotsService.getSnapshotOutputFile(snapshot, viewFormat);
        logger.info("File:" + viewFile.getAbsolutePath());

        if(viewFile.exists()){
            try (FileInputStream input = new FileInputStream(viewFile)){
                // The whole file is buffered in memory, then sent as EncodedContent tagged with
                // the format's content type.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(input, bos);
                writeJSON(resp, new EncodedContent(bos.toByteArray(), viewFormat.getContentType()));
            }
        } else {
            logger.warn("Report snapshot not found: " + viewFile.getAbsolutePath());
            writeJSON(resp, getViewJSONError(EXPORT_NOT_FOUND));
        }
    }

    private EncodedContent getViewJSONError(String err){
        return new EncodedContent(err.getBytes(), "text/html");
    }

    @CallUsedByDashboard
    @AuditedCall({"msgType", "report-snapshot-get", "projectKey", "${projectKey}", "reportId", "${id}"})
    @RequestMapping("/api/reports/snapshots/get")
    public void get(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String id,
                                @RequestParam(required = false) String timestamp) throws Exception {

        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.REPORT, id);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
        }

        // A missing or blank timestamp leaves t at 0, which selects the latest snapshot below.
        long t = 0L;
        if (StringUtils.isNotBlank(timestamp)) {
            // Unlike view, this is not wrapped, so a non-numeric timestamp surfaces as a
            // NumberFormatException.
            t = Long.parseLong(timestamp);
        }
        ReportSnapshot snapshot = null;
        try {
            // A timestamp of 0, whether sent or defaulted, also selects the latest snapshot. Both
            // lookups resolve the smart id through ref.
            if (t == 0L) {
                snapshot = reportsSnapshotsService.getLast_NT(ref.getProjectKey(projectKey), ref.objectId);
            } else {
                snapshot = reportsSnapshotsService.getForTimestamp_NT(ref.getProjectKey(projectKey), ref.objectId, t);
            }
        } catch (NotFoundException e) {
            logger.info("Report snapshot not found. " + ExceptionUtils.getMessageWithCauses(e));
        }
        if (snapshot != null) {
            writeJSON(resp, snapshot);
        } else {
            throw ErrorContext.iaef("No snapshot found for %s.%s", projectKey, id);
        }
    }

    @AuditedCall({"msgType", "report-snapshot-download", "projectKey", "${projectKey}", "reportId", "${id}"})
    @RequestMapping("/api/reports/snapshots/download")
    public void download(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String id,
                                        @RequestParam(required = false) String format) throws Exception {
        // format is optional in the mapping but required here, so a blank value is rejected before
        // any lookup.
        if (StringUtils.isBlank(format)) {
            throw new IllegalArgumentException("Invalid download format: " + format);
        }
        Report.ReportOutputFormat downloadFormat = parseFormat(format);

        Insight insight;
        Report report;
        try (Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF variant of the user lookup, unlike the other handlers here.
            AuthCtx u = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            // id names an insight, not a report: the report is reached through the insight's
            // reportSmartId, resolved against the insight's own project key.
            insight = insightsService.getMandatoryUnsafe(projectKey, id);
            ReportInsightParams insightParams = insight.getParamsAs(ReportInsightParams.class);
            AnyLoc loc = AnyLoc.resolveSmart(insight.projectKey, insightParams.reportSmartId);
            report = reportsService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
        }
        // The insight, not a request parameter, decides which snapshot is downloaded.
        ReportSnapshot snapshot = reportsSnapshotsService.getSnapshotFromInsight_NT(insight);

        File file = reportsSnapshotsService.getSnapshotOutputFile(snapshot, downloadFormat);
        // The file name comes from the report name plus the format's extension, so a report named
        // Sales with an extension of pdf downloads as Sales.pdf.
        String downloadName = report.name + "." + downloadFormat.getExtension();
        writeFileForDownload(resp, file, downloadFormat.getContentType(), downloadName);
    }

    /**
     * valueOf needs the exact enum constant name, so a case mismatch fails too. Any exception,
     * including one for a null argument, becomes an iaef that says "view format" even when the
     * call comes from download.
     */
    private Report.ReportOutputFormat parseFormat(String format){
        try {
            return Report.ReportOutputFormat.valueOf(format);
        } catch (Exception e){
            logger.info("Invalid view format: '" + format + "'. " + ExceptionUtils.getMessageWithCauses(e));
            throw ErrorContext.iaef("Invalid view format: %s. ", format);
        }
    }

    /**
     * Returns a boxed Long, and any parse failure, including null or blank input, is rethrown as
     * an iaef that names the bad value.
     */
    private Long parseTimestamp(String timestamp){
        try {
            return Long.parseLong(timestamp);
        }catch (Exception e){
            logger.info("Invalid timestamp: '" + timestamp + "'. " + ExceptionUtils.getMessageWithCauses(e));
            throw ErrorContext.iaef("Invalid timestamp: %s", timestamp);
        }
    }

    /**
     * Shared by every handler here, under the dku.reports.snapshots category.
     */
    static Logger logger = Logger.getLogger("dku.reports.snapshots");
}
