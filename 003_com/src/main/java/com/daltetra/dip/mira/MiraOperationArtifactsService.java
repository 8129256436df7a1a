package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraOperationArtifactsService {

    public record ReportFileReference(
        File file,
        long sortTimestamp,
        String operationKey
    ) {}
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.operation-artifacts");

    /**
     * The name is UTC time to the second, with fixed-width fields, so sorting names as text sorts
     * them by time. Results whose end times fall in the same second get the same name and path.
     */
    private static final DateTimeFormatter REPORT_FILE_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneOffset.UTC);
    private static final String REPORT_RETENTION_MAX_FILES_DIP_PROPERTY = "dku.mira.operations.reports.maxFilesPerDirectory";
    private static final int DEFAULT_REPORT_RETENTION_MAX_FILES = 100;
    /**
     * This must keep matching REPORT_FILE_NAME_FORMAT plus ".json". Listings, cleanup and lookups
     * only see files that match it.
     */
    private static final Pattern REPORT_FILE_NAME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.json");
    private static final FilenameFilter REPORT_FILE_FILTER = (dir, name) -> REPORT_FILE_NAME_PATTERN.matcher(name).matches();

    public String writeInfraScanResult(@NonNull DamInfraScanOperation operation, @NonNull DamInfraScanResult result) throws IOException {
        // Metadata is applied first so that result.endTimestamp is already set (it is always
        // positive afterwards) and can name the file.
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, null);
        File reportFile = DKUFileUtils.getWithin(
            MiraFilesAndDirectories.getInfraScanReportsDirectory(operation.infraName),
            buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        // Cleanup runs after the write, so the new file counts toward the limit. The oldest names
        // are deleted first.
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    public String writeCanaryRunResult(@NonNull DamCanaryRunOperation operation, @NonNull DamCanaryRunResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, null);
        File reportFile = DKUFileUtils.getWithin(
            MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(operation.infraName),
            buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    public String writeLogFetchResult(@NonNull DamLogFetchOperation operation, @NonNull DamDatasetFetchResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, operation.agentId);
        File reportFile = DKUFileUtils.getWithin(
            MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "log-fetch"),
            buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    public void updateExistingLogFetchResultReport(@NonNull DamLogFetchOperation operation, @NonNull DamDatasetFetchResult result, @NonNull String reportPath) throws IOException {
        rewriteExistingAgentFetchResultReport(operation, result, operation.agentId, reportPath);
    }

    public String writeOperationalMetricsFetchResult(@NonNull DamOperationalMetricsFetchOperation operation, @NonNull DamOperationalMetricsFetchResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, operation.agentId);
        File reportFile = DKUFileUtils.getWithin(
            MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "operational-metrics-fetch"),
            buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    public void updateExistingOperationalMetricsFetchResultReport(@NonNull DamOperationalMetricsFetchOperation operation, @NonNull DamOperationalMetricsFetchResult result, @NonNull String reportPath) throws IOException {
        rewriteExistingAgentFetchResultReport(operation, result, operation.agentId, reportPath);
    }
    
    /**
     * Rewrites the file at the given path and keeps its old name, even if endTimestamp has
     * changed. This path is not checked against the report directories, and no cleanup runs.
     */
    private void rewriteExistingAgentFetchResultReport(@NonNull DamOperation operation, @NonNull DamAgentFetchResult result, @NonNull String agentId, @NonNull String reportPath) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, agentId);
        File reportFile = new File(reportPath);
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
    }

    /**
     * Infra name and agent id that are blank in the file are filled in from where the file sits in
     * the directory tree.
     */
    public DamOperationResult readResult(@NonNull File reportFile) throws IOException {
        DamOperationResult result = JSON.parseFile(reportFile, DamOperationResult.class);
        populateMissingLocatorFields(reportFile, result);
        return result;
    }

    /**
     * Covers scans, uptime tests and the two agent report types. Entries in the agents folder that
     * are not directories are skipped.
     */
    public List<File> listInfraReportFiles(@NonNull String infraName) {
        List<File> reportFiles = new ArrayList<>();
        File scansFolder = MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName);
        reportFiles.addAll(DKUFileUtils.listFiles(scansFolder, REPORT_FILE_FILTER));
        File uptimeTestsFolder = MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(infraName);
        reportFiles.addAll(DKUFileUtils.listFiles(uptimeTestsFolder, REPORT_FILE_FILTER));
        File agentsFolder = MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName);
        for (File agentFolder : DKUFileUtils.listFiles(agentsFolder)) {
            if (agentFolder.isDirectory()) {
                reportFiles.addAll(DKUFileUtils.listFiles(MiraFilesAndDirectories
                    .getAgentOperationReportsDirectory(infraName, agentFolder.getName(), "log-fetch"), REPORT_FILE_FILTER));
                reportFiles.addAll(DKUFileUtils.listFiles(MiraFilesAndDirectories
                    .getAgentOperationReportsDirectory(infraName, agentFolder.getName(), "operational-metrics-fetch"), REPORT_FILE_FILTER));
            }
        }
        return reportFiles;
    }

    public List<ReportFileReference> listInfraReportFileReferences(@NonNull String infraName, @NonNull String operationType, long snapshotTimestamp) {
        List<ReportFileReference> references = new ArrayList<>();
        for (File reportFile : listInfraReportFiles(infraName, operationType)) {
            ReportFileReference reference = toInfraReportFileReference(infraName, reportFile);
            if (reference != null && isWithinSnapshot(reference, snapshotTimestamp)) {
                references.add(reference);
            }
        }
        return references;
    }

    /**
     * Any type other than "infra-scan" or "canary-run" is used as the name of the report
     * subdirectory under each agent.
     */
    private List<File> listInfraReportFiles(@NonNull String infraName, @NonNull String operationType) {
        if ("infra-scan".equals(operationType)) {
            return DKUFileUtils.listFiles(MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName), REPORT_FILE_FILTER);
        }
        if ("canary-run".equals(operationType)) {
            return DKUFileUtils.listFiles(MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(infraName), REPORT_FILE_FILTER);
        }

        List<File> reportFiles = new ArrayList<>();
        File agentsFolder = MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName);
        for (File agentFolder : DKUFileUtils.listFiles(agentsFolder)) {
            if (agentFolder.isDirectory()) {
                reportFiles.addAll(DKUFileUtils.listFiles(
                    MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentFolder.getName(), operationType),
                    REPORT_FILE_FILTER
                ));
            }
        }
        return reportFiles;
    }

    public boolean isWithinSnapshot(@NonNull ReportFileReference reference, long snapshotTimestamp) {
        // File names only carry whole seconds, so the snapshot is floored to its second. For
        // example, 1700000000123 becomes 1700000000000. floorMod also floors negative values: -1
        // becomes -1000. A report named in an earlier second is always included. A report named in
        // the snapshot's own second is included only if the file was last modified at or before
        // the exact snapshot millisecond.
        long snapshotSecond = snapshotTimestamp - Math.floorMod(snapshotTimestamp, 1000L);
        return reference.sortTimestamp() < snapshotSecond ||
            (reference.sortTimestamp() == snapshotSecond && reference.file().lastModified() <= snapshotTimestamp);
    }

    /**
     * Returns null in three cases: the name does not match the pattern, the normalized path is not
     * under the infra data directory, or the digits are not a valid time (for example, month 13
     * matches the pattern but fails to parse).
     */
    public @Nullable ReportFileReference toInfraReportFileReference(
        @NonNull String infraName,
        @NonNull File reportFile
    ) {
        String fileName = reportFile.getName();
        if (!REPORT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
            return null;
        }

        File infraFolder = MiraFilesAndDirectories.getInfraDataDirectory(infraName);
        Path infraPath = infraFolder.toPath().toAbsolutePath().normalize();
        Path reportPath = reportFile.toPath().toAbsolutePath().normalize();
        if (!reportPath.startsWith(infraPath)) {
            return null;
        }

        try {
            // Strips the five-character ".json" suffix before parsing.
            String timestampPart = fileName.substring(0, fileName.length() - ".json".length());
            // Instant.from works here only because the formatter has a UTC zone. Without a zone,
            // the parse has no offset to turn into an instant.
            long sortTimestamp = Instant.from(REPORT_FILE_NAME_FORMAT.parse(timestampPart)).toEpochMilli();
            // The key uses '/' separators on every platform, so the same file always gives the
            // same "report:" key.
            String relativePath = infraPath.relativize(reportPath).toString().replace(java.io.File.separatorChar, '/');
            return new ReportFileReference(reportFile, sortTimestamp, "report:" + relativePath);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public @Nullable File findLatestInfraScanReportFile(@NonNull String infraName) {
        File scansFolder = MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName);
        if (!scansFolder.isDirectory()) {
            return null;
        }
        return DKUFileUtils.newestByNameFile(scansFolder, REPORT_FILE_NAME_PATTERN.pattern());
    }

    public @Nullable File findLatestLogFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        File logFetchFolder = MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "log-fetch");
        if (!logFetchFolder.isDirectory()) {
            return null;
        }
        return DKUFileUtils.newestByNameFile(logFetchFolder, REPORT_FILE_NAME_PATTERN.pattern());
    }

    public List<File> listAgentReportFiles(@NonNull String infraName, @NonNull String agentId) {
        List<File> reportFiles = new ArrayList<>();
        reportFiles.addAll(DKUFileUtils.listFiles(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "log-fetch"), REPORT_FILE_FILTER));
        reportFiles.addAll(DKUFileUtils.listFiles(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "operational-metrics-fetch"), REPORT_FILE_FILTER));
        return reportFiles;
    }

    public @Nullable File getLatestLogFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "log-fetch"));
    }

    public @Nullable File getLatestOperationalMetricsFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "operational-metrics-fetch"));
    }

    public File findInfraOperationReportFile(@NonNull String infraName, @NonNull String operationId) {
        return findReportFileByOperationId(listInfraReportFiles(infraName), operationId);
    }

    public File findInfraOperationReportFile(@NonNull String infraName, @NonNull String operationType, @NonNull String operationId) {
        return findReportFileByOperationId(listInfraReportFiles(infraName, operationType), operationId);
    }

    public File findAgentOperationReportFile(@NonNull String infraName, @NonNull String agentId, @NonNull String operationId) {
        return findReportFileByOperationId(listAgentReportFiles(infraName, agentId), operationId);
    }

    /**
     * Only fills fields that are blank. For scans and uptime tests, the folder two levels above
     * the file's folder is taken as the infra folder. For agent reports, the layout is
     * infra/agents/agent/operations/type/file. This method returns without changes if any ancestor
     * is missing or if the folder name is not one of the four known types.
     */
    private void populateMissingLocatorFields(@NonNull File reportFile, @NonNull DamOperationResult result) {
        File parentFolder = reportFile.getParentFile();
        if (parentFolder == null) {
            return;
        }

        if ("scans".equals(parentFolder.getName()) || "uptime-tests".equals(parentFolder.getName())) {
            File operationsDataFolder = parentFolder.getParentFile();
            File infraFolder = operationsDataFolder == null ? null : operationsDataFolder.getParentFile();
            if (infraFolder != null && StringUtils.isBlank(result.infraName)) {
                result.infraName = infraFolder.getName();
            }
            return;
        }

        if (!"log-fetch".equals(parentFolder.getName()) && !"operational-metrics-fetch".equals(parentFolder.getName())) {
            return;
        }

        File operationsFolder = parentFolder.getParentFile();
        if (operationsFolder == null) {
            return;
        }
        File agentFolder = operationsFolder.getParentFile();
        if (agentFolder == null) {
            return;
        }
        File agentsFolder = agentFolder.getParentFile();
        File infraFolder = agentsFolder == null ? null : agentsFolder.getParentFile();
        if (infraFolder != null && StringUtils.isBlank(result.infraName)) {
            result.infraName = infraFolder.getName();
        }
        if (result instanceof DamAgentFetchResult agentFetchResult && StringUtils.isBlank(agentFetchResult.agentId)) {
            agentFetchResult.agentId = agentFolder.getName();
        }
    }

    /**
     * Reads every candidate file in list order and returns the first whose operationId matches. It
     * returns null if none match. Files that fail to read are logged at debug level and skipped.
     */
    private File findReportFileByOperationId(@NonNull List<File> reportFiles, @NonNull String operationId) {
        for (File reportFile : reportFiles) {
            try {
                DamOperationResult result = readResult(reportFile);
                if (!StringUtils.equals(result.operationId, operationId)) {
                    continue;
                }
                return reportFile;
            } catch (IOException e) {
                logger.debugV(e, "Could not read MIRA operation report %s while looking for operation %s", reportFile, operationId);
            }
        }
        return null;
    }

    /**
     * Because names sort by time, the greatest name is the newest report. Returns null when the
     * directory has no matching files.
     */
    private @Nullable File getLatestReportFile(@NonNull File reportDirectory) {
        return DKUFileUtils.listFiles(reportDirectory, REPORT_FILE_FILTER).stream()
            .max(java.util.Comparator.comparing(File::getName))
            .orElse(null);
    }

    /**
     * A null override falls back to the operation's own field. endTimestamp falls back to the
     * current time, so it is always positive afterwards. For agent fetch results, agentId is
     * always overwritten, even with null.
     */
    private static void applyResultMetadata(
        @NonNull DamOperationResult result,
        @NonNull DamOperation operation,
        DamOperationStatus statusOverride,
        String errorMessageOverride,
        String agentId
    ) {
        result.operationId = operation.operationId;
        result.infraName = operation.infraName;
        result.operationStatus = statusOverride == null ? operation.status : statusOverride;
        result.createdBy = operation.createdBy;
        result.createdByDisplayName = operation.createdByDisplayName;
        result.triggerType = operation.triggerType;
        result.errorMessage = errorMessageOverride == null ? operation.errorMessage : errorMessageOverride;
        result.queuedTimestamp = operation.queuedTimestamp;
        result.startTimestamp = operation.startTimestamp;
        result.endTimestamp = operation.endTimestamp > 0 ? operation.endTimestamp : System.currentTimeMillis();
        if (result instanceof DamAgentFetchResult agentFetchResult) {
            agentFetchResult.agentId = agentId;
        }
    }

    private static String buildReportFileName(long timestamp) {
        return REPORT_FILE_NAME_FORMAT.format(Instant.ofEpochMilli(timestamp)) + ".json";
    }

    private void cleanupReportDirectory(@NonNull File reportDirectory) {
        // Values of the property below 1 are raised to 1, so at least one report per directory is
        // always kept.
        cleanupReportDirectory(
            reportDirectory,
            Math.max(1, DKUApp.getProperty(REPORT_RETENTION_MAX_FILES_DIP_PROPERTY, DEFAULT_REPORT_RETENTION_MAX_FILES))
        );
    }

    /**
     * Deletes the oldest reports first. For example, 103 files with maxFiles 100 means the three
     * oldest go. The count only drops on a successful delete, so a failed deletion moves on to the
     * next-oldest file. If more deletions fail than there are extra files, the directory can stay
     * above maxFiles.
     */
    static void cleanupReportDirectory(@NonNull File reportDirectory, int maxFiles) {
        if (maxFiles < 1) {
            return;
        }

        logger.debugV("Checking whether MIRA report cleanup is needed in %s with maxFiles=%d", reportDirectory.getAbsolutePath(), maxFiles);
        List<File> reportFiles = DKUFileUtils.listFiles(reportDirectory, REPORT_FILE_FILTER);
        if (reportFiles.size() <= maxFiles) {
            return;
        }

        reportFiles.sort(java.util.Comparator.comparing(File::getName));
        int filesToDelete = reportFiles.size() - maxFiles;
        for (File reportFile : reportFiles) {
            if (filesToDelete <= 0) {
                break;
            }
            try {
                DKUFileUtils.forceDelete(reportFile);
                logger.infoV("Deleted old MIRA report file %s", reportFile.getAbsolutePath());
                filesToDelete--;
            } catch (IOException ignored) {
                logger.errorV(ignored, "Failed to delete old MIRA report file %s", reportFile.getAbsolutePath());
            }
        }
    }
}
