/*
 * Renders a page range of a PDF to PNG files by running the bundled pdf2images-cli executable for
 * the host platform as a child process. It then reads back the total page count that the tool
 * writes to a JSON metadata file and collects the PNGs left in the output directory.
 * renderPdfToImagesWithPdfium builds the command line from the screenshotter settings, and
 * executePdf2ImagesProcess runs it under a configurable timeout while capturing stdout and stderr.
 * The result record reports which page indices were produced and whether more pages remain. A
 * non-zero exit, timeout, interrupt, missing or invalid metadata, or empty output each surfaces as
 * IOException.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Service to render PDFs into images using PDFium (via pdf2images binary).
 */
public class PdfiumBasedRenderer {

    /**
     * Wall-clock limit for one pdf2images run, read once when the class loads; the default of 1800
     * seconds becomes 1,800,000 ms.
     */
    private static final long PDFIUM_SCREENSHOTTER_TIMEOUT_IN_MS;
    static {
        long defaultPdfiumScreenshotterTimeoutInSeconds = 1800; // 30 minutes timeout
        long pdfiumScreenshotterTimeoutInSeconds = DKUApp.getParams().getLongParam("dku.docextraction.pdfiumScreenshotterTimeoutSeconds",
                defaultPdfiumScreenshotterTimeoutInSeconds);
        // The multiplication is done in long arithmetic, so a large configured number of seconds
        // does not overflow int.
        PDFIUM_SCREENSHOTTER_TIMEOUT_IN_MS = pdfiumScreenshotterTimeoutInSeconds * 1000;
    }

    private static final String PDFIUM_METADATA_FILENAME = "pdfium_render_metadata.json";

    /**
     * Gson binding for the metadata file; only total_pages is read, and it is boxed so that an
     * absent key stays null and can be rejected.
     */
    private static class PdfiumRenderMetadata {
        @SerializedName("total_pages")
        public Integer totalPages;
    }

    /**
     * startIndex and endIndex are zero-based, inclusive page indices into the whole document;
     * totalPages is the document's page count as reported by pdf2images.
     */
    public record PdfiumRenderResult(
        File[] generatedImages,
        int totalPages,
        int startIndex,
        int endIndex,
        boolean hasNextPaginationResults
    ) {}

