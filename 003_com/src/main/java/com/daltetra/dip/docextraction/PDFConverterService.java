/*
 * Converts an input file to PDF by running LibreOffice headless as a subprocess, and limits
 * concurrent conversions with a round-robin instance number. That number picks both a per-instance
 * lock and a per-instance user profile directory. convertFileToPDFWithLibreOffice checks once
 * whether LibreOffice is installed, takes the next instance id and locks it, then builds the
 * soffice command. It hands the command to executeProcess, which waits up to a configurable
 * timeout and collects stdout and stderr. Checked failures, a missing output file and success are
 * all returned as PdfConverter.LibreOfficeExecutionResults values rather than thrown.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.util.LibreOfficeUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PDFConverterService {

    /**
     * Cached lookup result, where null means not yet checked; access is unsynchronized, so
     * concurrent first calls may each run the lookup.
     */
    private Boolean hasLibreOfficeBin = null;

    public boolean isLibreOfficeInstalled() {
        // Once set, the value is never reset here, so a LibreOffice installed after the first
        // check is not noticed by this instance.
        if (hasLibreOfficeBin == null) {
            hasLibreOfficeBin = LibreOfficeUtil.findLibreOfficeBin().isPresent();
        }
        return hasLibreOfficeBin.booleanValue();
    }


    /**
     * The parameter is in seconds and is converted to milliseconds; the default 1800 gives
     * 1,800,000 ms.
     */
    public static final long LIBREOFFICE_TIMEOUT_IN_MS = DKUApp.getParams().getLongParam("dku.docextraction.pdfconversion.libreOfficeProcessTimeoutSeconds", 1800) * 1000L;
    /**
     * Sets how many distinct instance ids, and so locks and profile directories, exist; a value of
     * 0 makes the modulo in getLibreOfficeInstance throw ArithmeticException.
     */
    public static final int MAX_LIBREOFFICE_INSTANCES = DKUApp.getParams().getIntParam("dku.docextraction.pdfconversion.maxLibreOfficeInstances", 1);

    /**
     * Holds the zero-based slot the next caller receives; after each update it stays in the range
     * 0 to MAX_LIBREOFFICE_INSTANCES - 1.
     */
    public AtomicInteger currentLibreOfficeInstance = new AtomicInteger(0);

    /**
     * One lock per instance id, created on first use, so at most MAX_LIBREOFFICE_INSTANCES locks
     * are ever created.
     */
    public ConcurrentMap<Integer, ReentrantLock> locks = new ConcurrentHashMap<>();

    private int getLibreOfficeInstance() {
        // getAndUpdate returns the old slot and stores the next one modulo the maximum, and the +1
        // makes ids 1-based; with a maximum of 2, successive calls return 1, 2, 1, 2.
        return currentLibreOfficeInstance.getAndUpdate(i -> (i + 1) % MAX_LIBREOFFICE_INSTANCES) + 1;
    }


    public PdfConverter.LibreOfficeExecutionResults convertFileToPDFWithLibreOffice(String inputFilePath, String outputDirPath, String originalFileName, AuthCtx authCtx, String projectKey) {
        if (!isLibreOfficeInstalled()) {
            String message = "LibreOffice must be installed in order to convert  files to PDFs. A Daltetra administrator needs to run the following command to install it: " + DKUApp.getInstallFile("scripts", "install", "install-deps.sh").getAbsolutePath() + " -with-libreoffice";
            logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFileName, message));
            return PdfConverter.LibreOfficeExecutionResults.fromError(new UnsupportedOperationException(message));
        }

        // With more callers than instances, two callers can receive the same id, and the lock
        // below then makes the second wait.
        int libreOfficeInstance = getLibreOfficeInstance();

        ReentrantLock lock = locks.computeIfAbsent(libreOfficeInstance, k -> new ReentrantLock());
        // Do not allocate more than MAX_LIBREOFFICE_INSTANCES at any point in time
        // even though using an atomic integer should + some extra computations to allocate the instance id
        // should be enough, this is just a fail-safe
        lock.lock();

        try {
            // Each instance uses its own LibreOffice user profile directory under the output
            // directory, so concurrent soffice processes do not share one user installation.
            String userProfileDirectoryPath = outputDirPath + "/instance_" + libreOfficeInstance;
            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Using LibreOffice user profile in : " + userProfileDirectoryPath));

            List<String> cmd = Lists.newArrayList();
            cmd.add("soffice");
            cmd.add("-env:UserInstallation=file://" + userProfileDirectoryPath);
            cmd.add("--headless");
            cmd.add("--convert-to");
            cmd.add("pdf");
            cmd.add(inputFilePath);
            cmd.add("--outdir");
            cmd.add(outputDirPath);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            DKUtils.ExecutionResults executionResults;
            try {
                // Only checked exceptions are turned into error results here; any runtime
                // exception propagates after the lock is released.
                executionResults = executeProcess(outputDirPath, authCtx, projectKey, libreOfficeInstance, pb);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers. A timeout does not arrive here, because
                // executeProcess reports it as an IOException.
                Thread.currentThread().interrupt();
                logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Interrupted while waiting for LibreOffice execution results"), e);
                return PdfConverter.LibreOfficeExecutionResults.fromError(e);
            } catch (IOException e) {
                logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Failed to convert file to PDF using LibreOffice"), e);
                return PdfConverter.LibreOfficeExecutionResults.fromError(e);
            }

            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Libreoffice stdout: " + executionResults.out));
            if (StringUtils.isNotBlank(executionResults.err)) {
                logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Libreoffice stderr: " + executionResults.err));
            }

            // LibreOffice names its output after the input's base name; for example,
            // /data/in/report.docx becomes report.pdf inside outputDirPath.
            String outputFileName = FilenameUtils.getBaseName(inputFilePath) + ".pdf";
            File convertedFile = new File(PathUtils.concatLNT(outputDirPath, outputFileName));

            // Success is judged only by the presence of that file; the process exit code is not
            // consulted.
            if (!convertedFile.exists()) {
                StringBuilder message = new StringBuilder();
                message.append("Conversion to pdf using LibreOffice was not successful, it did not fail but did not create the converted pdf for file: ").append(originalFileName);
                logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFileName, message.toString()));
                // The warning log keeps only the short text, while the returned message also
                // carries stdout and stderr.
                message.append(". Libreoffice stout was: ").append(executionResults.out).append(
                        ", Libreoffice stderr was: ").append(executionResults.err);
                return PdfConverter.LibreOfficeExecutionResults.fromMissingOutputFile(executionResults, message.toString());
            }

            logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFileName, "Converted file to PDF: " + outputFileName));
            return PdfConverter.LibreOfficeExecutionResults.fromSuccess(new File(PathUtils.concatLNT(outputDirPath, outputFileName)), executionResults);
        } finally {
            // Releasing the lock in finally means early returns and exceptions never leave an
            // instance id locked.
            lock.unlock();
        }
    }

    /**
     * Runs the command as a RegularProcess in outputDirPath and collects stdout and stderr as
     * UTF-8. On timeout it kills the process tree and throws IOException.
     */
    private static DKUtils.ExecutionResults executeProcess(String outputDirPath, AuthCtx authCtx, String projectKey, int libreOfficeInstance, ProcessBuilder pb) throws IOException, InterruptedException {
        // Collectors and consumers are built before the process starts, so both output streams can
        // be read as soon as it runs.
        DKUtils.ExecutionResults executionResults = new DKUtils.ExecutionResults();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ByteCollectingSubscription errorCollector = new DKUtils.ByteCollectingSubscription();

        DKUtils.ExecOutputConsumer outputConsumer = new DKUtils.ExecOutputConsumer()
                .withThreadsBaseName("libreOffice-converter-" + libreOfficeInstance);
        outputConsumer.withOutputConsumer(outputCollector);
        outputConsumer.withErrorConsumer(errorCollector);

        RegularProcess rp = new RegularProcess(
                pb,
                new File(outputDirPath),
                GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL,
                authCtx,
                projectKey
        );

        rp.start();
        // This hook kills the whole process tree if the surrounding future is aborted, and it is
        // scoped to this try-with-resources block.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(
                () -> {
                    try {
                        rp.evilKillWholeTree();
                    } catch (IOException e) {
                        logger.error("Failed to stop LibreOffice conversion process", e);
                    }
                }
        )) {
            // Reading stdout and stderr concurrently keeps the child from blocking on a full pipe
            // buffer while waitFor is pending.
            outputConsumer.start(rp.getInputStream(), rp.getErrorStream(), rp.getOutputStream());
            int rv = rp.waitFor(LIBREOFFICE_TIMEOUT_IN_MS);
            logger.info("LibreOffice conversion process done with code " + rv);
            // A return value of -1 is treated as a timeout; the tree is killed, and the resulting
            // IOException reaches the caller's IOException branch.
            if (rv == -1) {
                logger.warn("LibreOffice conversion process has timed out after " + LIBREOFFICE_TIMEOUT_IN_MS / 1000L + " seconds");
                rp.evilKillWholeTree();
                throw new IOException("LibreOffice conversion process has timed out");
            }

            // finish is called before the collected bytes are read, so the results reflect the
            // consumers' completed output; the timeout path skips it.
            outputConsumer.finish();
            executionResults.rv = rv;
            executionResults.out = new String(outputCollector.getCollected(), StandardCharsets.UTF_8);
            executionResults.err = new String(errorCollector.getCollected(), StandardCharsets.UTF_8);
        } finally {
            // The collectors are closed on every path, including the timeout and exception paths.
            outputCollector.close();
            errorCollector.close();
        }
        return executionResults;
    }

    /**
     * Static, so the abort hook and the static executeProcess can log without an instance.
     */
    public static final DKULogger logger = DKULogger.getLogger("dku.pdfConverter");
}
