/*
 * Detector that runs a short direct I/O benchmark in a private temp folder and warns when
 * sequential throughput or random IOPS fall below fixed thresholds. runAnalysis does nothing when
 * both codes are excluded or the OS is Windows. Otherwise it creates an owner-only temp folder and
 * runs MiniDirectIOBench with the constant parameters below. It then saves the report as JSON
 * under the run folder and checks each non-excluded code's thresholds. The benchmark still runs
 * when only one code is excluded. Any exception in these steps becomes one fatal message.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.util.MiniDirectIOBench;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.springframework.stereotype.Component;

@Component
public class IODirectBenchDetector implements SanityCheckDetectorBase {

    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_IO_BENCH_SEQUENTIAL_PERFORMANCE_LOW(
                "Direct I/O benchmark - Sequential performance is low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_IO_BENCH_RANDOM_PERFORMANCE_LOW(
                "Direct I/O benchmark - Random performance is low", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * 128 MiB, that is 134,217,728 bytes; the sequential read size is set to the same value.
     */
    private static final long BENCH_FILE_SIZE_BYTES = 128L * 1024 * 1024;
    private static final long BENCH_SEQUENTIAL_READ_SIZE_BYTES = 128L * 1024 * 1024;
    /**
     * Fixed run times for the random read and random write phases, 4 seconds each.
     */
    private static final java.time.Duration BENCH_RANDOM_READ_DURATION = java.time.Duration.ofSeconds(4);
    private static final java.time.Duration BENCH_RANDOM_WRITE_DURATION = java.time.Duration.ofSeconds(4);
    /**
     * A warning fires when either the read or the write figure is below its threshold, not only
     * when both are.
     */
    private static final double MIN_SEQUENTIAL_MB_PER_SECOND = 50.0d;
    private static final double MIN_RANDOM_IOPS = 500.0d;
    /**
     * Clamped to the range 1 to 4: 8 CPUs give 4 threads, 2 CPUs give 2, and the max guards any
     * value below 1.
     */
    private static final int BENCH_THREAD_COUNT = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        final var messages = new SanityCheckInfoMessages();

        if (exclusionList.containsAll(Arrays.stream(Codes.values())
                .map(InfoMessage.MessageCode::getCode)
                .toList())) {
            return messages;
        }

        // Checked before any temp folder is created, so nothing touches the disk on Windows.
        if (SystemUtils.IS_OS_WINDOWS) {
            logger.info("Skipping direct I/O benchmark on Windows");
            return messages;
        }

        try (final var tempFolder = DSSTempUtils.getTempFolder("sanity-check", "io-bench-", true)) {
            // Restricts the benchmark folder to its owner before any files are written into it.
            new FilesystemACLHandler().chmod700(tempFolder);
            final var report = MiniDirectIOBench.run(
                    tempFolder.toPath(),
                    new MiniDirectIOBench.Parameters(
                            BENCH_FILE_SIZE_BYTES,
                            BENCH_SEQUENTIAL_READ_SIZE_BYTES,
                            BENCH_RANDOM_READ_DURATION,
                            BENCH_RANDOM_WRITE_DURATION,
                            BENCH_THREAD_COUNT
                    )
            );
            // The report is saved before thresholds are evaluated, so a write failure jumps to the
            // catch block and no performance warning is added.
            writeLatestReport(report);
            addWarnings(report, messages, exclusionList);
        } catch (Exception e) {
            logger.error("Direct I/O sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    private void writeLatestReport(MiniDirectIOBench.Report report) throws IOException {
        // Uses a fixed file name, so every run targets the same report file.
        final var reportFile = DKUApp.getFile("run", "latest-io-bench.json");
        JSON.prettyToFile(report, reportFile);
    }

    private void addWarnings(MiniDirectIOBench.Report report, SanityCheckInfoMessages messages, Set<String> exclusionList) {
        // For example, read 80 MB/s and write 30 MB/s trigger this warning because 30 < 50.
        if (!exclusionList.contains(Codes.WARN_MISC_IO_BENCH_SEQUENTIAL_PERFORMANCE_LOW.getCode())
                && (report.sequentialReadMBPerSecond() < MIN_SEQUENTIAL_MB_PER_SECOND
                        || report.sequentialWriteMBPerSecond() < MIN_SEQUENTIAL_MB_PER_SECOND)) {
            // Measured values are passed as preformatted two-decimal strings for the %s slots; the
            // threshold fills %.1f and shows as 50.0.
            messages.withWarningV(
                    Codes.WARN_MISC_IO_BENCH_SEQUENTIAL_PERFORMANCE_LOW,
                    InfoMessage.InfoMessageWarningSeverity.HIGH,
                    "Direct I/O sequential throughput is low: read=%s MB/s, write=%s MB/s. Expected at least %.1f MB/s for both.",
                    formatDouble(report.sequentialReadMBPerSecond()),
                    formatDouble(report.sequentialWriteMBPerSecond()),
                    MIN_SEQUENTIAL_MB_PER_SECOND);
        }
        if (!exclusionList.contains(Codes.WARN_MISC_IO_BENCH_RANDOM_PERFORMANCE_LOW.getCode())
                && (report.randomReadIOPS() < MIN_RANDOM_IOPS
                        || report.randomWriteIOPS() < MIN_RANDOM_IOPS)) {
            messages.withWarningV(
                    Codes.WARN_MISC_IO_BENCH_RANDOM_PERFORMANCE_LOW,
                    InfoMessage.InfoMessageWarningSeverity.HIGH,
                    "Direct I/O random performance is low: read=%s IOPS, write=%s IOPS. Expected at least %.1f IOPS for both.",
                    formatDouble(report.randomReadIOPS()),
                    formatDouble(report.randomWriteIOPS()),
                    MIN_RANDOM_IOPS);
        }
    }

    /**
     * Locale.ROOT forces a dot as decimal separator whatever the default locale is; 1234.567
     * becomes "1234.57".
     */
    private String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Static, so it is initialized when the class loads, before any instance method uses it, even
     * though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sanitycheck.io_bench");
}