    /**
     * The caller must pass an outputDir that holds no other PNG files, because every .png found
     * there after the run is returned as a rendered page.
     */
    public static PdfiumRenderResult renderPdfToImagesWithPdfium(
        File inputPdfFile,
        File outputDir,
        Screenshotter.ScreenshotterSettings settings,
        File workingDirectory,
        AuthCtx authCtx,
        String projectKey,
        String originalFilePath
    ) throws IOException {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String toolsPlatform = getToolsPlatformDir(os, arch);
        int startIndex = settings.paginationOffset;
        // The metadata file is written inside outputDir next to the images; its .json extension
        // keeps it out of the PNG filter below.
        File metadataFile = new File(outputDir, PDFIUM_METADATA_FILENAME);

        File pdf2ImagesBinary = DKUApp.getInstallFile(new String[] { "tools", toolsPlatform, "bin", "pdf2images-cli" });

        List<String> cmd = new ArrayList<>(Arrays.asList(
            pdf2ImagesBinary.getAbsolutePath(),
            "--input-pdf", inputPdfFile.getAbsolutePath(),
            "--output-dir", outputDir.getAbsolutePath(),
            "--dpi", Integer.toString(settings.pageDPI),
            "--max-memory-mb", Integer.toString(settings.maxMemoryPerDocMB),
            "--pagination-offset", Integer.toString(settings.paginationOffset),
            "--pagination-size", Integer.toString(settings.paginationSize),
            "--metadata-file", metadataFile.getAbsolutePath(),
            "--png-compression", settings.pngCompression
        ));

        DKUtils.ExecutionResults executionResults = executePdf2ImagesProcess(cmd, workingDirectory, authCtx, projectKey, originalFilePath);

        // The exit code is checked before the metadata, so a failed run reports stderr rather than
        // a missing-file error.
        if (executionResults.rv != 0) {
            throw new IOException(
                "pdf2images failed with exit code " + executionResults.rv
                    + " for document " + originalFilePath
                    + ". stderr: " + executionResults.err
            );
        }

        int pageCount = readTotalPagesFromMetadata(metadataFile, originalFilePath);

        File[] generatedImages = outputDir.listFiles(
            file -> file.isFile() && "png".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))
        );

        if (generatedImages == null || generatedImages.length == 0) {
            throw new IOException(
                "pdf2images did not generate any PNG image for document "
                    + originalFilePath
                    + ". stdout: " + executionResults.out
                    + ". stderr: " + executionResults.err
            );
        }

        // listFiles gives no guaranteed order, so the names are sorted as plain strings to keep
        // the images in a stable sequence.
        Arrays.sort(generatedImages, Comparator.comparing(File::getName));

        // Worked example: with offset 10, size 5, five PNGs and 20 pages, endIndex is 10+5-1 = 14
        // and hasNext is 14 < 19, which is true; with offset 15, endIndex is 19 and hasNext is
        // false. The cap only affects the indices, and the returned array still holds every PNG
        // that was listed.
        int generatedCount = Math.min(generatedImages.length, settings.paginationSize);
        int endIndex = startIndex + generatedCount - 1;
        boolean hasNextPaginationResults = endIndex < pageCount - 1;
        return new PdfiumRenderResult(generatedImages, pageCount, startIndex, endIndex, hasNextPaginationResults);
    }

    /**
     * Returns the positive total_pages value; a missing file, null, zero, negative or unparseable
     * content all raise IOException.
     */
    private static int readTotalPagesFromMetadata(File metadataFile, String originalFilePath) throws IOException {
        if (!metadataFile.exists()) {
            throw new IOException(
                "pdf2images did not produce metadata file for document " + originalFilePath
            );
        }

        try (FileInputStream in = new FileInputStream(metadataFile)) {
            PdfiumRenderMetadata metadata = JSON.parse(in, PdfiumRenderMetadata.class);
            if (metadata == null || metadata.totalPages == null || metadata.totalPages <= 0) {
                throw new IOException(
                    "Invalid metadata content from pdf2images for document " + originalFilePath
                );
            }
            return metadata.totalPages;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(
                "Failed to parse pdf2images metadata for document " + originalFilePath,
                e
            );
        }
    }

    /**
     * Returns the exit code and decoded output only when the process ends within the timeout; a
     * timeout or an interrupt kills the process tree and throws IOException.
     */
    private static DKUtils.ExecutionResults executePdf2ImagesProcess(
            List<String> cmd,
            File workingDirectory,
            AuthCtx authCtx,
            String projectKey,
            String originalFilePath
    ) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(workingDirectory);

        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String toolsPlatform = getToolsPlatformDir(os, arch);
        // Library and executable lookup is confined to the bundled tools directory, and PATH is
        // replaced rather than extended. Other systems never reach this point, because
        // getToolsPlatformDir has already thrown for them.
        if ("Mac OS X".equalsIgnoreCase(os)) {
            pb.environment().put("DYLD_LIBRARY_PATH", DKUApp.getInstallFile(new String[] { "tools", toolsPlatform, "lib" }).getAbsolutePath());
            pb.environment().put("PATH", DKUApp.getInstallFile(new String[] { "tools", toolsPlatform, "bin" }).getAbsolutePath());
        } else if ("Linux".equalsIgnoreCase(os)) {
            pb.environment().put("LD_LIBRARY_PATH", DKUApp.getInstallFile(new String[] { "tools", toolsPlatform, "lib" }).getAbsolutePath());
            pb.environment().put("PATH", DKUApp.getInstallFile(new String[] { "tools", toolsPlatform, "bin" }).getAbsolutePath());
        }

        DKUtils.ExecutionResults executionResults = new DKUtils.ExecutionResults();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ByteCollectingSubscription errorCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ExecOutputConsumer outputConsumer = new DKUtils.ExecOutputConsumer()
                .withThreadsBaseName("pdfium-screenshotter");
        outputConsumer.withOutputConsumer(outputCollector);
        outputConsumer.withErrorConsumer(errorCollector);

        // The process is started by the document extraction launcher with the caller's auth
        // context and project key, rather than directly from pb.
        RegularProcess rp = DocumentExtractionProcessLauncher.startMLKernelProcess(pb, workingDirectory, authCtx, projectKey);

        // While the try block runs, an abort of the surrounding future kills the whole process
        // tree; the hook is an AutoCloseable bound to this block.
        try (var aborter = FutureAborter.pushAutoCloseableHook(() -> {
            try {
                rp.evilKillWholeTree();
            } catch (IOException e) {
                logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Failed to stop pdf2images process"), e);
            }
        })) {
            // Output is drained on background threads from the start, so the child cannot stall on
            // a full pipe buffer while waitFor blocks.
            outputConsumer.start(rp.getInputStream(), rp.getErrorStream(), rp.getOutputStream());
            int rv = rp.waitFor(PDFIUM_SCREENSHOTTER_TIMEOUT_IN_MS);
            // A return value of -1 is treated as a timeout; the tree is killed before throwing so
            // that no renderer is left running.
            if (rv == -1) {
                logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "pdf2images process has timed out after " + (PDFIUM_SCREENSHOTTER_TIMEOUT_IN_MS / 1000) + " seconds"));
                rp.evilKillWholeTree();
                throw new IOException("pdf2images process has timed out");
            } else {
                // finish is called before the collectors are read, so all output up to the process
                // exit is included.
                outputConsumer.finish();
                executionResults.rv = rv;
                executionResults.out = new String(outputCollector.getCollected(), StandardCharsets.UTF_8);
                executionResults.err = new String(errorCollector.getCollected(), StandardCharsets.UTF_8);
                logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "pdf2images stdout: " + executionResults.out));
                if (StringUtils.isNotBlank(executionResults.err)) {
                    logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "pdf2images stderr: " + executionResults.err));
                }
            }
        } catch (InterruptedException e) {
            // The process tree is killed and the interrupt flag is restored before the exception
            // is converted to IOException.
            try {
                rp.evilKillWholeTree();
            } catch (IOException killError) {
                logger.error(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Failed to stop pdf2images process"), killError);
            }
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for pdf2images process", e);
        } finally {
            // The collectors are closed on every path, including timeout and interrupt.
            outputCollector.close();
            errorCollector.close();
        }
        return executionResults;
    }

    /**
     * Maps the host OS and JVM architecture to a tools subdirectory. Any Mac OS X host gets
     * macos-aarch64 whatever its architecture, and Linux needs aarch64 or amd64. Anything else
     * throws IOException.
     */
    private static String getToolsPlatformDir(String os, String arch) throws IOException {
        if ("Mac OS X".equalsIgnoreCase(os)) {
            return "macos-aarch64";
        }
        if ("Linux".equalsIgnoreCase(os) && "aarch64".equalsIgnoreCase(arch)) {
            return "linux-aarch64";
        }
        if ("Linux".equalsIgnoreCase(os) && "amd64".equalsIgnoreCase(arch)) {
            return "linux-x86_64";
        }
        throw new IOException("Unsupported OS/Arch combination: " + os + "/" + arch);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.doc-extraction.pdfium-screenshotter");
}
