/*
 * Persists operation results as JSON report files named by their end time, reads them back, and
 * finds or lists them by infra, agent, operation type or operation ID. Each report writer stamps
 * the result through applyResultMetadata, names the file from the end timestamp at one-second
 * resolution in UTC, writes pretty JSON, then prunes the directory so only the newest names are
 * kept. Lookups by operation ID parse each candidate through readResult, which also fills blank
 * infra and agent names from the directory layout. A second group streams operation directories
 * and files for storage accounting, and writes operation records through a temporary file that is
 * then moved into place.
 */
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
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.operations.DamDatasetBuildOperation;
import com.daltetra.dip.mira.operations.DamPlatformActivationOperation;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.j2ts.annotations.UIModel;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

@Service
public class MiraOperationArtifactsService {

    /**
     * Pairs a report file with the epoch-millisecond time parsed from its name and a key made of
     * "report:" plus its path relative to the infra data directory, with forward slashes.
     */
    public record ReportFileReference(
        File file,
        long sortTimestamp,
        String operationKey
    ) {}
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.operation-artifacts");

    /**
     * Names carry no milliseconds, so results ending at 12:30:05.100 and 12:30:05.900 UTC get the
     * same name, and the later write replaces the earlier file.
     */
    private static final DateTimeFormatter REPORT_FILE_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneOffset.UTC);
    /**
     * This property is read at every cleanup, and the caller raises values below 1 to 1.
     */
    private static final String REPORT_RETENTION_MAX_FILES_DIP_PROPERTY = "dku.mira.operations.reports.maxFilesPerDirectory";
    private static final int DEFAULT_REPORT_RETENTION_MAX_FILES = 100;
    /**
     * Matches only names made by buildReportFileName, so listing and cleanup skip temporary files
     * and operation-ID-named records in the same directories.
     */
    private static final Pattern REPORT_FILE_NAME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.json");
    private static final FilenameFilter REPORT_FILE_FILTER = (dir, name) -> REPORT_FILE_NAME_PATTERN.matcher(name).matches();

    /**
     * Writes the result into the infra's scan reports directory, prunes old reports and returns
     * the absolute path; the name uses the end time that applyResultMetadata has just set.
     */
    public String writeInfraScanResult(@NonNull DamInfraScanOperation operation, @NonNull DamInfraScanResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, null);
        File reportFile = DKUFileUtils.getWithin(
            MiraFilesAndDirectories.getInfraScanReportsDirectory(operation.infraName),
            buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        // Creates the reports directory on the first write, because it must exist before the JSON
        // file is written.
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        // Pruning runs after the write, so the new file counts toward the limit.
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    /**
     * Follows the same steps as writeInfraScanResult, but writes into the infra's uptime-tests
     * directory.
     */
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

    /**
     * Writes into the agent's log-fetch directory and records the operation's agent ID on the
     * result.
     */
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

    /**
     * Overwrites a report at the path it was first written to, with no renaming and no pruning, so
     * the file keeps its first name even if the end time has since changed.
     */
    public void updateExistingLogFetchResultReport(@NonNull DamLogFetchOperation operation, @NonNull DamDatasetFetchResult result, @NonNull String reportPath) throws IOException {
        rewriteExistingAgentFetchResultReport(operation, result, operation.agentId, reportPath);
    }

    /**
     * Follows the same steps as writeLogFetchResult, but writes into the agent's
     * operational-metrics-fetch directory.
     */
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
     * Stamps the metadata again and overwrites reportPath in place; the path is used as given and
     * is not resolved against any reports directory.
     */
    private void rewriteExistingAgentFetchResultReport(@NonNull DamOperation operation, @NonNull DamAgentFetchResult result, @NonNull String agentId, @NonNull String reportPath) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, agentId);
        File reportFile = new File(reportPath);
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
    }

    /**
     * Parses the file as the base result type, then fills infra and agent names that the JSON
     * leaves blank from the directories around the file.
     */
    public DamOperationResult readResult(@NonNull File reportFile) throws IOException {
        DamOperationResult result = JSON.parseFile(reportFile, DamOperationResult.class);
        populateMissingLocatorFields(reportFile, result);
        return result;
    }

    /**
     * Collects report names from the scan and uptime-test directories and from each agent's
     * log-fetch and operational-metrics-fetch directories; agent-reviews reports are not included,
     * and the list follows directory order without sorting.
     */
    public List<File> listInfraReportFiles(@NonNull String infraName) {
        List<File> reportFiles = new ArrayList<>();
        File scansFolder = MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName);
        reportFiles.addAll(DKUFileUtils.listFiles(scansFolder, REPORT_FILE_FILTER));
        File uptimeTestsFolder = MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(infraName);
        reportFiles.addAll(DKUFileUtils.listFiles(uptimeTestsFolder, REPORT_FILE_FILTER));
        File agentsFolder = MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName);
        // Skips entries under the agents directory that are not directories.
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

    /**
     * Keeps only files of one operation type whose names parse and that fall within the snapshot;
     * files rejected by toInfraReportFileReference are dropped without logging.
     */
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
     * infra-scan and canary-run map to fixed infra directories; any other string is used as the
     * name of a per-agent subdirectory under every agent.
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

    /**
     * Names are truncated to the second, so a report is in the snapshot if its name's second is
     * before the snapshot's second, or equal to it with lastModified at or before the exact
     * snapshot time. For example, snapshot 10500 ms gives second 10000, and a file named for 10000
     * counts only if it was modified at or before 10500. floorMod keeps the truncation downward
     * for negative values too.
     */
    public boolean isWithinSnapshot(@NonNull ReportFileReference reference, long snapshotTimestamp) {
        long snapshotSecond = snapshotTimestamp - Math.floorMod(snapshotTimestamp, 1000L);
        return reference.sortTimestamp() < snapshotSecond ||
            (reference.sortTimestamp() == snapshotSecond && reference.file().lastModified() <= snapshotTimestamp);
    }

    /**
     * Returns null when the name does not match, when the normalised file path lies outside the
     * normalised infra data directory, or when the name is not a valid date-time.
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
        // startsWith compares whole path elements, so a sibling directory whose name merely begins
        // with the infra directory's name is rejected.
        if (!reportPath.startsWith(infraPath)) {
            return null;
        }

        try {
            // Removes the .json suffix, which the pattern match above guarantees is present.
            String timestampPart = fileName.substring(0, fileName.length() - ".json".length());
            // The formatter carries the UTC zone, so the parsed fields resolve to an instant.
            long sortTimestamp = Instant.from(REPORT_FILE_NAME_FORMAT.parse(timestampPart)).toEpochMilli();
            // Separators are normalised so that keys are the same on every platform.
            String relativePath = infraPath.relativize(reportPath).toString().replace(java.io.File.separatorChar, '/');
            return new ReportFileReference(reportFile, sortTimestamp, "report:" + relativePath);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Returns null if the scans directory is missing; otherwise it takes the newest file by name,
     * which is also the latest by time because the name fields are fixed-width.
     */
    public @Nullable File findLatestInfraScanReportFile(@NonNull String infraName) {
        File scansFolder = MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName);
        if (!scansFolder.isDirectory()) {
            return null;
        }
        return DKUFileUtils.newestByNameFile(scansFolder, REPORT_FILE_NAME_PATTERN.pattern());
    }

    /**
     * Returns null if the agent's log-fetch directory is missing, and otherwise takes the newest
     * file by name.
     */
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

    /**
     * Unlike findLatestLogFetchReportFile, this does not check the directory first; it picks the
     * greatest name through getLatestReportFile.
     */
    public @Nullable File getLatestLogFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "log-fetch"));
    }

    public @Nullable File getLatestOperationalMetricsFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "operational-metrics-fetch"));
    }

    /**
     * Parses each report file in turn until one has a matching operationId, and returns null when
     * none does.
     */
    public File findInfraOperationReportFile(@NonNull String infraName, @NonNull String operationId) {
        return findReportFileByOperationId(listInfraReportFiles(infraName), operationId);
    }

    /**
     * Searches only the directories of the given operation type.
     */
    public File findInfraOperationReportFile(@NonNull String infraName, @NonNull String operationType, @NonNull String operationId) {
        return findReportFileByOperationId(listInfraReportFiles(infraName, operationType), operationId);
    }

    public File findAgentOperationReportFile(@NonNull String infraName, @NonNull String agentId, @NonNull String operationId) {
        return findReportFileByOperationId(listAgentReportFiles(infraName, agentId), operationId);
    }

    /**
     * Works from two layouts: infra/x/scans or uptime-tests/file, and
     * infra/agents/agent/y/log-fetch or operational-metrics-fetch/file. A value is filled only
     * when the parsed field is blank, and a file under any other parent directory is left
     * unchanged.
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
        // Only agent-fetch results carry an agent ID, and it is taken from the agent directory's
        // name when blank.
        if (result instanceof DamAgentFetchResult agentFetchResult && StringUtils.isBlank(agentFetchResult.agentId)) {
            agentFetchResult.agentId = agentFolder.getName();
        }
    }

    /**
     * A read failure is logged at debug level and that file is skipped, so one unreadable report
     * does not stop the search; the first match in list order wins.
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
     * The greatest name is the latest time because the name fields are fixed-width and run from
     * most to least significant; returns null when no file matches.
     */
    private @Nullable File getLatestReportFile(@NonNull File reportDirectory) {
        return DKUFileUtils.listFiles(reportDirectory, REPORT_FILE_FILTER).stream()
            .max(java.util.Comparator.comparing(File::getName))
            .orElse(null);
    }

    /**
     * Copies identity, trigger and timing fields from the operation onto the result, and a null
     * override falls back to the operation's own status or error message. The agent ID is set only
     * on agent-fetch results and may be null.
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
        // When the operation has no end time, the current time is used, so the report name derives
        // from a concrete moment.
        result.endTimestamp = operation.endTimestamp > 0 ? operation.endTimestamp : System.currentTimeMillis();
        if (result instanceof DamAgentFetchResult agentFetchResult) {
            agentFetchResult.agentId = agentId;
        }
    }

    /**
     * Drops milliseconds, so 12:30:05.999 UTC gives a name ending in _12-30-05.json.
     */
    private static String buildReportFileName(long timestamp) {
        return REPORT_FILE_NAME_FORMAT.format(Instant.ofEpochMilli(timestamp)) + ".json";
    }

    /**
     * Reads the limit at each call, so a changed property applies at the next write, and a
     * configured zero or negative value becomes 1.
     */
    private void cleanupReportDirectory(@NonNull File reportDirectory) {
        cleanupReportDirectory(
            reportDirectory,
            Math.max(1, DKUApp.getProperty(REPORT_RETENTION_MAX_FILES_DIP_PROPERTY, DEFAULT_REPORT_RETENTION_MAX_FILES))
        );
    }

    /**
     * Deletes the oldest names until the number of deletions equals the excess; for example, 103
     * files with maxFiles 100 removes the three smallest names. A failed delete is logged and the
     * loop moves on to the next-oldest name without counting it.
     */
    static void cleanupReportDirectory(@NonNull File reportDirectory, int maxFiles) {
        // Guards direct callers of this overload; the instance overload has already raised the
        // limit to at least 1.
        if (maxFiles < 1) {
            return;
        }

        logger.debugV("Checking whether MIRA report cleanup is needed in %s with maxFiles=%d", reportDirectory.getAbsolutePath(), maxFiles);
        List<File> reportFiles = DKUFileUtils.listFiles(reportDirectory, REPORT_FILE_FILTER);
        if (reportFiles.size() <= maxFiles) {
            return;
        }

        // Fixed-width names sort lexicographically in time order, so the oldest come first.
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

    /**
     * Holds the bytes of operation data and of logs separately, a combined count of regular files,
     * and the epoch-millisecond time the totals were finished.
     */
    @UIModel
    public static class StorageUsage {
        public long operationsBytes;
        public long logsBytes;
        public long fileCount;
        public long computedAt;
    }

    /**
     * Counts the direct entries of each operation directory, then walks the whole mira/logs tree,
     * adding the sizes of regular files without following symbolic links. It must run with no
     * transaction attached. Interruption is checked at each file and raised as
     * InterruptedIOException, and files that vanish during the walk are skipped.
     */
    public StorageUsage calculateStorageUsage() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        StorageUsage usage = new StorageUsage();
        // Only the immediate entries of each operation directory are counted; subdirectories are
        // not regular files and add nothing.
        try (Stream<File> files = streamOperationDirectories(null, null, null)
                .flatMap(this::streamDirectory)) {
            files.forEach(file -> {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Storage calculation interrupted");
                    }
                    BasicFileAttributes attributes = java.nio.file.Files.readAttributes(
                            file.toPath(),
                            BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS
                    );
                    if (attributes.isRegularFile()) {
                        usage.operationsBytes += attributes.size();
                        usage.fileCount++;
                    }
                } catch (NoSuchFileException ignored) {
                    // File disappeared while walking the tree; ignore it in the size estimate.
                } catch (IOException e) {
                    // Wrapped because the forEach lambda cannot throw checked exceptions, then
                    // unwrapped below so callers still receive the IOException.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        // Unlike the operations pass, this walk recurses into subdirectories, and walkFileTree
        // does not follow links by default.
        Files.walkFileTree(DKUApp.getFile("mira/logs").toPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Storage calculation interrupted");
                }
                if (attributes.isRegularFile()) {
                    usage.logsBytes += attributes.size();
                    usage.fileCount++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // A missing file, or a missing logs root, is skipped; any other failure ends the
                // whole calculation.
                if (exc instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw exc;
            }
        });
        usage.computedAt = System.currentTimeMillis();
        return usage;
    }

    /**
     * Returns the immediate entries of a directory, leaving out symbolic links. The stream is
     * empty when the directory or any ancestor is a link, or when the directory is missing or is
     * not a directory. The stream holds an open directory handle, and flatMap in the callers
     * closes each listed stream once it has been consumed.
     */
    public Stream<File> streamDirectory(@NonNull File directory) {
        // Skip directories reached through a symbolic link, as well as symbolic-link entries.
        for (Path parent = directory.toPath(); parent != null; parent = parent.getParent()) {
            // Checks every ancestor up to the root, which costs one lookup per path element.
            if (java.nio.file.Files.isSymbolicLink(parent)) {
                return Stream.empty();
            }
        }
        try {
            return java.nio.file.Files.list(directory.toPath())
                    .filter(path -> !java.nio.file.Files.isSymbolicLink(path))
                    .map(Path::toFile);
        } catch (NoSuchFileException | NotDirectoryException e) {
            return Stream.empty();
        } catch (IOException e) {
            // Other listing errors are thrown unchecked so that the method can be used inside
            // stream pipelines.
            throw new UncheckedIOException("Could not list operation directory " + directory, e);
        }
    }

    /**
     * Streams operation directories, optionally restricted to an infra, an agent and an operation type.
     */
    public Stream<File> streamOperationDirectories(@Nullable String infraName,
                                                   @Nullable String agentId,
                                                   @Nullable String operationType) {
        // With no infra given, the global alert-evaluation directory comes first, followed by each
        // infra directory with the same agent and type filters; the alert-evaluation type returns
        // only the global directory.
        if (infraName == null) {
            Stream<File> evaluations = operationType == null || "alert-evaluation".equals(operationType)
                    ? Stream.of(MiraFilesAndDirectories.ALERT_EVALUATION_OPERATIONS_DIRECTORY)
                    : Stream.empty();
            if ("alert-evaluation".equals(operationType)) {
                return evaluations;
            }
            return Stream.concat(
                    evaluations,
                    streamDirectory(DKUApp.getFile("mira/infras"))
                            .filter(File::isDirectory)
                            .flatMap(infra -> streamOperationDirectories(infra.getName(), agentId, operationType))
            );
        }

        // When an agent is given, the platform-activation directory is the only infra-level
        // directory included.
        Stream<File> infraDirectories = agentId == null
                ? Stream.of(
                MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName),
                MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(infraName),
                MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName),
                MiraFilesAndDirectories.getDatasetBuildOperationsDirectory(infraName)
        ) : Stream.of(MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName));
        Stream<File> agentDirectories = Stream.empty();
        // Agent directories are added when there is no type or when the type is one of the three
        // agent operation types, and every agent is listed when no agent is given.
        if (operationType == null
                || "log-fetch".equals(operationType)
                || "operational-metrics-fetch".equals(operationType)
                || "agent-reviews".equals(operationType)) {
            Stream<File> agents = agentId == null
                    ? streamDirectory(MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName)).filter(File::isDirectory)
                    : Stream.of(MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId));
            agentDirectories = agents.flatMap(agent -> Stream.of(
                    new File(agent, "operations-results/log-fetch"),
                    new File(agent, "operations-results/operational-metrics-fetch"),
                    new File(agent, "operations-results/agent-reviews")
            ));
        }

        // The filter maps the scans and uptime-tests directory names to the infra-scan and
        // canary-run types, and compares every other directory by its own name.
        return Stream.concat(infraDirectories, agentDirectories)
                .filter(directory -> {
                    if (operationType != null) {
                        String s = switch (directory.getName()) {
                            case "scans" -> "infra-scan";
                            case "uptime-tests" -> "canary-run";
                            default -> directory.getName();
                        };
                        if (!operationType.equals(s)) {
                            return false;
                        }
                    }
                    return true;
                });
    }

    /**
     * Streams operation JSON files, optionally restricted to an infra, an agent and an operation type.
     */
    public Stream<File> streamOperationFiles(@Nullable String infraName,
                                             @Nullable String agentId,
                                             @Nullable String operationType) {
        // Returns the JSON files directly inside each selected directory, which covers both
        // time-named reports and records named by operation ID.
        return streamOperationDirectories(infraName, agentId, operationType)
                .flatMap(this::streamDirectory)
                .filter(file -> file.isFile() && file.getName().endsWith(".json"));
    }

    /**
     * The file is named by operation ID, so writing the same operation again replaces its record.
     */
    public void writeAlertEvaluationOperation(@NonNull DamAlertEvaluationOperation operation) throws IOException {
        writeOperation(
                DKUFileUtils.getWithin(MiraFilesAndDirectories.ALERT_EVALUATION_OPERATIONS_DIRECTORY, operation.operationId + ".json"),
                operation
        );
    }

    /**
     * Removes the main log, its rotated copies .1 through .4, and then the JSON record, ignoring
     * any that are missing; for example, ID x deletes x.log, x.log.1 to x.log.4, and x.json.
     */
    public void deleteAlertEvaluationOperation(@NonNull String operationId) throws IOException {
        for (int rotation = 0; rotation <= 4; rotation++) {
            Files.deleteIfExists(
                    DKUFileUtils.getWithin(
                            MiraFilesAndDirectories.ALERT_EVALUATION_LOGS_DIRECTORY,
                            operationId + ".log" + (rotation == 0 ? "" : "." + rotation)
                    ).toPath()
            );
        }
        Files.deleteIfExists(
                DKUFileUtils.getWithin(MiraFilesAndDirectories.ALERT_EVALUATION_OPERATIONS_DIRECTORY, operationId + ".json").toPath()
        );
    }

    public void writePlatformActivationOperation(@NonNull DamPlatformActivationOperation operation) throws IOException {
        File file = getPlatformActivationOperationFile(operation.infraName, operation.operationId);
        writeOperation(file, operation);
    }

    public void writeDatasetBuildOperation(@NonNull DamDatasetBuildOperation operation) throws IOException {
        writeOperation(
                DKUFileUtils.getWithin(
                        MiraFilesAndDirectories.getDatasetBuildOperationsDirectory(operation.infraName),
                        operation.operationId + ".json"
                ),
                operation
        );
    }

    /**
     * Writes to a temporary file in the target's own directory, then moves it over the target, so
     * readers see either the old file or the complete new one. Where the filesystem does not
     * support atomic moves, it falls back to a plain replacing move. The .tmp suffix keeps the
     * temporary file out of the .json and report-name filters.
     */
    public void writeOperation(@NonNull File file, @NonNull DamOperation operation) throws IOException {
        DKUFileUtils.mkdirsParent(file);
        Path temporaryFile = java.nio.file.Files.createTempFile(
                file.getParentFile().toPath(),
                "operation-",
                ".tmp"
        );
        try {
            JSON.prettyToFile(operation, temporaryFile.toFile());
            try {
                java.nio.file.Files.move(
                        temporaryFile,
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                );
            } catch (AtomicMoveNotSupportedException e) {
                java.nio.file.Files.move(temporaryFile, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes the temporary file if the write or the move failed; after a successful move
            // the file no longer exists and this does nothing.
            java.nio.file.Files.deleteIfExists(temporaryFile);
        }
    }

    public void deletePlatformActivationOperation(@NonNull String infraName, @NonNull String operationId) throws IOException {
        java.nio.file.Files.deleteIfExists(getPlatformActivationOperationFile(infraName, operationId).toPath());
    }

    /**
     * Unlike the other writers, the overrides come from the result itself, so a status and error
     * message already on the result are kept unless they are null.
     */
    public String writeAgentReviewsResult(@NonNull DamAgentReviewsOperation operation,
                                          @NonNull DamAgentReviewsResult result) throws IOException {
        applyResultMetadata(result, operation, result.operationStatus, result.errorMessage, operation.agentId);
        result.agentId = operation.agentId;
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "agent-reviews"),
                buildReportFileName(result.endTimestamp)
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        cleanupReportDirectory(reportFile.getParentFile());
        return reportFile.getAbsolutePath();
    }

    /**
     * Platform-activation records are named by operation ID, so writes and deletes for the same ID
     * use the same file.
     */
    private File getPlatformActivationOperationFile(String infraName, String operationId) {
        return DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName),
                operationId + ".json"
        );
    }
}
