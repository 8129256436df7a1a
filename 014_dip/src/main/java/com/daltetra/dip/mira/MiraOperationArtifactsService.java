/*
 * Stores and finds the on-disk artifacts of Mira operations: operation JSON records, per-run
 * report JSON files and their logs, all under directories resolved through MiraFilesAndDirectories
 * and DKUApp. Listing is built on two methods: streamOperationDirectories picks the directories
 * for an optional infra, agent and operation type, and streamDirectory lists one directory level
 * while skipping symbolic links. streamOperationFiles and calculateStorageUsage both build on that
 * pair. Operation records are written by writeOperation as a temp file that is then moved into
 * place. The result writers copy metadata from the operation onto the result and name each report
 * after its end time in UTC seconds. The readers reverse this: they parse those names back into
 * timestamps, pick the newest report by name and fill blank infra and agent fields from the
 * report's folder path.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamDatasetBuildOperation;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationResult;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.operations.DamPlatformActivationOperation;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraOperationArtifactsService {
    /**
     * Points at one report file; sortTimestamp is the epoch-millisecond time parsed from the file
     * name, and operationKey is "report:" followed by the file's path relative to the infra data
     * directory, with forward slashes.
     */
    public record ReportFileReference(File file, long sortTimestamp, String operationKey) {
    }

    /**
     * Totals produced by calculateStorageUsage; fileCount adds up regular files from both the
     * operation directories and the log tree.
     */
    @UIModel
    public static class StorageUsage {
        /**
         * Bytes of regular files found directly inside operation directories; files inside their
         * subdirectories are not counted.
         */
        public long operationsBytes;
        /**
         * Bytes of every regular file anywhere under mira/logs, at any depth.
         */
        public long logsBytes;
        public long fileCount;
        /**
         * Epoch milliseconds taken after both passes have finished.
         */
        public long computedAt;
    }

    /**
     * Sums sizes in two passes, first the operation directories and then the log tree. The
     * thread's interrupt flag is checked before each file, so an interrupted caller gets an
     * InterruptedIOException instead of waiting for the whole walk.
     */
    public StorageUsage calculateStorageUsage() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        StorageUsage usage = new StorageUsage();
        // flatMap closes each directory listing once its entries are consumed, and the
        // try-with-resources closes the outer stream, so no directory handle outlives the walk.
        try (Stream<File> files = streamOperationDirectories(null, null, null)
                .flatMap(this::streamDirectory)) {
            files.forEach(file -> {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Storage calculation interrupted");
                    }
                    // NOFOLLOW_LINKS reads the entry itself, so a link is never sized as its
                    // target.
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
                    // Checked exceptions cannot leave the lambda, so they are wrapped here and
                    // unwrapped below.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Rethrows the original IOException, whether an interruption or a listing failure from
            // streamDirectory, so callers get the checked exception the signature declares.
            throw e.getCause();
        }
        // Unlike the first pass, this walks the whole log tree recursively; walkFileTree does not
        // follow symbolic links by default.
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
                // A file that vanished, or a missing mira/logs root, is skipped rather than
                // failing the whole calculation.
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
     * Lists one level of a directory lazily, and the caller must close the returned stream because
     * it holds an open directory handle. A missing path or a plain file yields an empty stream,
     * and any other listing error is thrown unchecked.
     */
    public Stream<File> streamDirectory(@NonNull File directory) {
        // Skip directories reached through a symbolic link, as well as symbolic-link entries.
        for (Path parent = directory.toPath(); parent != null; parent = parent.getParent()) {
            if (java.nio.file.Files.isSymbolicLink(parent)) {
                return Stream.empty();
            }
        }
        try {
            // Link entries are dropped one by one here; the loop above covers the directory and
            // its ancestors.
            return java.nio.file.Files.list(directory.toPath())
                    .filter(path -> !java.nio.file.Files.isSymbolicLink(path))
                    .map(Path::toFile);
        } catch (NoSuchFileException | NotDirectoryException e) {
            return Stream.empty();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list operation directory " + directory, e);
        }
    }

    /**
     * Streams operation directories, optionally restricted to an infra, an agent and an operation type.
     */
    public Stream<File> streamOperationDirectories(@Nullable String infraName,
                                                   @Nullable String agentId,
                                                   @Nullable String operationType) {
        // With no infra, the result is the global alert-evaluation directory, when the type allows
        // it, followed by a recursive call for each subdirectory of mira/infras with the same
        // agent and type filters.
        if (infraName == null) {
            Stream<File> evaluations = operationType == null || "alert-evaluation".equals(operationType)
                    ? Stream.of(MiraFilesAndDirectories.ALERT_EVALUATION_OPERATIONS_DIRECTORY)
                    : Stream.empty();
            // The alert-evaluation directory does not belong to any infra, so this type needs no
            // infra walk.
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

        // Without an agent, all four infra-level directories are candidates. With an agent, only
        // the platform-activation directory stays at infra level, alongside that agent's own
        // directories.
        Stream<File> infraDirectories = agentId == null
                ? Stream.of(
                MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName),
                MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(infraName),
                MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName),
                MiraFilesAndDirectories.getDatasetBuildOperationsDirectory(infraName)
        ) : Stream.of(MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName));
        Stream<File> agentDirectories = Stream.empty();
        // Agent directories are built only when the type could be one of the three agent operation
        // kinds, which avoids listing the agents folder for any other type.
        if (operationType == null
                || "log-fetch".equals(operationType)
                || "operational-metrics-fetch".equals(operationType)
                || "agent-reviews".equals(operationType)) {
            // Without an agent, every subdirectory of the infra's agents folder is used. With one,
            // its directory is used whether or not it exists, and streamDirectory later returns
            // nothing for a missing one.
            Stream<File> agents = agentId == null
                    ? streamDirectory(MiraFilesAndDirectories.getInfraAgentsDataDirectory(infraName)).filter(File::isDirectory)
                    : Stream.of(MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId));
            agentDirectories = agents.flatMap(agent -> Stream.of(
                    new File(agent, "operations-results/log-fetch"),
                    new File(agent, "operations-results/operational-metrics-fetch"),
                    new File(agent, "operations-results/agent-reviews")
            ));
        }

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
        // Only regular .json files are kept, which also leaves out the operation-*.tmp files that
        // writeOperation creates during a write.
        return streamOperationDirectories(infraName, agentId, operationType)
                .flatMap(this::streamDirectory)
                .filter(file -> file.isFile() && file.getName().endsWith(".json"));
    }

    public void writeAlertEvaluationOperation(@NonNull DamAlertEvaluationOperation operation) throws IOException {
        writeOperation(
                DKUFileUtils.getWithin(MiraFilesAndDirectories.ALERT_EVALUATION_OPERATIONS_DIRECTORY, operation.operationId + ".json"),
                operation
        );
    }

    /**
     * Removes the evaluation's log and up to four rotated copies before the JSON record; for id X
     * these are X.log and X.log.1 through X.log.4. deleteIfExists makes each step a no-op when its
     * file is absent.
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
     * Writes the JSON to a temp file in the target's own directory and then moves it over the
     * target. Where the file system supports an atomic move, readers see either the old file or
     * the complete new one.
     */
    public void writeOperation(@NonNull File file, @NonNull DamOperation operation) throws IOException {
        DKUFileUtils.mkdirsParent(file);
        // Creating the temp file beside the target keeps the move on one file system, which an
        // atomic move requires.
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
                // Falls back to a plain replacing move, which is not atomic.
                java.nio.file.Files.move(temporaryFile, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failed serialization or move it removes the leftover file.
            java.nio.file.Files.deleteIfExists(temporaryFile);
        }
    }

    public void deletePlatformActivationOperation(@NonNull String infraName, @NonNull String operationId) throws IOException {
        java.nio.file.Files.deleteIfExists(getPlatformActivationOperationFile(infraName, operationId).toPath());
    }

    private File getPlatformActivationOperationFile(String infraName, String operationId) {
        return DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getPlatformActivationOperationsDirectory(infraName),
                operationId + ".json"
        );
    }

    /**
     * Copies operation metadata onto the result, writes the result as a scan report named after
     * its end time and returns the report's absolute path. Reports that end in the same UTC second
     * map to the same file name.
     */
    public String writeInfraScanResult(@NonNull DamInfraScanOperation operation,
                                       @NonNull DamInfraScanResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, null);
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getInfraScanReportsDirectory(operation.infraName),
                buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        return reportFile.getAbsolutePath();
    }

    /**
     * Same flow as writeInfraScanResult, writing into the infra's uptime-test report directory.
     */
    public String writeCanaryRunResult(@NonNull DamCanaryRunOperation operation,
                                       @NonNull DamCanaryRunResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, null);
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getInfraUptimeTestReportsDirectory(operation.infraName),
                buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        return reportFile.getAbsolutePath();
    }

    /**
     * Same flow for an agent's log fetch; the agent id is passed so that applyResultMetadata can
     * set it on agent fetch results.
     */
    public String writeLogFetchResult(@NonNull DamLogFetchOperation operation,
                                      @NonNull DamDatasetFetchResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, operation.agentId);
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "log-fetch"),
                buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        return reportFile.getAbsolutePath();
    }

    /**
     * Same flow for an agent's operational metrics fetch, written to that agent's
     * operational-metrics-fetch report directory.
     */
    public String writeOperationalMetricsFetchResult(@NonNull DamOperationalMetricsFetchOperation operation,
                                                     @NonNull DamOperationalMetricsFetchResult result) throws IOException {
        applyResultMetadata(result, operation, operation.status, operation.errorMessage, operation.agentId);
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "operational-metrics-fetch"),
                buildReportFileName(result.endTimestamp > 0 ? result.endTimestamp : System.currentTimeMillis())
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        return reportFile.getAbsolutePath();
    }

    public String writeAgentReviewsResult(@NonNull DamAgentReviewsOperation operation,
                                          @NonNull DamAgentReviewsResult result) throws IOException {
        // Passes the result's own status and error as overrides; when either is null, the
        // operation's value is used instead.
        applyResultMetadata(result, operation, result.operationStatus, result.errorMessage, operation.agentId);
        // Assigned here whatever the result's type, because applyResultMetadata sets agentId only
        // on DamAgentFetchResult instances.
        result.agentId = operation.agentId;
        File reportFile = DKUFileUtils.getWithin(
                MiraFilesAndDirectories.getAgentOperationReportsDirectory(operation.infraName, operation.agentId, "agent-reviews"),
                buildReportFileName(result.endTimestamp)
        );
        DKUFileUtils.mkdirsParent(reportFile);
        JSON.prettyToFile(result, reportFile);
        return reportFile.getAbsolutePath();
    }

    /**
     * Parses any report as the common result type, then fills in infra and agent fields that the
     * stored JSON left blank, using the report's folder path.
     */
    public DamOperationResult readResult(@NonNull File reportFile) throws IOException {
        DamOperationResult result = JSON.parseFile(reportFile, DamOperationResult.class);
        populateMissingLocatorFields(reportFile, result);
        return result;
    }

    public boolean isWithinSnapshot(@NonNull ReportFileReference reference, long snapshotTimestamp) {
        // Report file names only have second precision; for reports written during the snapshot's own
        // second, the file modification time is compared with the snapshot instead.
        long snapshotSecond = snapshotTimestamp - Math.floorMod(snapshotTimestamp, 1_000L);
        return reference.sortTimestamp() < snapshotSecond
                || (reference.sortTimestamp() == snapshotSecond && reference.file().lastModified() <= snapshotTimestamp);
    }

    /**
     * Builds a reference only for a file whose name has the report timestamp form and whose
     * normalized absolute path lies inside the infra's data directory; any other file returns
     * null.
     */
    public @Nullable ReportFileReference toInfraReportFileReference(@NonNull String infraName,
                                                                    @NonNull File reportFile) {
        String fileName = reportFile.getName();
        if (!REPORT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
            return null;
        }

        File infraFolder = MiraFilesAndDirectories.getInfraDataDirectory(infraName);
        Path infraPath = infraFolder.toPath().toAbsolutePath().normalize();
        Path reportPath = reportFile.toPath().toAbsolutePath().normalize();
        // Because both paths are normalized first, a path that uses .. segments to leave the infra
        // directory is rejected.
        if (!reportPath.startsWith(infraPath)) {
            return null;
        }

        try {
            String timestampPart = fileName.substring(0, fileName.length() - ".json".length());
            // The formatter carries the UTC zone, so the parsed fields resolve to an instant; for
            // example, 1970-01-01_00-00-01.json sorts at 1_000.
            long sortTimestamp = Instant.from(REPORT_FILE_NAME_FORMAT.parse(timestampPart)).toEpochMilli();
            String relativePath = infraPath.relativize(reportPath).toString().replace(File.separatorChar, '/');
            return new ReportFileReference(reportFile, sortTimestamp, "report:" + relativePath);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Returns null when the scans folder is absent or is not a directory; otherwise it hands the
     * report name pattern to DKUFileUtils.newestByNameFile.
     */
    public @Nullable File findLatestInfraScanReportFile(@NonNull String infraName) {
        File scansFolder = MiraFilesAndDirectories.getInfraScanReportsDirectory(infraName);
        if (!scansFolder.isDirectory()) {
            return null;
        }
        return DKUFileUtils.newestByNameFile(scansFolder, REPORT_FILE_NAME_PATTERN.pattern());
    }

    public @Nullable File findLatestLogFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestLogFetchReportFile(infraName, agentId);
    }

    public @Nullable File getLatestLogFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "log-fetch"));
    }

    public @Nullable File getLatestOperationalMetricsFetchReportFile(@NonNull String infraName, @NonNull String agentId) {
        return getLatestReportFile(MiraFilesAndDirectories.getAgentOperationReportsDirectory(infraName, agentId, "operational-metrics-fetch"));
    }

    /**
     * Recovers locator fields from the folder layout and writes each one only when the stored
     * value is blank. Scan and uptime-test reports take the infra name from two levels above their
     * folder. Log-fetch and operational-metrics-fetch reports take the agent id from two levels
     * above and the infra name from four levels above. Reports in any other folder, agent-reviews
     * included, are left unchanged.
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
     * Report names are fixed-width, zero-padded UTC timestamps, so the greatest name is the latest
     * report; a missing directory gives null.
     */
    private @Nullable File getLatestReportFile(@NonNull File reportDirectory) {
        try (Stream<File> files = streamDirectory(reportDirectory)) {
            return files
                    .filter(file -> file.isFile() && REPORT_FILE_NAME_PATTERN.matcher(file.getName()).matches())
                    .max(java.util.Comparator.comparing(File::getName))
                    .orElse(null);
        }
    }

    /**
     * Copies identity, creator, trigger and timing fields from the operation. A null override
     * falls back to the operation's status or error, and a non-positive operation end time is
     * replaced by the current time. agentId is set only on agent fetch results, where it is
     * assigned even when null.
     */
    private static void applyResultMetadata(@NonNull DamOperationResult result,
                                            @NonNull DamOperation operation,
                                            DamOperationStatus statusOverride,
                                            String errorMessageOverride,
                                            String agentId) {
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

    /**
     * Formats in UTC at second precision and drops the milliseconds, so epoch millisecond 0
     * becomes 1970-01-01_00-00-00.json.
     */
    private static String buildReportFileName(long timestamp) {
        return REPORT_FILE_NAME_FORMAT.format(Instant.ofEpochMilli(timestamp)) + ".json";
    }

    private static final DateTimeFormatter REPORT_FILE_NAME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneOffset.UTC);

    /**
     * Matches whole file names and must stay in step with REPORT_FILE_NAME_FORMAT, because readers
     * use it to select the files that the writers named.
     */
    private static final Pattern REPORT_FILE_NAME_PATTERN =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.json");
}
