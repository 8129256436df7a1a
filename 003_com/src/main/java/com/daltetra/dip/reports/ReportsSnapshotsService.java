/*
 * Handles the on-disk snapshots of code reports. startCreate validates the report parameters,
 * works out the output formats and hands a ReportSnapshotFutureThread to the future service. That
 * thread builds one file per format under a single timestamp and then writes the expanded script
 * beside them. The listing and lookup methods rebuild snapshots by parsing file names of the form
 * "<timestamp>.<extension>" in the report's snapshots folder, so the names written by the thread
 * and the parser in fileToReportSnapshot must stay in step.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dashboards.insights.report.ReportInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.reports.Report.ReportOutputFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportsSnapshotsService {

    @Autowired
    private FutureService futureService;

    @Autowired
    private VariablesService variablesService;

    /**
     * Validation runs first, so a report with no snapshot formats is rejected before any
     * background work starts; the anonymous TypeToken keeps the generic response type for the
     * future service.
     */
    public FutureResponse<ReportSnapshotResponse> startCreate(Report report, String script, AuthCtx authCtx) throws Exception {
        logger.infoV("Create a new report snapshot: %s.%s",report.projectKey,report.id);

        checkParams(report.params);

        Set<Report.ReportOutputFormat> formats = listSnapshotFormats(report.params);

        ReportSnapshotFutureThread ft = new ReportSnapshotFutureThread(report, script, formats, authCtx);
        return futureService.runFuture(ft, 1000, new TypeToken<FutureResponse<ReportSnapshotResponse>>(){});
    }

    /**
     * Files are sorted by name as strings and then reversed, so for timestamps with the same
     * number of digits the newest snapshot comes first. Each file yields a snapshot with a single
     * format, and files sharing a timestamp are folded into the first snapshot seen for it. For
     * example, "100.html" and "100.pdf" give one snapshot with both formats.
     */
    public List<ReportSnapshot> listSorted_NT(String projectKey, String id) {
        List<ReportSnapshot> ret = new ArrayList<>();
        Map<Long, ReportSnapshot> snapshotByTimestamp = new HashMap<>(); // Snapshots can have multiple formats

        final File dir = getSnapshotsDir(projectKey, id);
        final File[] files = dir.listFiles();
        if (files == null) {
            return ret; // folder does not exist
        }

        Arrays.sort(files);
        Collections.reverse(Arrays.asList(files));

        for (File f : files) {
            ReportSnapshot snapshot = fileToReportSnapshot(f, projectKey, id);
            if (snapshot != null) {
                if (snapshotByTimestamp.containsKey(snapshot.timestamp)) {
                    ReportSnapshot previous = snapshotByTimestamp.get(snapshot.timestamp);
                    previous.withFormat(snapshot.availableFormats.iterator().next());
                } else {
                    snapshotByTimestamp.put(snapshot.timestamp, snapshot);
                    ret.add(snapshot);
                }
            }
        }

        return ret;
    }

    /**
     * Depends on the newest-first order of listSorted_NT; throws when the folder is missing or
     * holds no parseable file.
     */
    public ReportSnapshot getLast_NT(String projectKey, String id) throws NotFoundException {
        List<ReportSnapshot> snapshots = listSorted_NT(projectKey, id);
        if (snapshots.isEmpty()) {
            throw new NotFoundException("Report has no snapshots");
        }
        return snapshots.get(0);
    }

    /**
     * Matches the exact millisecond timestamp encoded in the file name; throws when no snapshot
     * matches.
     */
    public ReportSnapshot getForTimestamp_NT(String projectKey, String id, long timestamp) throws NotFoundException {
        List<ReportSnapshot> snapshots = listSorted_NT(projectKey, id);
        for (ReportSnapshot s : snapshots) {
            if (s.timestamp == timestamp) {
                return s;
            }
        }
        throw new NotFoundException("Report snapshot not found for timestamp " + timestamp);
    }

    /**
     * The report reference in the insight is resolved against the insight's own project. loadLast
     * selects between the newest snapshot and the one pinned by exportTimestamp.
     */
    public ReportSnapshot getSnapshotFromInsight_NT(Insight insight) throws NotFoundException {
        ReportInsightParams params = insight.getParamsAs(ReportInsightParams.class);
        AnyLoc reportLoc = AnyLoc.resolveSmart(insight.projectKey, params.reportSmartId);
        if (params.loadLast) {
            return getLast_NT(reportLoc.getProjectKey(), reportLoc.getId());
        } else {
            return getForTimestamp_NT(reportLoc.getProjectKey(), reportLoc.getId(), params.exportTimestamp);
        }
    }

    /**
     * Re-reads the folder and returns the first format found on disk for the snapshot's timestamp.
     * Returns null when no file with that timestamp has a recognised format.
     */
    public Report.ReportOutputFormat findExistingFormatForBackwardsCompatibility(ReportSnapshot snapshot) {
        for (ReportSnapshot s : listSorted_NT(snapshot.projectKey, snapshot.reportId)) {
            if (s.timestamp == snapshot.timestamp && s.availableFormats != null && s.availableFormats.iterator().hasNext()) {
                return s.availableFormats.iterator().next();
            }
        }
        return null;
    }

    /**
     * Uses the same "<timestamp>.<extension>" naming as the thread's getSnapshotsFile, which is
     * what lets fileToReportSnapshot find the file again.
     */
    public File getSnapshotOutputFile(ReportSnapshot snapshot, ReportOutputFormat viewFormat) {
        return new File(getSnapshotsDir(snapshot), snapshot.timestamp + "." + viewFormat.getExtension());
    }

    /**
     * Delete all snapshots for a given report
     */
    void deleteForReport(String projectKey, String id) {
        // Removes the whole snapshots folder for the report; errors are logged and swallowed, so
        // callers never see a failure.
        try {
            File file = getSnapshotsDir(projectKey, id);

            if (file.exists()) {
                DKUFileUtils.forceDelete(file);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete code report snapshots", e);
        }
    }

    /**
     * Keys in snapshotFormats are matched against each enum constant's toString(), and only
     * entries mapped to true are kept; unknown keys are ignored. For example, {"A": true, "B":
     * false} with view format C gives {A, C}.
     */
    private Set<ReportOutputFormat> listSnapshotFormats(Report.ReportParams params) {
        Set<Report.ReportOutputFormat> ret = new HashSet<>();

        if (params.snapshotFormats != null) {
            for (Report.ReportOutputFormat format : Report.ReportOutputFormat.values()) {
                String name = format.toString();
                if (params.snapshotFormats.containsKey(name) && params.snapshotFormats.get(name)) {
                    ret.add(format);
                }
            }
        }
        // Always include the view format
        ret.add(params.viewFormat);

        return ret;
    }

    /**
     * A non-empty map passes even if every value is false, because listSnapshotFormats still adds
     * the view format.
     */
    private void checkParams(Report.ReportParams params) throws CodedException {
        if (params == null) {
            throw new IllegalArgumentException("Empty code report params");
        }

        if (params.snapshotFormats != null && !params.snapshotFormats.isEmpty()) {
            return;
        }
        throw new CodedException(ReportCodes.ERR_INVALID_REPORT_CONFIG,"No snapshot format specified in report settings");
    }

    /**
     * Resolves to code-reports/<projectKey>/<reportId>/snapshots under the application's
     * configured location.
     */
    private File getSnapshotsDir(String projectKey, String reportId) {
        return ApplicationConfigurator.getFile("code-reports", projectKey, reportId, "snapshots");
    }

    private File getSnapshotsDir(ReportSnapshot snapshot) {
        return getSnapshotsDir(snapshot.projectKey, snapshot.reportId);
    }

    /**
     * Returns null for directories, for names with no dot or a leading dot, for extensions no
     * format claims, and for prefixes that are not all digits.
     */
    private ReportSnapshot fileToReportSnapshot(File f, String projectKey, String reportId) {
        if (f.isFile()) {
            String filename = f.getName();
            if (!f.isFile() || filename.indexOf('.') <= 0) return null;

            // Parse file
            int dot = filename.indexOf('.');
            String extension = filename.substring(dot + 1);

            filename = filename.substring(0, dot);
            ReportOutputFormat format = ReportOutputFormat.getByExtension(extension);
            if (format == null || !filename.matches("\\d*")) {
                return null;
            }

            long timestamp = Long.parseLong(filename);
            return new ReportSnapshot(projectKey, reportId, timestamp).withFormat(format);
        }
        return null;
    }

    /**
     * Runs inside the future service and builds every requested format in turn. All builds share
     * one log tail builder, so the future's log covers all of them.
     */
    private class ReportSnapshotFutureThread extends SimpleFutureThread<ReportSnapshotResponse> {

        private Report report;
        private String script;
        private Set<Report.ReportOutputFormat> formats;
        /**
         * Passed to each runner's build call, so every format's output lands in the same log that
         * getLog exposes.
         */
        private DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();

        public ReportSnapshotFutureThread(Report report, String script, Set<Report.ReportOutputFormat> formats, AuthCtx owner) {
            super(owner);
            this.report = report;
            this.script = script;
            this.formats = formats;
        }

        @Override
        public SmartLogTail getLog() {
            return smartLogTailBuilder.get();
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload ret = new FuturePayload();
            // Tags the future with the report as its target, so the task is tied to that report.
            ret.targets = Lists.newArrayList(DSSFuturePayloadUtils.forTaggableObject(report));
            ret.displayName = "Build report";
            ret.action = "BUILD_REPORT";
            return ret;
        }

        @Override
        public ReportSnapshotResponse compute() throws Exception {
            // The error context is closed when compute exits, even if a build throws.
            try (ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("RMarkdown snapshot " + report.projectKey + "." + report.id)) {
                logger.info("Starting thread to snapshot RMarkdown report");

                ReportSnapshotResponse ret = new ReportSnapshotResponse();
                // A single timestamp is taken before any build, so all format files, and the .Rmd
                // written afterwards, share one name prefix and are grouped into one snapshot when
                // listed.
                ret.snapshot = new ReportSnapshot(report.projectKey, report.id, System.currentTimeMillis());

                for (ReportOutputFormat format : formats) {
                    logger.info("Starting to snapshot to format " + format);
                    // The format is recorded before its build runs. If a build throws, the
                    // exception escapes, the later formats and the .Rmd file are skipped, and
                    // files already written stay on disk.
                    ret.snapshot.withFormat(format);

                    File outputFile = getSnapshotsFile(ret.snapshot, format);
                    RMarkdownReportRunner builder = new RMarkdownReportRunner(report, script, format, outputFile, this.owner);
                    builder.build(this.smartLogTailBuilder);

                    logger.info("Snapshot built for format " + format);
                }

                writeRmdFile(ret.snapshot);

                return ret;
            }
        }

        /**
         * Stores the script next to the outputs with ${name} references replaced by the project's
         * variables. References with no matching variable are left as written.
         */
        private void writeRmdFile(ReportSnapshot snapshot) throws IOException {
            File scriptFile = new File(getSnapshotsDir(snapshot), snapshot.timestamp + ".Rmd");
            Map<String, String> variables = variablesService.getForProject(report.projectKey).getAllVariables();
            String expanded = StrSubstitutor.replace(script, variables); // Expand project variables in the script
            FileUtils.write(scriptFile, expanded, "utf8");
        }

        private File getSnapshotsFile(ReportSnapshot snapshot, ReportOutputFormat format) {
            return new File(getSnapshotsDir(snapshot), snapshot.timestamp + "." + format.getExtension());
        }
    }

    /**
     * Result of the snapshot future; it holds the snapshot with every format that was built.
     */
    public static class ReportSnapshotResponse {
        public ReportSnapshot snapshot;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.reports.snapshots");
}
