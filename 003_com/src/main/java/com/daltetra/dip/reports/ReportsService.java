/*
 * Stores, copies and deletes code reports per project through ReportsDAO, and runs their builds as
 * background futures. Save, copy and delete take the write transaction from TransactionContext,
 * run the custom policy hooks before writing to the DAO, and queue a TaggableObjectChangedEvent to
 * be published after the transaction. Build output lives in a per-project "code-reports" folder
 * with one subfolder per report id, which delete and deleteForProject remove, while downloads go
 * to temp files under "code-reports-downloads". Builds run in ReportSingleFormatBuildFutureThread
 * through RMarkdownReportRunner, and a download may instead copy a file from the first of the
 * sorted snapshots in ReportSnapshotCopyThread.
 */
package com.daltetra.dip.reports;

import static com.daltetra.dip.futures.DSSFuturePayloadUtils.forTaggableObject;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.reports.RMarkdownReportRunner.ReportBuildResponse;
import com.daltetra.dip.reports.Report.ReportOutputFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportsService {

    @Autowired
    private ReportsDAO dao;

    @Autowired
    private TaggingService taggingService;
    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ReportsSnapshotsService reportsExportService;
    @Autowired
    private ReportsTemplateService templatesService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    public List<Report> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    public Report getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public Report getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public Report getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * Builds one list item per report, in the order the DAO returns them, and fills each item's
     * edition info from that report's tags; a project with no reports yields an empty list.
     */
    public List<Report.ReportListItem> listHeads(String projectKey) throws IOException {
        List<Report.ReportListItem> ret = new ArrayList<Report.ReportListItem>();
        for (Report report : dao.listUnsafe(projectKey)) {
            Report.ReportListItem listItem = new Report.ReportListItem(report);
            taggableObjectsService.setEditionInfoFromTags(report, listItem);
            ret.add(listItem);
        }
        return ret;
    }

    /**
     * Creates a report with buildOnSave enabled and the template's script, then saves it with
     * creation set so that default custom fields apply and a REPORT_CREATE event is queued; the
     * script is returned beside the report because the Report object does not hold it.
     */
    public ReportWithScript create(String projectKey, String name, ReportTemplateDesc templateDesc) throws Exception {
        String id;
        // Draws short random ids until the project has no report with that id, so a collision only
        // costs another draw.
        do {
            id = SecretKeyGenerator.generateSmall();
        } while (dao.getOrNullUnsafe(projectKey, id) != null);
        Report report = new Report();
        report.id = id;
        report.projectKey = projectKey;
        report.name = name;
        report.params = new Report.ReportParams();
        report.params.buildOnSave = true;
        // The folder is resolved even for an empty template id; initReport then ignores it and
        // returns an empty script.
        File templateFolder = templatesService.getTemplateDir(templateDesc.type, templateDesc);
        String script = initReport(templateDesc.id, templateFolder);
        save(report, script, true);
        return new ReportWithScript(report, script);
    }

    /**
     * Requires non-null params, a write transaction, and a user who passes failIfNoSafeCode; any
     * of these failing throws before anything is read or written. Returns the same report instance
     * it was given.
     */
    public Report save(Report report, String script, boolean creation) throws Exception {
        Preconditions.checkNotNull(report.params, "Report params are required");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.getUser().failIfNoSafeCode("save a code report");


        // Loaded before dao.save so that the previous name and tags are still available for the
        // rename check and the creation version tag; read after the save it would already hold the
        // new state.
        Report existing = dao.getOrNullUnsafe(report.projectKey, report.id);
        taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(report, existing);
        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(report);
        }
        // The hook gets the stored state and the new report before the write, so a hook that
        // throws stops the save with nothing written.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(report.projectKey, report.id), report);

        dao.save(report, script);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", report.name);

        // Creation always gives REPORT_CREATE, whatever the name. Otherwise RENAME needs both
        // names present and different: saving "Sales" over a stored "Sales Q1" gives RENAME with
        // newName "Sales" and oldName "Sales Q1", while a null new name or no stored report gives
        // EDIT.
        ActionType action;
        if (creation) {
            action = ActionType.REPORT_CREATE;
        } else {
            // If the name has changed
            if (report.name != null && existing != null && !report.name.equals(existing.name)) {
                action = ActionType.REPORT_RENAME;
                details.addProperty("newName", report.name);
                details.addProperty("oldName", existing.name);
            }
            else {
               action = ActionType.REPORT_EDIT;
            }
        }
        taggingService.onObjectSaved(report.projectKey, report.tags);
        // The event carries the display name and, for a rename, both names, and is only queued
        // here; publishAfterTransaction ties its sending to the current transaction.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.REPORT, report.projectKey, report.id, t.getUser(), action).withDetails(details));

        return report;
    }

    /**
     * The pre-delete hook runs even when no report exists for the id, receiving null; in that case
     * the event is still published, but without objectDisplayName.
     */
    public void delete(AuthCtx authCtx, String projectKey, String id) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        JsonObject details = new JsonObject();

        Report wa = dao.getOrNull(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(authCtx, wa);
        if (wa != null) {
            details.addProperty("objectDisplayName",  wa.name);
        }

        // Build files and snapshots are removed before the DAO entry; failures in deleteBuildFiles
        // are only logged, so they never stop the delete.
        deleteBuildFiles(projectKey, id);
        reportsExportService.deleteForReport(projectKey, id);
        dao.delete(projectKey, id);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.REPORT, projectKey, id, t.getUser(), ActionType.REPORT_DELETE).withDetails(details));
    }

    /**
     * Turns the loaded report object into the copy and saves it with the source script under a new
     * id; a blank or null newName keeps the original name, so copying "Sales" with "  " yields a
     * second "Sales".
     */
    public Report copy(String projectKey, String id, String newName) throws Exception{
        Report report = dao.getMandatory(projectKey, id);
        String script = dao.getPayloadOrNull(projectKey, id);
        newName = StringUtils.isBlank(newName) ? report.name : newName;
        
        Preconditions.checkArgument(report.projectKey != null, "Original report has no project key");
        // The original name and id go into the details here, before they are overwritten below, so
        // the event still names the source report.
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", newName);
        ActionType action = ActionType.REPORT_CREATE;
        details.addProperty("copy", true);
        details.addProperty("originalObjectName", report.name);
        details.addProperty("originalObjectId", report.id);
        
        AuthCtx user = TransactionContext.retrieveWrite().getUser();

        report.id = SecretKeyGenerator.generateSmall();
        report.name = newName;
        // Starts a fresh version tag for the copying user and reuses it as the creation tag, so
        // the copy does not inherit the source report's edit history.
        report.versionTag = VersionTag.increment(null, user.getIdentifier());
        report.creationTag = report.versionTag;
        // Passing null as the previous state makes the hook treat the copy as a new object.
        customPolicyHooksRegistry.onPreObjectSave(user, null, report);

        dao.save(report, script);

        taggingService.onObjectSaved(report.projectKey, report.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.REPORT, report.projectKey, report.id, user, action).withDetails(details));

        return report;
    }

    /**
     * Removes every build folder of the project at once; any failure, including the
     * IllegalArgumentException a blank project key raises, is logged and swallowed, so this never
     * throws.
     */
    public void deleteForProject(String projectKey) {
        try {
            File folder = getProjectReportsBuildFolder(projectKey);
            if (folder.exists()) {
                DKUFileUtils.forceDelete(folder);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete built rmarkdown reports", e);
        }
    }

    /**
     * Same swallowing as deleteForProject: a blank id or key fails the precondition inside the try
     * and ends up only as a warning.
     */
    public void deleteBuildFiles(String projectKey, String id) {
        try {
            File file = getReportBuildFolder(projectKey, id);
            if (file.exists()) {
                DKUFileUtils.forceDelete(file);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete built rmarkdown report", e);
        }
    }

    /**
     * Builds the preview (the report's view format into its view file) and returns the
     * FutureResponse from runFuture instead of waiting for the ReportBuildResponse.
     */
    public FutureResponse<ReportBuildResponse> build_NT(Report report, String script, AuthCtx authCtx) throws Exception {
        ReportSingleFormatBuildFutureThread ft = makePreviewThread(report, script, authCtx);
        return futureService.runFuture(ft, 10000, new TypeToken<FutureResponse<ReportBuildResponse>>() {});
    }

    /**
     * Same preview build as build_NT, but runAndWait blocks until the build ends and hands back
     * its ReportBuildResponse.
     */
    public ReportBuildResponse buildSync_NT(Report report, String script, AuthCtx authCtx) throws Exception {
        ReportSingleFormatBuildFutureThread ft = makePreviewThread(report, script, authCtx);
        return futureService.<ReportBuildResponse>runAndWait(ft, new TypeToken<FutureResponse<ReportBuildResponse>>() {});
    }

    /**
     * Without forcedOutputFile the output path depends only on project key, report id and format,
     * so repeated downloads of one format reuse the same "_main" temp file. When snapshots are
     * allowed and the first snapshot has the format, the file is copied rather than rebuilt.
     */
    public FutureResponse<ReportBuildResponse> startDownload_NT(AuthCtx authCtx,  Report report, String script, ReportOutputFormat format, boolean useLatestSnapshotIfItContainsFormat,
               File forcedOutputFile) throws Exception {
        logger.infoV("Starting download of report %s.%s (format=%s mayUseLatestSnapshot=%s)", report.projectKey, report.id, format, useLatestSnapshotIfItContainsFormat);

        File outputFile = forcedOutputFile == null ? getSingleReportDownloadFile(report, format) : forcedOutputFile;

        if (useLatestSnapshotIfItContainsFormat) {
            List<ReportSnapshot> snapshots = reportsExportService.listSorted_NT(report.projectKey, report.id);
            // Only the first snapshot is checked: if it lacks the format the code falls through to
            // a full build, even when a later snapshot has it.
            if (snapshots.size() > 0) {
                ReportSnapshot firstSnapshot = snapshots.get(0);
                if (firstSnapshot.availableFormats.contains(format)) {
                    logger.infoV("First snapshot (%s) contains format %s, using it", firstSnapshot.timestamp, format);
                    return futureService.runFuture(new ReportSnapshotCopyThread(firstSnapshot, format, outputFile, authCtx), 1000, new TypeToken<FutureResponse<ReportBuildResponse>>() {});
                }
            }
        }

        logger.info("Could not use latest snapshot (either disallowed or not usable), building the download directly");
        return futureService.runFuture(new ReportSingleFormatBuildFutureThread(report, script, format, outputFile, authCtx), 1000, new TypeToken<FutureResponse<ReportBuildResponse>>() {});
    }


    public String getScript(String projectKey, String id) throws IOException {
        return dao.getPayloadOrNull(projectKey, id);
    }

    /**
     * The file sits in the report's build folder and is named after the id, so a report with id
     * ab12 and a view format whose extension is html maps to ab12/ab12.html under the project
     * folder; params must be set, as save requires.
     */
    public File getReportViewFile(Report report) {
      return DKUFileUtils.getWithin(getReportBuildFolder(report), report.id + '.' + report.params.viewFormat.getExtension());
    }

    /**
     * Its name differs from the one getSingleReportDownloadFile uses only by that method's "_main"
     * suffix.
     */
    public File newReportDownloadTempFile(Report report, ReportOutputFormat downloadFormat) {
        return DSSTempUtils.getTempFileNoCreate("code-reports-downloads", report.projectKey + "." + report.id + "." + downloadFormat, downloadFormat.getExtension());
    }

    public File getSingleReportDownloadFile(Report report, ReportOutputFormat downloadFormat) throws IOException {
        return DSSTempUtils.getTempFileWithSpecificName("code-reports-downloads", report.projectKey + "." + report.id + "." + downloadFormat + "_main", downloadFormat.getExtension());
    }

    /**
     * A blank template id gives an empty script without touching the folder; a template without
     * script.Rmd also gives an empty script, with an info log.
     */
    private String initReport(String templateId, File templateFolder) throws IOException {
        String script = "";
        if (StringUtils.isNotBlank(templateId)) {
            File scriptFile = new File(templateFolder, "script.Rmd");
            if (scriptFile.exists()) {
                script = DKUFileUtils.readFileToStringUTF8(scriptFile);
            } else {
                logger.info("Empty report template: " + templateId);
            }
        }
        return script;
    }

    private File getReportBuildFolder(Report report) {
        return getReportBuildFolder(report.projectKey, report.id);
    }

    /**
     * A blank id is rejected with IllegalArgumentException before any path is built, so the
     * project folder itself can never be returned here and then deleted as if it were a report
     * folder.
     */
    private File getReportBuildFolder(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Report id not specified");
        return DKUFileUtils.getWithin(getProjectReportsBuildFolder(projectKey), id);
    }

    /**
     * A blank project key is rejected the same way; otherwise the folder is resolved under
     * "code-reports" by ApplicationConfigurator.
     */
    private File getProjectReportsBuildFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Report projectKey not specified");
        return ApplicationConfigurator.getFile("code-reports", projectKey);
    }

    /**
     * Preview builds always target the view file, so each preview writes to the same path as the
     * one before it.
     */
    private ReportSingleFormatBuildFutureThread makePreviewThread(Report report, String script, AuthCtx authCtx) {
        logger.info("Build report " + report.name  + '(' + report.getFullId() + ')');

        ReportOutputFormat format = report.params.viewFormat;
        File outputFile = getReportViewFile(report);
        return new ReportSingleFormatBuildFutureThread(report, script, format, outputFile, authCtx);
    }

    /**
     * Pairs a report with its script so create can return both, since the script is stored apart
     * from the Report object.
     */
    public static class ReportWithScript {
        public Report report;
        public String script;

        public ReportWithScript(Report report, String script) {
            this.report = report;
            this.script = script;
        }
    }

    /**
     * Builds one report in one output format to one file. The SmartLogTailBuilder is passed into
     * the runner, and getLog returns whatever it has gathered.
     */
    private static class ReportSingleFormatBuildFutureThread extends SimpleFutureThread<ReportBuildResponse> {
        private Report report;
        private String script;
        private ReportOutputFormat format;
        private File outputFile;

        private SmartLogTailBuilder smartLogTailBuilder = new SmartLogTailBuilder();

        ReportSingleFormatBuildFutureThread(Report report, String script, ReportOutputFormat format, File outputFile, AuthCtx owner) {
            super(owner);
            this.report = report;
            this.script = script;
            this.format = format;
            this.outputFile = outputFile;
        }

        public SmartLogTail getLog() {
            return smartLogTailBuilder.get();
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload ret = new FuturePayload();
            // Lists the report as the future's target, so the running build is tied to that
            // object.
            ret.targets = Lists.newArrayList(forTaggableObject(report));
            ret.displayName = "Build report";
            ret.action = "BUILD_REPORT";
            return ret;
        }

        @Override
        public ReportBuildResponse compute() throws Exception {
            // A new runner is made for each compute call, using the owner passed to
            // SimpleFutureThread.
            RMarkdownReportRunner builder = new RMarkdownReportRunner(report, script, format, outputFile, owner);
            return builder.build(smartLogTailBuilder);
        }
    }

    /**
     * Not static, unlike the build thread, because compute needs the enclosing service's
     * reportsExportService to find the snapshot file.
     */
    private class ReportSnapshotCopyThread extends SimpleFutureThread<ReportBuildResponse> {
        private ReportSnapshot snapshot;
        private ReportOutputFormat format;
        private File outputFile;

        public ReportSnapshotCopyThread(ReportSnapshot snapshot, ReportOutputFormat format, File outputFile, AuthCtx authCtx) {
            super(authCtx);
            this.snapshot = snapshot;
            this.format = format;
            this.outputFile = outputFile;
        }

        @Override
        protected ReportBuildResponse compute() throws Exception {
            // On success the response is empty, since the file was copied rather than built; a
            // failure is logged and rethrown, so the future itself fails.
            ReportBuildResponse ret = new ReportBuildResponse();
            try {
                File snapshotFile = reportsExportService.getSnapshotOutputFile(snapshot, format);
                FileUtils.copyFile(snapshotFile, outputFile);
                return ret;

            } catch (Exception e) {
                logger.error("Failed to copy report", e);
                throw e;
            }
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload ret = new FuturePayload();
            ret.displayName = "Copy report for download";
            ret.action = "BUILD_REPORT";
            return ret;
        }
    }

    /**
     * One logger for the service and both thread classes, which is why the static nested class can
     * use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.reports.service");
}
